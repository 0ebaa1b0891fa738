// Stand-in for MPAndroidChart (not served by any registry): one line of a line chart with
// its style settings.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import java.util.List;

public class LineDataSet {

    public enum Mode {
        LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER
    }

    private final List<Entry> entries;
    private final String label;
    private int color = 0xFF8CEAFF;
    private Mode mode = Mode.LINEAR;
    private boolean drawValues = true;
    private boolean drawCircles = true;
    private boolean drawFilled;
    private Drawable fillDrawable;
    private int fillAlpha = 85;
    private boolean highlightEnabled = true;
    private float[] dashedLine;

    /**
     * Keeps the list as given, null included, whereas MPAndroidChart's data set replaces a null
     * list with an empty one.
     */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        this.drawCircles = enabled;
    }

    public void setDrawFilled(boolean enabled) {
        this.drawFilled = enabled;
    }

    public void setFillDrawable(Drawable drawable) {
        this.fillDrawable = drawable;
    }

    public void setFillAlpha(int alpha) {
        this.fillAlpha = alpha;
    }

    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    /**
     * Only records the three numbers, whereas MPAndroidChart builds a DashPathEffect from them.
     */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        this.dashedLine = new float[] {lineLength, spaceLength, phase};
    }
}
