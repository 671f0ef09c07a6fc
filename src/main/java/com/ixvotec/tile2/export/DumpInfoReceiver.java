/*
 * Handles a private dump action by copying the app's data directory and a logcat snapshot to
 * "dumpfiles" under Env's external storage directory. onReceive checks the action, then calls
 * goAsync so that dumpInfo can run on a new thread. dumpInfo first empties the target folder, then
 * copies the tree recursively while skipping any entry named lib, and finally runs logcat into the
 * same folder. The helper methods do recursive delete and copy and swallow per-file failures.
 */
package com.ixvotec.tile2.export;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvotec.system.Env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DumpInfoReceiver extends BroadcastReceiver {

	private void dumpInfo(Context context) {
		// The parent of the files directory is the app's data directory, so the copy also takes in
		// sibling folders such as shared preferences.
		String pkg = context.getFilesDir().getParentFile().getAbsolutePath();
		String dumppath = Env.getExternalStorageDirectoryx(context) + "/dumpfiles";
		
		Log.d("dumpinfo", "dumpping " + pkg + " to " + dumppath);
		
		File dumpdir = new File(dumppath);
		// Removes files left by an earlier dump; if the folder does not exist yet, listFiles
		// returns null and nothing is deleted.
		deleteContents(dumpdir);
		copyDirectory(new File(pkg), dumpdir);
		
		try {
			
			// -d dumps the current buffer and exits instead of streaming, which is what lets
			// waitFor return; -f writes the output into the dump folder.
			String cmd = "logcat -v threadtime -d -f " + dumppath + "/logcat.txt";
			Process process = Runtime.getRuntime().exec(cmd);
			try {
				int exitV = process.waitFor();
				Log.d("dumpinfo", "get adb log finished at " + exitV);
			} finally {
				// Runs even if waitFor throws, so the child process is always destroyed.
				process.destroy();
			}
			
		} catch (Exception e) {
		}
	}
	
	private boolean isNotLibDir(String filename) {
		// Matched case-insensitively at every depth, so Lib or LIB is skipped as well.
		return !filename.equalsIgnoreCase("lib");
	}
	
	/**
	 * Depth first, so each subdirectory is emptied before File.delete, which removes only empty
	 * directories. It keeps going after a failure but returns false. The directory passed in is
	 * kept.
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
	            	Log.d("dumpinfo", "Failed to delete " + file);
	            	ret = false;
	            }
	        }
        }
        
        return ret;
    }
	
	/**
	 * mkdir creates only one level; that is enough because the walk creates each parent before its
	 * children. A file that fails to copy is left partial or empty, and the walk carries on.
	 */
	public void copyDirectory(File sourceLocation, File targetLocation) {
		if (sourceLocation.isDirectory()) { 
			if (!targetLocation.exists()) {
                targetLocation.mkdir();
             
            }
            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
            	if (isNotLibDir(children[i])) {
            		copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            	}
            }
        } else {
        	FileInputStream in = null;
        	FileOutputStream out = null;
        	try {
        		in = new FileInputStream(sourceLocation);
        		out = new FileOutputStream(targetLocation);
        		byte[] buf = new byte[1024];
        		int len = 0;
        		while ((len = in.read(buf)) > 0) {
        			out.write(buf, 0, len);
        		}
        	} catch (Exception e) {
        		
        	} finally {
        		try {
        			if (in != null) {
        				in.close();
        			}
        		} catch (Exception e) {
        		}
        		try {
	        		if (out != null) {
	        			out.close();
	        		}
        		} catch (Exception e) {
        		}
        	}
        }
    }
	
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		// Any other action is logged and ignored without starting the thread.
		if (!"com.ixvotec.tile2.export.dumpinfo".equals(action)) {
			Log.d("dumpinfo", "receive invalid action " + action);
			return;
		}
		
		// The copy and the wait for logcat run off the main thread; the broadcast ends when they do.
		final PendingResult result = goAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					dumpInfo(context);
				} finally {
					result.finish();
				}
			}
		}).start();
	}

}
