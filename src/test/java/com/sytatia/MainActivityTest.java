/*
 * Drives the activity end to end under Robolectric. Each test writes small 64×48 MP4s with jcodec
 * into a temporary folder, starts the app on that folder through AppLauncher, taps buttons and
 * checks panels, toasts and written JPEGs. Background work is awaited by advancing the main looper
 * over and over until a condition holds. The CLOCK pattern lets a decoded JPEG tell which source
 * frame it came from, so the order and timing of extracted and saved frames are checked by pixel.
 */
package com.sytatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sytatia.stubs.AppLauncher;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

/** Each job from the app's start, on real MP4 files read through the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the test videos and serves as the device root passed to AppLauncher, so saved pictures
     * also land under it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    /** Frame f shows a white bar at x = 2f, so a picture tells its own time. */
    private static final IntBinaryOperator CLOCK = (f, x) -> x / 2 == f ? Color.WHITE : Color.BLACK;

    /** Writes a 64x48 MP4 at 10 fps, colouring each column by pattern(frame, x). */
    private void video(String name, int frames, IntBinaryOperator pattern) throws Exception {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        // 10 fps: 30 frames make a 3 s clip.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
        for (int f = 0; f < frames; f++) {
            Picture pic = Picture.create(64, 48, ColorSpace.RGB);
            byte[] data = pic.getPlaneData(0);
            for (int i = 0; i < data.length; i++)
                data[i] = (byte) ((pattern.applyAsInt(f, i / 3 % 64) >> (16 - 8 * (i % 3)) & 255) - 128);
            encoder.encodeNativeFrame(pic);
        }
        encoder.finish();
    }

    private void startOnClip() throws Exception {
        video("clip.mp4", 30, CLOCK);
        activity = AppLauncher.start(tmp.getRoot());
    }

    private <T extends View> T view(int id) { return activity.findViewById(id); }

    private void click(int id) { view(id).performClick(); idle(); }

    /**
     * Runs main-looper work due within the next 20 ms, including posts from background threads and
     * delayed ticks.
     */
    private void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Each wait fails after 30 s.
        long end = System.currentTimeMillis() + 30_000;
        // Idling between checks lets results posted from worker threads reach the views.
        for (idle(); !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private boolean shown(int id) { return view(id).getVisibility() == View.VISIBLE; }

    private String text(int id) { return ((TextView) view(id)).getText().toString(); }

    private boolean highlighted(int id) {
        // A button counts as highlighted when its background was built from btn_accent_bg, as
        // highlight sets it.
        return shadowOf(view(id).getBackground()).getCreatedFromResId() == R.drawable.btn_accent_bg;
    }

    /** The frame a CLOCK picture shows: where its middle row is brightest. */
    private static int clockFrame(File jpeg) {
        Bitmap bmp = BitmapFactory.decodeFile(jpeg.getPath());
        int y = bmp.getHeight() / 2, best = 0;
        // Scans the middle row for the greenest pixel; strict > keeps the first of the bar's two
        // columns.
        for (int x = 1; x < bmp.getWidth(); x++)
            if (Color.green(bmp.getPixel(x, y)) > Color.green(bmp.getPixel(best, y))) best = x;
        // Scales the column to a 64-wide frame and halves it: column 10 of 64 gives frame 5.
        return best * 32 / bmp.getWidth();
    }

    private static int[] clockFrames(File dir) {
        File[] files = dir.listFiles();
        // For frame_#####.jpg files, name order is time order.
        Arrays.sort(files);
        return Arrays.stream(files).mapToInt(MainActivityTest::clockFrame).toArray();
    }

    private void pickFirstVideo() throws Exception {
        click(R.id.pickBtn);
        ViewGroup grid = view(R.id.galleryGrid);
        waitUntil(() -> grid.getChildCount() > 0);
        // Tile 0 is the first video of the folder shown first.
        grid.getChildAt(0).performClick();
        idle();
    }

    private void extract(int modeBtn, String rate) throws Exception {
        click(modeBtn);
        pickFirstVideo();
        ((TextView) view(R.id.fpsInput)).setText(rate);
        click(R.id.startBtn);
        // Returns once the progress panel is hidden, whether the run finished or was rejected
        // before the panel showed.
        waitUntil(() -> !shown(R.id.progressState));
    }

    /**
     * Reads back the pictures saved under the temporary root.
     */
    private int[] savedFrames() { return clockFrames(new File(tmp.getRoot(), "Pictures/Video Frames")); }

    private int cells() { return ((GridLayout) view(R.id.frameGrid)).getChildCount(); }

    @Test
    public void startShowsEmptyStateModeHighlightAndAnEmptyGallery() throws Exception {
        activity = AppLauncher.start(tmp.getRoot());
        assertTrue(shown(R.id.emptyState) && shown(R.id.pickBtn2) && highlighted(R.id.modeAutoBtn));
        click(R.id.modeFacesBtn);
        assertTrue(highlighted(R.id.modeFacesBtn) && !highlighted(R.id.modeAutoBtn));
        click(R.id.modeManualBtn);
        assertTrue(highlighted(R.id.modeManualBtn) && !highlighted(R.id.modeFacesBtn));
        click(R.id.pickBtn2);
        // An empty root yields no folders, so the gallery hides its scroll view.
        waitUntil(() -> text(R.id.galleryFolderTitle).startsWith("No videos"));
        assertTrue(shown(R.id.galleryOverlay) && !shown(R.id.galleryScroll));
    }

    @Test
    public void galleryAsksForAccessThenShowsEachFolderAndThePickedVideo() throws Exception {
        video("Movies/b.mp4", 20, CLOCK);
        video("Movies/a.mp4", 10, (f, x) -> Color.GREEN);
        video("camera/c.mp4", 30, CLOCK);
        activity = AppLauncher.start(tmp.getRoot());
        // A denied permission makes pickBtn ask for it instead of opening the gallery.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        click(R.id.pickBtn);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, asked[0]);
        // -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, asked, new int[] { -1 }); // refused
        assertTrue(!shown(R.id.galleryOverlay) && ShadowToast.getTextOfLatestToast() != null);
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[] { 0 }); // allowed
        ViewGroup grid = view(R.id.galleryGrid);
        waitUntil(() -> grid.getChildCount() == 1);
        assertEquals("camera (1)", text(R.id.galleryFolderTitle));
        click(R.id.folderDropdownBtn);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, menu.getMenu().size());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals("Movies (2)", text(R.id.galleryFolderTitle));
        TextView tile = (TextView) grid.getChildAt(0);
        // a.mp4 has 10 frames at 10 fps, one second, shown as 0:01.
        assertEquals("a.mp4\n0:01", tile.getText().toString());
        // Index 1 is the top drawable, where the thumbnail goes.
        waitUntil(() -> tile.getCompoundDrawables()[1] != null); // the thumbnail
        tile.performClick();
        assertEquals("a.mp4", text(R.id.settingsFilename));
        assertTrue(shown(R.id.settingsState) && text(R.id.settingsInfo).contains("0:01"));
    }

    @Test
    public void autoTakesFramesAtTheTypedRateInTimeOrderAndCancelKeepsThem() throws Exception {
        startOnClip();
        // Both an empty field and 0 are refused before the run starts.
        for (String rate : new String[] { "", "0" }) {
            extract(R.id.modeAutoBtn, rate);
            assertTrue(shown(R.id.settingsState));
            assertEquals("Enter a frame rate above 0", ShadowToast.getTextOfLatestToast());
        }
        ((TextView) view(R.id.fpsInput)).setText("2");
        click(R.id.startBtn);
        waitUntil(() -> shown(R.id.gridContainer));
        // 3000 ms at 2 fps gives 6 samples at 0, 0.5 … 2.5 s, which are source frames 0, 5 … 25.
        assertEquals(6, cells());
        assertArrayEquals(new int[] { 0, 5, 10, 15, 20, 25 }, clockFrames(new File(activity.getCacheDir(), "frames")));
        // Once idle, the app's pools (the grid's loaders, the activity's I/O thread) end their threads.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pool-")));

        pickFirstVideo();
        ((TextView) view(R.id.fpsInput)).setText("30");
        // 30 fps asks for 90 frames, and Cancel follows at once.
        click(R.id.startBtn);
        click(R.id.cancelBtn);
        for (int i = 0; i < 50; i++) { idle(); Thread.sleep(20); }
        // After about a second of idling, the cancelled run has not replaced the earlier six
        // cells.
        assertTrue(shown(R.id.settingsState) && cells() == 6);
    }

    @Test
    public void facesKeepsOnlyTheFramesWithAFace() throws Exception {
        // A bright band in the middle during the second and fourth seconds.
        video("faces.mp4", 40, (f, x) -> f / 10 % 2 == 1 && Math.abs(x - 32) < 8 ? Color.WHITE : Color.DKGRAY);
        activity = AppLauncher.start(tmp.getRoot());
        // At 1 fps the 4 s clip is sampled at frames 0, 10, 20 and 30; the test expects faces only
        // in 10 and 30, the banded ones.
        extract(R.id.modeFacesBtn, "1");
        assertEquals(2, cells());

        // Deleted so the next pick opens none.mp4.
        new File(tmp.getRoot(), "faces.mp4").delete();
        video("none.mp4", 40, (f, x) -> Color.DKGRAY);
        extract(R.id.modeFacesBtn, "1");
        assertEquals("No face found in this video", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A down and an up at the cell's centre, dispatched through the grid, toggle that cell's
     * selection.
     */
    private void tap(GridLayout grid, int cell) {
        View c = grid.getChildAt(cell);
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void saveWritesTheSelectedFramesAndPerRowSetsTheColumns() throws Exception {
        startOnClip();
        extract(R.id.modeAutoBtn, "2");
        GridLayout grid = view(R.id.frameGrid);
        // Cells 1 and 4 hold the 0.5 s and 2 s samples, source frames 5 and 20.
        tap(grid, 1);
        tap(grid, 4);
        assertEquals("2 of 6 selected", text(R.id.statusText));
        click(R.id.saveBtn);
        waitUntil(() -> shown(R.id.modalOverlay));
        assertTrue(text(R.id.modalText).startsWith("Saved 2 of 2"));
        // Saved as clip_frame_00001.jpg and clip_frame_00004.jpg and read back in that name order.
        assertArrayEquals(new int[] { 5, 20 }, savedFrames());
        click(R.id.modalOpen);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.id.modalClose);
        assertTrue(!shown(R.id.modalOverlay));

        click(R.id.perRow2Btn);
        assertTrue(highlighted(R.id.perRow2Btn) && !highlighted(R.id.perRow3Btn));
        // With two columns, the third cell starts a second row.
        assertTrue(grid.getChildAt(2).getTop() > grid.getChildAt(1).getTop()); // two a row
        grid.setColumns(4); // as a pinch does
        assertTrue(highlighted(R.id.perRow4Btn) && !highlighted(R.id.perRow2Btn));
    }

    @Test
    public void manualStepsSeeksAndSavesTheFrameOnScreen() throws Exception {
        startOnClip();
        click(R.id.modeManualBtn);
        pickFirstVideo();
        // 30 frames at 10 fps make 3 s.
        assertEquals("0:03", text(R.id.manualDuration));
        // Each step adds one frame of 3000 ÷ 30 = 100 ms, so two steps save the frame at 200 ms.
        click(R.id.manualNext);
        click(R.id.manualNext);
        click(R.id.manualSave);
        waitUntil(() -> text(R.id.manualSaveStatus).startsWith("Saved"));
        SeekBar slider = view(R.id.manualSlider);
        // fromUser true makes the listener seek to 2000 ms.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 2000, true);
        assertEquals("0:02", text(R.id.manualTime));
        click(R.id.manualSave);
        waitUntil(() -> text(R.id.manualSaveStatus).startsWith("Saved the frame at 2.000"));
        // clip_2000ms sorts before clip_200ms because '0' comes before 'm'.
        assertArrayEquals(new int[] { 20, 2 }, savedFrames()); // clip_2000ms.jpg, clip_200ms.jpg
        click(R.id.speed4Btn);
        // The speed is stored and highlighted even though nothing is playing.
        assertTrue(highlighted(R.id.speed4Btn) && !highlighted(R.id.speed1Btn));
    }
}
