/*
 * Turns one analytics network's JSON config object into public fields that the network adapters
 * read, such as the name, the enabled flag and the error-logging flag. Parsing runs once, inside
 * the constructor.
 */
package com.alvolor.sharedlibs.kaAnalytics;

import com.alvolor.sharedlibs.utils.Log;

import org.json.JSONObject;

public class KaAnalyticsNetworkConfigData
{
    public String networkName;
    public boolean isNetworkEnabled;
    public String debugKey;
    public String releaseKey;
    public String enabledGEOs;
    public String configurationValue3;
    public String configurationValue4;
    public boolean errorLogging;

    public KaAnalyticsNetworkConfigData(JSONObject configData)
    {
        // If "name", "enable" or "configurationValue1" is missing or has the wrong type, parsing
        // stops there and the exception is only logged. Fields already assigned keep their values,
        // and the rest stay null or false.
        try
        {
            networkName = configData.getString("name");

            int enableValue = configData.getInt("enable");
            // Only exactly 1 enables the network, so 0, 2 or -1 all leave it disabled.
            isNetworkEnabled = enableValue == 1;

            releaseKey = configData.getString("configurationValue1");
            if(configData.has("configurationValue2"))
            {
                // The key mapping is not in name order: configurationValue1 fills releaseKey and
                // configurationValue2 fills debugKey.
                debugKey = configData.getString("configurationValue2");
            }
            if(configData.has("configurationValue3"))
            {
                configurationValue3 = configData.getString("configurationValue3");
            }
            if(configData.has("configurationValue4"))
            {
                configurationValue4 = configData.getString("configurationValue4");
            }
            if(configData.has("enabledGeos"))
            {
                enabledGEOs = configData.getString("enabledGeos");
            }
            if(configData.has("errorLogging"))
            {
                // The flag is read as a string, so only "1" turns error logging on.
                errorLogging = configData.getString("errorLogging").equals("1");
            }
        }
        catch (Exception ex)
        {
            Log.e("AnalyticsNetworkConfig", "ERROR INITIALIZE", ex);
        }
    }





}
