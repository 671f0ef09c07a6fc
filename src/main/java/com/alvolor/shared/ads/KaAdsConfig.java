/*
 * Holds ad loading settings as static fields with getters and setters, shared across the whole
 * process. Plain values are set one at a time. Post-bid settings for Int and RV arrive as
 * comma-separated strings, which setPostBidConfig parses into fixed five-slot arrays. Indexed
 * getters check the range and return the same defaults the arrays start with, so callers can probe
 * any index without an exception. Every field keeps its initial value until its setter runs.
 */
package com.alvolor.shared.ads;

public class KaAdsConfig
{
	private static boolean enableMultiInt;
	private static boolean enableMultiIntHigh;
	private static boolean enableMultiIntMid;
	private static boolean enableMultiIntLow;
	private static boolean enableMultiRV;
	private static boolean enableMultiRVHigh;
	private static boolean enableMultiRVMid;
	private static boolean enableMultiRVLow;
	private static boolean enableStaggeredInt;
	private static boolean enableStaggeredRV;
	private static float   requestIntTimeout = 5.0f;
	private static float   requestRVTimeout = 5.0f;
	private static String  roughFallbackInt = "";
	private static String  roughFallbackRV = "";
	private static boolean enablePreload;
	private static float   preloadTimeout = 5.0f;
	private static int     preloadNumInt = 2;
	private static int     preloadNumRV = 2;
	private static int     preloadNumLowEndInt = 2;
	private static int     preloadNumLowEndRV = 2;
	/**
	 * Default until setLowPreloadRAM runs. KaAdsManager.setConfig passes an int here, which widens
	 * to float.
	 */
	private static float   lowPreloadRAM = 2500;

	// Post Bid arrays — index 0 = PostBid 1st ... index 4 = PostBid 5th
	private static final int MAX_POSTBID = 5;

	/**
	 * Slot i holds post-bid step i+1. Enabled flags start false, and the starting margins of 1.3
	 * and tries of 1 match the fallbacks used by the parsers and the indexed getters.
	 */
	private static final boolean[] postBidIntEnabled     = new boolean[MAX_POSTBID];
	private static final float[]   postBidIntMargins     = {1.3f, 1.3f, 1.3f, 1.3f, 1.3f};
	private static final int[]     postBidIntMaxTries    = {1, 1, 1, 1, 1};
	private static final boolean[] postBidRvEnabled      = new boolean[MAX_POSTBID];
	private static final float[]   postBidRvMargins      = {1.3f, 1.3f, 1.3f, 1.3f, 1.3f};
	private static final int[]     postBidRvMaxTries     = {1, 1, 1, 1, 1};


	/**
	 * Writes one slot per token, up to MAX_POSTBID. Null input leaves every slot unchanged, slots
	 * past the last token keep their previous values, and tokens past the fifth are ignored. Only
	 * "1" or a case-insensitive "true" counts as enabled. Example: "1, yes,TRUE" gives true,
	 * false, true for slots 0 to 2 and leaves slots 3 and 4 as they were.
	 */
	private static void parseBooleanList(String values, boolean[] out) {
		if (values == null) return;
		String[] tokens = values.split(",");
		for (int i = 0; i < MAX_POSTBID && i < tokens.length; i++) {
			String t = tokens[i].trim();
			out[i] = "1".equals(t) || "true".equalsIgnoreCase(t);
		}
	}

	/**
	 * Follows the same token rules as parseBooleanList, except that a token that fails to parse,
	 * including an empty one, gets defaultVal. Example: "1.5,,x" sets slot 0 to 1.5 and slots 1
	 * and 2 to defaultVal.
	 */
	private static void parseFloatList(String values, float[] out, float defaultVal) {
		if (values == null) return;
		String[] tokens = values.split(",");
		for (int i = 0; i < MAX_POSTBID && i < tokens.length; i++) {
			try {
				out[i] = Float.parseFloat(tokens[i].trim());
			} catch (NumberFormatException e) {
				out[i] = defaultVal;
			}
		}
	}

	/**
	 * Integer counterpart of parseFloatList with the same fallback. Example: "2,3.5" sets slot 0
	 * to 2 and slot 1 to defaultVal, because "3.5" is not an int.
	 */
	private static void parseIntList(String values, int[] out, int defaultVal) {
		if (values == null) return;
		String[] tokens = values.split(",");
		for (int i = 0; i < MAX_POSTBID && i < tokens.length; i++) {
			try {
				out[i] = Integer.parseInt(tokens[i].trim());
			} catch (NumberFormatException e) {
				out[i] = defaultVal;
			}
		}
	}

	public static float getLowPreloadRAM() {
		return lowPreloadRAM;
	}

	/**
	 * An out-of-range index returns the 1.3 default instead of throwing; the other indexed getters
	 * below follow the same pattern with their own defaults.
	 */
	public static float getPostBidIntMargin(int index) {
		if (index >= 0 && index < MAX_POSTBID) return postBidIntMargins[index];
		return 1.3f;
	}

	public static int getPostBidIntMaxTries(int index) {
		if (index >= 0 && index < MAX_POSTBID) return postBidIntMaxTries[index];
		return 1;
	}

	public static float getPostBidRvMargin(int index) {
		if (index >= 0 && index < MAX_POSTBID) return postBidRvMargins[index];
		return 1.3f;
	}

	public static int getPostBidRvMaxTries(int index) {
		if (index >= 0 && index < MAX_POSTBID) return postBidRvMaxTries[index];
		return 1;
	}

	public static int getPreloadNumInt() { return preloadNumInt; }

	public static int getPreloadNumLowEndInt() {
		return preloadNumLowEndInt;
	}

	public static int getPreloadNumLowEndRV() {
		return preloadNumLowEndRV;
	}

