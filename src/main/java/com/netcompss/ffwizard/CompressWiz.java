/*
 * Lets the user pick a video, choose resolution, frame rate, bitrate and audio handling, and then
 * runs an ffmpeg compression command through a bound remote service. The spinner and checkbox
 * listeners store the user's choices in fields. buildCommand reads those fields and the text
 * views, checks them, and returns either the full command or the sentinel "-1". A convert click
 * calls buildCommand once to check the input, then restarts and binds the service with invokeFlag
 * set. invokeService then rebuilds the command, deletes any earlier output, hands the command to
 * the remote service and starts a TranscodeBackground task. On first launch, onCreate also copies
 * demo media from the assets into the working folder.
 */
package com.netcompss.ffwizard;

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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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

/**
 * Wizard screen that turns UI choices into one ffmpeg command string and reuses the base wizard's
 * service plumbing to run it.
 */
public class CompressWiz extends BaseWizard {
	
	private Spinner resSpinner;
	private Spinner fpsSpinner;
	private Spinner bitrateSpinner;
	private CheckBox reencodeAudio;

	private String compressType = null;
	/**
	 * Holds the resolution item text in the form WIDTHxHEIGHT; it is placed after -s as is and
	 * parsed by calcAspectFromRes.
	 */
	private String _resolution = null;
	private String _fps = null;
	/**
	 * Never chosen directly by the user; it is only derived from _resolution by calcAspectFromRes.
	 */
	private String _aspect = null;
	/**
	 * Holds the bitrate spinner label; buildCommand matches it by its leading text to pick the -b
	 * value.
	 */
	private String _bitrate = null;
	/**
	 * Filled only by buildCommand when the manual-entry label is selected; it is a kbit number
	 * later suffixed with "k".
	 */
	private String _bitrateManual = null;
	/**
	 * Mirrors the re-encode checkbox; buildCommand uses it to choose between the two audio option
	 * sets.
	 */
	private boolean reencodeAudioBool = false;
	
