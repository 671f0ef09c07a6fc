package com.cynovik.interfaces;

import android.app.Activity;

/**
 * Supplies the activity in front, for DeviceInfo's screen measures.
 */
public interface ActivityDatasource {
    Activity getActiveActivity();
}
