package com.netcompss.ffwizard;

/**
 * The bound service's interface: the wizards hand it an ffmpeg command, run it and can stop it.
 */
interface IFfmpgefRemoteServiceBridge {
	void setFfmpegCommand(String command);
	/** Runs the command kept by setFfmpegCommand and returns ffmpeg's exit code. */
	int runTranscoding();
	/** Stops the running ffmpeg. */
	void fexit();
}
