// Stand-in for the Amazon Publisher Services SDK (com.amazon.android:aps-sdk): a bid.
package com.amazon.device.ads;

public class DTBAdResponse {
}
