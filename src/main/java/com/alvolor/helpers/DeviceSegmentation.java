/*
 * Sorts the device into one of three performance tiers and caches the result for the rest of the
 * process. resolveDeviceType combines an OpenGL ES check with total RAM in megabytes, compared
 * against two flight-configured thresholds. It then applies a per-model RAM list parsed from a
 * flight table. Both public methods go through it, and isLowEndDevice also gates the whole check
 * behind a feature flag.
 */
package com.alvolor.helpers;

import android.os.Build;
import android.util.Log;

import com.ixvotec.tile2.GameApp;
import com.alvolor.shared.helpers.OpenGLESHelper;
import com.alvolor.shared.utils.RamHelper;
import com.alvolor.sharedlibs.kaErrorLog.KaErrorLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DeviceSegmentation {
    /**
     * typeResolved and cachedDeviceType form the cache: once resolveDeviceType has run to the end,
     * later calls return the stored tier without repeating the probes or flight reads.
     */
    private static boolean typeResolved = false;
    /**
     * Maps model names to a RAM ceiling in megabytes, filled by loadSledDevices; a model listed
     * twice keeps the last value parsed.
     */
    private static Map sledRamByModel = new HashMap();

    public enum DeviceType {
        Normal,
        LowEnd,
        SuperLowEnd
    }

    // define initial value.
    private static DeviceType cachedDeviceType = DeviceType.Normal;

    private static DeviceType resolveDeviceType() {
        if(!typeResolved) {

            if (!OpenGLESHelper.isInit) {
                OpenGLESHelper.initialize();
            }

            long RamInBytes = RamHelper.getTotalRAM(GameApp.mContext);
            // Integer division truncates, so 3221225472 bytes becomes 3072 MB.
            long RamInMegaBytes = RamInBytes / ( 1024 * 1024);

            Log.d("DeviceSegmentation", "total RAM: " + RamInMegaBytes);

            int lowEndRam = FlightHelper.getFlightValue(FlightHelper.FlightTable.GameConfig, "LowEndDeviceRam", FlightHelper.FlightColumn.value, 1600);
            int superLowEndRam = FlightHelper.getFlightValue(FlightHelper.FlightTable.GameConfig, "SuperLowEndDeviceRam", FlightHelper.FlightColumn.value, 1100);

            loadSledDevices();

            DeviceType deviceType = DeviceType.Normal;
            // A low OpenGL ES result forces LowEnd regardless of RAM, so such a device never ends
            // up SuperLowEnd.
            if (OpenGLESHelper.isOpenGLESVersionLow()) {
                deviceType = DeviceType.LowEnd;
            } else {
                // Both comparisons are strict; with the 1600 and 1100 fallbacks, 3072 MB gives
                // Normal, 1536 MB gives LowEnd and exactly 1100 MB gives SuperLowEnd.
                if (RamInMegaBytes > lowEndRam) {
                    deviceType = DeviceType.Normal;
                } else if (RamInMegaBytes > superLowEndRam) {
                    deviceType = DeviceType.LowEnd;
                } else {
                    deviceType = DeviceType.SuperLowEnd;
                }
            }

            // A listed model at or below its listed RAM becomes LowEnd whatever the earlier tier,
            // so this also lifts SuperLowEnd; e.g. a model listed at 2048 with 1900 MB moves from
            // Normal to LowEnd.
            if (sledRamByModel.containsKey(android.os.Build.MODEL) &&
                    RamInMegaBytes <= (int)sledRamByModel.get(android.os.Build.MODEL)) {
                deviceType = DeviceType.LowEnd;
            }

            cachedDeviceType = deviceType;
            typeResolved = true;
            Log.d("DeviceSegmentation", "getDeviceType: " + deviceType);
        }
        return cachedDeviceType;
    }

    private static void loadSledDevices() {
        String deviceListString = FlightHelper.getFlightTableData(FlightHelper.FlightTable.SLEDDevices);
        // No data, an empty string or the literal text null leaves the map unchanged.
        if (deviceListString == null || deviceListString.isEmpty() || deviceListString.equals("null")) {
            return;
        }

        // step records how far parsing of an entry got, reported on error
        int step = 0;
        // An exception stops parsing at that entry, but entries already put stay in the map; step
        // stays 0 if the text or entry isn't a JSON object, 1 if Model is missing, 2 if RAMMB is
        // missing or not an integer.
        try {
            JSONObject json = new JSONObject(deviceListString);
            Iterator<String> keys = json.keys();

            while(keys.hasNext())
            {
                String key = keys.next();
                if (json.has(key)) {
                    step = 0;
                    JSONObject modelJson = json.getJSONObject(key);
                    step = 1;
                    String model = modelJson.getString("Model");
                    step = 2;
                    int ram = modelJson.getInt("RAMMB");
                    step = 3;
                    sledRamByModel.put(model, ram);
                }
            }
        } catch (Exception e) {
            KaErrorLog.getSharedInstance().logError("Parse SLED device list error: " + step, e.getMessage());
        }
    }

    public static String getDeviceTypeString() {
        DeviceType deviceType = resolveDeviceType();
        String typeString = "";
        switch (deviceType) {
            case Normal:
                typeString = "Normal";
                break;
            case LowEnd:
                typeString = "LowEnd";
                break;
            case SuperLowEnd:
                typeString = "SuperLowEnd";
                break;
            default:
                break;
        }
        return typeString;
    }

    /**
     * With EnableDeviceSegmentation off, its fallback, this returns false without resolving, so no
     * RAM or OpenGL probing happens.
     */
    public static boolean isLowEndDevice() {
        //read flight
        boolean enableDeviceSegmentation = FlightHelper.getFlightValue(FlightHelper.FlightTable.EnableFeatures, "EnableDeviceSegmentation", FlightHelper.FlightColumn.value, false);
        if (!enableDeviceSegmentation) {
            return false;
        }

        DeviceType deviceType = resolveDeviceType();
        return deviceType == DeviceType.LowEnd ||
                deviceType == DeviceType.SuperLowEnd;
    }
}
