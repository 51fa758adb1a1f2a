/*
 * Lets the user crop a chosen video with ffmpeg and then play or share the result. onCreate wires
 * the buttons and the resolution spinner. The spinner listener stores the chosen size and derives
 * the aspect ratio with calcAspectFromRes. The convert button calls buildCommand, which reads the
 * form fields, validates the input and output paths, and either returns a full ffmpeg command line
 * or the sentinel "-1". On success the activity restarts and binds the transcoding service. The
 * menu handler reuses that same service sequence to show input file info.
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

public class CropWiz extends BaseWizard {
	
	/**
	 * Holds the spinner's text, such as "1280x720". It stays null until the spinner reports a
	 * selection, and it is copied verbatim after -s in the command.
	 */
	private String _resolution = null;
	/**
	 * Holds the ratio string passed to -aspect. It is only ever set by calcAspectFromRes, so it
	 * always follows the latest _resolution.
	 */
	private String _aspect = null;
	private Spinner resSpinner;
	

	/**
	 * Maps "WxH" to one of four ratio labels by computing W/H as a float and testing narrow bands.
	 * For example, 1280x720 gives 1.777 ("16:9"), 720x1280 gives 0.5625 ("9:16"), 640x480 gives
	 * 1.333 ("4:3") and 480x640 gives 0.75 ("3:4"). Anything else, such as 176x144 (1.222), falls
	 * back to "16:9".
	 */
	private void calcAspectFromRes() {
		if (_resolution != null) {
			String[] strs = _resolution.split("x");
			// A string with no "x" splits into one element, so _aspect keeps its previous value.
			// Non-numeric parts make Integer.parseInt throw NumberFormatException.
			if (strs != null && strs.length>1) {
				int x = Integer.parseInt(strs[0]);
				int y = Integer.parseInt(strs[1]);
				float f = (float)x/(float)y;
				Log.d("ffmpeg4android", "aspect float: " + f);
				if (f>1.77 && f<1.78) {
					_aspect = "16:9";
				} else if (f>0.55 && f<0.57) {
					_aspect = "9:16";
				} else if (f>0.74 && f<0.76) {
					_aspect = "3:4";
				} else if (f>1.33 && f<1.34) {
					_aspect = "4:3";
				} else {
					Log.w("ffmpeg4android", "Aspect unknown, setting default");
					_aspect = "16:9";
				}
				Log.d("ffmpeg4android", "aspect : " + _aspect);
			}
		}
	}
	
	  @Override public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        _prefs = new Prefs();
	        _prefs.setContext(this);
	        
	        // While another transcode is running, the activity shows a toast and finishes without
	        // inflating its layout, so none of the views below exist in that case.
	        if (Prefs.transcodingIsRunning == true) {
	        	Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
	        	
	        	Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
				this.finish();
	        	
	        } else {

		        setContentView(R.layout.crop_wiz);
		        
		        // Set the output folder
				TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_crop);
		  		outputFolderView.setText(_prefs.getOutFolder());
		  		
		  		// init working folder
				TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_crop);
		  		workingFolderView.setText("/sdcard/videokit/");
		  		workingFolder = "/sdcard/videokit/";
				// The field is seeded with a default name under the working folder. Later code
				// overwrites it from the form before the service is invoked for file info.
				inputFilePath = workingFolder + this.getResources().getString(R.string.input_file_name_edit);

				/* Select button */
		        selectButton=(Button)findViewById(R.id.select_button_crop);
		        selectButton.setOnClickListener(
		        		new View.OnClickListener() {
		        			public void onClick(View v) {
		            			Log.d("ffmpeg4android", "==============================Select button is clicked");
		            			
		            			boolean isAndroidPicker = Prefs.isAndroidSelector(CropWiz.this);
		            			Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);

		            			// The preference chooses between the system video picker and the
		            			// bundled file chooser. The two start with different request
		            			// codes, PICK_REQUEST_CODE versus 0.
		            			if (isAndroidPicker) {
		            			
									Intent intent = new Intent();
								    intent.setAction(android.content.Intent.ACTION_PICK);
								    Uri startDir = Uri.fromFile(new File("/sdcard"));
											    
								    intent.setDataAndType(startDir, "video/*");// allows all video types
								    startActivityForResult(intent, PICK_REQUEST_CODE);
		            			} else { 
									Intent intent = new Intent(CropWiz.this, FileChooserActivity.class);
									// (?si) makes the match case-insensitive and lets . cross
									// newlines. The name must end in one of the listed extensions,
									// so "clip.MP4" passes and "clip.mp4.txt" does not.
									String regex = "(?si).*\\.(mp4|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$";
									
									String pickPath = Prefs.getLastPickPath(CropWiz.this);
									// Without a remembered path, the chooser opens at the working
									// folder.
									if (pickPath == null) {
										pickPath = workingFolder;
									}
									Log.d("ffmpeg4android", "pickPath: " + pickPath);
									intent.putExtra("rootpath", (Parcelable)new LocalFile(pickPath));
				
									intent.putExtra("regex_filename_filter", regex);
									startActivityForResult(intent, 0);
		            			}
		        			}
		    			}		        		
		        );
		        
		        /* Convert button */
		        convertButton=(Button)findViewById(R.id.convert_button_crop);
		        convertButton.setOnClickListener(
		        		new View.OnClickListener() {
		        			public void onClick(View v) {
		            			Log.d("ffmpeg4android", "==============================Convert button is clicked");

		            			String commandStr = buildCommand();
		            			// "-1" is the sentinel buildCommand returns after it has already
		            			// shown an error dialog. Re-enabling the button lets the user
		            			// correct the fields and retry.
		            			if (commandStr.equals("-1")) {
		            				
		            				Log.i("ffmpeg4android", "Not invoking, command illigal");
		            				convertButton.setEnabled(true);
		            				
		            			} else {
		            				
	            					// disable the invoke button while transcoding
			            			convertButton.setEnabled(false);
			            			
		            				// The service is released, stopped, started fresh, and only
		            				// then bound. invokeFlag is set before bindService, so it is
		            				// already true when the bind is requested.
		            				releaseService();
		            				
		            				stopService();
		            				
		            				startService();
		            				
		            				invokeFlag = true;
		            				
		            				bindService();
		            				
		            			}
		            				
		        			}
		    			}		        		
		        );
		        
		        
		        /* Play button */
		        playButton=(Button)findViewById(R.id.play_button_crop);
		        playButton.setOnClickListener(
		        		new View.OnClickListener() {
		        			public void onClick(View v) {
		            			Log.d("ffmpeg4android", "Play button is clicked");
		            			
		            			/* play video */
		        		    	String outputFileURL = _prefs.getOutFolder() + outputFile;
		        		    	
		        		    	// Save the title and path of the video in a ContentValues map.
		        		    	ContentValues values = new ContentValues(4);
		        		    	values.put(MediaStore.Video.Media.TITLE, outputFile);
		        		    	values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		        		    	values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		        		    	values.put(MediaStore.Video.Media.DATA, outputFileURL);
		        		 
		        		    	// Add a new record (identified by uri) with the values just set.
		        		    	ContentResolver resolver = getContentResolver();
		        		    	Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		
		        		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		        		    	intent.setDataAndType(uri, "video/*");
		        		    	startActivity(intent);
		        			}
		    			}		        		
		        );
		        // Play and share start disabled because no output exists yet when the screen
		        // opens.
		        playButton.setEnabled(false);
		        
		        
		     /* share button */
		        shareButton=(Button)findViewById(R.id.share_button_crop);
		        shareButton.setOnClickListener(
		        		new View.OnClickListener() {
		        			public void onClick(View v) {
		            			Log.d("ffmpeg4android", "Share button is clicked");
		            			
		            			/* share video */
		        		    	String outputFileURL = _prefs.getOutFolder() + outputFile;
		        		    	Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
		        		    	
		        		    	// Save the title and path of the video in a ContentValues map.
		        		    	ContentValues values = new ContentValues(4);
		        		    	values.put(MediaStore.Video.Media.TITLE, outputFile);
		        		    	values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		        		    	values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		        		    	values.put(MediaStore.Video.Media.DATA, outputFileURL);
		        		 
		        		    	// Add a new record (identified by uri) with the values just set.
		        		    	ContentResolver resolver = getContentResolver();
		        		    	Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		        		    	
		        				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		        				shareIntent.setType("video/*");
		        				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		        				startActivity(Intent.createChooser(shareIntent, "分享方式"));
		        			}
		    			}		        		
		        );
		        shareButton.setEnabled(false);
		        
		        // output resolution selection
		        resSpinner = (Spinner)findViewById(R.id.res_spinner_crop);
		        // The resolution choices come from the size_array resource. Each item's text must
		        // have the "WxH" form that calcAspectFromRes parses.
		        ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(
	                    this, R.array.size_array, android.R.layout.simple_spinner_item);
		        		sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        		resSpinner.setAdapter(sAdapter);
		        		resSpinner.setOnItemSelectedListener(new ResSpinListener());
		        		
		        if (workingFolder != null) {
		  			workingFolderView.setText(workingFolder);
		  		}
	        }
		 
	  }


	@Override
	protected String buildCommand() {
		StringBuffer command = new StringBuffer();

		command.append("ffmpeg -y -i ");
		// Get input file path
		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_crop);
		// Re-reading the view here means a folder set through setWorkingFolderAndInputFile is used
		// rather than the onCreate default.
		workingFolder = workingFolderView.getText().toString();
		command.append(workingFolder);
		// Get input file name
		EditText inputFileNameView = (EditText)findViewById(R.id.input_file_name_edit_crop);
		command.append(inputFileNameView.getText().toString());							

		// check if inputFile exists and has size
		String inputFilePath = workingFolder + inputFileNameView.getText().toString();
		long inputFileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		// A returned size below 100 is treated as a missing or unusable input.
		if (inputFileSize < 100) {
			String msg = getString(R.string.input_file_not_found_message);
			msg = String.format(msg, inputFilePath);
			setFileErrorMessage(msg);
			removeDialog(100);
			showDialog(100);
			return "-1"; // Illegal command
		} else {
			// save file size for information
			FileUtils.writeToLocalLog("inputFile : " + inputFilePath + " size: " + inputFileSize);
			Prefs.inputFileSize = inputFileSize;
			// check if valid video extension 	
			boolean validityFlag = FileUtils.isValidVideoExtension(inputFilePath);
			if (validityFlag == false) {
				String msg = getString(R.string.file_video_ext_error_message);
				msg = String.format(msg, inputFilePath);
				setFileErrorMessage(msg);
				removeDialog(100);
				showDialog(100);
				return "-1"; // Illegal command
			}
			// check for white spaces
			validityFlag = FileUtils.isFileContainSpaces(inputFilePath);
			if (validityFlag == true) {
				String msg = getString(R.string.input_file_contains_spaces_message);
				msg = String.format(msg, inputFilePath);
				setFileErrorMessage(msg);
				removeDialog(100);
				showDialog(100);
				return "-1"; // Illegal command
			}
		}
		
		// Set crop
		EditText widthTextView = (EditText)findViewById(R.id.crop_width_edit);
		String widthText = widthTextView.getText().toString();
		EditText heightTextView = (EditText)findViewById(R.id.crop_height_edit);
		String heightText = heightTextView.getText().toString();
		EditText xTextView = (EditText)findViewById(R.id.top_left_x_edit);
		String xText = xTextView.getText().toString();
		EditText yTextView = (EditText)findViewById(R.id.top_left_y_edit);
		String yText = yTextView.getText().toString();
		// The four fields go into ffmpeg's crop=w:h:x:y in that order. Width 640, height 360, x 0
		// and y 0 give "crop=640:360:0:0". The values are inserted as typed, without numeric
		// checks.
		command.append(" -vf crop=" + widthText + ":" + heightText + ":" + xText + ":" + yText);
		
		command.append(" -s " + _resolution + " -r 30 -aspect " + _aspect);
		// Set MP4 quality
		command.append(" -ab 48000 -ac 2 -ar 22050 -vcodec mpeg4 -b 2097152");
		command.append(" " + _prefs.getOutFolder());
		EditText outputFileNameView = (EditText)findViewById(R.id.output_file_name_edit_crop);
		// The field is stored so the play and share handlers can locate the file later.
		outputFile = outputFileNameView.getText().toString();
		command.append(outputFile);
				
		// check for valid output extension and white spaces
		String outputFilePath = _prefs.getOutFolder() + outputFile;
		// The output path gets the same extension and space checks as the input, but not the size
		// check, because the file does not exist yet.
		boolean validityFlag = FileUtils.isValidVideoExtension(outputFilePath);
		if (validityFlag == false) {
			String msg = getString(R.string.file_video_ext_error_message);
			msg = String.format(msg, outputFilePath);
			setFileErrorMessage(msg);
			removeDialog(100);
			showDialog(100);
			return "-1"; // Illegal command
		}
		// check for white spaces
		validityFlag = FileUtils.isFileContainSpaces(outputFilePath);
		if (validityFlag == true) {
			String msg = getString(R.string.output_file_contains_spaces_message);
			msg = String.format(msg, outputFilePath);
			setFileErrorMessage(msg);
			removeDialog(100);
			showDialog(100);
			return "-1"; // Illegal command
		}

		String commandStr = command.toString();
		Log.d("ffmpeg4android", "commandStr:" + commandStr);
		return commandStr;
	}
	
	@Override
	public void setWorkingFolderAndInputFile(String workingFolder, String inputFile) {
		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_crop);
		workingFolderView.setText(workingFolder);
		EditText inputFileNameView = (EditText)findViewById(R.id.input_file_name_edit_crop);
		inputFileNameView.setText(inputFile);
		// Update also the output file - with the input file ext
		EditText outputFileNameView = (EditText)findViewById(R.id.output_file_name_edit_crop);
		// The extension is the text after the input's last dot. For example, input "in.mp4" with
		// output "out.3gp" gives "out.mp4".
		String outFilePrefix = outputFileNameView.getText().toString().split("\\.")[0];
		// When the input has no dot, lastIndexOf returns -1 and the whole name becomes the
		// extension.
		String extension = inputFile.substring(inputFile.lastIndexOf(".") + 1);
		outputFileNameView.setText(outFilePrefix + "." + extension);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
        super.onCreateOptionsMenu(menu);
        
        // menu.add(groupId, itemId, order, title)
        menu.add(0, 12, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
        menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(2, 35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_view); 
        menu.add(3, 4, 3, R.string.menu_about).setIcon(android.R.drawable.ic_menu_agenda);
        menu.add(4, 5, 4, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view); 
        
        return true;
    }
		
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        
        // Every item returns true, whether or not a case matched.
        switch (item.getItemId()) {
	        case 12: { // help
	            showDialog(11);
	          	          
	            break;
	        }
	        case 5: { // main wizards
	            Log.d("ffmpeg4android", "main wizards selected.");
	            startAct(MainAct.class);
	            
	            break;
	        }
	        case 33: { // input file info
	            Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
	            
	            // set input file path 
				TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_crop);
				// The input path is rebuilt from the form so the file-info request targets the
				// file currently shown, not the onCreate default.
				workingFolder = workingFolderView.getText().toString();
				// Get input file name
				EditText inputFileNameView = (EditText)findViewById(R.id.input_file_name_edit_crop);
				inputFilePath = workingFolder + inputFileNameView.getText().toString();
				releaseService();
				stopService();
				
				// Both flags are set before startService and bindService, so the service is
				// started and bound with them already true.
				this.invokeFileInfoServiceFlag = true;
				
				this.invokeFlag = true;
				startService();
				
				bindService();
	            
	            break;
	        }
	        case 35: { // show logs
	            Log.d("ffmpeg4android", "show logs selected.");
	            startAct(ShowFileAct.class);
	            break;
	        }
        }
       
        return true;
    }
	
	/**
	 * An inner class, not a static one, so it can write the enclosing activity's _resolution.
	 */
	public class ResSpinListener implements AdapterView.OnItemSelectedListener {
	
		public void onItemSelected(AdapterView<?> parent,
	            View view, int pos, long id) {
			
			// Storing the text before calling calcAspectFromRes keeps -s and -aspect consistent
			// for the next buildCommand.
			_resolution = parent.getItemAtPosition(pos).toString();
	    	Log.d("ffmpeg4android", "selectedRes: " + _resolution);
	    	calcAspectFromRes();
	    }
		
	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
}
