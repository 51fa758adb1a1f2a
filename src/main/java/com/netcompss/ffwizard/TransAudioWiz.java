/*
 * Builds and runs an ffmpeg command that converts one audio file to another audio format, taking
 * the input folder and file name from on-screen fields and the target format from a spinner. The
 * spinner listener stores the chosen format in audioType. The convert button calls buildCommand,
 * which reads the views and checks the input and output paths, then either returns the command
 * string or shows an error dialog and returns "-1". A valid command leads to the background
 * service being released, stopped, started and bound again, and the play and share buttons act on
 * outputFile, which buildCommand sets. The options menu offers help, logs, about, navigation and
 * an input-file info run through the same service sequence.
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
import android.webkit.MimeTypeMap;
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

/**
 * Showing, building and invoking a simple command chain converting audio
 */
public class TransAudioWiz extends BaseWizard {
	
	/**
	 * Holds the display text of the spinner item last selected, such as "MP3"; buildCommand picks
	 * the output extension from it, and any text other than MP3, OGG, AAC or WMA yields a .wav
	 * output.
	 */
	private String audioType = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_prefs = new Prefs();
		_prefs.setContext(this);
	    // Prefs.transcodingIsRunning is a static flag, so a wizard opened while a job is flagged
	    // as running closes itself before any layout is set.
	    if(Prefs.transcodingIsRunning) { 
	    	Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
	    	Toast.makeText(this, getString(R.string.trascoding_running_message), 
	    			Toast.LENGTH_LONG).show();
	    	finish();	    	
	    }
		else {
			setContentView(R.layout.trans_audio_wiz);
	
			//=== output & working folder file views
	    	TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_tra);
			outputFolderView.setText(_prefs.getOutFolder());
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_tra);
			workingFolderView.setText("/sdcard/videokit/");
			// Starts at the fixed folder; buildCommand and the file-info menu item read the folder
			// back from the view, so a later change to the view takes effect there.
			workingFolder = "/sdcard/videokit/";
			//=== input file 
			inputFilePath = workingFolder + getResources().getString(R.string.input_file_name_audio_edit);
			//=== select a file button
			selectButton = (Button) findViewById(R.id.select_button_tra);
			selectButton.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					boolean isAndroidPicker = Prefs.isAndroidSelector(TransAudioWiz.this);
					Log.d("ffmpeg4android", "isAndroidPicker: "+isAndroidPicker);
					if (isAndroidPicker) {
				        Intent intent = new Intent();
				        intent.setAction(Intent.ACTION_PICK);
				        intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "*/*");
				        startActivityForResult(intent, PICK_REQUEST_CODE);
					}
					else {
						Intent intent = new Intent(TransAudioWiz.this, FileChooserActivity.class);
						// The chooser opens at the last picked folder when one is stored,
						// otherwise at the working folder.
						String pickPath = Prefs.getLastPickPath(TransAudioWiz.this);
						if (pickPath == null)
							pickPath = workingFolder;
						Log.d("ffmpeg4android", "pickPath: "+pickPath);
						intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
						// show only audio files
						intent.putExtra("regex_filename_filter", "(?si).*\\.(mp3|wav|ogg|aac|wma)$");
						startActivityForResult(intent, 0);
					}
				}
			});
			//=== convert button
			convertButton = (Button) findViewById(R.id.convert_button_tra);
			convertButton.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					Log.d("ffmpeg4android", "==============================Convert button is clicked");				
					
					// buildCommand returns the sentinel "-1" only after it has already shown an
					// error dialog, so here the button is just kept enabled for another try.
					String cmdStr = buildCommand();
					if (cmdStr.equals("-1")) {
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
						
					}
					else {
						// A disabled button fires no further clicks while this run is set up; the
						// old binding and service are released and stopped before a new one is
						// started, and invokeFlag is set before bindService is called.
						convertButton.setEnabled(false);
						// restart the service for a new task
						releaseService();
						stopService();
			
						startService();
						invokeFlag = true;
						bindService();
					}
				}
			});
			//=== play button
			playButton = (Button) findViewById(R.id.play_button_tra);
			playButton.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					Log.d("ffmpeg4android", "Play button is clicked");
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "play outputFileURL: "+outputFileURL); 
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					intent.setDataAndType(Uri.parse("file://"+outputFileURL), "audio/*");
					startActivity(intent);
				}
			});
			// Play and share start disabled because outputFile gets no value in this class until a
			// command has been built.
			playButton.setEnabled(false);
			
			//=== share button
			shareButton = (Button) findViewById(R.id.share_button_tra);
			shareButton.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					Log.d("ffmpeg4android", "Share button is clicked");
					
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					
					Log.d("ffmpeg4android", "outputFileURL: "+outputFileURL);
					
					
					// Registers the output file in the MediaStore audio table so that a content
					// URI, rather than a raw path, can be put in the share intent.
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Audio.Media.TITLE, outputFile);
					// DATE_ADDED is in seconds, so the millisecond clock is divided by 1000, e.g.
					// 5500 ms becomes 5.
					content.put(MediaStore.Audio.Media.DATE_ADDED,
						      System.currentTimeMillis() / 1000);
					// The MIME type comes from the output name's extension, e.g. song.ogg gives
					// the extension ogg, which MimeTypeMap maps to a type.
					content.put(MediaStore.Audio.Media.MIME_TYPE,
							MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(outputFileURL)));
					content.put(MediaStore.Audio.Media.DATA, outputFileURL);
					
					
					ContentResolver resolver = getContentResolver();
					Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("audio/*");
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(shareIntent,"分享方式"));
				}
			});
			shareButton.setEnabled(false);

			
			//=== audio type 
			Spinner audioTypeSpinner = (Spinner) findViewById(R.id.audio_type_spinner_tra);
			// Entries come from the audio_type_array resource; the selected entry's text is what
			// buildCommand compares against.
			ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(
			        this, R.array.audio_type_array, android.R.layout.simple_spinner_item);
			sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			audioTypeSpinner.setAdapter(sAdapter);
			audioTypeSpinner.setOnItemSelectedListener(new AudioTypeSelectedListener());
	
			// leave the last file the user selected
			if (workingFolder != null) {
				workingFolderView.setText(workingFolder);
			}
		}
	}
	
	/**
	 * Builds a command like: ffmpeg -y -i /sdcard/videokit/in.mp3 [out folder]in.wav
	 */
	@Override
	protected String buildCommand() {
		// Checks run in a fixed order: input size, input extension and spaces, then the derived
		// output path's extension and spaces; the first failed check shows the error dialog and
		// returns "-1", and only a full pass returns the command.
		StringBuffer command = new StringBuffer();
		command.append("ffmpeg -y -i ");
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_tra);
		// Read back from the view so that a folder written by setWorkingFolderAndInputFile is the
		// one used.
		workingFolder = workingFolderView.getText().toString();
		command.append(workingFolder);
		EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_tra);
		command.append(inputFileName.getText().toString());
		String inputFilePath = workingFolder + inputFileName.getText().toString();
		// files smaller than 100 bytes are treated as missing
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		if (size < 100) {
			String message = getString(R.string.input_file_not_found_message);
			message = String.format(message, inputFilePath);
			setFileErrorMessage(message);
			// removeDialog drops the cached dialog 100 so showDialog builds it again with the
			// message just set, instead of showing an earlier one.
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		else {
			FileUtils.writeToLocalLog("inputFile : " + inputFilePath+ " size: "+size);
			// The accepted size is kept in the static Prefs.inputFileSize for other code to read.
			Prefs.inputFileSize = size;
		}
		
		// check allowed extension
		if (!FileUtils.isValidAudioExtension(inputFilePath)) {
			String message = getString(R.string.file_audio_ext_error_message);
			message = String.format(message, inputFilePath);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		// cannot work with space in file name
		if (FileUtils.isFileContainSpaces(inputFilePath)) {
			String message = getString(R.string.input_file_contains_spaces_message);
			message = String.format(message, inputFilePath);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		// set the output file name - substring it and append.
    	String outputFileNameNoExt = inputFileName.getText().toString().substring(0, inputFileName.getText().toString().lastIndexOf(".")); // awsome.mp3 -> awsome
    	
    	// The output name keeps the input name up to its last dot, e.g. awsome.mp3 with OGG
    	// selected gives awsome.ogg, and the command becomes ffmpeg -y -i
    	// /sdcard/videokit/awsome.mp3 followed by the output folder plus awsome.ogg.
    	Log.d("ffmpeg4android", "setting output file name: "+outputFileNameNoExt);
    	if (audioType.equals("MP3"))
			outputFile = outputFileNameNoExt + "." + "mp3";
		else if (audioType.equals("OGG"))
			outputFile = outputFileNameNoExt + "." + "ogg";
		else if (audioType.equals("AAC"))
			outputFile = outputFileNameNoExt + "." + "aac";
		else if (audioType.equals("WMA"))
			outputFile = outputFileNameNoExt + "." + "wma";
		else
			outputFile = outputFileNameNoExt + "." + "wav";
		
		// The output path is separated from the input by a single space and neither path is
		// quoted, which is why both are checked for spaces.
		command.append(" "+_prefs.getOutFolder());
		command.append(outputFile);
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		if (!FileUtils.isValidAudioExtension(outputFilePath)) {
			String message = getString(R.string.file_audio_ext_error_message);
			message = String.format(message, outputFilePath);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		
		if (FileUtils.isFileContainSpaces(outputFilePath)) {
			String message = getString(R.string.output_file_contains_spaces_message);
			message = String.format(message, outputFilePath);
			setFileErrorMessage(message);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		

		String commandStr = command.toString();
		Log.d("ffmpeg4android", "commandStr:"+commandStr);
		
		return commandStr;
	}
	
	
	/**
	 * Sets the working folder and input file name views.
	 */
	@Override
	public void setWorkingFolderAndInputFile(String workingFolder, String inputFileName) {
		// set working folder
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_tra);
		// buildCommand and the file-info menu item read these views, not fields, so writing them
		// here is what makes a picked file the next input.
		workingFolderView.setText(workingFolder);
		
		// set input file
		EditText inputFileNameEdit  = (EditText) findViewById(R.id.input_file_name_edit_tra);
		inputFileNameEdit.setText(inputFileName);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 22, 33, 35, 4 and 5 are the values onMenuItemSelected switches on; id 4 has no
		// case there.
		super.onCreateOptionsMenu(menu);
		
		// help
		menu.add(0, 22, 0, R.string.menu_help)
        	.setIcon(android.R.drawable.ic_menu_add);
		
		// input file info
		menu.add(1, 33, 1, R.string.menu_input_file_info)
	    	.setIcon(android.R.drawable.ic_menu_info_details);
		
		// show logs
		menu.add(2, 35, 2, R.string.show_logs)
			.setIcon(android.R.drawable.ic_menu_view);
		
		// about
		menu.add(3, 4, 3, R.string.menu_about)
	        .setIcon(android.R.drawable.ic_menu_agenda);
		
		// main menu
		menu.add(4, 5, 4, R.string.menu_menu)
			.setIcon(android.R.drawable.ic_menu_view);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every item goes to the superclass first; id 4 has no case below, so only this call acts
		// on it.
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
			case 5:
				Log.d("ffmpeg4android", "main wizards selected.");
				startAct(MainAct.class);
				break;
			case 35:
				Log.d("ffmpeg4android", "show logs selected.");
				startAct(ShowFileAct.class);
				break;
			case 22:
				Log.d("ffmpeg4android", "TRANS_AUDIO_MENU_HELP selected.");
				showDialog(21);
				break;
			case 33:
				Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
				
				// As in buildCommand, the input path is rebuilt from the views, here into the
				// inputFilePath field, before the service is restarted with
				// invokeFileInfoServiceFlag and invokeFlag both set ahead of startService and
				// bindService.
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_tra);
				workingFolder = workingFolderView.getText().toString();
				EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_tra);
				inputFilePath = workingFolder + inputFileName.getText().toString();
				releaseService();
				stopService();
				invokeFileInfoServiceFlag = true;
				invokeFlag = true;
				startService();
				bindService();

				break;
		}
	    return true;
	}
	
	
	public class AudioTypeSelectedListener implements AdapterView.OnItemSelectedListener {
		
		public void onItemSelected(AdapterView<?> parent,
				View view, int pos, long id) {
			// Android also calls this for the spinner's initial selection, so audioType normally
			// holds the first entry without any user action.
			audioType = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "audioType: "+audioType);
			
		}
		
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}


}
