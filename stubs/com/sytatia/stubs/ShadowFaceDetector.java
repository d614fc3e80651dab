package com.sytatia.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plain stand-in for the device's face detector (android.media.FaceDetector), loaded for every run
 * under Robolectric. It finds no real faces: it reports one face for a frame whose centre pixel
 * differs clearly from its top-left pixel, and none otherwise.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        int a = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), b = bitmap.getPixel(0, 0);
        int diff = Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                 + Math.abs(Color.blue(a) - Color.blue(b));
        // Fills no Face entries, unlike Android, which fills found faces.
        return diff > 96 ? 1 : 0;
    }
}
