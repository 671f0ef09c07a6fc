/*
 * Declares JNI native entry points implemented outside Java, plus a check that treats the device
 * as low-memory when its total RAM in megabytes is below a configured threshold.
 */
package com.alvolor.shared.ads;

import android.content.Context;

import com.alvolor.shared.utils.RamHelper;

public class KaAdsUtil
{
	static public native void nativeOnAdHidden(boolean isInter);
	static public native void nativeOnInitialized();
	static public native void nativeOnRVLoaded();
	static public native void nativeResetIntTimer(boolean isRequestAd);
	static public native void nativeLogPhoenixEventByArray(String eventName, String[] arrayParams);

	public static boolean isMemoryBelowNormal(Context context) {

		// Integer division truncates, so 3,221,225,472 bytes gives 3072 MB.
		long totalRAM = RamHelper.getTotalRAM(context) / (1024 * 1024); // to MB
		return totalRAM < KaAdsConfig.getLowPreloadRAM();
	}
}
