/*
 * Keeps the last command that any client set and runs it through FfmpegJni when runTranscoding is
 * called, with ffmpeg's output going to the local log. fexit stops the running ffmpeg.
 * setFfmpegCommand must come before runTranscoding.
 */
package com.netcompss.ffwizard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.netcompss.ffwizard.utils.FileUtils;

import ffmpeg.jni.FfmpegJni;

/**
 * The bound service that keeps the wizards' ffmpeg command and runs it through the ffmpeg
 * library, writing ffmpeg's output to the local log.
 */
public class FFMpegRemoteServiceBridge extends Service {

	/**
	 * Shared by every client, so whichever command was set last is the one that runs.
	 */
	private String ffmpegCommand = null;

	private final IFfmpgefRemoteServiceBridge.Stub binder = new IFfmpgefRemoteServiceBridge.Stub() {

		public void setFfmpegCommand(String command) {
			ffmpegCommand = command;
		}

		public int runTranscoding() {
			Log.i("ffmpeg4android", "running: " + ffmpegCommand);
			// The wizards refuse paths with spaces, so the arguments are the command's words.
			int exitCode = FfmpegJni.run(ffmpegCommand.split(" "), FileUtils.LOG_FILE);
			Log.i("ffmpeg4android", "ffmpeg exit code: " + exitCode);
			// TranscodeBackground treats 0 as success and any other value as failure.
			return exitCode;
		}

		public void fexit() {
			Log.i("ffmpeg4android", "fexit()");
			FfmpegJni.stop();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
