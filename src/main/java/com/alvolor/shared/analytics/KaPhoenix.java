package com.alvolor.shared.analytics;

import android.app.Activity;
import android.util.Log;

import com.alvolor.shared.core.KaSystemInfo;
import com.alvolor.shared.error.KaError;
import com.alvolor.shared.notification.KaLocalNotification;
import com.alvolor.sharedlibs.core.Udid;
import com.alvolor.sharedlibs.core.UserDefaults;
import com.miterix.PhoenixCloud;
import com.miterix.PushDeliveryStyle;
import com.miterix.Schema;
import com.miterix.interfaces.PhoenixErrorListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Static wrapper around PhoenixCloud. setActivity() must be called before initialize().
 */
public class KaPhoenix {
	// Variables
	private static final PhoenixErrorListener errorListener = new ErrorListener();
	private static WeakReference activityRef = new WeakReference(null);

	// Methods

	/**
	 * Initializes the Phoenix SDK. Checks if a valid activity is set before proceeding.
	 */
	public static void initialize() {
		Activity activity = (Activity) activityRef.get();
		if (activity == null) {
			KaError.log("Phoenix initialization failed", "Activity weak reference is null");
			return;
		}

		// The listener and the push preference are set before the builder runs.
		PhoenixCloud.setErrorListener(errorListener);

		updatePushPreference();

		// The device id is Udid's ANDROID_ID, kept in UserDefaults, which nothing else starts.
		UserDefaults.init(activity.getApplication());
		Udid.init(activity.getApplication());

		PhoenixCloud.newBuilder()
		.setDebugMode(false)
		.setupStaticEvents(true)
		.overrideSchemaValue(Schema.Base.DEVICE_UUID, Udid.getAndroidId())
		.build(activity.getApplication(), KaSystemInfo.getPackageName(), "YOUR_PHOENIX_APP_KEY");

		Log.d(KaPhoenix.class.getSimpleName(), String.format("initialize: done. debug: %s", false));
	}

	/**
	 * Logs an event with the given name and parameters.
	 * Sets custom dimensions before logging.
	 * Nullifies empty parameter values.
	 *
	 * @param eventName         The name of the event.
	 * @param customDimensions  A map of custom dimensions.
	 * @param parameters        A map of event parameters.
	 */
	public static void logEvent(String eventName, HashMap<String, Object> customDimensions, HashMap<String, Object> parameters)
	{

		// Dimensions are set before the event is logged, so they are in place when it is sent.
		setCustomDimensions(customDimensions);

		// Empty values are sent as null
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			// Every value must be non-null, since toString() is called on it. Any value whose
			// string form is empty becomes null. The caller's map is changed in place.
			if (entry.getValue().toString().isEmpty()) {
				entry.setValue(null);
			}
		}

		PhoenixCloud.logEvent(eventName, parameters);

		Log.d(KaPhoenix.class.getSimpleName(), String.format("logEvent: %s, parameters: %s", eventName, parameters.size()));
	}

	/**
	 * Sets the activity for the KaPhoenix class.
	 * Stores the provided activity as a weak reference.
	 *
	 * @param activity The activity to be set.
	 */
	public static void setActivity(Activity activity) {
		activityRef = new WeakReference(activity);
	}

	/**
	 * Sets custom dimensions on the dimension management system with the provided key-value pairs.
	 * If the value for a key is empty, it will be set to null.
	 *
	 * @param customDimensions A map containing key-value pairs representing custom dimensions.
	 *                         Each key corresponds to a dimension to be set, and each value
	 *                         represents the value to be assigned to that dimension.
	 *                         Empty values will result in null being set for that dimension.
	 */
	public static void setCustomDimensions(HashMap<String, Object> customDimensions)
	{
		for (Map.Entry<String, Object> entry : customDimensions.entrySet()) {
			String key = entry.getKey();
			// Same empty-to-null rule as logEvent, but the caller's map is not modified here.
			Object value = entry.getValue().toString().isEmpty() ? null : entry.getValue();

			PhoenixCloud.setDimension(key, value);
		}
	}

	/**
	 * Updates the push notification preference based on the current authorization status
	 * and the Do Not Disturb (DND) status of the device.
	 */
	public static void updatePushPreference() {

		int authorizationStatus = KaLocalNotification.getAuthorizationStatus();
		boolean isDND = KaSystemInfo.isDND();

		// Only status 2 turns push on: quiet delivery when Do Not Disturb is on, prominent
		// delivery otherwise. Any other status disables push.
		if (authorizationStatus == 2 && isDND) {
			PhoenixCloud.notifyPushPreference(PushDeliveryStyle.PUSH_DELIVERY_STYLE_QUIETLY);
		} else if (authorizationStatus == 2) {
			PhoenixCloud.notifyPushPreference(PushDeliveryStyle.PUSH_DELIVERY_STYLE_PROMINENTLY);
		} else {
			PhoenixCloud.notifyPushPreference(PushDeliveryStyle.PUSH_DELIVERY_STYLE_DISABLED);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// PhoenixErrorListener
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static class ErrorListener implements PhoenixErrorListener {
		@Override
		public void onError(final String name, final String description, final Exception exception) {
			// exception may be null, in which case %s prints "null".
			final String desc = String.format("Error name: %s, description: %s, exception: %s", name, description, exception);
			KaError.log("Phoenix Error", desc);
		}
	}
}
