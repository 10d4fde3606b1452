/*
 * Runs a zoomable color-by-number board in which each pixel of a small figure bitmap is one cell.
 * onDraw loads the figure lazily in two posted phases: dismissRunnable decodes the figure and
 * builds the cell grids and palette, then loadRunnable builds the colored layer and restores saved
 * progress. Taps, drag strokes and flood fills on a worker thread mark cells in cellFilled, raise
 * filledCounts and draw into coloredBitmap, and the counters, autosaves and video frames follow
 * those marks. When no color is left, the view zooms back to fit and offers a completion menu.
 * startFigure must run first to create the worker thread, and onDetachCleanup ends that thread,
 * saves progress and frees the bitmaps.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.galratix.ColorNo33_roma.R;
import com.galratix.galratixLib.ColorNo33.galratixPushButton.PushButton;

import app.ads.RewardedAdManager;
import anim.AnimationEndCallback;
import assetpack.AssetPackPaths;
import device.CameraCapability;
import storage.AppStorage;
import app.share.ImageShareHelper;
import util.ShareMessenger;
import app.figure.CompletionStore;
import app.figure.FeatureFlags;
import app.figure.FigureImages;
import app.figure.FigureShareHelper;
import app.hint.HintOverlay;
import imageio.BitmapFileLoader;
import popup.PopupDialog;
import app.video.PenVideoMaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The view owns the whole game state. On screen, a cell at column x lands at cellOffsetX +
 * drawOffsetX + x * baseScale * zoom, and rows work the same way with the Y fields. Every layer is
 * drawn into viewRect in unzoomed content coordinates, so the gray, border and colored layers line
 * up however large their own bitmaps are.
 */
