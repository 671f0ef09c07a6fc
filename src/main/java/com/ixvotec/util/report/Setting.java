/*
 * Compiled constants; CHANNEL seeds the channel file on first run.
 */
package com.ixvotec.util.report;

public class Setting {

	public final static int VERSION = 1 ;
	//渠道号
	public final static short CHANNEL = 10001 ;
}
