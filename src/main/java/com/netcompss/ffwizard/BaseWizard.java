/*
 * Gives each wizard one path from a picked input to a finished run. onActivityResult stores the
 * pick and hands the folder and name to the subclass. The wizard then sets invokeFlag, and
 * optionally invokeFileInfoServiceFlag, and calls bindService. Once remoteService is set, the
 * connection callback runs either invokeService or invokeFileInfoService. invokeService asks the
 * subclass for buildCommand, clears the log, records the command and the input size, gives the
 * command to the service and hands the run to TranscodeBackground. Both flags are cleared after a
 * run, and the connection is released in onDestroy.
 */
package com.netcompss.ffwizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.netcompss.ffwizard.utils.FileUtils;
import com.netcompss.utils.TranscodeBackground;

import java.io.File;
import java.util.Random;

/**
 * Superclass of the wizards: the input pickers' results, the error dialog (id 100), the bound
 * service that runs the built command, and the input file info.
 */
public abstract class BaseWizard extends Base {

	/** Request code of the system picker; the file chooser uses 0. */
	protected static final int PICK_REQUEST_CODE = 1;

	protected Prefs _prefs;
	/**
	 * Ends with "/" when it is set from a pick, so a file name can be appended to it directly.
	 */
	protected String workingFolder;
	/**
	 * The full path of the input, for example /sdcard/clips/b.mkv.
	 */
	protected String inputFilePath;
	protected String outputFile;
	public Button selectButton;
	/**
	 * TranscodeBackground enables Convert again after every run, but enables Play and Share only
	 * after exit code 0.
	 */
	public Button convertButton;
	public Button playButton;
	public Button shareButton;
	/** Set before bindService() when the connected service is to run something. */
	protected boolean invokeFlag = false;
	/** Set with invokeFlag when the input file info is to be shown instead of converting. */
	protected boolean invokeFileInfoServiceFlag = false;
	/**
	 * Non-null from bindService until releaseService, and it serves as the bound marker that
	 * invokeService checks.
	 */
	protected RemoteServiceConnection conn = null;
	/**
	 * Set in onServiceConnected and cleared on disconnect, so it can be null while conn is still
	 * set.
	 */
	protected IFfmpgefRemoteServiceBridge remoteService = null;
	/**
	 * The text that dialog 100 shows, read when onCreateDialog builds that dialog.
	 */
	private String fileErrorMessage = "";

	/**
	 * Builds the ffmpeg command from the fields, or returns "-1" after showing dialog 100.
	 */
	protected abstract String buildCommand();

	/**
	 * Called after every accepted pick with the file's folder, which ends in "/", and the bare
	 * file name.
	 */
	public abstract void setWorkingFolderAndInputFile(String workingFolder, String inputFileName);

	/**
	 * Runs the built command through the bound service in the background, with a progress
	 * dialog.
	 */
	public void invokeService() {
		Log.i("ffmpeg4android", "invokeService called");
		// Without invokeFlag, a connection only binds and nothing runs.
		if (invokeFlag) {
			if (conn == null) {
				Toast.makeText(this, "Cannot invoke - service not bound", Toast.LENGTH_SHORT).show();
			} else {
				try {
					String commandStr = buildCommand();
					// buildCommand has already shown its error dialog, so all that is left here is
					// to enable Convert again.
					if (commandStr.equals("-1")) {
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
						return;
					}
					// The service can be bound but not yet connected, with conn set and
					// remoteService still null; in that case the command is not run.
					if (remoteService != null) {
						// The log is cleared first so it holds only this run's lines and ffmpeg's
						// output, which ShowFileAct and the tests read.
						deleteLogs();
						FileUtils.writeToLocalLog("command: " + commandStr);
						FileUtils.writeToLocalLog("输入文件大小: " + Prefs.inputFileSize);
						remoteService.setFfmpegCommand(commandStr);
						Log.d("ffmpeg4android", "Client invokeService()");
						// A random id below 1000 gives each run its own notification, so an
						// earlier result is not replaced unless two draws happen to match.
						new TranscodeBackground(this, remoteService, new Random().nextInt(1000)).execute();
					} else {
						Log.w("ffmpeg4android", "Invoke failed, remoteService is null.");
					}
				} catch (RemoteException re) {
					Log.e("ffmpeg4android", re.getMessage(), re);
				}
			}
			// Cleared whether or not the run started, so a later connect does not run the command
			// again.
			invokeFlag = false;
		} else {
			Log.d("ffmpeg4android", "Not invoking");
		}
	}