public class Zoom_view extends View {
    /**
     * The three mode constants are the values of touchMode: idle, one-finger drag, and two-finger
     * pinch.
     */
    private static int modeIdle = 0;
    private static int modeDrag = 1;
    private static int modePinch = 2;
    /**
     * Selects drawing branches in onDraw and drawBorderLayer. Mode 0 draws per-cell backgrounds
     * and grid lines, mode 3 draws numbers into the border bitmap, and any mode other than 0
     * builds borderBitmap.
     */
    private int gameMode = 0;
    /**
     * Pixels per cell in borderBitmap (exportCellSize) and coloredBitmap (cellSize). loadFigure
     * lowers both together, so the two layers shrink in step for large figures.
     */
    private float exportCellSize = 7.0f;
    private float cellSize = 7.0f;
    /**
     * Used as baseScale = baseCellSize * viewWidth / figureWidth, so at zoom 1 the figure is three
     * view widths wide and fitZoom works out to one third.
     */
    private float baseCellSize = 3.0f;
    /**
     * Both are multiples of fitZoom. With fitZoom 1/3, zoom is clamped to the range 1/3 to 10 in
     * onDraw and in onScale.
     */
    private float minZoom = 1.0f;
    private float maxZoom = 30.0f;
    /**
     * Chooses how loadFigure and loadSavedProgress find the image. -4 and -5 have their own
     * loaders, -1 and -2 go through loadFigureBitmap, and any other value is used as a drawable
     * resource id.
     */
    private int sourceType;
    private String figureName;
    private boolean figureLoaded = false;
    private Paint textPaint;
    private Paint gridPaint;
    private Paint cellPaint;
    private Paint fillPaint;
    private Paint highlightPaint;
    private Paint overlayPaint;
    private Paint eraserPaint;
    private Paint bitmapPaint;
    private Paint borderPaint;
    private ProgressDialog progressDialog;
    /**
     * File path handed to loadFigureBitmap as the file to read, and to FigureImages.renderFigure
     * after each progress save.
     */
    private String dataDir;
    private float textOffsetY = 0.0f;
    private float baseScale = 1.0f;
    private float scaledWidth = 0.0f;
    private float scaledHeight = 0.0f;
    private float drawOffsetX = 0.0f;
    private float drawOffsetY = 0.0f;
    /**
     * fullRect covers the figure's own pixels, exportRect covers borderBitmap, thumbRect covers
     * coloredBitmap, and viewRect is the shared destination of size figure * baseScale that all
     * three are stretched into.
     */
    private Rect fullRect = null;
    private Rect exportRect = null;
    private Rect thumbRect = null;
    private Rect viewRect = null;
    float viewWidth;
    float viewHeight;
    float density;
    float iconSize;
    /**
     * Palette index of the color being painted. cellKeys holds indexes as strings, so comparisons
     * use String.valueOf(selectedIndex).
     */
    private int selectedIndex = 0;
    /**
     * Zoom at which the figure exactly fills the view width. When zoom equals it, onTouchEvent
     * recentres the figure on every event, so it cannot be dragged.
     */
    private float fitZoom = 1.0f;
    private float zoom = 1.0f;
    /**
     * Zoom used for the previous frame. onDraw uses it to keep the pinch focus fixed as zoom
     * changes, and paintAtTouch uses it to map screen points to cells.
     */
    private float lastZoom = 1.0f;
    /**
     * Finger position minus pan at ACTION_DOWN, so during a drag pan = finger - offset and the
     * figure moves exactly with the finger.
     */
    private float touchOffsetX = 0.0f;
    private float touchOffsetY = 0.0f;
    /**
     * Requested translation from dragging. onDraw clamps it into drawOffsetX/Y, and ACTION_DOWN
     * copies the clamped value back, so a drag never starts from an off-screen pan.
     */
    private float panX = 0.0f;
    private float panY = 0.0f;
    private boolean isScrolling = false;
    private float savedPanX = 0.0f;
    private float savedPanY = 0.0f;
    private int touchMode;
    /**
     * During a one-finger move this holds the finger's distance from its ACTION_DOWN point.
     * ACTION_UP still treats the gesture as a tap when it is under 10 px.
     */
    private double pinchDistance = 0.0d;
    private boolean isPinching = false;
    /**
     * Focus point for zooming: the midpoint of two pointers in a pinch. paintAtTouch overwrites it
     * with stroke points, and recentring sets it to 0.
     */
    private float touchX = 0.0f;
    private float touchY = 0.0f;
    /**
     * figureBitmap is the source with one pixel per cell. grayBitmap is its lightened gray copy
     * drawn underneath. borderBitmap holds per-cell backgrounds for modes other than 0, and
     * coloredBitmap holds painted cells at cellSize pixels each.
     */
    private Bitmap figureBitmap = null;
    private Bitmap grayBitmap = null;
    private Bitmap borderBitmap = null;
    private Bitmap coloredBitmap = null;
    private AppCompatActivity activity;
    private ColorByNumberActivity parentActivity = null;
    private ScaleGestureDetector scaleDetector;
    private boolean vibrationEnabled = true;
    int touchThreshold = 10;
    /**
     * These are parallel lists indexed by palette index: the ARGB color, its number of paintable
     * cells, how many of those are filled, and whether its luminance is dark. colorIndexMap maps
     * an ARGB value back to its index.
     */
    ArrayList paletteColors = null;
    ArrayList cellTotals = null;
    ArrayList filledCounts = null;
    ArrayList colorIsDark = null;
    HashMap colorIndexMap = null;
    /**
     * Together with previousDistance, previousScale and previousIndex, this field is neither read
     * nor written anywhere in the view.
     */
    private int lastSelectedCell = -1;
    private double previousDistance = 0.0d;
    private double previousScale = -1.0d;
    private int previousIndex = -1;
    /**
     * Steps zoom by zoomVelocity every 5 ms until it is within 0.1 of fitZoom. It then snaps to
     * fitZoom, recentres the figure, starts fireworks if any were pending, and shows a short
     * toast.
     */
    private Runnable zoomAnimator = new Runnable() {
        @Override
        public void run() {
            Zoom_view.this.zoom = Zoom_view.this.zoom + Zoom_view.this.zoomVelocity;
            Zoom_view.this.invalidate();
            // The loop ends on distance, not on direction. zoomVelocity is made negative in
            // startZoomAnimation, so zoom falls toward fitZoom from above.
            if (0.1d < Math.abs(Zoom_view.this.fitZoom - Zoom_view.this.zoom)) {
                Zoom_view.this.uiHandler.postDelayed(this, 5L);
                return;
            }
            Zoom_view.this.zoom = Zoom_view.this.fitZoom;
            if (!Zoom_view.this.isPinching) {
                Zoom_view.this.touchX = 0.0f;
                Zoom_view.this.touchY = 0.0f;
            }
            // Centres the figure. Example: view 1080 wide, figure 60 cells, baseScale 54, zoom 1/3
            // gives panX = -30 * 54 / 3 + 540 = 0.
            float bw = Zoom_view.this.figureBitmap.getWidth() / 2.0f;
            float bh = Zoom_view.this.figureBitmap.getHeight() / 2.0f;
            Zoom_view.this.panX = ((-bw) * Zoom_view.this.baseScale * Zoom_view.this.zoom) + (Zoom_view.this.viewWidth / 2.0f);
            Zoom_view.this.panY = ((-bh) * Zoom_view.this.baseScale * Zoom_view.this.zoom) + (Zoom_view.this.viewHeight / 2.0f);
            // With cellOffset cleared and the saved and drawn offsets matching pan, onDraw's
            // clamping and the next ACTION_DOWN both start from this centred state.
            Zoom_view.this.cellOffsetX = 0.0f;
            Zoom_view.this.cellOffsetY = 0.0f;
            Zoom_view.this.drawOffsetX = Zoom_view.this.panX;
            Zoom_view.this.drawOffsetY = Zoom_view.this.panY;
            Zoom_view.this.savedPanX = Zoom_view.this.panX;
            Zoom_view.this.savedPanY = Zoom_view.this.panY;
            Zoom_view.this.lastZoom = Zoom_view.this.zoom;
            Zoom_view.this.invalidate();
            // pendingFireworks is set only when a cell is painted or auto-filled, so reopening a
            // figure that is already complete does not replay the animation.
            if (Zoom_view.this.pendingFireworks) {
                Zoom_view.this.pendingFireworks = false;
                Zoom_view.this.startFireworks();
            }
            // The previous toast is cancelled so that repeated animations do not queue several
            // toasts.
            if (Zoom_view.this.toast != null) {
                Zoom_view.this.toast.cancel();
            }
            Zoom_view.this.toast = Toast.makeText(Zoom_view.this.activity, Zoom_view.this.activity.getString(R.string.alertDialog_common_ok), Toast.LENGTH_SHORT);
            Zoom_view.this.toast.show();
            Zoom_view.this.isZoomAnimating = false;
        }
    };
    /**
     * Set by paintAtTouch and autoFillNext when they touch an unfilled cell, and consumed once by
     * zoomAnimator.
     */
    boolean pendingFireworks = false;
    private AnimationDrawable fireworksDrawable;
    private boolean layerTypeSet = false;
    private TextView videoLoadingText = null;
    /**
     * While true, each finished fillRunnable posts another autoFillNext, provided
     * CameraCapability.isUnlocked() holds, so a long press on the tool button fills one region
     * after another.
     */
    private boolean isAutoFilling = false;
    private int lastCellX = 0;
    private int lastCellY = 0;
    private int lastColorIndexValue = 0;
    /**
     * Paint-stroke mode. A long press, or holding within 100 px for over 0.3 s, sets it, and from
     * then on moves paint cells instead of scrolling. ACTION_DOWN, ACTION_UP and onScale clear it.
     */
    Boolean isPanning = Boolean.FALSE;
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            Zoom_view.this.isPanning = Boolean.TRUE;
        }
    });
    /**
     * lastPaintCellX/Y stop a stroke from handling the same cell twice in a row. lastPointX/Y hold
     * the previous stroke point, and 0 marks "no previous point", which ACTION_UP restores.
     */
    int lastPaintCellX = 0;
    int lastPaintCellY = 0;
    float lastPointX = 0.0f;
    float lastPointY = 0.0f;
    /**
     * Counts paint actions, from taps, move batches and auto-fill steps. updateTotalCount
     * autosaves when it reaches a positive multiple of 100, and recordCellFill skips video frames
     * while it is 0.
     */
    int filledCountValue = 0;
    private boolean isFilling = false;
    /**
     * At first it is bound to the constructing thread's looper. startFigure replaces it with a
     * handler on the worker HandlerThread, so flood fills run off the UI thread.
     */
    private Handler workerHandler = new Handler();
    /**
     * fillQueue holds flood-fill seed cells. pendingRedraw collects cells marked on the worker
     * that still have to be drawn on the UI thread. Both are concurrent queues because two threads
     * touch them.
     */
    private Queue fillQueue = new ConcurrentLinkedQueue();
    private Queue pendingRedraw = new ConcurrentLinkedQueue();
    /**
     * Every enqueue of a seed also posts this runnable, so each run polls exactly one seed. isBusy
     * blocks touches and most of onDraw during the fill, and isFilling lets onDraw draw anyway.
     */
    private Runnable fillRunnable = new Runnable() {
        @Override
        public void run() {
            int[] first = (int[]) Zoom_view.this.fillQueue.poll();
            Canvas c = new Canvas(Zoom_view.this.coloredBitmap);
            Zoom_view.this.isBusy = true;
            Zoom_view.this.isFilling = true;
            if (first != null) {
                Zoom_view.this.floodFill(first[0], first[1], c);
            }
            Zoom_view.this.isBusy = false;
            Zoom_view.this.isFilling = false;
            Zoom_view.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread after the fill ends, so the next auto-fill step sees
                    // the counts the fill just updated.
                    if (CameraCapability.isUnlocked() && Zoom_view.this.isAutoFilling) {
                        Zoom_view.this.autoFillNext(null);
                    }
                }
            });
        }
    };
    /**
     * visitedKeys stores "x_y" strings for cells already queued. pendingCells is the work list of
     * the breadth-first fill and grows while it is being iterated.
     */
    private HashSet visitedKeys = null;
    private ArrayList pendingCells = null;
    /**
     * filledPixels counts cells marked filled, including opaque-white cells marked at load.
     * totalPixels (width * height) and progressStep (1% of it) are set lazily in recordCellFill.
     */
    int filledPixels = 0;
    int totalPixels = 0;
    int progressStep = 0;
    boolean isPremium = false;
    /**
     * Extra translation produced by zooming around the pinch focus. onDraw recomputes it on every
     * frame, and recentring clears it.
     */
    float cellOffsetX = 0.0f;
    float cellOffsetY = 0.0f;
    /**
     * Handler on the constructing thread's looper. Loading phases, redraw batches, the zoom
     * animation and auto-fill steps are posted here.
     */
    private Handler uiHandler = new Handler();
    /**
     * While true, touches, buttons and most drawing are ignored. It is set during the two loading
     * phases and during flood fills.
     */
    private boolean isBusy = false;
    /**
     * First loading phase, posted from onDraw once figureBitmap is found null. It runs 100 ms
     * later so the progress dialog can appear before decoding starts.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            Zoom_view.this.loadFigure();
            Zoom_view.this.isBusy = false;
            if (Zoom_view.this.activity != null && !Zoom_view.this.activity.isFinishing() && Zoom_view.this.progressDialog != null && Zoom_view.this.progressDialog.isShowing()) {
                Zoom_view.this.progressDialog.dismiss();
            }
            Zoom_view.this.invalidate();
        }
    };
    boolean ready = false;
    /**
     * Second loading phase, posted from onDraw once coloredBitmap is found null, for instance
     * after a reset.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            Zoom_view.this.figureLoaded = true;
            // The colored layer must exist before loadSavedProgress, which paints restored cells
            // into it.
            Zoom_view.this.coloredBitmap = Zoom_view.this.getBmpColoredRect();
            Zoom_view.this.loadSavedProgress(Zoom_view.this.figureName + ".png");
            Zoom_view.this.isBusy = false;
            // Refreshes palette entry 0 and the total. loadSavedProgress updates the counters from
            // index 1 onward. If color 0 is complete, this also selects the first unfinished color
            // or finishes the figure.
            Zoom_view.this.updateCellCount(0);
            if (Zoom_view.this.activity != null && !Zoom_view.this.activity.isFinishing() && Zoom_view.this.progressDialog != null && Zoom_view.this.progressDialog.isShowing()) {
                Zoom_view.this.progressDialog.dismiss();
            }
            // drawOutline clears and rebuilds the colored layer, then outlines the unfilled cells
            // of the selected color.
            if (Zoom_view.this.showGrid) {
                Zoom_view.this.drawOutline(Zoom_view.this.coloredBitmap);
            }
            Zoom_view.this.invalidate();
            // From here on, finishing a color vibrates and onDetachCleanup saves progress.
            Zoom_view.this.ready = true;
        }
    };
    /**
     * These rects place the perspective icon and, inside it, the minimap of the figure.
     * layoutIcons computes them from density and iconSize.
     */
    private Rect perspectiveRect = null;
    private Rect perspectiveSrcRect = null;
    private Rect zoomButtonRect = null;
    Bitmap perspectiveIcon = null;
    /**
     * Computed in setupTextPaint from font metrics, and used only to derive textOffsetY.
     */
    float textBaseline = 0.0f;
    private Toast toast;
    private boolean showGrid;
    /**
     * All grids are indexed [x][y]. cellColors holds the figure's ARGB value. cellKeys holds the
     * palette index as a string, "-1" for transparent pixels and "white" for opaque white.
     * cellStates holds the palette index of a wrong color painted on the cell, or "".
     */
    int[][] cellColors = null;
    boolean[][] cellFilled = null;
    String[][] cellKeys = null;
    String[][] cellStates = null;
    private boolean isZoomAnimating = false;
    /**
     * Zoom change per animation step, computed in startZoomAnimation.
     */
    private float zoomVelocity;
    private HandlerThread workerThread;
    /**
     * Parallel to paletteColors: the color button and the "filled/total" counter above it for each
     * palette index.
     */
    ArrayList colorButtons;
    ArrayList countViews;
    /**
     * nanoTime of the last ACTION_DOWN or scale step. It is the start of the 0.3 s hold that
     * switches a move into paint-stroke mode.
     */
    Long lastTouchTime;

    public Zoom_view(Context context, AttributeSet attrs) {
        // initView casts the context to AppCompatActivity, so the view can only be inflated inside
        // such an activity.
        super(context, attrs);
        initView(context);
    }

    /**
     * Classifies every pixel in row order. Transparent pixels become "-1", opaque white becomes
     * "white" and is marked filled at once, and any other color gets a palette index in first-seen
     * order. Pixels are read with getPixels and not getPixel to keep the scan fast. An exception
     * ends the scan and leaves the rest of the grids unset.
     */
    private void initCellGrid(Bitmap bmp) {
        this.cellKeys = new String[bmp.getWidth()][bmp.getHeight()];
        this.cellStates = new String[bmp.getWidth()][bmp.getHeight()];
        this.cellColors = new int[bmp.getWidth()][bmp.getHeight()];
        this.cellFilled = new boolean[bmp.getWidth()][bmp.getHeight()];
        this.filledPixels = 0;
        this.colorIndexMap = new HashMap();
        this.paletteColors = new ArrayList();
        this.cellTotals = new ArrayList();
        this.filledCounts = new ArrayList();
        this.colorIsDark = new ArrayList();
        try {
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int[] line = new int[w];
            for (int y = 0; y < h; y++) {
                bmp.getPixels(line, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    int currentColor = line[x];
                    int alpha = (currentColor >> 24) & 255;
                    int red = (currentColor >> 16) & 255;
                    int green = (currentColor >> 8) & 255;
                    int blue = currentColor & 255;
                    if (alpha == 0) {
                        this.cellKeys[x][y] = "-1";
                        this.cellColors[x][y] = currentColor;
                    } else if (alpha + red + blue + green == 1020) {
                        recordCellFill(x, y, true, this.activity);
                        this.cellKeys[x][y] = "white";
                        this.cellColors[x][y] = currentColor;
                    } else {
                        // A new color appends to all four parallel lists together, which keeps
                        // their indexes aligned with colorIndexMap.
                        if (!this.colorIndexMap.containsKey(Integer.valueOf(currentColor))) {
                            this.colorIndexMap.put(Integer.valueOf(currentColor), Integer.valueOf(this.paletteColors.size()));
                            this.paletteColors.add(Integer.valueOf(currentColor));
                            this.cellTotals.add(0);
                            this.filledCounts.add(0);
                            // Luminance 0.3R + 0.59G + 0.11B below 127 counts as dark. Example:
                            // pure red gives 76, which is dark, so its button text is white.
                            if (((int) ((red * 0.3d) + (green * 0.59d) + (blue * 0.11d))) < 127) {
                                this.colorIsDark.add(Boolean.TRUE);
                            } else {
                                this.colorIsDark.add(Boolean.FALSE);
                            }
                        }
                        int colorIndex = ((Integer) this.colorIndexMap.get(Integer.valueOf(currentColor))).intValue();
                        this.cellKeys[x][y] = String.valueOf(colorIndex);
                        this.cellColors[x][y] = currentColor;
                        this.cellTotals.set(colorIndex, Integer.valueOf(((Integer) this.cellTotals.get(colorIndex)).intValue() + 1));
                    }
                    // Every cell starts with "" so the equals("") checks in onDraw and saveFigure
                    // never meet null.
                    this.cellStates[x][y] = "";
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a new ARGB_8888 gray copy lightened 60% toward white and keeping each pixel's alpha.
     * newGray = gray + (255 - gray) * 0.6, so black becomes 153 and gray 100 becomes 193. A
     * failure leaves the remaining rows transparent.
     */
    public static Bitmap toGrayscale(Bitmap input) {
        int width = input.getWidth();
        int height = input.getHeight();
        int[] pixels = new int[width];
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            for (int y = 0; y < height; y++) {
                input.getPixels(pixels, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    int color = pixels[x];
                    int a = (color >> 24) & 255;
                    int r = (color >> 16) & 255;
                    int g = (color >> 8) & 255;
                    int b = color & 255;
                    float gray = (int) ((r * 0.3d) + (g * 0.59d) + (b * 0.11d));
                    int newGray = (int) (gray + ((255.0f - gray) * 0.6f));
                    pixels[x] = Color.argb(a, newGray, newGray, newGray);
                }
                output.setPixels(pixels, 0, width, 0, y, width, 1);
            }
        } catch (Exception e) {
        }
        return output;
    }

    private void initView(Context context) {
        // The cast is the view's only link to the hosting activity. Dialogs, button lookups and
        // finish() all go through it.
        this.activity = (AppCompatActivity) context;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Runs on the UI thread from dismissRunnable, after onDraw has set viewWidth. It decodes the
     * figure, sizes the layers, builds grids and palette, and creates every paint.
     */
    private void loadFigure() {
        this.bitmapPaint = new Paint();
        this.bitmapPaint.setColor(Color.argb(255, 255, 0, 255));
        this.bitmapPaint.setAntiAlias(false);
        this.bitmapPaint.setFilterBitmap(false);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        // Each source type has its own decoder. -4 tries a PNG and then an SVG render through
        // FeatureFlags, and -5 reads from the asset pack path.
        if (this.sourceType == -4) {
            this.figureBitmap = FeatureFlags.loadPng(this.figureName + ".png", this.activity);
            if (this.figureBitmap == null) {
                this.figureBitmap = FeatureFlags.renderSvg(this.figureName + ".svg", this.activity, false, 240, false, true);
            }
        } else if (this.sourceType == -5) {
            this.figureBitmap = AssetPackPaths.decodeBitmapFile(AssetPackPaths.resolveAbsolutePath("pixel/z_fig_" + this.figureName + ".png", "OnDemandPack_pixel", this.activity));
        } else {
            this.figureBitmap = BitmapFactory.decodeResource(getResources(), this.sourceType, opts);
        }
        // When the type-specific loaders return null, the file-based loader is tried next.
        if (this.figureBitmap == null) {
            this.figureBitmap = loadFigureBitmap(this.sourceType, this.dataDir, this.figureName);
        }
        if (this.figureBitmap == null) {
            // The activity is closing, but a placeholder drawable is still decoded so the rest of
            // this method has a bitmap to work with.
            this.activity.finish();
            this.figureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nothing, opts);
        }
        // shrink the cell size until the colored layer stays under about two million pixels
        while (2000000.0f < this.figureBitmap.getWidth() * this.cellSize * this.figureBitmap.getHeight() * this.cellSize) {
            // Example: a 300 x 300 figure at 7 px per cell needs 4,410,000 pixels. It falls to 6,
            // then 5, then 4, where 1200 * 1200 = 1,440,000 is under the limit.
            this.cellSize -= 1.0f;
            this.exportCellSize -= 1.0f;
        }
        // Both derive from the figure only after the cell size is settled. initCellGrid must run
        // before buildPalette, because it fills the palette lists that buildPalette reads.
        this.grayBitmap = toGrayscale(this.figureBitmap);
        initCellGrid(this.figureBitmap);
        ((LinearLayout) this.activity.findViewById(R.id.llBtn)).removeAllViews();
        buildPalette();
        // Example: view 1080 px and figure 60 cells give baseScale 3 * 1080 / 60 = 54 content
        // pixels per cell.
        this.baseScale = (this.baseCellSize * this.viewWidth) / this.figureBitmap.getWidth();
        this.fullRect = new Rect(0, 0, this.figureBitmap.getWidth(), this.figureBitmap.getHeight());
        // exportRect and thumbRect cover the full border and colored bitmaps, so each is stretched
        // onto viewRect when drawn.
        this.exportRect = new Rect(0, 0, (int) (this.figureBitmap.getWidth() * this.exportCellSize), (int) (this.figureBitmap.getHeight() * this.exportCellSize));
        this.thumbRect = new Rect(0, 0, (int) (this.figureBitmap.getWidth() * this.cellSize), (int) (this.figureBitmap.getHeight() * this.cellSize));
        this.viewRect = new Rect(0, 0, (int) (this.figureBitmap.getWidth() * this.baseScale), (int) (this.figureBitmap.getHeight() * this.baseScale));
        this.scaledWidth = this.figureBitmap.getWidth() * this.baseScale;
        this.scaledHeight = this.figureBitmap.getHeight() * this.baseScale;
        this.textPaint = new Paint();
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setAntiAlias(false);
        this.textPaint.setColor(Color.argb(255, 0, 0, 0));
        this.gridPaint = new Paint();
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeWidth(0.0f);
        this.gridPaint.setAntiAlias(false);
        this.gridPaint.setColor(Color.argb(255, 100, 100, 100));
        this.cellPaint = new Paint();
        this.cellPaint.setStrokeWidth(0.0f);
        this.cellPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.cellPaint.setAntiAlias(false);
        this.cellPaint.setColor(Color.argb(255, 255, 255, 255));
        this.fillPaint = new Paint();
        this.fillPaint.setStrokeWidth(0.0f);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAntiAlias(false);
        this.fillPaint.setColor(Color.argb(255, 255, 255, 255));
        // A copy of fillPaint whose color is set to the selected palette color before each fill is
        // drawn.
        this.highlightPaint = new Paint(this.fillPaint);
        this.overlayPaint = new Paint();
        this.overlayPaint.setStrokeWidth(0.0f);
        this.overlayPaint.setStyle(Paint.Style.FILL);
        this.overlayPaint.setAntiAlias(false);
        // Alpha 55 of 255 gives the faint tint that marks a cell painted with a wrong color.
        this.overlayPaint.setColor(Color.argb(55, 255, 255, 255));
        this.eraserPaint = new Paint();
        this.eraserPaint.setStrokeWidth(0.0f);
        this.eraserPaint.setStyle(Paint.Style.FILL);
        this.eraserPaint.setColor(Color.argb(255, 255, 255, 255));
        this.eraserPaint.setAntiAlias(false);
        // DST_OUT clears whatever lies under the drawn rect. A cell is erased this way before a
        // translucent tint is drawn, so an older color does not show through.
        this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        this.borderPaint = new Paint();
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(3.0f);
        this.borderPaint.setAntiAlias(false);
        this.borderPaint.setColor(Color.argb(255, 0, 200, 0));
        // scaledWidth is figureWidth * baseScale, which is 3 * viewWidth, so fitZoom is one third
        // and the figure exactly spans the view.
        this.fitZoom = this.viewWidth / this.scaledWidth;
        this.zoom = this.fitZoom;
        // Mode 3 draws numbers into borderBitmap at exportCellSize per cell, while the other modes
        // draw them on the canvas at baseScale per cell.
        if (this.gameMode == 3) {
            setupTextPaint(this.exportCellSize);
        } else {
            setupTextPaint(this.baseScale);
        }
        this.density = getResources().getDisplayMetrics().density;
        this.iconSize = this.density * 70.0f;
        layoutIcons();
        // The threshold scales with screen size in dp: 10 px at 360 dp, plus 5 px per further 240
        // dp, kept between 10 and 20. Example: 600 dp gives 15, and 1200 dp gives 27, which is
        // capped at 20.
        this.touchThreshold = Math.max(10, (int) ((Math.min(this.viewWidth, this.viewHeight) / this.density - 360.0f) / 240.0f * 5.0f + 10.0f));
        this.touchThreshold = Math.min(20, this.touchThreshold);
    }

    /**
     * The perspective icon is an iconSize square 5 dp from the top-left corner, and the minimap
     * sits inside it. Example at density 3: margin 15, iconSize 210 and pad 6 give perspectiveRect
     * (15,15,225,225) and zoomButtonRect (21,21,210,210).
     */
    private void layoutIcons() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        this.perspectiveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_perspective, opts);
        this.perspectiveSrcRect = new Rect(0, 0, this.perspectiveIcon.getWidth(), this.perspectiveIcon.getHeight());
        float margin = this.density * 5.0f;
        this.perspectiveRect = new Rect((int) margin, (int) margin, (int) (this.iconSize + margin), (int) (this.iconSize + margin));
        float pad = 0.4f * margin;
        this.zoomButtonRect = new Rect((int) (margin + pad), (int) (margin + pad), (int) ((margin + this.iconSize) - (pad * 2.5f)), (int) ((margin + this.iconSize) - (pad * 2.5f)));
    }

    /**
     * Resets the figure: it deletes the saved progress file, unmarks every painted cell, clears
     * wrong-color marks and restores every palette button and counter.
     */
    private void deleteSavedFigure(String fileName) {
        File file = new File(AppStorage.getRootPath() + "fig/" + fileName);
        if (file.exists()) {
            file.delete();
            Toast.makeText(this.activity, this.activity.getString(R.string.view_popup_long_click_deleteDone), Toast.LENGTH_LONG).show();
        }
        // Dropping coloredBitmap makes the next onDraw show the progress dialog and post
        // loadRunnable, which rebuilds the layer from the now-cleared grids.
        if (this.coloredBitmap != null) {
            this.coloredBitmap.recycle();
            this.coloredBitmap = null;
        }
        for (int y = 0; y < this.figureBitmap.getHeight(); y++) {
            for (int x = 0; x < this.figureBitmap.getWidth(); x++) {
                // White cells stay filled, because initCellGrid marked them filled from the start
                // and they are not part of any count.
                if (this.cellFilled[x][y] && !this.cellKeys[x][y].equals("white")) {
                    recordCellFill(x, y, false, this.activity);
                }
                this.cellStates[x][y] = "";
            }
        }
        // Buttons hidden by finished colors are shown again with their number. filledCounts is
        // zeroed before updateCellCount, so each counter reads 0/total.
        for (int i = 0; i < this.paletteColors.size(); i++) {
            ((TextView) this.countViews.get(i)).setVisibility(View.VISIBLE);
            ((PushButton) this.colorButtons.get(i)).setVisibility(View.VISIBLE);
            this.filledCounts.set(i, 0);
            ((TextView) this.countViews.get(i)).setBackgroundColor(Color.WHITE);
            ((TextView) this.countViews.get(i)).setTextColor(Color.BLACK);
            ((PushButton) this.colorButtons.get(i)).setText(String.valueOf(i));
            updateCellCount(i);
        }
        // Refreshes entry 0 and the total once more after all counts are zeroed.
        updateCellCount(0);
        // Hides the completion button and shows the grid toggle again, which is the state of a
        // figure that is not finished.
        this.activity.findViewById(R.id.btnComp).setVisibility(View.INVISIBLE);
        this.activity.findViewById(R.id.togGridShowHide).setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Reads the file at baseDir itself. Type -1 decodes it as a stream, type -2 goes through
     * BitmapFileLoader, and any other type, a missing file or a decoding exception returns null.
     */
    public static Bitmap loadFigureBitmap(int sourceType, String baseDir, String fileName) {
        File file = new File(baseDir);
        Bitmap bmp = null;
        if (file.exists()) {
            try {
                if (sourceType == -1) {
                    FileInputStream stream = new FileInputStream(file);
                    new BitmapFactory.Options().inScaled = false;
                    bmp = BitmapFactory.decodeStream(stream);
                    stream.close();
                } else if (sourceType == -2) {
                    bmp = BitmapFileLoader.load(file.getAbsolutePath());
                }
            } catch (Exception e) {
            }
        }
        return bmp;
    }

    /**
     * Restores progress into the grids, counters and coloredBitmap. A figure marked completed is
     * compared with its own source image, so its cells come back filled. Otherwise
     * fig/<defaultFileName> is read, as written by saveFigure(false, false).
     */
    private void loadSavedProgress(String defaultFileName) {
        File dataDirFile = new File(AppStorage.getRootPath());
        if (!dataDirFile.exists()) {
            dataDirFile.mkdirs();
        }
        File figDir = new File(AppStorage.getRootPath() + "fig");
        if (!figDir.exists()) {
            figDir.mkdirs();
        }
        Bitmap savedBitmap = null;
        if (CompletionStore.loadCompleted().contains(this.figureName)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            // Types -2 and -4 have their own branches below. -3 matches no branch, so savedBitmap
            // stays null for it.
            if (this.sourceType != -2 && this.sourceType != -3 && this.sourceType != -4) {
                if (this.sourceType == -5) {
                    savedBitmap = AssetPackPaths.decodeBitmapFile(AssetPackPaths.resolveAbsolutePath("pixel/z_fig_" + this.figureName + ".png", "OnDemandPack_pixel", this.activity));
                } else {
                    savedBitmap = BitmapFactory.decodeResource(this.activity.getResources(), this.sourceType, opts);
                }
            } else if (this.sourceType == -2) {
                // A user figure name must split into exactly two parts around the separator. The
                // second part names the file under user/.
                String[] parts = this.figureName.split("099_user__100_");
                if (parts.length == 2) {
                    File userDir = new File(AppStorage.getRootPath() + "user/" + parts[1]);
                    try {
                        savedBitmap = BitmapFileLoader.load(userDir.getAbsolutePath());
                    } catch (Exception e) {
                    }
                }
            } else if (this.sourceType == -4) {
                savedBitmap = FeatureFlags.loadPng(this.figureName + ".png", this.activity);
                if (savedBitmap == null) {
                    savedBitmap = FeatureFlags.renderSvg(this.figureName + ".svg", this.activity, false, 240, false, true);
                }
            }
        } else {
            File figFile = new File(AppStorage.getRootPath() + "fig/" + defaultFileName);
            if (figFile.exists()) {
                try {
                    FileInputStream stream = new FileInputStream(figFile);
                    new BitmapFactory.Options().inScaled = false;
                    savedBitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                } catch (Exception e2) {
                }
            }
        }
        // Only an image of exactly the figure's size is applied, since it is indexed with the same
        // x and y as the grids.
        if (savedBitmap != null && this.figureBitmap.getWidth() == savedBitmap.getWidth() && this.figureBitmap.getHeight() == savedBitmap.getHeight()) {
            try {
                int h = savedBitmap.getHeight();
                int w = savedBitmap.getWidth();
                int[] line = new int[w];
                Canvas c = new Canvas(this.coloredBitmap);
                this.overlayPaint.setAlpha(55);
                for (int y = 0; y < h; y++) {
                    savedBitmap.getPixels(line, 0, w, 0, y, w, 1);
                    for (int x = 0; x < w; x++) {
                        // Skips transparent, white and already-filled cells, so counts are not
                        // raised twice.
                        if (!this.cellKeys[x][y].equals("-1") && !this.cellKeys[x][y].equals("white") && !this.cellFilled[x][y]) {
                            int savedColor = line[x];
                            // A pixel that equals the figure color restores a filled cell. A pixel
                            // in another palette color restores a wrong-color mark. Any other
                            // value, such as the transparent pixel saveFigure writes for empty
                            // cells, leaves the cell empty.
                            if (this.cellColors[x][y] == savedColor) {
                                recordCellFill(x, y, true, this.activity);
                                this.fillPaint.setColor(this.cellColors[x][y]);
                                drawCell(c, x, y, this.fillPaint, this.cellSize);
                                int colorIndex = ((Integer) this.colorIndexMap.get(Integer.valueOf(savedColor))).intValue();
                                this.filledCounts.set(colorIndex, Integer.valueOf(((Integer) this.filledCounts.get(colorIndex)).intValue() + 1));
                            } else if (this.colorIndexMap.containsKey(Integer.valueOf(savedColor))) {
                                this.cellStates[x][y] = String.valueOf(this.colorIndexMap.get(Integer.valueOf(savedColor)));
                                this.overlayPaint.setColor(savedColor);
                                this.overlayPaint.setAlpha(55);
                                // The cell is erased before tinting, so the translucent overlay
                                // shows on a clear background.
                                drawCell(c, x, y, this.eraserPaint, this.cellSize);
                                drawCell(c, x, y, this.overlayPaint, this.cellSize);
                            }
                        }
                    }
                }
                // Starts at index 1 because loadRunnable refreshes entry 0 with updateCellCount(0)
                // right after this returns. Finished colors are hidden here without the vibration
                // updateCellCount would add.
                for (int cc = 1; cc < this.paletteColors.size(); cc++) {
                    ((TextView) this.countViews.get(cc)).setText(this.filledCounts.get(cc) + "/" + this.cellTotals.get(cc));
                    if (((Integer) this.filledCounts.get(cc)).intValue() == ((Integer) this.cellTotals.get(cc)).intValue()) {
                        ((TextView) this.countViews.get(cc)).setBackgroundColor(Color.BLACK);
                        ((TextView) this.countViews.get(cc)).setTextColor(Color.WHITE);
                        ((PushButton) this.colorButtons.get(cc)).setText("OK");
                        ((TextView) this.countViews.get(cc)).setVisibility(View.GONE);
                        ((PushButton) this.colorButtons.get(cc)).setVisibility(View.GONE);
                    }
                }
            } catch (Exception e3) {
            }
        }
    }

    /**
     * Draws every filled paintable cell in its true color at cellSize per cell, and allocates the
     * bitmap when passed null. It does not clear first, so drawOutline erases the bitmap before
     * calling it.
     */
    private Bitmap drawColoredCells(Bitmap bmp) {
        if (bmp == null) {
            bmp = Bitmap.createBitmap((int) (this.figureBitmap.getWidth() * this.cellSize), (int) (this.figureBitmap.getHeight() * this.cellSize), Bitmap.Config.ARGB_8888);
        }
        Canvas c = new Canvas(bmp);
        for (int y = 0; y < this.figureBitmap.getHeight(); y++) {
            for (int x = 0; x < this.figureBitmap.getWidth(); x++) {
                if (this.cellFilled[x][y]) {
                    String key = this.cellKeys[x][y];
                    if (key != "white" && !key.equals("-1")) {
                        this.fillPaint.setColor(this.cellColors[x][y]);
                        drawCell(c, x, y, this.fillPaint, this.cellSize);
                    }
                }
            }
        }
        return bmp;
    }

    /**
     * Builds the border layer at exportCellSize per cell: light gray backgrounds for the selected
     * color's cells and white for the rest, numbers in mode 3, then a grid pass over every cell.
     */
    private Bitmap drawBorderLayer(Bitmap bmp) {
        if (bmp == null) {
            bmp = Bitmap.createBitmap((int) (this.figureBitmap.getWidth() * this.exportCellSize), (int) (this.figureBitmap.getHeight() * this.exportCellSize), Bitmap.Config.ARGB_8888);
        }
        Canvas borderCanvas = new Canvas(bmp);
        this.cellPaint.setAlpha(255);
        for (int y = 0; y < this.figureBitmap.getHeight(); y++) {
            for (int x = 0; x < this.figureBitmap.getWidth(); x++) {
                if (this.cellKeys[x][y].equals(String.valueOf(this.selectedIndex))) {
                    this.cellPaint.setColor(Color.argb(255, 200, 200, 200));
                } else {
                    this.cellPaint.setColor(Color.argb(255, 255, 255, 255));
                }
                drawCell(borderCanvas, x, y, this.cellPaint, this.exportCellSize);
                if (this.gameMode == 3) {
                    if (this.cellKeys[x][y].equals(String.valueOf(this.selectedIndex))) {
                        this.textPaint.setColor(Color.RED);
                    } else {
                        this.textPaint.setColor(Color.BLACK);
                    }
                    drawCellNumber(borderCanvas, x, y, this.cellKeys[x][y], this.exportCellSize);
                }
            }
        }
        // The grid pass runs after all backgrounds, so no neighbouring background covers a grid
        // line.
        this.gridPaint.setAlpha(255);
        for (int y2 = 0; y2 < this.figureBitmap.getHeight(); y2++) {
            for (int x2 = 0; x2 < this.figureBitmap.getWidth(); x2++) {
                drawCell(borderCanvas, x2, y2, this.gridPaint, this.exportCellSize);
            }
        }
        invalidate();
        return bmp;
    }

    /**
     * Finds the first unfilled paintable cell in row order, selects its palette color, queues one
     * flood fill from it and returns. fillRunnable calls this again after each fill, so the chain
     * moves one region at a time until the completion button appears.
     */
    private void autoFillNext(View triggerButton) {
        this.isAutoFilling = true;
        Button completeButton = (Button) this.activity.findViewById(R.id.btnComp);
        updateCellCount(0);
        // The completion button is shown by showCompletedState, so this is where the auto-fill
        // chain stops.
        if (completeButton.getVisibility() == View.VISIBLE) {
            this.isAutoFilling = false;
            return;
        }
        String.valueOf(this.selectedIndex);
        this.highlightPaint.setColor(((Integer) this.paletteColors.get(this.selectedIndex)).intValue());
        this.pendingFireworks = true;
        for (int y = 0; y < this.figureBitmap.getHeight(); y++) {
            for (int x = 0; x < this.figureBitmap.getWidth(); x++) {
                String key = this.cellKeys[x][y];
                if (key != "white" && !key.equals("-1") && !this.cellFilled[x][y]) {
                    for (int compareIndex = 0; compareIndex < this.paletteColors.size(); compareIndex++) {
                        if (((Integer) this.paletteColors.get(compareIndex)).intValue() == this.cellColors[x][y]) {
                            // Each auto-filled region counts as one paint action, which drives the
                            // autosave cadence in updateTotalCount.
                            this.filledCountValue++;
                            this.lastCellX = x;
                            this.lastCellY = y;
                            this.selectedIndex = compareIndex;
                            this.lastColorIndexValue = compareIndex;
                            updateCellCount(compareIndex);
                            this.highlightPaint.setColor(((Integer) this.paletteColors.get(this.selectedIndex)).intValue());
                            // The seed goes to the worker, which fills the whole region of this
                            // color connected to it.
                            this.fillQueue.add(new int[]{x, y});
                            this.workerHandler.postDelayed(this.fillRunnable, 0L);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the completion popup and wires its buttons. Most actions are ignored while isBusy,
     * and each one dismisses the popup first.
     */
    private void showCompleteMenu() {
        final PopupDialog popup = new PopupDialog(this.activity);
        View popupView = this.activity.getLayoutInflater().inflate(R.layout.popup_comp, null);
        LinearLayout ll1 = (LinearLayout) popupView.findViewById(R.id.ll1);
        Button btnInfo = (Button) popupView.findViewById(R.id.btnInfo);
        Button btnShareVideo = (Button) popupView.findViewById(R.id.btnShareVideo);
        Button btnSharePicture = (Button) popupView.findViewById(R.id.btnSharePicture);
        Button btnDownloadPic = (Button) popupView.findViewById(R.id.btnDownloadPicture);
        Button btnReset = (Button) popupView.findViewById(R.id.btnReset);
        Button btnBack = (Button) popupView.findViewById(R.id.btnBack);
        Button btnClose = (Button) popupView.findViewById(R.id.btnClose);
        // The video row appears only once at least 10 frames have been stored by recordCellFill.
        if (PenVideoMaker.countFrames(this.figureName + ".png", this.activity) >= 10) {
            ll1.setVisibility(View.VISIBLE);
        } else {
            ll1.setVisibility(View.GONE);
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Zoom_view.this.isBusy) {
                    return;
                }
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
                Zoom_view.this.activity.finish();
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
            }
        });
        // Type -1 figures get no reset button.
        if (this.sourceType == -1) {
            btnReset.setVisibility(View.INVISIBLE);
        }
        if (this.sourceType != -2 && FigureShareHelper.hasInfo(this.figureName, this.activity)) {
            btnInfo.setVisibility(View.VISIBLE);
            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popup.getPopup().isShowing()) {
                        popup.getPopup().dismiss();
                    }
                    FigureShareHelper.showInfo(Zoom_view.this.figureName, Zoom_view.this.activity);
                }
            });
        } else {
            btnInfo.setVisibility(View.GONE);
        }
        btnShareVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Zoom_view.this.isBusy) {
                    return;
                }
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
                // Later checks override earlier ones: forced ads turn the preference off, and an
                // unlocked state turns it back on.
                Boolean isNoAds = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(Zoom_view.this.activity).getBoolean("isNoAds", false));
                if (CameraCapability.isAdsForced()) {
                    isNoAds = false;
                }
                if (CameraCapability.isUnlocked()) {
                    isNoAds = true;
                }
                File videoFile = new File(AppStorage.getRootPath() + "share/" + Zoom_view.this.figureName + ".mp4");
                RewardedAdManager rewardedAdManager = Zoom_view.this.parentActivity.getRewardedAd();
                // The video is made at once when ads are off, fewer than two figures are complete,
                // a video already exists, or no rewarded ad can be shown. Otherwise the user is
                // asked to watch an ad first.
                if (isNoAds.booleanValue() || CompletionStore.loadCompleted().size() < 2 || videoFile.exists() || rewardedAdManager == null || rewardedAdManager.hasFailedToLoad()) {
                    PenVideoMaker pvm = new PenVideoMaker() {
                        @Override
                        public void onPreviewReleased() {
                            // Closing the video preview returns the user to this menu.
                            Zoom_view.this.showCompleteMenu();
                        }
                    };
                    pvm.createVideoDialog(Zoom_view.this.activity, Zoom_view.this.grayBitmap, Zoom_view.this.cellColors, Zoom_view.this.figureBitmap, Zoom_view.this.figureName);
                    return;
                }
                Zoom_view.this.showVideoAdPopup();
            }
        });
        btnSharePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Zoom_view.this.isBusy) {
                    return;
                }
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
                // Writes share/<name>_320.png first, because shareFigure attaches that file only
                // if it exists.
                Zoom_view.this.saveFigure(true, false);
                Zoom_view.this.shareFigure(Zoom_view.this.figureName + "_320.png");
            }
        });
        btnDownloadPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Zoom_view.this.isBusy) {
                    return;
                }
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
                // With useMediaStore on API 30 or higher, the thumbnail goes to the gallery
                // through ImageShareHelper. Otherwise it is written under share/, and that path is
                // shown.
                Zoom_view.this.saveFigure(true, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Toast.makeText(Zoom_view.this.activity, Zoom_view.this.activity.getString(R.string.alertDialog_common_ok), Toast.LENGTH_LONG).show();
                    return;
                }
                String path = AppStorage.getRootPath() + "share";
                Toast.makeText(Zoom_view.this.activity, Zoom_view.this.activity.getString(R.string.view_popup_long_click_downloaded_at, path), Toast.LENGTH_LONG).show();
            }
        });
        // A short press only shows a hint. The reset itself needs the long press below.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Zoom_view.this.isBusy) {
                    return;
                }
                Toast.makeText(Zoom_view.this.activity, Zoom_view.this.activity.getString(R.string.view_popup_long_click_short_reset), Toast.LENGTH_LONG).show();
            }
        });
        btnReset.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
                Zoom_view.this.deleteSavedFigure(Zoom_view.this.figureName + ".png");
                // Unmarking runs in this handler, before the loadRunnable posted by the reset
                // runs, so the reload finds neither a saved file nor a completed entry.
                CompletionStore.unmarkCompleted(Zoom_view.this.figureName);
                return true;
            }
        });
        popup.setContentView(popupView);
        popup.setGravity(Gravity.CENTER);
        // -1.0 is passed as the width ratio, and outside touches close the popup.
        popup.setWidthRatio(-1.0d);
        popup.show(R.id.rlRoot);
        popup.setCancelOnTouchOutside(true);
    }

    /**
     * Offers a rewarded ad before video creation. It is reached from showCompleteMenu only when
     * getRewardedAd() returned a manager that had not failed to load.
     */
    private void showVideoAdPopup() {
        final RewardedAdManager videoAd = this.parentActivity.getRewardedAd();
        final PopupDialog popup = new PopupDialog(this.activity);
        View popupView = this.activity.getLayoutInflater().inflate(R.layout.popup_make_video_ad, null);
        Button btnVideo = (Button) popupView.findViewById(R.id.btnVideo);
        Button btnCancel = (Button) popupView.findViewById(R.id.btnCancel);
        // Kept in a field so the activity can update the loading text through getPopup_video_txt.
        this.videoLoadingText = (TextView) popupView.findViewById(R.id.txtloading);
        // With a loaded ad and a connection the text is blank. Otherwise a loading message is
        // shown.
        if (AppStorage.isOnline(this.activity) && videoAd.isAdLoaded()) {
            this.videoLoadingText.setText(" ");
        } else {
            this.videoLoadingText.setText(this.activity.getString(R.string.watchVideo_loading));
        }
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
                // If the ad is still not loaded when tapped, a hint is shown instead.
                if (videoAd != null && videoAd.isAdLoaded()) {
                    videoAd.showRewardedAd();
                } else {
                    new HintOverlay(Zoom_view.this.activity).showHint("4m", "center", Zoom_view.this.activity.getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
                // Cancelling goes back to the completion menu.
                Zoom_view.this.showCompleteMenu();
            }
        });
        popup.setContentView(popupView);
        popup.setGravity(Gravity.CENTER);
        popup.setWidthRatio(-1.0d);
        popup.getPopup().setOutsideTouchable(true);
        popup.getPopup().setFocusable(true);
        popup.show(R.id.rlRoot);
    }

    /**
     * Encodes progress as one pixel per cell: filled cells keep their true color, wrong-color
     * cells take that palette color, and all other cells are transparent. loadSavedProgress reads
     * this same encoding back. With isShare false the image becomes fig/<name>.png. With isShare
     * true it is scaled to a 320 px wide thumbnail for sharing.
     */
    private boolean saveFigure(boolean isShare, boolean useMediaStore) {
        if (this.figureBitmap == null) {
            return false;
        }
        int h = this.figureBitmap.getHeight();
        int w = this.figureBitmap.getWidth();
        Bitmap exportBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int emptyColor = Color.argb(0, 0, 0, 0);
        boolean saveSuccess;
        try {
            int[] pixels = new int[w * h];
            exportBmp.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    int pixel;
                    if (this.cellFilled[x][y]) {
                        pixel = this.cellColors[x][y];
                    } else if (!this.cellStates[x][y].equals("")) {
                        pixel = ((Integer) this.paletteColors.get(Integer.parseInt(this.cellStates[x][y]))).intValue();
                    } else {
                        this.cellKeys[x][y].equals("-1");
                        pixel = emptyColor;
                    }
                    pixels[(y * w) + x] = pixel;
                }
            }
            exportBmp.setPixels(pixels, 0, w, 0, 0, w, h);
        } catch (Exception e) {
        }
        if (isShare) {
            // Height keeps the aspect ratio with integer division. Example: a 60 x 80 figure gives
            // 320 x 426, since 80 * 320 / 60 = 426.67. Filtering is off, so cells stay sharp.
            Bitmap thumb = Bitmap.createScaledBitmap(exportBmp, 320, (exportBmp.getHeight() * 320) / exportBmp.getWidth(), false);
            saveSuccess = (useMediaStore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? ImageShareHelper.saveToGallery(thumb, this.figureName + "_320.png", this.activity) : saveBitmap(thumb, this.figureName + "_320.png", "share", this.activity);
            if (thumb != null) {
                thumb.recycle();
            }
        } else {
            // saveBitmap recycles exportBmp itself, so it cannot be used after this call.
            saveSuccess = saveBitmap(exportBmp, this.figureName + ".png", "fig", this.activity);
        }
        if (exportBmp != null) {
            exportBmp.recycle();
        }
        if (!isShare) {
            // The figure image is re-rendered only after the progress file is written, since the
            // render may read that file.
            FigureImages.renderFigure(this.sourceType, this.figureName, this.dataDir, this.activity, false, false);
        }
        return saveSuccess;
    }

    /**
     * Writes the bitmap as a PNG to <root>/<subDir>/<fileName>, creating folders as needed, and
     * asks the media scanner to index it. The bitmap is recycled on every path, including
     * failures. Returns true only when compress, flush and close all finished. A Throwable that is
     * not an Exception is rethrown after the recycle.
     */
    public static boolean saveBitmap(Bitmap bitmap, String fileName, String subDir, Context context) {
        File dataDirFile = new File(AppStorage.getRootPath());
        if (!dataDirFile.exists()) {
            dataDirFile.mkdirs();
        }
        File subDirFile = new File(AppStorage.getRootPath() + subDir);
        if (!subDirFile.exists()) {
            subDirFile.mkdirs();
        }
        File outputFile = new File(subDirFile, fileName);
        boolean success = false;
        try (OutputStream out = new FileOutputStream(outputFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            success = true;
            MediaScannerConnection.scanFile(context, new String[]{outputFile.getAbsolutePath()}, null, null);
            if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (Throwable th) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            throw th;
        }
        return success;
    }

    /**
     * Starts the zoom back to fitZoom in 30 steps. Example: zoom 10 and fitZoom 1/3 give a step of
     * (0.333 - 10) / 30 = -0.322. The step is never smaller in size than 0.1, so short distances
     * still finish quickly.
     */
    private void startZoomAnimation() {
        if (this.figureBitmap == null) {
            return;
        }
        this.isZoomAnimating = true;
        this.zoomVelocity = (this.fitZoom - this.zoom) / 30.0f;
        if (this.zoomVelocity >= -0.1f) {
            this.zoomVelocity = -0.1f;
        }
        // Removing the callback first stops a second call from running two animators at once.
        this.uiHandler.removeCallbacks(this.zoomAnimator);
        this.uiHandler.postDelayed(this.zoomAnimator, 10L);
    }

    /**
     * Centres the view on the first unfilled cell of the selected color in row order, at the
     * current zoom. If none is left, nothing changes.
     */
    private void jumpToNextCell(View triggerButton) {
        if (this.isBusy || this.figureBitmap == null) {
            return;
        }
        int targetIndex = this.selectedIndex;
        for (int y = 0; y < this.figureBitmap.getHeight(); y++) {
            for (int x = 0; x < this.figureBitmap.getWidth(); x++) {
                if (!this.cellFilled[x][y] && this.cellKeys[x][y].equals(String.valueOf(targetIndex))) {
                    this.touchX = 0.0f;
                    this.touchY = 0.0f;
                    // Centres the cell: screen position = -(x + 0.5) * baseScale * zoom + view/2.
                    // Example: cell (10,4), baseScale 54, zoom 2 and a 1080 x 1920 view give panX
                    // -594 and panY 474. onDraw may still clamp these at the figure's edges.
                    this.panX = ((-(x + 0.5f)) * this.baseScale * this.zoom) + (this.viewWidth / 2.0f);
                    this.panY = ((-(y + 0.5f)) * this.baseScale * this.zoom) + (this.viewHeight / 2.0f);
                    this.cellOffsetX = 0.0f;
                    this.cellOffsetY = 0.0f;
                    this.drawOffsetX = this.panX;
                    this.drawOffsetY = this.panY;
                    this.savedPanX = this.panX;
                    this.savedPanY = this.panY;
                    this.lastZoom = this.zoom;
                    invalidate();
                    return;
                }
            }
        }
    }

    /**
     * Refreshes one color's counter and the total. When the color is complete, it marks the button
     * "OK", hides the button and its counter, and moves the selection on.
     */
    private void updateCellCount(int colorIndex) {
        ((TextView) this.countViews.get(colorIndex)).setText(this.filledCounts.get(colorIndex) + "/" + this.cellTotals.get(colorIndex));
        updateTotalCount();
        // Counts are compared as int values. Comparing the boxed Integer objects with == would
        // fail for counts above 127.
        if (((Integer) this.filledCounts.get(colorIndex)).intValue() == ((Integer) this.cellTotals.get(colorIndex)).intValue()) {
            ((TextView) this.countViews.get(colorIndex)).setBackgroundColor(Color.BLACK);
            ((TextView) this.countViews.get(colorIndex)).setTextColor(Color.WHITE);
            ((PushButton) this.colorButtons.get(colorIndex)).setText("OK");
            // The counter is hidden right after this check, so the vibration fires only on the
            // first call that completes the color, and never while loading, since ready is false
            // then.
            if (((TextView) this.countViews.get(colorIndex)).getVisibility() == View.VISIBLE && this.ready && this.vibrationEnabled) {
                Vibrator vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(300L);
            }
            ((TextView) this.countViews.get(colorIndex)).setVisibility(View.GONE);
            ((PushButton) this.colorButtons.get(colorIndex)).setVisibility(View.GONE);
            // select the first unfinished color, or finish the figure when none is left
            boolean allComplete = true;
            // Only the first unfinished color is selected, through selectColor, which also redraws
            // the outlines for it.
            for (int cc = 0; cc < this.paletteColors.size(); cc++) {
                if (((Integer) this.filledCounts.get(cc)).intValue() != ((Integer) this.cellTotals.get(cc)).intValue()) {
                    selectColor((View) this.colorButtons.get(cc));
                    allComplete = false;
                    break;
                }
            }
            if (allComplete) {
                showCompletedState();
            }
        }
    }

    /**
     * Sums filled and total cells over the palette and shows "filled/total(percent%)" with the
     * percent floored. Example: 45 of 180 shows "45/180(25%)". It also autosaves when the
     * paint-action counter reaches 100, 200 and so on.
     */
    private void updateTotalCount() {
        int total = 0;
        int allCells = 0;
        for (int i = 0; i < this.filledCounts.size(); i++) {
            total += ((Integer) this.filledCounts.get(i)).intValue();
            allCells += ((Integer) this.cellTotals.get(i)).intValue();
        }
        TextView txtTotal = (TextView) this.activity.findViewById(R.id.txtTotalCount);
        txtTotal.setText(total + "/" + allCells + "(" + ((int) Math.floor((total * 100.0d) / allCells)) + "%)");
        if (this.figureLoaded && this.filledCountValue % 100 == 0 && 10 < this.filledCountValue) {
            saveFigure(false, false);
        }
    }

    /**
     * Clears the whole colored layer with the DST_OUT eraser, redraws the filled cells, and, when
     * the grid is on, outlines the unfilled cells of the selected color in black. The eraser's
     * style is put back to FILL, since later cell erases rely on it. The same bitmap object is
     * returned.
     */
    private Bitmap drawOutline(Bitmap bmp) {
        if (bmp == null) {
            bmp = Bitmap.createBitmap((int) (this.figureBitmap.getWidth() * this.cellSize), (int) (this.figureBitmap.getHeight() * this.cellSize), Bitmap.Config.ARGB_8888);
        }
        Canvas c = new Canvas(bmp);
        this.eraserPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        c.drawRect(this.cellSize * 0.0f, this.cellSize * 0.0f, this.figureBitmap.getWidth() * this.cellSize, this.figureBitmap.getHeight() * this.cellSize, this.eraserPaint);
        this.eraserPaint.setStyle(Paint.Style.FILL);
        Bitmap bmp2 = drawColoredCells(bmp);
        if (this.showGrid) {
            this.gridPaint.setColor(Color.argb(255, 0, 0, 0));
            String sSelect = String.valueOf(this.selectedIndex);
            for (int y = 0; y < this.figureBitmap.getHeight(); y++) {
                for (int x = 0; x < this.figureBitmap.getWidth(); x++) {
                    if (this.cellKeys[x][y].equals(sSelect) && !this.cellFilled[x][y]) {
                        drawCellOutline(c, x, y, this.gridPaint, this.cellSize);
                    }
                }
            }
        }
        return bmp2;
    }

    /**
     * Allocates a new colored layer from the current cellFilled state.
     */
    private Bitmap getBmpColoredRect() {
        return drawColoredCells(null);
    }

    /**
     * Composes the share text from AppStorage's share text and a store link built from the
     * application id, and also sends it through ShareMessenger. If the thumbnail exists, it is
     * attached: on Android 7 or higher as a FileProvider content URI with a read grant, in an
     * intent started directly, and on older versions as a file URI through a chooser. Otherwise
     * only text is shared.
     */
    private void shareFigure(String fileName) {
        String googlePlay = "https://play.google.com/store/apps/details?id=" + this.activity.getString(R.string.APPLICATION_ID);
        String appName = this.activity.getString(R.string.app_name);
        String url = AppStorage.getShareText(this.activity);
        String text = url + "\n" + googlePlay;
        ShareCompat.IntentBuilder sb = ShareCompat.IntentBuilder.from(this.activity);
        sb.setChooserTitle(this.activity.getString(R.string.setting_share) + ":" + this.activity.getString(R.string.app_name));
        sb.setSubject(appName);
        sb.setText(text);
        new ShareMessenger(this.activity).send(null, text);
        File shareFile = new File(AppStorage.getRootPath() + "share/" + fileName);
        if (shareFile.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(this.activity, this.activity.getString(R.string.APPLICATION_ID) + ".fileprovider", shareFile);
                sb.setStream(uri);
                sb.setType("image/png");
                Intent intent = sb.getIntent();
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.activity.startActivity(intent);
                return;
            }
            sb.setStream(Uri.fromFile(shareFile));
            sb.setType("image/png");
        } else {
            sb.setType("text/plain");
        }
        sb.startChooser();
    }

    /**
     * Builds one button and one counter per palette color in llBtn, and wires the tool button: a
     * tap jumps to the next unfilled cell, and a long press starts auto-fill when unlocked.
     */
    private void buildPalette() {
        LinearLayout llBtn = (LinearLayout) this.activity.findViewById(R.id.llBtn);
        this.colorButtons = new ArrayList();
        this.countViews = new ArrayList();
        // Five buttons fit beside the tool button. Example: view 1080 and tool 180 give 180 px per
        // button. With llBtn 260 px high, the button is 200 px high, its counter text is 40 px and
        // its number is 80 px.
        int btnWidth = (int) ((this.viewWidth - this.activity.findViewById(R.id.btnTool).getLayoutParams().width) / 5.0f);
        int btnHeight = (int) (llBtn.getHeight() / 1.3d);
        for (int i = 0; i < this.paletteColors.size(); i++) {
            LinearLayout ll = new LinearLayout(this.activity);
            ll.setOrientation(LinearLayout.VERTICAL);
            TextView txt = new TextView(this.activity);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnHeight / 5);
            txt.setTextColor(Color.BLACK);
            txt.setGravity(Gravity.CENTER);
            txt.setIncludeFontPadding(false);
            PushButton btn = new PushButton(this.activity);
            if (i == this.selectedIndex) {
                btn.setBackgroundResource(R.drawable.comp_btn_color_big);
            } else {
                btn.setBackgroundResource(R.drawable.comp_btn_color_small);
            }
            // mutate gives each button its own drawable state, so its MULTIPLY tint does not
            // change the other buttons that share the resource.
            btn.getBackground().mutate();
            btn.getBackground().setColorFilter(((Integer) this.paletteColors.get(i)).intValue(), PorterDuff.Mode.MULTIPLY);
            if (((Boolean) this.colorIsDark.get(i)).booleanValue()) {
                btn.setTextColor(Color.WHITE);
            } else {
                btn.setTextColor(Color.BLACK);
            }
            ll.addView(txt);
            ll.addView(btn);
            llBtn.addView(ll);
            this.countViews.add(txt);
            this.colorButtons.add(btn);
            txt.getLayoutParams().width = btnWidth;
            txt.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            btn.getLayoutParams().width = btnWidth;
            btn.getLayoutParams().height = btnHeight;
            btn.setText(String.valueOf(i));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnHeight / 2.5f);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Zoom_view.this.isBusy) {
                        return;
                    }
                    Zoom_view.this.selectColor(v);
                }
            });
            // Called after countViews.add, since updateCellCount reads countViews at this index.
            updateCellCount(i);
        }
        Button button = (Button) this.activity.findViewById(R.id.btnTool);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Zoom_view.this.isBusy) {
                    return;
                }
                Zoom_view.this.jumpToNextCell(v);
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (Zoom_view.this.isBusy) {
                    return true;
                }
                if (CameraCapability.isUnlocked()) {
                    Zoom_view.this.autoFillNext(v);
                }
                return true;
            }
        });
    }

    /**
     * Queues a flood fill from a neighbouring cell when it is paintable, unfilled and of the
     * selected color.
     */
    private void fillIfMatches(int x, int y, Canvas c, String sSelect) {
        String key = this.cellKeys[x][y];
        if (key != "white" && !key.equals("-1") && !this.cellFilled[x][y] && this.cellKeys[x][y].equals(String.valueOf(this.selectedIndex))) {
            this.fillQueue.add(new int[]{x, y});
            this.workerHandler.postDelayed(this.fillRunnable, 0L);
        }
    }

    /**
     * Turns the touch points of this event into cell hits. Historical points are handled first,
     * then the current one. Correct cells are filled directly or through flood fill, and cells of
     * another color get a wrong-color tint.
     */
    private void paintAtTouch(MotionEvent event) {
        this.filledCountValue++;
        float finalScaledWidth = this.scaledWidth * this.zoom;
        float finalScaledHeight = this.scaledHeight * this.zoom;
        float centerOffsetX = Math.max((this.viewWidth - finalScaledWidth) / 2.0f, 0.0f);
        // Repeats onDraw's clamping of pan with the current offsets, so a touch maps to the cell
        // that is actually drawn under the finger.
        float adjustedPanX = 0.0f < this.cellOffsetX + this.panX ? -this.cellOffsetX : this.panX;
        if (this.panX + this.cellOffsetX + finalScaledWidth < this.viewWidth - centerOffsetX) {
            adjustedPanX = this.viewWidth - this.cellOffsetX - finalScaledWidth - centerOffsetX;
        }
        float centerOffsetY = Math.max((this.viewHeight - finalScaledHeight) / 2.0f, 0.0f);
        float adjustedPanY = 0.0f < this.cellOffsetY + this.panY - this.iconSize ? -this.cellOffsetY + this.iconSize : this.panY;
        if (this.panY + this.cellOffsetY + finalScaledHeight <= this.viewHeight - centerOffsetY) {
            adjustedPanY = this.viewHeight - this.cellOffsetY - finalScaledHeight - centerOffsetY;
        }
        int length = event.getHistorySize();
        if (this.coloredBitmap == null) {
            return;
        }
        Canvas c = new Canvas(this.coloredBitmap);
        this.highlightPaint.setColor(((Integer) this.paletteColors.get(this.selectedIndex)).intValue());
        this.overlayPaint.setColor(((Integer) this.paletteColors.get(this.selectedIndex)).intValue());
        this.overlayPaint.setAlpha(55);
        String sSelect = String.valueOf(this.selectedIndex);
        int autoExtendMode;
        // Figures under 20 cells wide are painted cell by cell. Wider figures use flood fill, and
        // when the grid toggle is visible, a touch on a wrong or already-filled cell also seeds
        // fills in its eight neighbours.
        if (20 <= this.figureBitmap.getWidth()) {
            if (this.activity.findViewById(R.id.togGridShowHide).getVisibility() == View.VISIBLE) {
                autoExtendMode = 2;
            } else {
                autoExtendMode = 1;
            }
        } else {
            autoExtendMode = 0;
        }
        for (int i = 0; i < length + 1; i++) {
            if (i == length) {
                this.touchX = event.getX();
                this.touchY = event.getY();
            } else {
                this.touchX = event.getHistoricalX(i);
                this.touchY = event.getHistoricalY(i);
            }
            double dist = Math.sqrt(Math.pow(this.lastPointX - this.touchX, 2.0d) + Math.pow(this.lastPointY - this.touchY, 2.0d));
            // One sample is taken per on-screen cell width between the previous and current point.
            // Example: a 250 px jump with 54 * 2 = 108 px cells gives ceil(2.31) = 3 steps.
            int divisor = (int) Math.ceil(dist / (double) (this.baseScale * this.zoom));
            // A tap, a scroll, or the first point of a stroke has no usable previous point, so
            // only the end point is sampled.
            if (!this.isPanning.booleanValue() || this.lastPointX == 0.0f || this.lastPointY == 0.0f) {
                divisor = 1;
            }
            float steps = divisor;
            double stepX = (this.touchX - this.lastPointX) / steps;
            double stepY = (this.touchY - this.lastPointY) / steps;
            // walk from the previous point to the current one so fast strokes leave no gaps
            for (int idx = 1; idx <= divisor; idx++) {
                float zoomNow = this.lastZoom;
                // Converts the screen point to a fraction of the figure. Example: x 700,
                // cellOffset 0, adjusted pan -594, and 60 cells at 54 px with zoom 2 give (700 +
                // 594) / 6480 = 0.1997, which is cell 11.
                float cx = (-this.cellOffsetX + (float) (this.lastPointX + idx * stepX) - adjustedPanX) / (this.scaledWidth * zoomNow);
                float cy = (-this.cellOffsetY + (float) (this.lastPointY + idx * stepY) - adjustedPanY) / (this.scaledHeight * zoomNow);
                if (this.figureBitmap != null) {
                    int cellX = (int) (this.figureBitmap.getWidth() * cx);
                    int cellY = (int) (this.figureBitmap.getHeight() * cy);
                    // Points past the edges are clamped onto the border cells, so a stroke that
                    // leaves the figure paints the edge cell.
                    int cellX3 = Math.max(Math.min(this.figureBitmap.getWidth() - 1, cellX), 0);
                    int cellY3 = Math.max(Math.min(this.figureBitmap.getHeight() - 1, cellY), 0);
                    if (this.lastPaintCellX != cellX3 || this.lastPaintCellY != cellY3) {
                        this.lastPaintCellX = cellX3;
                        this.lastPaintCellY = cellY3;
                        String key = this.cellKeys[cellX3][cellY3];
                        if (key != "white" && !key.equals("-1")) {
                            boolean needAutoExtend;
                            if (!this.cellFilled[cellX3][cellY3]) {
                                // Any unfilled cell touched here arms the fireworks shown on
                                // completion.
                                this.pendingFireworks = true;
                                if (this.cellKeys[cellX3][cellY3].equals(String.valueOf(this.selectedIndex))) {
                                    if (autoExtendMode != 0) {
                                        this.fillQueue.add(new int[]{cellX3, cellY3});
                                        this.workerHandler.postDelayed(this.fillRunnable, 0L);
                                    } else {
                                        recordCellFill(cellX3, cellY3, true, this.activity);
                                        drawCell(c, cellX3, cellY3, this.highlightPaint, this.cellSize);
                                        // Only the direct path counts here. The flood-fill path
                                        // counts its cells in floodFill.
                                        this.filledCounts.set(this.selectedIndex, Integer.valueOf(((Integer) this.filledCounts.get(this.selectedIndex)).intValue() + 1));
                                    }
                                    needAutoExtend = false;
                                } else {
                                    // Remembers the wrong color so onDraw and saveFigure can show
                                    // and store it. The cell is erased first, so an older tint
                                    // does not stack under the new one.
                                    this.cellStates[cellX3][cellY3] = sSelect;
                                    drawCell(c, cellX3, cellY3, this.eraserPaint, this.cellSize);
                                    drawCell(c, cellX3, cellY3, this.overlayPaint, this.cellSize);
                                    needAutoExtend = true;
                                }
                            } else {
                                needAutoExtend = true;
                            }
                            if (needAutoExtend && autoExtendMode == 2) {
                                int fiW = this.figureBitmap.getWidth();
                                int fiH = this.figureBitmap.getHeight();
                                int cellX32 = fiW - 1;
                                int cellY32 = fiH - 1;
                                // The bounds checks keep neighbour indexes inside the grid at the
                                // figure's edges.
                                if (cellX3 != 0) {
                                    fillIfMatches(cellX3 - 1, cellY3, c, sSelect);
                                }
                                if (cellX3 != cellX32) {
                                    fillIfMatches(cellX3 + 1, cellY3, c, sSelect);
                                }
                                if (cellY3 != 0) {
                                    fillIfMatches(cellX3, cellY3 - 1, c, sSelect);
                                }
                                if (cellY3 != cellY32) {
                                    fillIfMatches(cellX3, cellY3 + 1, c, sSelect);
                                }
                                if (cellX3 != 0 && cellY3 != 0) {
                                    fillIfMatches(cellX3 - 1, cellY3 - 1, c, sSelect);
                                }
                                if (cellX3 != 0 && cellY3 != cellY32) {
                                    fillIfMatches(cellX3 - 1, cellY3 + 1, c, sSelect);
                                }
                                if (cellX3 != cellX32 && cellY3 != 0) {
                                    fillIfMatches(cellX3 + 1, cellY3 - 1, c, sSelect);
                                }
                                if (cellX3 != cellX32 && cellY3 != cellY32) {
                                    fillIfMatches(cellX3 + 1, cellY3 + 1, c, sSelect);
                                }
                            }
                        }
                    }
                }
            }
            this.lastPointX = this.touchX;
            this.lastPointY = this.touchY;
        }
        // Refreshes the selected color's counter once per event, not once per cell.
        updateCellCount(this.selectedIndex);
        invalidate();
    }

    /**
     * Runs on the worker thread. It is a breadth-first fill over 8-connected cells whose key is
     * the selected index. Cells are marked through the synchronized recordCellFill and counted
     * into filledCounts, and their drawing is handed to the UI thread through pendingRedraw.
     */
    private void floodFill(int x, int y, final Canvas canvas) {
        if (this.visitedKeys == null) {
            this.visitedKeys = new HashSet();
        } else {
            this.visitedKeys.clear();
        }
        if (this.pendingCells == null) {
            this.pendingCells = new ArrayList();
        } else {
            this.pendingCells.clear();
        }
        int fiW = this.figureBitmap.getWidth();
        int fiH = this.figureBitmap.getHeight();
        int maxX = fiW - 1;
        int maxY = fiH - 1;
        // The target index is captured once, so a change of selection during the fill does not
        // change what is filled.
        String sFill = String.valueOf(this.selectedIndex);
        // The seed and its in-bounds neighbours are queued up front. Queued cells that do not
        // match are skipped and do not expand, so the region stops at other colors and at filled
        // cells.
        this.pendingCells.add(new int[]{x, y});
        this.visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(y));
        if (x != 0) {
            this.pendingCells.add(new int[]{x - 1, y});
            this.visitedKeys.add(String.valueOf(x - 1) + "_" + String.valueOf(y));
        }
        if (x != maxX) {
            this.pendingCells.add(new int[]{x + 1, y});
            this.visitedKeys.add(String.valueOf(x + 1) + "_" + String.valueOf(y));
        }
        if (y != 0) {
            this.pendingCells.add(new int[]{x, y - 1});
            this.visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(y - 1));
        }
        if (y != maxY) {
            this.pendingCells.add(new int[]{x, y + 1});
            this.visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(y + 1));
        }
        if (x != 0 && y != 0) {
            this.pendingCells.add(new int[]{x - 1, y - 1});
            this.visitedKeys.add(String.valueOf(x - 1) + "_" + String.valueOf(y - 1));
        }
        if (x != 0 && y != maxY) {
            this.pendingCells.add(new int[]{x - 1, y + 1});
            this.visitedKeys.add(String.valueOf(x - 1) + "_" + String.valueOf(y + 1));
        }
        if (x != maxX && y != 0) {
            this.pendingCells.add(new int[]{x + 1, y - 1});
            this.visitedKeys.add(String.valueOf(x + 1) + "_" + String.valueOf(y - 1));
        }
        if (x != maxX && y != maxY) {
            this.pendingCells.add(new int[]{x + 1, y + 1});
            this.visitedKeys.add(String.valueOf(x + 1) + "_" + String.valueOf(y + 1));
        }
        for (int idx = 0; idx < this.pendingCells.size(); idx++) {
            // flush the cells filled so far to the UI every hundred entries
            if (100 < idx && idx % 100 == 0) {
                // The UI thread drains whatever has been queued so far. Cells queued later are
                // drawn by a later batch or by the final flush.
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        while (Zoom_view.this.pendingRedraw.size() > 0) {
                            int[] pos = (int[]) Zoom_view.this.pendingRedraw.poll();
                            if (pos != null) {
                                // A translucent highlight would blend with an older tint, so the
                                // cell is erased first. An opaque highlight simply covers it.
                                if (Zoom_view.this.highlightPaint.getAlpha() != 255) {
                                    Zoom_view.this.drawCell(canvas, pos[0], pos[1], Zoom_view.this.eraserPaint, Zoom_view.this.cellSize);
                                }
                                Zoom_view.this.drawCell(canvas, pos[0], pos[1], Zoom_view.this.highlightPaint, Zoom_view.this.cellSize);
                            }
                        }
                        Zoom_view.this.updateCellCount(Zoom_view.this.selectedIndex);
                        Zoom_view.this.invalidate();
                    }
                });
            }
            int cx = ((int[]) this.pendingCells.get(idx))[0];
            int cy = ((int[]) this.pendingCells.get(idx))[1];
            // The grids are read again on every step and the fill stops if they are gone.
            // onDetachCleanup waits for a running fill before it releases the figure.
            boolean[][] filled = this.cellFilled;
            if (filled == null) {
                return;
            }
            String[][] keys = this.cellKeys;
            if (keys == null || sFill == null) {
                return;
            }
            String key = keys[cx][cy];
            if (key == null) {
                return;
            }
            // Example: a seed inside a 3-cell horizontal run queues all eight neighbours. The
            // matching left and right cells are filled, and from them their own outer neighbours
            // are queued and checked.
            if (!filled[cx][cy] && key.equals(sFill)) {
                if (cx != 0 && !this.visitedKeys.contains(String.valueOf(cx - 1) + "_" + String.valueOf(cy))) {
                    this.visitedKeys.add(String.valueOf(cx - 1) + "_" + String.valueOf(cy));
                    this.pendingCells.add(new int[]{cx - 1, cy});
                }
                if (cx != maxX && !this.visitedKeys.contains(String.valueOf(cx + 1) + "_" + String.valueOf(cy))) {
                    this.visitedKeys.add(String.valueOf(cx + 1) + "_" + String.valueOf(cy));
                    this.pendingCells.add(new int[]{cx + 1, cy});
                }
                if (cy != 0 && !this.visitedKeys.contains(String.valueOf(cx) + "_" + String.valueOf(cy - 1))) {
                    this.visitedKeys.add(String.valueOf(cx) + "_" + String.valueOf(cy - 1));
                    this.pendingCells.add(new int[]{cx, cy - 1});
                }
                if (cy != maxY && !this.visitedKeys.contains(String.valueOf(cx) + "_" + String.valueOf(cy + 1))) {
                    this.visitedKeys.add(String.valueOf(cx) + "_" + String.valueOf(cy + 1));
                    this.pendingCells.add(new int[]{cx, cy + 1});
                }
                if (cx != 0 && cy != 0 && !this.visitedKeys.contains(String.valueOf(cx - 1) + "_" + String.valueOf(cy - 1))) {
                    this.visitedKeys.add(String.valueOf(cx - 1) + "_" + String.valueOf(cy - 1));
                    this.pendingCells.add(new int[]{cx - 1, cy - 1});
                }
                if (cx != 0 && cy != maxY && !this.visitedKeys.contains(String.valueOf(cx - 1) + "_" + String.valueOf(cy + 1))) {
                    this.visitedKeys.add(String.valueOf(cx - 1) + "_" + String.valueOf(cy + 1));
                    this.pendingCells.add(new int[]{cx - 1, cy + 1});
                }
                if (cx != maxX && cy != 0 && !this.visitedKeys.contains(String.valueOf(cx + 1) + "_" + String.valueOf(cy - 1))) {
                    this.visitedKeys.add(String.valueOf(cx + 1) + "_" + String.valueOf(cy - 1));
                    this.pendingCells.add(new int[]{cx + 1, cy - 1});
                }
                if (cx != maxX && cy != maxY && !this.visitedKeys.contains(String.valueOf(cx + 1) + "_" + String.valueOf(cy + 1))) {
                    this.visitedKeys.add(String.valueOf(cx + 1) + "_" + String.valueOf(cy + 1));
                    this.pendingCells.add(new int[]{cx + 1, cy + 1});
                }
                recordCellFill(cx, cy, true, this.activity);
                this.pendingRedraw.add(new int[]{cx, cy});
                ArrayList arrayList = this.filledCounts;
                int i = this.selectedIndex;
                arrayList.set(i, Integer.valueOf(((Integer) arrayList.get(i)).intValue() + 1));
            }
        }
        // Final flush for the cells after the last batch, together with the counter update that
        // may complete the color.
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                while (Zoom_view.this.pendingRedraw.size() > 0) {
                    int[] pos = (int[]) Zoom_view.this.pendingRedraw.poll();
                    if (pos != null) {
                        if (Zoom_view.this.highlightPaint.getAlpha() != 255) {
                            Zoom_view.this.drawCell(canvas, pos[0], pos[1], Zoom_view.this.eraserPaint, Zoom_view.this.cellSize);
                        }
                        Zoom_view.this.drawCell(canvas, pos[0], pos[1], Zoom_view.this.highlightPaint, Zoom_view.this.cellSize);
                    }
                }
                Zoom_view.this.updateCellCount(Zoom_view.this.selectedIndex);
                Zoom_view.this.invalidate();
            }
        });
    }

    /**
     * Makes the tapped button the large selected one, sets selectedIndex and redraws the outline
     * layer. The other buttons are drawn small. It is ignored while isBusy.
     */
    private void selectColor(View v) {
        if (this.isBusy) {
            return;
        }
        for (int i = 0; i < this.paletteColors.size(); i++) {
            if (this.colorButtons.get(i) == v) {
                if (v.equals("OK")) {
                    continue;
                }
                ((PushButton) this.colorButtons.get(i)).setBackgroundResource(R.drawable.comp_btn_color_big);
                this.selectedIndex = i;
                if (this.gameMode != 0) {
                    // The border layer marks the selected color's cells in gray, so it is rebuilt
                    // in place for the new selection.
                    drawBorderLayer(this.borderBitmap);
                }
                drawOutline(this.coloredBitmap);
            } else {
                ((PushButton) this.colorButtons.get(i)).setBackgroundResource(R.drawable.comp_btn_color_small);
            }
            ((PushButton) this.colorButtons.get(i)).getBackground().mutate();
            ((PushButton) this.colorButtons.get(i)).getBackground().setColorFilter(((Integer) this.paletteColors.get(i)).intValue(), PorterDuff.Mode.MULTIPLY);
        }
        // Both drawable changes replace the button background, so the mutate and tint lines
        // re-apply each color afterwards.
        invalidate();
    }

    /**
     * Shows the completion button, hides the grid toggle, records the figure as completed and
     * zooms out. Fireworks and the menu follow if a cell was painted in this session.
     */
    private void showCompletedState() {
        Button completeButton = (Button) this.activity.findViewById(R.id.btnComp);
        completeButton.setVisibility(View.VISIBLE);
        this.activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
        CompletionStore.markCompleted(this.figureName);
        startZoomAnimation();
    }

    /**
     * Text size is half a cell. textOffsetY places the baseline so the digits sit near the
     * vertical middle of a cell of height fontSize. Example: for a font with ascent -25 and
     * descent 7 at size 54, the baseline offset is 21.5 and textOffsetY is (54 + 21.5) / 2 =
     * 37.75.
     */
    private void setupTextPaint(float fontSize) {
        this.textPaint.setTextSize(fontSize * 0.5f);
        this.textBaseline = -((this.textPaint.getFontMetrics().descent * 0.5f) + this.textPaint.getFontMetrics().ascent);
        this.textOffsetY = (fontSize + this.textBaseline) * 0.5f;
        this.textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Draws in screen coordinates after canvas.restore: the perspective icon, the gray and colored
     * layers shrunk into zoomButtonRect as a minimap, and the visible area drawn on top of them.
     */
    private void drawIcons(Canvas c) {
        this.bitmapPaint.setAlpha(255);
        c.drawBitmap(this.perspectiveIcon, this.perspectiveSrcRect, this.perspectiveRect, this.bitmapPaint);
        c.drawBitmap(this.grayBitmap, this.fullRect, this.zoomButtonRect, this.bitmapPaint);
        c.drawBitmap(this.coloredBitmap, this.thumbRect, this.zoomButtonRect, this.bitmapPaint);
        drawSelectionRect(c);
    }

    /**
     * Maps the visible part of the figure onto the minimap. startX is the content offset at the
     * screen's left edge, and dividing it by the zoomed figure width gives a fraction of the
     * minimap, clamped to the minimap's edges.
     */
    private void drawSelectionRect(Canvas c) {
        float scale = this.baseScale * this.zoom;
        float totalW = this.figureBitmap.getWidth() * scale;
        float totalH = this.figureBitmap.getHeight() * scale;
        float startX = -(this.cellOffsetX + this.drawOffsetX);
        float startY = -(this.cellOffsetY + this.drawOffsetY);
        float endX = this.viewWidth + startX;
        float endY = this.viewHeight + startY;
        float margin = this.density * 5.0f;
        float inset = 0.4f * margin;
        float pad = margin + inset;
        // The trim (2.5 insets) makes the right and bottom edges match zoomButtonRect's, which
        // layoutIcons insets by 2.5 pads (its pad is this inset).
        float trim = inset * 2.5f;
        // Example at density 3: margin 15, inset 6, pad 21, trim 15 give right 210 and iw 189.
        // With startX 594 and totalW 6480, the left edge is 21 + 0.0917 * 189 = 38.3.
        float right = margin + this.iconSize - trim;
        float bottom = margin + this.iconSize - trim;
        float iw = right - pad;
        float ih = bottom - pad;
        float selectLeft = Math.max((startX / totalW) * iw + pad, pad);
        float selectTop = Math.max((startY / totalH) * ih + pad, pad);
        float selectRight = Math.min(iw * (endX / totalW) + pad, right);
        float selectBottom = Math.min(ih * (endY / totalH) + pad, bottom);
        // A 3 px yellow frame is drawn, then two 1 px black frames 1.5 px outside and inside it.
        this.borderPaint.setStrokeWidth(3.0f);
        this.borderPaint.setColor(Color.argb(255, 255, 200, 0));
        c.drawRect(selectLeft, selectTop, selectRight, selectBottom, this.borderPaint);
        this.borderPaint.setStrokeWidth(1.0f);
        this.borderPaint.setColor(Color.argb(255, 0, 0, 0));
        c.drawRect(selectLeft - 1.5f, selectTop - 1.5f, selectRight + 1.5f, selectBottom + 1.5f, this.borderPaint);
        c.drawRect(selectLeft + 1.5f, selectTop + 1.5f, selectRight - 1.5f, selectBottom - 1.5f, this.borderPaint);
    }

    /**
     * Draws one cell at cs pixels per cell, skipping transparent and white cells. A
     * FILL_AND_STROKE paint is drawn as a fill and then a stroke, and its style is put back so the
     * paint is unchanged for the caller.
     */
    private void drawCell(Canvas c, int x, int y, Paint paint, float cs) {
        if (this.cellKeys[x][y].equals("-1") || this.cellKeys[x][y] == "white") {
            return;
        }
        if (paint.getStyle() == Paint.Style.FILL_AND_STROKE) {
            paint.setStyle(Paint.Style.FILL);
            c.drawRect(x * cs, y * cs, (x + 1) * cs, (y + 1) * cs, paint);
            paint.setStyle(Paint.Style.STROKE);
            c.drawRect(x * cs, y * cs, (x + 1) * cs, (y + 1) * cs, paint);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            return;
        }
        c.drawRect(x * cs, y * cs, (x + 1) * cs, (y + 1) * cs, paint);
    }

    /**
     * The rect is inset 1 px on each side, so neighbouring outlines do not merge.
     */
    private void drawCellOutline(Canvas c, int x, int y, Paint paint, float cs) {
        if (this.cellKeys[x][y].equals("-1") || this.cellKeys[x][y] == "white") {
            return;
        }
        c.drawRect((x * cs) + 1.0f, (y * cs) + 1.0f, ((x + 1) * cs) - 1.0f, ((y + 1) * cs) - 1.0f, paint);
    }

    /**
     * Draws the cell's number centred horizontally, since setupTextPaint sets center alignment.
     * Filled and transparent cells get no number.
     */
    private void drawCellNumber(Canvas c, int x, int y, String text, float cs) {
        if (this.cellKeys[x][y].equals("-1") || this.cellFilled[x][y]) {
            return;
        }
        c.drawText(text, (x + 0.5f) * cs, (y * cs) + this.textOffsetY, this.textPaint);
    }

    /**
     * Shows the fireworks ImageView and plays its frame animation. When it ends, the view is
     * hidden and the completion menu opens. A running animation is stopped first so it restarts
     * from the first frame.
     */
    private void startFireworks() {
        final ImageView iv_fireworks = (ImageView) this.activity.findViewById(R.id.iv_fireworks);
        iv_fireworks.setVisibility(View.VISIBLE);
        iv_fireworks.setBackgroundResource(R.drawable.animation_list);
        this.fireworksDrawable = (AnimationDrawable) iv_fireworks.getBackground();
        this.fireworksDrawable.setCallback(new AnimationEndCallback(this.fireworksDrawable, iv_fireworks) {
            @Override
            public void onAnimationEnd() {
                iv_fireworks.setVisibility(View.INVISIBLE);
                Zoom_view.this.showCompleteMenu();
            }
        });
        if (this.fireworksDrawable.isRunning()) {
            this.fireworksDrawable.stop();
        }
        this.fireworksDrawable.start();
    }

    /**
     * Recycles every bitmap the view owns and sets each field to null, then clears the palette
     * views.
     */
    public void releaseBitmaps() {
        if (this.grayBitmap != null) {
            this.grayBitmap.recycle();
            this.grayBitmap = null;
        }
        if (this.figureBitmap != null) {
            this.figureBitmap.recycle();
            this.figureBitmap = null;
        }
        if (this.borderBitmap != null) {
            this.borderBitmap.recycle();
            this.borderBitmap = null;
        }
        if (this.coloredBitmap != null) {
            this.coloredBitmap.recycle();
            this.coloredBitmap = null;
        }
        if (this.perspectiveIcon != null) {
            this.perspectiveIcon.recycle();
            this.perspectiveIcon = null;
        }
        ((LinearLayout) this.activity.findViewById(R.id.llBtn)).removeAllViews();
    }

    /**
     * Synchronized because both the UI thread and the fill worker call it. It sets the flag and
     * adjusts filledPixels, then saves video frames at each full percent of all cells, transparent
     * ones included. Example: a 60 x 80 figure has progressStep 48, so reaching 480 filled saves
     * frame "010" and refreshes "last".
     */
    synchronized void recordCellFill(int x, int y, boolean isFilled, Context context) {
        this.cellFilled[x][y] = isFilled;
        if (isFilled) {
            this.filledPixels++;
        } else {
            this.filledPixels--;
        }
        // Until the first paint action, no frames are stored, which skips the whites marked in
        // initCellGrid and the cells restored at load.
        if (this.filledCountValue == 0) {
            return;
        }
        if (this.totalPixels == 0 && this.figureBitmap != null) {
            this.totalPixels = this.figureBitmap.getWidth() * this.figureBitmap.getHeight();
            this.progressStep = this.totalPixels / 100;
            this.isPremium = CameraCapability.isUnlocked();
        }
        // store a video frame at every full percent of filled cells
        if (this.figureLoaded && this.progressStep > 0 && this.filledPixels % this.progressStep == 0) {
            int percent = this.filledPixels / this.progressStep;
            if (percent > 0) {
                PenVideoMaker.saveBitonalFrame(this.figureName, String.format("%03d", Integer.valueOf(percent)), this.grayBitmap, this.cellFilled, true, context);
                PenVideoMaker.saveBitonalFrame(this.figureName, "last", this.grayBitmap, this.cellFilled, false, context);
            }
        }
    }

    /**
     * Opens the video dialog for the current figure. Closing its preview reopens the completion
     * menu.
     */
    public void openVideoMaker() {
        new PenVideoMaker() {
            @Override
            public void onPreviewReleased() {
                Zoom_view.this.showCompleteMenu();
            }
        }.createVideoDialog(this.activity, this.grayBitmap, this.cellColors, this.figureBitmap, this.figureName);
    }

    /**
     * Stops every pending callback before the worker thread quits. The quit is posted to the
     * worker itself, and the worker is waited for, so a fill already running finishes before
     * progress is saved; the redraws it posted are dropped, as the bitmaps go. Progress is saved
     * only if loading completed (ready), and then bitmaps are released.
     */
    public void onDetachCleanup() {
        this.uiHandler.removeCallbacks(this.dismissRunnable);
        this.uiHandler.removeCallbacks(this.loadRunnable);
        this.uiHandler.removeCallbacks(this.zoomAnimator);
        this.workerHandler.removeCallbacks(this.fillRunnable);
        if (this.activity != null && !this.activity.isFinishing() && this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        // The runnable sets the field to null, so the thread to join is kept in a local variable
        // first.
        HandlerThread worker = this.workerThread;
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                Zoom_view.this.workerThread.quit();
                Zoom_view.this.workerThread = null;
            }
        });
        try {
            worker.join();
        } catch (InterruptedException e) {
        }
        // Clears everything still queued on the UI looper after the join, including redraw batches
        // the fill posted.
        this.uiHandler.removeCallbacksAndMessages(null);
        this.isBusy = false;
        if (this.ready) {
            saveFigure(false, false);
            this.ready = false;
        }
        releaseBitmaps();
    }

    public TextView getPopup_video_txt() {
        return this.videoLoadingText;
    }

    /**
     * Must be set before the video button is used, since that path asks the parent activity for
     * its rewarded ad manager.
     */
    public void setParentActivity(ColorByNumberActivity activity) {
        this.parentActivity = activity;
    }

    /**
     * Sets up a figure before its first draw. It starts the worker thread, stores the source, name
     * and data path, and wires the completion, back and grid buttons. onDraw then loads the figure
     * itself.
     */
    public void startFigure(int funcNum, String fileName, String destPath) {
        this.vibrationEnabled = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("flagVibration", true);
        this.activity.findViewById(R.id.iv_fireworks).setVisibility(View.INVISIBLE);
        this.workerThread = new HandlerThread("other");
        this.workerThread.start();
        // From here on, fills queued through workerHandler run on the worker thread.
        this.workerHandler = new Handler(this.workerThread.getLooper());
        this.sourceType = funcNum;
        this.figureName = fileName;
        this.dataDir = destPath;
        Button button = (Button) this.activity.findViewById(R.id.btnComp);
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Zoom_view.this.isBusy) {
                    return;
                }
                Zoom_view.this.showCompleteMenu();
            }
        });
        Button btnBackToMenu = (Button) this.activity.findViewById(R.id.btnBack);
        btnBackToMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Zoom_view.this.isBusy) {
                    return;
                }
                Zoom_view.this.activity.finish();
            }
        });
        ToggleButton grid = (ToggleButton) this.activity.findViewById(R.id.togGridShowHide);
        grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Zoom_view.this.isBusy) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                if (((ToggleButton) v).isChecked()) {
                    Zoom_view.this.showGrid = true;
                } else {
                    Zoom_view.this.showGrid = false;
                }
                // Rebuilding the colored layer applies the new grid setting to the outlines.
                Zoom_view.this.drawOutline(Zoom_view.this.coloredBitmap);
                Zoom_view.this.invalidate();
                // Logs native and Java heap figures in MB, as bytes / 1,000,000.
                Log.i("hogehoge", ":" + String.format("native(MB) allnow:%.1f used:%.1f free:%.1f", Double.valueOf(Debug.getNativeHeapSize() / 1000000.0d), Double.valueOf(Debug.getNativeHeapAllocatedSize() / 1000000.0d), Double.valueOf(Debug.getNativeHeapFreeSize() / 1000000.0d)));
                Log.i("hogehoge", ":" + String.format("java  (MB) allnow:%.1f used:%.1f free:%.1f all:%.1f", Double.valueOf(Runtime.getRuntime().totalMemory() / 1000000.0d), Double.valueOf((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1000000.0d), Double.valueOf(Runtime.getRuntime().freeMemory() / 1000000.0d), Double.valueOf(Runtime.getRuntime().maxMemory() / 1000000.0d)));
            }
        });
        grid.setVisibility(View.VISIBLE);
        grid.setChecked(true);
        this.showGrid = true;
        invalidate();
        // A completed figure starts with the completion button shown and the grid toggle hidden.
        if (CompletionStore.loadCompleted().contains(fileName)) {
            button.setVisibility(View.VISIBLE);
            this.activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets sizes, starts the loading phases when needed, clamps zoom and pan, and draws the
     * layers. Cells are drawn one by one when 20 or fewer fit across the view, and as the bitmap
     * layers otherwise. Screen-space icons are drawn last.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!this.layerTypeSet) {
            this.layerTypeSet = true;
            // The hardware layer is set once, on the first draw.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // loadFigure reads viewWidth, so the first draw has to set it before the posted loading
        // phase runs.
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();
        // During a flood fill isFilling lets drawing go on, so batches appear while the worker
        // runs.
        if (this.isBusy && !this.isFilling) {
            return;
        }
        if (this.figureBitmap == null) {
            if (this.activity == null || this.activity.isFinishing()) {
                return;
            }
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.isBusy = true;
            // The 100 ms delay lets the dialog show before loadFigure blocks the UI thread.
            this.uiHandler.postDelayed(this.dismissRunnable, 100L);
        }
        if (this.isBusy && !this.isFilling) {
            return;
        }
        // Zoom is kept between minZoom and maxZoom times fitZoom, and lastZoom is clamped to the
        // same range.
        this.zoom = Math.max(this.minZoom * this.fitZoom, Math.min(this.zoom, this.maxZoom * this.fitZoom));
        float prevZoom = Math.max(this.minZoom * this.fitZoom, Math.min(this.lastZoom, this.maxZoom * this.fitZoom));
        this.lastZoom = prevZoom;
        float tx = this.touchX;
        float ty = this.touchY;
        float canvasW = this.viewWidth;
        float canvasH = this.viewHeight;
        float canvasW0 = this.scaledWidth * this.zoom;
        float canvasH0 = this.scaledHeight * this.zoom;
        float relX = -this.cellOffsetX + tx;
        float relY = -this.cellOffsetY + ty;
        float oldPanX = this.panX;
        float oldPanY = this.panY;
        // keep the point under the pinch center fixed while the zoom changes
        this.cellOffsetX = tx / canvasW * canvasW - ((relX - oldPanX) / (this.scaledWidth * prevZoom) * canvasW0 + oldPanX);
        // Example for X: touch 540, offsets and pan 0, prevZoom 1, zoom 2, scaledWidth 3240. The
        // touched point is 1/6 of the width, and the new width is 6480, so cellOffsetX = 540 -
        // 1080 = -540. The point then lands at -540 + 1080 = 540, still under the finger.
        this.cellOffsetY = canvasH * (ty / canvasH) - ((relY - oldPanY) / (prevZoom * this.scaledHeight) * canvasH0 + oldPanY);
        this.drawOffsetX = oldPanX;
        this.drawOffsetY = oldPanY;
        // The clamps pin an edge that would leave a gap, and centre a figure narrower than the
        // view. Example: cellOffset -540 and panX 700 would start the figure at 160, so
        // drawOffsetX becomes 540, which puts the left edge at 0.
        float centerOffsetX = Math.max((canvasW - canvasW0) / 2.0f, 0.0f);
        if (0.0f < this.cellOffsetX + this.panX) {
            this.drawOffsetX = -this.cellOffsetX;
        }
        if (this.panX + this.cellOffsetX + canvasW0 < this.viewWidth - centerOffsetX) {
            this.drawOffsetX = this.viewWidth - this.cellOffsetX - canvasW0 - centerOffsetX;
        }
        float centerOffsetY = Math.max((this.viewHeight - canvasH0) / 2.0f, 0.0f);
        // The top limit leaves iconSize pixels free for the icons.
        if (0.0f < this.cellOffsetY + this.panY - this.iconSize) {
            this.drawOffsetY = -this.cellOffsetY + this.iconSize;
        }
        if (this.panY + this.cellOffsetY + canvasH0 <= this.viewHeight - centerOffsetY) {
            this.drawOffsetY = this.viewHeight - this.cellOffsetY - canvasH0 - centerOffsetY;
        }
        this.lastZoom = this.zoom;
        // The canvas transform is: translate by the pinch offset, scale by zoom, then translate by
        // the clamped pan divided by zoom, since that pan is in screen pixels.
        canvas.save();
        canvas.translate(this.cellOffsetX, this.cellOffsetY);
        canvas.scale(this.zoom, this.zoom);
        canvas.translate(this.drawOffsetX / this.zoom, this.drawOffsetY / this.zoom);
        // These give the range of visible cells, widened by one cell on each side so edge cells
        // are drawn during panning.
        float cellW2 = this.baseScale * this.zoom;
        float cellsAcross = this.viewWidth / cellW2;
        float cellsDown = this.viewHeight / cellW2;
        float topLeftX = -(this.cellOffsetX + this.drawOffsetX) / cellW2;
        float topLeftY = -(this.cellOffsetY + this.drawOffsetY) / cellW2;
        float startCellX = topLeftX - 1.0f;
        float endCellX = topLeftX + cellsAcross + 1.0f;
        float startCellY = topLeftY - 1.0f;
        float endCellY = cellsDown + topLeftY + 1.0f;
        // Cell detail fades in from 1.5 * fitZoom over one unit of zoom, and is further limited to
        // full at 15 or fewer cells across and none at 20 or more. Example: fitZoom 1/3, zoom 2
        // and 10 cells across give alphaValue 255, so the gray layer under the cells is fully
        // transparent.
        int zoomAlpha = (int) Math.max(Math.min(((double) this.zoom - ((double) this.fitZoom * 1.5d)) * 255.0d, 255.0d), 0.0d);
        int alphaValue = Math.min(zoomAlpha, (int) (255.0d - Math.max(Math.min((double) (cellsAcross - 15) * 51.0d, 255.0d), 0.0d)));
        int baseAlpha = 255 - alphaValue;
        this.bitmapPaint.setAlpha(baseAlpha);
        if (this.grayBitmap == null) {
            return;
        }
        canvas.drawBitmap(this.grayBitmap, this.fullRect, this.viewRect, this.bitmapPaint);
        // The border layer is built lazily, on the first draw that finds it missing.
        if (this.borderBitmap == null && this.gameMode != 0) {
            this.borderBitmap = drawBorderLayer(null);
        }
        if (this.isBusy && !this.isFilling) {
            return;
        }
        if (this.coloredBitmap == null) {
            if (this.activity == null || this.activity.isFinishing()) {
                return;
            }
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.isBusy = true;
            // Second loading phase: restores the colored layer and saved progress.
            this.uiHandler.postDelayed(this.loadRunnable, 100L);
        }
        if (this.isBusy && !this.isFilling) {
            return;
        }
        this.gridPaint.setAlpha(alphaValue);
        // With more than 20 cells across, per-cell drawing is skipped, and the prebuilt layers are
        // shown instead.
        float detailLimit = 20.0f;
        if (detailLimit <= cellsAcross && this.gameMode != 0) {
            if (this.borderBitmap == null) {
                return;
            }
            canvas.drawBitmap(this.borderBitmap, this.exportRect, this.viewRect, this.gridPaint);
        }
        if (cellsAcross <= detailLimit) {
            for (int y = 0; y < this.figureBitmap.getHeight(); y++) {
                float rowY = y;
                if (!(rowY < startCellY) && !(endCellY < rowY)) {
                    for (int x = 0; x < this.figureBitmap.getWidth(); x++) {
                        float colX = x;
                        if (!(colX < startCellX) && !(endCellX < colX)) {
                            String key = this.cellKeys[x][y];
                            if (key != "white" && !key.equals("-1")) {
                                if (this.gameMode == 0) {
                                    if (this.cellKeys[x][y].equals(String.valueOf(this.selectedIndex))) {
                                        this.cellPaint.setColor(Color.argb(255, 200, 200, 200));
                                    } else {
                                        this.cellPaint.setColor(Color.argb(255, 255, 255, 255));
                                    }
                                    this.cellPaint.setAlpha(alphaValue);
                                    drawCell(canvas, x, y, this.cellPaint, this.baseScale);
                                }
                                if (this.gameMode == 0 || this.gameMode == 1 || this.gameMode == 2) {
                                    if (this.cellKeys[x][y].equals(String.valueOf(this.selectedIndex))) {
                                        this.textPaint.setColor(Color.RED);
                                    } else {
                                        this.textPaint.setColor(Color.BLACK);
                                    }
                                    drawCellNumber(canvas, x, y, this.cellKeys[x][y], this.baseScale);
                                }
                                // A filled cell is drawn in its true color. A cell with a wrong
                                // color gets that color's translucent tint.
                                if (this.gameMode == 0 || this.gameMode == 1) {
                                    if (this.cellFilled[x][y]) {
                                        this.fillPaint.setColor(this.cellColors[x][y]);
                                        drawCell(canvas, x, y, this.fillPaint, this.baseScale);
                                    } else if (!this.cellStates[x][y].equals("")) {
                                        this.overlayPaint.setColor(((Integer) this.paletteColors.get(Integer.parseInt(this.cellStates[x][y]))).intValue());
                                        this.overlayPaint.setAlpha(55);
                                        drawCell(canvas, x, y, this.overlayPaint, this.baseScale);
                                    }
                                }
                                if (this.gameMode == 0) {
                                    drawCell(canvas, x, y, this.gridPaint, this.baseScale);
                                }
                            }
                        }
                    }
                }
            }
        }
        // In modes 0 and 1 at detail zoom, cells were drawn one by one above, so the colored
        // bitmap and the grid toggle are hidden. Otherwise the colored bitmap is drawn over
        // everything, and the toggle is shown unless the figure is complete.
        if (!(detailLimit < cellsAcross) && this.gameMode != 2 && this.gameMode != 3) {
            this.activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
        } else {
            this.fillPaint.setAlpha(255);
            if (this.coloredBitmap == null) {
                return;
            }
            canvas.drawBitmap(this.coloredBitmap, this.thumbRect, this.viewRect, this.fillPaint);
            if (this.activity.findViewById(R.id.btnComp).getVisibility() == View.VISIBLE) {
                this.activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
            } else {
                this.activity.findViewById(R.id.togGridShowHide).setVisibility(View.VISIBLE);
            }
        }
        // Drawing after the restore is in plain screen coordinates.
        canvas.restore();
        // boundary is the figure's width in cells. Near fit zoom, when at least 90% of it is
        // visible and the gray layer is fully opaque, the back button is shown instead of the
        // icons. Example: 60 cells at fitZoom shows exactly 60 across.
        if (baseAlpha >= 255) {
            double boundary = this.scaledWidth / this.baseScale;
            if (!(cellsAcross < boundary * 0.9d)) {
                this.activity.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                return;
            }
        }
        drawIcons(canvas);
        this.activity.findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        switch (keyCode) {
            // The press is ignored while busy, and false is returned in both cases.
            case KeyEvent.KEYCODE_BACK:
                if (this.isBusy) {
                    return false;
                }
                this.activity.finish();
                return false;
            default:
                // Other keys get the default View handling.
                return super.onKeyDown(keyCode, e);
        }
    }

    /**
     * Handles taps, drags, hold-to-paint strokes and pinches. Every event is consumed, and touches
     * are ignored while busy.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isBusy) {
            return true;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouchTime = Long.valueOf(System.nanoTime());
                this.isPanning = Boolean.FALSE;
                this.isPinching = false;
                this.touchMode = modeIdle;
                // The drag starts from the drawn, clamped offset, so an over-pan clamped in onDraw
                // does not jump when the next drag begins.
                this.panX = this.drawOffsetX;
                this.panY = this.drawOffsetY;
                this.savedPanX = this.drawOffsetX;
                this.savedPanY = this.drawOffsetY;
                this.touchOffsetX = event.getX() - this.savedPanX;
                this.touchOffsetY = event.getY() - this.savedPanY;
                break;
            case MotionEvent.ACTION_UP:
                // A tap, or a drag under 10 px, paints. isPinching is reset only on the next
                // ACTION_DOWN, so lifting the last finger after a pinch paints nothing.
                if ((this.touchMode == modeIdle || (this.touchMode == modeDrag && this.pinchDistance < 10.0d)) && !this.isPinching) {
                    paintAtTouch(event);
                }
                this.touchMode = modeIdle;
                this.isScrolling = false;
                this.isPanning = Boolean.FALSE;
                this.savedPanX = this.panX;
                this.savedPanY = this.panY;
                this.lastPointX = 0.0f;
                this.lastPointY = 0.0f;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!this.isPinching) {
                    this.touchMode = modeDrag;
                    if (!this.isPanning.booleanValue()) {
                        this.panX = event.getX() - this.touchOffsetX;
                        this.panY = event.getY() - this.touchOffsetY;
                    }
                    this.pinchDistance = Math.sqrt(Math.pow(event.getX() - (this.touchOffsetX + this.savedPanX), 2.0d) + Math.pow(event.getY() - (this.touchOffsetY + this.savedPanY), 2.0d));
                    // Holding within 100 px for more than 0.3 s (300,000,000 ns) switches the
                    // stroke into paint mode, as a long press does.
                    if (this.pinchDistance < 100.0d && 300000000 < System.nanoTime() - this.lastTouchTime.longValue()) {
                        this.isPanning = Boolean.TRUE;
                    }
                    // Movement within touchThreshold snaps pan back, so small jitters neither
                    // scroll nor paint.
                    if (this.touchThreshold < this.pinchDistance) {
                        this.isScrolling = true;
                        if (this.isPanning.booleanValue()) {
                            paintAtTouch(event);
                        }
                    } else {
                        this.panX = this.savedPanX;
                        this.panY = this.savedPanY;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                this.isPinching = true;
                this.touchMode = modePinch;
                // The pinch focus is the midpoint of the first two pointers, and onDraw zooms
                // around it.
                this.touchX = (event.getX(0) + event.getX(1)) / 2.0f;
                this.touchY = (event.getY(0) + event.getY(1)) / 2.0f;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (this.showGrid) {
                    invalidate();
                }
                this.touchMode = modeIdle;
                break;
        }
        // Only pinch events go to the scale detector, so one-finger moves do not change zoom.
        if (this.touchMode == modePinch) {
            this.scaleDetector.onTouchEvent(event);
        }
        // Drags and pinches redraw only while zoomed in. At fit zoom, every event recentres the
        // figure instead.
        if (((this.touchMode == modeDrag && this.isScrolling) || this.touchMode == modePinch) && this.fitZoom < this.zoom) {
            invalidate();
        } else if (this.fitZoom == this.zoom) {
            if (!this.isPinching) {
                this.touchX = 0.0f;
                this.touchY = 0.0f;
            }
            // Without a figure, a touch at fit zoom closes the activity.
            if (this.figureBitmap == null) {
                this.activity.finish();
            } else {
                float bw = this.figureBitmap.getWidth() / 2.0f;
                float bh = this.figureBitmap.getHeight() / 2.0f;
                this.panX = ((-bw) * this.baseScale * this.zoom) + (this.viewWidth / 2.0f);
                this.panY = ((-bh) * this.baseScale * this.zoom) + (this.viewHeight / 2.0f);
                this.cellOffsetX = 0.0f;
                this.cellOffsetY = 0.0f;
                this.drawOffsetX = this.panX;
                this.drawOffsetY = this.panY;
                this.savedPanX = this.panX;
                this.savedPanY = this.panY;
                this.lastZoom = this.zoom;
                invalidate();
            }
        }
        // Every event also goes to the gesture detector, whose long press turns on paint mode.
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Multiplies zoom by the pinch scale factor and clamps it to the same range as onDraw. It also
     * cancels paint mode and restarts the hold timer, so a pinch cannot turn into a stroke.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (Zoom_view.this.isBusy) {
                return true;
            }
            Zoom_view.this.isPanning = Boolean.FALSE;
            Zoom_view.this.lastTouchTime = Long.valueOf(System.nanoTime());
            Zoom_view.this.zoom *= detector.getScaleFactor();
            Zoom_view.this.zoom = Math.max(Zoom_view.this.minZoom * Zoom_view.this.fitZoom, Math.min(Zoom_view.this.zoom, Zoom_view.this.maxZoom * Zoom_view.this.fitZoom));
            Zoom_view.this.invalidate();
            return true;
        }
    }
}
