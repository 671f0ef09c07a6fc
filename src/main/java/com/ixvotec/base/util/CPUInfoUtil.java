/*
 * Reads CPU details from Linux sysfs. The maximum and minimum frequencies of core 0 come from a
 * cat subprocess, the current frequency comes from reading the file directly, and the core count
 * comes from listing cpuN directories. Frequencies are returned in MHz, and the caught failures
 * leave the result at defaultFreq, which is 0.
 */
package com.ixvotec.base.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class CPUInfoUtil {
	/**
	 * Shared fallback for all four methods; getNumberOfCPUCores casts it to int as its error
	 * result.
	 */
	private static long defaultFreq = 0l;

	// 获取最大频次
	public static long getMaxCpuFreq() {
		long result = defaultFreq;
		ProcessBuilder cmd;
		try {
			String[] args = { "/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[24];
			String output = "";
			while (in.read(re) != -1) {
				output = output + new String(re);
			}
			in.close();
			// cpufreq reports kHz, so this gives MHz, e.g. 1800000 becomes 1800. Non-numeric
			// output throws NumberFormatException, which is caught and leaves the default.
			result = Long.parseLong(output.trim()) / 1000;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}

		return result;
	}

	// 获取最小频次
	public static long getMinCpuFreq() {
		long result = defaultFreq;
		ProcessBuilder cmd;
		try {
			String[] args = { "/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq" };
			cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[24];
			String output = "";
			while (in.read(re) != -1) {
				output = output + new String(re);
			}
			in.close();
			// Same kHz-to-MHz conversion as getMaxCpuFreq, e.g. 300000 becomes 300.
			result = Long.parseLong(output.trim()) / 1000;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	// 获取当前频次
	public static long getCurCpuFreq() {
		long result = defaultFreq;
		FileReader fr = null;
		try {
			fr = new FileReader(
					"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
			BufferedReader br = new BufferedReader(fr);
			String text = br.readLine();
			// scaling_cur_freq holds the current frequency of core 0 in kHz. Only
			// FileNotFoundException and IOException are caught here, and they leave the default in
			// place.
			result = Long.parseLong(text.trim().trim()) / 1000;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return result;
	}

	// 获取核数
	public static int getNumberOfCPUCores() {
		// API 10 and below report one core without scanning the directory.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			return 1;
		}
		int cores = 0;
		try {
			// listFiles returns null when the directory cannot be listed. That surfaces as the
			// NullPointerException handled below, which gives 0.
			cores = new File("/sys/devices/system/cpu/").listFiles(cpuDirFilter).length;
		} catch (SecurityException ex) {
			cores = (int) defaultFreq;
		} catch (NullPointerException ex) {
			cores = (int) defaultFreq;
		}
		return cores;
	}

	// 筛选 cpu0、cpu1 ... 这类CPU核目录
	private final static FileFilter cpuDirFilter = new FileFilter() {

		@Override
		public boolean accept(File pathName) {
			String path = pathName.getName();
			// regex is slow, so checking char by char.

			if (path.startsWith("cpu")) {
				// Accepts names that are "cpu" followed only by digits, so cpu0 and cpu12 are
				// counted while cpufreq and cpuidle are not.
				for (int i = 3; i < path.length(); i++) {
					if (path.charAt(i) < '0' || path.charAt(i) > '9') {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	};
}
