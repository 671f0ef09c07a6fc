/*
 * Every method here has an empty body, so calling any of them does nothing.
 */
package com.ixvotec.util;

public class HelpchatterHelper {

	public static void tagPreviousPurchasesIfNeeded() {
	}

	public static void tagPurchased(String id, boolean allGotOne) {
	}

	public static void tagPurchased(String id) {
	}
	
	public static void updateVipStatus() {
	}
}
