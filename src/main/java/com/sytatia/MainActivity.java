/*
 * Runs a single screen that shows one of the five panels in STATES at a time: empty, settings,
 * progress, frame grid or the Manual player. The gallery scan, thumbnails and saves run on one
 * background thread and post their results back through mainHandler. An Auto or Faces run starts a
 * thread that probes the video and sizes a fixed pool. The pool's workers share an index counter
 * and a result list, while that thread posts progress runnables every 200 ms. runToken and the
 * identity of extractResults let a cancel or a newer run silence an older one. Finished frames
 * fill the grid, and selected ones are copied into MediaStore pictures.
 */
package com.sytatia;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * The one screen: pick a video, then take frames from it (Auto), keep the frames with a face
 * (Faces), or step through it and save the frame on screen (Manual).
 */
public class MainActivity extends Activity {

    /**
     * Mode values double as indexes into modeBtns: onCreate wires button n to setMode(n), and
     * setMode highlights modeBtns[m].
     */
    private static final int MODE_AUTO   = 0;
    private static final int MODE_FACES  = 1;
    private static final int MODE_MANUAL = 2;
    private static final int REQ_VIDEO   = 1;
    /**
     * Entry i is the speed of speedBtns[i]; setSpeed(i) reads it, so both arrays must stay in the
     * same order.
     */
    private static final float[] SPEEDS  = { 1f, 2f, 4f, 8f };
    /**
     * showState makes exactly one of these panels visible and hides every other one listed here.
     */
    private static final int[] STATES = { R.id.emptyState, R.id.settingsState, R.id.progressState,
                                          R.id.gridContainer, R.id.manualState };

    /**
     * Read when a video is picked and when Start is tapped, to choose between Manual, settings,
     * and the Faces or Auto thread.
     */
    private int mode = MODE_AUTO;
    private VideoFolderScanner.VideoItem video;
    private List<VideoFolderScanner.VideoFolder> folders = new ArrayList<>();
    /**
     * Its list positions match the grid's cell indexes, which saveSelected uses to look items up;
     * each finished run replaces the whole list.
     */
    private List<FrameItem> frames = new ArrayList<>();

    private final Handler         mainHandler = new Handler(Looper.getMainLooper());
    // One thread, ending when idle, so an activity left on a screen change leaves none running.
    private final ExecutorService ioExecutor  =
            new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    // ── Extraction run ──
    // Progress posts carry their run's token; cancelling or finishing clears runToken, so the
    // posts of an older run are dropped.
    private volatile long runToken;
    /**
     * Copied from video at Start so probe and every worker keep reading that run's file even if
     * another video is picked meanwhile.
     */
    private String       extractPath;
    private File         framesDir;
    private int          extractTotal;
    /**
     * Each run assigns a new list; workers loop only while their own list is still this one, so a
     * newer run stops them, and volatile makes the switch visible across threads.
     */
    private volatile List<String> extractResults;
    /**
     * Written on the I/O thread after a successful MediaStore copy and read on the main thread by
     * openSaved, hence volatile.
     */
    private volatile Uri lastSaved;

    // ── Manual player ──
    private double      manualPosMs;
    /**
     * Length of one frame in ms, used for stepping and for the frame number; manualPosMs stays a
     * double so repeated steps of, say, 33.33 ms keep their fractions.
     */
    private double      manualFrameMs;
    private float       speed = 1f;
    /**
     * Set from the VideoView's prepared callback and null until then, which applySpeed checks.
     */
    private MediaPlayer player;

