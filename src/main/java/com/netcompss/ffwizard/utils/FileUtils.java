/*
 * Wraps the java.io.File checks that the wizards run on input and output paths. It keeps one
 * append-only log file that both the wizards and ffmpeg write to. It also matches file names
 * against lists of video, audio and picture extensions.
 */
package com.netcompss.ffwizard.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File checks of the wizards, and the local log that the wizards and ffmpeg write to.
 */
public class FileUtils {

	/** The log that the wizards' lines and ffmpeg's output go to, shown by ShowFileAct. */
	public static final String LOG_FILE = "/sdcard/videokit/ffmpeg4android.log";

	public static boolean checkIfFolderExists(String path) {
		// Uses isDirectory, so a plain file at the path gives false.
		return new File(path).isDirectory();
	}

	public static boolean createFolder(String path) {
		// mkdirs also creates any missing parent folders; it returns false when the folder already
		// exists or cannot be made.
		return new File(path).mkdirs();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/**
	 * Returns the file's size in bytes, or 0 when it does not exist.
	 */
	public static long checkIfFileExistAndNotEmptyReturnSize(String path) {
		File file = new File(path);
		// An empty file and a folder at the path also give 0.
		return file.isFile() ? file.length() : 0;
	}

	public static void writeToLocalLog(String line) {
		try {
			// The file is opened in append mode and closed after each line, so lines from separate
			// calls add up until deleteLogs removes the file.
			Writer writer = new OutputStreamWriter(new FileOutputStream(LOG_FILE, true), StandardCharsets.UTF_8);
			try {
				writer.write(line + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// A failed write is only logged, and the caller carries on.
			Log.e("ffmpeg4android", "写日志失败: " + e.getMessage());
		}
	}

	/**
	 * Returns the whole local log, or an empty text when there is none.
	 */
	public static String readLocalLog() {
		try {
			return new String(Files.readAllBytes(new File(LOG_FILE).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A missing or unreadable log reads as empty text, so callers never get null.
			return "";
		}
	}

	public static boolean isValidVideoExtension(String path) {
		// (?si) makes the match case-insensitive, so CLIP.MP4 passes, and the extension must be at
		// the very end of the name.
		return path.matches("(?si).*\\.(mp4|avi|mpeg|mpg|mov|3gp|3g2|flv|asf|rm|swf|vob|mkv|wmv)$");
	}

	public static boolean isValidAudioExtension(String path) {
		return path.matches("(?si).*\\.(mp3|wav|ogg|aac|wma)$");
	}

	public static boolean isValidPicExtension(String path) {
		return path.matches("(?si).*\\.(jpg|jpeg|png|bmp)$");
	}

	public static boolean isFileContainSpaces(String path) {
		// Matters because the service splits the command on single spaces, so a path with a space
		// would become two arguments.
		return path.contains(" ");
	}

	public static String getFileNameFromFilePath(String path) {
		return new File(path).getName();
	}
}
