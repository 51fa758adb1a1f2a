/*
 * Drives each wizard in Robolectric. TestSupport starts MainAct and registers the service, and
 * each test opens its wizard through the main-screen button. The test sets spinners and text
 * fields, presses Convert and waits for the run to end. Outputs are checked with probe, which
 * reports stream keys such as width= and codec_type=, and with the lines that invokeService wrote
 * to the log. The tests rely on a WORK folder that holds in.mp4 and also serves as the output
 * folder.
 */
package com.netcompss.ffwizard;

import static com.netcompss.ffwizard.TestSupport.WORK;
import static com.netcompss.ffwizard.TestSupport.clickToOpen;
import static com.netcompss.ffwizard.TestSupport.convert;
import static com.netcompss.ffwizard.TestSupport.idle;
import static com.netcompss.ffwizard.TestSupport.probe;
import static com.netcompss.ffwizard.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.netcompss.ffwizard.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Each wizard's Convert, from the main screen's button to the output file, through the bound
 * service and ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

	private MainAct main;

	@Before
	public void setUp() {
		main = TestSupport.startMain();
		TestSupport.registerService();
	}

	/**
	 * idle() runs after each selection so the wizard handles the change before the next step.
	 */
	private static void select(BaseWizard wizard, int spinnerId, int position) {
		((Spinner) wizard.findViewById(spinnerId)).setSelection(position);
		idle();
	}

	@Test
	public void resolutionWizResizesAndRemovesTheSound() throws Exception {
		ResolutionWiz wizard = clickToOpen(main, R.id.startResWiz);
		// Position 1 of each spinner chooses 640x480 and no sound, as the probe assertions below
		// require.
		select(wizard, R.id.size_spinner, 1);
		select(wizard, R.id.remove_sound_spinner, 1);
		convert(wizard, R.id.convert_button);
		String probe = probe(WORK + "out.mp4");
		assertTrue(probe, probe.contains("width=640\nheight=480"));
		assertFalse(probe, probe.contains("codec_type=audio"));
		// Play is enabled only after exit code 0, so this also proves the run succeeded.
		assertTrue(wizard.playButton.isEnabled());
	}

	@Test
	public void segmentWizCutsTheTypedPart() throws Exception {
		SegmentWiz wizard = clickToOpen(main, R.id.startSegmentWiz);
		type(wizard, R.id.start_time_edit, "00:00:01");
		type(wizard, R.id.end_time_edit, "00:00:03");
		// 00:00:01 to 00:00:03 becomes a two-second -t.
		convert(wizard, R.id.convert_button_seg);
		double duration = TestSupport.duration(WORK + "out.mp4");
		// The range allows for a cut that is not frame-exact.
		assertTrue("" + duration, duration > 1.5 && duration < 2.5);
	}

	@Test
	public void cropWizCropsASecondInput() throws Exception {
		// A second clip is made from ffmpeg's lavfi test source, so the crop input is not in.mp4.
		TestSupport.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=640x480:rate=25:duration=2",
				WORK + "second.mov");
		CropWiz wizard = clickToOpen(main, R.id.startCropWiz);
		type(wizard, R.id.input_file_name_edit_crop, "second.mov");
		type(wizard, R.id.crop_width_edit, "320");
		type(wizard, R.id.crop_height_edit, "240");
		convert(wizard, R.id.convert_button_crop);
		String probe = probe(WORK + "out.mp4");
		assertTrue(probe, probe.contains("width=320\nheight=240"));
		// The log line shows that the wizard built the filter from the typed width and height.
		assertTrue(FileUtils.readLocalLog().contains("-vf crop=320:240:0:0"));

		// Play and Share hand the output on through a media store entry
		wizard.playButton.performClick();
		Intent play = shadowOf(wizard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		wizard.shareButton.performClick();
		Intent share = shadowOf(wizard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		for (Uri uri : new Uri[] { play.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM) }) {
			// Media store ids are taken to start at 1, with rows kept in insert order, so id - 1
			// indexes MediaStoreHost.rows.
			ContentValues row = TestSupport.MediaStoreHost.rows.get((int) ContentUris.parseId(uri) - 1);
			assertEquals(WORK + "out.mp4", row.getAsString(MediaStore.MediaColumns.DATA));
		}
	}

	@Test
	public void extractSoundWizWritesEachAudioType() throws Exception {
		ExtractSoundWiz wizard = clickToOpen(main, R.id.startSoundExWiz);
		String[] files = { "out.mp3", "out.ogg", "out.wma", "out.aac", "out.wav" };
		// Spinner positions 0 to 4 follow the order of files. The format name differs from the
		// extension only for wma, whose container is ASF.
		String[] formats = { "mp3", "ogg", "asf", "aac", "wav" };
		for (int i = 0; i < files.length; i++) {
			select(wizard, R.id.audio_type_spinner, i);
			convert(wizard, R.id.convert_button_sound);
			String probe = probe(WORK + files[i]);
			assertTrue(probe, probe.contains("format_name=" + formats[i]));
			// Each output must carry audio only.
			assertTrue(probe, probe.contains("codec_type=audio") && !probe.contains("codec_type=video"));
		}
	}

	@Test
	public void extractPicWizardWritesNumberedPictures() throws Exception {
		// The input is copied into a subfolder so the test shows the pictures still go to the
		// output folder and not beside the input.
		new File(WORK + "mine").mkdir();
		Files.copy(Paths.get(WORK + "in.mp4"), Paths.get(WORK + "mine/mine.mp4"));
		ExtractPicWizard wizard = clickToOpen(main, R.id.startPicExWiz);
		// an input picked outside the output folder
		TestSupport.pick(wizard, WORK + "mine/mine.mp4");
		convert(wizard, R.id.convert_button_pic);
		for (String name : new String[] { "pic001.jpg", "pic002.jpg", "pic003.jpg" }) {
			assertTrue(probe(WORK + name).contains("codec_name=mjpeg"));
		}
		// pic004.jpg is absent, so the run produced exactly three pictures.
		assertFalse(new File(WORK + "pic004.jpg").exists());

		// Play and Share hand the first picture on
		wizard.playButton.performClick();
		Intent play = shadowOf(wizard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// Pictures are handed on as file Uris, unlike the crop test's video, which goes through a
		// media store entry.
		assertEquals("file://" + WORK + "pic001.jpg", play.getDataString());
		wizard.shareButton.performClick();
		Intent share = shadowOf(wizard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("file://" + WORK + "pic001.jpg", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void transAudioWizConvertsToTheChosenType() throws Exception {
		TransAudioWiz wizard = clickToOpen(main, R.id.startAudioTransWiz);
		select(wizard, R.id.audio_type_spinner_tra, 1);
		convert(wizard, R.id.convert_button_tra);
		// Position 1 gives ogg, and the output keeps the input's base name, in.
		assertTrue(probe(WORK + "in.ogg").contains("format_name=ogg"));

		// Share hands the sound on as an audio entry
		wizard.shareButton.performClick();
		Intent share = shadowOf(wizard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// A sound output is registered as an audio entry, so the shared Uri sits under the audio
		// collection.
		assertTrue(shared.toString(), shared.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	@Test
	public void reEncodeAudioWizReencodesOnlyTheSound() throws Exception {
		ReEncodeAudioWiz wizard = clickToOpen(main, R.id.startReencodeAudionWiz);
		select(wizard, R.id.audio_type_spinner_reen, 2);
		convert(wizard, R.id.convert_button_reen);
		String probe = probe(WORK + "out.asf");
		// Position 2 gives an ASF output in which the video stays h264 and the sound becomes
		// wmav1.
		assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("codec_name=wmav1"));
	}

	@Test
	public void compressWizTakesAPresetAndAManualBitrate() throws Exception {
		CompressWiz wizard = clickToOpen(main, R.id.startCompressWiz);
		// The first run uses the wizard's defaults, which produce 320x240.
		convert(wizard, R.id.convert_button_reen);
		long preset = new File(WORK + "out.mp4").length();
		assertTrue(probe(WORK + "out.mp4").contains("width=320\nheight=240"));

		select(wizard, R.id.bitrate_spinner_comp, 3);
		// Position 3 is the manual bitrate entry, and 20 becomes -b 20k, as the log line below
		// shows.
		type(wizard, R.id.bitrate_manual_edit, "20");
		convert(wizard, R.id.convert_button_reen);
		assertTrue(FileUtils.readLocalLog().contains(" -b 20k "));
		long manual = new File(WORK + "out.mp4").length();
		// At 20k the file must be non-empty and smaller than the default run's file.
		assertTrue(manual + " < " + preset, manual > 0 && manual < preset);
	}

	@Test
	public void formatWizChangesTheContainer() throws Exception {
		// FormatWiz is built directly instead of being opened from the main screen.
		FormatWiz wizard = Robolectric.buildActivity(FormatWiz.class).setup().get();
		type(wizard, R.id.output_file_name_edit_reen, "out.mkv");
		select(wizard, R.id.res_spinner_comp, 1);
		select(wizard, R.id.bitrate_spinner_comp, 3);
		type(wizard, R.id.bitrate_manual_edit, "20");
		convert(wizard, R.id.convert_button_reen);
		String probe = probe(WORK + "out.mkv");
		assertTrue(probe, probe.contains("format_name=matroska") && probe.contains("width=640\nheight=480"));
		assertTrue(FileUtils.readLocalLog().contains(" -b 20k "));
	}

	@Test
	public void convertReplacesOnlyTheOldOutput() throws Exception {
		// The output folder becomes WORK + "out" without a slash, which getOutFolder completes
		// with "/".
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("outFolder", WORK + "out").commit();
		// a file in the working folder with the output's name
		Files.copy(Paths.get(WORK + "in.mp4"), Paths.get(WORK + "out.mp4"));
		CompressWiz compress = clickToOpen(main, R.id.startCompressWiz);
		convert(compress, R.id.convert_button_reen);
		assertTrue(new File(WORK + "out/out.mp4").isFile());
		// CompressWiz writes into the new folder and leaves the same-named file in the working
		// folder untouched.
		assertTrue(new File(WORK + "out.mp4").isFile());
		FormatWiz format = Robolectric.buildActivity(FormatWiz.class).setup().get();
		convert(format, R.id.convert_button_reen);
		// FormatWiz also runs with that file in place, and the file still exists afterwards.
		assertTrue(new File(WORK + "out.mp4").isFile());
	}
}
