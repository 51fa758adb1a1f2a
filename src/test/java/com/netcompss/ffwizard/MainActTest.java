/*
 * Drives the main screen under Robolectric. Each test starts MainAct through
 * TestSupport.startMain, which wipes the working folder and resets the Prefs flags, so the first
 * launch never finds the demo files. The tests check that the first launch copies the bundled
 * clips and makes the output folder, and that a second launch leaves a deleted clip deleted. They
 * also check that each wizard button opens a wizard with its folder, file and spinner fields
 * filled, and that help buttons and menu items open their dialogs and screens. The last test
 * checks that the force-stop menu item ends a real ffmpeg run started through the bound service.
 */
package com.netcompss.ffwizard;

import static com.netcompss.ffwizard.TestSupport.WORK;
import static com.netcompss.ffwizard.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.netcompss.ffwizard.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The main screen: the first start, the wizard and help buttons, and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActTest {

	@Test
	public void firstStartCopiesTheDemoFilesAndCreatesTheOutputFolder() throws Exception {
		TestSupport.deleteTree(new File(WORK));
		// The output folder preference is set before the launch. The final assertion therefore
		// checks that the first start creates whatever folder this preference names, here one
		// inside the working folder that was just deleted.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("outFolder", WORK + "out").commit();
		TestSupport.startMain();
		for (String name : new String[] { "in.mp4", "in.mp3" }) {
			// The copies must match the assets byte for byte, so a truncated copy fails here as
			// well as a missing one.
			assertArrayEquals(name, Files.readAllBytes(new File("src/main/assets/" + name).toPath()),
					Files.readAllBytes(new File(WORK + name).toPath()));
		}
		assertTrue(new File(WORK + "out/").isDirectory());
	}

	@Test
	public void laterStartsCopyNothing() throws Exception {
		TestSupport.startMain();
		// startMain has already run the first start. Deleting one copy and building MainAct again
		// shows that a later start does not repeat the copy, because the file would come back if
		// it did.
		new File(WORK + "in.mp3").delete();
		Robolectric.buildActivity(MainAct.class).setup();
		assertFalse(new File(WORK + "in.mp3").exists());
	}

	@Test
	public void eachButtonOpensItsWizardWithItsFieldsFilled() throws Exception {
		MainAct main = TestSupport.startMain();
		// Each row holds the button that opens the wizard, then its working folder view, output
		// folder view and input name field. Next come the input name expected there and a spinner
		// id with its expected selection, or 0 and null where no spinner is checked. Rows share
		// ids where the layouts do: the compress row reuses the re-encode row's working folder and
		// input field ids.
		Object[][] wizards = {
				{ R.id.startResWiz, R.id.working_folder_view, R.id.output_folder_view, R.id.input_file_name_edit, "in.mp4", R.id.size_spinner, "320x240" },
				{ R.id.startSegmentWiz, R.id.working_folder_view_seg, R.id.output_folder_view_seg, R.id.input_file_name_edit_seg, "in.mp4", 0, null },
				{ R.id.startCropWiz, R.id.working_folder_view_crop, R.id.output_folder_view_crop, R.id.input_file_name_edit_crop, "in.mp4", R.id.res_spinner_crop, "320x240" },
				{ R.id.startSoundExWiz, R.id.working_folder_view_sound, R.id.output_folder_view_sound, R.id.input_file_name_edit_sound, "in.mp4", R.id.audio_type_spinner, "MP3" },
				{ R.id.startPicExWiz, R.id.working_folder_view_pic, R.id.output_folder_view_pic, R.id.input_file_name_edit_pic, "in.mp4", 0, null },
				{ R.id.startAudioTransWiz, R.id.working_folder_view_tra, R.id.output_folder_view_tra, R.id.input_file_name_edit_tra, "in.mp3", R.id.audio_type_spinner_tra, "MP3" },
				{ R.id.startReencodeAudionWiz, R.id.working_folder_view_reen, R.id.output_folder_view_reen, R.id.input_file_name_edit_reen, "in.mp4", R.id.audio_type_spinner_reen, "MP3" },
				{ R.id.startCompressWiz, R.id.working_folder_view_reen, R.id.output_folder_view_comps, R.id.input_file_name_edit_reen, "in.mp4", R.id.bitrate_spinner_comp, "默认 (2097k)" } };
		for (Object[] w : wizards) {
			Activity wizard = TestSupport.clickToOpen(main, (Integer) w[0]);
			assertEquals(WORK, text(wizard, (Integer) w[1]));
			assertEquals(WORK, text(wizard, (Integer) w[2]));
			assertEquals(w[4], text(wizard, (Integer) w[3]));
			// A null in the last column skips the spinner check, so the 0 beside it is never
			// looked up.
			if (w[6] != null) {
				assertEquals(w[6], ((Spinner) wizard.findViewById((Integer) w[5])).getSelectedItem());
			}
		}
	}

	@Test
	public void helpButtonsAndMenuOpenTheirScreens() throws Exception {
		MainAct main = TestSupport.startMain();
		int[][] helps = { { R.id.startCropWizHelp, R.string.help_crop_dialog_title },
				{ R.id.startSegmentHelp, R.string.help_seg_dialog_title },
				{ R.id.startResWizHelp, R.string.help_res_dialog_title },
				{ R.id.startSoundExWizHelp, R.string.help_extract_sound_dialog_title },
				{ R.id.startPicExWizHelp, R.string.help_extract_pic_dialog_title },
				{ R.id.startAudioTransWizHelp, R.string.help_trans_audio_dialog_title },
				{ R.id.startReencodeAudionWizHelp, R.string.help_reencode_audio_dialog_title },
				{ R.id.startCompressWizHelp, R.string.help_compress_dialog_title } };
		for (int[] help : helps) {
			// Each help button must leave an alert dialog titled with that wizard's help title.
			// getLatestAlertDialog only sees the newest dialog, so the check has to follow every
			// click.
			main.findViewById(help[0]).performClick();
			assertEquals(main.getString(help[1]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}

		// Menu ids 4, 35 and 36 are expected to be about, show logs and preferences. The about
		// dialog is titled with the app name, show logs starts ShowFileAct, and preferences starts
		// Prefs.
		shadowOf(main).clickMenuItem(4);
		assertEquals(main.getString(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(main).clickMenuItem(35);
		assertEquals(ShowFileAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(36);
		assertTrue(TestSupport.startNext(main) instanceof Prefs);
	}

	@Test
	public void forceStopEndsTheRunningTranscode() throws Exception {
		MainAct main = TestSupport.startMain();
		// The binding is registered before the wizard exists, so Convert can reach
		// FFMpegRemoteServiceBridge through bindService.
		TestSupport.registerService();
		// an hour long clip, which takes far longer to convert than this test waits
		TestSupport.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=size=64x48:rate=1:duration=3600",
				"-g", "3600", WORK + "long.mp4");
		ResolutionWiz wizard = TestSupport.clickToOpen(main, R.id.startResWiz);
		TestSupport.type(wizard, R.id.input_file_name_edit, "long.mp4");
		wizard.findViewById(R.id.convert_button).performClick();
		// Once the looper has run the click's work, the running flag must already be set. The loop
		// then waits until ffmpeg's banner is in the local log, so the stop below hits a program
		// that has really started.
		TestSupport.idle();
		assertTrue(Prefs.transcodingIsRunning);
		while (!FileUtils.readLocalLog().contains("ffmpeg version")) {
			Thread.sleep(10);
		}

		// A fresh RoboMenu is built each time, so the check sees the menu as MainAct creates it at
		// that moment. Item 150 should exist only while a transcode runs.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(150));
		long start = System.currentTimeMillis();
		shadowOf(main).clickMenuItem(150);
		TestSupport.waitForTranscode();
		// The hour-long clip needs far more than ten seconds to encode, so ending within ten
		// seconds shows that the stop ended the run, not the end of the work.
		assertTrue(System.currentTimeMillis() - start < 10000);

		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		// Only the newest notification is checked, because the run may post others before the
		// stopped message.
		assertEquals(main.getString(R.string.notif_message_stopped),
				shadowOf(notifications.get(notifications.size() - 1)).getContentText());
		// After the stop, the force-stop flag must be cleared again. Play stays disabled because
		// no output was made, Convert is enabled for a new run, and item 150 is gone from a newly
		// built menu.
		assertFalse(Prefs.forceStopFlag);
		assertFalse(wizard.playButton.isEnabled());
		assertTrue(wizard.convertButton.isEnabled());
		menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(150));
	}

}
