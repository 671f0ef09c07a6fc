/*
 * Plays a recorded track of sound cells by polling a Timer. initTrack parses the cells, and
 * playRecord starts from the beginning. playDueCells runs on the timer thread and fires every cell
 * whose time offset has passed; once all cells have played, the next tick restarts the track. A
 * cancelled Timer or TimerTask cannot be scheduled again, so stopRecord nulls both and ensureTimer
 * recreates them before every schedule.
 */
package com.ixvotec.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicTrackPlayMgr {
	private static volatile MusicTrackPlayMgr instance;

	private List<MusicCell> musicCells = new ArrayList<MusicCell>();

	private Timer timer;

	private TimerTask timerTask;

	private long startTimeMillis;

	private long periodMillis = 3;

	private int nextCellIndex = 0;

	private long elapsedMillis = 0;

	private void ensureTimer() {
		if (timer == null) {
			timer = new Timer();
		}

		if (timerTask == null) {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					playDueCells();
				}
			};
		}
	}

	private synchronized void playDueCells() {
		elapsedMillis = System.currentTimeMillis() - startTimeMillis;

		int size = musicCells.size();
		if (nextCellIndex < size) {
			// Cells must be sorted by ascending time. The loop stops at the first cell not yet
			// due, so a cell stored after a later one waits for it and then plays at once.
			while (nextCellIndex < size) {
				MusicCell cell = musicCells.get(nextCellIndex);
				if (elapsedMillis >= cell.time) {// play cell sound
					Log.d("shengming","android cell inst ="+cell.inst+" cell name ="+cell.key);
					NativeUtil.playSoundEffect(cell.inst, cell.key);
					++nextCellIndex;
				} else {
					break;
				}
			}
		} else {
			stopRecord();
			playRecord();
		}

	}

	public static MusicTrackPlayMgr getInstance() {
		if (instance == null) {
			synchronized (MusicTrackPlayMgr.class) {
				if (instance == null) {
					instance = new MusicTrackPlayMgr();
				}
			}
		}
		return instance;
	}

	public class MusicCell {
		public String inst;

		public String key;

		public int time;
	}

	/**
	 * Expects {"play_track":[[inst, key, timeMs], ...]}. An empty string keeps the current track,
	 * while a parse error keeps only the cells added before it.
	 */
	public synchronized void initTrack(String trackJson) {
		if (TextUtils.isEmpty(trackJson)) {
			return;
		}

		musicCells.clear();

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(trackJson);
			if (!jsonObject.isNull("play_track")) {
				JSONArray key = jsonObject.getJSONArray("play_track");
				if (key != null) {
					JSONArray value = null;
					for (int i = 0; i < key.length(); ++i) {
						value = key.getJSONArray(i);
						if (value != null) {
							MusicCell cell = new MusicCell();
							cell.inst = value.getString(0);
							cell.key = value.getString(1);
							cell.time = value.getInt(2);
							musicCells.add(cell);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onResume() {
		stopRecord();

		ensureTimer();

		// Backdates the start so the first tick continues from the saved offset. Paused at 5000
		// ms, start = now + 1000 - 5000, so at the tick one second later elapsed is 5000 again;
		// nextCellIndex is kept.
		startTimeMillis = System.currentTimeMillis() + 1000 - elapsedMillis;

		this.timer.schedule(this.timerTask, 1000, periodMillis);
	}

	public void playRecord() {
		stopRecord();

		ensureTimer();

		nextCellIndex = 0;
		elapsedMillis = 0;

		startTimeMillis = System.currentTimeMillis() + 1000;

		this.timer.schedule(this.timerTask, 1000, periodMillis);

	}

	public void stopRecord() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		if (this.timerTask != null) {
			this.timerTask.cancel();
			this.timerTask = null;
		}
	}
}
