/*
 * A started service that builds a feedback report and uploads it. onStartCommand accepts the dump
 * action, or no action at all, and hands the intent to a new thread running reportLog. reportLog
 * fetches a logcat file through NativeUtil and zips it with crash, preference, config, log and ANR
 * paths. It then posts the zip and device fields through KHttpPoster and deletes the temporary
 * files. Last, it broadcasts a finish intent to the component named by the start intent's extras
 * and calls stopSelf. The copy, delete and toast helpers are independent of this path.
 */
package com.ixvotec.tile2.export;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.ixvotec.system.Env;
import com.ixvotec.util.NativeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DumpReportService extends Service {
	
    private final static String TAG = "DumpReportService";

	/**
	 * Synchronized on the service, so overlapping start requests produce their reports one after
	 * another; both would otherwise write the same fixed zip path.
	 */
	private synchronized void reportLog(Intent intent) {
		Log.d(TAG, "report start");
		File logcat = fetchLogcat();
		File zipfile = zipLogs(logcat);
		if (zipfile != null) {
			postReport(intent, zipfile);
			// The zip is deleted after the post whatever the server answered; the logcat file is
			// deleted below whether or not zipping worked.
			zipfile.delete();
		} else {
			Log.d(TAG, "zip file failed");
		}
		if (logcat != null) {
			logcat.delete();
		}
		
		// Sent even when zipping failed, so the caller hears that the run ended either way.
		sendFinishBroadcast(intent);

		Log.d(TAG, "report finished stopping self");
		// stopSelf() is called without a start id, so it asks the whole service to stop after each
		// report.
		stopSelf();
	}
	
	private void startReportThread(final Intent intent) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				reportLog(intent);
			}
		}).start();
	}
	
	private boolean isNotLibDir(String filename) {
		return !filename.equalsIgnoreCase("lib");
	}
	
	/**
	 * Same rule as a depth-first delete: directories are emptied before being deleted, failures
	 * are logged and turn the result false, and the top directory stays.
	 */
	public static boolean deleteContents(File dir) {
        boolean ret = true;
        File[] files = dir.listFiles();
        
        if (files != null) {
	        for (File file : files) {
	            if (file.isDirectory()) {
	                ret &= deleteContents(file);
	            }
	            if (!file.delete()) {
	            	Log.d(TAG, "Failed to delete " + file);
	            	ret = false;
	            }
	        }
        }
        
        return ret;
    }
	
	/**
	 * pkg is the app data directory. Only regular files directly inside its files folder that
	 * isLogFile accepts are added; subfolders are not searched.
	 */
	private void collectLogFiles(String pkg, ArrayList<String> loglist) {
		File dir = new File(pkg, "files");
		if (dir.exists() && dir.isDirectory()) {
			for (File child : dir.listFiles()) {
				if (child.isFile() && isLogFile(child.getName())) {
					loglist.add(child.getAbsolutePath());
				}
			}
		}
	}

	private File fetchLogcat() {
		return NativeUtil.getLogcat(this);
	}
	
	private boolean isLogFile(String filename) {
		// Suffix matching is case-sensitive, so NOTES.TXT is not collected.
		if (filename.endsWith(".txt")) {
			return true;
		}
		
		if (filename.endsWith(".bak")) {
			return true;
		}
			
		return false;
	}

	private void postReport(Intent intent, File zipfile) {

		HashMap<String, String> para = new HashMap<String, String>();
        para.put("app_id", "xxx"); // 软件ID
        para.put("chanel", "0");	// 渠道ID
        para.put("type", "feedback"); //类型
        para.put("model", android.os.Build.MODEL);// 手机型号
        para.put("sysversion", "android_" + android.os.Build.VERSION.SDK_INT);// 系统版本
        para.put("uuid", NativeUtil.getAndroidId());// 手机标识
        para.put("version", NativeUtil.getVersionCode());// 软件版本
        para.put("syslang", NativeUtil.getLanguageCode());// 语言
        // A start intent without a content extra puts null into this field.
        para.put("content", intent.getStringExtra( "content" ));// 问题描述
        para.put("havelog", "yes");// 是否带log
        para.put("auto_category", "307"); //应用分类

		// Setting the system property dumpReport.url overrides the default endpoint.
		String url = System.getProperty("dumpReport.url", "http://xxx/report"); // httpUrl
		FormFile file = new FormFile();
		file.setFile(zipfile);
		// The zip travels as the single multipart part named log, alongside the fields in para.
		file.setFormName("log");
		FormFile[] others = new FormFile[1];
		others[0] = file;
		 // The response is only logged; it has no effect on the cleanup and finish steps that
		 // follow.
		 String res = KHttpPoster.post(url, para, others);
		 Log.d( TAG, "post server res: " + res );
	}

	private void sendFinishBroadcast(Intent intent) {
		// All three values come from the start intent: the class and package fix the explicit
		// target, and finish_act becomes the broadcast action.
		String finishpkg = intent.getStringExtra( "finish_pkg" );
		String finishcls = intent.getStringExtra( "finish_cls" );
		String finishact = intent.getStringExtra( "finish_act" );

		Intent bintent = new Intent();
		bintent.setClassName( finishpkg, finishcls );
		bintent.setAction( finishact );
		sendBroadcast( bintent );
	}

	private File zipLogs(File logcat) {
		String externalDir = Env.getExternalStorageDirectoryx(this);
		// The name is fixed, so each report overwrites the previous archive at this path.
		String zipfilename = externalDir + "/1234556.log.zip";
		String pkg = getFilesDir().getParentFile().getAbsolutePath();
        ArrayList<String> flist = new ArrayList<String>();
        // The list mixes directories and single files, and all of it goes to compressedFile.
        flist.add( externalDir + File.separator + "ccrash" );
        if (logcat != null) {
        	flist.add( logcat.getAbsolutePath() );
        }
        flist.add( pkg + "/shared_prefs" );
        flist.add( pkg + "/app_deep_cloud_config" );
        collectLogFiles(pkg, flist);
        
        // Added only when exists() reports true for this process.
        File anrdir = new File("/data/anr");
        if (anrdir.exists()) {
        	flist.add(anrdir.getAbsolutePath()); //	ANR目录
        }
         
        //压缩：zipfilename为压缩包路径，flist为需要压缩的文件列表
        CompressedFileUtil cfu=new CompressedFileUtil();
        boolean zip = cfu.compressedFile( flist, zipfilename);
        // A true result still needs the file to exist on disk before it is returned; otherwise
        // null makes reportLog skip the upload.
        if (zip) {
        	File f = new File(zipfilename);
        	if (f.exists()) {
        		Log.d(TAG, "compress files success");
        		return f;
        	}
        } else {
        	Log.d(TAG, "compress files failed");
        }
        
        return null;
	}
	
	/**
	 * Mirrors sourceLocation into targetLocation, skipping lib entries at every depth and copying
	 * files in 1 KB chunks. Errors on one file are swallowed, and the walk moves on.
	 */
	public void copyDirectory(File sourceLocation , File targetLocation)
	{
	    
	    if (sourceLocation.isDirectory())
	    {
	        if (!targetLocation.exists())
	        {
	            targetLocation.mkdir();
	        }
	         
	        String[] children = sourceLocation.list();
	        for (int i=0; i<children.length; i++)
	        {
	            if( isNotLibDir(children[i]) )
	            {
	            	copyDirectory(new File(sourceLocation, children[i]),
		                    new File(targetLocation, children[i]));
	            }
	        }
	    }
	    else
	    {
	    	
	        FileInputStream in = null;
	        FileOutputStream out = null;
	        try
	        {
		        in = new FileInputStream(sourceLocation);
		        out = new FileOutputStream(targetLocation);
		         
		        // Copy the bits from instream to outstream
		        byte[] buf = new byte[1024];
		        int len = 0;
		        while ((len = in.read(buf)) > 0) {
		            out.write(buf, 0, len);
		        }
	        }
	        catch(Exception e){
	        }
	        finally
	        {
	            try{
	                if (in != null) {
	                    in.close();
	                }
	            }
	            catch(Exception e){}
	            
	            try{
	                if (out != null) {
	                    out.close();
	                }
	            }
	            catch(Exception e){}
	        }
	    }
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only: binding is refused by returning no interface.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "DumpInfoReceiver recived action");
        
        if (intent != null) {
        	String action = intent.getAction();
	        // A start intent with no action is treated like the dump action; a null intent starts
	        // nothing.
	        if (action == null || "com.ixvotec.tile2.export.dumpinfo".equals(action)) {
	        	startReportThread(intent);
	        } else {
	        	Log.d(TAG, "receive invalid action " + action);
	        }
        }

		// The Service default is returned, so restart behaviour is left to the framework.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Toast needs a thread with a looper, such as the main thread.
	 */
	public void toastTip(String text) {
		Context context = this;
		Toast.makeText( context, text, Toast.LENGTH_SHORT).show();
	}
}
