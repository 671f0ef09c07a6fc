/*
 * Declares a typed key-value store: a setter and a getter for int, long, float, boolean and
 * String, each keyed by a string, and every getter also takes a default value.
 */
package com.ixvotec.util;

public interface ISharedPreferences {
    public void setIntValue(String key, int value);
    public int getIntValue(String key, int defaultValue);

    public void setLongValue(String key, long value);
    public long getLongValue(String key, long defaultValue);

    public void setFloatValue(String key, float value);
    public float getFloatValue(String key, float defaultValue);

    public void setBooleanValue(String key, boolean value);
    public boolean getBooleanValue(String key, boolean defaultValue);

    public void setStringValue(String key, String value);
    public String getStringValue(String key, String defaultValue);
}
