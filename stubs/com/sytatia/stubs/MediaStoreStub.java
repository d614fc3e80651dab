/*
 * Serves the media authority from one folder, listing its MP4s recursively and mapping each
 * inserted row to a file under its relative path.
 */
package com.sytatia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the device's media store (authority "media") under Robolectric: it lists the MP4s
 * under one folder, durations read through MediaMetadataRetriever as the real store does, and
 * writes new pictures there at their relative_path.
 */
public class MediaStoreStub extends ContentProvider {
    private final File root;
    private final List<File> images = new ArrayList<>(); // row id - 1

    private MediaStoreStub(File root) { this.root = root; }

    /** Makes a store of the videos under {@code root} the media provider of this run. */
    public static void install(Context context, File root) {
        MediaStoreStub store = new MediaStoreStub(root);
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        store.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal("media", store);
    }

    @Override public boolean onCreate() { return true; }

    /**
     * Selection and its args are ignored, so every MP4 is returned, unlike the real store, which
     * filters rows by them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<Object[]> rows = new ArrayList<>();
        if (uri.getPathSegments().contains("video")) addVideos(root, projection, rows);
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            int col = Arrays.asList(projection).indexOf(order[0]);
            Comparator<Object[]> byColumn = Comparator.comparing(r -> (Comparable) r[col]);
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) cursor.addRow(row);
        return cursor;
    }

    private static void addVideos(File dir, String[] projection, List<Object[]> rows) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) addVideos(f, projection, rows);
            if (!f.getName().endsWith(".mp4")) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaColumns.DATA:         row[i] = f.getAbsolutePath(); break;
                    case MediaColumns.DISPLAY_NAME: row[i] = f.getName(); break;
                    case MediaColumns.SIZE:         row[i] = f.length(); break;
                    case MediaColumns.DURATION:     row[i] = durationMs(f); break;
                    default: break;
                }
            }
            rows.add(row);
        }
    }

    private static long durationMs(File f) {
        try (MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
            mmr.setDataSource(f.getPath());
            return Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = new File(root, values.getAsString(MediaColumns.RELATIVE_PATH));
        images.add(new File(dir, values.getAsString(MediaColumns.DISPLAY_NAME)));
        return ContentUris.withAppendedId(uri, images.size());
    }

    private synchronized File fileOf(Uri uri) { return images.get((int) ContentUris.parseId(uri) - 1); }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        File f = fileOf(uri);
        f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Applies none of the values and only reports whether the file exists, where the real store
     * updates the row.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return fileOf(uri).exists() ? 1 : 0;
    }

    /**
     * Deletes nothing and always returns 0, unlike the real store.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public String getType(Uri uri) { return null; }
}
