/*
 * Sets up the process at startup: it records launch timing, starts the shared logging and
 * analytics libraries, routes both the game's and the Cocos2d-x helper's preferences through
 * ServicePreferencesHelper, and loads the native engine. Loading first tries System.loadLibrary
 * with the manifest's android.app.lib_name. It then tries a copy in the data dir's lib folder,
 * then the installed native library dir, then a copy extracted from the APK into a selflib folder,
 * stopping at the first success. onCreate sets the static mContext and instance that other classes
 * read, and registers callbacks that tie engine setup to AppActivity's lifecycle.
 */
package com.ixvotec.tile2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.alvolor.shared.core.KaAdvertisingId;
import com.alvolor.sharedlibs.MetricsConstants;
import com.alvolor.sharedlibs.core.EagerServerTimeHandler;
import com.alvolor.sharedlibs.core.Udid;
import com.alvolor.sharedlibs.core.UserDefaults;
import com.alvolor.sharedlibs.crashlogger.KaCrashLogger;
import com.alvolor.sharedlibs.kaAnalytics.KaAnalyticsManager;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;
import com.alvolor.sharedlibs.utils.KaObjectSerializer;
import com.ixvotec.game.GameSceneHolder;
import com.ixvotec.game.LanguageManager;
import com.ixvotec.game.MainSceneListener;
import com.ixvotec.system.SystemUtil;
import com.ixvotec.tile2.ui.ReportService;
import com.ixvotec.util.CNodeHandler;
import com.ixvotec.util.Helper;
import com.ixvotec.util.SharePreferenceHelper;
import com.ixvotec.util.WiredHeadStateReceiver;
import com.ixvotec.util.preferences.ServicePreferencesHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

import dev.norvanex.app.AppActivity;

public class GameApp extends Application{
	private static GameApp self;
	/**
	 * Launch time in wall-clock ms; onCreate fills it only while it is still 0, so an earlier
	 * value set through setAppStartTime is kept.
	 */
	public static long nBeginTime = 0;
	public static double nBeginTimeMillis =0;
	public static double fCummulativeStarTimeMillis = 0;
	/**
	 * Application context, null until onCreate; SystemUtil.isHasSim and StartService read it.
	 */
	public static Context mContext;
	/**
	 * Set once at the end of onCreate, unless it is already non-zero.
	 */
	public static long nAppInitEndTime = 0;
	public static long nActiveResumeEndTime = 0;
	/**
	 * Cache for getCpuName; it stays the initial empty string until a Hardware value is found.
	 */
	public static String strCpuName = "";
	/**
	 * True once any load path has succeeded; doLoadNativeLibraries returns at once when it is set,
	 * so the library is not loaded twice.
	 */
	public static boolean loadSo = false;
	public static boolean isQuickLoad = false;
	private static GameApp instance;

