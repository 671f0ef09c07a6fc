/*
 * Runnable that re-runs the owning manager's AppLovin initialization after a failed SDK init.
 */
package com.ixvotec.ad;

class ApplovinInitRetryTask implements Runnable {
	final ApplovinSdkInitListener listener;
	ApplovinInitRetryTask(ApplovinSdkInitListener listener){
		this.listener = listener;
	}
	@Override
	public void run() {
		listener.owner.InitializeApplovin(listener.activity);
	}
	
}
