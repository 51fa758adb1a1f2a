/*
 * Stand-in for the ffmpeg native library (outside code that no registry serves). It hands the
 * arguments on to the machine's ffmpeg program (Debian's package ffmpeg), appends what that
 * prints to a log file and returns its exit code; stop() ends the running program.
 */
package ffmpeg.jni;

import java.io.File;
import java.io.IOException;

public class FfmpegJni {

	private static volatile Process process;

	/**
	 * Runs ffmpeg with the given arguments, args[0] being the program's name, and returns its
	 * exit code, or -1 when it could not be started.
	 */
	public static int run(String[] args, String logPath) {
		ProcessBuilder builder = new ProcessBuilder(args).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logPath)));
		try {
			process = builder.start();
			process.getOutputStream().close();
			return process.waitFor();
		} catch (IOException | InterruptedException e) {
			return -1;
		}
	}

	public static void stop() {
		Process running = process;
		if (running != null) {
			running.destroy();
		}
	}
}
