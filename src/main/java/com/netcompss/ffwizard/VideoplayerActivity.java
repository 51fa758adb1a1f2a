/*
 * Plays a video whose path comes from intent extras and lets the user mark a start and an end
 * point with two seek bars, then hands the formatted times back to SegmentWiz. The seek bar
 * listeners turn a 0 to 100 progress into a millisecond position from _duration, store it in
 * startPos or endPos, and format it as text when the bar is released. The play button seeks to
 * startPos, starts playback and launches PlayControlTask, which polls the position off the UI
 * thread and pauses at endPos. That task reads the position fields the listeners write, and
 * onDestroy clears _playControlTaskFlag to end it.
 */
package com.netcompss.ffwizard;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.netcompss.ffwizard.utils.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoplayerActivity extends Activity {

	protected String inputFilePath;
	protected String workingFolder;
	
	private VideoView videoView = null;
	/**
	 * startPos and endPos are millisecond positions, -1 until onPrepared sets them to 0 and the
	 * full duration.
	 */
	private int startPos = -1;
	private int endPos = -1;
	private int _duration = -1;
	/**
	 * volatile because onDestroy writes it on the UI thread while PlayControlTask reads it on a
	 * background thread.
	 */
	private volatile boolean _playControlTaskFlag = true;
	protected String startTimeStr = null;
	/**
	 * startTimeStr and endTimeStr stay null until the matching seek bar is released once, and are
	 * passed to SegmentWiz as they are.
	 */
	private String endTimeStr = null;
	private EditText startEdit = null;
	private EditText endEdit = null;
	/**
	 * Formats a millisecond position as hours:minutes:seconds.millis, as ffmpeg takes it, e.g.
	 * 83500 ms gives 00:01:23.500. HH wraps at 24 hours.
	 */
	static DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplayer);
		
		videoView = (VideoView) findViewById(R.id.videoView);
		Button playButton = (Button) findViewById(R.id.playButton);
	
		
		
		startEdit = (EditText) findViewById(R.id.startEdit);
		endEdit = (EditText) findViewById(R.id.endEdit);
		
		if(getIntent().getExtras() != null) {
			inputFilePath = getIntent().getExtras().getString("inputFilePath");
			workingFolder = getIntent().getExtras().getString("workingFolder");
			Log.d("ffmpeg4android", "inputFilePath: "+inputFilePath);
		}
	
		// ======== Buttons ==========
		
		// ===== play button ========
		
		playButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.d("ffmpeg4android", "playButton clicked.");
				// Each click seeks to startPos and starts a new PlayControlTask, which pauses
				// playback once endPos is reached.
				videoView.seekTo(startPos);
				videoView.start();
				new PlayControlTask().execute();
			}
		});
		
		// ===== done button ========
		
		Button doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.d("ffmpeg4android", "doneButton clicked.");
				Intent intent = new Intent(VideoplayerActivity.this, SegmentWiz.class);
				intent.putExtra("startTimeStr", startTimeStr);
				intent.putExtra("endTimeStr", endTimeStr);				
				intent.putExtra("workingFolder", workingFolder);
				intent.putExtra("inputFilePath", inputFilePath);
				startActivity(intent);
			}
		});
		
		
		
		
		// ======== Video player ===========
	           
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener () {
     		public void onPrepared(MediaPlayer mp) {
     			Log.d("ffmpeg4android", "onPrepared called");
     			// Only a prepare while no positive duration is known resets the range to the whole
     			// video, so a later prepare keeps positions the user has set.
     			if (_duration <= 0) {
     				_duration = videoView.getDuration();
     				Log.d("ffmpeg4android", "!!!!!!onPrepared called,init  duration: "+_duration);
     				startPos = 0;
     				endPos = _duration;
     				Log.d("ffmpeg4android", "startPos: "+startPos+" endPos: "+endPos);
     			}
     		}
        });
           
        videoView.setVideoPath(inputFilePath);
        // VideoView reports no positive duration before the player is prepared, in which case
        // onPrepared fills _duration in.
        _duration = videoView.getDuration();
        videoView.requestFocus();
        // Called from the UI thread here, so the seek to 200 ms and the pause run at once, before
        // any playback starts.
        runOnUiThread(new Runnable() {
            public void run() {
            	videoView.seekTo(200);
            	videoView.pause();
            }
        });
        
        // =========== Seek bars ==========
        
        SeekBar start = (SeekBar) findViewById(R.id.seekBarStart);
        start.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	
        	// == From 0 to 100%
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is taken as a percentage of _duration, e.g. progress 25 on an 80000 ms
				// video gives 20000 ms; the video is paused on that frame as a preview.
				float percent = (float)progress/100;
				int curPosMs = Math.round(percent*_duration);
				Log.d("ffmpeg4android", "start position slide (ms): "+curPosMs);
				videoView.seekTo(curPosMs);
				startPos = curPosMs;
				videoView.pause();
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("ffmpeg4android", "!!!!!!!!!!!!!! startPos, onStopTrackingTouch");
				Log.d("ffmpeg4android", "!!!startPos: "+startPos);
				// The text is formatted only on release, not on each progress step; formatter uses
				// the default time zone, and the Date goes through DateUtils.getTZCorrectionDate
				// first.
				startTimeStr = formatter.format(DateUtils.getTZCorrectionDate(new Date(startPos)));
				
				startEdit.setText("开始时间: "+startTimeStr);
				
			}

		});
        
        SeekBar end = (SeekBar) findViewById(R.id.seekBarEnd);
        end.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.d("ffmpeg4android", " position: "+videoView.getCurrentPosition());
				
				float percent = (float)progress/100;
				int curPosMs = Math.round(percent*_duration);
				Log.d("ffmpeg4android", "end position slide (ms): "+curPosMs);
				videoView.seekTo(curPosMs);
				endPos = curPosMs;
				videoView.pause();
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("ffmpeg4android", "!!!!!!!!!!!!!! endPos, onStopTrackingTouch");
				// As with the start bar, endTimeStr is taken from endPos only when the bar is
				// released.
				endTimeStr = formatter.format(DateUtils.getTZCorrectionDate(new Date(endPos)));
				endEdit.setText("结束时间: "+endTimeStr);
			}
		});
  
	}
	
	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so a running PlayControlTask leaves its loop at its next
		// check, within about 100 ms.
		_playControlTaskFlag = false;
		super.onDestroy();
	}
	
	/**
	 * Polls the playback position and pauses the video once the end position is reached.
	 */
	private class PlayControlTask extends AsyncTask<Integer, Integer, String> {
		
		@Override
		protected void onPreExecute() {
		}

		protected String doInBackground(Integer... args) {
			// Checks every 100 ms; an interrupted sleep is ignored and the loop goes on.
			while (true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {	}
				Log.d("ffmpeg4android", " position: "+videoView.getCurrentPosition());
				int pos = videoView.getCurrentPosition();
				// Stops at endPos or within 200 ms of the end, e.g. a 60000 ms video with endPos
				// 60000 stops once the position reaches 59800.
				if ((pos >= endPos) || (pos >= _duration-200)) {
					Log.d("ffmpeg4android", " found end pos, current pos: "+pos+" endPos: "+endPos);
					// paused on the UI thread, where the seeks and pauses of the buttons run
					runOnUiThread(new Runnable() {
						public void run() {
							videoView.pause();
						}
					});
					break;
				}
				// The flag is tested after the position check, so after onDestroy the loop ends at
				// most one tick later.
				if (!_playControlTaskFlag)
					break;
			}
			return "";
		}
		
		@Override
	    protected void onCancelled() {
	        super.onCancelled();
	        Log.i("ffmpeg4android", "onCancelled()");
	    }

		protected void onPostExecute(String result) {
			Log.d("ffmpeg4android", "PlayControlTask ended");
		}

	}
}
