/*
 * Client-side calls pack each config request into a ContentValues with a numeric function type
 * under func_type and positional arguments under arg1 to arg4, then send it through
 * IpcProvider.invoke with this invoker. In the serving process, the nested IpcProviderHandler
 * reads the same keys, calls the CloudConfigGetter singleton and returns the answer as one String.
 * The typed getters parse that string back, and fall back to the caller's default when it is null
 * or empty. A list travels as a single string joined with "**" and is split back on the client.
 * The type codes and argument order are shared by both sides, so any change must be made in both
 * the invoker and the handler.
 */
package com.ixvotec.cloud.ipc;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.ixvotec.cloud.CloudConfigGetter;
import com.ixvotec.cloud.ICloudConfigGetter;
import com.ixvotec.ipc.AbsIpcProviderHandler;
import com.ixvotec.ipc.IIpcProviderInvoker;
import com.ixvotec.ipc.IpcProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 云控参数获取类，通过{@link IpcProvider}跨进程调用{@link CloudConfigGetter}，
 * 请求由{@link IpcProviderHandler}处理。
 */

public class CloudCfgGetterIPCInvoker implements ICloudConfigGetter, IIpcProviderInvoker {

	// 以下为IPC请求参数所用的key
	private static final String KEY_FUNC_TYPE = "func_type";
	private static final String ARG1 = "arg1";
	private static final String ARG2 = "arg2";
	private static final String ARG3 = "arg3";
	private static final String ARG4 = "arg4";

	/**
	 * The codes 1 to 9 must stay distinct, because each one selects exactly one case in the
	 * handler's switch.
	 */
	private static final int TYPE_BASE = 0;
	/**
	 * 对应{@link ICloudConfigGetter#getData(int, String)}
	 */
	private static final int TYPE_GET_DATA = TYPE_BASE + 1;
	/**
	 * These codes continue numerically from TYPE_GET_DATA, and each one matches one case in
	 * IpcProviderHandler.handleRequest.
	 */
	private static final int TYPE_GET_DATAS = 2;
	private static final int TYPE_GET_STRING_VALUE = 3;
	private static final int TYPE_GET_INT_VALUE = 4;
	private static final int TYPE_GET_LONG_VALUE = 5;
	private static final int TYPE_GET_BOOLEAN_VALUE = 6;
	private static final int TYPE_GET_DOUBLE_VALUE = 7;
	private static final int TYPE_REFRESH_DATA = 8;
	private static final int TYPE_FORCE_REFRESH_DATA = 9;

	/**
	 * @param context 上下文
	 */
	@Override
	public void forceRefreshData(Context context) {
		// A refresh carries only its type code, and the Context argument is not sent. The handler
		// returns null for both refresh types, so the reply is ignored.
		ContentValues values = new ContentValues();
		values.put(KEY_FUNC_TYPE, TYPE_FORCE_REFRESH_DATA);
		IpcProvider.invoke(values, this);
	}

	@Override
	public boolean getBooleanValue(int updateFlag, String sectionName, String keyName, boolean defValue) {
		ContentValues values = new ContentValues();
		values.put(KEY_FUNC_TYPE, TYPE_GET_BOOLEAN_VALUE);
		values.put(ARG1, updateFlag);
		values.put(ARG2, sectionName);
		values.put(ARG3, keyName);
		values.put(ARG4, defValue);
		String ret = IpcProvider.invoke(values, this);

		// A null or empty reply means no value came back, so the default is kept. Otherwise
		// Boolean.valueOf gives true only for "true" in any case, so "TRUE" gives true and any
		// other text gives false.
		if (!TextUtils.isEmpty(ret)) {
			return Boolean.valueOf(ret);
		}
		return defValue;
	}

	@Override
	public String getData(int updateFlag, String keyName) {
		ContentValues values = new ContentValues();
		values.put(KEY_FUNC_TYPE, TYPE_GET_DATA);
		values.put(ARG1, updateFlag);
		values.put(ARG2, keyName);
		// The reply is returned unchanged, so the result is null when the serving side's getData
		// yields null.
		return IpcProvider.invoke(values, this);
	}

