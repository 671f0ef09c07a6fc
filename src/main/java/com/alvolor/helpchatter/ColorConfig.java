/*
 * Holds one keyed color setting: color is packed from channel values, while resolveColor returns
 * resolvedColor when set, otherwise looks colorName up through Utilities.getDrawableResId, and
 * gives -1 when neither is set.
 */
package com.alvolor.helpchatter;

import android.graphics.Color;
import android.os.Build;

public class ColorConfig {
    public String key = "";
    public int color = -1;
    public int resolvedColor = -1;
    public String colorName = "";

    /**
     * The float overload of Color.rgb exists only from API 26, so on older devices color keeps its
     * previous value.
     */
    public void setColorRgb(float red, float green, float blue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.color = Color.rgb(red, green, blue);
        }
    }

    public void setColorRgbInt(int red, int green, int blue) {
        this.color = Color.rgb(red, green, blue);
    }

    public int resolveColor() {
        if (resolvedColor != -1) {
            return resolvedColor;
        } else if (!colorName.isEmpty()) {
            return Utilities.getInstance().getDrawableResId(colorName);
        }
        return -1;
    }
}
