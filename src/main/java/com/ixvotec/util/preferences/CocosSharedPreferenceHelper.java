/*
 * Reads and writes keys in the key-value store shared with the Cocos2d-x side through
 * Cocos2dxHelper, so key names here must match those the game code uses. Most methods are plain
 * get/set pairs on one key. getLevel unpacks one delimited string into LevelRecordBean objects.
 * The recommend-song show time is stored as a single "id|time" string, so only the most recent id
 * is kept.
 */
package com.ixvotec.util.preferences;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * 与Cocos端共用的SharedPreferences进行读写操作的类
 */
public class CocosSharedPreferenceHelper {

	/**
	 * Compares the calendar day in the device's default time zone, ignoring the hour: two times on
	 * the same year, month and day give true even if they are hours apart.
	 */
	private static boolean isSameDay(long t) {
		Calendar nowC = Calendar.getInstance();
		Calendar timeC = Calendar.getInstance();
		timeC.setTimeInMillis(t);
		nowC.setTimeInMillis(System.currentTimeMillis());
		return timeC.get(Calendar.YEAR) == nowC.get(Calendar.YEAR)
				&& timeC.get(Calendar.MONTH) == nowC.get(Calendar.MONTH)
				&& timeC.get(Calendar.DAY_OF_MONTH) == nowC.get(Calendar.DAY_OF_MONTH);
	}

	public static long getLastEnterGameTime() {
		return Cocos2dxHelper.getLongForKey("last_enter_game_time", -1L);
	}

	public static long getLastExitGameTime() {
		return Cocos2dxHelper.getLongForKey("last_exit_game_time", -1L);
	}

	/**
	 * Records are separated by '*' and fields by '@', as six integers in the order mId, mMid,
	 * score, star, speed, unlockFlag; for example "3@1@900@2@5@1" yields one bean. Returns null
	 * when the key is missing or empty, otherwise a list that may be empty.
	 */
	public static ArrayList<LevelRecordBean> getLevel() {
		long t1 = System.currentTimeMillis();
		String str = Cocos2dxHelper.getStringForKey("LevelRecord", "");
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		// split takes a regular expression, so '*' must be escaped.
		final String[] strs = str.split("\\*");
		final ArrayList<LevelRecordBean> list = new ArrayList<LevelRecordBean>();
		if (strs != null && strs.length > 0) {
			for (String string : strs) {
				LevelRecordBean bean = new LevelRecordBean();
				String[] records = string.split("@");
				// A record with fewer than six fields, or with any non-integer field, is skipped
				// without error; fields beyond the sixth are ignored.
				if (records.length >= 6) {
					try {
						bean.mId = Integer.valueOf(records[0]);
						bean.mMid = Integer.valueOf(records[1]);
						bean.score = Integer.valueOf(records[2]);
						bean.star = Integer.valueOf(records[3]);
						bean.speed = Integer.valueOf(records[4]);
						bean.unlockFlag = Integer.valueOf(records[5]);
						list.add(bean);
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		long t2 = System.currentTimeMillis();
		" over : ".concat(String.valueOf(t2 - t1));
		return list;
	}


	/**
	 * Returns null when no record was stored for this id.
	 */
	public static String getNotificationRemoveRecord(int id) {
		return Cocos2dxHelper.getStringForKey("notification_" + id + "_remove_record", null);
	}

	public static int getPlayCount() {
		return Cocos2dxHelper.getIntegerForKey("play_once_count", 0);
	}

	public static int getPlayMidIdCount() {
		return Cocos2dxHelper.getIntegerForKey("play_mid_id_count", 0);
	}

	/**
	 * For a stored value "7|12345", id 7 returns 12345 and any other id returns -1. A missing or
	 * malformed value, or a parse failure (which is logged), also gives -1.
	 */
	public static long getRecommendSongNotificationShowTime(int id) {
		String recommend_song_notification_show_time =
				Cocos2dxHelper.getStringForKey("recommend_song_notification_show_time", "");
		if (TextUtils.isEmpty(recommend_song_notification_show_time)) {
			return -1;
		}
		try {
			// The pipe is escaped because split treats its argument as a regular expression.
			String[] strs = recommend_song_notification_show_time.split("\\|");
			if (strs == null || strs.length < 2) {
				return -1;
			}
			int cacheId = Integer.parseInt(strs[0]);
			long cacheTime = Long.parseLong(strs[1]);
			return cacheId == id ? cacheTime : -1;
		} catch (Exception e) {
			Log.d("mys", e.toString());
		}
		return -1;
	}

	public static int getUserLevel() {
		return Cocos2dxHelper.getIntegerForKey("UserLevel", 1);
	}

	/**
	 * InstallTime is stored in seconds as an int. Defaulting it to the current time means a
	 * missing key counts as a new player.
	 */
	public static boolean isNewPlayer() {
		int installTime =
				Cocos2dxHelper.getIntegerForKey("InstallTime", (int) (System.currentTimeMillis() / 1000l));
		// Multiplying by a long literal promotes the product to long before it can overflow int.
		long installtime = installTime * 1000l;
		return isSameDay(installtime);
	}

	public static void setLastEnterGameTime(long lastEnterGameTime) {
		Cocos2dxHelper.setLongForKey("last_enter_game_time", lastEnterGameTime);
	}

	public static void setLastExitGameTime(long lastExitGameTime) {
		Cocos2dxHelper.setLongForKey("last_exit_game_time", lastExitGameTime);
	}

	public static void setNotificationRemoveRecord(int id, String value) {
		Cocos2dxHelper.setStringForKey("notification_" + id + "_remove_record", value);
	}

	/**
	 * Overwrites the single shared entry, replacing whatever id was stored before.
	 */
	public static void setRecommendSongNotificationShowTime(int id, long time) {
		Cocos2dxHelper.setStringForKey("recommend_song_notification_show_time", id + "|" + time);
	}
}
