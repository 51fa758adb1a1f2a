/*
 * An Android screen that builds an ffmpeg command line for resizing, re-timing, rotating and
 * re-muxing a video from the user's spinner, checkbox and file-name choices, then hands the work
 * to a background service inherited from BaseWizard. Five listener classes write the current
 * spinner labels into the selected* fields, and the checkbox listener writes reencodeAudioBool.
 * buildCommand reads those fields and the file-name views when Convert is pressed, and returns
 * either the full command or the sentinel "-1" after showing an error dialog. Play and Share
 * register the output file with the MediaStore so other apps can open it.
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.netcompss.ffwizard.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;

/**
 * Wizard activity for changing resolution, frame rate, aspect and rotation; state is kept in
 * fields that the UI listeners fill and buildCommand consumes.
 */
public class ResolutionWiz extends BaseWizard {

	private ToggleButton reencodeAudio = null;

	/**
	 * Each of these holds the last label chosen in its spinner, as text; selectedRot is already
	 * mapped to a transpose value or "-1".
	 */
	private String selectedSize = null;
	private String selectedAspect = null;
	private String selectedRot = null;
	private String selectedRate = null;
	private String selectedRemoveSound = null;

	/**
	 * Mirrors the audio checkbox; false selects the mpeg4/48000 flag set in buildCommand, true the
	 * libmp3lame set.
	 */
	private boolean reencodeAudioBool = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("ffmpeg4android", "ResolutionWiz onCreate called");
		super.onCreate(savedInstanceState);

		_prefs = new Prefs();
		_prefs.setContext(this);

