/*
 * The activity is the app's home screen. Each wizard button opens a wizard activity, and each help
 * button shows a dialog by number. On creation it copies demo video and audio from the app assets
 * into a fixed working folder on external storage, then makes sure the output folder from the
 * preferences exists. The options menu is rebuilt on every resume, so the force-stop entry appears
 * only while Prefs.transcodingIsRunning is set. Force stop uses a static remote-service bridge,
 * which setRemoteService or RemoteServiceConnection fills in. The binding made here is released in
 * onDestroy.
 */
package com.netcompss.ffwizard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.netcompss.ffwizard.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainAct extends Base {

	/**
	 * The field is static, so every instance of this activity shares it. When it is null, the
	 * force-stop item tries to bind to the service first.
	 */
	private static IFfmpgefRemoteServiceBridge remoteService;
	/**
	 * The menu is kept from onCreateOptionsMenu so that onResume can rebuild it. It stays null
	 * until the menu is first created, and onResume skips the rebuild until then.
	 */
	private Menu _menu = null;
	private Prefs _prefs;
	/**
	 * A non-null value means this activity has called bindService. That stops a second bind and
	 * tells onDestroy it must unbind.
	 */
	private RemoteServiceConnection conn = null;
	
	/**
	 * Other code can hand in a bridge that is already connected, so force stop works without this
	 * activity binding on its own.
	 */
	public static void setRemoteService(IFfmpgefRemoteServiceBridge remote) {
		remoteService = remote;
	}
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The context must be set before copyVidFromAssetsToSD runs at the end of onCreate,
        // because that method reads getOutFolder from these prefs.
        _prefs = new Prefs();
		_prefs.setContext(getApplicationContext());

        Button startResWiz = (Button) findViewById(R.id.startResWiz);
        Button startSegmentWiz = (Button) findViewById(R.id.startSegmentWiz);
        Button startCropWiz = (Button) findViewById(R.id.startCropWiz);
        Button startSoundExWiz = (Button) findViewById(R.id.startSoundExWiz);
        Button startPicExWiz = (Button) findViewById(R.id.startPicExWiz);
        Button startAudioTransWiz = (Button) findViewById(R.id.startAudioTransWiz);
        Button startReencodeAudionWiz = (Button) findViewById(R.id.startReencodeAudionWiz);
        Button startCompressWiz = (Button) findViewById(R.id.startCompressWiz);
        
        Button startResWizHelp = (Button) findViewById(R.id.startResWizHelp);
        Button startSegmentWizHelp = (Button) findViewById(R.id.startSegmentHelp);
        Button startCropWizHelp = (Button) findViewById(R.id.startCropWizHelp);
        Button startSoundExWizHelp = (Button) findViewById(R.id.startSoundExWizHelp);
        Button startPicExWizHelp = (Button) findViewById(R.id.startPicExWizHelp);
        Button startAudioTransWizHelp = (Button) findViewById(R.id.startAudioTransWizHelp);
        Button startReencodeAudionWizHelp = (Button) findViewById(R.id.startReencodeAudionWizHelp);
        Button startCompressWizHelp = (Button) findViewById(R.id.startCompressWizHelp);
        
			
		
        // Each wizard has a pair of buttons: the main button starts the wizard activity through
        // startAct, and the help button calls showDialog with its own number.
        startCropWiz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(CropWiz.class); 
			}
		});
        
        startCropWizHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(11);
			}
		});
        
        startSegmentWiz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(SegmentWiz.class);
			}
		});
        
        startSegmentWizHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(13);
				
			}
		});
        
        startResWiz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(ResolutionWiz.class);
			}
		});
        
        startResWizHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showDialog(15);
			}
		});
        
        startSoundExWiz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(ExtractSoundWiz.class);
			}
		});
        
        startSoundExWizHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(17);
			}
		});
        
        startPicExWiz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(ExtractPicWizard.class);
			}
		});
        
        startPicExWizHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(19);
			}
		});
        
        startAudioTransWiz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(TransAudioWiz.class);
			}
		});
        
        startAudioTransWizHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(21);
			}
		});
        
        startReencodeAudionWiz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(ReEncodeAudioWiz.class);
			}
		});
        
        startReencodeAudionWizHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(23);				
			}
		});
        
        startCompressWiz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAct(CompressWiz.class);
			}
		});
        
        startCompressWizHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(25);
			}
		});
        
        
        
        
        
        
        // The copy runs on the UI thread every time the activity is created. It only writes files
        // when the working folder did not exist beforehand.
        copyVidFromAssetsToSD();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d("ffmpeg4android","Main onResume called");
    	
    	// If the menu already exists, it is cleared and filled again. This way the force-stop item
    	// follows the current transcoding state whenever the user comes back to this screen.
    	if (_menu != null) {
    		_menu.clear();
        	createOptionMenu();
    	}
    	
    	
	}
    
    @Override
    protected void onDestroy() {
    	// The activity unbinds only if it bound the service itself. A bridge given through
    	// setRemoteService is left alone.
    	if (conn != null) {
    		unbindService(conn);
    	}
    	super.onDestroy();
    	Log.d("ffmpeg4android","Main onDestroy()");	
    }

    
    /**
	 * Copies the demo video and audio files from the assets to the working folder on the SDcard,
	 * and makes sure the output folder exists
	 */
	private void copyVidFromAssetsToSD() {

		String workingFolderPath = "/sdcard/videokit/";
		
		Log.i("ffmpeg4android", "工作目录: " + workingFolderPath);
				
		try  {

			// The demo files are copied only when the folder was missing and was then created. If
			// the folder already exists, nothing is copied, even if the files are not in it.
			if (false == FileUtils.checkIfFolderExists(workingFolderPath)) {
				boolean bCreated;

				bCreated = FileUtils.createFolder(workingFolderPath);
				
				Log.i("ffmpeg4android", workingFolderPath + " 创建? " + bCreated);
				
				if (bCreated) {
					
					String srcVideoPath = "in.mp4";
					File destVid = new File(workingFolderPath + "in.mp4");
					String srcAudPath = "in.mp3";
					File destAud = new File(workingFolderPath + "in.mp3");
					
					Log.i("ffmpeg4android", "正在添加视频文件 " + destVid.getAbsolutePath());
					Log.i("ffmpeg4android", "正在添加音频文件 " + destAud.getAbsolutePath());
					InputStream is;
					
					is = getApplication().getAssets().open(srcVideoPath);
					BufferedOutputStream videoStream = null; 
					try {    				    				
						// The asset is copied in 10000-byte chunks until read returns -1. For
						// example, a 25000-byte asset is written as 10000, then 10000, then 5000
						// bytes.
						byte[] buff = new byte[10000];
						int len = 0;
						videoStream = new BufferedOutputStream(
										new FileOutputStream(destVid), 10000);
						while (-1 != (len = is.read(buff))) {
							videoStream.write(buff, 0, len);
						}
					} finally {
						// The finally block closes the asset stream even if a write fails. The
						// file stream is closed only if it was opened.
						is.close();
						if (videoStream != null) {
							videoStream.close();
						}
					}
					
					is = getApplication().getAssets().open(srcAudPath);
					BufferedOutputStream audioStream = null;
					try {    				    				
						byte[] buff = new byte[10000];
						int len = 0;
						audioStream = new BufferedOutputStream(
										new FileOutputStream(destAud), 10000);
						while (-1 != (len = is.read(buff))) {
							audioStream.write(buff, 0, len);
						}
					} finally {
						is.close();
						if (audioStream != null) {
							audioStream.close();
						}
					}
					
					Log.i("ffmpeg4android", "复制 "+destVid.getAbsolutePath()+" 从assets到SDCARD成功完成");
					Log.i("ffmpeg4android", "复制 "+destAud.getAbsolutePath()+" 从assets到 SDCARD成功完成");
					
					Toast.makeText(this, "演示视频，音频文件创建在: " + workingFolderPath, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "工作目录未能成功创建，你需要挂载内存卡使用本软件!", Toast.LENGTH_LONG).show();	
				}
			} else {
				Log.d("ffmpeg4android", "工作目录已经存在，无法复制演示视频");
				Toast.makeText(this, "演示视频位置在: " + workingFolderPath, Toast.LENGTH_SHORT).show();
			}
			
			// This step runs in both the new-folder and existing-folder cases, so the output
			// folder from the preferences is created when it is missing.
			if (false == FileUtils.checkIfFolderExists(_prefs.getOutFolder())) {
				boolean bCreated = FileUtils.createFolder(_prefs.getOutFolder()); 
				Log.i("ffmpeg4android", _prefs.getOutFolder() + " 创建? " + bCreated);
				
			} else {
				Log.d("ffmpeg4android", "输出目录已经存在");
			}
			
			
			
		} catch (FileNotFoundException e) {
			Log.e("ffmpeg4android", e.getMessage());
		} catch (IOException e) {
			Log.e("ffmpeg4android", e.getMessage());
		}
	}

	
	
	/**
	 * The item ids 4, 35, 36 and 150 are the same ids handled in onMenuItemSelected. Each item has
	 * its own group and order number.
	 */
	private void createOptionMenu() {
		_menu.add(Menu.FIRST, 4, 1, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		
		_menu.add(Menu.FIRST + 1, 35, 2, R.string.show_logs).setIcon(android.R.drawable.ic_menu_info_details);
		_menu.add(Menu.FIRST + 2, 36, 3, R.string.menu_prefs).setIcon(android.R.drawable.ic_menu_preferences);
		
		if (Prefs.transcodingIsRunning) {
			_menu.add(Menu.FIRST + 3, 150, 4, R.string.menu_force_stop_trans).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		_menu = menu;
		createOptionMenu();
		return true;
	}

	

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The method returns true for every item, including ids the switch does not handle.
		super.onMenuItemSelected(featureId, item);
		
		switch (item.getItemId()) {
       
    	case 35:
    		Log.d("ffmpeg4android", "已选择显示日志");
        	startAct(ShowFileAct.class);
    		break;
    		
    	case 36:
    		Intent intent = new Intent(this, Prefs.class);
    		startActivity(intent);
    		break;
    		
        case 4:
        	Log.d("ffmpeg4android","MENU_ABOUT selected.");
        	showDialog(0);
            break;
            
        case 150:
        	
        	Log.d("ffmpeg4android","正在从主活动强制停止");
        	// connect to remote service
        	
        	if (remoteService == null) {
        		Log.w("ffmpeg4android","远程服务为空，绑定中...");
        		bindService();
        		
        	}
        	
        	if (remoteService != null) {
        		try {
        			Log.i("ffmpeg4android", "Setting Prefs.forceStopFlag to true");
        			// The flag is raised before fexit is called. The branch with no service resets
        			// it to false.
        			Prefs.forceStopFlag = true;
					remoteService.fexit();
				} catch (RemoteException e) {
					Log.i("ffmpeg4android", "DeadObject Exception after fexit()");
				}
        	} else {
        		Log.e("ffmpeg4android", "远程服务为空，无法强制停止");
        		Toast.makeText(this, "命令失败，稍等片刻，然后重试", Toast.LENGTH_LONG).show();
        		Prefs.forceStopFlag = false;
        	}
        	
        	
        	
        	break;    
            
        	
        	
		default:
			break;
		}
		
		return true;
	}

	
	
	/**
	 * A raw Class is used, so any activity class can be passed in. Both the wizard buttons and the
	 * show-logs menu item go through this method.
	 */
	private void startAct(Class act) {
		Intent intent = new Intent(this, act);
		Log.d("ffmpeg4android", "正开始操作:" + act);
		startActivity(intent);
		
	}

    
    /**
     * Once conn is set, later calls only show a toast.
     */
    protected void bindService() {
    	if (conn == null) {
    		// start a service
        	conn = new RemoteServiceConnection();
            Intent i = new Intent();
            // The service is found by explicit package and class name. BIND_AUTO_CREATE creates it
            // if it is not already running.
            i.setClassName("com.netcompss.ffwizard", "com.netcompss.ffwizard.FFMpegRemoteServiceBridge"); 
            bindService(i, conn, Context.BIND_AUTO_CREATE);
    		Log.d("ffmpeg4android", "Client bindService()");
    	} else {
    		Toast.makeText(this, "Client Cannot bind - service already bound", Toast.LENGTH_SHORT).show();
    	}
    }
    
    
    /**
     * The connection turns the raw binder into the bridge interface with Stub.asInterface and
     * stores it in the shared static field. A disconnect clears that field but leaves conn set.
     */
    public class RemoteServiceConnection implements ServiceConnection {
                   
        public void onServiceConnected(ComponentName className, IBinder boundService ) {
        	Log.d("ffmpeg4android", "From MainAct Client onServiceConnected()");
        	remoteService = IFfmpgefRemoteServiceBridge.Stub.asInterface(boundService);
        }
       
        public void onServiceDisconnected(ComponentName className) {
        	remoteService = null;
			Log.d("ffmpeg4android", "From MainAct onServiceDisconnected");
		}

    };
    
    
   
}