    private GridLayout frameGrid;
    private VideoView  manualVideo;
    private SeekBar    manualSlider;
    private View[]     modeBtns, perRowBtns, speedBtns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Working folder for extracted JPEGs; startExtraction empties it before each run.
        framesDir    = new File(getCacheDir(), "frames");
        frameGrid    = findViewById(R.id.frameGrid);
        manualVideo  = findViewById(R.id.manualVideo);
        manualSlider = findViewById(R.id.manualSlider);
        modeBtns   = views(R.id.modeAutoBtn, R.id.modeFacesBtn, R.id.modeManualBtn);
        perRowBtns = views(R.id.perRow1Btn, R.id.perRow2Btn, R.id.perRow3Btn, R.id.perRow4Btn);
        speedBtns  = views(R.id.speed1Btn, R.id.speed2Btn, R.id.speed4Btn, R.id.speed8Btn);
        // The loop covers the four per-row and speed buttons; only indexes 0 to 2 have a mode
        // button, hence the guard, and n gives each lambda its own copy of the index.
        for (int i = 0; i < perRowBtns.length; i++) {
            int n = i;
            if (n < modeBtns.length) modeBtns[n].setOnClickListener(v -> setMode(n));
            // Button index 0..3 means 1..4 columns.
            perRowBtns[n].setOnClickListener(v -> frameGrid.setColumns(n + 1));
            speedBtns[n].setOnClickListener(v -> setSpeed(n));
        }
        onClick(R.id.pickBtn, v -> pickVideo());
        onClick(R.id.pickBtn2, v -> pickVideo());
        onClick(R.id.galleryCloseBtn, v -> show(R.id.galleryOverlay, false));
        onClick(R.id.folderDropdownBtn, this::showFolderMenu);
        onClick(R.id.startBtn, v -> startExtraction());
        // Clearing the token makes awaitWorkers stop the pool and showProgress drop later posts,
        // so the frame grid keeps its earlier cells.
        onClick(R.id.cancelBtn, v -> { runToken = 0; showState(R.id.settingsState); });
        onClick(R.id.saveBtn, v -> saveSelected());
        onClick(R.id.modalOpen, v -> openSaved());
        onClick(R.id.modalClose, v -> show(R.id.modalOverlay, false));
        onClick(R.id.manualPlayPause, v -> setPlaying(!manualVideo.isPlaying()));
        onClick(R.id.manualPrev, v -> stepFrames(-1));
        onClick(R.id.manualNext, v -> stepFrames(1));
        onClick(R.id.manualSave, v -> saveManualFrame());

        frameGrid.setOnSelectionChangedListener((selectedCount, totalCount) -> {
            setText(R.id.statusText, selectedCount + " of " + totalCount + " selected");
            findViewById(R.id.saveBtn).setEnabled(selectedCount > 0);
        });
        // Columns can change without the buttons, e.g. through setColumns, so the highlight
        // follows the grid: 3 columns lights perRowBtns[2].
        frameGrid.setOnColumnsChangedListener(cols -> highlight(perRowBtns, cols - 1));
        highlight(perRowBtns, frameGrid.getColumns() - 1);
        highlight(speedBtns, 0);
        // Keeps the MediaPlayer so speed can be changed later; if playback began before preparing
        // finished, the chosen speed is applied now.
        manualVideo.setOnPreparedListener(mp -> { player = mp; if (mp.isPlaying()) applySpeed(); });
        manualVideo.setOnCompletionListener(mp -> setText(R.id.manualPlayPause, "Play"));
        manualSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // showManualPosition calls setProgress, which reports fromUser false, so only
                // drags seek and the two don't loop.
                if (fromUser) seekManual(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        // With no video yet, this only highlights Auto and sets the rate label.
        setMode(MODE_AUTO);
    }

    private View[] views(int... ids) {
        View[] v = new View[ids.length];
        for (int i = 0; i < ids.length; i++) v[i] = findViewById(ids[i]);
        return v;
    }

    private void onClick(int id, View.OnClickListener l) { findViewById(id).setOnClickListener(l); }

    private void setText(int id, CharSequence text) { ((TextView) findViewById(id)).setText(text); }

