/*
 * Covers the two ways a wizard gets its input. The first is the bundled file chooser, driven by
 * listing and tapping its rows and feeding its result back to the wizard. The second is the system
 * picker, chosen in the preferences and answered with a media store Uri. The tests also check how
 * names with several dots or none fill the wizard's fields, and that the preferences' output
 * folder reaches a newly built main screen.
 */
package com.netcompss.ffwizard;

import static com.netcompss.ffwizard.TestSupport.WORK;
import static com.netcompss.ffwizard.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.provider.MediaStore;
import android.widget.ListView;

import com.netcompss.ffwizard.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Choosing the input with the file chooser or the system picker, and the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

	/**
	 * Reads the chooser's row texts in order: ".." first, then folders ending in "/", then files.
	 */
	private static List<String> listed(FileChooserActivity chooser) {
		ListView list = chooser.getListView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add((String) list.getItemAtPosition(i));
		}
		return names;
	}

	private static void tap(FileChooserActivity chooser, String name) {
		ListView list = chooser.getListView();
		// A click at the row's index stands in for a tap; no row view is needed.
		list.performItemClick(null, listed(chooser).indexOf(name), 0);
	}

	@Test
	public void theFileChooserPicksTheInputAndKeepsItsFolder() throws Exception {
		MainAct main = TestSupport.startMain();
		TestSupport.registerService();
		new File(WORK + "clips").mkdir();
		TestSupport.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=1000:duration=2",
				"-f", "lavfi", "-i", "testsrc=size=160x120:duration=2", WORK + "clips/b.mkv");
		ExtractSoundWiz wizard = TestSupport.clickToOpen(main, R.id.startSoundExWiz);

		wizard.selectButton.performClick();
		IntentForResult asked = shadowOf(wizard).getNextStartedActivityForResult();
		// Request code 0 marks the file chooser, while the system picker uses PICK_REQUEST_CODE.
		assertEquals(0, asked.requestCode);
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, asked.intent).setup().get();
		// With no earlier pick, the chooser opens in WORK.
		assertEquals(List.of("..", "clips/", "in.mp4"), listed(chooser));
		tap(chooser, "clips/");
		assertEquals(List.of("..", "b.mkv"), listed(chooser));
		tap(chooser, "b.mkv");
		assertTrue(chooser.isFinishing());
		// The chooser's result is delivered to the wizard by hand, which runs
		// BaseWizard.onActivityResult.
		shadowOf(wizard).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

		// workingFolder keeps its trailing "/".
		assertEquals(WORK + "clips/", text(wizard, R.id.working_folder_view_sound));
		assertEquals("b.mkv", text(wizard, R.id.input_file_name_edit_sound));
		TestSupport.convert(wizard, R.id.convert_button_sound);
		// The logged command shows the picked path as the -i input.
		assertTrue(FileUtils.readLocalLog().contains("command: ffmpeg -y -i " + WORK + "clips/b.mkv "));
		assertTrue(TestSupport.probe(WORK + "out.mp3").contains("codec_name=mp3"));

		// the next pick starts in the folder of this one
		wizard.selectButton.performClick();
		chooser = Robolectric.buildActivity(FileChooserActivity.class,
				shadowOf(wizard).getNextStartedActivityForResult().intent).setup().get();
		// setLastPickPath stored WORK + "clips/", so the chooser now opens there.
		assertEquals(List.of("..", "b.mkv"), listed(chooser));
	}

	@Test
	public void pickedNamesWithSeveralDotsOrNone() throws Exception {
		MainAct main = TestSupport.startMain();
		SegmentWiz segment = TestSupport.clickToOpen(main, R.id.startSegmentWiz);
		TestSupport.pick(segment, WORK + "my.clip.mov");
		// For my.clip.mov, the part after the last dot becomes the output's extension, giving
		// out.mov.
		assertEquals("out.mov", text(segment, R.id.output_file_name_edit_seg));
		TestSupport.pick(segment, WORK + "clip");
		// A name with no dot is taken whole.
		assertEquals("clip", text(segment, R.id.input_file_name_edit_seg));

		ExtractSoundWiz sound = TestSupport.clickToOpen(main, R.id.startSoundExWiz);
		TestSupport.pick(sound, WORK + "song");
		assertEquals("song", text(sound, R.id.input_file_name_edit_sound));
		// With no input extension, the sound wizard still names its output out.mp3.
		assertEquals("out.mp3", text(sound, R.id.output_file_name_edit_sound));
	}

	@Test
	public void thePreferencesChooseTheOutputFolderAndTheSystemPicker() throws Exception {
		// Menu item 36 opens Prefs.
		Prefs prefs = (Prefs) clickMenu(TestSupport.startMain(), 36);
		EditTextPreference outFolder = (EditTextPreference) prefs.findPreference("outFolder");
		// The output folder preference starts at WORK.
		assertEquals(WORK, outFolder.getText());
		outFolder.setText(WORK + "out");
		((CheckBoxPreference) prefs.findPreference("androidSelector")).setChecked(true);

		// the app started again makes the new output folder
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		TestSupport.registerService();
		Files.copy(Paths.get(WORK + "in.mp4"), Paths.get(WORK + "out/picked.mp4"));
		ContentValues scanned = new ContentValues();
		scanned.put(MediaStore.MediaColumns.DATA, WORK + "out/picked.mp4");
		// Inserting into the media store gives the content Uri that the system picker would
		// return.
		Uri picked = main.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, scanned);

		ReEncodeAudioWiz wizard = TestSupport.clickToOpen(main, R.id.startReencodeAudionWiz);
		// The folder shows with the "/" that getOutFolder adds.
		assertEquals(WORK + "out/", text(wizard, R.id.output_folder_view_reen));
		wizard.selectButton.performClick();
		IntentForResult asked = shadowOf(wizard).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
		assertEquals(BaseWizard.PICK_REQUEST_CODE, asked.requestCode);
		// The Uri's DATA column leads getFilePath to WORK + "out/picked.mp4".
		shadowOf(wizard).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));

		assertEquals("picked.mp4", text(wizard, R.id.input_file_name_edit_reen));
		TestSupport.convert(wizard, R.id.convert_button_reen);
		// The output lands in the new folder, and codec_name=mp3 shows the sound was re-encoded.
		assertTrue(TestSupport.probe(WORK + "out/out.mp4").contains("codec_name=mp3"));
	}

	private static Activity clickMenu(Activity activity, int item) throws Exception {
		shadowOf(activity).clickMenuItem(item);
		// TestSupport.startNext builds the activity that the menu click started.
		return TestSupport.startNext(activity);
	}
}
