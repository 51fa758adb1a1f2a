/*
 * Builds an ffmpeg command that saves still JPEG frames from a video at a chosen time, then runs
 * it through the base wizard's service. The Convert button calls buildCommand, which checks the
 * input file and output name and returns "-1" on any failure, or else the full command string. On
 * success it restarts and binds the service. buildCommand also sets outputFile to the first
 * frame's name, which the Play and Share buttons then open. onResume copies the time, folder and
 * file passed in extras back into the views, and callPrevAct sends the current folder and path in
 * the other direction.
 */
package com.netcompss.ffwizard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.netcompss.ffwizard.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;

/**
 * Screen for extracting pictures. Fields such as workingFolder, inputFilePath, outputFile and the
 * buttons are not declared here, and several handlers rewrite them.
 */
public class ExtractPicWizard extends BaseWizard
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    _prefs = new Prefs();
	    _prefs.setContext(this);
	    // If transcoding is running do not let on converting 
	    if (Prefs.transcodingIsRunning) {
	    	Log.i("ffmpeg4android","Currently transcoding is running, not running.");
	    	Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
	    	finish();
	    }
	    else {
	    
			setContentView(R.layout.extract_pic_wizard);
		    
			// Below ICS the previous button is only hidden. Its click listener is still attached
			// further down.
			if (!Prefs.isICSOrAbove()) {
				Button prevButton = (Button) findViewById(R.id.prev_button1); 
				prevButton.setVisibility(View.GONE);
			}
			
			TextView outputFolderView = (TextView) findViewById(R.id.output_folder_view_pic);
			outputFolderView.setText(_prefs.getOutFolder()); 
			
			// set the new work folder
			TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_pic);
			workingFolderView.setText("/sdcard/videokit/"); 
			
			// Default working folder. The input path joins it with a string resource, so the
			// folder must keep its trailing slash.
			workingFolder = "/sdcard/videokit/";
			inputFilePath = workingFolder + getResources().getString(R.string.input_file_name_edit);
			
			selectButton = (Button)this.findViewById(R.id.select_button_pic);
			selectButton.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	            	Log.d("ffmpeg4android", "==============================Select button is clicked");
	            	// Chooses between the system ACTION_PICK intent, sent with PICK_REQUEST_CODE,
	            	// and the bundled file chooser, sent with request code 0. The chooser starts
	            	// at the last picked path or, if there is none, at the working folder.
	            	boolean isAndroidPicker = Prefs.isAndroidSelector(ExtractPicWizard.this);
		        	Log.d("ffmpeg4android", "isAndroidPicker: "+isAndroidPicker);
		        	if (isAndroidPicker) {
			            Intent it = new Intent();  
		    	        it.setAction(Intent.ACTION_PICK);        
		    	        Uri startDir = Uri.fromFile(new File("/sdcard")); 
		    	        it.setDataAndType(startDir,  "video/*");       
		    	        ExtractPicWizard.this.startActivityForResult(it, PICK_REQUEST_CODE);  
		        	}
		        	else {
	            		Intent i = new Intent(ExtractPicWizard.this, FileChooserActivity.class);
	            		String pickPath = Prefs.getLastPickPath(ExtractPicWizard.this);
	            		if (pickPath == null) {
	            			pickPath = workingFolder;
	            		}
	            		Log.d("ffmpeg4android", "pickPath: "+pickPath);
	                    i.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
	                    // The case-insensitive, dot-all pattern accepts only file names that end
	                    // in one of the listed video extensions.
	                    i.putExtra("regex_filename_filter", "(?si).*\\.(mp4|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
	                    startActivityForResult(i, 0);
		        	}	  
	            }
	        }); 
			
			convertButton = (Button)this.findViewById(R.id.convert_button_pic);
			convertButton.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	            	Log.d("ffmpeg4android", "==============================Convert button is clicked");
	            	
	            	// checking that command is valid
	    			if (buildCommand().equals("-1")) {
	    				Log.i("ffmpeg4android", "Not invoking, command illigal");
	    				convertButton.setEnabled(true);
	    			}
	    			else {
	    				convertButton.setEnabled(false);
	    				// The service is released, stopped and started again, so each conversion
	    				// runs in a fresh service instance.
	    				releaseService();
	    				stopService();
	    		        startService();
	    		        invokeFlag = true;
	    				bindService();
	    			}
	            	
	            }
	        });
			
			playButton = (Button)this.findViewById(R.id.play_button_pic);
			playButton.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	            	Log.d("ffmpeg4android", "Play button is clicked");
	            	// outputFile holds the first frame's name set by buildCommand, for example
	            	// pic001.jpg. This button stays disabled from creation onward, so it is not
	            	// usable before a command has been built.
	            	String outputFileURL = _prefs.getOutFolder() + outputFile;
	            	Log.d("ffmpeg4android", "play outputFileURL: "+outputFileURL);
	            	
	            	Intent intent = new Intent(Intent.ACTION_VIEW);
	            	intent.setDataAndType(Uri.parse("file://"+outputFileURL), "image/*");
	            	startActivity(intent);
	            	
	            }
	        });
			playButton.setEnabled(false);
			
			shareButton = (Button)this.findViewById(R.id.share_button_pic);
			shareButton.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	            	Log.d("ffmpeg4android", "Share button is clicked");
	            	String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "outputFileURL: "+outputFileURL);					
				    Uri uri = Uri.parse("file://"+outputFileURL);
				    
				    Intent i = new Intent(Intent.ACTION_SEND);
				    i.putExtra(Intent.EXTRA_STREAM, uri);
				    // Shares the first extracted frame as a file URI with a JPEG type.
				    i.setType("image/jpg");
				    startActivity(Intent.createChooser(i, ""));
	            }
	        });
			shareButton.setEnabled(false);
			
			Button prevButton = (Button) findViewById(R.id.prev_button1); 
		    prevButton.setOnClickListener(new View.OnClickListener() 
		    { 
		      public void onClick(View v) 
		      { 
		    	  callPrevAct();
		      } 
		    });     
			
		    // After Preview, input folder and file name are set.
		    if (workingFolder != null) {
		    	workingFolderView.setText(workingFolder);
		    }
	    	
	    } //else of if transcoding is running
	
	}

	
	/***
	 * Builds a command like: ffmpeg -y -i b.mp4 -an -r 1 -ss 00:00:06 -t 00:00:03 b%03d.jpg
	 * Returns "-1" if the input or output is not valid.
	 */
	@Override
	protected String buildCommand() {

		// Starts as the failure marker. Each failed check below sets it to "-1" again, and only
		// the final valid branch replaces it.
		String commandStr = "-1";
		StringBuffer command = new StringBuffer();
        command.append("ffmpeg -y -i ");
        
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_pic);
		workingFolder = workingFolderView.getText().toString();
        command.append(workingFolder);
        
        EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_pic);
        // The file name is appended directly after the folder with no separator, so the folder
        // text must end in '/'.
        command.append(inputFileName.getText().toString());
        // This local shadows the field, so buildCommand never updates the inputFilePath field. The
        // preview and file info read the views themselves.
        String inputFilePath = workingFolder + inputFileName.getText().toString();
        
        // checking if file exists
        long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
        // Any file under 100 bytes counts as missing or empty. The message reused here is the
        // video-extension one.
        if (size < 100L) 
        {
        	// error message
        	String message = getString(R.string.file_video_ext_error_message);
        	String formatedMessage = String.format(message, inputFilePath);
        	setFileErrorMessage(formatedMessage);
        	// The managed dialog 100 is removed before it is shown again, so Android builds it
        	// anew and it picks up the new error message.
        	removeDialog(100);
        	showDialog(100);
        	commandStr = "-1";
        }
        else 
        {
        	
        	FileUtils.writeToLocalLog("inputFile : "+inputFilePath + " size: "+size);
        	// The file size is kept in a static field on Prefs, so other screens can read it after
        	// this check passes.
        	Prefs.inputFileSize = size;
        
	        // checking input file extensions
	        if (!FileUtils.isValidVideoExtension(inputFilePath)) 
	        {
	        	String message = getString(R.string.file_video_ext_error_message);
	        	String formatedMessage = String.format(message, inputFilePath);
	        	setFileErrorMessage(formatedMessage);
	        	removeDialog(100);
	        	showDialog(100);
	        	commandStr = "-1";
	        }
	        else
	        {
	            // checking input file for spaces in name
	        	if (FileUtils.isFileContainSpaces(inputFilePath)) 
	            {
	            	String message = getString(R.string.input_file_contains_spaces_message);
	            	String formatedMessage = String.format(message, inputFilePath);
	            	setFileErrorMessage(formatedMessage);
	            	removeDialog(100);
	            	showDialog(100);
	            	commandStr = "-1";
	            }
	        	else 
	        	{
	        		EditText picTime = (EditText) findViewById(R.id.pic_time_select_edit);
	        		String picTimeStr = picTime.getText().toString();
	        		// -an drops audio, -r 1 writes one frame per second, -ss seeks to the typed
	        		// time, and -t 00:00:03 keeps three seconds. From 00:00:06 this yields up to
	        		// three images.
	        		command.append(" -an -r 1 -ss "+picTimeStr+" -t 00:00:03");
	        		// The output folder is appended with no trailing space, so the frame-name
	        		// pattern added later joins it directly to form one path.
	        		command.append(" "+_prefs.getOutFolder());
		        	
	        		EditText outputFileName = (EditText) findViewById(R.id.output_file_name_edit_pic);
	        		outputFile = outputFileName.getText().toString();
	        		// The checks use the name exactly as typed. The numbered ffmpeg pattern is
	        		// derived only after both checks pass.
	        		String outputFilePath = _prefs.getOutFolder() + outputFile;
	        		if (!FileUtils.isValidPicExtension(outputFilePath)) 
	        		{
	        			String message = getString(R.string.file_pic_ext_error_message);
	        			String formatedMessage = String.format(message, outputFilePath);
	        			setFileErrorMessage(formatedMessage);
	        			removeDialog(100);
	        			showDialog(100);
	        			commandStr = "-1";
	        		} 
	        		else if (FileUtils.isFileContainSpaces(outputFilePath)) 
	        		{
	        			String message = getString(R.string.output_file_contains_spaces_message);
	        			String formatedMessage = String.format(message, outputFilePath);
	        			setFileErrorMessage(formatedMessage);
	        			removeDialog(100);
	        			showDialog(100);
	        			commandStr = "-1";
	        		}
	        		else // command is valid!
	        		{
	        			String outputFileFull;
	        			// Splits on a literal dot. For example, "pic.jpg" gives ["pic", "jpg"], so
	        			// the pattern becomes pic%03d.jpg and outputFile becomes pic001.jpg. Only
	        			// the first two pieces are used.
	        			String[] fileAndExt = outputFile.split("\\Q.\\E");
	        			if (fileAndExt.length > 1) {
	        				outputFileFull = fileAndExt[0]+"%03d"+"."+fileAndExt[1];
	        				outputFile = fileAndExt[0]+"001"+"."+fileAndExt[1];
	        			}
	        			else { // in case the user did not type '.jpg' in the output name, we will
	        				   // add it for example xxx -> xxx%03d.jpg
	        				outputFileFull = fileAndExt[0]+"%03d"+".jpg";
	        				outputFile = fileAndExt[0]+"001"+".jpg";
	        			}
	        			
	        			command.append(outputFileFull);
	        			commandStr = command.toString();
	        			Log.d("ffmpeg4android", "commandStr:"+commandStr);
	        		} // else
	        	}
	        }
        }
        
		
		return commandStr;
	} // buildCommand()
	
	
	@Override
    public void setWorkingFolderAndInputFile(String workingFolder, String inputFileName) {
		TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_pic);
		workingFolderView.setText(workingFolder);
		
		EditText inputFileNameEdit = (EditText) findViewById(R.id.input_file_name_edit_pic);        
		inputFileNameEdit.setText(inputFileName);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	  super.onCreateOptionsMenu(menu); 

	  // Item ids 20, 33, 35 and 5 are matched in onMenuItemSelected. Id 4 has no case there, so
	  // only the superclass call runs for it.
	  menu.add(0, 20, 0, R.string.menu_help).
	  setIcon(android.R.drawable.ic_menu_add);
	  
	  menu.add(1, 33, 1, R.string.menu_input_file_info).
	  setIcon(android.R.drawable.ic_menu_info_details);
	  
	  menu.add(2, 35, 2, R.string.show_logs).
	  setIcon(android.R.drawable.ic_menu_view);
	  
	  menu.add(3, 4, 3, R.string.menu_about).
	  setIcon(android.R.drawable.ic_menu_agenda);
	  
	  menu.add(4, 5, 4, R.string.menu_menu).
	  setIcon(android.R.drawable.ic_menu_view);
	  
	  return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	  super.onMenuItemSelected(featureId, item);
	  switch(item.getItemId()) {
	  case 20:
		  Log.d("ffmpeg4android", "EXTRACT_PIC_MENU_HELP selected.");
		  // Dialog 19 is shown for the help item.
		  showDialog(19);
		  break;
	  case 35:
		  Log.d("ffmpeg4android", "show logs selected.");
		  startAct(ShowFileAct.class);
		  break;
	  case 5:
		  Log.d("ffmpeg4android", "main wizards selected.");
		  startAct(MainAct.class);
		  break;
	  case 33:
		  Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
		  // Unlike buildCommand, this writes the inputFilePath field from the current views before
		  // the service is started.
		  TextView workingFolderView = (TextView) findViewById(R.id.working_folder_view_pic);
		  workingFolder = workingFolderView.getText().toString();
		  EditText inputFileName = (EditText) findViewById(R.id.input_file_name_edit_pic);
		  inputFilePath = workingFolder + inputFileName.getText().toString();
		  
		  // invokes ffmpeg
		  releaseService();
		  stopService();
		  // Both flags are set before startService and bindService. The Convert button, by
		  // contrast, sets invokeFlag only after startService.
		  invokeFileInfoServiceFlag = true;
		  invokeFlag = true;
		  startService();
		  bindService();
		  break;
	    
	  }
	  // Returns true for every item, including ids not handled in the switch.
	  return true;
	}
	
	
	/***
	 * Picks up the values passed back from the preview player
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ffmpeg4android", "main onResume()");
		
		// Set the picture time, folder and input file which we received from the preview player
		String startTimeStr = "00:00:00";
	    // The block runs only if at least one of startTimeStr or endTimeStr is present. If only
	    // endTimeStr arrives, the time field is set to the default 00:00:00.
	    if (((getIntent() != null) && (getIntent().getExtras() != null)))
	    {
	    	if (!((getIntent().getExtras().getString("startTimeStr") == null) &&
	    			(getIntent().getExtras().getString("endTimeStr") == null))) {
	    		
	    		if (getIntent().getExtras().getString("startTimeStr") != null) {
	    			startTimeStr = getIntent().getExtras().getString("startTimeStr");
	    		} else {
	    			Log.w("ffmpeg4android", "startTimeStr is null, using default");
	    		}
	    		Log.d("ffmpeg4android", "startTimeStr: "+startTimeStr);
	    		
	    		// setting the picture time
	    		EditText picTimeEdit = (EditText) findViewById(R.id.pic_time_select_edit);
	    		picTimeEdit.setText(startTimeStr);
	    		
	    		// If an extra is missing, the field keeps its earlier value, such as the defaults
	    		// set in onCreate.
	    		if (getIntent().getExtras().getString("workingFolder") != null) {
	    			workingFolder = getIntent().getExtras().getString("workingFolder");
	    		} else {
	    			Log.w("ffmpeg4android", "workingFolder is null after preview");
	    		}
	    		if (getIntent().getExtras().getString("inputFilePath") != null) {
	    			inputFilePath = getIntent().getExtras().getString("inputFilePath");
	    		} else {
	    			Log.w("ffmpeg4android", "intputFilePath is null after preview");
	    		}
	    		
	    		// getting the file name from the file path
	    		String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
	    		
	    		Log.d("ffmpeg4android", "getting folders from intent: workingFolder: "+workingFolder+" inputFileName: "+inputFileName);
	    		// setting the working folder and input name
	    		setWorkingFolderAndInputFile(workingFolder, inputFileName);
	    		
	    	} else {
	    		// if both times are null -> it's not from player, might be from internal picker.
	    		Log.i("ffmpeg4android", "both times are null, probably internal picker");
	    	}
	    }
	    
	}


	/**
	 * Sends the folder and full path, as currently typed, to the preview player.
	 */
	private void callPrevAct() {
    	 // The folder and file name are read from the views, as the user may have typed them.
    	 workingFolder = ((TextView) findViewById(R.id.working_folder_view_pic)).getText().toString();
    	 inputFilePath = workingFolder + ((EditText) findViewById(R.id.input_file_name_edit_pic)).getText().toString();
    	 Log.d("ffmpeg4android", "starting preview.");
    	 Intent i = new Intent(this, VideoplayerActivitySnaps.class);
			 	 
		 // Uses the same extra keys that onResume reads back.
		 i.putExtra("inputFilePath", inputFilePath);
		 i.putExtra("workingFolder", workingFolder);
    	 startActivity(i);
    }
	
}
