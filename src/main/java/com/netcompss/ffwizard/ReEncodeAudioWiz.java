/*
 * Screen that builds an ffmpeg command which copies a video's picture stream unchanged and
 * re-encodes only its audio to the codec picked in a spinner. onCreate wires the buttons and the
 * spinner. Each spinner selection stores the codec in audioType and, through
 * setWorkingFolderAndInputFile, refreshes the folder, input and output name fields. Convert calls
 * buildCommand, which validates the paths and returns "-1" after showing dialog 100 on failure; on
 * success it restarts and binds the service through inherited helpers. workingFolder,
 * inputFilePath and outputFile are shared between these handlers.
 */
package com.netcompss.ffwizard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.netcompss.ffwizard.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;

public class ReEncodeAudioWiz extends BaseWizard  {	


	/**
	 * Starts null and is set only by the spinner listener; buildCommand and
	 * setWorkingFolderAndInputFile call equals on it, so both need a selection to have arrived
	 * first.
	 */
	private String audioType = null;

	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);            
		_prefs = new Prefs();
		_prefs.setContext(this);

		// When a transcode is already running, the screen shows a toast and finishes without
		// inflating its layout, so none of the views or listeners below are created.
		if (Prefs.transcodingIsRunning == true) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");			
			Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
			this.finish();			
		}
		else {
			setContentView(R.layout.reencode_audio_wiz);

			TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_reen);		
			outputFolderView.setText(_prefs.getOutFolder());
			((TextView)findViewById(R.id.working_folder_view_reen)).setText("/sdcard/videokit/");
			// Default folder and input path; the spinner listener falls back to these when
			// inputFilePath is still null.
			workingFolder = "/sdcard/videokit/";
			inputFilePath = workingFolder + getResources().getString(R.string.input_file_name_edit);

			selectButton = (Button)this.findViewById(R.id.select_button_reen);
			selectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean isAndroidPicker = Prefs.isAndroidSelector(ReEncodeAudioWiz.this);
					Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
					// Two pickers: the system video picker started with PICK_REQUEST_CODE, or the
					// bundled file chooser started with request code 0.
					if (isAndroidPicker) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						Uri startDir = Uri.fromFile(new File("/sdcard"));
						intent.setDataAndType(startDir, "video/*");						
						startActivityForResult(intent, PICK_REQUEST_CODE);					
					} else {
						Intent intent = new Intent(ReEncodeAudioWiz.this, FileChooserActivity.class);
						String pickPath = Prefs.getLastPickPath(ReEncodeAudioWiz.this); 
						// With no saved last pick path, the chooser opens at the working folder.
						if (pickPath == null)
							pickPath = workingFolder;
						Log.d("ffmpeg4android", "pickPath: " + pickPath);
						LocalFile file = new LocalFile(pickPath);								
						intent.putExtra("rootpath",(Parcelable) file);
						// The (?si) prefix makes the extension match case-insensitive, so
						// "CLIP.MP4" is listed as well as "clip.mp4".
						intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
						startActivityForResult(intent, 0);					
					}						
				}
			});

			convertButton = (Button)this.findViewById(R.id.convert_button_reen);
			convertButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android", "==============================Convert button is clicked");
					String commandStr = buildCommand();
					// "-1" is the failure sentinel from buildCommand, which has already shown the
					// error dialog, so the button only needs to stay usable.
					if (commandStr.equals("-1")) {
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
					}
					else {
						// The button is disabled so a second click cannot start another run. Any
						// earlier binding is released and the service stopped before a fresh
						// start, and invokeFlag is raised before binding.
						convertButton.setEnabled(false);

						releaseService();
						stopService();
						startService();
						invokeFlag = true;
						bindService();	
					}
				}
			});  

			playButton = (Button)this.findViewById(R.id.play_button_reen);
			playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android", "Play button is clicked");
					// Each click inserts a new MediaStore row for the output path and opens the
					// returned URI. DATE_ADDED is in seconds, hence the millisecond clock divided
					// by 1000.
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					ContentValues values = new ContentValues(4);
					values.put(MediaStore.Video.Media.TITLE, outputFile);
					values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
					values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					values.put(MediaStore.Video.Media.DATA, outputFileURL);
					ContentResolver cr = getContentResolver();
					Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "video/*");
					startActivity(intent);
				}
			});  
			playButton.setEnabled(false);

			shareButton = (Button)this.findViewById(R.id.share_button_reen);
			shareButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android", "Share button is clicked");
					// Share registers the output in MediaStore the same way as Play, then offers
					// the resulting URI to a chooser as EXTRA_STREAM.
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);

					ContentValues values = new ContentValues(4);
					values.put(MediaStore.Video.Media.TITLE, outputFile);
					values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
					values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					values.put(MediaStore.Video.Media.DATA, outputFileURL);
					ContentResolver cr = getContentResolver();
					Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("video/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(intent, "分享方式"));
				}
			});  
			shareButton.setEnabled(false);

			Spinner audioTypeSpinner  = (Spinner)findViewById(R.id.audio_type_spinner_reen);		 
			// Entries come from an array resource. The selected text becomes audioType and is
			// compared against "MP3", "AAC", "WMA" and "OGG".
			ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(this, R.array.audio_type_reencode_array, android.R.layout.simple_spinner_item);		 
			sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			audioTypeSpinner.setAdapter(sAdapter);
			audioTypeSpinner.setOnItemSelectedListener(new AudioTypeSelectedListener());

			if (workingFolder != null) {
				TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
				workingFolderView.setText(workingFolder);
			}
		}

	}



	/**
	 * Builds the ffmpeg command that copies the video stream and re-encodes the audio.
	 * @return a command for ffmpeg to execute, or "-1" if the input or output file is invalid
	 */
	@Override
	protected String buildCommand() {
		String returnCommand = null;
		StringBuffer command = new StringBuffer();

		command.append("ffmpeg -y -i "); 
		// Setting the working folder
		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
		// Re-read from the view because a picker or the spinner may have changed it; the field is
		// overwritten too. Folder and name are joined by plain concatenation, e.g.
		// "/sdcard/videokit/" + "in.mp4", so the folder must end with a slash.
		workingFolder = workingFolderView.getText().toString();

		command.append(workingFolder);
		EditText inputFileNameEditText = (EditText)findViewById(R.id.input_file_name_edit_reen);
		command.append(inputFileNameEditText.getText().toString());
		String inputFileURL = workingFolder + inputFileNameEditText.getText().toString();
		long inputFileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFileURL);
		// Files under 100 bytes count as missing. Dialog 100 is removed before it is shown so it
		// is rebuilt with the message just set.
		if (inputFileSize < 100L) {
			// prepare error message for file is not exist:
			String textTemplate = getString(R.string.input_file_not_found_message);
			String msg = String.format(textTemplate, inputFileURL);
			setFileErrorMessage(msg);
			removeDialog(100);
			showDialog(100);
			return "-1";

		} else {
			FileUtils.writeToLocalLog("inputFile : " + inputFileURL + " size: " + inputFileSize);
			// Stored statically only after the size check passes.
			Prefs.inputFileSize = inputFileSize;  // Setting the inputFileSize in Prefs for future use.
			// Spaces are rejected because the command is a single space-separated string, so a
			// path with a space would split into two arguments.
			if (FileUtils.isValidVideoExtension(inputFileURL) == false) {
				String textTemplate = getString(R.string.file_video_ext_error_message);
				String msg = String.format(textTemplate, inputFileURL);
				setFileErrorMessage(msg);
				removeDialog(100);
				showDialog(100);
				return "-1";
			} else if (FileUtils.isFileContainSpaces(inputFileURL) == true) {
				String textTemplate = getString(R.string.input_file_contains_spaces_message);
				String msg = String.format(textTemplate, inputFileURL);
				setFileErrorMessage(msg);
				removeDialog(100);
				showDialog(100);
				return "-1";
			}

		}		


		// Video is copied as is; only the audio options below vary.
		command.append(" -vcodec copy");

		// Example for MP3: "ffmpeg -y -i /sdcard/videokit/in.mp4 -vcodec copy -acodec libmp3lame
		// -ab 64k -ac 2 -b 1200000 -ar 22050 " followed by the output folder and "out.mp4". AAC
		// sets no -acodec, and OGG or any other value adds no audio options.
		if (audioType.equals("MP3")) {
			Log.d("ffmpeg4android", "Re-encoding MP3");
			command.append(" -acodec libmp3lame -ab 64k -ac 2 -b 1200000 -ar 22050");
		}
		else if (audioType.equals("AAC")) {
			Log.d("ffmpeg4android", "Re-encoding AAC");
			command.append(" -ab 48000 -ac 2 -b 2097152 -ar 22050");			
		}
		else if (audioType.equals("WMA")) {
			Log.d("ffmpeg4android", "Re-encoding WMA");
			command.append(" -acodec wmav1 -ab 128k -ac 2 -b 1200000 -ar 22050");
		}

		// Output folder and file name are concatenated directly, so the folder must end with a
		// slash.
		command.append(" " + _prefs.getOutFolder());

		EditText outputFileStrEditText = (EditText)findViewById(R.id.output_file_name_edit_reen);
		// Stored in the shared field before validation, so Play and Share use this name even if a
		// check below fails.
		outputFile = outputFileStrEditText.getText().toString();
		command.append(outputFile); 
		String outputFileURL = _prefs.getOutFolder() + outputFile;
		// Output checks mirror the input ones except existence; -y lets ffmpeg overwrite an
		// existing output.
		if (FileUtils.isValidVideoExtension(outputFileURL) == false) {
			String textTemplate = getString(R.string.file_video_ext_error_message);
			String msg = String.format(textTemplate, outputFileURL);
			setFileErrorMessage(msg);
			removeDialog(100);
			showDialog(100);
			return "-1";
		} else if (FileUtils.isFileContainSpaces(outputFileURL) == true) {
			String textTemplate = getString(R.string.output_file_contains_spaces_message);
			String msg = String.format(textTemplate, outputFileURL);
			setFileErrorMessage(msg);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		returnCommand = command.toString();
		Log.d("ffmpeg4android", "commandStr:" + returnCommand);
		return returnCommand;
	}



	/**
	 * Fills the folder and input fields, then rebuilds the output name from the text before its
	 * first dot, with an extension chosen by audioType: "asf" for WMA and "mp4" for everything
	 * else. For example, "out.video.mp4" with WMA becomes "out.asf", and an empty name becomes
	 * ".mp4". Requires audioType to be non-null.
	 */
	@Override
	public void setWorkingFolderAndInputFile(String workingFolder, String inputFile) {
		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
		workingFolderView.setText(workingFolder);

		EditText inputFileEditText = (EditText)findViewById(R.id.input_file_name_edit_reen);
		inputFileEditText.setText(inputFile);

		EditText outputFileStrEditText = (EditText)findViewById(R.id.output_file_name_edit_reen);
		String oldOutFileName = outputFileStrEditText.getText().toString(); 
		String oldOutFileNameWithOutExt = oldOutFileName.split("\\.")[0];

		Log.d("ffmpeg4android", "setting output file name: " + oldOutFileNameWithOutExt);
		if (audioType.equals("MP3")) {
			outputFileStrEditText.setText(oldOutFileNameWithOutExt + "." + "mp4");
		}
		else if (audioType.equals("OGG")) {
			outputFileStrEditText.setText(oldOutFileNameWithOutExt + "." + "mp4");
		}
		else if (audioType.equals("AAC")) {
			outputFileStrEditText.setText(oldOutFileNameWithOutExt + "." + "mp4");
		}
		else if (audioType.equals("WMA")) {
			outputFileStrEditText.setText(oldOutFileNameWithOutExt + "." + "asf");
		}
		else { 
			outputFileStrEditText.setText(oldOutFileNameWithOutExt + "." + "mp4");
		}

	}



	/**
	 * On each selection, stores the codec and refreshes the fields so the output extension follows
	 * it. Only the file name part of inputFilePath is passed, paired with the current
	 * workingFolder field.
	 */
	public class AudioTypeSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent,
				View view, int pos, long id) {
			audioType = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "audioType: " + audioType);

			// Falls back to the default folder and input name when no input path is known yet.
			if (inputFilePath == null) {
				workingFolder = "/sdcard/videokit/";			
				inputFilePath = workingFolder + getResources().getString(R.string.input_file_name_edit);
			}
			String inputFile = FileUtils.getFileNameFromFilePath(inputFilePath);
			setWorkingFolderAndInputFile(workingFolder, inputFile);
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}





	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Five items with ids 24, 33, 35, 4 and 5. Id 4 has no case in onMenuItemSelected, so only
		// the superclass call sees it.
		menu.add(0, 24, 0, R.string.menu_help)
		.setIcon(android.R.drawable.ic_menu_add);
		menu.add(1, 33, 1, R.string.menu_input_file_info)
		.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(2, 35, 2, R.string.show_logs)
		.setIcon(android.R.drawable.ic_menu_view);
		menu.add(3, 4, 3, R.string.menu_about)
		.setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(4, 5, 4, R.string.menu_menu)
		.setIcon(android.R.drawable.ic_menu_view);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		// The superclass has already handled the item above; these cases add this screen's
		// actions.
		switch (item.getItemId()) {	

		case 5:
			Log.d("ffmpeg4android", "main wizards selected.");
			startAct(MainAct.class);
			break;
		case 35:
			Log.d("ffmpeg4android", "show logs selected.");		
			startAct(ShowFileAct.class);
			break;
		case 24:
			Log.d("ffmpeg4android", "REENCODE_AUDIO_MENU_HELP selected.");		
			// Dialog 23 is this screen's help text.
			showDialog(23);			
			break;
		case 33:
			Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");	
			// Rebuilds inputFilePath from the fields, which also changes the path the spinner
			// listener uses later.
			TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
			workingFolder = workingFolderView.getText().toString();
			EditText inputFileNameEditText = (EditText)findViewById(R.id.input_file_name_edit_reen);
			inputFilePath = workingFolder + inputFileNameEditText.getText().toString();
			// Same restart order as Convert, but both invokeFileInfoServiceFlag and invokeFlag are
			// raised before the service is started and bound.
			releaseService();
			stopService();
			invokeFileInfoServiceFlag = true;
			invokeFlag = true;
			startService();
			bindService();				
			break;	
		}
		// Every item is reported as handled, whatever its id.
		return true;
	}


}
