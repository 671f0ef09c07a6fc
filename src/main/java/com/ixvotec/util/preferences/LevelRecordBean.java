/*
 * Plain holder for one level record, filled by CocosSharedPreferenceHelper.getLevel.
 */
package com.ixvotec.util.preferences;

/**  
 * 关卡解锁进度存储bean
 */
public class LevelRecordBean {
	public int mId;
	public int mMid;
	public int score;
	public int star;
	public int speed;
	public int unlockFlag;

}
