/*
 * Walks every wizard through its options menu, plus FormatWiz built directly. It checks the
 * wizard's own help item, about, input file info, show logs and, except for FormatWiz, the item
 * back to the main screen. Each row gives the button that opens the wizard (null for FormatWiz),
 * its help item id and the expected help title.
 */
package com.netcompss.ffwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Every wizard's menu: help, input file info, show logs, about and the way back to the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardMenuTest {

	@Test
	public void everyWizardsMenuWorks() throws Exception {
		MainAct main = TestSupport.startMain();
		TestSupport.registerService();
		Object[][] wizards = { { R.id.startResWiz, 16, R.string.help_res_dialog_title },
				{ R.id.startSegmentWiz, 14, R.string.help_seg_dialog_title },
				{ R.id.startCropWiz, 12, R.string.help_crop_dialog_title },
				{ R.id.startSoundExWiz, 18, R.string.help_extract_sound_dialog_title },
				{ R.id.startPicExWiz, 20, R.string.help_extract_pic_dialog_title },
				{ R.id.startAudioTransWiz, 22, R.string.help_trans_audio_dialog_title },
				{ R.id.startReencodeAudionWiz, 24, R.string.help_reencode_audio_dialog_title },
				{ R.id.startCompressWiz, 26, R.string.help_compress_dialog_title },
				{ null, 26, R.string.help_compress_dialog_title } };
		for (Object[] w : wizards) {
			// FormatWiz has no button on the main screen, so it is built on its own. Its row
			// reuses the compress wizard's help item and title.
			Activity wizard = w[0] == null ? Robolectric.buildActivity(FormatWiz.class).setup().get()
					: TestSupport.clickToOpen(main, (Integer) w[0]);
			String name = wizard.getClass().getSimpleName();

			shadowOf(wizard).clickMenuItem((Integer) w[1]);
			// The class name leads every failure message, so a failing row names its wizard.
			assertEquals(name, wizard.getString((Integer) w[2]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			shadowOf(wizard).clickMenuItem(4);
			assertEquals(name, wizard.getString(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

			// input file info: what "ffmpeg -i" printed of the input
			shadowOf(wizard).clickMenuItem(33);
			// The file info dialog is checked only after the looper has run, so idle comes before
			// reading the latest dialog.
			TestSupport.idle();
			AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(name, wizard.getString(R.string.file_info_title), shadowOf(info).getTitle());
			String printed = ((TextView) info.findViewById(R.id.file_info_text)).getText().toString();
			// The audio wizard's default input is the MP3 demo and every other wizard's is the
			// MP4, so the expected stream line differs.
			String stream = wizard instanceof TransAudioWiz ? "Audio: mp3" : "Video: h264";
			assertTrue(name + ": " + printed, printed.contains("Input #0") && printed.contains(stream));

			shadowOf(wizard).clickMenuItem(35);
			assertEquals(ShowFileAct.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
			// FormatWiz is not checked for item 5, the way back to MainAct.
			if (!(wizard instanceof FormatWiz)) {
				shadowOf(wizard).clickMenuItem(5);
				assertEquals(MainAct.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}
}
