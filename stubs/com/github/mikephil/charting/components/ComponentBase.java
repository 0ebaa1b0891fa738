// Stand-in for MPAndroidChart (not served by any registry): the common settings of a chart
// part.
package com.github.mikephil.charting.components;

public class ComponentBase {

    private boolean enabled = true;
    private int textColor = 0xFF000000;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
