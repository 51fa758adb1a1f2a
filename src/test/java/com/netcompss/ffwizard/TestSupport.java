/*
 * Holds the steps that the wizard tests share. startMain clears the working folder, the Prefs
 * flags and the media store rows before building MainAct, so every test starts as a first launch;
 * registerService then makes bindService hand back the real service's binder. The click helpers
 * turn a recorded startActivity intent into a built activity. convert and waitForTranscode pump
 * the main looper until Prefs.transcodingIsRunning drops, and run, probe and duration call the
 * machine's ffmpeg tools to inspect the results.
 */
package com.netcompss.ffwizard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What the wizard tests share: a fresh working folder, the host's part of binding the service,
 * and ffmpeg's view of the files.
 */
final class TestSupport {

	/**
	 * Fields that show the working folder must equal this text exactly, trailing slash included.
	 */
	static final String WORK = "/sdcard/videokit/";

	/** Starts the main screen on a machine where the working folder does not exist yet. */
	static MainAct startMain() {
		deleteTree(new File(WORK));
		// Building a new activity does not reset these static flags, so a value left by the
		// previous test is cleared here.
		Prefs.transcodingIsRunning = false;
		Prefs.forceStopFlag = false;
		MediaStoreHost.register();
		return Robolectric.buildActivity(MainAct.class).setup().get();
	}

	/** The host's part: gives bindService the service's binder, as Android would. */
	static void registerService() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FFMpegRemoteServiceBridge.class);
		// The service is created by Robolectric, and its onBind result is registered for this
		// component. A later bindService from a wizard then receives this binder.
		IBinder binder = Robolectric.buildService(FFMpegRemoteServiceBridge.class, intent).create().get().onBind(intent);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), FFMpegRemoteServiceBridge.class), binder);
	}

	/**
	 * The host's media store as a device with legacy storage keeps it: it takes the file path
	 * (DATA) that the wizards' Play and Share insert, and tells it back for a row's Uri.
	 * Robolectric's own media store refuses DATA, as Android 11 and later do.
	 */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * The rows are static because Robolectric creates the provider instance itself. A row's id
		 * is its index plus one.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		static void register() {
			// Clearing first makes ids start at 1 in every test, which matches the index
			// arithmetic in query.
			rows.clear();
			Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the new row count: the first insert gets id 1, which query turns back into
			// index 0.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			// Every query returns one row that holds only DATA for the id at the end of the Uri.
			// Projection, selection and order are ignored, and an id with no row throws
			// IndexOutOfBoundsException.
			cursor.addRow(new Object[] { rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA) });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// No MIME type is reported for any Uri, and delete and update below change nothing, so
			// rows stay until the next register.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Clicks a view, then starts the activity that the click asked for. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T clickToOpen(Activity from, int viewId) throws Exception {
		from.findViewById(viewId).performClick();
		return (T) startNext(from);
	}

	static Activity startNext(Activity from) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each call consumes one start. A
		// click that started nothing gives null, and the call then fails on getComponent.
		Intent next = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		// The recorded intent is handed to the built activity, so it receives the extras that the
		// sender put in.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Picks a file as the file chooser hands it back. */
	static void pick(BaseWizard wizard, String path) {
		wizard.selectButton.performClick();
		// The chooser never runs. Its request is answered at once with RESULT_OK and a file Uri,
		// the form a chooser returns.
		shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(path))));
	}

	static void idle() {
		// Robolectric's paused main looper runs posted work only when idled, so clicks that post
		// work need this before their effects can be checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a wizard's Convert and waits until the transcode has ended. */
	static void convert(Activity wizard, int convertId) throws Exception {
		wizard.findViewById(convertId).performClick();
		idle();
		waitForTranscode();
	}

	static void waitForTranscode() throws InterruptedException {
		// Two minutes is the upper bound for any conversion. Each pass idles the looper, so
		// callbacks that the running conversion posts to the main thread run while waiting.
		long deadline = System.currentTimeMillis() + 120000;
		while (Prefs.transcodingIsRunning) {
			assertTrue("transcode still running", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			idle();
		}
	}

	/** Types a text into a field, as the user would. */
	static void type(Activity activity, int editId, String text) {
		((EditText) activity.findViewById(editId)).setText(text);
	}

	static String text(Activity activity, int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	/** The file's duration in seconds, as ffprobe tells it. */
	static double duration(String path) throws Exception {
		// (?s) lets the pattern span lines, and the whole output is replaced by the digits after
		// duration=. If no such line exists, the text stays unchanged and parseDouble throws.
		return Double.parseDouble(probe(path).replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
	}

	/** What ffprobe tells of a file's format and streams, one key=value a line. */
	static String probe(String path) throws Exception {
		// default=nw=1 drops the section wrappers, leaving only key=value lines.
		return run("ffprobe", "-v", "error", "-show_entries",
				"format=format_name,duration:stream=codec_type,codec_name,width,height", "-of", "default=nw=1", path);
	}

	static String run(String... command) throws IOException, InterruptedException {
		// Error output is merged into standard output, so a failing tool's messages come back as
		// the returned text. Standard input is closed so the program never waits for it, and the
		// exit code is ignored.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getOutputStream().close();
		// Reading all of the output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}

	static void deleteTree(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion there.
		// delete's result is ignored, so a path that cannot be removed stays without notice.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
