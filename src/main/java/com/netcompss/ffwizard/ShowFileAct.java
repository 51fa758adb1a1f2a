/*
 * Reads the log once when the screen is created and shows it. Done closes the screen, and Send
 * hands the same text to any app that accepts plain text through a chooser.
 */
package com.netcompss.ffwizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netcompss.ffwizard.utils.FileUtils;

/**
 * Shows the local log: the wizards' lines and ffmpeg's output. Send shares its text.
 */
public class ShowFileAct extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_file);

		// The text is read once, so Send shares exactly what was shown, even if the log changes
		// afterwards.
		final String log = FileUtils.readLocalLog();
		((TextView) findViewById(R.id.showFiletextView1)).setText(log);

		findViewById(R.id.showFileDone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.showFileSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, log);
				startActivity(Intent.createChooser(intent, "分享方式"));
			}
		});
	}
}
