/*
 * Hosts a WebViewLayout that shows the URL from the launch Intent, full screen unless the type is
 * 3, and keeps the latest accelerometer reading for it. StartWebViewActivity first stores language
 * text and the current diamond, coin and life counts in WebConfigManager, then launches with the
 * URL and type as extras. onCreate reads those extras, publishes a weak static reference to itself
 * and sets the h5 login preference. onDestroy undoes these, clears the web view and broadcasts
 * this process id to GameBroadcast. Pause and resume forward to the WebView and unregister or
 * register the sensor listener.
 */
package com.ixvotec.webview.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ixvotec.share.ShareHelper;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tile2.NullProvider;
import com.ixvotec.util.Commons;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.SharePreferenceHelper;
import com.ixvotec.util.preferences.CocosSharedPreferenceHelper;
import com.ixvotec.webview.broadcast.GameBroadcast;
import com.ixvotec.webview.ipc.data.WebConfigManager;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxHelper;

public class WebViewActivity extends Activity implements SensorEventListener {
	public static final String WEBVIEW_URL = "webview_url";
	public static final String WEBVIEW_TYPE = "webview_type";
	private String url;
	private int webViewType;
	private WebViewLayout layout;
	/**
	 * Weak, so the static field does not keep a destroyed activity alive; set in onCreate and
	 * cleared in onDestroy.
	 */
	public static WeakReference<WebViewActivity> sWebViewActivity = null;
	
	public static void StartWebViewActivity(Context context, String url, int type) {

		WebConfigManager.getInstanse(GameApp.mContext).setStringValue("sharepic_loading", NativeUtil
				.getLanguageTextByKey("sharepic_loading"));
		WebConfigManager.getInstanse(GameApp.mContext).setIntValue("diamond_count", NativeUtil.getDiamond(false));
		WebConfigManager.getInstanse(GameApp.mContext).setIntValue("coin_count", NativeUtil.getCurCoin(false));
		WebConfigManager.getInstanse(GameApp.mContext).setIntValue("life_count", NativeUtil.getCurHP(false));
		CocosSharedPreferenceHelper.getLevel();

		Intent i = new Intent(context, WebViewActivity.class);
		i.putExtra(WEBVIEW_URL, url);
		i.putExtra(WEBVIEW_TYPE, type);
		Commons.startActivity(context, i);
	}
	
	private void readIntentExtras(Intent intent) {
		url = intent.getStringExtra(WEBVIEW_URL);
		// A missing type becomes -1, which takes the full-screen branch in onCreate.
		webViewType = intent.getIntExtra(WEBVIEW_TYPE, -1);
	}

	//注册h5登录的回调
	public void registerLoginCallBack(){

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to ShareHelper so share flows started from this screen receive their
		// outcome.
		ShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * While true, onBackPressed ignores back presses entirely.
	 */
	private boolean loginClicked = false;
	public void setClickLogin(boolean clicked){
		loginClicked = clicked;
	}

	@Override
	public void onBackPressed() {
		if(loginClicked){
			return;
		}
		// The layout gets the first chance to handle back; the activity finishes only when the
		// layout returns false.
		if (layout != null && layout.onReturnKeyPressed()){
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		readIntentExtras(getIntent());
	    if (webViewType == 3) {
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    }
	    else {
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
		Cocos2dxHelper.initByService(this);
		sWebViewActivity = new WeakReference<WebViewActivity>(this);
		SharePreferenceHelper.setBoolean("key_h5_login", true);
		layout = new WebViewLayout(this, url, webViewType);
        setContentView(layout);
		// Paired with NullProvider.release in onDestroy.
		NullProvider.acquire(this);
		if(webViewType == 1){
			registerLoginCallBack();
		}
		// The sensor is looked up here but registered only in onResume, so readings arrive only
		// while the activity is in the foreground.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		sWebViewActivity = null;
		NullProvider.release(this);
		SharePreferenceHelper.setBoolean("key_h5_login", false);
		if (layout != null) {
			layout.clearWebView();
		}
		// Passes this process's pid through GameBroadcast.sendKillWebProcess after the web view
		// has been cleared.
		GameBroadcast.sendKillWebProcess(GameApp.mContext, android.os.Process.myPid());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// WebView.onPause is called by reflection; any exception, including one from a null
		// layout, is swallowed so pausing continues.
		final String WEBVIEW_CLASS_NAME = "android.webkit.WebView";
		try {
			final java.lang.Class<?> webViewClass = Class.forName(WEBVIEW_CLASS_NAME);

			final java.lang.reflect.Method onPauseMethod = webViewClass.getMethod("onPause");
			onPauseMethod.invoke(layout.getWebView());
		} catch (final Exception e) {

		}
		sensorManager.unregisterListener(this);
		// Cleared so getAccelerometorSensorEvent returns null while paused instead of an old
		// reading.
		accelerometerEvent = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		final String WEBVIEW_CLASS_NAME = "android.webkit.WebView";
		try {
			final java.lang.Class<?> webViewClass = Class.forName(WEBVIEW_CLASS_NAME);
			
			final java.lang.reflect.Method onResumeMethod = webViewClass.getMethod("onResume");
			onResumeMethod.invoke(layout.getWebView());
		} catch (final Exception e) {
			
		}
		sensorManager.registerListener(this, accelerometer , SensorManager.SENSOR_DELAY_NORMAL);
	}
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private SensorEvent accelerometerEvent;

	/**
	 * Returns the last event delivered, or null before the first reading and after onPause.
	 */
	public SensorEvent getAccelerometorSensorEvent() {
		return accelerometerEvent;
	}

	@Override
	public void onAccuracyChanged(Sensor paramSensor, int paramInt) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		accelerometerEvent = event;
	}
	
	public WebViewLayout getLayout() {
		return layout;
	}
}
