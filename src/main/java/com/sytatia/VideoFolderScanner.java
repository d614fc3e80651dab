/*
 * Queries the external-volume MediaStore video collection, keeps rows whose path still exists on
 * disk, and groups them by parent directory into VideoFolder objects sorted by folder name,
 * ignoring case. VideoItem carries the per-file values read from each cursor row, and VideoFolder
 * bundles one folder's items with a count taken when it is built. loadThumbnail works on its own,
 * taking any file path, such as VideoItem.path, and returning a width-scaled frame from time zero.
 * Failures in either method are swallowed rather than thrown.
 */
package com.sytatia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scans MediaStore Video table and groups videos by their parent folder.
 */
public class VideoFolderScanner {

    public static class VideoItem {
        public final String path;
        public final String filename;
        public final long   durationMs;
        public final long   sizeBytes;

        VideoItem(String path, String filename, long durationMs, long sizeBytes) {
            this.path       = path;
            this.filename   = filename;
            this.durationMs = durationMs;
            this.sizeBytes  = sizeBytes;
        }

        /** Returns a formatted duration string like "3:45". */
        public String formattedDuration() {
            // Zero or negative durations give an empty string rather than "0:00".
            if (durationMs <= 0) return "";
            long s = durationMs / 1000;
            // Truncates to whole seconds and never wraps into hours, e.g. 3,725,000 ms becomes
            // 3725 s and prints as "62:05".
            return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
        }
    }

    public static class VideoFolder {
        public final String         folderPath;
        /** Last segment of folderPath, or folderPath itself when that segment is empty. */
        public final String         displayName;
        public final int            videoCount;
        public final List<VideoItem> videos;

        VideoFolder(String folderPath, String displayName, List<VideoItem> videos) {
            this.folderPath  = folderPath;
            this.displayName = displayName;
            // The count is fixed here, while the list is kept by reference, so later changes to
            // that list are not reflected in videoCount.
            this.videoCount  = videos.size();
            this.videos      = videos;
        }
    }

    /**
     * Scans the device MediaStore for all video files and groups them by folder.
     * Result is sorted alphabetically by folder display name.
     */
    public static List<VideoFolder> scan(Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);

        String[] projection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
        };

        // LinkedHashMap preserves insertion order before we sort
        Map<String, List<VideoItem>> folderMap = new LinkedHashMap<>();

        try (Cursor cursor = cr.query(
                collection, projection, null, null,
                MediaStore.Video.Media.DISPLAY_NAME + " ASC")) {
            // A null cursor yields an empty result, not an exception.
            if (cursor == null) return new ArrayList<>();

            int colData     = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int colName     = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            int colDuration = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int colSize     = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);

            while (cursor.moveToNext()) {
                String path = cursor.getString(colData);
                if (path == null) continue;
                File f = new File(path);
                // Rows pointing at files that are no longer on disk are dropped, so they never
                // create a folder entry.
                if (!f.exists()) continue;
                String folder = f.getParent();
                if (folder == null) continue;

                String displayName  = cursor.getString(colName);
                long   durationMs = cursor.getLong(colDuration);
                long   sizeBytes  = cursor.getLong(colSize);

                // Rows arrive ordered by display name, so each folder's list keeps that order; a
                // null display name falls back to the file's own name.
                folderMap.computeIfAbsent(folder, k -> new ArrayList<>())
                        .add(new VideoItem(path,
                                displayName != null ? displayName : f.getName(),
                                durationMs, sizeBytes));
            }
        } catch (Exception ignored) {}

        // If the query threw midway, the folders gathered before the exception are still returned.
        List<VideoFolder> result = new ArrayList<>();
        for (Map.Entry<String, List<VideoItem>> e : folderMap.entrySet()) {
            String fp   = e.getKey();
            String name = new File(fp).getName();
            // A root path such as "/" has an empty last segment, so the full path is used as the
            // name.
            if (name.isEmpty()) name = fp;
            result.add(new VideoFolder(fp, name, e.getValue()));
        }

        Collections.sort(result, (a, b) -> a.displayName.compareToIgnoreCase(b.displayName));
        return result;
    }

    /**
     * Extracts the first frame of the video at {@code videoPath} as a Bitmap
     * scaled to {@code targetWidth} preserving aspect ratio.
     *
     * @return scaled Bitmap, or {@code null} if the frame could not be extracted.
     */
    public static Bitmap loadThumbnail(String videoPath, int targetWidth) {
        try (MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
            mmr.setDataSource(videoPath);
            // OPTION_CLOSEST_SYNC takes the sync frame nearest to time 0.
            Bitmap full = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            mmr.release();
            if (full == null) return null;
            float ratio  = (float) full.getHeight() / full.getWidth();
            // Height keeps the source aspect ratio, e.g. a 1920x1080 frame with targetWidth 320
            // gives ratio 0.5625 and height 180; the floor of 1 keeps very wide frames from
            // producing a zero height.
            int   h      = Math.max(1, (int) (targetWidth * ratio));
            Bitmap scaled = Bitmap.createScaledBitmap(full, targetWidth, h, true);
            // createScaledBitmap can return the same object when no resize is needed, so the
            // source is recycled only when a new bitmap was made.
            if (scaled != full) full.recycle();
            return scaled;
        } catch (Exception ignored) {
            // Any failure, including a bad path or a non-positive target width, returns null.
            return null;
        }
    }
}
