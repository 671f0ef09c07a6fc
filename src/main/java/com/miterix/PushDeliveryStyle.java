/*
 * Three push delivery settings, each carrying a display label that getValue returns.
 */
package com.miterix;

public enum PushDeliveryStyle {
    PUSH_DELIVERY_STYLE_DISABLED("Disabled"), PUSH_DELIVERY_STYLE_QUIETLY("Enabled (delivered quietly)"), PUSH_DELIVERY_STYLE_PROMINENTLY("Enabled (prominent)");

    private PushDeliveryStyle(String l) {
        this.label = l;
    }

    public String getValue() {
        return label;
    }

    String label;

}
