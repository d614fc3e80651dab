/*
 * Shows a list of image frames as a scrollable grid of equal cells, where taps toggle selection
 * and pinches change the column count between one and four. setFrames replaces the list, creates
 * one cell child per frame at the same index, and starts work on a three-thread pool: one task
 * reads the first image's size to set the shared row height, and each cell decodes its own
 * downsampled bitmap. Workers write results into the FrameItem objects and post back to the main
 * thread to relayout or redraw. Selection is kept as a set of frame indexes that double as child
 * positions, and every change is reported with the selected and total counts.
 */
package com.sytatia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Custom grid view — each cell is a {@link FrameCellView}.
 * Selection and pinch-zoom are handled here.
 */
public class GridLayout extends ViewGroup {

    // ── Data ──────────────────────────────────────────────────────────────────
    private final List<FrameItem> frames   = new ArrayList<>();
    /**
     * Indexes into frames, which are also child positions; getSelected hands out a copy, so
     * callers cannot change this set.
     */
    private final Set<Integer>    selected = new HashSet<>();

    // ── Layout state ──────────────────────────────────────────────────────────
    private int   columns  = 3;
    /**
     * Cell width in pixels, recomputed on each measure; onLayout uses whatever the last onMeasure
     * left here.
     */
    private int   cellSize = 0;
    private int   cellHeight = 0;  // per-cell height based on actual aspect ratio
    private float gridAspectRatio = 0f; // shared aspect ratio from first image
    /**
     * Gap in pixels around and between cells, used the same way on both axes.
     */
    private int   padding  = 8;

    /**
     * Index of the most recently tapped cell, or -1 before any tap.
     */
    private int lastTapped = -1;

    // ── Zoom ──────────────────────────────────────────────────────────────────
    private static final int MIN_COLUMNS = 1;
    private static final int MAX_COLUMNS = 4;

    // True while a pinch gesture is in progress, so the parent ScrollView
    // is kept from intercepting touch events.
    private boolean scaling      = false;
    /**
     * Running product of pinch scale factors since the pinch began or the column count last
     * changed.
     */
    private float   scaleAccum   = 1f;

    // Idle threads end after a second, so a detached or discarded grid leaves none running.
    private final ThreadPoolExecutor imageLoader =
            new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Carries worker results back to the UI thread, where the frame list and layout fields are
     * read.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ── Gesture detectors ─────────────────────────────────────────────────────
    private GestureDetector      gestureDetector;
    private ScaleGestureDetector scaleDetector;

    // ── Listeners ─────────────────────────────────────────────────────────────
    public interface OnSelectionChangedListener { void onSelectionChanged(int selectedCount, int totalCount); }
    public interface OnColumnsChangedListener   { void onColumnsChanged(int newColumns); }

    private OnSelectionChangedListener selectionListener;
    private OnColumnsChangedListener   columnsListener;

