/*
 * Drives one wizard run. onPreExecute marks a transcode as running, gives the main screen the
 * service so it can stop ffmpeg, and shows a progress dialog. doInBackground blocks on
 * runTranscoding away from the main thread. onPostExecute turns the result into a notification and
 * resets the shared flags and the wizard's buttons. The service must already hold the command,
 * which invokeService sets before execute.
 */
package com.netcompss.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.netcompss.ffwizard.BaseWizard;
import com.netcompss.ffwizard.IFfmpgefRemoteServiceBridge;
import com.netcompss.ffwizard.MainAct;
import com.netcompss.ffwizard.Prefs;
import com.netcompss.ffwizard.R;

/**
 * Runs a wizard's command through the service off the main thread, with a progress dialog, and
 * reports how it ended in a notification.
 */
public class TranscodeBackground extends AsyncTask<Void, Void, Integer> {

	private final BaseWizard _act;
	private final IFfmpgefRemoteServiceBridge _remoteService;
	/**
	 * Used as the notification id, so runs with different ids keep separate notifications.
	 */
	private final int _notificationId;
	private ProgressDialog _progressDialog;

	public TranscodeBackground(BaseWizard act, IFfmpgefRemoteServiceBridge remoteService, int notificationId) {
		_act = act;
		_remoteService = remoteService;
		_notificationId = notificationId;
	}

	@Override
	protected void onPreExecute() {
		Prefs.transcodingIsRunning = true;
		// lets the main screen's force stop reach the running ffmpeg
		MainAct.setRemoteService(_remoteService);
		// cancelable, so the user can move to the main screen while the transcode goes on
		_progressDialog = ProgressDialog.show(_act, _act.getString(R.string.progress_dialog_title),
				_act.getString(R.string.progress_dialog_message), true, true);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			return _remoteService.runTranscoding();
		} catch (RemoteException e) {
			Log.e("ffmpeg4android", "runTranscoding failed", e);
			// -1 is handled like any other nonzero exit code: a failure notification, and Play and
			// Share stay disabled.
			return -1;
		}
	}

	@Override
	protected void onPostExecute(Integer exitCode) {
		_progressDialog.dismiss();
		int message = R.string.notif_message_fail;
		// A force stop takes priority over the exit code, so a stopped run is never reported as
		// done.
		if (Prefs.forceStopFlag) {
			message = R.string.notif_message_stopped;
		} else if (exitCode == 0) {
			message = R.string.notif_message_ok;
		}
		Log.i("ffmpeg4android", _act.getString(message));
		NotificationManager manager = (NotificationManager) _act.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists does not add a second one, so it is created again
		// on every run.
		manager.createNotificationChannel(new NotificationChannel("ffmpeg4android",
				_act.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(_act, "ffmpeg4android")
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(_act.getString(R.string.app_name))
				.setContentText(_act.getString(message))
				.setAutoCancel(true).build();
		manager.notify(_notificationId, notification);

		Prefs.transcodingIsRunning = false;
		// Cleared here so the next run starts without the stop mark.
		Prefs.forceStopFlag = false;
		_act.convertButton.setEnabled(true);
		// Play and Share are enabled only on exit code 0, while Convert is enabled again after any
		// result.
		if (exitCode == 0) {
			_act.playButton.setEnabled(true);
			_act.shareButton.setEnabled(true);
		}
	}
}
