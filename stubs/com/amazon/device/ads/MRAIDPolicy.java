// Stand-in for the Amazon Publisher Services SDK (com.amazon.android:aps-sdk): MRAID policies.
package com.amazon.device.ads;

public enum MRAIDPolicy { AUTO_DETECT, DFP, CUSTOM, NONE }