		// A static flag shared across the app; while a transcode is in progress this screen closes
		// at once instead of building its UI.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
			finish();
		} else {

			setContentView(R.layout.resolution_wiz);
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view);
			outputFolderView.setText(_prefs.getOutFolder());

			TextView workingFolderTextView = (TextView) findViewById(R.id.working_folder_view);
			workingFolderTextView.setText("/sdcard/videokit/");
			// The folder is fixed here; the field and the view are kept in step because
			// buildCommand later re-reads the view text, not this field.
			workingFolder = "/sdcard/videokit/";

			inputFilePath = workingFolder + getResources().getString(R.string.input_file_name_edit);

			final CheckBox reencodeAudioFinal = (CheckBox) findViewById(R.id.re_encode_audio_checkbox);

			reencodeAudioFinal.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android", "reencodeAudioFinal clicked");
					if (reencodeAudioFinal.isChecked()) {
						reencodeAudioBool = true;
					} else {
						reencodeAudioBool = false;
					}
				}
			});


			selectButton = (Button) findViewById(R.id.select_button);
			selectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android","==============================Select button is clicked");
					// Prefs chooses between the system picker and the bundled file chooser; the
					// two branches use different request codes.
					boolean isAndroidPicker = Prefs.isAndroidSelector(ResolutionWiz.this);
					Log.d("ffmpeg4android","isAndroidPicker: " + isAndroidPicker);
					if (isAndroidPicker == true) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						Uri startDir = Uri.fromFile(new File("/sdcard"));
						intent.setDataAndType(startDir, "video/*");
						startActivityForResult(intent,PICK_REQUEST_CODE);
					} else {
						Intent intent = new Intent(ResolutionWiz.this, FileChooserActivity.class);
						String pickPath = Prefs.getLastPickPath(ResolutionWiz.this);
						// With no remembered pick location, browsing starts at the working folder.
						if (pickPath == null) {
							pickPath = workingFolder;
						}
						Log.d("ffmpeg4android","pickPath: " + pickPath);
						intent.putExtra("rootpath",(Parcelable) new LocalFile(pickPath));
						// The (?si) flags make the extension match case-insensitive, and $ anchors
						// it to the end of the name, so "clip.MP4" passes and "clip.mp4.txt" does
						// not.
						intent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$"); // RegEx for file extension
						startActivityForResult(intent, 0);
					}

				}
			});

			convertButton = (Button) findViewById(R.id.convert_button);
			convertButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android","==============================Convert button is clicked");
					// buildCommand is run here only to validate; it returns "-1" after it has
					// already shown the error dialog, and the command string it returns is not
					// kept by this handler.
					if (  buildCommand().equals("-1") ) {
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
					}
					else {
						// The button is disabled while a job starts; any previous service binding
						// is released and the service restarted before binding again.
						convertButton.setEnabled(false);
						ResolutionWiz.this.releaseService();
						ResolutionWiz.this.stopService();
						ResolutionWiz.this.startService();
						ResolutionWiz.this.invokeFlag = true;
						ResolutionWiz.this.bindService();
					}
				}
			});

			playButton = (Button) findViewById(R.id.play_button);
			playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android","Play button is clicked");
					// The path is formed by plain concatenation, so the output folder from Prefs
					// must end with a separator.
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
					// System time is in milliseconds, while DATE_ADDED is stored in seconds, hence
					// the division by 1000.
					content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
			        content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			        content.put(MediaStore.Video.Media.DATA, outputFileURL);
			        ContentResolver resolver = getContentResolver();
			        // The insert returns a content URI for the new MediaStore row, and that URI,
			        // not the file path, is handed to the viewer.
			        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
			        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		            intent.setDataAndType(uri, "video/*");
		            startActivity(intent);
				}
			});
			// Play and Share start disabled, since no output exists yet when the screen opens.
			playButton.setEnabled(false);


			shareButton = (Button) findViewById(R.id.share_button);
			shareButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android","Share button is clicked");
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Video.VideoColumns.TITLE, outputFile);
					content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
			        content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			        content.put(MediaStore.Video.Media.DATA, outputFileURL);
			        ContentResolver resolver = getContentResolver();
			        // The same MediaStore registration as Play, so the share target receives a
			        // content URI in EXTRA_STREAM.
			        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
			        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			        intent.setType("video/*");
			        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			        startActivity(Intent.createChooser(intent, "\u5206\u4eab\u65b9\u5f0f"));
				}
			});
			shareButton.setEnabled(false);

			// Every spinner below is filled from a string-array resource, and its listener stores
			// the chosen label in the matching field.
			Spinner sizeSpinner = (Spinner) findViewById(R.id.size_spinner);
			ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(
					this, R.array.size_array,android.R.layout.simple_spinner_item);
			sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sizeSpinner.setAdapter(sAdapter);
			sizeSpinner.setOnItemSelectedListener(new SizeSelectedListener());

			Spinner aspectSpinner = (Spinner) findViewById(R.id.aspect_spinner);
			ArrayAdapter<CharSequence> aAdapter = ArrayAdapter.createFromResource(
					this, R.array.aspect_array,android.R.layout.simple_spinner_item);
			aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			aspectSpinner.setAdapter(aAdapter);
			aspectSpinner.setOnItemSelectedListener(new AspectSelectedListener());

			Spinner rotSpinner = (Spinner) findViewById(R.id.rot_spinner);
			ArrayAdapter<CharSequence> rAdapter = ArrayAdapter.createFromResource(
					this, R.array.rot_array,android.R.layout.simple_spinner_item);
			rAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			rotSpinner.setAdapter(rAdapter);
			rotSpinner.setOnItemSelectedListener(new RotSelectedListener());

			Spinner rateSpinner = (Spinner) findViewById(R.id.rate_spinner);
			ArrayAdapter<CharSequence> raAdapter = ArrayAdapter.createFromResource(
					this, R.array.rate_array,android.R.layout.simple_spinner_item);
			raAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			rateSpinner.setAdapter(raAdapter);
			rateSpinner.setOnItemSelectedListener(new RateSelectedListener());

			Spinner removeSoundSpinner = (Spinner) findViewById(R.id.remove_sound_spinner);
			ArrayAdapter<CharSequence> rsAdapter = ArrayAdapter.createFromResource(
					this, R.array.remove_sound_spinner,android.R.layout.simple_spinner_item);
			rsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			removeSoundSpinner.setAdapter(rsAdapter);

			removeSoundSpinner.setOnItemSelectedListener(new RemoveSoundSelectedListener());


			if (workingFolder != null) {
				TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view);
				workingFolderView.setText(workingFolder);
			}
		}

	}

	// build the command string and return it
	protected String buildCommand() {
		String commandStr = "-1";

		StringBuffer command = new StringBuffer();
		command.append("ffmpeg -y -i ");

		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view);
		// The view text is the source of truth, so a folder set through
		// setWorkingFolderAndInputFile is picked up here; folder and name are joined without a
		// separator.
		workingFolder = workingFolderView.getText().toString();

		command.append(workingFolder);

		EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit);
		command.append(inputFileName.getText().toString());

		String inputFilePath = workingFolder + inputFileName.getText().toString();

		// check if there is an input file, and correct video extension
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		// A returned size under 100 is treated as a missing input, so a tiny file is rejected the
		// same way as an absent one.
		if (size < 100) {

			String msg = getString(R.string.input_file_not_found_message);
			String inputMsg = String.format(msg, inputFilePath);

			setFileErrorMessage(inputMsg);

			// Removing the dialog before showing it forces it to be rebuilt, so it displays the
			// message just passed to setFileErrorMessage instead of a cached one.
			removeDialog(100);
			showDialog(100);

		} else {
			FileUtils.writeToLocalLog("inputFile : " + inputFilePath + " size: " + size);


			// The input size is published in a static Prefs field for use outside this method.
			Prefs.inputFileSize = size;

			// check in 2 phases - 1. input, 2. output
			// check if input video extension is valid
			if (!FileUtils.isValidVideoExtension(inputFilePath)) {

				String msg = getString(R.string.file_video_ext_error_message);
				String inputMsg = String.format(msg, inputFilePath);

				setFileErrorMessage(inputMsg);

				removeDialog(100);
				showDialog(100);


			} else if (FileUtils.isFileContainSpaces(inputFilePath)) {
				String inputMsg = getString(R.string.input_file_contains_spaces_message);
				String msg = String.format(inputMsg, inputFilePath);

				setFileErrorMessage(msg);

				removeDialog(100);
				showDialog(100);

			} else {

				// Compared against the exact label "Yes" from the remove-sound spinner.
				if (selectedRemoveSound.equals("Yes")) {
					command.append(" -an" );
				}

				// "-1" is the RotSelectedListener value for no rotation, in which case no video
				// filter is added.
				if (!selectedRot.equals("-1")) {
					command.append(" -vf transpose=" + selectedRot );
				}

				command.append(" -s " + selectedSize );

                command.append(" -r " + selectedRate );

				command.append(" -aspect " + selectedAspect );

				if (reencodeAudioBool == false) {
					command.append(" -ab 48000 -vcodec mpeg4 -b 2097152 -sample_fmt s16");
				} else {
					Log.i("ffmpeg4android","=======reencodeAudio is true");
					command.append(" -acodec libmp3lame -ab 64k -ac 2 -b 1200000 -ar 22050");
				}

				// The output path is appended even before it is validated; on failure commandStr
				// simply stays "-1".
				command.append(" " + _prefs.getOutFolder());

				EditText outputFileName = (EditText) findViewById(R.id.output_file_name_edit);
				outputFile = outputFileName.getText().toString();

				command.append(outputFile);

				String outputFilePath = _prefs.getOutFolder() + outputFile;
				if (!FileUtils.isValidVideoExtension(outputFilePath)) {

					String msg = getString(R.string.file_video_ext_error_message);
					String outputMsg = String.format(msg, outputFilePath);

					setFileErrorMessage(outputMsg);

					removeDialog(100); 
					showDialog(100);

				} else if (FileUtils.isFileContainSpaces(outputFilePath)) {
					String msg = getString(R.string.output_file_contains_spaces_message);
					String outputMsg = String.format(msg, outputFilePath);


					setFileErrorMessage(outputMsg);

					removeDialog(100);
					showDialog(100);

				} else {

					// Only when input and output both pass does the sentinel get replaced with the
					// built command.
					commandStr = command.toString();

					Log.d("ffmpeg4android","commandStr:" + commandStr);
				}
			}
		}


		return commandStr;

	}



	/**
	 * Writes both views that buildCommand and the file-info menu read back, so a chosen file takes
	 * effect on the next Convert without touching the fields directly.
	 */
	public void setWorkingFolderAndInputFile(String workingPathStr, String inputFileName) {
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view);
		workingFolderView.setText(workingPathStr);

		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit);
		inputFileNameEdit.setText(inputFileName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The item ids (16, 33, 35, 4, 5) are the values switched on in onMenuItemSelected; id 4
		// has no case there.
		menu.add(0,16, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_add);
		menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(2,35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_view);    
		menu.add(3,4, 3, R.string.menu_about).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(4,5, 4, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);

		return true;
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		switch(item.getItemId()) {     

		// Id 5 returns to the main wizard list.
		case 5:
			Log.d("ffmpeg4android","main wizards selected.");
			startAct(MainAct.class);
			break;

		case 16:
			Log.d("ffmpeg4android","RES_MENU_HELP selected.");
			showDialog(15);
			break;    

		case 33:
			Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");

			// Re-reads the views so inputFilePath reflects whatever the user typed before asking
			// for file info.
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view);
			workingFolder = workingFolderView.getText().toString();

			// show the input file info
			EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit);
			inputFilePath = workingFolder + inputFileName.getText().toString();

			// bind the service
			this.releaseService();
			this.stopService();
			// Both flags are set before the service is started and bound;
			// invokeFileInfoServiceFlag marks this run as a file-info request rather than a
			// conversion.
			invokeFileInfoServiceFlag = true;
			invokeFlag = true;
			this.startService();
			this.bindService();

			break;

		case 35:
			Log.d("ffmpeg4android","show logs selected.");
			startAct(ShowFileAct.class);
			break; 
		}

		return true;
	}

	public class SizeSelectedListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			// Stores the raw label from size_array; it is inserted verbatim after "-s".
			selectedSize = parent.getItemAtPosition(pos).toString();

			Log.d("ffmpeg4android","selectedSize: " + selectedSize);
		}

		public void onNothingSelected(AdapterView parent) {
		}
	}

	public class AspectSelectedListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			// Stores the raw label from aspect_array; it is inserted verbatim after "-aspect".
			selectedAspect = parent.getItemAtPosition(pos).toString();

			Log.d("ffmpeg4android","selectedAspect: " + selectedAspect);
		}

		public void onNothingSelected(AdapterView parent) {
		}
	}
	
	

	
	public class RateSelectedListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			// Stores the raw label from rate_array; it is inserted verbatim after "-r".
			selectedRate = parent.getItemAtPosition(pos).toString();

			Log.d("ffmpeg4android","selectedRate: " + selectedRate);
		}

		public void onNothingSelected(AdapterView parent) {
		}
	}
	
	
	
	
	public class RemoveSoundSelectedListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			// buildCommand adds -an only when this label equals "Yes".
			selectedRemoveSound = parent.getItemAtPosition(pos).toString();

			Log.d("ffmpeg4android","selectedRemoveSound: " + selectedRemoveSound);
		}

		public void onNothingSelected(AdapterView parent) {
		}
	}


	/**
	 * Translates rotation labels into ffmpeg transpose numbers 0–3, or "-1" for none, so
	 * buildCommand can append the value directly.
	 */
	public class RotSelectedListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			// The label is overwritten in place by the mapping below, so after this method the
			// field never holds the display text.
			selectedRot = parent.getItemAtPosition(pos).toString();

			Log.d("ffmpeg4android","selectedRot: " + selectedRot);

			// map the selection to an ffmpeg transpose value, -1 means no rotation
			if (selectedRot.equals("0")) selectedRot = "0";
			else if (selectedRot.equals("\u65e0\u65cb\u8f6c")) selectedRot = "-1";
			else if (selectedRot.equals("90 CCW Vertical Flip")) selectedRot = "0";
			else if (selectedRot.equals("90 CW")) selectedRot = "1";
			else if (selectedRot.equals("90 CCW")) selectedRot = "2";
			else if (selectedRot.equals("90 CW Vertical Flip")) selectedRot = "3";
			else {
				// Any label not listed, including the escaped one, ends up as "-1", meaning no -vf
				// option is added; for example "90 CW" becomes "1" and yields " -vf transpose=1".
				Log.d("ffmpeg4android","selectedRot not allowed, setting to default (0) ");
				selectedRot = "-1";
			}


			Log.d("ffmpeg4android","selectedRot updated: " + selectedRot);
		}

		public void onNothingSelected(AdapterView parent) {
		}
	}

}
