/*
 * Reuses the preview player but hides its end controls, leaving only a start time. Done opens
 * ExtractPicWizard with that time and the inherited folder and input path as extras.
 */
package com.netcompss.ffwizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The preview player of ExtractPicWizard: one time, the start, which Done hands back as the
 * picture time.
 */
public class VideoplayerActivitySnaps extends VideoplayerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.endEdit).setVisibility(View.GONE);
		findViewById(R.id.seekBarEnd).setVisibility(View.GONE);

		findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(VideoplayerActivitySnaps.this, ExtractPicWizard.class);
				// startTimeStr, workingFolder and inputFilePath are fields inherited from
				// VideoplayerActivity.
				intent.putExtra("startTimeStr", startTimeStr);
				intent.putExtra("workingFolder", workingFolder);
				intent.putExtra("inputFilePath", inputFilePath);
				startActivity(intent);
			}
		});
	}
}
