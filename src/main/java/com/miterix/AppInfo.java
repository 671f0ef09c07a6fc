/*
 * Keeps one process-wide app identifier in a static field, written and read statically.
 */
package com.miterix;

public class AppInfo {

    private static String appId;

    public static String getAppId(){
        return appId;
    }

    public static void setAppID(String id){
        appId = id;
    }
}
