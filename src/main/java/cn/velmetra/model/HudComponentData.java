package cn.velmetra.model;

import android.graphics.Bitmap;

/**
 * One HUD component: its type, current text or image, position on the 728 by 190 canvas, colour
 * and scale. The presentation tags each view with its data object, so scale and position changes
 * written here are seen by later lookups.
 */
public class HudComponentData {
    public String type;
    public String text;
    public float x;
    public float y;
    public int color;
    public float scale = 1.0f;
    public Bitmap image;
    /**
     * Gauge geometry for "gauge" and "path_gauge": [1] and [2] are width and height, [4] and [5]
     * the pivot as fractions of the measured size.
     */
    public float[] gaugeConfig;
    /** Set while a song line shows lyric text instead of title and artist. */
    public boolean songInfoLyricMode;

    public HudComponentData(String type, String text, float x, float y, int color) {
        this.type = type;
        this.text = text;
        this.x = x;
        this.y = y;
        this.color = color;
    }

    @Override
    public String toString() {
        return "HudComponentData{type=" + type + ", text=" + text + ", x=" + x + ", y=" + y
                + ", scale=" + scale + ", hasImage=" + (image != null) + '}';
    }
}
