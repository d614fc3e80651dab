package com.sytatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sytatia.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part of a start on this machine, under Robolectric: the media store stand-in is
 * pointed at the folder named by -Dvideos, the video read permission is granted as a user tapping
 * Allow would, MainActivity starts as the Android launcher starts it, and a PNG of the screen is
 * written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static MainActivity start(File videos) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreStub.install(app, videos);
        // Robolectric's native runtime can hang when its first decode from a file runs on several
        // threads at once, as the grid's loaders do; so one such decode runs here first.
        File probe = png(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), new File(app.getCacheDir(), "probe.png"));
        BitmapFactory.decodeFile(probe.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static File png(Bitmap bmp, File out) throws IOException {
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    @Test
    public void launch() throws IOException {
        View root = start(new File(System.getProperty("videos", "."))).getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        System.out.println("Screen: " + png(screen, new File("target/screen.png")).getAbsolutePath());
    }
}
