/*
 * Holds one frame's position, file path and name, plus a decoded bitmap and height-to-width ratio
 * that stay null and zero until loaded.
 */
package com.sytatia;

import android.graphics.Bitmap;

public class FrameItem {
    public final int    index;
    public final String path;
    public final String filename;
    public Bitmap bitmap;
    public float  aspectRatio; // height/width

    public FrameItem(int index, String path, String filename) {
        this.index    = index;
        this.path     = path;
        this.filename = filename;
        this.bitmap   = null;
        this.aspectRatio = 0f;
    }
}
