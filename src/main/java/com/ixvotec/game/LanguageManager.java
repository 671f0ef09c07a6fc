/*
 * Loads localized strings from a CSV asset into a map from tid to text for the current locale. The
 * constructor only reads a saved locale from preferences and loads nothing. init builds a locale
 * from its arguments or the device default and calls reload when nothing is loaded yet or the
 * locale differs. reload parses the CSV on a background thread while holding the instance monitor,
 * then sets loaded and wakes any waiters. getStringByTid blocks in waitForLoad until that
 * finishes, so before any reload it waits indefinitely.
 */
package com.ixvotec.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixvotec.util.SharePreferenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * 多国语管理类
 */
public class LanguageManager {
	private static LanguageManager instance = null;
	private Locale locale = null;
	/**
	 * Maps a TID cell to the text in the column chosen for the locale. It is cleared and refilled
	 * on each reload.
	 */
	private Map strings = null;
	/**
	 * Guarded by the instance monitor. It stays false from construction until a reload thread
	 * completes.
	 */
	private boolean loaded = false;

	private LanguageManager() {
		strings = new HashMap();
		loaded = false;
		String language = SharePreferenceHelper.getString("key_language_selected", "");
		String country = SharePreferenceHelper.getString("key_country_selected", "");
		if (TextUtils.isEmpty(language) && TextUtils.isEmpty(country)) {
			locale = Locale.getDefault();
		} else {
			locale = new Locale(language, country);
		}
	}

	/**
	 * Must be called while holding this object's monitor. wait releases the monitor so the loader
	 * thread can enter, and an interrupt is swallowed so the loop keeps waiting.
	 */
	private void waitForLoad() {
		while (!loaded) {
			try {
				this.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Turns a language and country into a CSV column header. Chinese splits by region: zh with HK
	 * gives TW, while zh with CN gives CN. pt maps to PO, and any unlisted language falls back to
	 * EN.
	 */
	private String toLanguageCode(String language, String country) {
		if ("en".equalsIgnoreCase(language)) {
			return "EN";
		}
		if ("zh".equalsIgnoreCase(language)) {
			if ("tw".equalsIgnoreCase(country) || "hk".equalsIgnoreCase(country) || "mo".equalsIgnoreCase(country)) {
				return "TW";
			} else {
				return "CN";
			}
		}
		if ("ar".equalsIgnoreCase(language)) {
			return "AR";
		}
		if ("de".equalsIgnoreCase(language)) {
			return "DE";
		}
		if ("fr".equalsIgnoreCase(language)) {
			return "FR";
		}
		if ("pt".equalsIgnoreCase(language)) {
			return "PO";
		}
		if ("es".equalsIgnoreCase(language)) {
			return "ES";
		}
		if ("ko".equalsIgnoreCase(language)) {
			return "KR";
		}
		if ("ja".equalsIgnoreCase(language)) {
			return "JP";
		}
		if ("ru".equalsIgnoreCase(language)) {
			return "RU";
		}
		if ("it".equalsIgnoreCase(language)) {
			return "IT";
		}
		if ("tr".equalsIgnoreCase(language)) {
			return "TR";
		}
		if ("in".equalsIgnoreCase(language)) {
			return "IN";
		}
		return "EN";
	}

	/**
	 * Returns the index of the first cell equal to value, or -1 when no cell matches.
	 */
	private int findColumn(CSVRecord record, String value) {
		int size = record.size();
		int i = 0;
		while (i < size) {
			if (TextUtils.equals(record.get(i), value))
				return i;
			++i;
		}
		return -1;
	}

	/**
	 * Only the flag reset and locale swap happen here under the lock. The loader thread then holds
	 * the same monitor for the whole clear-and-parse, so readers block until the map is complete.
	 */
	private void reload(final Context context, final Locale locale) {
		synchronized (this) {
			loaded = false;
			this.locale = locale;
		}
		new Thread(new Runnable() {
			public void run() {
				synchronized (LanguageManager.this) {
					strings.clear();
					loadCsv(context);
					// loaded becomes true even when opening or parsing failed, so waiters wake to
					// an empty or partial map.
					loaded = true;
					LanguageManager.this.notifyAll();
				}
			}
		}).start();
	}

	public static synchronized LanguageManager getInstance() {
		if (instance == null)
			instance = new LanguageManager();
		return instance;
	}

	/**
	 * Any IOException or RuntimeException while opening or reading the asset is logged and
	 * swallowed.
	 */
	private void loadCsv(Context context) {
		try {
			AssetManager assets = context.getAssets();
			if (assets == null) {
				return;
			}
			try (InputStream is = assets.open("res/DB/language.csv");
					CSVParser parser = new CSVParser(new InputStreamReader(is), CSVFormat.DEFAULT)) {
				parseRecords(parser);
			}
		} catch (IOException e) {
			Log.d("mys", e.toString());
		} catch (RuntimeException e) {
			Log.d("mys", e.toString());
		}
	}

	private void parseRecords(CSVParser parser) {
		int Tid = -1;
		int Lan = -1;
		Iterator itCSVRecords = parser.iterator();
		while (itCSVRecords.hasNext()) {
			CSVRecord record = (CSVRecord) itCSVRecords.next();
			// Record 1 is the header row and fixes both column indices; each later row adds one
			// entry. If either column is missing, parsing stops and the map stays empty. Example:
			// header TID,EN,CN with locale zh_CN gives Tid 0 and Lan 2. A row shorter than the
			// chosen column throws, and loadCsv catches it, keeping the rows already read.
			if (record.getRecordNumber() != 1L) {
				String Tid_s = record.get(Tid);
				String Lan_s = record.get(Lan);
				strings.put(Tid_s, Lan_s);
			} else {
				Tid = findColumn(record, "TID");
				if (Tid < 0) {
					return;
				}
				String country = toLanguageCode(locale.getLanguage(), locale.getCountry());
				Lan = findColumn(record, country);
				if (Lan < 0) {
					return;
				}
			}
		}
	}

	public Locale getCurrentLocale() {
		return locale;
	}

	// 获取多国语string
	public String getStringByTid(String tid) {
		synchronized (this) {
			waitForLoad();
			return (String) strings.get(tid);
		}
	}

	/**
	 * Null arguments are treated as empty, and when both are empty the device default locale is
	 * used.
	 */
	public void init(Context context, String language, String country) {
		if (language == null) {
			language = "";
		}
		if (country == null) {
			country = "";
		}
		Locale locale = null;
		if (TextUtils.isEmpty(language) && TextUtils.isEmpty(country)) {
			locale = Locale.getDefault();
		} else {
			locale = new Locale(language, country);
		}
		synchronized (this) {
			// Skips reloading only when a load has finished for an equal locale. A call made while
			// a load is still running starts another load, because loaded is still false.
			if (!loaded || !locale.equals(this.locale)) {
				reload(context, locale);
			}
		}
	}
}