	public static int getPreloadNumRV() {
		return preloadNumRV;
	}

	public static float getPreloadTimeout() { return preloadTimeout; }

	public static float getRequestIntTimeout() { return requestIntTimeout; }

	public static float getRequestRVTimeout() { return requestRVTimeout; }

	public static String getRoughFallbackInt() { return roughFallbackInt; }

	public static String getRoughFallbackRV() { return roughFallbackRV; }

	public static boolean isEnableMultiInt() { return enableMultiInt; }

	public static boolean isEnableMultiIntHigh() { return enableMultiIntHigh; }

	public static boolean isEnableMultiIntLow() { return enableMultiIntLow; }

	public static boolean isEnableMultiIntMid() { return enableMultiIntMid; }

	public static boolean isEnableMultiRV() { return enableMultiRV; }

	public static boolean isEnableMultiRVHigh() { return enableMultiRVHigh; }

	public static boolean isEnableMultiRVLow() { return enableMultiRVLow; }

	public static boolean isEnableMultiRVMid() { return enableMultiRVMid; }

	public static boolean isEnablePreload() { return enablePreload; }

	public static boolean isEnableStaggeredInt() { return enableStaggeredInt; }

	public static boolean isEnableStaggeredRV() { return enableStaggeredRV; }

	/**
	 * True only when every step from 0 through index is enabled. Example: flags true, true, false
	 * give true for index 1 and false for index 2, whatever the later slots hold. An out-of-range
	 * index gives false.
	 */
	public static boolean isPostBidIntChainEnabledUpTo(int index) {
		if (index < 0 || index >= MAX_POSTBID) return false;
		for (int i = 0; i <= index; i++) {
			if (!postBidIntEnabled[i]) return false;
		}
		return true;
	}

	/**
	 * Checks a single slot on its own, ignoring whether earlier steps are enabled.
	 */
	public static boolean isPostBidIntEnabled(int index) {
		if (index >= 0 && index < MAX_POSTBID) return postBidIntEnabled[index];
		return false;
	}

	public static boolean isPostBidRvChainEnabledUpTo(int index) {
		if (index < 0 || index >= MAX_POSTBID) return false;
		for (int i = 0; i <= index; i++) {
			if (!postBidRvEnabled[i]) return false;
		}
		return true;
	}

	public static boolean isPostBidRvEnabled(int index) {
		if (index >= 0 && index < MAX_POSTBID) return postBidRvEnabled[index];
		return false;
	}

	public static void setEnableMultiInt(boolean enable) {
		enableMultiInt = enable;
	}

	public static void setEnableMultiIntHigh(boolean enable) {
		enableMultiIntHigh = enable;
	}

	public static void setEnableMultiIntLow(boolean enable) {
		enableMultiIntLow = enable;
	}

	public static void setEnableMultiIntMid(boolean enable) {
		enableMultiIntMid = enable;
	}

	public static void setEnableMultiRV(boolean enable) {
		enableMultiRV = enable;
	}

	public static void setEnableMultiRVHigh(boolean enable) {
		enableMultiRVHigh = enable;
	}

	public static void setEnableMultiRVLow(boolean enable) {
		enableMultiRVLow = enable;
	}

	public static void setEnableMultiRVMid(boolean enable) {
		enableMultiRVMid = enable;
	}

	public static void setEnablePreload(boolean enable) {
		enablePreload = enable;
	}

	public static void setEnableStaggeredInt(boolean enable) {
		enableStaggeredInt = enable;
	}

	public static void setEnableStaggeredRV(boolean enable) {
		enableStaggeredRV = enable;
	}

	public static void setLowPreloadRAM(float lowMemoryRam) {
		lowPreloadRAM = lowMemoryRam;
	}

	/**
	 * Each of the six strings is parsed independently into its own array. A null for one string
	 * leaves that array as it was while the others are updated.
	 */
	public static void setPostBidConfig(String intEnabled, String intMargin, String intMaxTries,
	                                     String rvEnabled, String rvMargin, String rvMaxTries) {
		parseBooleanList(intEnabled, postBidIntEnabled);
		parseFloatList(intMargin, postBidIntMargins, 1.3f);
		parseIntList(intMaxTries, postBidIntMaxTries, 1);
		parseBooleanList(rvEnabled, postBidRvEnabled);
		parseFloatList(rvMargin, postBidRvMargins, 1.3f);
		parseIntList(rvMaxTries, postBidRvMaxTries, 1);
	}

	public static void setPreloadNumInt(int preloadNumIntParam) {
		preloadNumInt = preloadNumIntParam;
	}

	public static void setPreloadNumLowEndInt(int preloadNumLowEndIntParam) {
		preloadNumLowEndInt = preloadNumLowEndIntParam;
	}

	public static void setPreloadNumLowEndRV(int preloadNumLowEndRVParam) {
		preloadNumLowEndRV = preloadNumLowEndRVParam;
	}

	public static void setPreloadNumRV(int preloadNumRVParam) {
		preloadNumRV = preloadNumRVParam;
	}

	public static void setPreloadTimeout(float preloadTimeoutParam) {
		preloadTimeout = preloadTimeoutParam;
	}

	public static void setRequestIntTimeout(float requestIntTimeoutParam) {
		requestIntTimeout = requestIntTimeoutParam;
	}

	public static void setRequestRVTimeout(float requestRVTimeoutParam) {
		requestRVTimeout = requestRVTimeoutParam;
	}

	public static void setRoughFallbackInt(String roughFallbackIntParam) {
		roughFallbackInt = roughFallbackIntParam;
	}

	public static void setRoughFallbackRV(String roughFallbackRVParam) {
		roughFallbackRV = roughFallbackRVParam;
	}
}
