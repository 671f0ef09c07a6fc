/*
 * Holds one analytics event: a name, a category and two maps. The main metrics map is stored and
 * returned as shallow clones, so later changes to the caller's map do not reach the stored copy,
 * while the other map is read and written one key at a time.
 */
package com.alvolor.sharedlibs.kaAnalytics;

import java.util.HashMap;

public class KaEvent
{
    public String evntName = "name";
    public String category = "category";
    private HashMap metricsData;
    private HashMap otherMetricsData = new HashMap();

    public void addOtherMetricsData(String key, Object data)  {otherMetricsData.put(key, data);}
    public HashMap getMetricsData()
    {
        // Never returns null. Before any setMetricsData call, callers get a new empty map.
        if(metricsData!=null)
            return (HashMap) metricsData.clone();
        else
            return new HashMap();
    }
    public Object getOtherMetricsData(String key) {return otherMetricsData.get(key);}
    public void setMetricsData(HashMap dict)
    {
        // A null dict throws NullPointerException here.
        this.metricsData = (HashMap) dict.clone();
    }

}
