/*
 * Makes a conversion fail on purpose, then opens the show logs screen from the wizard's menu and
 * checks what it shows and what Send and Done do. The failure comes from the audio wizard's
 * defaults, which name in.mp3 as both input and output.
 */
package com.netcompss.ffwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Show logs after a failed conversion: the command line and ffmpeg's output; Done and Send.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowFileActTest {

	@Test
	public void showsTheLogOfTheLastConversion() throws Exception {
		MainAct main = TestSupport.startMain();
		TestSupport.registerService();
		TransAudioWiz wizard = TestSupport.clickToOpen(main, R.id.startAudioTransWiz);
		// MP3 to MP3 in the same folder: ffmpeg refuses to write over its input
		TestSupport.convert(wizard, R.id.convert_button_tra);
		NotificationManager manager = (NotificationManager) wizard.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification must carry the fail message, and Play stays disabled because no
		// output exists.
		assertEquals(wizard.getString(R.string.notif_message_fail),
				shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
		assertFalse(wizard.playButton.isEnabled());

		shadowOf(wizard).clickMenuItem(35);
		ShowFileAct logs = (ShowFileAct) TestSupport.startNext(wizard);
		String shown = ((TextView) logs.findViewById(R.id.showFiletextView1)).getText().toString();
		// The log must start with the command line the wizard built, followed by ffmpeg's own
		// output, which includes its banner and its complaint that the output is the same as the
		// input.
		assertTrue(shown, shown.startsWith("command: ffmpeg -y -i /sdcard/videokit/in.mp3 /sdcard/videokit/in.mp3\n"));
		assertTrue(shown, shown.contains("ffmpeg version") && shown.contains("same as Input"));

		logs.findViewById(R.id.showFileSend).performClick();
		// Send starts an intent that wraps, under EXTRA_INTENT, an ACTION_SEND carrying the shown
		// log text unchanged.
		Intent sent = shadowOf(logs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(shown, sent.getStringExtra(Intent.EXTRA_TEXT));
		logs.findViewById(R.id.showFileDone).performClick();
		assertTrue(logs.isFinishing());
	}
}
