/*
 * Decodes MP4 files with jcodec in place of the platform's decoder.
 */
package com.sytatia.stubs;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the device's video decoder, loaded for every run under Robolectric: a shadow of
 * MediaMetadataRetriever that reads real MP4 (H.264) files with jcodec. Only what the app calls.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowVideoDecoder {
    private SeekableByteChannel channel;
    private FrameGrab grab;
    private DemuxerTrackMeta meta;

    @Implementation
    protected void setDataSource(String path) {
        try {
            channel = NIOUtils.readableChannel(new File(path));
            grab = FrameGrab.createFrameGrab(channel);
            meta = grab.getVideoTrack().getMeta();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + path, e);
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (meta == null) return null;
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(Math.round(meta.getTotalDuration() * 1000));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return String.valueOf(meta.getVideoCodecMeta().getSize().getWidth());
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return String.valueOf(meta.getVideoCodecMeta().getSize().getHeight());
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT:
                return String.valueOf(meta.getTotalFrames());
            // Other keys give null here, while the platform answers many more.
            default:
                return null;
        }
    }

    /** The frame shown at {@code timeUs}, whatever the option. */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // Ignores the option and seeks to the exact time, whereas the platform uses the option to
        // pick a sync or closest frame.
        try {
            Picture yuv = grab.seekToSecondPrecise(timeUs / 1e6).getNativeFrame();
            Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
            int w = yuv.getCroppedWidth(), h = yuv.getCroppedHeight();
            byte[] data = rgb.getPlaneData(0); // R, G, B per pixel, each stored as value - 128
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                int o = (i / w * rgb.getWidth() + i % w) * 3;
                pixels[i] = 0xFF000000 | (data[o] + 128) << 16 | (data[o + 1] + 128) << 8 | (data[o + 2] + 128);
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected void release() {
        NIOUtils.closeQuietly(channel);
    }
}