	/**
	 * Bound to the main looper, so post and postDelayed run their tasks on the UI thread whatever
	 * thread calls them.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installs the secondary dex files here, before onCreate, so classes in them can be loaded
		// during startup.
		MultiDex.install(this);
	}

	// 删除目录中旧的so文件
	private void deleteOldNativeLibs(File selfLibDir){
		// listFiles returns null when the path is not a readable directory.
		File[] files = selfLibDir.listFiles();
		if (files == null) {
			return;
		}
		for(File f: files) {
			// Removes every earlier extracted copy, since all their names end with the library
			// name; the random temp files end only in .so and are not matched.
			if(f.isFile() && f.getAbsolutePath().endsWith("libcocos2dcpp.so")){
				Log.d("nativelib", "deleting old so :" + f.getName());
				f.delete();
			}
		}
	}

	/**
	 * Returns the library copied out of the APK, or null. The file name is keyed by install:
	 * lastUpdateTime 5000 and versionCode 42 give selflib/5000_42_libcocos2dcpp.so, so an update
	 * yields a name not yet on disk.
	 */
	private File extractNativeLib(String sourceDir, long lastUpdateTime, int versionCode){
		Log.d("nativelib", "start extracting lib from apk");
		String selfLibDirStr = getFilesDir().getParentFile().getAbsolutePath() + "/selflib";
		String selfLibFileStr = selfLibDirStr + File.separator + lastUpdateTime+"_" + versionCode + "_" +"libcocos2dcpp.so";
		File selfLibFile = new File(selfLibFileStr);
		// A file under the current name exists only after a completed rename, so it is loaded
		// without extracting again.
		if(selfLibFile.exists()) {
			Log.d("nativelib", "lib " + selfLibFileStr + " exist load direct");
			return selfLibFile;
		}
		Log.d("nativelib", "lib " + selfLibFileStr + " not exist extracting from apk");

		File selfLibDir = new File(selfLibDirStr);
		if(!selfLibDir.exists()) {
			selfLibDir.mkdir();
		}
		if(!selfLibDir.exists()){
			Log.d("nativelib", "create dir: "+selfLibDir.getAbsolutePath()+" failed");
			return null;
		}
		// The current name was not found, so any match left here belongs to an older install.
		deleteOldNativeLibs(selfLibDir);
		// 先解压到临时文件,成功后再重命名
		Random random = new Random();
		random.nextInt();
		// Writing to a temp name keeps a partial copy from ever sitting under the final name,
		// which the existence check above would accept as complete.
		String targetTempFileStr = selfLibDirStr + File.separator + random.nextInt()+".so";
		File targetTempFile = new File(targetTempFileStr);

		boolean extractSuccess = false;
		FileOutputStream os = null;
		try (ZipFile apkFile = new ZipFile(sourceDir)) {
			ZipEntry zipEntry = null;
			// SUPPORTED_ABIS lists the device's ABIs in preference order, so the first one with an
			// entry in the APK is the best match.
			String[] supportABIs = Build.SUPPORTED_ABIS;
			for (String abi : supportABIs){
				if(abi == null || abi.isEmpty()) {
					continue;
				}
				String targetLibPathStr = "lib/" + abi + "/libcocos2dcpp.so";
				Log.d("nativelib", "Attempting to find entry: " + targetLibPathStr);
				zipEntry = apkFile.getEntry(targetLibPathStr);
				if (zipEntry != null){
					Log.d("nativelib", "Success! Found best match: " + targetLibPathStr);
					break;
				}
			}
			// 未找到匹配的abi时回退到armeabi-v7a
			if(zipEntry == null){
				zipEntry = apkFile.getEntry("lib/armeabi-v7a/libcocos2dcpp.so");
			}
			if(zipEntry != null){
				InputStream is = apkFile.getInputStream(zipEntry);
				os = new FileOutputStream(targetTempFile);
				// Copy the file contents
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) > 0) {
					os.write(buffer, 0, count);
				}
				extractSuccess = true;
				Log.d("nativelib", "extract success to " + targetTempFileStr);
			}
		} catch (IOException e) {
			Log.d("nativelib", e.toString());
			e.printStackTrace();
		}
		finally {
			if (os != null){
				try {
					os.close();
				} catch (IOException e){
					e.printStackTrace();
				}
			}
		}

		if(extractSuccess) {
			// The rename's return value is ignored; whether the final file exists decides success.
			targetTempFile.renameTo(selfLibFile);
			if(selfLibFile.exists()){
				return selfLibFile;
			}
			else {
				Log.d("nativelib", "rename failed");
			}
		}
		else {
			Log.d("nativelib", "extract lib failed");
		}

		return null;
	}

	/**
	 * Unlike the other two loaders, this one rethrows UnsatisfiedLinkError, so a failed link of
	 * the extracted copy propagates out of doLoadNativeLibraries.
	 */
	private boolean loadLibFromExtractedFile(ApplicationInfo ai, PackageInfo pi){
		if(ai != null && pi != null){
			try {
				File libFile = extractNativeLib(ai.sourceDir, pi.lastUpdateTime, pi.versionCode);
				if (libFile != null && libFile.exists()) {
					System.load(libFile.getAbsolutePath());
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				throw e;
			}

		}
		return false;
	}

	private boolean loadLibFromNativeDir(ApplicationInfo ai, PackageInfo pi){
		if(ai != null && pi != null){
			try {
				Log.d("nativelib", "source dir: " + ai.sourceDir);
				Log.d("nativelib", "native lib dir: " + ai.nativeLibraryDir);
				String libPath = ai.nativeLibraryDir + File.separator + "libcocos2dcpp.so";
				File file = new File(libPath);
				if (file.exists()) {
					System.load(libPath);
					return true;
				} else {
					Log.d("nativelib", libPath + " not exist");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private boolean loadLibFromDataDir(ApplicationInfo ai, PackageInfo pi){
		if(ai != null && pi != null){
			try {
				// The parent of the files dir is the app's data dir, so this path is <data
				// dir>/lib/libcocos2dcpp.so.
				String libPath = getFilesDir().getParentFile().getAbsolutePath() + "/lib/libcocos2dcpp.so";
				File file = new File(libPath);
				if (file.exists()) {
					System.load(libPath);
					return true;
				} else {
					Log.d("nativelib", libPath + " not exist");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void post(Runnable runnable){
		mainHandler.post(runnable);
	}

	public void postDelayed(Runnable runnable, long delayMillis){
		mainHandler.postDelayed(runnable, delayMillis);
	}

	/**
	 * Starts a service of this app; a start the system refuses (background limits) is logged.
	 */
	public static void StartService(Intent intent) {
		try {
			mContext.startService(intent);
		} catch (Exception e) {
			Log.e("GameApp", "Unable to start " + intent.getComponent(), e);
		}
	}

	public static GameApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		if(nBeginTime == 0){
			nBeginTime = System.currentTimeMillis();
			nBeginTimeMillis = nBeginTime;
			fCummulativeStarTimeMillis =0;
		}
		// Set before any initialization step, because later steps such as the
		// ServicePreferencesHelper constructors take mContext.
		GameApp.mContext = getApplicationContext();
		GameApp.instance = this;

		super.onCreate();

		initSharedLibs();
		// Must come before the LanguageManager call, which reads the saved language and country
		// through the SharePreferenceHelper that this step initializes.
		initPreferencesAndLoadLibs();
		LanguageManager.getInstance().init(this, SharePreferenceHelper.getString(SharePreferenceHelper.KEY_LANGUAGE_SELECTED, ""),
				SharePreferenceHelper.getString(SharePreferenceHelper.KEY_COUNTRY_SELECTED, ""));
		GameSceneHolder.getInstance().addGameSceneListener(new MainSceneListener());
		registerActivityLifecycleCallbacks(new GameActivityCallbacks());

		if(getAppInitEndTime() == 0)
			setAppInitEndTime(System.currentTimeMillis());

	}

	public static long getAppStartTime() {
		return nBeginTime;
	}

	public static void setAppStartTime(long newTime) {
		nBeginTime = newTime;
	}

	public static double getAppStartTimeMillis() {
		return nBeginTimeMillis;
	}

	public static void setAppStartTimeMillis(double newTimeMillis) {
		nBeginTimeMillis = newTimeMillis;
	}

	public static long getAppInitEndTime() {
		return nAppInitEndTime;
	}

	public static void setAppInitEndTime(long newTime) {
		GameApp.nAppInitEndTime = newTime;
	}

	public static long getActiveResumeEndTime() {
		return nActiveResumeEndTime;
	}

	public static void setActiveResumeEndTime(long nActiveResumeEndTime) {
		GameApp.nActiveResumeEndTime = nActiveResumeEndTime;
	}

	/**
	 * Sets going the shared libraries' stores and loggers that the older classes use.
	 */
	private void initSharedLibs(){
		UserDefaults.init(this);
		// Udid is initialized before the crash logger asks it for the device id below.
		Udid.init(this);
		KaErrorLog.getSharedInstance().setSerializer(KaObjectSerializer.getSharedInstance());
		KaErrorLog.getSharedInstance().setContext(this);
		KaCrashLogger.initialize(getMainLooper());
		KaCrashLogger.getSharedInstance().setSerializer(KaObjectSerializer.getSharedInstance());
		KaCrashLogger.getSharedInstance().setContext(this);
		KaCrashLogger.getSharedInstance().setDeviceId(Udid.getAndroidId());
		// Sent only after the logger has its serializer, context and device id.
		KaCrashLogger.getSharedInstance().sendQueuedLogs();
		EagerServerTimeHandler.init();
		// The shared analytics instance must be set before its networks are initialized and before
		// launch logging reads sharedInstance.
		KaAnalyticsManager.setSharedInstance(new KaAnalyticsManager(this));
		KaAnalyticsManager.sharedInstance().initializeKaAnalyticsNetworks();
	}

	private void initPreferencesAndLoadLibs(){
		SharePreferenceHelper.init(this, new ServicePreferencesHelper(mContext, SharePreferenceHelper.getPreferencesName()));
		Cocos2dxHelper.setSharedPreferenceImpl(new ServicePreferencesHelper(mContext, Cocos2dxHelper.getSharedPreferenceName()));
		doLoadNativeLibraries();
	}

	/**
	 * Loads the native libraries in this process before a component uses the engine, unless a
	 * load has already succeeded.
	 */
	public static void forceLoadNativeLibraries(){
		// Uses the instance set in onCreate; a call made before that throws NullPointerException.
		instance.doLoadNativeLibraries();
	}

	public void doLoadNativeLibraries(){
		if (loadSo){
			return;
		}

		ApplicationInfo ai = null;
		PackageInfo pi = null;
		try {
			// If either lookup throws, ai or pi stays null, and every fallback below then returns
			// false at once.
			ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);
			pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			//解析 AndroidManifest.xml文件metadata标签的android.app.lib_name的标签，获得库名字
			System.loadLibrary(ai.metaData.getString("android.app.lib_name"));
			loadSo = true;
		} catch (Exception e) {
			loadSo = false;
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			loadSo = false;
			e.printStackTrace();
		}

		if(!loadSo){
			String processName = SystemUtil.getProcessName(this);
			Log.d("nativelib", "======== auto load lib failed, try load custom at "+processName);
			if(loadLibFromDataDir(ai, pi)){
				loadSo = true;
			}else if(loadLibFromNativeDir(ai, pi)){
				loadSo = true;
			}else if(loadLibFromExtractedFile(ai, pi)){
				loadSo = true;
			}
		}
	}

	/**
	 * What the old game activity set up around the engine: the GL view and main-thread handler
	 * for results sent back to the engine, the headset receiver, the launch log, ReportService's
	 * start, and on each resume the engine tasks queued while the game was in the background and
	 * the server time, if it is not known yet.
	 */
	private static class GameActivityCallbacks implements ActivityLifecycleCallbacks {
		/**
		 * The headset receiver is registered on the application context once per process, so a
		 * recreated AppActivity does not register a second one.
		 */
		private boolean headsetReceiverRegistered;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			if (activity instanceof AppActivity) {
				// A new GL view is handed to Helper each time an AppActivity is created.
				Helper.initHandleAndGLSurfaceView(new Cocos2dxGLSurfaceView(activity));
				if (!headsetReceiverRegistered) {
					headsetReceiverRegistered = true;
					ContextCompat.registerReceiver(activity.getApplicationContext(), new WiredHeadStateReceiver(),
							new IntentFilter(Intent.ACTION_HEADSET_PLUG), ContextCompat.RECEIVER_NOT_EXPORTED);
				}
				// Computed here on the main thread from the launching intent, before the deferred
				// logging runs.
				MetricsConstants.LaunchType launchType = launchType(activity.getIntent());
				// Once the engine activity is the context (after its onCreate), off the main thread:
				// the advertising id blocks while it is looked up.
				instance.post(() -> new Thread(() -> KaAnalyticsManager.sharedInstance()
						.logLaunchGameWithAdId(launchType, KaAdvertisingId.getId())).start());
				StartService(new Intent(activity, ReportService.class)
						.putExtra(ReportService.COMMAND_START_REPORT_KEY, ReportService.COMMAND_START_REPORT_VALUE));
			}
		}

		/** As AppActivity tells the engine: a local notification's tap, a push's tap, else regular. */
		private static MetricsConstants.LaunchType launchType(Intent intent) {
			// Checked in order: an appLaunchType of "local_notification" wins even when a
			// google.message_id extra is also present, and an intent with neither is REGULAR.
			if ("local_notification".equals(intent.getStringExtra("appLaunchType"))) {
				return MetricsConstants.LaunchType.LOCAL_NOTIFICATION;
			}
			return intent.hasExtra("google.message_id") ? MetricsConstants.LaunchType.PUSH_NOTIFICATION : MetricsConstants.LaunchType.REGULAR;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (activity instanceof AppActivity) {
				CNodeHandler.execute();
				EagerServerTimeHandler.onResume();
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static String getCpuName()
	{
		// Compares references: the field starts as the same interned empty literal, so the file is
		// read on each call until a value has been cached.
		if ("" != strCpuName)
		{
			return strCpuName;
		}
		try
		{
			FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader br = new BufferedReader(fr, 8192);
			try
			{
				char[] buffer = new char[2048];
				// One read of up to 2048 chars; slots it does not fill stay NUL, and a Hardware
				// line past that point is not seen.
				br.read(buffer, 0, buffer.length);
				String temp =  new String(buffer);
				String strTag = "Hardware";
				int start = temp.indexOf(strTag);
				// indexOf gives -1 when the tag is absent, leaving the cache empty.
				if (0 < start)
				{
					// split string.
					String result = temp.substring(start);
					String [] array = result.split("\\s+");
					if (array.length > 2)
					{
						// Splitting on whitespace puts the value third: "Hardware : ABC 123"
						// becomes Hardware, :, ABC, 123, so ABC is cached.
						strCpuName = array[2];
					}
				}

			}finally
			{
				br.close();
			}
		}catch(IOException e)
		{

		}
		// On a read error, the cached or empty name is returned.
		return strCpuName;
	}

}