    // ── Constructors ──────────────────────────────────────────────────────────
    public GridLayout(Context context) { super(context); init(); }
    public GridLayout(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    /**
     * Shared by both constructors. setWillNotDraw(false) keeps the group's own drawing pass on,
     * and the detectors are wired to inner listeners that read and change this view's fields
     * directly.
     */
    private void init() {
        setWillNotDraw(false);
        imageLoader.allowCoreThreadTimeOut(true);
        gestureDetector = new GestureDetector(getContext(), new TapListener());
        gestureDetector.setIsLongpressEnabled(false); // prevent long-press stealing events
        scaleDetector   = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    // ── Public API ────────────────────────────────────────────────────────────
    public void setColumns(int cols) {
        // Clamps to 1..4, so 0 becomes 1 and 6 becomes 4; an unchanged result returns early with
        // no relayout and no listener call, which is what a pinch past either limit hits.
        int c = Math.max(MIN_COLUMNS, Math.min(MAX_COLUMNS, cols));
        if (c == columns) return;
        columns = c;
        requestLayout();
        if (columnsListener != null) columnsListener.onColumnsChanged(columns);
    }
    public int getColumns() { return columns; }

    public void setOnColumnsChangedListener(OnColumnsChangedListener l) { columnsListener = l; }
    public void setOnSelectionChangedListener(OnSelectionChangedListener l) { selectionListener = l; }

    /**
     * Old cells are removed before the list is replaced, and the list is filled before cells are
     * built, because each FrameCellView constructor looks up its FrameItem to start loading. Row
     * height falls back to 16:9 until precomputeAspectRatio posts a ratio, and listeners are told
     * zero selected out of the new count.
     */
    public void setFrames(List<FrameItem> items) {
        for (FrameItem f : frames) f.bitmap = null; // release old bitmaps
        removeAllViews();
        frames.clear();
        selected.clear();
        frames.addAll(items);
        for (int i = 0; i < frames.size(); i++) {
            FrameCellView cell = new FrameCellView(getContext(), i);
            addView(cell);
        }
        gridAspectRatio = 0f;
        requestLayout();
        notifySelection();
        // Try to get aspect ratio from first frame metadata before decoding
        precomputeAspectRatio();
    }

    private void precomputeAspectRatio() {
        if (frames.isEmpty()) return;
        FrameItem first = frames.get(0);
        // Snapshot, so the worker iterates a copy while the main thread may call setFrames again.
        List<FrameItem> items = new ArrayList<>(frames);
        imageLoader.submit(() -> {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(first.path, opts);
                // Only the header was read; for example 1920 wide by 1080 high gives 1080/1920 =
                // 0.5625. A file whose size can't be read gives no positive dimensions and changes
                // nothing.
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    float ar = (float)opts.outHeight / opts.outWidth;
                    // Apply same ratio to all items
                    for (FrameItem f : items) f.aspectRatio = ar;
                    // Layout state is only touched on the main thread, hence the post; a newer
                    // list keeps its own ratio.
                    mainHandler.post(() -> {
                        // The check is by reference, so a new list whose first item is a different
                        // FrameItem object rejects this result even if it names the same file.
                        if (frames.isEmpty() || frames.get(0) != first) return;
                        gridAspectRatio = ar;
                        requestLayout();
                    });
                }
            } catch (Exception ignored) {}
        });
    }

