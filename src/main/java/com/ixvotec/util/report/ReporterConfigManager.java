/*
 * Persists reporting state as typed preference entries through SharePreferenceHelper: a game flag,
 * a user ID, battery, reboot and debug-mode counts and serials, service timestamps and GPU
 * strings. Callers reach it through the lazily created singleton from getInstanse. Each
 * setter/getter pair reads and writes one key, so the instance itself holds no data. Getters
 * return 0, an empty string or false when nothing has been stored.
 */
package com.ixvotec.util.report;

import com.ixvotec.util.SharePreferenceHelper;

public class ReporterConfigManager
{
/**
 * These strings are the stored names of the values. Renaming one leaves data already saved under
 * the old name unreachable. Each key must be read with the same type it was written with.
 */
public static final String GAME_IS_ANTI =           "game_is_anti" ;
public static final String GAMEBOX_USER_DID =        "gamebox_user_did";
private static final String NTI_EAT_DEVICE_CHARGE_TIMES = "nti_eat_charge_times";
private static final String NTI_EAT_BATTERY_PERCENT_SERIAL     = "nti_eat_percent_serial";
private static final String NTI_EAT_BATTERY_VOLTAGE_SERIAL     = "nti_eat_voltage_serial";
private static final String NTI_EAT_DEVICE_REBOOT_TIMES = "nti_eat_device_reboot_times";
private static final String NTI_EAT_DEBUG_MODE_SERIAL  = "nti_eat_debug_mode_serial";
private static final String NTI_EAT_LAST_SRV_REPORT_TIME = "nti_eat_srv_report_time";
private static final String NTI_EAT_DEVICE_REBOOT_TIME = "nti_eat_reboot_time";
private static final String NTI_EAT_PERMANENT_SERVICE_START_TIME = "nti_eat_permanent_service_start_time";
private static final String CURRENT_BATTERY_PERCENTAGE  = "current_battery_percentage";
private static final String CURRENT_BATTERY_VOLTAGE  = "current_battery_voltage";
private static final String GPU_GL_RENDERER = "r_g_RENDERER";
private static final String GPU_GL_VENDOR = "r_g_vendo";
private static final String GPU_GL_VERSION = "r_g_versi";
//下次上报时间
private static final String REPORT_SERVICE = "report_service";



/**
 * Single shared instance, built on the first call to getInstanse.
 */
private static ReporterConfigManager mReporterConfigManager;
private ReporterConfigManager()
{
}

public static ReporterConfigManager getInstanse()
{
	// Double-checked: the first test skips the lock once the instance exists. The second test,
	// inside the lock, stops two threads that both saw null from each creating an instance.
	if (mReporterConfigManager == null)
	{
		synchronized (ReporterConfigManager.class)
		{
			if (mReporterConfigManager == null)
			{
				mReporterConfigManager = new ReporterConfigManager();
			}
		}
	}
	return mReporterConfigManager;
}

public void setGameIsAnti(boolean isAnti)
{
	SharePreferenceHelper.setBoolean(GAME_IS_ANTI, isAnti);
}
public boolean getGameIsAnti()
{
	return SharePreferenceHelper.getBoolean(GAME_IS_ANTI, false);
}

public void setGameboxUserDid(final String userDid) {
	SharePreferenceHelper.setString(GAMEBOX_USER_DID, userDid);
}

public String getGameboxUserDid() {
	return SharePreferenceHelper.getString(GAMEBOX_USER_DID, "");
}
//设备充电次数
public void setDeviceChargeTimes(int chargeTimes) {
	SharePreferenceHelper.setInt(NTI_EAT_DEVICE_CHARGE_TIMES, chargeTimes);
}

public int getDeviceChargeTimes() {
	return SharePreferenceHelper.getInt(NTI_EAT_DEVICE_CHARGE_TIMES, 0);
}
//电池电量选项值序列号
public void setBatteryPercentSerial(String batteryPercentSerial) {
	SharePreferenceHelper.setString(NTI_EAT_BATTERY_PERCENT_SERIAL, batteryPercentSerial);
}
public String getBatteryPercentSerial() {
	return SharePreferenceHelper.getString(NTI_EAT_BATTERY_PERCENT_SERIAL, "");
}

//电池电压选项值序列号
public void setBatteryVotageSerial(String batteryVoltageSerial) {
	SharePreferenceHelper.setString(NTI_EAT_BATTERY_VOLTAGE_SERIAL, batteryVoltageSerial);
}
public String getBatteryVotageSerial() {
	return SharePreferenceHelper.getString(NTI_EAT_BATTERY_VOLTAGE_SERIAL, "");
}
//重启次数
public void setDeviceRebootTimes(int rebootTimes) {
	SharePreferenceHelper.setInt(NTI_EAT_DEVICE_REBOOT_TIMES, rebootTimes);
}
public int getDeviceRebootTimes() {
	return SharePreferenceHelper.getInt(NTI_EAT_DEVICE_REBOOT_TIMES, 0);
}
//调试模式选项值序列号
public void setDebugModeSerial(String debugModeSerial) {
	SharePreferenceHelper.setString(NTI_EAT_DEBUG_MODE_SERIAL, debugModeSerial);
}
public String getDebugModeSerial() {
	return SharePreferenceHelper.getString(NTI_EAT_DEBUG_MODE_SERIAL, ""); 
}
//上次Srv上报成功时间
public void setLastNtiEatSrvReportTime(long lastSuccReportTime) {
	// Stored as a long. A returned 0 means no time has been saved yet.
	SharePreferenceHelper.setLong(NTI_EAT_LAST_SRV_REPORT_TIME, lastSuccReportTime);
}
public long getLastNtiEatSrvReportTime() {
	return SharePreferenceHelper.getLong(NTI_EAT_LAST_SRV_REPORT_TIME, 0);
}


//设备重启时间
public void setDeviceRebootTime(int rebootTime){
	// Stored as an int, unlike the long timestamps, so getDeviceRebootTime must read it with
	// getInt as well.
	SharePreferenceHelper.setInt(NTI_EAT_DEVICE_REBOOT_TIME, rebootTime);
}
public int getDeviceRebootTime(){
	return SharePreferenceHelper.getInt(NTI_EAT_DEVICE_REBOOT_TIME, 0);
}

//常驻服务启动时间
public void setPermanentServiceStartTime(long permanentServiceStartTime) {
	SharePreferenceHelper.setLong(NTI_EAT_PERMANENT_SERVICE_START_TIME, permanentServiceStartTime);
}

public long getPermanentServiceStartTime() {
	return SharePreferenceHelper.getLong(NTI_EAT_PERMANENT_SERVICE_START_TIME, 0);
}

//当前电量
public void setCurrentBatteryPercentage(int batteryPercentage) {
	SharePreferenceHelper.setInt(CURRENT_BATTERY_PERCENTAGE, batteryPercentage);
}

public int getCurrentBatteryPercentage() {
	return SharePreferenceHelper.getInt(CURRENT_BATTERY_PERCENTAGE, 0);
}

//当前电压
public void setCurrentBatteryVoltage(int voltage) {
	SharePreferenceHelper.setInt(CURRENT_BATTERY_VOLTAGE, voltage);
}

public int getCurrentBatteryVoltage() {
	return SharePreferenceHelper.getInt(CURRENT_BATTERY_VOLTAGE, 0);
}

/****************gpu相关数据 begin******************/
public void setGpuGlRenderer(final String glRenderer){
    // The three GPU strings are stored separately, and each reads back as an empty string until it
    // is set.
    SharePreferenceHelper.setString(GPU_GL_RENDERER, glRenderer);
}

public String getGpuGlRenderer() {
     return SharePreferenceHelper.getString(GPU_GL_RENDERER, "");
}

public void setGpuGlVendor(final String glVendor){
    SharePreferenceHelper.setString(GPU_GL_VENDOR, glVendor);
}

public String getGpuGlVendor() {
     return SharePreferenceHelper.getString(GPU_GL_VENDOR, "");
}

public void setGpuGlVersion(final String glVersion){
    SharePreferenceHelper.setString(GPU_GL_VERSION, glVersion);
}

public String getGpuGlVersion() {
     return SharePreferenceHelper.getString(GPU_GL_VERSION, "");
}

/*******************gpu相关数据 end********************/	

public void setSrvReportTime(long lReportTime)
{
    // Kept under its own key, separate from the last successful report time, and reads 0 until
    // first set.
    SharePreferenceHelper.setLong(REPORT_SERVICE, lReportTime);
}

public long getSrvReportTime()
{
    return SharePreferenceHelper.getLong(REPORT_SERVICE, 0);
}

}