	/**
	 * Runs "ffmpeg -i" on inputFilePath and shows what it printed.
	 */
	private void invokeFileInfoService() {
		// Both flags are cleared before anything else, so a later connection callback does not
		// repeat the info run.
		invokeFileInfoServiceFlag = false;
		invokeFlag = false;
		try {
			deleteLogs();
			remoteService.setFfmpegCommand("ffmpeg -i " + inputFilePath);
			// The binder call returns only when ffmpeg has ended. Its exit code is not used here;
			// only what ffmpeg printed to the log matters.
			remoteService.runTranscoding();
		} catch (RemoteException re) {
			Log.e("ffmpeg4android", re.getMessage(), re);
		}
		View view = getLayoutInflater().inflate(R.layout.file_info, null);
		((TextView) view.findViewById(R.id.file_info_text)).setText(FileUtils.readLocalLog());
		new AlertDialog.Builder(this).setTitle(R.string.file_info_title).setView(view)
				.setPositiveButton(R.string.ui_ok, null).show();
	}

	protected void startAct(Class act) {
		Intent intent = new Intent(this, act);
		Log.d("ffmpeg4android", "正开始操作:" + act);
		startActivity(intent);
	}

	protected void setFileErrorMessage(String message) {
		fileErrorMessage = message;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 100 is handled here; every other id goes to Base's About and help dialogs.
		if (id == 100) {
			return new AlertDialog.Builder(this).setTitle(R.string.dialog_error_title)
					.setMessage(fileErrorMessage).setPositiveButton(R.string.ui_ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every wizard's menu has About as item 4.
		if (item.getItemId() == 4) {
			// The item is still passed to the superclass after the dialog is shown.
			showDialog(0);
		}
		return super.onMenuItemSelected(featureId, item);
	}

	protected void deleteLogs() {
		// When there is no log yet, delete returns false, and that is ignored.
		FileUtils.deleteFile(FileUtils.LOG_FILE);
	}

	protected void startService() {
		startService(new Intent(this, FFMpegRemoteServiceBridge.class));
	}

	protected void stopService() {
		stopService(new Intent(this, FFMpegRemoteServiceBridge.class));
	}

	/**
	 * Binds once per conn, so a second call while bound does not bind again. BIND_AUTO_CREATE
	 * starts the service if it is not already running.
	 */
	protected void bindService() {
		if (conn == null) {
			conn = new RemoteServiceConnection();
			bindService(new Intent(this, FFMpegRemoteServiceBridge.class), conn, Context.BIND_AUTO_CREATE);
			Log.d("ffmpeg4android", "Client bindService()");
		}
	}

	/**
	 * conn is reset so the next bindService binds anew; remoteService is left as it is.
	 */
	protected void releaseService() {
		if (conn != null) {
			unbindService(conn);
			conn = null;
			Log.d("ffmpeg4android", "Client releaseService()");
		}
	}

	@Override
	protected void onDestroy() {
		releaseService();
		super.onDestroy();
	}

	/**
	 * Takes the file that the file chooser (request code 0) or the system picker
	 * (PICK_REQUEST_CODE) returned as the wizard's input.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, a cancelled pick or a result without a Uri leave every field
		// unchanged.
		if ((requestCode != 0 && requestCode != PICK_REQUEST_CODE) || resultCode != RESULT_OK
				|| data == null || data.getData() == null) {
			return;
		}
		File file = new File(getFilePath(data.getData()));
		// For example, /sdcard/clips/b.mkv gives workingFolder /sdcard/clips/ and the name b.mkv.
		workingFolder = file.getParent() + "/";
		inputFilePath = file.getPath();
		Log.d("ffmpeg4android", "picked: " + inputFilePath);
		// The folder is saved so the next pick starts in it.
		Prefs.setLastPickPath(this, workingFolder);
		setWorkingFolderAndInputFile(workingFolder, file.getName());
	}

	/**
	 * The file path of a picked Uri: a file Uri's own path, or the media store's DATA column.
	 */
	private String getFilePath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Any other Uri is looked up through the content resolver, and the DATA column of the
		// first row is taken as the path.
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		try {
			cursor.moveToFirst();
			return cursor.getString(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Keeps remoteService in step with the bound service, and runs what the flags ask for once
	 * connected.
	 */
	public class RemoteServiceConnection implements ServiceConnection {

		/**
		 * File info takes priority when its flag is set. Otherwise invokeService runs, and it does
		 * anything only if invokeFlag is set.
		 */
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			Log.d("ffmpeg4android", "Client onServiceConnected()");
			remoteService = IFfmpgefRemoteServiceBridge.Stub.asInterface(boundService);
			if (invokeFileInfoServiceFlag) {
				invokeFileInfoService();
			} else {
				invokeService();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// conn stays set, so a later invokeService reaches the "remoteService is null" branch
			// and only logs.
			remoteService = null;
			Log.d("ffmpeg4android", "Client onServiceDisconnected()");
		}
	}
}
