/*
 * Contract for reading cloud config by section and key with caller defaults, or as string lists,
 * plus refresh triggers. CloudConfigGetter implements it and also holds another implementation as
 * its IPC invoker.
 */
package com.ixvotec.cloud;

import android.content.Context;

import java.util.List;

public interface ICloudConfigGetter {
	public void refreshData(Context context, boolean fromUi);

	public void forceRefreshData(Context context);

	public boolean getBooleanValue(int function, String section, String key, boolean defValue);

	public int getIntValue(int function, String section, String key, int defValue);

	public long getLongValue(int function, String section, String key, long defValue);

	public double getDoubleValue(int function, String section, String key, double defValue);

	public String getStringValue(int function, String section, String key, String defValue);

	public String getData(int function, String section);

	public List<String> getDatas(int function, String section);
}
