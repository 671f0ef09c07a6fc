/*
 * Serves cloud config values to every process and routes refresh requests. Each getter re-reads
 * the JSON file CONFIG_FILE from app files, picks a top-level section and returns a typed value or
 * a string list, falling back to the caller's default. In the service process, refresh calls run
 * CloudConfigUpdater directly. Elsewhere they are posted to a main-looper handler that hands them
 * to the IPC invoker with a null context. The updater writes the file and sets mCloudVersion after
 * each successful pull.
 */
package com.ixvotec.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ixvotec.cloud.ipc.CloudCfgGetterIPCInvoker;
import com.ixvotec.system.RuntimeCheck;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tile2.ui.ReportService;
import com.ixvotec.util.NativeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudConfigGetter implements ICloudConfigGetter {
	private static final int REFRESH_DATA = 1;
	private static final int FORCE_REFRESH_DATA = 2;

	private static volatile CloudConfigGetter sInstance;
	/** The pulled config (app files), which every process reads: sections of keys or of data lists. */
	static final String CONFIG_FILE = "cloud_config.json";

	private ICloudConfigGetter mIpcInvoker;
	/**
	 * Set by CloudConfigUpdater from section_version after a pull; a missing version field stores
	 * "", which getCloudVersion reports as "unknow".
	 */
	private String mCloudVersion = "unknow";
	
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_DATA:
				boolean fromUi = msg.arg1 > 0;
				mIpcInvoker.refreshData(null, fromUi);
				break;
			case FORCE_REFRESH_DATA:
				mIpcInvoker.forceRefreshData(null);
				break;
			default:
				break;
			}
		}
	};

	private CloudConfigGetter() {
		mIpcInvoker = new CloudCfgGetterIPCInvoker();
	}

	public static CloudConfigGetter getInstance() {
		if (sInstance == null) {
			synchronized (CloudConfigGetter.class) {
				if (sInstance == null) {
					sInstance = new CloudConfigGetter();
				}
			}
		}
		return sInstance;
	}

	@Override
	public synchronized void refreshData(Context context, boolean fromUi) {
		if (context == null) {
			context = GameApp.mContext;
		}
		if (RuntimeCheck.IsServiceProcess()) {
			if(fromUi){
				// 更新云控时，清除数据层周期拉取云控数据、无网络拉取数据的定时任务
				ReportService.clearPendingCloudCfgUpdateTask(context);
			}
			
			CloudConfigUpdater.getInstance(context).execute(fromUi);
		} else {
			Message.obtain(mHandler, REFRESH_DATA, fromUi ? 1 : 0, -1)
					.sendToTarget();
		}
	}

	@Override
	public synchronized void forceRefreshData(Context context) {
		if (context == null) {
			context = GameApp.mContext;
		}
		if (RuntimeCheck.IsServiceProcess()) {
			// 更新云控时，清除数据层周期拉取云控数据、无网络拉取数据的定时任务
			ReportService.clearPendingCloudCfgUpdateTask(context);
			CloudConfigUpdater.getInstance(context).forceExecute();
		} else {
			Message.obtain(mHandler, FORCE_REFRESH_DATA).sendToTarget();
		}
	}

	/**
	 * Reads and parses the whole file on every call, so a new pull is seen at once. Returns null
	 * when the text is empty, reading or parsing throws, or the section is absent; e.g. for
	 * {"section_common":{"a":1}}, "section_common" yields the object and "section_ad" yields null.
	 */
	private Object getSection(String section) {
		try {
			String config = NativeUtil.readFile(new File(GameApp.mContext.getFilesDir(), CONFIG_FILE).getPath());
			return TextUtils.isEmpty(config) ? null : new JSONObject(config).opt(section);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A missing section, or one holding a list, becomes an empty object, so every typed getter
	 * then returns its default.
	 */
	private JSONObject getKeys(String section) {
		Object keys = getSection(section);
		return keys instanceof JSONObject ? (JSONObject) keys : new JSONObject();
	}

	@Override
	public synchronized boolean getBooleanValue(int function, String section,
			String key, boolean defValue) {
		return getKeys(section).optBoolean(key, defValue);
	}

	@Override
	public synchronized int getIntValue(int function, String section,
			String key, int defValue) {
		// optInt also converts numbers and numeric strings, truncating fractions: 2.9 or "2.9"
		// gives 2.
		return getKeys(section).optInt(key, defValue);
	}

	@Override
	public synchronized long getLongValue(int function, String section,
			String key, long defValue) {
		return getKeys(section).optLong(key, defValue);
	}

	@Override
	public synchronized double getDoubleValue(int function, String section,
			String key, double defValue) {
		return getKeys(section).optDouble(key, defValue);
	}

	@Override
	public synchronized String getStringValue(int function, String section,
			String key, String defValue) {
		// Non-string values come back as text, e.g. 5 gives "5"; the default is used only when the
		// key is absent.
		return getKeys(section).optString(key, defValue);
	}

	@Override
	public synchronized String getData(int function, String section) {
		List<String> datas = getDatas(function, section);
		return datas.isEmpty() ? null : datas.get(0);
	}

	@Override
	public synchronized List<String> getDatas(int function, String section) {
		List<String> datas = new ArrayList<String>();
		Object list = getSection(section);
		// The instanceof test in the loop condition makes a missing or non-list section yield an
		// empty list. optString turns each non-string entry into text, so ["a",{"x":1}] gives "a"
		// and "{"x":1}".
		for (int i = 0; list instanceof JSONArray && i < ((JSONArray) list).length(); i++) {
			datas.add(((JSONArray) list).optString(i));
		}
		return datas;
	}	
	

	public String getCloudVersion() {
		return TextUtils.isEmpty(mCloudVersion) ? "unknow" : mCloudVersion;
	}

	public void setCloudVersion(String value) {
		mCloudVersion = value;
	}	
}