    private void show(int id, boolean visible) { findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE); }

    private boolean shown(int id) { return findViewById(id).getVisibility() == View.VISIBLE; }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /** Draws the button at {@code active} with the accent background and the rest plainly. */
    private void highlight(View[] buttons, int active) {
        for (int i = 0; i < buttons.length; i++)
            buttons[i].setBackgroundResource(i == active ? R.drawable.btn_accent_bg : R.drawable.btn_bg);
    }

    private void showState(int state) {
        // Any panel other than Manual pauses the player and cancels its position tick.
        if (state != R.id.manualState) setPlaying(false);
        for (int s : STATES) show(s, s == state);
    }

    private void setMode(int m) {
        mode = m;
        highlight(modeBtns, m);
        setText(R.id.fpsSettingsLabel, m == MODE_FACES ? "Frames a second to check for faces"
                                                       : "Frames a second to extract");
        // Without a video, the mode only changes the buttons and label; panels switch once one is
        // picked.
        if (video == null) return;
        // Entering Manual cancels any running extraction; leaving Manual goes back to settings,
        // while switching between Auto and Faces keeps the current panel.
        if (m == MODE_MANUAL) { runToken = 0; showManual(); }
        else if (shown(R.id.manualState)) showSettings();
    }

    private void showSettings() {
        setText(R.id.settingsFilename, video.filename);
        setText(R.id.settingsInfo, "Duration " + video.formattedDuration() + " · "
                + Formatter.formatShortFileSize(this, video.sizeBytes));
        showState(R.id.settingsState);
    }

    // ── Picking a video ──

    private void pickVideo() {
        // From API level TIRAMISU, videos need READ_MEDIA_VIDEO; earlier levels ask for
        // READ_EXTERNAL_STORAGE.
        String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) openGallery();
        else requestPermissions(new String[] { perm }, REQ_VIDEO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != REQ_VIDEO) return;
        // An empty results array, as when the request is interrupted, is treated like a refusal.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) openGallery();
        else toast("No access to the videos");
    }

    private void openGallery() {
        show(R.id.galleryOverlay, true);
        setText(R.id.galleryFolderTitle, "Looking for videos…");
        ((ViewGroup) findViewById(R.id.galleryGrid)).removeAllViews();
        // The scan runs on the I/O thread; folders is assigned only on the main thread, and then
        // the first folder is shown.
        ioExecutor.execute(() -> {
            List<VideoFolderScanner.VideoFolder> found = VideoFolderScanner.scan(this);
            mainHandler.post(() -> { folders = found; showFolder(0); });
        });
    }

    private static String folderLabel(VideoFolderScanner.VideoFolder f) {
        return f.displayName + " (" + f.videoCount + ")";
    }

    private void showFolder(int index) {
        ViewGroup grid = findViewById(R.id.galleryGrid);
        grid.removeAllViews();
        boolean any = !folders.isEmpty();
        show(R.id.folderDropdownBtn, any);
        show(R.id.galleryScroll, any);
        if (!any) { setText(R.id.galleryFolderTitle, "No videos found on this device"); return; }
        // index is 0 or a menu item's id, which showFolderMenu sets to the folder's position.
        VideoFolderScanner.VideoFolder folder = folders.get(index);
        setText(R.id.galleryFolderTitle, folderLabel(folder));
        for (VideoFolderScanner.VideoItem v : folder.videos) grid.addView(videoTile(v));
    }

    private void showFolderMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        for (int i = 0; i < folders.size(); i++) menu.getMenu().add(0, i, i, folderLabel(folders.get(i)));
        menu.setOnMenuItemClickListener(item -> { showFolder(item.getItemId()); return true; });
        menu.show();
    }

    /** A gallery tile: the video's name and length, under its thumbnail once that is loaded. */
    private View videoTile(VideoFolderScanner.VideoItem v) {
        TextView tile = new TextView(this);
        tile.setText(v.filename + "\n" + v.formattedDuration());
        tile.setBackgroundResource(R.drawable.cell_normal_bg);
        tile.setPadding(8, 8, 8, 8);
        // Each tile is half the screen width wide.
        tile.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDisplayMetrics().widthPixels / 2,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT));
        tile.setOnClickListener(x -> onVideoPicked(v));
        // Thumbnails load one after another on the single I/O thread and are set as the top
        // drawable only when one could be made.
        ioExecutor.execute(() -> {
            Bitmap bmp = VideoFolderScanner.loadThumbnail(v.path, 320);
            if (bmp != null) mainHandler.post(() -> tile.setCompoundDrawablesWithIntrinsicBounds(
                    null, new BitmapDrawable(getResources(), bmp), null, null));
        });
        return tile;
    }

    private void onVideoPicked(VideoFolderScanner.VideoItem v) {
        video = v;
        // Picking a video cancels any extraction still running.
        runToken = 0;
        show(R.id.galleryOverlay, false);
        if (mode == MODE_MANUAL) showManual();
        else showSettings();
    }

    // ── Extraction (Auto and Faces) ──

    private void startExtraction() {
        double rate;
        // An empty or non-numeric entry becomes 0 and is rejected below.
        try { rate = Double.parseDouble(((TextView) findViewById(R.id.fpsInput)).getText().toString().trim()); }
        catch (NumberFormatException e) { rate = 0; }
        // Written as !(rate > 0) so that NaN, which parses from "NaN", fails too, as do 0 and
        // negatives.
        if (!(rate > 0)) { toast("Enter a frame rate above 0"); return; }

        // A new token per start; progress posts and workers compare it with runToken, which cancel
        // and completion reset to 0.
        long token = System.nanoTime();
        runToken = token;
        extractPath = video.path;
        // File names restart at frame_00000 on every run, so the previous run's JPEGs are removed
        // before new ones are written.
        File[] old = framesDir.listFiles();
        if (old != null) for (File f : old) f.delete();
        framesDir.mkdirs();
        setText(R.id.progressLabel, mode == MODE_FACES ? "Looking for faces…" : "Extracting frames…");
        setText(R.id.progressFilename, video.filename);
        setText(R.id.progressDetail, "");
        setText(R.id.progressSub, "");
        ((ProgressBar) findViewById(R.id.progressBar)).setProgress(0);
        showState(R.id.progressState);
        double r = rate;
        // rate is assigned inside a try block and is not effectively final, so the lambda captures
        // the copy r.
        if (mode == MODE_FACES) new Thread(() -> startFacesExtraction(r, token)).start();
        else new Thread(() -> extractWithMMRParallel(r, token)).start();
    }

    /** Frames taken at {@code rate} per second, at 0, 1/rate, … before the end; at least one. */
    private static int sampleCount(long durationMs, double rate) {
        // Example: 3000 ms at 2 fps gives ceil(6.0) = 6 frames, at 0, 0.5 … 2.5 s; a duration of 0
        // still gives 1.
        return (int) Math.max(1, Math.ceil(durationMs * rate / 1000.0));
    }

    /** Duration (ms), width, height and frame count of the video; 0 where it gives none. */
    private static long[] probe(String path) {
        // Slots stay 0 for any key the file lacks.
        long[] info = new long[4];
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                       MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT };
        // A file that cannot be opened, or a non-numeric value, ends the loop through the catch
        // and keeps whatever slots were already filled.
        try (MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
            mmr.setDataSource(path);
            for (int i = 0; i < keys.length; i++) {
                String value = mmr.extractMetadata(keys[i]);
                if (value != null) info[i] = Long.parseLong(value);
            }
        } catch (Exception ignored) {}
        return info;
    }

    /** Runs on its own thread: an Auto run, from the video's length to the last frame written. */
    private void extractWithMMRParallel(double rate, long token) {
        long[] info = probe(extractPath);
        // Probing can take a while, so a run cancelled meanwhile returns before any worker starts.
        if (token != runToken) return;
        // extractTotal is read by showProgress on the main thread for the percent and the finish
        // check.
        int total = extractTotal = sampleCount(info[0], rate);
        // Synchronized because every worker adds to it; its new identity also tells the previous
        // run's workers to stop.
        List<String> results = extractResults = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger next = new AtomicInteger(), done = new AtomicInteger();
        // With no width or height from probe, the frame size falls to 1 byte and the count becomes
        // the core count.
        int threads = computeThreadCount((int) info[1], (int) info[2]);
        awaitWorkers(extractByFrameIndex(next, results, done, total, rate, threads), token,
                () -> new AutoProgress(this, done.get(), token, rate));
    }

    /** One worker a core, but no more than half the free memory holds at three frames each. */
    private int computeThreadCount(int width, int height) {
        Runtime rt = Runtime.getRuntime();
        int  cores      = rt.availableProcessors();
        // Four bytes a pixel: 1920×1080 gives 8,294,400 bytes. With 200,000,000 bytes free,
        // 100,000,000 ÷ 24,883,200 gives 4 threads, then capped by the core count.
        long frameBytes = Math.max(1, (long) width * height * 4);
        // Headroom is the heap's maximum less the part in use now.
        long freeBytes  = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        int  threads    = (int) Math.max(1, Math.min(cores, freeBytes / 2 / (frameBytes * 3)));
        // Called from the extraction thread, so the numbers reach the progress subtitle through a
        // post.
        mainHandler.post(new ThreadCountReport(this, cores, frameBytes, freeBytes, threads));
        return threads;
    }

    void showThreadCount(int cores, long frameBytes, long freeBytes, int threads) {
        // Bytes are shown in MiB: 8,294,400 bytes prints as 7.9 MB.
        setText(R.id.progressSub, String.format(Locale.US, "%d threads · %d cores · %.1f MB a frame · %d MB free",
                threads, cores, frameBytes / 1048576.0, freeBytes / 1048576));
    }

    private ExecutorService extractByFrameIndex(AtomicInteger next, List<String> results, AtomicInteger done,
                                                int total, double rate, int threads) {
        // All workers share next, so each frame index goes to exactly one of them.
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        for (int i = 0; i < threads; i++)
            pool.execute(new AutoWorker(this, next, results, done, total, rate));
        return pool;
    }

    void runAutoWorker(AtomicInteger next, List results, AtomicInteger done, int total, double rate) {
        takeFrames(next, results, framesDir, done, total, rate, false);
    }

    void showAutoProgress(int done, long token, double rate) {
        showProgress(done, token, rate, false);
    }

    /** Runs on its own thread: a Faces run, sampling the video at {@code rate}. */
    private void startFacesExtraction(double rate, long token) {
        long[] info = probe(extractPath);
        if (token != runToken) return;
        extractTotal = sampleCount(info[0], rate);
        List<String> results = extractResults = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger next = new AtomicInteger(), done = new AtomicInteger();
        int threads = computeThreadCount((int) info[1], (int) info[2]);
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        for (int i = 0; i < threads; i++)
            pool.execute(new FacesWorker(this, next, results, framesDir, done, info[0], rate));
        awaitWorkers(pool, token, () -> new FacesProgress(this, done.get(), token, rate));
    }

    void runFacesWorker(AtomicInteger next, List results, File outDir, AtomicInteger done, long durationMs, double rate) {
        // total is recomputed from the same duration and rate, so it equals extractTotal.
        takeFrames(next, results, outDir, done, sampleCount(durationMs, rate), rate, true);
    }

    void showFacesProgress(int done, long token, double rate) {
        showProgress(done, token, rate, true);
    }

    /**
     * One worker: grabs the frame at index ÷ rate seconds for each index it takes below total and
     * writes it as a JPEG (in Faces, only with a face). Each index taken counts as done;
     * it stops once a newer run begins.
     */
    private void takeFrames(AtomicInteger next, List<String> results, File outDir, AtomicInteger done,
                            int total, double rate, boolean faces) {
        // Each worker opens its own retriever; if setDataSource fails, the grabs fail and each
        // index is still counted as done.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try { mmr.setDataSource(extractPath); } catch (Exception ignored) {}
        // Conditions run left to right: a newer run or an interrupt ends the loop before an index
        // is taken, and getAndIncrement hands out 0, 1, 2 …. The update counts done after each
        // index, even when no file was written, but not for the index at or past total that ends
        // the loop.
        for (int i; results == extractResults && !Thread.currentThread().isInterrupted()
                && (i = next.getAndIncrement()) < total; done.incrementAndGet()) {
            try {
                // i ÷ rate seconds in microseconds: index 3 at 2 fps gives 1,500,000 µs;
                // OPTION_CLOSEST asks for the frame nearest that time, not only a sync frame.
                Bitmap frame = mmr.getFrameAtTime(Math.round(i / rate * 1e6), MediaMetadataRetriever.OPTION_CLOSEST);
                // Five-digit zero padding makes name order equal index order up to 99,999.
                File out = new File(outDir, String.format(Locale.US, "frame_%05d.jpg", i));
                // The face test runs only in Faces mode, and a path is recorded only when its JPEG
                // was written.
                if (frame != null && (!faces || hasFace(frame)) && writeJpeg(frame, out)) results.add(out.getPath());
            } catch (Exception ignored) {}
        }
        // Released after the loop, whether it ended by finishing, by a newer run or by an
        // interrupt.
        try { mmr.release(); } catch (Exception ignored) {}
    }

    private static boolean hasFace(Bitmap frame) {
        // FaceDetector reads only RGB_565 bitmaps of even width.
        int w = frame.getWidth() & ~1, h = frame.getHeight();
        Bitmap rgb565 = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        new Canvas(rgb565).drawBitmap(frame, 0, 0, null);
        // Looks for at most one face; any hit counts.
        return new FaceDetector(w, h, 1).findFaces(rgb565, new FaceDetector.Face[1]) > 0;
    }

    private static boolean writeJpeg(Bitmap bmp, File out) {
        try (OutputStream os = new FileOutputStream(out)) {
            // JPEG at quality 92; the compress result is returned, and an IOException from opening
            // or closing the file gives false.
            return bmp.compress(Bitmap.CompressFormat.JPEG, 92, os);
        } catch (IOException e) {
            return false;
        }
    }

    /** Posts progress while the workers run and once when they are done; stops them on cancel. */
    private void awaitWorkers(ExecutorService pool, long token, Supplier<Runnable> progress) {
        // No new tasks are accepted, so awaitTermination can return true once every worker has
        // left its loop.
        pool.shutdown();
        try {
            // Every 200 ms: if the run is no longer current, shutdownNow interrupts the workers;
            // otherwise a fresh progress snapshot is posted.
            while (!pool.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                if (token != runToken) pool.shutdownNow();
                else mainHandler.post(progress.get());
            }
        } catch (InterruptedException ignored) {}
        // One last post after the pool ends carries the final count, which is done == total when
        // every index ran and is what switches to the grid; a cancelled run's post is dropped by
        // the token check.
        mainHandler.post(progress.get());
    }

    private void showProgress(int done, long token, double rate, boolean faces) {
        // Posts from a cancelled or superseded run are ignored.
        if (token != runToken) return;
        int total = extractTotal;
        ((ProgressBar) findViewById(R.id.progressBar)).setProgress(done * 100 / total);
        setText(R.id.progressDetail, done + " of " + total + " frames at " + rate + " fps"
                + (faces ? " · " + extractResults.size() + " with a face" : ""));
        // Finishes only once every index is counted. Clearing runToken makes any further post from
        // this run return early, such as the final post after a loop post that already saw the
        // full count.
        if (done < total) return;
        runToken = 0;
        // Copied so the sort and the grid don't depend on the shared list.
        List<String> paths = new ArrayList<>(extractResults);
        Collections.sort(paths); // zero-padded indexes: name order is time order
        if (paths.isEmpty()) {
            toast(faces ? "No face found in this video" : "No frame could be read from this video");
            showState(R.id.settingsState);
            return;
        }
        // A new list, so saveSelected tasks already holding the old one keep their items.
        frames = new ArrayList<>();
        // Each item's index is its position, matching the grid cell it fills.
        for (String p : paths) frames.add(new FrameItem(frames.size(), p, new File(p).getName()));
        frameGrid.setFrames(frames);
        showState(R.id.gridContainer);
    }

    // ── Saving to the device's pictures ──

    private void saveSelected() {
        // Sorted so frames are saved in time order.
        List<Integer> picked = new ArrayList<>(frameGrid.getSelected());
        Collections.sort(picked);
        // Captured on the main thread so the I/O task reads this run's items even if a new run
        // replaces frames.
        List<FrameItem> items = frames;
        // Example: clip.mp4 with frame_00005.jpg is saved as clip_frame_00005.jpg.
        String prefix = baseName(video.filename) + "_";
        ioExecutor.execute(() -> {
            int saved = 0;
            for (int i : picked)
                if (saveToPictures(new File(items.get(i).path), prefix + items.get(i).filename)) saved++;
            // Copied into final locals for the posted lambda.
            int ok = saved, failed = picked.size() - saved;
            mainHandler.post(() -> {
                setText(R.id.modalText, "Saved " + ok + " of " + picked.size() + " frames to Pictures/"
                        + getString(R.string.app_name) + (failed > 0 ? "\n" + failed + " could not be written" : ""));
                // Open is shown only when at least one copy succeeded, so lastSaved points to one
                // from this batch.
                show(R.id.modalOpen, ok > 0);
                show(R.id.modalOverlay, true);
            });
        });
    }

    private static String baseName(String filename) {
        int dot = filename.lastIndexOf('.');
        // dot > 0 keeps names such as .hidden whole; clip.mp4 gives clip.
        return dot > 0 ? filename.substring(0, dot) : filename;
    }

    /** Copies a JPEG into Pictures/&lt;app name&gt; through MediaStore; false when any step fails. */
    private boolean saveToPictures(File jpeg, String displayName) {
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name));
        // IS_PENDING 1 keeps the new image from other apps until the copy is done and it is set
        // back to 0.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        try {
            // Any exception from the insert, the copy or the update makes the method return false.
            Uri uri = cr.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            try (InputStream in = new FileInputStream(jpeg); OutputStream out = cr.openOutputStream(uri)) {
                byte[] buf = new byte[65536];
                // Copies in 64 KiB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            cr.update(uri, values, null, null);
            // Only a fully written image becomes the target of the Open button.
            lastSaved = uri;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void openSaved() {
        try {
            // The read grant lets the viewing app open the MediaStore URI.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(lastSaved, "image/jpeg")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            toast("No app here can show pictures");
        }
    }

    // ── Manual mode ──

    private void showManual() {
        showState(R.id.manualState);
        // probe supplies duration and frame count: 3000 ms and 30 frames give 100 ms a frame.
        long[] info = probe(video.path);
        // One frame at the video's own rate, or at 30 fps where it gives no frame count.
        manualFrameMs = info[0] > 0 && info[3] > 0 ? (double) info[0] / info[3] : 1000.0 / 30;
        setText(R.id.manualDuration, formatTime(video.durationMs));
        // Slider units are milliseconds, so its progress is the position.
        manualSlider.setMax((int) video.durationMs);
        manualVideo.setVideoPath(video.path);
        // Starts each picked video at 0 and refreshes the time and frame labels.
        seekManual(0);
    }

    private static String formatTime(long ms) {
        // Minutes and seconds: 125000 ms gives 2:05.
        return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    private void seekManual(double ms) {
        // Clamped to the slider's range: stepping back from 50 ms with 100 ms frames gives 0.
        manualPosMs = Math.max(0, Math.min(ms, manualSlider.getMax()));
        manualVideo.seekTo((int) Math.round(manualPosMs));
        showManualPosition();
    }

    private void showManualPosition() {
        manualSlider.setProgress((int) Math.round(manualPosMs));
        setText(R.id.manualTime, formatTime((long) manualPosMs));
        // Frame numbers count from 1: 200 ms with 100 ms frames gives Frame 3.
        setText(R.id.manualFrameInfo, String.format(Locale.US, "Frame %d · %.3f s",
                Math.round(manualPosMs / manualFrameMs) + 1, manualPosMs / 1000));
    }

    private void stepFrames(int n) {
        setPlaying(false);
        // Pausing first keeps the tick from overwriting the new position.
        seekManual(manualPosMs + n * manualFrameMs);
    }

    /**
     * While playing, copies the player's position into the slider and labels every 100 ms; once
     * playback stops, it resets the button to Play and stops rescheduling.
     */
    private final Runnable manualTick = new Runnable() {
        @Override public void run() {
            if (!manualVideo.isPlaying()) { setText(R.id.manualPlayPause, "Play"); return; }
            manualPosMs = manualVideo.getCurrentPosition();
            showManualPosition();
            mainHandler.postDelayed(this, 100);
        }
    };

    private void setPlaying(boolean play) {
        // Removing any pending tick first keeps at most one tick chain alive.
        mainHandler.removeCallbacks(manualTick);
        setText(R.id.manualPlayPause, play ? "Pause" : "Play");
        if (!play) { manualVideo.pause(); return; }
        manualVideo.start();
        applySpeed();
        mainHandler.postDelayed(manualTick, 100);
    }

    private void setSpeed(int index) {
        speed = SPEEDS[index];
        highlight(speedBtns, index);
        // While paused, the speed is only stored; setPlaying applies it on the next start.
        if (manualVideo.isPlaying()) applySpeed();
    }

    private void applySpeed() {
        // Setting a speed starts a paused player, so it is applied only while playing.
        if (player == null) return;
        try { player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed)); }
        catch (Exception ignored) {}
    }

    private void saveManualFrame() {
        // The position in µs for the retriever: 200.0 ms gives 200,000 µs and the name
        // clip_200ms.jpg.
        long timeUs = Math.round(manualPosMs * 1000);
        String path = video.path;
        String name = baseName(video.filename) + "_" + timeUs / 1000 + "ms.jpg";
        setText(R.id.manualSaveStatus, "Saving…");
        ioExecutor.execute(() -> {
            // The same cache file is reused by every save; the single I/O thread keeps saves from
            // overlapping.
            File jpeg = new File(getCacheDir(), "manual.jpg");
            boolean ok = false;
            try (MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
                mmr.setDataSource(path);
                Bitmap frame = mmr.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                // Stops at the first failing step, so a missing frame or a failed write skips the
                // MediaStore copy.
                ok = frame != null && writeJpeg(frame, jpeg) && saveToPictures(jpeg, name);
            } catch (Exception ignored) {}
            String status = ok ? String.format(Locale.US, "Saved the frame at %.3f s", timeUs / 1e6)
                               : "Could not save this frame";
            mainHandler.post(() -> setText(R.id.manualSaveStatus, status));
        });
    }
}
