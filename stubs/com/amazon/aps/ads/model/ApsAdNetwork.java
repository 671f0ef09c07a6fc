// Stand-in for the Amazon Publisher Services SDK (com.amazon.android:aps-sdk): the mediation an APS bid goes to.
package com.amazon.aps.ads.model;

public enum ApsAdNetwork { GOOGLE_AD_MANAGER, MAX, ADMOB, UNITY_LEVELPLAY, OTHER }