	// Store the aspect ratio according to resolution
	private void calcAspectFromRes()
	{
		// Before the first resolution selection this is null, so _aspect keeps its previous value,
		// which is null at the start.
		if (_resolution != null) {
			String[] strs = _resolution.split("x");
			// A value without an "x" splits into a single element, so nothing is changed.
			if (strs != null && strs.length > 1) {
				int x = Integer.parseInt(strs[0]);
				int y = Integer.parseInt(strs[1]);
				// Uses float division, so for example 1280x720 gives 1.7777..., not the integer
				// result 1.
				float f = (float)x/(float)y;
				Log.d("ffmpeg4android", "aspect float: " + f);
				// The narrow ranges absorb rounding; 1280x720 and 1920x1080 both give 1.7777...
				// and map to 16:9.
				if (f > 1.77 && f < 1.78) {
					_aspect = "16:9";
				} else if (f > 0.55 && f < 0.57) {
					_aspect = "9:16";
				} else if (f > 0.74 && f < 0.76) {
					_aspect = "3:4";
				} else if (f > 1.33 && f < 1.34) {
					_aspect = "4:3";
				}
				else {
					Log.w("ffmpeg4android", "画面比例未知，正设置为默认");
					_aspect = "16:9";
				}
				Log.d("ffmpeg4android", "aspect : " + _aspect);
			}
		
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Prefs instance gets its context here, before getOutFolder is first called further
		// down.
		_prefs = new Prefs();
		_prefs.setContext(this);
		
		// if there is already a transcoding running - do nothing
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "当前转码正在运行，未运行");
			Toast.makeText(this, getString(R.string.trascoding_running_background_message), 
					Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			setContentView(R.layout.compress_wiz);
	
			// Set the output files folder 
			TextView outputFolderView = (TextView)findViewById(R.id.output_folder_view_comps);
			outputFolderView.setText(_prefs.getOutFolder());
			
			// checkbox for re encode audio
			final CheckBox reencodeAudioFinal = (CheckBox) findViewById(R.id.re_encode_audio_checkbox);
			// Keeps reencodeAudioBool in step with the box so buildCommand can read the state at
			// convert time without reading the view.
			reencodeAudioFinal.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	Log.d("ffmpeg4android", "reencodeAudioFinal clicked");
                	if (reencodeAudioFinal.isChecked()) {
                		reencodeAudioBool = true;
                	}
                	else {
                		reencodeAudioBool = false;
                	}                
                }
			});

			((TextView)findViewById(R.id.working_folder_view_reen)).setText( "/sdcard/videokit/");
			// The working folder is fixed here; the default input path adds the file name taken
			// from a string resource.
			workingFolder = "/sdcard/videokit/";
			inputFilePath = workingFolder + this.getResources().getString(R.string.input_file_name_edit);
			
			selectButton = (Button) findViewById(R.id.select_button_reen);
			selectButton.setOnClickListener(new OnClickListener() {
	    	
				public void onClick(View v) {
					// this is the select button
					Log.d("ffmpeg4android", "==============================Select button is clicked");
					
					// The two picker paths use different request codes: PICK_REQUEST_CODE for the
					// system picker and 0 for the file chooser.
					boolean isAndroidPicker = Prefs.isAndroidSelector(CompressWiz.this);
					Log.d("ffmpeg4android", "isAndroidPicker: " + isAndroidPicker);
							
					if (isAndroidPicker) {
		    			Intent myIntent = new Intent();
		    			myIntent.setAction(Intent.ACTION_PICK);
		    			Uri startDir = Uri.fromFile(new File("/sdcard"));
						myIntent.setDataAndType(startDir, "video/*");
			               startActivityForResult(myIntent, PICK_REQUEST_CODE);
		    			
					}
					else {
						Intent myIntent = new Intent(CompressWiz.this, FileChooserActivity.class);
		
			    		String pickPath = Prefs.getLastPickPath(CompressWiz.this);
			    		// Falls back to the working folder when no earlier pick path is stored.
			    		if (pickPath == null)
			    			pickPath = workingFolder;
		
			    		Log.d("ffmpeg4android", "pickPath: " + pickPath);
			            // choose the path, default root path
						myIntent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath)); 
		
						// file as filter
						myIntent.putExtra("regex_filename_filter", "(?si).*\\.(mp4|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$");
				    	  	
						//just ask for select file
						startActivityForResult(myIntent, 0);
					}
		    	}
			});		
			// The convert button 
			convertButton = (Button) findViewById(R.id.convert_button_reen);
			convertButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android", "==============================Convert button is clicked");
					// The command is built here only as a check; the string is dropped, and
					// invokeService builds it again once the service is bound.
					String commandStr = buildCommand();
					// "-1" is the sentinel buildCommand returns after it has already shown error
					// dialog 100.
					if (commandStr.equals("-1")){
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
					}
					else {
						// Disabling the button keeps a second click from starting another run
						// while this one is being set up.
						convertButton.setEnabled(false);
						
						// Release, stop, then start gives a fresh service; invokeFlag is set
						// before bindService because invokeService does nothing unless the flag is
						// true.
						releaseService();
						stopService();
						startService();
						invokeFlag = true;
						bindService();
					}
				}
			});
			
			// Playing the output file from sdcard
			playButton = (Button) findViewById(R.id.play_button_reen);
			playButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.d("ffmpeg4android", "Play button is clicked");
					// outputFile is assigned by buildCommand, so this path points at the file from
					// the last successful build.
					String outputFileURL = _prefs.getOutFolder() + outputFile;
				    		
				    // Each click inserts a new MediaStore row so that a content Uri can be handed
				    // to the player instead of a raw path.
				    ContentValues valuesvideos = new ContentValues(4);
		            valuesvideos.put(MediaStore.Video.Media.TITLE, outputFile);
		            // DATE_ADDED is stored in seconds, hence the division of the millisecond clock
		            // by 1000.
		            valuesvideos.put(MediaStore.Video.Media.DATE_ADDED, (System.currentTimeMillis() / 1000));
		            valuesvideos.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		            valuesvideos.put(MediaStore.Video.Media.DATA, outputFileURL);
		            ContentResolver resolver = getContentResolver();
		            Uri videoUri =            resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, valuesvideos);
		            
				    Intent intent = new Intent(Intent.ACTION_VIEW);
				    intent.setDataAndType(videoUri, "video/*");
				    startActivity(intent);
				}
			});
			// Playing and sharing start disabled because there is no output yet.
			playButton.setEnabled(false);

				
			// Sharing the output file from sdcard
			shareButton = (Button) findViewById(R.id.share_button_comp);
			// Registers the output in MediaStore the same way as the play button, then offers the
			// Uri through a share chooser.
			shareButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					Log.d("ffmpeg4android", "Share button is clicked");
					String outputFileURL = _prefs.getOutFolder() + outputFile;
					Log.d("ffmpeg4android", "outputFileURL: " + outputFileURL);
		
		            ContentValues valuesvideos = new ContentValues(4);
		            valuesvideos.put(MediaStore.Video.Media.TITLE, outputFile);
		            valuesvideos.put(MediaStore.Video.Media.DATE_ADDED, (System.currentTimeMillis() / 1000));
		            valuesvideos.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		            valuesvideos.put(MediaStore.Video.Media.DATA, outputFileURL);
		            ContentResolver resolver = getContentResolver();
		            Uri videoUri =            resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, valuesvideos);
		            
					Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("video/*");
					share.putExtra(android.content.Intent.EXTRA_STREAM, videoUri);
					startActivity(Intent.createChooser(share, "分享方式"));
		      
				}
			});
			shareButton.setEnabled(false);
			
			// res spinner
	        // Create an ArrayAdapter using the string array and a default spinner layout
			resSpinner = (Spinner) findViewById(R.id.res_spinner_comp);
	        // Each adapter is filled from a string-array resource, so the item text itself becomes
	        // the value stored by the listener.
	        ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(
	        		this, R.array.size_array, android.R.layout.simple_spinner_item);
	        // Specify the layout to use when the list of choices appears
	        sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        // Apply the adapter to the spinner
	        resSpinner.setAdapter(sAdapter);
	        // A Spinner reports its initial selection after layout, so the fields receive their
	        // first-item values without any user action.
	        resSpinner.setOnItemSelectedListener(new ResSpinListener());
	        
	        // FPS spinner
	        // Create an ArrayAdapter using the string array and a default spinner layout
			fpsSpinner = (Spinner) findViewById(R.id.fps_spinner_comp);
	        ArrayAdapter<CharSequence> fAdapter = ArrayAdapter.createFromResource(
	        		this, R.array.rate_array, android.R.layout.simple_spinner_item);
	        // Specify the layout to use when the list of choices appears
	        fAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        // Apply the adapter to the spinner
	        fpsSpinner.setAdapter(fAdapter);
	        fpsSpinner.setOnItemSelectedListener(new FPSSelectedListener());
	        
	        // Bitrate spinner
	        // Create an ArrayAdapter using the string array and a default spinner layout
			bitrateSpinner = (Spinner) findViewById(R.id.bitrate_spinner_comp);
	        ArrayAdapter<CharSequence> bitRateAdapter = ArrayAdapter.createFromResource(
	        		this, R.array.bitrate_array, android.R.layout.simple_spinner_item);
	        // Specify the layout to use when the list of choices appears
	        bitRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        // Apply the adapter to the spinner
	        bitrateSpinner.setAdapter(bitRateAdapter);
	        bitrateSpinner.setOnItemSelectedListener(new BitrateSpinListener());
	        
	        // Shows the folder in the working-folder view, the same one buildCommand reads the
	        // folder back from.
	        if (workingFolder != null) {
		        TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
		        workingFolderView.setText(workingFolder);
	        }
			// copy the demo files if needed
			copyVidFromAssetsToSD();
	        
		} // end of else 	
					
	} // end of onCreate

	@Override
	protected void startAct(Class act) {
		// Starts the given activity with an explicit intent and no extras.
		Intent i = new Intent(this, act);
		Log.d("ffmpeg4android", "正开始操作:" + act);
		startActivity(i);
	}
	public class ResSpinListener implements OnItemSelectedListener {

	    @SuppressWarnings("rawtypes")
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    		// resolution in the form WIDTHxHEIGHT
	    		_resolution = parent.getItemAtPosition(pos).toString();
	    		Log.d("ffmpeg4android", "selectedRes: "+ _resolution);
	    		// Recomputes the aspect on every resolution change so -aspect always follows -s.
	    		calcAspectFromRes();
	    		
	    }
	    public void onNothingSelected(AdapterView parent) {
	    		// Do nothing.
	    }
	    
	}
	
	public class FPSSelectedListener implements OnItemSelectedListener {

		@SuppressWarnings("rawtypes")
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// The frame-rate item text goes straight after -r without being parsed.
			_fps = parent.getItemAtPosition(pos).toString();
			Log.d("ffmpeg4android", "selectedFPS: "+ _fps);
		}
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
		
	}
	
	public class BitrateSpinListener implements OnItemSelectedListener {

		@SuppressWarnings("rawtypes")
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			_bitrate = parent.getItemAtPosition(pos).toString();
			EditText bitrateEdit = (EditText)findViewById(R.id.bitrate_manual_edit);
			TextView bitrateView= (TextView)findViewById(R.id.bitrate_manual_view);
			Log.d("ffmpeg4android", "_bitrate: "+ _bitrate);
			// The manual bitrate field appears only for the manual-entry option.
			if (_bitrate.startsWith("手动输入")) {
				bitrateEdit.setVisibility(View.VISIBLE);
				bitrateView.setVisibility(View.VISIBLE);
			}
			else {
				bitrateEdit.setVisibility(View.GONE);
				bitrateView.setVisibility(View.GONE);
			}
			// Recomputes _aspect from the current _resolution; the result depends only on
			// _resolution.
			calcAspectFromRes();
			
		}
		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void setWorkingFolderAndInputFile(String workingFolder, 	String inputFileName) {
		
		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
		workingFolderView.setText(workingFolder);
		EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
		inputFileNameEdit.setText(inputFileName);
		
		EditText outputFileNameEdit = (EditText)findViewById(R.id.output_file_name_edit_reen);
		// Keeps only the text before the first dot, for example "my.video.mov" becomes "my" and
		// then "my.mp4"; an empty field becomes ".mp4".
		String outputFileNameNoExt = outputFileNameEdit.getText().toString().split("\\.")[0];
		Log.d("ffmpeg4android", "设置输出文件名: " + outputFileNameNoExt);
		outputFileNameEdit.setText(outputFileNameNoExt+"."+"mp4");		
		
	}
	
	/**
	 * Creates the working folder and copies in.mp4 and in.mp3 from the assets only when the folder
	 * does not yet exist. If the folder exists, nothing is copied, even when those files are
	 * missing. After that it makes sure the output folder exists.
	 */
	private void copyVidFromAssetsToSD() {
		String workingFolderPath = "/sdcard/videokit/";
		Log.i("ffmpeg4android", "工作文件目录: " + workingFolderPath);
		try {

			if (FileUtils.checkIfFolderExists(workingFolderPath) == false){
			    boolean isFolderCreated = FileUtils.createFolder(workingFolderPath);
			    Log.i("ffmpeg4android", workingFolderPath+" 已创建? " + isFolderCreated);
				if (isFolderCreated) {
					
					File destVid = new File(workingFolderPath + "in.mp4");
					File destAud = new File(workingFolderPath + "in.mp3");
					
					Log.i("ffmpeg4android", "正在添加视频文件 " + destVid.getAbsolutePath() );
					Log.i("ffmpeg4android", "正在添加音频文件 " + destAud.getAbsolutePath() );
					
					InputStream is = getApplication().getAssets()
							.open("in.mp4");
					BufferedOutputStream dest = null;
					
					// Copy video from assets
					try {
						int count;
						// The buffer holds 10,000 bytes (1000 * 10), not 10,240.
						byte[] data = new byte[1000 * 10];
						dest = new BufferedOutputStream(
								new FileOutputStream(destVid),
								1000 * 10);// 只读读取10K的数据然后写入磁盘
						// read returns -1 only at the end of the stream; a count of 0 just writes
						// nothing.
						while ((count = is.read(data)) > -1) {
							dest.write(data, 0, count);
						}
					} finally {
						is.close();
						if (dest != null) {
							dest.close();
						}
					}
					is = getApplication().getAssets().open("in.mp3");
				    // Resetting dest means the second finally block never closes the first file's
				    // stream again if the second FileOutputStream fails to open.
				    dest=null;
					try {
						int count;
						byte[] data = new byte[1000 * 10];
						dest = new BufferedOutputStream(
								new FileOutputStream(destAud),
								1000 * 10);// 只读读取10K的数据然后写入磁盘
						while ((count = is.read(data)) > -1) {
							dest.write(data, 0, count);
						}
					} finally {
						is.close();
						if (dest != null) {
							dest.close();
						}
					}
					
					Log.i("ffmpeg4android", "复制 " + destVid.getAbsolutePath() + " 从assets到 SDCARD成功完成");
					Log.i("ffmpeg4android", "复制 " + destAud.getAbsolutePath() + " 从assets到 SDCARD成功完成");
					Toast.makeText(
							this,
							"演示视频，音频创建在: "
									+ workingFolderPath,
							Toast.LENGTH_SHORT).show();
				}
				else {
					// When the folder cannot be created, no copy is tried and the user is asked to
					// mount storage.
					Toast.makeText(this, "工作目录无法成功创建，请挂载内存卡后使用本软件!", Toast.LENGTH_LONG).show();
				}
			} else {
				Log.d("ffmpeg4android", "工作目录已经存在，演示视频不再复制");
				Toast.makeText(this, "演示视频位置: " + workingFolderPath,
						Toast.LENGTH_SHORT).show();
			}

			// This check runs whether or not the demo copy happened; an exception earlier in the
			// try block skips it.
			if (FileUtils.checkIfFolderExists(_prefs.getOutFolder()) == false){
			    boolean isFolderCreated = FileUtils.createFolder(_prefs.getOutFolder());
			    Log.i("ffmpeg4android", _prefs.getOutFolder()+" 已创建? " + isFolderCreated);
			}
			else {
				Log.d("ffmpeg4android", "输出目录已经存在");
			}			

		} catch (FileNotFoundException e) {
			Log.e("ffmpeg4android", e.getMessage());
		} catch (IOException e) {
			Log.e("ffmpeg4android", e.getMessage());
		}

	}


	@Override
	public void invokeService() {
		Log.i("ffmpeg4android","invokeService called");
		if (invokeFlag) {
			// When conn is null the user gets a toast, and invokeFlag is still cleared below.
			if (conn == null) {
				Toast.makeText(CompressWiz.this, "Cannot invoke - service not bound", Toast.LENGTH_SHORT).show();
			}
			else {
			    try {
					// Building again also refreshes outputFile and Prefs.inputFileSize, which the
					// next lines use.
					String commandStr = buildCommand();
					if (commandStr.equals("-1")){
						Log.i("ffmpeg4android", "Not invoking, command illigal");
						convertButton.setEnabled(true);
						// This return skips the reset below, so invokeFlag stays true.
						return;
					}

					// delete the output file if exist
	        		FileUtils.deleteFile(_prefs.getOutFolder() + outputFile);
	        		
					if (remoteService != null)  {
						deleteLogs();
						FileUtils.writeToLocalLog("command: " + commandStr);
						FileUtils.writeToLocalLog("输入文件大小: " + Prefs.inputFileSize);
						// The command must be set on the service before the background task is
						// created and run.
						remoteService.setFfmpegCommand(commandStr);
						Log.d("ffmpeg4android", "Client invokeService()");
						
						Random rn = new Random();
					    // rand is a value in the range 0 to 999 that is passed to
					    // TranscodeBackground.
					    int rand = rn.nextInt(1000);
					    
						TranscodeBackground tBack = new TranscodeBackground(this, remoteService, rand);
						// start transcoding with progress dialog.
						tBack.execute();
					}
					else {
						Log.w("ffmpeg4android", "Invoke failed, remoteService is null.");
					}
				} catch (DeadObjectException e) {
					// not an issue, thrown when the FFmpeg process exits
					Log.d("ffmpeg4android","ignoring DeadObjectException (FFmpeg process exit)");
				}
				catch (RemoteException re) {
					Log.e("ffmpeg4android",re.getMessage(), re);
				}
			}
			invokeFlag = false;
		}
		else {
			Log.d("ffmpeg4android", "Not invoking");
		}
	}	
	
	
	@Override
	protected String buildCommand() {

		String commandStr = null;
		StringBuffer commandBuff = new StringBuffer();
		commandBuff.append("ffmpeg -y -i ");
		
		TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
		// The folder is read back from the view, so a folder set by setWorkingFolderAndInputFile
		// takes effect here, and the field is updated too.
		workingFolder = workingFolderView.getText().toString();
		commandBuff.append(workingFolder);
		
		EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
		commandBuff.append(inputFileNameEdit.getText().toString());
		
		// Folder and name are joined without a separator, so the folder text must end with "/".
		String inFile = workingFolder + inputFileNameEdit.getText().toString();
		// Input File check
		long inFileSize = FileUtils.checkIfFileExistAndNotEmptyReturnSize(inFile);
		// Any returned size below 100 bytes is rejected in the same way as a missing file.
		if (inFileSize < 100) { // 100byte
			String txt = getString(R.string.input_file_not_found_message);
			String txt2 = String.format(txt, inFile);
			setFileErrorMessage(txt2);
			// removeDialog discards the cached dialog, so showDialog creates it again with the new
			// error message.
			removeDialog(100);
			showDialog(100);
			return "-1";
		}
		FileUtils.writeToLocalLog("输入文件: " + inFile + " 大小: " + inFileSize);
		// Stored in a static field so that invokeService can log the size later.
		Prefs.inputFileSize = inFileSize;
		
		if (!FileUtils.isValidVideoExtension(inFile)) {
			String txt = getString(R.string.file_video_ext_error_message);
			String txt2 = String.format(txt, inFile);
			setFileErrorMessage(txt2);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}

		// The command is a single space-separated string, so a path containing spaces would split
		// into separate arguments.
		if (FileUtils.isFileContainSpaces(inFile)) {
			String txt = getString(R.string.input_file_contains_spaces_message);
			String txt2 = String.format(txt, inFile);
			setFileErrorMessage(txt2);
			removeDialog(100);
			showDialog(100);
			return "-1";
		}		
		
		
		// The manual value must parse as a long of at least 5; for example "3", "abc" or an empty
		// field are all rejected.
		if (_bitrate.equals("手动输入")) {
			EditText bitrateEdit = (EditText)findViewById(R.id.bitrate_manual_edit);
			_bitrateManual = bitrateEdit.getText().toString();
			Log.d("ffmpeg4android", "====== _bitrateManual: "+ _bitrateManual);
			boolean result = true;
			try {
				if (Long.parseLong(_bitrateManual) < 5) {
					result = false;
				}
			} catch(NumberFormatException e){
				result = false;
			}
			if (!result) {
				String txt = getString(R.string.bitrate_invalid_message);
				String txt2 = String.format(txt, _bitrateManual);
				setFileErrorMessage(txt2);
				removeDialog(100);
				showDialog(100);
				return "-1";
			}			

		}
		
	    		commandBuff.append(" -s "+_resolution); //Size
			commandBuff.append(" -r "+_fps); //Frame Rate
			commandBuff.append(" -aspect "+_aspect); //Aspect Ratio
			
			// Without re-encoding only bitrate, channel and sample-rate options are given; with
			// it, libmp3lame at 64k is forced.
			if (reencodeAudioBool == false) {
				commandBuff.append(" -ab 48000 -ac 2 -ar 22050");	
			}
			else { // decode audio and use mp3 lame
				commandBuff.append(" -acodec libmp3lame -ab 64k -ac 2 -ar 22050");
			}
			
			// A label that matches none of these prefixes adds no -b option.
			if (_bitrate.startsWith("默认")) {
				commandBuff.append(" -b 2097k");
			}
			else if (_bitrate.startsWith("低")) {
				commandBuff.append(" -b 150k"); 
			}	
			else if (_bitrate.startsWith("高")) {
				commandBuff.append(" -b 15496k");
			}
			else if (_bitrate.startsWith("手动输入")) {
				commandBuff.append(" -b " + _bitrateManual + "k");
			}		
			
			// add the output file
			commandBuff.append(" " + _prefs.getOutFolder()); 
			EditText outputFileNameEdit = (EditText)findViewById(R.id.output_file_name_edit_reen);
			outputFile = outputFileNameEdit.getText().toString();
			commandBuff.append(outputFile); 
			String output = _prefs.getOutFolder()+outputFile;
			
			// The output checks run after the buffer is filled, so on failure the partly built
			// command is dropped.
			if (!FileUtils.isValidVideoExtension(output)) {
				String txt = getString(R.string.file_video_ext_error_message);
				String txt2 = String.format(txt, output);
				setFileErrorMessage(txt2);
				removeDialog(100);
				showDialog(100);
				return "-1";
			}
			if (FileUtils.isFileContainSpaces(output)) {
				String txt = getString(R.string.output_file_contains_spaces_message);
				String txt2 = String.format(txt, output);
				setFileErrorMessage(txt2);
				removeDialog(100);
				showDialog(100);
				return "-1";
			}
	
			commandStr = commandBuff.toString();
			Log.d("ffmpeg4android","commandStr:" + commandStr);
		
		return commandStr;
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 26, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(1, 33, 1, R.string.menu_input_file_info)
		.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(2, 35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_view);
		menu.add(3, 4, 3, R.string.menu_about).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(4, 5, 4, R.string.menu_menu).setIcon(android.R.drawable.ic_menu_view);
	
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		
		// Each case matches an item id added in onCreateOptionsMenu.
		switch (item.getItemId()) {
		    
		    case 26: // help
		    	showDialog(25);
		        break;
			case 5: // main menu
				 Log.d("ffmpeg4android", "选择主工具");
	             startAct(MainAct.class);
				break;
			case 4: // about
				showDialog(0);
				break;
		    case 33:
		    	Log.d("ffmpeg4android", "MENU_SHOW_FILE_INFO selected.");//显示文件信息
				// Refreshes inputFilePath from the current UI before the service is restarted.
				TextView workingFolderView = (TextView)findViewById(R.id.working_folder_view_reen);
				workingFolder = workingFolderView.getText().toString();
				EditText inputFileNameEdit = (EditText)findViewById(R.id.input_file_name_edit_reen);
				inputFilePath = workingFolder + inputFileNameEdit.getText().toString();
				releaseService(); 
				stopService();
				// Both flags are set before startService and bindService, so the next
				// invokeService call goes ahead.
				invokeFileInfoServiceFlag = true;
				invokeFlag = true;
				startService();
				bindService();
		    	break;			
	        case 35: // show logs
	        	Log.d("ffmpeg4android", "选择显示日志");
	            startAct(ShowFileAct.class);
	            break;
		} // end of switch
		// Returns true for every item, including ids that no case handles.
		return true;
	}

}
