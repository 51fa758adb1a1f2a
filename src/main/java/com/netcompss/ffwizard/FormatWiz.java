/*
 * Drives a single screen that collects a video file, an output resolution, frame rate, bitrate and
 * audio option, turns them into an ffmpeg command line, and hands it to a bound remote transcoding
 * service. onCreate wires buttons and spinners; the spinner listeners keep the _resolution, _fps,
 * _aspect and _bitrate fields current, and buildCommand reads those fields plus the on-screen
 * folder and file names. Convert validates once, restarts and binds the service with invokeFlag
 * set, and invokeService then rebuilds and validates the command before passing it to the service
 * and a TranscodeBackground task. buildCommand also records outputFile, which the play and share
 * buttons later use.
 */
package com.netcompss.ffwizard;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.netcompss.ffwizard.utils.FileUtils;
import com.netcompss.utils.TranscodeBackground;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class FormatWiz extends BaseWizard {


	private Spinner resSpinner, fpsSpinner, bitrateSpinner;
	private CheckBox reencodeAudio;
	private String compressType = null;
	/**
	 * Spinner text expected as WIDTHxHEIGHT; calcAspectFromRes splits it on "x" to derive _aspect.
	 */
	private String _resolution = null;
	private String _fps = null;
	private String _aspect = null;
	/**
	 * Raw bitrate spinner text; buildCommand and BitrateSpinListener match it by prefix against
	 * the 默认, 低, 高 and 手动输入 entries.
	 */
	private String _bitrate = null;
	/**
	 * Read from the manual edit box only when the 手动输入 entry is selected, at command-build time.
	 */
	private String _bitrateManual = null;
	/**
	 * False adds only the -ab 48000 -ac 2 -ar 22050 audio options; true also selects libmp3lame at
	 * 64k.
	 */
	private boolean reencodeAudioBool = false; // Does the audio should be re-encoded or just copy from source

	/* (non-Javadoc)
	 * @see com.netcompss.ffwizard.BaseWizard#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_prefs = new Prefs();
		_prefs.setContext(this);
        
		// Static flag shared across the app; when set, the activity closes before any layout is
		// inflated, so none of the views below exist.
		if (Prefs.transcodingIsRunning == true) { // In this case, no need to bother on configurations
			Log.i("ffmpeg4android", "Currently transcoding is running, not running."); 
			Toast.makeText(this, getString(R.string.trascoding_running_background_message),
					Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			setContentView(R.layout.compress_wiz);
			
			TextView outputFolderView = (TextView)this.findViewById(R.id.output_folder_view_comps);
			outputFolderView.setText(_prefs.getOutFolder());
			
			final CheckBox reencodeAudioFinal = (CheckBox)this.findViewById(R.id.re_encode_audio_checkbox);
			reencodeAudioFinal.setOnClickListener(new View.OnClickListener()
	    	{    
				public void onClick(View v) {
					Log.d("ffmpeg4android", "reencodeAudioFinal clicked");
					if (reencodeAudioFinal.isChecked()) {
						reencodeAudioBool = true;
					} else {
						reencodeAudioBool = false;
					}
				}
	    	});
			
			TextView workingF = (TextView)findViewById(R.id.working_folder_view_reen);
			workingF.setText("/sdcard/videokit/");
			// Seeds workingFolder so the picker and default input path have a starting directory
			// before the user picks a file.
			workingFolder = "/sdcard/videokit/";
			// setting input file path initially
			String inFullFile = getResources().getString(R.string.input_file_name_edit);
			inputFilePath = workingFolder + inFullFile;
			
			
			selectButton = (Button)this.findViewById(R.id.select_button_reen);
	    	
			selectButton.setOnClickListener(new View.OnClickListener()
	    	{    
				public void onClick(View v) {
					Log.d("ffmpeg4android", "==============================Select button is clicked");
			    	
					// if user selected default android pick, use it, otherwise use our directory picker
					boolean isAndroidPicker  = Prefs.isAndroidSelector(FormatWiz.this);
					Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
					if (isAndroidPicker == true) {
						
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						
						Uri startDir = Uri.fromFile(new java.io.File("/sdcard")); 
						intent.setDataAndType(startDir, "video/*");
						startActivityForResult(intent, PICK_REQUEST_CODE); // our custom picker should return with the same code
						
					} else {
						Intent intent = new Intent(FormatWiz.this, FileChooserActivity.class);
				    
						// Falls back to the working folder when no previous pick path is stored.
						String pickPath = Prefs.getLastPickPath(FormatWiz.this);
						
						if (pickPath == null) {
							pickPath = workingFolder;
						}
						Log.d("ffmpeg4android", "pickPath: " + pickPath);
						intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
				    
						// Case-insensitive, dot-all regex matching names that end in one of the
						// listed video extensions.
						String suffix = "(?si).*\\.(" + "mp4|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv" + ")$";
						intent.putExtra("regex_filename_filter", suffix);
						startActivityForResult(intent, 0);
					}
				}
	    	});
			
			convertButton = (Button)this.findViewById(R.id.convert_button_reen);
			convertButton.setOnClickListener(new View.OnClickListener()
	    	{		    	
				public void onClick(View v) {
					Log.d("ffmpeg4android", "==============================Convert button is clicked");

					String commandStr = buildCommand();
					// "-1" is the sentinel buildCommand returns after showing an error dialog; the
					// button is re-enabled so the user can correct the input.
					if (commandStr.equals("-1")) {
						Log.i("ffmpeg4android", "Not invoking, command illigal"); 
						convertButton.setEnabled(true);
					}
					else {
						convertButton.setEnabled(false);

						// The service is released and stopped before restarting, and invokeFlag is
						// set before binding so invokeService acts on this bind.
						releaseService();
						stopService();
						startService();
						// indicate that the service need to be invoked
						invokeFlag = true;
						bindService();
					}
				}
	    	});
	    	
			playButton = (Button)this.findViewById(R.id.play_button_reen);
			playButton.setOnClickListener(new View.OnClickListener()
	    	{
				public void onClick(View v) {
					Log.d("ffmpeg4android", "Play button is clicked");
								    
					// outputFile is assigned in buildCommand, so this plays the file named in the
					// most recent successful or partial build.
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					
					// we need to get the media content in order to play it in Android
					         
					ContentValues values = new ContentValues(4);
					values.put(MediaStore.Video.Media.TITLE, outputFile);
					values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
					values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					values.put(MediaStore.Video.Media.DATA, outputFileURL);
									        
					ContentResolver resolver = getContentResolver();
					Uri videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
					        
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(videoUri, "video/*");
					startActivity(intent);
				}
	    	});
			playButton.setEnabled(false);
	
			
			shareButton = (Button)this.findViewById(R.id.share_button_comp);
			shareButton.setOnClickListener(new View.OnClickListener()
	    	{
				public void onClick(View v) {
					Log.d("ffmpeg4android", "Share button is clicked");
								    
					// Same MediaStore insertion as the play button, here used to obtain a URI for
					// EXTRA_STREAM.
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL); 
					
					ContentValues values = new ContentValues(4);
					values.put(MediaStore.Video.Media.TITLE, outputFile);
					values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
					values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					values.put(MediaStore.Video.Media.DATA, outputFileURL);
									        
					ContentResolver resolver = getContentResolver();
					Uri videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
					       
					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("video/*");
					intent.putExtra(Intent.EXTRA_STREAM, videoUri);

					startActivity(Intent.createChooser(intent, "分享方式"));
				}
	    	});
			// Play and share stay disabled here; nothing in this class enables them.
			shareButton.setEnabled(false);
			
			resSpinner = (Spinner) findViewById(R.id.res_spinner_comp);
	        ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(
	                this, R.array.size_array, android.R.layout.simple_spinner_item);
	        sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        resSpinner.setAdapter(sAdapter);
	        // The listeners fill _resolution, _fps and _bitrate as soon as a selection is
	        // reported, which buildCommand relies on.
	        resSpinner.setOnItemSelectedListener(new ResSpinListener());
	      
	        fpsSpinner = (Spinner) findViewById(R.id.fps_spinner_comp);
			ArrayAdapter<CharSequence> fAdapter = ArrayAdapter.createFromResource(
			        this, R.array.rate_array, android.R.layout.simple_spinner_item);
			fAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fpsSpinner.setAdapter(fAdapter);
			fpsSpinner.setOnItemSelectedListener(new FPSSelectedListener());

			bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_comp);
			ArrayAdapter<CharSequence> bitRateAdapter = ArrayAdapter.createFromResource(
			        this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
			bitRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bitrateSpinner.setAdapter(bitRateAdapter);
			bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
			
	    	
			if (workingFolder != null) { // update view if was given by file picker
		    	TextView workingFolderView = (TextView)this.findViewById(R.id.working_folder_view_reen);
		    	workingFolderView.setText(workingFolder);
		    }
			// Runs on every creation, but copies samples only if the working folder does not exist
			// yet.
			copyVidFromAssetsToSD();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Sets _aspect from the width/height ratio of _resolution, leaving it unchanged when
	 * _resolution is null or has no "x".
	 */
	private void calcAspectFromRes() {
		if (_resolution != null)
		{
			String[] strs = _resolution.split("x");
			if ((strs != null) && (strs.length > 1))
			{
				int x = Integer.parseInt(strs[0]);
				int y = Integer.parseInt(strs[1]);
				// For example "1280x720" gives 1.777… (16:9), "720x1280" gives 0.5625 (9:16),
				// "480x640" gives 0.75 (3:4), "640x480" gives 1.333… (4:3).
				float f = (float)x / (float)y;
				Log.d("ffmpeg4android", "aspect float: " + f);
				
				if ((f > 1.77) &&  (f < 1.78)) {
					_aspect = "16:9";
				} else if ((f > 0.55) &&  (f < 0.57)) {
					_aspect = "9:16";
				} else if ((f > 0.74) &&  (f < 0.76)) {
					_aspect = "3:4";
				} else if ((f > 1.33) &&  (f < 1.34)) {
					_aspect = "4:3";
				} else {
					Log.w("ffmpeg4android", "Aspect unknown, setting default");
					_aspect = "16:9";
				}
				Log.d("ffmpeg4android", "aspect : " + _aspect);
			}
		}
	}
	
	@Override
	protected String buildCommand() {
		
		StringBuffer command = new StringBuffer();
		command.append("ffmpeg -y -i ");
		
		TextView workingFolderView = (TextView)this.findViewById(R.id.working_folder_view_reen);
		// Re-reads the folder from the view so a folder chosen through the picker is used, and
		// stores it in the shared workingFolder field.
		workingFolder = workingFolderView.getText().toString();
		command.append(workingFolder);
		EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_reen);
		command.append(inputFileName.getText().toString());	
		String inputFilePath = workingFolder + inputFileName.getText().toString();
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		
		// Any returned size below 100 is treated as a missing input file.
		if (size < 100) {
			String message = getString(R.string.input_file_not_found_message);
			message = String.format(message, inputFilePath);
			setFileErrorMessage(message);
			// Removing dialog 100 before showing it forces Android to recreate it, so the new
			// error message appears instead of a cached one.
			removeDialog(100);
			showDialog(100);		
			return "-1";
		}
		FileUtils.writeToLocalLog("inputFile : " + inputFilePath + " size: " + size);
		// Kept in a static field so invokeService can log it after the command is built.
		Prefs.inputFileSize = size;
		
		if (FileUtils.isValidVideoExtension(inputFilePath) == false) {
			String message = getString(R.string.file_video_ext_error_message);
			message = String.format(message, inputFilePath);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		// Spaces are rejected because the command is one space-separated string.
		if (FileUtils.isFileContainSpaces(inputFilePath) == true) {
			String message = getString(R.string.input_file_contains_spaces_message);
			message = String.format(message, inputFilePath);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}

	    // Exact match here; the later "-b" choice uses startsWith, so both must agree on this
	    // entry text.
	    if (_bitrate.equals("手动输入") == true) {
	    	EditText bitrateEdit = (EditText) findViewById(R.id.bitrate_manual_edit);
	    	_bitrateManual = bitrateEdit.getText().toString();
	    	Log.d("ffmpeg4android", "====== _bitrateManual: " + _bitrateManual);
	    	boolean validBitrate = true;
	    	try {
	    		// Values below 5 and non-numeric text both fail; e.g. "3" or "abc" is rejected,
	    		// while "800" later becomes " -b 800k".
	    		if (Long.parseLong(_bitrateManual) < 5) {
	    			validBitrate = false;
	    		}
	    	} catch (NumberFormatException ex) { 
	    		validBitrate = false; 
	    	}
			if (validBitrate == false) {
				String message = getString(R.string.bitrate_invalid_message);
				message = String.format(message, _bitrateManual);
				setFileErrorMessage(message);
				removeDialog(100);
				showDialog(100);
				return "-1";
			}
	    	
	    	
	    }
	    
	    // the chosen size, frame rate, aspect, audio and bitrate
	    command.append(" -s " + _resolution + " -r " + _fps + " -aspect " + _aspect);
	    if (reencodeAudioBool == false) {
	    	command.append(" -ab 48000 -ac 2 -ar 22050");
	    } else { // decode audio and use mp3 lame
	    	command.append(" -acodec libmp3lame -ab 64k -ac 2 -ar 22050");
	    }
	    // If no prefix matches, no -b option is added and ffmpeg's own default applies.
	    if (_bitrate.startsWith("默认") == true) {
	    	command.append(" -b 2097k");
	    } else if (_bitrate.startsWith("低") == true) {
	    	command.append(" -b 150k");
	    } else if (_bitrate.startsWith("高") == true) {
	    	command.append(" -b 15496k");
	    } else if (_bitrate.startsWith("手动输入") == true) {
	    	command.append(" -b " + _bitrateManual + "k");
	    }
	    
	    command.append(" " + _prefs.getOutFolder());
		EditText outputFileName = (EditText)findViewById(R.id.output_file_name_edit_reen);
		// Stores the output name in the shared field used by invokeService, play and share.
		outputFile = outputFileName.getText().toString();
		command.append(outputFile);
		
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		// The output is validated only after its name has been appended; on failure the whole
		// buffer is discarded with the "-1" return.
		if (FileUtils.isValidVideoExtension(outputFilePath) == false) {
			String message = getString(R.string.file_video_ext_error_message);
			message = String.format(message, outputFilePath);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		if (FileUtils.isFileContainSpaces(outputFilePath) == true) {
			String message = getString(R.string.output_file_contains_spaces_message);
			message = String.format(message, outputFilePath);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		String commandStr = command.toString();
		Log.d("ffmpeg4android", "commandStr:" + commandStr);
		
		return commandStr;
	}
	
	@Override
	public void setWorkingFolderAndInputFile(String workingFolder, String inputFileName) {
		TextView workingFolderView = (TextView)this.findViewById(R.id.working_folder_view_reen);
		workingFolderView.setText(workingFolder);
		EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
		inputFileNameEdit.setText(inputFileName);
		
		EditText outputFileNameEdit = (EditText)findViewById(R.id.output_file_name_edit_reen);
		// Keeps only the text before the first dot, e.g. "out.avi" gives "out" and "my.clip.mov"
		// gives "my", so the name becomes "out.mp4" or "my.mp4"; an empty field yields ".mp4".
		String outputFileNameNoExt = outputFileNameEdit.getText().toString().split("\\.")[0];
		Log.d("ffmpeg4android", "setting output file name: " + outputFileNameNoExt);
		outputFileNameEdit.setText(outputFileNameNoExt + "." + "mp4");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	
		// Groups are used to display a menu into different part on main menu when it is clicked on.
	    menu.add(0, 26, 0, R.string.menu_help)
	    	.setIcon(android.R.drawable.ic_menu_help);
	    menu.add(1, 33, 1, R.string.menu_input_file_info)
	    	.setIcon(android.R.drawable.ic_menu_info_details);
	    menu.add(2, 35, 2, R.string.show_logs)
  	    	.setIcon(android.R.drawable.ic_menu_view);
  	    menu.add(3, 4, 3, R.string.menu_about)
  	    	.setIcon(android.R.drawable.ic_menu_agenda);

	
	    return true;
	}

	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Runs the base handling first; this override then always returns true, including for ids
		// not handled here.
		super.onMenuItemSelected(featureId, item); // calling Base class first
		
		switch (item.getItemId()) {  // switching between different menu selections
		case 4: // about
	        showDialog(0);
			break;
		case 26: // help
			showDialog(25);
			break;
		case 33: // input file info
			Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected."); 
			TextView workingFolderView = (TextView)this.findViewById(R.id.working_folder_view_reen);
			// Refreshes workingFolder and inputFilePath from the views so the file-info request
			// targets the file currently shown.
			workingFolder = workingFolderView.getText().toString();
			EditText inputFileName = (EditText)findViewById(R.id.input_file_name_edit_reen);
			inputFilePath = workingFolder + inputFileName.getText().toString();
			releaseService();
			stopService();
			/* indicate that the file info needed */
			invokeFileInfoServiceFlag = true;
			// indicate that the service need to be invoked
			invokeFlag = true;
			startService();
			bindService();
	        break;
		case 35: // show logs
			Log.d("ffmpeg4android", "show logs selected."); 
			startAct(ShowFileAct.class);
			
	        break;
 
		}
	    return true;
	}
	
	
	/**
	 * Updates _resolution and recomputes _aspect on each selection.
	 */
	public class ResSpinListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        	_resolution = parent.getItemAtPosition(pos).toString();
        	Log.d("ffmpeg4android", "selectedRes: " + _resolution);
        	calcAspectFromRes();
        }

        public void onNothingSelected(AdapterView parent) {
          // Do nothing.
        }
    }
	
	/**
	 * Stores the chosen frame-rate text, passed unchanged to ffmpeg's -r option.
	 */
	public class FPSSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        	_fps = parent.getItemAtPosition(pos).toString();
        	Log.d("ffmpeg4android", "selectedFPS: " + _fps);
        }

        public void onNothingSelected(AdapterView parent) {
          // Do nothing.
        }
    }
	
	/**
	 * Stores the bitrate text and shows the manual bitrate edit box and its label only for the
	 * 手动输入 entry, hiding them otherwise.
	 */
	public class BitrateSpinListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        	_bitrate = parent.getItemAtPosition(pos).toString();
        	EditText bitrateEdit = ((EditText)findViewById(R.id.bitrate_manual_edit));
        	TextView bitrateView = ((TextView)findViewById(R.id.bitrate_manual_view));
        	Log.d("ffmpeg4android", "_bitrate: " + _bitrate);
        	if (_bitrate.startsWith("手动输入") == true) {
        		bitrateEdit.setVisibility(TextView.VISIBLE);
        		bitrateView.setVisibility(TextView.VISIBLE);
        	} else {
        		bitrateEdit.setVisibility(TextView.GONE);
        		bitrateView.setVisibility(TextView.GONE);
        	}
        	
        	// Recomputes _aspect from the current _resolution, which leaves it unchanged when
        	// _resolution is still null.
        	calcAspectFromRes();
        }

        public void onNothingSelected(AdapterView parent) {
          // Do nothing.
        }
    }
	
	/**
	 * Notice User Since in this example we are using a given file (in.mp4)
	 * The FormatWiz app spreads it on the SDCARD,
	 * Later on the user can choose to convert it :) 
	 */
	@SuppressLint("SdCardPath")
	private void copyVidFromAssetsToSD() {
		// Copies the bundled in.mp4 and in.mp3 assets into this folder only when the folder had to
		// be created; an existing folder is left untouched, even if the sample files are missing
		// from it.
		String workingFolderPath = "/sdcard/videokit/";
		Log.i("ffmpeg4android", "workingFolderPath: " + workingFolderPath);
		try {
			if (FileUtils.checkIfFolderExists(workingFolderPath) == false) {
				boolean isFolderCreated = FileUtils.createFolder(workingFolderPath);
				Log.i("ffmpeg4android", workingFolderPath + " created? " + isFolderCreated);
				
				if (isFolderCreated) {
					
					File destVid = new File(workingFolderPath + "in.mp4");
					File destAud = new File(workingFolderPath + "in.mp3");
					Log.i("ffmpeg4android", "Adding vid file at " + destVid.getAbsolutePath());
					Log.i("ffmpeg4android", "Adding audio file at " + destAud.getAbsolutePath());
				    InputStream inputStream = null;
					// Streams are copied in 10000-byte chunks until read returns -1.
					inputStream = getApplication().getAssets().open("in.mp4");
				    BufferedOutputStream vidStream = null;
				    try {
				            byte buff[] = new byte[10000];
				            vidStream = new BufferedOutputStream(new FileOutputStream(destVid), 10000);
				            
				            int read = 0;
				            while ((read = inputStream.read(buff)) > -1) {
				            	vidStream.write(buff, 0, read);
				            }
				            
				            
				    } finally {
				    	// Both streams are closed in finally so a failed write does not leave them
				    	// open.
				    	inputStream.close();
				            if (vidStream != null) {
				            	vidStream.close();
				            }
				    }
				    inputStream = getApplication().getAssets().open("in.mp3");
				    BufferedOutputStream audStream = null;
				    try {
				            byte buff[] = new byte[10000];
				            audStream = new BufferedOutputStream(new FileOutputStream(destAud), 10000);
				            
				            int read = 0;
				            while ((read = inputStream.read(buff)) > -1) {
				            	audStream.write(buff, 0, read);
				            }
				            
				            
				    } finally {
				    	inputStream.close();
				            if (audStream != null) {
				            	audStream.close();
				            }
				    }
				    Log.i("ffmpeg4android", 
				    		"Copy " + destVid.getAbsolutePath() 
				    		+ " from assets to SDCARD finished succesfully");
				    Log.i("ffmpeg4android", 
				    		"Copy " + destAud.getAbsolutePath() 
				    		+ " from assets to SDCARD finished succesfully");
				    Toast.makeText(this, "Sample videos and audios created at: " + workingFolderPath, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "Working folder was not created, You need SDCARD to use this app!", Toast.LENGTH_LONG).show();
				}
			} else {
				Log.d("ffmpeg4android", "Working directory exists, not coping sample videos");
				Toast.makeText(this, "Sample videos located at: " + workingFolderPath, Toast.LENGTH_SHORT).show();
			}
			
			//create output folder too
			if (FileUtils.checkIfFolderExists(_prefs.getOutFolder()) == false) {
				boolean isFolderCreated = FileUtils.createFolder(_prefs.getOutFolder());
				Log.i("ffmpeg4android", _prefs.getOutFolder() + " created? " + isFolderCreated);
			} else {
				Log.d("ffmpeg4android", "output directory exists.");
			}
		}  catch (FileNotFoundException ex) {
			Log.e("ffmpeg4android", ex.getMessage());
		} catch (IOException ex) {
			Log.e("ffmpeg4android", ex.getMessage());
		}
	}
	
	@Override
	protected void startAct(Class act) {
        Intent intent = new Intent(this, act);
       	Log.d("ffmpeg4android", "Starting act:" + act); 
        startActivity(intent);
	}
	
	@Override
	public void invokeService() {
		Log.i("ffmpeg4android", "invokeService called");
		
		if (invokeFlag == true) {
			if (conn == null) {
				Toast.makeText(this, "Cannot invoke - service not bound", Toast.LENGTH_SHORT).show();
			} else {
				try {
					String command = buildCommand();

					// A validation failure here re-enables the convert button, which was disabled
					// when convert was clicked.
					if (command.equals("-1")) {
						Log.i("ffmpeg4android", "Not invoking, command illigal"); 
						convertButton.setEnabled(true);
						return;
					}
					else {
						
						String outputFilePath = _prefs.getOutFolder() + outputFile;
						// Removed first so a leftover file from an earlier run is not mistaken for
						// this run's output.
						FileUtils.deleteFile(outputFilePath); //delete old file before running the command

						if (remoteService != null)
						{
							
							// Logs are cleared before the command and input size are written, so
							// the log describes only this run.
							deleteLogs();
							FileUtils.writeToLocalLog("command: " + command);
							FileUtils.writeToLocalLog("Input file size: " + Prefs.inputFileSize);
					    	remoteService.setFfmpegCommand(command);
					    	Log.d("ffmpeg4android", "Client invokeService()");
					    	
					    	/*
					    	 * Running in background so that the service can continue to run while user
					    	 * move between activities.
					    	 */
					    	int randInt = (new Random()).nextInt(1000);
					    	new TranscodeBackground(FormatWiz.this, remoteService, randInt).execute();

						}
				    	else 
					    {
				    		Log.w("ffmpeg4android", "Invoke failed, remoteService is null.");
					    }
					}
				}
			    catch (DeadObjectException e) {
			    	Log.d("ffmpeg4android", "ignoring DeadObjectException (FFmpeg process exit)");
			    }
				
			    catch (RemoteException re) {
			    	Log.e("ffmpeg4android", re.getMessage(), re);
			    }
			}
			// Cleared after every attempt, including when the connection is null or the service
			// call fails, so another bind is needed to invoke again.
			invokeFlag = false;
		} else {
			Log.d("ffmpeg4android", "Not invoking");
		}
	}
	
}