	@Override
	public List<String> getDatas(int updateFlag, String sectionName) {
		ContentValues values = new ContentValues();
		values.put(KEY_FUNC_TYPE, TYPE_GET_DATAS);
		values.put(ARG1, updateFlag);
		values.put(ARG2, sectionName);
		String ret = IpcProvider.invoke(values, this);

		if (ret != null) {
			// split takes a regular expression, so the asterisks are escaped. For example,
			// "a**b**c" becomes [a, b, c], and split drops trailing empty strings, so "a**"
			// becomes [a]. A null reply, sent when the serving list is null or empty, gives null
			// rather than an empty list.
			String[] result = ret.split("\\*\\*");
			if (result != null && result.length > 0) {
				List<String> results = new ArrayList<>(result.length);
				for (String s : result) {
					results.add(s);
				}
				return results;
			}
		}
		return null;
	}

	@Override
	public double getDoubleValue(int updateFlag, String sectionName, String keyName, double defValue) {
		ContentValues values = new ContentValues();
		values.put(KEY_FUNC_TYPE, TYPE_GET_DOUBLE_VALUE);
		values.put(ARG1, updateFlag);
		values.put(ARG2, sectionName);
		values.put(ARG3, keyName);
		values.put(ARG4, defValue);
		String ret = IpcProvider.invoke(values, this);

		if (!TextUtils.isEmpty(ret)) {
			// The handler formats the value with String.valueOf, so Double.valueOf reads the same
			// text back, for example "0.5" becomes 0.5.
			return Double.valueOf(ret);
		}

		return defValue;
    }

	@Override
	public int getIPDId() {
		return 1;
	}

	@Override
	public int getIntValue(int updateFlag, String sectionName, String keyName, int defValue) {
		ContentValues values = new ContentValues();
		values.put(KEY_FUNC_TYPE, TYPE_GET_INT_VALUE);
		values.put(ARG1, updateFlag);
		values.put(ARG2, sectionName);
		values.put(ARG3, keyName);
		values.put(ARG4, defValue);
		String ret = IpcProvider.invoke(values, this);

		if (!TextUtils.isEmpty(ret)) {
			// The reply is decimal text from String.valueOf in the handler, for example "42",
			// which is parsed and auto-unboxed to 42.
			return Integer.valueOf(ret);
		}

		return defValue;
	}

	@Override
	public long getLongValue(int updateFlag, String sectionName, String keyName, long defValue) {
		ContentValues values = new ContentValues();
		values.put(KEY_FUNC_TYPE, TYPE_GET_LONG_VALUE);
		values.put(ARG1, updateFlag);
		values.put(ARG2, sectionName);
		values.put(ARG3, keyName);
		values.put(ARG4, defValue);
		String ret = IpcProvider.invoke(values, this);

		if (!TextUtils.isEmpty(ret)) {
			// The reply is parsed the same way as in getIntValue, but into a long, for example
			// "9000000000" becomes 9000000000L.
			return Long.valueOf(ret);
		}

		return defValue;
	}

	@Override
	public String getStringValue(int updateFlag, String sectionName, String keyName, String defValue) {
		ContentValues values = new ContentValues();
		values.put(KEY_FUNC_TYPE, TYPE_GET_STRING_VALUE);
		values.put(ARG1, updateFlag);
		values.put(ARG2, sectionName);
		values.put(ARG3, keyName);
		values.put(ARG4, defValue);
		String ret = IpcProvider.invoke(values, this);

		// An empty string from the serving side cannot be told apart from no value, so it also
		// yields defValue.
		if (!TextUtils.isEmpty(ret)) {
			return ret;
		}

		return defValue;
	}

	/**
	 * @param context 上下文
	 */
	@Override
	public void refreshData(Context context, boolean fromUi) {
		ContentValues values = new ContentValues();
		values.put(KEY_FUNC_TYPE, TYPE_REFRESH_DATA);
		// fromUi is stored as a Boolean under arg1, and the handler reads it back with
		// getAsBoolean.
		values.put(ARG1, fromUi);
		IpcProvider.invoke(values, this);
	}

