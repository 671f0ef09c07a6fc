/*
 * Classifies the current process once, from its name: a name containing ":service" is the service
 * process, a name with no ":" is the UI process, and any other name is neither. Until init
 * succeeds, every query returns false or null.
 */
package com.ixvotec.system;

import android.content.Context;
import android.text.TextUtils;

/**
 * 运行环境检查
 */
public class RuntimeCheck {

	/**
	 * 供服务进程调用，检测是否在服务进程中执行
	 */
	public static void CheckServiceProcess() {
		if (!IsServiceProcess()) {
			throw new RuntimeException("Must run in Service Process");
		}
	}

	public static String getProcessName() {
		return processName;
	}

	public static boolean IsServiceProcess() {
		return serviceProcess;
	}

	public static boolean IsUIProcess() {
		return uiProcess;
	}
	// 需要注意使用时的线程安全问题
	public static void init(Context c) {
		if (initialized) {
			return;
		}
		String process_name = SystemUtil.getProcessName(c);
		// An empty name returns without setting initialized, so a later init call tries again.
		if (TextUtils.isEmpty(process_name)) {
			return;
		}
		processName = process_name;
		if (process_name.contains(serviceProcessSuffix)) {
			serviceProcess = true;
		} else if (!process_name.contains(processNameSeparator)) {
			uiProcess = true;
		}
		initialized = true;
	}

	private static String processName;

	private static boolean initialized;

	private static boolean serviceProcess;
	private static boolean uiProcess;

	private static String processNameSeparator = ":";
	private static String serviceProcessSuffix = ":service";
}
