/*
 * Builds an ffmpeg command that cuts a time range out of a video into a new file, from the fields
 * on one wizard screen. onCreate wires up the buttons. The convert button calls buildCommand,
 * which checks the input and output paths and the start and end times. On any failure it shows an
 * error dialog and returns "-1"; on success the service is released, stopped, started and bound.
 * The fields workingFolder, inputFilePath and outputFile are shared state: buildCommand,
 * callPrevAct and the file-info menu item reload them from the views, and the play and share
 * buttons build their path from outputFile. Preview passes the folder and input path to a player
 * activity, and onResume reads them back from the intent extras with the chosen times and refills
 * the form.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.netcompss.ffwizard.utils.DateUtils;
import com.netcompss.ffwizard.utils.FileUtils;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.text.ParseException;

public class SegmentWiz extends BaseWizard {

	
	
	/**
     * 初始化界面 
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// When a transcode is already flagged as running, the screen shows a toast and closes
		// without inflating its layout, so none of the view lookups below run.
		if (Prefs.transcodingIsRunning == true) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
            Toast.makeText(this, getString(R.string.trascoding_running_message), Toast.LENGTH_LONG).show();
            this.finish();
		}
		else { // normal run
			setContentView(R.layout.segment_wiz);

			TextView outputFolderView = (TextView) this.findViewById(R.id.output_folder_view_seg);
			outputFolderView.setText(_prefs.getOutFolder());
			
			((TextView) this.findViewById(R.id.working_folder_view_seg)).setText("/sdcard/videokit/");
	        // Each fresh start fixes the working folder at this path. The input path joins it with
	        // the text of a string resource, and onResume can later replace both from intent
	        // extras.
	        workingFolder = "/sdcard/videokit/"; 
	        inputFilePath = workingFolder + getResources().getString(R.string.input_file_name_edit);
	        
			selectButton = (Button)findViewById(R.id.select_button_seg);
			selectButton.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	            	 Log.d("ffmpeg4android", "==============================Select button is clicked");		
	            	 boolean isAndroidPicker = Prefs.isAndroidSelector(SegmentWiz.this);
	            	 Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
	            	 // The preference chooses between two pickers. The system picker gets
	            	 // ACTION_PICK on /sdcard, filtered to video MIME types, with
	            	 // PICK_REQUEST_CODE. The bundled file chooser opens at the last picked path
	            	 // and is started with request code 0.
	            	 if (isAndroidPicker == true) {
	            		 Intent intent = new Intent();
		            	 intent.setAction(android.content.Intent.ACTION_PICK);
		            	 File file = new File("/sdcard");  // set root to sdcard
		            	 Uri startDir = Uri.fromFile(file);
		            	 intent.setDataAndType(startDir, "video/*");
		            	 startActivityForResult(intent, PICK_REQUEST_CODE);
	            	 } else {
	            		 // start self file picker
	            		 Intent intent = new Intent(SegmentWiz.this, FileChooserActivity.class);
	            		 String pickPath = Prefs.getLastPickPath(SegmentWiz.this);
	            		 // With no remembered path, the chooser opens in the working folder.
	            		 if (pickPath == null) {
	            			 pickPath = workingFolder;
	            		 }
	            		 Log.d("ffmpeg4android", "pickPath: " + pickPath);
	            		 intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
	            		 // The (?si) flag makes the pattern case-insensitive, and only names
	            		 // ending in one of these extensions are listed, so "Clip.MP4" matches and
	            		 // "clip.txt" does not.
	            		 intent.putExtra("regex_filename_filter",
	            				 "(?si).*\\.(mp4|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
	            		 startActivityForResult(intent, 0);
	            	 }
	            	 
	                }
	        	});
			
			convertButton = (Button)findViewById(R.id.convert_button_seg);
			convertButton.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	                Log.d("ffmpeg4android", "==============================Convert button is clicked");		
	                // buildCommand runs here only as a check and shows its own error dialog on bad
	                // input. When it succeeds it also stores outputFile, which the play and share
	                // buttons read later.
	                if (buildCommand().equals("-1")) {
	            		Log.i("ffmpeg4android", "Not invoking, command illigal");	
	            		convertButton.setEnabled(true);
	            	}else {
	            		// The button stays disabled while work runs. The service is released,
	            		// stopped and started in that order, and invokeFlag is set just before
	            		// binding.
	            		convertButton.setEnabled(false);
	            		releaseService();
	        		    stopService();
	        		    startService();
	        		    invokeFlag = true;
	        		    bindService();
	            	}
	                }
	        	});
			
			playButton = (Button)findViewById(R.id.play_button_seg);
			playButton.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	                 Log.d("ffmpeg4android", "Play button is clicked");	
	                 // The path to play is the output folder plus the outputFile name last stored
	                 // by buildCommand. A new MediaStore video row is inserted with that path as
	                 // its DATA column, and the viewer is given the content URI that comes back.
	                 String outputFileURL = _prefs.getOutFolder() + outputFile;
	                 // insert as new 
	                 ContentValues values = new ContentValues(4);
	                 values.put(MediaStore.Video.Media.TITLE, outputFile);
	                 // MediaStore DATE_ADDED is counted in seconds, so the millisecond clock is
	                 // divided by 1000.
	                 values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
	                 values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	                 values.put(MediaStore.Video.Media.DATA, outputFileURL);
	                 ContentResolver contentResolver = getContentResolver();
	                 Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	                 
	                 Intent intent = new Intent(Intent.ACTION_VIEW);
	                 intent.setDataAndType(uri, "video/*");
	                 startActivity(intent);
	                }
	        	});
			// Play and share start disabled, since outputFile is set only in buildCommand in this
			// class.
			playButton.setEnabled(false);
			
			shareButton = (Button)findViewById(R.id.share_button_seg);
			shareButton.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	            	 Log.d("ffmpeg4android", "Share button is clicked");	
	                 String outputFileURL = _prefs.getOutFolder() + outputFile;
	                 Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
	                 // insert as new 
	                 ContentValues values = new ContentValues(4);
	                 values.put(MediaStore.Video.Media.TITLE, outputFile);
	                 values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
	                 values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	                 values.put(MediaStore.Video.Media.DATA, outputFileURL);
	                 ContentResolver contentResolver = getContentResolver();
	                 // Like play, share inserts a new MediaStore row for the output path. It
	                 // passes that row's content URI as EXTRA_STREAM, inside a chooser so the user
	                 // picks the target app.
	                 Uri mediaUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	                 
	                 
	                 Intent intent=new Intent(Intent.ACTION_SEND);
	                 intent.setType("video/*");//小类型标记
	                 intent.putExtra(Intent.EXTRA_STREAM, mediaUri);
	                 startActivity(Intent.createChooser(intent, "分享方式"));//start Actvity with the title msg
	                }
	        	});
			shareButton.setEnabled(false);
			
			// Both preview buttons do the same thing: they open the player on the current input
			// through callPrevAct.
			Button prevButton1 = (Button)findViewById(R.id.prev_button1);
			prevButton1.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	            	 callPrevAct();
	        	  }
			});
			
			Button prevButton2 = (Button)findViewById(R.id.prev_button2);
			prevButton2.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	            	 callPrevAct();
	        	  }
			});
			
			if (workingFolder != null) {
				TextView workingFolderView = (TextView) this.findViewById(R.id.working_folder_view_seg);
        		workingFolderView.setText(workingFolder);
			}
		}// end normal run
    }
	
	/**
	 * 根据输入、输出参数生成命令
	 */
	@Override
	protected String buildCommand() {
		// ffmpeg -y -i /sdcard/videokit/in.mp4 -vcodec copy -ss 00:00:00 -t 00:00:10 /sdcard/videokit/out.mp4
		String commandStr = "";
		// Checks run in a fixed order: input size, input extension, spaces in the input path,
		// start and end times, output extension, then spaces in the output path. The first failure
		// sets the error text, shows the dialog and leaves "-1" as the result, and the later
		// checks are skipped.
		StringBuffer command = new StringBuffer();
		// -y option to overwrite output file
		command.append("ffmpeg -y -i ");
	    TextView workingFolderView = (TextView) this.findViewById(R.id.working_folder_view_seg);
	    // The folder is read again from its view, so text set by setWorkingFolderAndInputFile or
	    // onResume is used, and the field is updated along the way.
	    workingFolder = workingFolderView.getText().toString();
	    EditText inputFileNameEdit = (EditText) this.findViewById(R.id.input_file_name_edit_seg);
		command.append(workingFolder);
	    command.append(inputFileNameEdit.getText().toString());
	    String inputFilePath = workingFolder + inputFileNameEdit.getText().toString();
		long size = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inputFilePath);
		// A reported size below 100 bytes counts as a missing file, so a 50-byte input is rejected
		// with the not-found message.
		if (size < 100) {
	     	String errMsg = getString(R.string.input_file_not_found_message);
        	errMsg = String.format(errMsg, inputFilePath);
        	setFileErrorMessage(errMsg);
        	// Removing the dialog before showing it makes Android build it again. This way the
        	// message just set by setFileErrorMessage appears instead of a cached copy.
        	SegmentWiz.this.removeDialog(100);
        	SegmentWiz.this.showDialog(100);
	        commandStr = "-1";
		} else {
			FileUtils.writeToLocalLog("inputFile : " + inputFilePath + " size: " + size);
			// The accepted size is kept in a static field on Prefs, where code outside this
			// activity can read it.
			Prefs.inputFileSize = size;

			if (FileUtils.isValidVideoExtension(inputFilePath) == false) {		
				String errMsg = getString(R.string.file_video_ext_error_message); 
				errMsg = String.format(errMsg, inputFilePath);
				setFileErrorMessage(errMsg);
				this.removeDialog(100);
	    		this.showDialog(100);
	    		commandStr = "-1";
			}
			else if (FileUtils.isFileContainSpaces(inputFilePath) == true) {
		        	String errMsg = getString(R.string.input_file_contains_spaces_message);
		        	errMsg = String.format(errMsg, inputFilePath);
		        	setFileErrorMessage(errMsg);
		        	SegmentWiz.this.removeDialog(100);
		        	SegmentWiz.this.showDialog(100);
		        	commandStr = "-1";
			}	
			else {
				
			
				EditText startTimeEdit = (EditText) this.findViewById(R.id.start_time_edit);
				String startTimeStr = startTimeEdit.getText().toString();
				
				EditText endTimeEdit = (EditText) this.findViewById(R.id.end_time_edit);
				String endTimeStr = endTimeEdit.getText().toString();
				
				String durationStr;
				try {
					durationStr = DateUtils.startEnd2Duration(startTimeStr, endTimeStr);
				} catch (ParseException e) {
					String msg = "failed to get duration from: " + startTimeStr + " " + endTimeStr;
					Log.e("ffmpeg4android", msg);
					setFileErrorMessage("开始或结束时间无效: " + startTimeStr + " - " + endTimeStr);
					this.removeDialog(100);
					this.showDialog(100);
					return "-1";
				}

				// Video is copied as-is without re-encoding. Only when the checkbox is ticked are
				// audio options inserted between -vcodec copy and -ss: audio bitrate 48000, 2
				// channels, sample rate 22050, plus -b 2097152.
				command.append(" -vcodec copy");
				// optionally re-encode the audio
				CheckBox reEncodeAudioCheckBox = (CheckBox) this.findViewById(R.id.re_encode_audio_checkbox);
				boolean reEncodeAudio = reEncodeAudioCheckBox.isChecked();
				if (reEncodeAudio == true) {
					Log.d("ffmpeg4android", "Re-encoding audio");
					command.append(" -ab 48000 -ac 2 -b 2097152 -ar 22050");
				} else {
					Log.d("ffmpeg4android", "not using Re-encoding audio");
				}
				
				// -t takes a length, not an end point, so the end time is first turned into a
				// duration by startEnd2Duration. If that parse fails, the error dialog is shown
				// and no command is built.
				command.append(" -ss " + startTimeStr + " -t " + durationStr);

				// outputFile is stored before the output checks run, so it changes even when the
				// extension or space check then fails.
				command.append(" " + _prefs.getOutFolder());
				EditText outputFileNameEdit = (EditText) this.findViewById(R.id.output_file_name_edit_seg);
				outputFile = outputFileNameEdit.getText().toString();
				command.append(outputFile);
				String outputFilePath =
					_prefs.getOutFolder() + outputFileNameEdit.getText().toString();
				
				if (FileUtils.isValidVideoExtension(outputFilePath) == false) {		
					String errMsg = getString(R.string.file_video_ext_error_message); 
					errMsg = String.format(errMsg, outputFilePath);
					setFileErrorMessage(errMsg);
					this.removeDialog(100);
		    		this.showDialog(100);
		    		commandStr = "-1";
				} else if (FileUtils.isFileContainSpaces(outputFilePath) == true) {
					String errMsg = getString(R.string.output_file_contains_spaces_message);
					errMsg = String.format(errMsg, outputFilePath);
					setFileErrorMessage(errMsg);
					this.removeDialog(100);
					this.showDialog(100);
					commandStr = "-1";
				} else {
					// Only when every check has passed is the built-up buffer returned; on any
					// failure it is dropped.
					commandStr = command.toString();
					Log.d("ffmpeg4android", "commandStr:" + commandStr);
				}
			}
		}
		
		return commandStr;
	}
	
	/**
	 * 设置工作目录及输入文件
	 */
	@Override
	public void setWorkingFolderAndInputFile(String workingFolder, String inputFileName) {
		// set the working folder
		TextView workingFolderView = (TextView) this.findViewById(R.id.working_folder_view_seg);
		workingFolderView.setText(workingFolder);
		
		EditText inputFileNameEdit = (EditText) this.findViewById(R.id.input_file_name_edit_seg);
		inputFileNameEdit.setText(inputFileName);
		
		
		EditText outputFileNameEdit = (EditText) this.findViewById(R.id.output_file_name_edit_seg);
		// The output keeps the text before its first dot, and takes the input's extension: the text
		// after its last dot. For example, "my.clip.mp4" yields "mp4".
		String outputFileNameNoExt = outputFileNameEdit.getText().toString().split("\\.")[0];
		String inputFileNameExt = inputFileName.substring(inputFileName.lastIndexOf(".") + 1);
		outputFileNameEdit.setText(outputFileNameNoExt + "." + inputFileNameExt);
	}
	
	/**
	 * 回调处理
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ffmpeg4android", "main onResume()");

		// These defaults apply only when the extras carry one time but not the other. If neither
		// time is present, the form is left as it is.
		String startTimeStr = "00:00:00";
		String endTimeStr = "00:00:01";
		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras().getString("startTimeStr") == null && getIntent().getExtras().getString("endTimeStr") == null) {
				Log.i("ffmpeg4android", "both times are null, probably internal picker");
			} else { // not null
				if (getIntent().getExtras().getString("startTimeStr") != null) {
					startTimeStr = getIntent().getExtras().getString("startTimeStr"); // in preview, get the updated start time
				} else {
					Log.w("ffmpeg4android", "startTimeStr is null, using default");
				}
				if (getIntent().getExtras().getString("endTimeStr") != null) {
					endTimeStr = getIntent().getExtras().getString("endTimeStr"); // in preview, get the updated end time
				} else {
					Log.w("ffmpeg4android", "endTimeStr is null, using default");
				}
				Log.d("ffmpeg4android", "startTimeStr: " + startTimeStr + " endTimeStr: " + endTimeStr);
				
				
				EditText startTimeEdit = (EditText) this.findViewById(R.id.start_time_edit);
				startTimeEdit.setText(startTimeStr);

				
				EditText endTimeEdit = (EditText) this.findViewById(R.id.end_time_edit);
				endTimeEdit.setText(endTimeStr);
				
				// The folder and input path from the extras replace the fields, and a missing key
				// keeps the current value. setWorkingFolderAndInputFile then refills the views and
				// gives the output name the input's extension.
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
				
				String inputFileName = FileUtils.getFileNameFromFilePath(inputFilePath);
				
				Log.d("ffmpeg4android", "getting folders from intent: workingFolder: " + workingFolder + " inputFileName: " + inputFileName);

				// set in folder and file name
				setWorkingFolderAndInputFile(workingFolder, inputFileName);

			}// not null
		}
	}
	
	/**
	 * Create Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        // onMenuItemSelected switches on the item ids given here. Id 4 has no case there, so it
        // gets only the superclass handling and returns true.
        menu.add(0, 14, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_add);
        menu.add(1, 33, 1, R.string.menu_input_file_info).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(2, 35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_view);
        menu.add(3, 4, 3, R.string.menu_about).setIcon(android.R.drawable.ic_menu_agenda);
        menu.add(4, 5, 4, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
		return true;
	}
	
	
	/**
	 * Menu item selected
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
        	case 14:
	        	Log.d("ffmpeg4android", "SEG_MENU_HELP selected.");
	        	showDialog(13);
	        	return true;
	        case 33:
	    		Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");
	    		TextView workingFolderView = (TextView) this.findViewById(R.id.working_folder_view_seg);
	            // The input path is rebuilt from the views, so the file-info request covers what
	            // is typed now. Both flags are set before the service is started and bound,
	            // whereas the convert path sets invokeFlag only after startService.
	            workingFolder = workingFolderView.getText().toString();
	            EditText inputFileNameEdit = (EditText) this.findViewById(R.id.input_file_name_edit_seg);
	            inputFilePath = workingFolder + inputFileNameEdit.getText().toString();
	            
	            // invoking the file info
	            releaseService();
		        stopService();
	            invokeFileInfoServiceFlag = true; // change previous flags
	            invokeFlag = true;
		        startService();
		        bindService();
    		return true;
    		
    	case 35:
    		Log.d("ffmpeg4android", "show logs selected.");
    		startAct(ShowFileAct.class);
    		return true;
    	case 5:
    		Log.d("ffmpeg4android", "main wizards selected.");
        	startAct(MainAct.class);
        	return true;
        }
        return true;
	}
	
	/**
	 * 参数预览
	 */
	private void callPrevAct() {
		// The folder and file name are read from the views, as the user may have typed them.
		workingFolder = ((TextView) this.findViewById(R.id.working_folder_view_seg)).getText().toString();
		inputFilePath = workingFolder + ((EditText) this.findViewById(R.id.input_file_name_edit_seg)).getText().toString();
		Log.d("ffmpeg4android", "starting preview.");    
		// The preview player gets the input path and folder under the extra keys "inputFilePath"
		// and "workingFolder", the same keys onResume reads.
		Intent intent = new Intent(this, VideoplayerActivity.class);
		intent.putExtra("inputFilePath", inputFilePath);
		intent.putExtra("workingFolder", workingFolder);    
		startActivity(intent);
	}
}