	/**
	 * 处理{@link CloudCfgGetterIPCInvoker}发来的IPC请求，转交给{@link CloudConfigGetter}
	 */
	public static class IpcProviderHandler extends AbsIpcProviderHandler {

		/**
		 * The handler dispatches on func_type and reads the arguments with the same keys and types
		 * the invoker wrote. Value-returning cases turn their result into a String, while the
		 * refresh cases and unknown codes fall through to return null.
		 */
		@Override
		public String handleRequest(ContentValues values) {
			int funcType = values.getAsInteger(KEY_FUNC_TYPE);
			switch (funcType) {

			case TYPE_GET_DATA: {
				int updateFlag = values.getAsInteger(ARG1);
				String keyName = values.getAsString(ARG2);
				return CloudConfigGetter.getInstance().getData(updateFlag, keyName);
			}

			case TYPE_GET_DOUBLE_VALUE: {
				int updateFlag = values.getAsInteger(ARG1);
				String sectionName = values.getAsString(ARG2);
				String keyName = values.getAsString(ARG3);
				double defValue = values.getAsDouble(ARG4);
				return String.valueOf(CloudConfigGetter.getInstance().getDoubleValue(updateFlag, sectionName, keyName, defValue));
			}

			case TYPE_GET_DATAS: {
				int updateFlag = values.getAsInteger(ARG1);
				String sectionName = values.getAsString(ARG2);
				List<String> result = CloudConfigGetter.getInstance().getDatas(updateFlag, sectionName);
				if (result != null && result.size() > 0) {
					// This joins the list with "**" as the inverse of the split in getDatas, for
					// example [a, b, c] becomes "a**b**c". Seeding the builder with the first
					// element avoids a leading separator.
					StringBuilder stringBuilder = new StringBuilder(result.get(0));
					for (int i = 1; i < result.size(); i++) {
						stringBuilder.append("**");
						stringBuilder.append(result.get(i));
					}
					return stringBuilder.toString();
				}
				return null;
			}
			case TYPE_GET_STRING_VALUE: {
				int updateFlag = values.getAsInteger(ARG1);
				String sectionName = values.getAsString(ARG2);
				String itemName = values.getAsString(ARG3);
				String defaultValue = values.getAsString(ARG4);
				return CloudConfigGetter.getInstance().getStringValue(updateFlag, sectionName, itemName, defaultValue);
			}
			case TYPE_GET_INT_VALUE: {
				int updateFlag = values.getAsInteger(ARG1);
				String sectionName = values.getAsString(ARG2);
				String itemName = values.getAsString(ARG3);
				int defaultValue = values.getAsInteger(ARG4);
				return String.valueOf(CloudConfigGetter.getInstance().getIntValue(updateFlag, sectionName, itemName, defaultValue));
			}
			case TYPE_GET_LONG_VALUE: {
				int updateFlag = values.getAsInteger(ARG1);
				String sectionName = values.getAsString(ARG2);
				String itemName = values.getAsString(ARG3);
				long defaultValue = values.getAsLong(ARG4);
				return String.valueOf(CloudConfigGetter.getInstance().getLongValue(updateFlag, sectionName, itemName, defaultValue));
			}
			case TYPE_GET_BOOLEAN_VALUE: {
				int updateFlag = values.getAsInteger(ARG1);
				String sectionName = values.getAsString(ARG2);
				String itemName = values.getAsString(ARG3);
				boolean defaultValue = values.getAsBoolean(ARG4);
				return String.valueOf(CloudConfigGetter.getInstance().getBooleanValue(updateFlag, sectionName, itemName, defaultValue));
			}
			case TYPE_FORCE_REFRESH_DATA: {
				// getContext() from AbsIpcProviderHandler supplies the serving process's context,
				// since the caller's Context is never sent.
				CloudConfigGetter.getInstance().forceRefreshData(getContext());
				break;
			}
			case TYPE_REFRESH_DATA: {
				boolean fromUi = values.getAsBoolean(ARG1);
				CloudConfigGetter.getInstance().refreshData(getContext(), fromUi);
				break;
			}
			default:
				break;
			}
			return null;
		}
		
	}
}