    public Set<Integer> getSelected() { return new HashSet<>(selected); }
    /**
     * Walks every child instead of the old set, so all cells redraw unchecked whatever their prior
     * state.
     */
    public void clearSelection() {
        selected.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof FrameCellView) ((FrameCellView) v).setSelected(false);
        }
        notifySelection();
    }

    private void notifySelection() {
        if (selectionListener != null) selectionListener.onSelectionChanged(selected.size(), frames.size());
    }

    private void toggleSelect(int index) {
        // Set has no index-based remove, so the int is boxed and removed as a value.
        if (selected.contains(index)) selected.remove(index);
        else selected.add(index);
        updateCellSelection(index);
        notifySelection();
    }

    /**
     * Only adds, never removes; for example a=7 and b=4 select 4, 5, 6 and 7, leave other entries
     * as they were, then notify once.
     */
    private void setSelectRange(int a, int b) {
        int lo = Math.min(a, b), hi = Math.max(a, b);
        for (int i = lo; i <= hi; i++) { selected.add(i); updateCellSelection(i); }
        notifySelection();
    }

    /**
     * Uses the child at the frame's index; getChildAt yields null outside the child range, so
     * nothing happens then.
     */
    private void updateCellSelection(int index) {
        View v = getChildAt(index);
        if (v instanceof FrameCellView)
            ((FrameCellView) v).setSelected(selected.contains(index));
    }

    // ── Layout ────────────────────────────────────────────────────────────────

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The height spec is ignored; height comes from the row count below. A zero width falls
        // back to 1080.
        int width = MeasureSpec.getSize(widthSpec);
        if (width <= 0) width = 1080;
        // Width minus columns+1 gaps, split evenly: 1080 wide, 3 columns, padding 8 gives (1080 -
        // 32) / 3 = 349, with the remainder dropped.
        cellSize = (width - padding * (columns + 1)) / columns;
        if (cellSize < 1) cellSize = 1;
        float ar = (gridAspectRatio > 0) ? gridAspectRatio : 0.5625f; // default 16:9
        // With the default ratio, 349 * 0.5625 = 196.31 rounds to 196.
        cellHeight = Math.max(1, Math.round(cellSize * ar));
        // Rounds up, so 10 frames in 3 columns make 4 rows.
        int rows = (frames.size() + columns - 1) / columns;
        // In the running example 4 * 196 + 5 * 8 = 824 pixels: one gap above each row and one
        // below the last.
        int totalHeight = rows * cellHeight + (rows + 1) * padding;
        setMeasuredDimension(width, totalHeight);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child gets exactly one cell's size, so cells never size themselves.
            child.measure(
                MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Fills rows left to right; in the example child 4 sits at column 1, row 1, so left =
            // 8 + 357 = 365 and top = 8 + 204 = 212.
            int col  = i % columns;
            int row  = i / columns;
            int left = padding + col * (cellSize + padding);
            int top  = padding + row * (cellHeight + padding);  // use real cellHeight, not square
            View child = getChildAt(i);
            child.layout(left, top, left + cellSize, top + cellHeight);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) { super.dispatchDraw(canvas); }

    // ── Touch handling ────────────────────────────────────────────────────────

    /**
     * When a second finger lands (pinch start), the parent view
     * (NestedScrollView / ScrollView) is told not to intercept this gesture,
     * so the pinch is not taken over as a scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Feed scaleDetector early so it can track pinch
        scaleDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // Second finger down → a pinch, not a scroll.
            // Tell the ScrollView to back off immediately.
            requestDisallowInterceptTouchEvent(true);
            return true;
        }

        // While scaling in progress, always consume (never let ScrollView scroll)
        if (scaling || event.getPointerCount() > 1) {
            return true;
        }

        // Single finger: don't intercept.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector runs first, so scaling is already set by the time the tap listener
        // checks it for the same event.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Re-allow ScrollView to intercept for future scrolls
            requestDisallowInterceptTouchEvent(false);
            scaling = false;
        }
        // Returning true for every event, the down included, keeps the rest of the gesture coming
        // to this view.
        return true;
    }

    /**
     * Bounds are inclusive and the first match in child order wins; a point in a gap returns -1,
     * e.g. x = 360 between the cells at 8..357 and 365..714.
     */
    private int getCellAtPoint(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x <= child.getRight() &&
                y >= child.getTop()  && y <= child.getBottom()) return i;
        }
        return -1;
    }

    // ── Gesture listeners ─────────────────────────────────────────────────────

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override public boolean onDown(MotionEvent e) { return true; }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap ending while a pinch is running is dropped without touching selection.
            if (scaling) return false;
            int idx = getCellAtPoint(e.getX(), e.getY());
            if (idx >= 0) {
                toggleSelect(idx);
                lastTapped = idx;
                // Haptic feedback fires only when a tap hit a cell.
                performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
            // Once a scroll gesture is seen outside a pinch,
            // re-allow ScrollView to intercept.
            if (!scaling) {
                requestDisallowInterceptTouchEvent(false);
            }
            return false; // don't consume here — let ScrollView do its job
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            scaleAccum = 1f;
            // Ensure parent ScrollView cannot scroll during pinch
            requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factors compound, so 1.1, 1.1, 1.05 reach 1.21 and then 1.27, crossing 1.25 and
            // dropping one column. The reset lets a continued pinch step again; at a limit
            // setColumns does nothing but the reset still happens.
            scaleAccum *= detector.getScaleFactor();
            if (scaleAccum >= 1.25f) {
                setColumns(columns - 1); // zoom in = fewer columns
                scaleAccum = 1f;
            } else if (scaleAccum <= 0.8f) {
                setColumns(columns + 1); // zoom out = more columns
                scaleAccum = 1f;
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // scaling is also cleared on the final up or cancel in onTouchEvent.
            scaling = false;
        }
    }

    // ── FrameCellView ─────────────────────────────────────────────────────────

    class FrameCellView extends View {
        /**
         * Fixed at creation; it is both the child position and the index into frames.
         */
        private final int   index;
        private boolean     isSelected = false;

        /**
         * Paints are built once per cell; onDraw still overwrites colors and text sizes on several
         * of them each frame.
         */
        private final Paint checkPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint checkBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint checkmarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint metaPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint metaBgPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borderPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);

        FrameCellView(Context ctx, int position) {
            super(ctx);
            this.index = position;

            checkPaint.setStyle(Paint.Style.FILL);
            checkBgPaint.setStyle(Paint.Style.FILL);
            checkBgPaint.setColor(0x80000000);
            checkmarkPaint.setColor(0xFFFFFFFF);
            checkmarkPaint.setTextSize(11 * getResources().getDisplayMetrics().density);
            checkmarkPaint.setTextAlign(Paint.Align.CENTER);
            metaPaint.setColor(0xFF777777);
            metaPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
            metaBgPaint.setColor(0xFF111215);
            metaBgPaint.setStyle(Paint.Style.FILL);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(3f);

            // Starts decoding at construction, so every cell loads whether or not it is on screen.
            loadBitmap();
        }

        @Override
        public void setSelected(boolean sel) { isSelected = sel; invalidate(); }

        private void loadBitmap() {
            if (index >= frames.size()) return;
            FrameItem item = frames.get(index);
            // Skips decoding when the FrameItem already holds a bitmap.
            if (item.bitmap != null) return;
            imageLoader.submit(() -> {
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(item.path, opts);
                    int ss = 1;
                    if (opts.outWidth > 720 || opts.outHeight > 720) {
                        // Integer division of each side by 720, larger result kept; 4000 by 3000
                        // gives max(5, 4) = 5. A 1000 by 500 image gives max(1, 0) = 1, which the
                        // guard below keeps from reaching zero.
                        ss = Math.max(opts.outWidth / 720, opts.outHeight / 720);
                        if (ss < 1) ss = 1;
                    }
                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = ss;
                    Bitmap bmp = BitmapFactory.decodeFile(item.path, opts);
                    // The bitmap is written from the worker thread; the posted invalidate makes
                    // onDraw pick it up on the main thread.
                    if (bmp != null) { item.bitmap = bmp; mainHandler.post(() -> invalidate()); }
                } catch (Exception ignored) {}
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            float dp = getResources().getDisplayMetrics().density;

            canvas.drawColor(0xFF0C0D0F);
            if (index < frames.size() && frames.get(index).bitmap != null) {
                Bitmap bmp = frames.get(index).bitmap;
                // The whole bitmap is stretched into the whole cell, so its proportions change
                // when they differ from the shared row ratio.
                Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                RectF dst = new RectF(0, 0, w, h);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                p.setAntiAlias(true);
                canvas.drawBitmap(bmp, src, dst, p);
            }

            // Label chip
            String label = "#" + (index + 1);
            // Text size is reset on each draw, replacing the 10dp set in the constructor. The chip
            // is 14dp tall at the bottom left, text width plus 4dp per side, and the label counts
            // from one, so index 0 reads #1.
            metaPaint.setTextSize(9.5f * dp);
            float tw = metaPaint.measureText(label);
            float pad = 4f * dp;
            canvas.drawRect(0, h - 14f * dp, tw + pad * 2, h, metaBgPaint);
            metaPaint.setColor(0xFFBBBBBB);
            canvas.drawText(label, pad, h - 4f * dp, metaPaint);

            // Border
            borderPaint.setColor(isSelected ? 0xFF2563EB : 0x00000000);
            // Drawn on every pass; when unselected the color is fully transparent, so no border
            // shows.
            canvas.drawRoundRect(new RectF(1.5f, 1.5f, w - 1.5f, h - 1.5f), 6f * dp, 6f * dp, borderPaint);

            // Checkbox
            float ckR = 9f * dp;
            // Radius 9dp, center 5dp in from the top and right edges; at density 2 on a 349-pixel
            // cell the center is at x = 349 - 18 - 10 = 321, y = 28.
            float cx  = w - ckR - 5f * dp;
            float cy  = ckR + 5f * dp;
            if (isSelected) {
                checkPaint.setColor(0xFF2563EB);
                canvas.drawCircle(cx, cy, ckR, checkPaint);
                checkmarkPaint.setColor(0xFFFFFFFF);
                checkmarkPaint.setTextSize(11f * dp);
                canvas.drawText("✓", cx, cy + 4f * dp, checkmarkPaint);
            } else {
                checkBgPaint.setColor(0x80000000);
                canvas.drawCircle(cx, cy, ckR, checkBgPaint);
                // A fresh ring paint is made on each unselected draw and is not reused.
                Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                ringPaint.setStyle(Paint.Style.STROKE);
                ringPaint.setColor(0x80FFFFFF);
                ringPaint.setStrokeWidth(1.5f);
                canvas.drawCircle(cx, cy, ckR, ringPaint);
            }
        }
    }
}
