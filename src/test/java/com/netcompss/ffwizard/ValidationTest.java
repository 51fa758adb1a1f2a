/*
 * Checks that each wizard refuses bad fields. A new MainAct and service binding come before every
 * test. assertRefused clicks Convert, then checks the error dialog's title and formatted message,
 * that no service was started and no transcode runs, and that Convert stays enabled. The cases
 * cover a missing or tiny input, inputs of the wrong media kind, spaces in the input or output
 * path, wrong output extensions and bad manual bitrates.
 */
package com.netcompss.ffwizard;

import static com.netcompss.ffwizard.TestSupport.WORK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.netcompss.ffwizard.TestSupport.type;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Convert with a bad field shows error dialog 100 with its message and runs nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

	private MainAct main;

	@Before
	public void setUp() {
		main = TestSupport.startMain();
		TestSupport.registerService();
	}

	private void assertRefused(BaseWizard wizard, int convertId, int messageId, String path) {
		wizard.findViewById(convertId).performClick();
		TestSupport.idle();
		assertEquals(wizard.getString(R.string.dialog_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The message resource takes one format argument, the full path or the bitrate text, so
		// the expected text is built the way the wizard must build it.
		assertEquals(String.format(wizard.getString(messageId), path), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A null here means nothing went to startService; together with the running flag, this
		// shows that no conversion began.
		assertNull(shadowOf(wizard).getNextStartedService());
		assertFalse(Prefs.transcodingIsRunning);
		assertTrue(wizard.findViewById(convertId).isEnabled());
	}

	@Test
	public void missingOrTinyInputIsRefused() throws Exception {
		ResolutionWiz wizard = TestSupport.clickToOpen(main, R.id.startResWiz);
		type(wizard, R.id.input_file_name_edit, "none.mp4");
		assertRefused(wizard, R.id.convert_button, R.string.input_file_not_found_message, WORK + "none.mp4");

		FileOutputStream tiny = new FileOutputStream(WORK + "tiny.mp4");
		// A 99-byte file exists yet gets the same not-found message, so existence alone does not
		// pass the input check.
		tiny.write(new byte[99]);
		tiny.close();
		type(wizard, R.id.input_file_name_edit, "tiny.mp4");
		assertRefused(wizard, R.id.convert_button, R.string.input_file_not_found_message, WORK + "tiny.mp4");
	}

	@Test
	public void inputOfTheWrongKindIsRefused() throws Exception {
		SegmentWiz video = TestSupport.clickToOpen(main, R.id.startSegmentWiz);
		// The demo files are swapped: an MP3 given to a video wizard and an MP4 given to an audio
		// wizard each get their own kind's extension message.
		type(video, R.id.input_file_name_edit_seg, "in.mp3");
		assertRefused(video, R.id.convert_button_seg, R.string.file_video_ext_error_message, WORK + "in.mp3");

		TransAudioWiz audio = TestSupport.clickToOpen(main, R.id.startAudioTransWiz);
		type(audio, R.id.input_file_name_edit_tra, "in.mp4");
		assertRefused(audio, R.id.convert_button_tra, R.string.file_audio_ext_error_message, WORK + "in.mp4");
	}

	@Test
	public void aSpaceInAPathIsRefused() throws Exception {
		// The file really exists, so the refusal must come from the space and not from a missing
		// input. The second case restores a good input, so only the output name is at fault.
		Files.copy(Paths.get(WORK + "in.mp4"), Paths.get(WORK + "my clip.mp4"));
		CropWiz wizard = TestSupport.clickToOpen(main, R.id.startCropWiz);
		type(wizard, R.id.input_file_name_edit_crop, "my clip.mp4");
		assertRefused(wizard, R.id.convert_button_crop, R.string.input_file_contains_spaces_message, WORK + "my clip.mp4");

		type(wizard, R.id.input_file_name_edit_crop, "in.mp4");
		type(wizard, R.id.output_file_name_edit_crop, "my out.mp4");
		assertRefused(wizard, R.id.convert_button_crop, R.string.output_file_contains_spaces_message, WORK + "my out.mp4");
	}

	@Test
	public void anOutputOfTheWrongKindIsRefused() throws Exception {
		ExtractPicWizard pictures = TestSupport.clickToOpen(main, R.id.startPicExWiz);
		// Only the output name is bad here; the input stays the default demo clip.
		type(pictures, R.id.output_file_name_edit_pic, "pic.gif");
		assertRefused(pictures, R.id.convert_button_pic, R.string.file_pic_ext_error_message, WORK + "pic.gif");

		ExtractSoundWiz sound = TestSupport.clickToOpen(main, R.id.startSoundExWiz);
		type(sound, R.id.output_file_name_edit_sound, "out.mp4");
		assertRefused(sound, R.id.convert_button_sound, R.string.file_audio_ext_error_message, WORK + "out.mp4");
	}

	@Test
	public void anInvalidManualBitrateIsRefused() throws Exception {
		CompressWiz wizard = TestSupport.clickToOpen(main, R.id.startCompressWiz);
		((Spinner) wizard.findViewById(R.id.bitrate_spinner_comp)).setSelection(3);
		TestSupport.idle();
		// Both 4 and an empty field are refused. Each is the format argument of the message, so
		// the empty case expects the message with nothing inserted.
		for (String bitrate : new String[] { "4", "" }) {
			type(wizard, R.id.bitrate_manual_edit, bitrate);
			assertRefused(wizard, R.id.convert_button_reen, R.string.bitrate_invalid_message, bitrate);
		}
	}
}
