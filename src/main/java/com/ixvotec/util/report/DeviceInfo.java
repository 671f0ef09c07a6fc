/*
 * Plain holder for app build data and device build properties, with every String field starting at
 * the placeholder "Unknow" and sdk at 0 until something assigns them.
 */
package com.ixvotec.util.report;

public class DeviceInfo {
    /**
     * Instance constant, not static; a field still equal to it holds the placeholder, which
     * readers can test with equals.
     */
    public final String strUnknow = "Unknow";
    public String strVersionCode = strUnknow;
    public String strVersionName = strUnknow;
    public String strChannel = strUnknow;
    public String strAppFlags = strUnknow;
    public String strDebug = strUnknow;
    public String strImei = strUnknow;
    public String strBoard = strUnknow;
    public String strBootLoader = strUnknow;
    public String strBrand = strUnknow;
    public String strCpuAbi = strUnknow;
    public String strCpuAbi2 = strUnknow;
    public String strDevice = strUnknow;
    public String strDisplay = strUnknow;
    public String strFingerprint = strUnknow;
    public String strHardware = strUnknow;
    public String strHost = strUnknow;
    public String strNid = strUnknow;
    public String strManufacturer = strUnknow;
    public String strModel = strUnknow;
    public String strProduct = strUnknow;
    public String strRadio = strUnknow;
    public String strTags = strUnknow;
    public String strType = strUnknow;
    public String strUser = strUnknow;
    public String strCodeName = strUnknow;
    public String strIncremental = strUnknow;
    public String strRelease = strUnknow;
    public String strSdk = strUnknow;
    /**
     * Unlike the String fields, defaults to 0 rather than the placeholder.
     */
    public int sdk = 0;
}
