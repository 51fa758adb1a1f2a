/*
 * Opens a wizard's preview player on a renamed copy of the demo clip. It fakes the player's
 * preparation and the seek bar drags, then checks that the chosen times return into the wizard's
 * fields and reach ffmpeg. The segment test drags a start bar and an end bar and checks the length
 * of the cut. The snapshot test uses one bar and checks the picture time, the logged command and
 * the picture file.
 */
package com.netcompss.ffwizard;

import static com.netcompss.ffwizard.TestSupport.WORK;
import static com.netcompss.ffwizard.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.netcompss.ffwizard.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The preview players: times chosen on the seek bars go back to the wizard, and ffmpeg takes them.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	/** Prepares the player on the typed copy of the demo clip, 4 seconds long, as a device would. */
	private static void prepare(VideoplayerActivity player) {
		// The path is checked first, so a player that opened the default in.mp4 instead of the
		// typed name fails here. Setting a 4000 ms duration and firing the prepared listener lets
		// the player turn percents into times; for example, 25 percent gives 1 s.
		assertEquals(WORK + "typed.mp4", shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
		video.setDuration(4000);
		video.getOnPreparedListener().onPrepared(null);
	}

	/** Drags a seek bar to the given percent. */
	private static void drag(VideoplayerActivity player, int seekBarId, int percent) {
		SeekBar bar = (SeekBar) player.findViewById(seekBarId);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Calling the listener's start and stop tracking around setProgress mirrors a touch drag.
		// setProgress alone would skip both tracking callbacks.
		listener.onStartTrackingTouch(bar);
		bar.setProgress(percent);
		listener.onStopTrackingTouch(bar);
	}

	@Test
	public void segmentPreviewTimesAreCut() throws Exception {
		MainAct main = TestSupport.startMain();
		TestSupport.registerService();
		// The copy carries a name other than the default in.mp4, so every later check proves that
		// the typed name travelled to the player and back.
		Files.copy(Paths.get(WORK + "in.mp4"), Paths.get(WORK + "typed.mp4"));
		SegmentWiz wizard = TestSupport.clickToOpen(main, R.id.startSegmentWiz);
		TestSupport.type(wizard, R.id.input_file_name_edit_seg, "typed.mp4");
		VideoplayerActivity player = TestSupport.clickToOpen(wizard, R.id.prev_button2);
		prepare(player);
		drag(player, R.id.seekBarStart, 25);
		drag(player, R.id.seekBarEnd, 75);
		// 25 percent of 4000 ms is 1000 ms, shown as 00:00:01.000. 75 percent gives the
		// 00:00:03.000 end time checked below.
		assertEquals("开始时间: 00:00:01.000", text(player, R.id.startEdit));

		SegmentWiz back = TestSupport.clickToOpen(player, R.id.doneButton);
		assertEquals("00:00:01.000", text(back, R.id.start_time_edit));
		assertEquals("00:00:03.000", text(back, R.id.end_time_edit));
		assertEquals("typed.mp4", text(back, R.id.input_file_name_edit_seg));
		TestSupport.convert(back, R.id.convert_button_seg);
		// A start of 1 s and an end of 3 s give a 2 s segment. The range 1.5 to 2.5 leaves room
		// for a cut that does not land exactly on the requested times.
		double duration = TestSupport.duration(WORK + "out.mp4");
		assertTrue("" + duration, duration > 1.5 && duration < 2.5);
	}

	@Test
	public void snapshotPreviewGivesThePictureTime() throws Exception {
		MainAct main = TestSupport.startMain();
		TestSupport.registerService();
		Files.copy(Paths.get(WORK + "in.mp4"), Paths.get(WORK + "typed.mp4"));
		ExtractPicWizard wizard = TestSupport.clickToOpen(main, R.id.startPicExWiz);
		TestSupport.type(wizard, R.id.input_file_name_edit_pic, "typed.mp4");
		VideoplayerActivity player = TestSupport.clickToOpen(wizard, R.id.prev_button1);
		assertTrue(player instanceof VideoplayerActivitySnaps);
		// The snapshot player takes only one time, so its end bar is hidden.
		assertEquals(View.GONE, player.findViewById(R.id.seekBarEnd).getVisibility());
		prepare(player);
		drag(player, R.id.seekBarStart, 50);

		ExtractPicWizard back = TestSupport.clickToOpen(player, R.id.doneButton);
		assertEquals("00:00:02.000", text(back, R.id.pic_time_select_edit));
		TestSupport.convert(back, R.id.convert_button_pic);
		// 50 percent of 4 s gives 00:00:02.000, which must appear as the -ss value in the logged
		// command. The -t value next to it is pinned by this assertion too.
		assertTrue(FileUtils.readLocalLog().contains(" -ss 00:00:02.000 -t 00:00:03 "));
		assertTrue(new File(WORK + "pic001.jpg").isFile());
	}
}
