/*
 * Loads MP3 clips from the app assets under res/music into one SoundPool and plays them by a
 * "dir:name" key. initSounds resets the loaded flag and starts a background thread. That thread
 * loads either the named sounds or every file in each res/music subdirectory. Each queued load
 * puts its key in mLoadedSoundMap at once, and the pool's completion callback later counts success
 * or failure and marks ready samples in mSoundLoadStatus. The loader thread waits on this object's
 * monitor until loaded plus failed reaches the expected total, then reports the success count to
 * the listener.
 */
package com.ixvotec.webview.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class SoundManager {
	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static SoundManager sInstance = null;
	
	/**
	 * Set when loaded plus failed reaches mTotalSoundCount; guarded by this object's monitor,
	 * which waitForLoad waits on and the pool callback notifies.
	 */
	private boolean mLoaded = false;
	private SoundPool mSoundPool;
	private Timer mTimer;

	private long mStartTime;

	/**
	 * Maps a "dir:name" key to its pool sample id, filled as soon as SoundPool.load returns an id,
	 * before decoding has finished.
	 */
	private Map<String, Integer> mLoadedSoundMap = new ConcurrentHashMap<String, Integer>();
	/**
	 * Holds the sample ids the pool reported with status 0; isSoundLoaded needs an entry here, not
	 * just in mLoadedSoundMap.
	 */
	private Map<Integer, Boolean> mSoundLoadStatus = new ConcurrentHashMap<Integer, Boolean>();

	/**
	 * The expected number of outcomes. mLoadedCount counts status-0 callbacks, and mFailLoadCount
	 * counts failed callbacks, assets that could not be queued and malformed names, so their sum
	 * reaching this total ends the wait.
	 */
	private int mTotalSoundCount = 0;
	private int mLoadedCount = 0;
	private int mFailLoadCount = 0;
	
	public interface SoundLoadCompleteListener {
		void onSoundLoadCompleted(int soundCount);
	}
	
	private SoundManager() {
		
	}
	
	/**
	 * For example, dir "ui" and sound "click" give "ui:click", the same form loadSounds splits on
	 * ':'.
	 */
	public static String buildFullSoundName(String dirName, String soundName) {
		return dirName + ":" + soundName;
	}
	
	public static synchronized SoundManager getInstance() {
		if (sInstance == null) {
			sInstance = new SoundManager();
		}
		return sInstance;
	}

    /**
     * Must be called while holding this object's monitor. wait() releases it so the pool callback
     * can update the counters, and the loop re-checks mLoaded after each wakeup, so interrupts and
     * spurious wakeups just wait again.
     */
    private void waitForLoad() {
        while (!mLoaded) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    private void loadAllSounds(Context context, SoundLoadCompleteListener listener) {
    	if (mLoaded) {
    		return;
    	}
    	if (mSoundPool == null) {
			// Allows up to 200 simultaneous streams on the music stream; the completion listener
			// is installed only together with a new pool.
			mSoundPool = new SoundPool(200, AudioManager.STREAM_MUSIC, 0);
			mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					synchronized (SoundManager.this) {
						if (status == 0) {
							mSoundLoadStatus.put(sampleId, true);
							mLoadedCount++;
						} else {
							mFailLoadCount++;
						}
						// Uses >= because the loader thread and the callbacks both add to the same
						// sum.
						if ((mLoadedCount + mFailLoadCount) >= mTotalSoundCount) {
                            mLoaded = true;
                            SoundManager.this.notifyAll();
						}
					}
				}
			});
		}
		AssetManager mgr = context.getAssets();
		try {
			// The total counts listed entries, so an entry that cannot be queued must be counted
			// as a failure below, or the sum could never reach it.
			mTotalSoundCount = countSounds(mgr);
			mFailLoadCount = 0;
			mLoadedCount = 0;
			Log.d("mys", "Total sound count = " + mTotalSoundCount);
			String[] dirs = null;
			try {
				dirs = mgr.list("res/music");
			} catch (IOException e) {
				
			}
			if (dirs != null && dirs.length > 0) {
				for (String dir : dirs) {
					try {
						String dirPath = "res/music/" + dir;
						String[] list = mgr.list(dirPath);
						if (list != null && list.length >= 1) {
							for (String file : list) {
								// Listed entries already end in ".mp3". The map key is
								// "dir:entry" without that suffix.
								int soundId = loadSound(mgr, dirPath + "/" + file);
								// No callback will ever arrive for a -1 result, so counting it as
								// failed here keeps the completion sum reachable.
								if (soundId != -1) {
									mLoadedSoundMap.put(buildFullSoundName(dir, file.replace(".mp3", "")), soundId);
								} else {
									synchronized (this) {
										mFailLoadCount++;
									}
								}
							}
						}
					} catch (IOException e) {
						
					}
				}
			}

			// With no sample queued, no callback would wake the wait, so the wait and the listener
			// call are skipped.
			if (mLoadedSoundMap.size() > 0) {
				//wait for the sound pool to finish loading sounds asynchronously.
				synchronized (this) {
					// Needed when the last count came from this thread, such as a failed load
					// after the final callback; no callback would then set mLoaded or notify.
					if ((mLoadedCount + mFailLoadCount) >= mTotalSoundCount) {
						mLoaded = true;
					}
					waitForLoad();
					Log.d("mys", "load sound total time = " + (System.currentTimeMillis() - mStartTime));
					if (listener != null) {
						// Runs on the loader thread while still holding the monitor.
						listener.onSoundLoadCompleted(mLoadedCount);
					}
				}
			}
		} finally {
			// The AssetManager is the app's shared one: it stays open.
		}
    }

	/**
	 * Opens the asset as a file descriptor, queues it in the pool with priority 1 and closes the
	 * descriptor once load returns; any exception leaves the result at -1.
	 */
	private int loadSound(AssetManager mgr, String filePath) {
		int soundId = -1;
		try {
			AssetFileDescriptor afd = mgr.openFd(filePath);
			try {
				soundId = mSoundPool.load(afd, 1);
			} finally {
				afd.close();
			}
		} catch (Exception e) {
			
		}
		return soundId;
	}
    
    /**
     * Loads only the given "dir:name" keys, each from res/music/dir/name.mp3; an empty array or an
     * already loaded manager reports 0 to the listener at once.
     */
    private void loadSounds(Context context, String[] soundnames, SoundLoadCompleteListener listener) {
    	if ((soundnames == null || soundnames.length < 1 || mLoaded) && listener != null) {
    		int loadCount = 0;
    		listener.onSoundLoadCompleted(loadCount);
			return;
		}
		mTotalSoundCount = soundnames.length;
		mFailLoadCount = 0;
		mLoadedCount = 0;
		if (mSoundPool == null) {
			mSoundPool = new SoundPool(200, AudioManager.STREAM_MUSIC, 0);
			mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					synchronized (SoundManager.this) {
						if (status == 0) {
							mSoundLoadStatus.put(sampleId, true);
							mLoadedCount++;
						} else {
							mFailLoadCount++;
						}
						if ((mLoadedCount + mFailLoadCount) >= mTotalSoundCount) {
							mLoaded = true;
							SoundManager.this.notifyAll();
						}
					}
				}
			});
		}
		AssetManager mgr = context.getAssets();
		try {
			for (String name : soundnames) {
				// A name without ':' yields one item and counts as failed; only the first two
				// parts are used, so "a:b:c" loads res/music/a/b.mp3.
				String[] items = name.split(":");
				if (items == null || items.length < 2) {
					synchronized (this) {
						mFailLoadCount++;
					}
					continue;
				}
				String filePath = "res/music/" + items[0] + "/" + items[1] + ".mp3";
				int soundId = loadSound(mgr, filePath);
				Log.d("mys", "load " + filePath + ", soundId = " + soundId);
				if (soundId != -1) {
					// The key is stored exactly as passed, so later lookups must build the same
					// string with buildFullSoundName.
					mLoadedSoundMap.put(name, soundId);
				} else {
					synchronized (this) {
						mFailLoadCount++;
					}
				}
			}
			
			if (mLoadedSoundMap.size() > 0) {
				//wait for the sound pool to finish loading sounds asynchronously.
				synchronized (this) {
					if ((mLoadedCount + mFailLoadCount) >= mTotalSoundCount) {
						mLoaded = true;
					}
					waitForLoad();
					Log.d("mys", "load sound total time = " + (System.currentTimeMillis() - mStartTime));
					if (listener != null) {
						listener.onSoundLoadCompleted(mLoadedCount);
					}
				}
				
			}
		} finally {
			// The AssetManager is the app's shared one: it stays open.
		}
	}

	/**
	 * Sums the entry counts across the res/music subdirectories. An IOException on one directory
	 * stops the scan and returns the partial sum, and an unlistable or empty root gives 0.
	 */
	private int countSounds(AssetManager mgr) {
		try {
			int totalCount = 0;
			String[] dirs = mgr.list("res/music");
			if (dirs != null && dirs.length >= 1) {
				for (String dir : dirs) {
					try {
						String list[] = mgr.list("res/music/" + dir);
						if (list != null && list.length >= 1) {
							totalCount += list.length;
						}
					} catch (IOException e) {
						// keep the count gathered so far
						break;
					}
				}
				return totalCount;
			}
		} catch (IOException e) {
			
		}
		return 0;
	}

	/**
	 * Returns at once; loading and the listener call happen on a new thread. The Timer is created
	 * here, so playSound with a stop delay needs initSounds to have run first.
	 */
	public void initSounds(final Context context,
                           final String[] soundNames, final SoundLoadCompleteListener listener) {
		synchronized (this) {
			mLoaded = false;
		}
		if (mTimer == null) {
			mTimer = new Timer();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Read by both loaders to log the total load time.
				mStartTime = System.currentTimeMillis();
				if (soundNames != null && soundNames.length >= 1) {
					loadSounds(context, soundNames, listener);
				} else {
					loadAllSounds(context, listener);
				}
			}
		}).start();
	}

	/**
	 * Returns true only once the pool has reported the sample decoded with status 0; a key that is
	 * registered but still decoding gives false.
	 */
	public boolean isSoundLoaded(String dirName, String soundName) {
		String fullSoundName = buildFullSoundName(dirName, soundName);
		Integer soundIdRet = mLoadedSoundMap.get(fullSoundName);
		int soundId = -1;
		if (soundIdRet != null) {
			soundId = soundIdRet;
		}
		boolean loaded = false;
		if (soundId != -1) {
			Boolean loadStatus = mSoundLoadStatus.get(soundId);
			if (loadStatus != null) {
				loaded = loadStatus;
			}
		}
		return loaded;
	}

	/**
	 * Plays at equal left and right volume, priority 1, no loop and normal rate. A positive
	 * stopAfterMills schedules a stop of that stream on the shared Timer; for example, 500 stops
	 * it half a second later. Returns true when the pool gave a positive stream id; an unknown key
	 * returns false without playing.
	 */
	public boolean playSound(String dirName, String soundName, float volume, int stopAfterMills) {
		boolean ret = false;
		String fullSoundName = buildFullSoundName(dirName, soundName);
		Integer soundIdRet = mLoadedSoundMap.get(fullSoundName);
		if (soundIdRet != null) {
			int soundId = soundIdRet;
			final int streamId = mSoundPool.play(soundId, volume, volume, 1, 0, 1.0f);
			if (stopAfterMills > 0) {
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (mSoundPool != null) {
							mSoundPool.stop(streamId);
						}
					}
				}, stopAfterMills);
			}
            if (streamId > 0) {
                ret = true;
            }
		}
		return ret;
	}
}
