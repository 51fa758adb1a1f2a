/*
 * Builds an Android screen that pulls the audio track out of a chosen video by assembling an
 * ffmpeg command line and passing it to a background service, using service methods inherited from
 * BaseWizard. The user picks a video with either the system picker or a file chooser and chooses
 * an audio type in a spinner. The spinner listener rewrites the output name's extension to match
 * that type. The convert button calls buildCommand, which checks the input and output paths and
 * returns either the full command or the sentinel "-1"; only a real command restarts and binds the
 * service. The fields workingFolder, inputFilePath, outputFile and audioType are shared state
 * written by the listeners and read by the later play and share actions.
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

import java.io.File;

/**
 * audioType holds the label of the selected spinner item and stays null until the spinner listener
 * first runs. buildCommand and setWorkingFolderAndInputFile both compare it against MP3, OGG, WMA
 * and AAC, and treat any other label as WAV.
 */
public class ExtractSoundWiz extends BaseWizard {
	
	
	///////////////////////////////////////////
	// Devs - You can change this parameteres//
	///////////////////////////////////////////
	private String audioType = null;
		
    /** Called when the activity is first created. */
	@SuppressWarnings("rawtypes")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        _prefs = new Prefs();
        _prefs.setContext(this);
        
        // Prefs.transcodingIsRunning is static, so a job started from any screen blocks this one;
        // the activity then shows a toast and closes before inflating its layout, and no button
        // below is wired.
        if (Prefs.transcodingIsRunning) {
        	Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
        	Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
        	finish();
        } else {
        	setContentView(R.layout.extract_sound_wiz);
        	
        	//////////////////
        	// PREFERENCES  //
        	//////////////////

            TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_sound);
            outputFolderView.setText(_prefs.getOutFolder());
           	/////////////////////////////////////////////////
        	// default values                               //
        	///////////////////////////////////////////////// 
            
            TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_sound);
            // Defaults point at a fixed external-storage folder, and inputFilePath is seeded from
            // a string resource so the spinner listener has a name to work with before any pick.
            workingFolderView.setText("/sdcard/videokit/");
        	workingFolder = "/sdcard/videokit/";
            inputFilePath = workingFolder+getResources().getString(R.string.input_file_name_edit); 

            ////////////////////////////////////////////////            
            
        	selectButton = (Button)findViewById(R.id.select_button_sound);
            selectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Log.d("ffmpeg4android", "==============================Select button is clicked");
                	
                	// To show Android file selector, you need to use different parameteres.
                	boolean isAndroidPicker = Prefs.isAndroidSelector(ExtractSoundWiz.this);
            		Log.d("ffmpeg4android", "isAndroidPicker: "+isAndroidPicker);
                	
                	if (isAndroidPicker) { 
                		 Intent actionPickIntent = new Intent();
                		 actionPickIntent.setAction(Intent.ACTION_PICK);
                		 Uri startDir = Uri.fromFile(new File("/sdcard"));
                		 actionPickIntent.setDataAndType(startDir, "video/*");        		 
                		 startActivityForResult(actionPickIntent, PICK_REQUEST_CODE);
                	} else {
                		Intent intent = new Intent(ExtractSoundWiz.this, FileChooserActivity.class); 
                	  	String pickPath = Prefs.getLastPickPath(ExtractSoundWiz.this);
                	    // The chooser opens at the last picked folder, or at the working folder
                	    // when none has been stored yet.
                	    if (pickPath == null) pickPath = workingFolder;
                	    Log.d("ffmpeg4android", "pickPath: "+pickPath);
                	  	intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
                	  	/*
                		 * Edit this regex to show only the video you want to see.
                		 * ?si => case insensitive
                		 */ 
                	    intent.putExtra("regex_filename_filter","(?si).*\\.(mp4|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
                	  	// The regex above uses (?si), where i makes extensions such as .MP4 match
                	  	// and s lets the dot match line breaks, so only names ending in a listed
                	  	// video extension appear.
                	  	startActivityForResult(intent, 0);                		
                	}// else
                }
            });

        	convertButton = (Button)findViewById(R.id.convert_button_sound);
            convertButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Log.d("ffmpeg4android", "==============================Convert button is clicked");
  
                	String cmnd = buildCommand();
                	// "-1" is the sentinel buildCommand returns after it has already shown an
                	// error dialog, so here the button is only left usable.
                	if (cmnd.equals("-1")) {
                		Log.i("ffmpeg4android", "Not invoking, command illigal");
                		convertButton.setEnabled(true);
                	}
                	else {
                		// Disabling the convert button until the service will be finished.
                		convertButton.setEnabled(false);                		
        				// The old service is released and stopped before a fresh one is started,
        				// and invokeFlag is set before binding is requested, so each press begins
        				// from a new service instance.
        				releaseService();
        				stopService();
            			startService();
            			invokeFlag = true; 
            			bindService(); 
                	}
                }
            });
            
        	playButton = (Button)findViewById(R.id.play_button_sound);
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Log.d("ffmpeg4android", "Play button is clicked");
                	
            		// outputFile is captured by the last buildCommand call, so play and share act
            		// on the name as of the last convert press, not the current edit text.
            		String outputFileURL = _prefs.getOutFolder()+outputFile;
    		  		Log.d("ffmpeg4android", "play outputFileURL: "+outputFileURL);
    		  		
                	Intent intentPlay = new Intent(Intent.ACTION_VIEW);                
                	intentPlay.setDataAndType(Uri.parse("file://"+outputFileURL),"audio/*");                
                	startActivity(intentPlay);
                }
            });
            // Play and share start disabled because no output exists before a conversion.
            playButton.setEnabled(false);
            
        	shareButton = (Button)findViewById(R.id.share_button_sound);
            shareButton.setOnClickListener(new View.OnClickListener() {
            	
                public void onClick(View v) {
                	Log.d("ffmpeg4android", "Share button is clicked");
                
		           String outputFileURL = _prefs.getOutFolder()+outputFile;
		           Log.d("ffmpeg4android", "outputFileURL: "+outputFileURL);
		           
		  		  ContentValues content = new ContentValues(4);
		          content.put(MediaStore.Audio.Media.TITLE, outputFile);
		           // MediaStore's DATE_ADDED is in seconds, hence the division of the millisecond
		           // clock by 1000.
		           content.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		           // The MIME type comes from the file extension, e.g. "out.mp3" gives "mp3" and
		           // then the matching audio type from the platform table.
		           content.put(MediaStore.Audio.Media.MIME_TYPE,
		        		   MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(outputFileURL)));
		           content.put(MediaStore.Audio.Media.DATA, outputFileURL);
		           ContentResolver resolver = getContentResolver();
		           // Inserting a MediaStore row yields a content URI that the receiving app can
		           // open through EXTRA_STREAM, instead of a raw file path.
		           Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);		 
		           Intent intent = new Intent(Intent.ACTION_SEND);
		           intent.setType("audio/*");
		           intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);		           
		           startActivity(Intent.createChooser(intent, "分享方式")); 
                }
            });
            shareButton.setEnabled(false);
            
            // Spinner audio type
            Spinner audiotypeSpinner = (Spinner) findViewById(R.id.audio_type_spinner);
            ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(
                    this, R.array.audio_type_array, android.R.layout.simple_spinner_item);
            sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            audiotypeSpinner.setAdapter(sAdapter);
            // Android reports the initial selection to onItemSelected after layout, which is how
            // audioType first gets the first array entry and the output extension gets set.
            audiotypeSpinner.setOnItemSelectedListener(new AudioTypeSelectedListener());
            	        	
            if (workingFolder != null) {
	           	workingFolderView = (TextView) findViewById(R.id.working_folder_view_sound);
	            workingFolderView.setText(workingFolder);    		
            }
        }// else
    }
    
    
  
    
    
    
    /**
     * All the logic for the creation of the ffmpeg C like command,
     * including all the validations.
     * @return - The command string to run.
     */
    protected String buildCommand() {
    	String commandStr = null;

		StringBuffer command = new StringBuffer();    	
		command.append("ffmpeg"); 
        command.append(" -y");        
        command.append(" -i ");

        // (1) working dir
    	TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_sound);
    	// The folder is re-read from the view because the picker may have changed it since
    	// onCreate.
    	workingFolder = workingFolderView.getText().toString();
    	
        command.append(workingFolder);
        
        // (1) input
    	EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_sound);
    	// The file name is appended straight after the folder, so the folder text must end with a
    	// separator for the path to be valid.
    	command.append(inputFileName.getText().toString()); 
    	String inputFilePath = workingFolder+inputFileName.getText().toString();
    	
    	///////////////////////////
    	// VALIDATION           //
    	//////////////////////////       	
    	
		// (1) Check if input file exists
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		// Anything under 100 bytes, including a missing file, is treated as holding no usable
		// media.
		if (size < 100) { // check if there is video + audio data in it.
			String message = getString(R.string.input_file_not_found_message);
			String formatedMessage = String.format(message, inputFilePath);
			setFileErrorMessage(formatedMessage);
			removeDialog(100);
        	showDialog(100);
			// removeDialog before showDialog forces the managed dialog 100 to be rebuilt, so it
			// shows the new message instead of a cached one.
			commandStr = "-1";
		} else {
			FileUtils.writeToLocalLog("inputFile : "+inputFilePath+" size: "+size);
			// The static inputFileSize records the size of the accepted input for other code to
			// read.
			Prefs.inputFileSize = size;
			
			// (2) Check if has valid video extension
			if (!FileUtils.isValidVideoExtension(inputFilePath)) {
				String message = getString(R.string.file_video_ext_error_message);
				String formatedMessage = String.format(message, inputFilePath);
				setFileErrorMessage(formatedMessage);
				removeDialog(100);
	        	showDialog(100);
				commandStr = "-1";				
			} else {
		    	// (3) Check if the file contains spaces
		    	if (FileUtils.isFileContainSpaces(inputFilePath)) { 
		    		// The command is a single space-separated string, so a path with a space would
		    		// split into separate arguments; such paths are rejected here and for the
		    		// output.
		    		String message = getString(R.string.input_file_contains_spaces_message);
		    		String formatedMessage = String.format(message, inputFilePath);
					setFileErrorMessage(formatedMessage);
		    		removeDialog(100);
		        	showDialog(100);
		    		commandStr = "-1";
		    	} else {
		    		
		            // audio encoding by selected type
		    		if (audioType.equals("MP3")) {
		    	    	// -vn drops the video stream, -ar 44100 sets the sample rate, -ac 2 makes
		    	    	// stereo, -ab 192k sets the bitrate and -f forces the container format.
		    	    	command.append(" -vn -ar 44100 -ac 2 -ab 192k -f mp3");		    			
		    		} else
		    		if (audioType.equals("OGG")) {
		    	    	command.append(" -vn -ar 44100 -ac 2 -ab 192k -f ogg");		    			
		    		} else
		    		if (audioType.equals("WMA")) {
		    			// WMA output is written with ffmpeg's asf container format.
		    			command.append(" -vn -ar 44100 -ac 2 -ab 192k -f asf");		    			
		    		} else
		    		if (audioType.equals("AAC")) {
		    			// AAC passes no -f, so ffmpeg picks the format from the output file's
		    			// extension.
		    			command.append(" -vn -ar 44100 -ac 2 -ab 192k");		    			
		    		} else {
		    			command.append(" -vn -ar 44100 -ac 2 -ab 192k -f wav");
		    		}
		            
		            command.append(" "+_prefs.getOutFolder());
		      
		    		// output file
		    		EditText outputFileName = (EditText) findViewById(R.id.output_file_name_edit_sound);
		    		// outputFile is stored in the shared field before validation, so play and
		    		// share use it even when this call returns "-1".
		    		outputFile = outputFileName.getText().toString();
		    		command.append(outputFile);
		    		String outputFilePath = _prefs.getOutFolder()+outputFile;
		    		
		    		// (3) Check if has valid audio extension
					if (!FileUtils.isValidAudioExtension(outputFilePath)) {
						String message = getString(R.string.file_audio_ext_error_message);
						String formatedMessage = String.format(message, outputFilePath);
						setFileErrorMessage(formatedMessage);
						removeDialog(100);
			        	showDialog(100);
						commandStr = "-1";
					} else {
			    		// Check if the file contains spaces
				    	if (FileUtils.isFileContainSpaces(outputFilePath)) { 
				    		String message = getString(R.string.output_file_contains_spaces_message);
				    		String formatedMessage = String.format(message, outputFilePath);
							setFileErrorMessage(formatedMessage);
				    		removeDialog(100);
				        	showDialog(100);
				    		commandStr = "-1";
				    	} else {
				    		// Example: folder /sdcard/videokit/, input in.mp4, type MP3, output
				    		// out.mp3 gives "ffmpeg -y -i /sdcard/videokit/in.mp4 -vn -ar 44100
				    		// -ac 2 -ab 192k -f mp3 " followed by the output folder and out.mp3.
				    		commandStr = command.toString();		
				    		Log.d("ffmpeg4android", "commandStr:"+commandStr);
				    	}    
					}
		    	}
			}
		}
		return commandStr;
    }

    /**
     * Gets the working folder and the file name
     * and sets them in the right TextView
     */
	public void setWorkingFolderAndInputFile(String workingFolder, String inputFileName)
	{
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_sound);
        workingFolderView.setText(workingFolder);
        EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_sound);
        inputFileNameEdit.setText(inputFileName);
        
    	// change the output file extension.
        EditText outputFileNameEdit = (EditText) findViewById(R.id.output_file_name_edit_sound);
        // Keeps only the text before the first dot: "out.mp3" becomes "out", and "my.song.wav"
        // becomes "my", so later dots are lost.
        String outputFileNameNoExt = outputFileNameEdit.getText().toString().split("\\.")[0];
        Log.d("ffmpeg4android", "setting output file name: "+outputFileNameNoExt);
    	// Requires audioType to be set already; the mapping matches buildCommand, e.g. OGG with
    	// "out.mp3" yields "out.ogg".
    	if (audioType.equals("MP3")) {
    		outputFileNameEdit.setText(outputFileNameNoExt+"."+"mp3");
    	} else if (audioType.equals("OGG")) {
    		outputFileNameEdit.setText(outputFileNameNoExt+"."+"ogg");
    	} else if (audioType.equals("AAC")) {
    		outputFileNameEdit.setText(outputFileNameNoExt+"."+"aac");
    	} else if (audioType.equals("WMA")) {
    		outputFileNameEdit.setText(outputFileNameNoExt+"."+"wma");
    	} else {
    		outputFileNameEdit.setText(outputFileNameNoExt+"."+"wav");
    	}
		
	}
	
	
	
	//////////////////////////
    //  --- MENU ---        //
    //////////////////////////
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 18, 33, 35, 4 and 5 are what onMenuItemSelected switches on; each item sits in
        // its own group with its order equal to its group.
        menu.add(0, 18, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_add);
        menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(2, 35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_view);
        menu.add(3, 4, 3, R.string.menu_about).setIcon(android.R.drawable.ic_menu_agenda);
        menu.add(4, 5, 4, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);        
        return true;
    }	
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The superclass runs first for every item, and this switch then handles ids 5, 33, 18 and
        // 35.
        super.onMenuItemSelected(featureId, item);
        
        switch (item.getItemId()) {
        case 5:
			Log.d("ffmpeg4android", "main wizards selected.");
			startAct(MainAct.class);
			break;
        	
        case 33:
			Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
	           
	           TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_sound);
	           // Paths are recomputed from the views so the file-info job targets what is
	           // currently shown.
	           workingFolder = workingFolderView.getText().toString();
	    	   
	     	   EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_sound);
	     	   inputFilePath = workingFolder+inputFileName.getText().toString(); 
	        	// start the service
	        	releaseService();
				stopService();        	
			    // Both flags are set before the service is started and bound, marking this run as
			    // a file-info request.
			    invokeFileInfoServiceFlag  = true; 
			    invokeFlag = true;
				startService();
				bindService();           	
	        break;    			
			
	    /* HELP */    	
        case 18:
			Log.d("ffmpeg4android", "EXTRACT_SOUND_MENU_HELP selected.");
	       	// Dialog 17 is the help dialog for this screen.
	       	showDialog(17);
        	break;
                	
        case 35:
        	Log.d("ffmpeg4android", "show logs selected.");
        	startAct(ShowFileAct.class); 
        	break;
        
        }
        return true;
	}
	
	
    /**
    * Listeners for the spinners
    */
   public class AudioTypeSelectedListener implements AdapterView.OnItemSelectedListener {

       public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
       	// The label text itself, not the position, becomes the type that the MP3/OGG/WMA/AAC
       	// checks compare against.
       	audioType  = parent.getItemAtPosition(pos).toString();
       	Log.d("ffmpeg4android", "audioType: "+audioType);
       	
       	// Falls back to the default folder and resource name if no path has been set yet.
       	if (inputFilePath == null) {
	        // working dir
	        workingFolder = "/sdcard/videokit/";
	    	inputFilePath = workingFolder+getResources().getString(R.string.input_file_name_edit);
       	}
       	String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
    	// Re-applies the folder and name to the views, which also rewrites the output extension
    	// for the new type.
    	setWorkingFolderAndInputFile(workingFolder, inputFileName);
       }

       public void onNothingSelected(AdapterView parent) {
       // Do nothing.
       }
   		
   }

}
