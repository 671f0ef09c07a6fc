package com.alvolor.helpchatter;

public class HcEnum {
    /** AUTO follows the system setting. */
    public enum DayNightMode {
        LIGHT, DARK, AUTO
    }

    public enum PermissionType {
        SAVE_PHOTO
    }
}
