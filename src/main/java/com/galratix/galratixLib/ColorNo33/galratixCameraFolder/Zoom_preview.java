package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galratix.ColorNo33_roma.R;
import com.galratix.galratixLib.ColorNo33.galratixPushButton.PushButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import imageio.BitmapFileLoader;
import device.CameraCapability;
import org.apache.commons.io.FilenameUtils;
import popup.PopupDialog;
import storage.AppStorage;

/**
 * 画像を表示・編集するためのView
 * */

public class Zoom_preview extends View {

    /**
     * touchMode values: STATE_DRAG is set by a single-finger move and STATE_ZOOM by a second
     * finger going down; onTouchEvent invalidates only in these two states, and for a drag only
     * after real movement.
     */
    private static int STATE_NONE = 0;
    private static int STATE_DRAG = 1;
    private static int STATE_ZOOM = 2;


    /**
     * Refreshed from getWidth and getHeight at the top of every onDraw; updateLayout, setNoOfPixel
     * and the palette button width read them, so they see the size of the last drawn frame and are
     * 0 before the first draw.
     */
    float viewWidth;
    float viewHeight;
    AppCompatActivity activity;
    private ProgressDialog progressDialog;
    private int touchMode;
    /**
     * Multiplier in updateLayout's fitScale: the image's shorter side is stretched to fitFactor
     * times the view's shorter side. With a 1080x1920 view and a 4000x3000 image, fitScale = 3 *
     * 1080 / 3000 = 1.08 and the content becomes 4320x3240.
     */
    private float fitFactor = 3;
    //ズーム倍率
    private float minZoom = 1.0f;
    /**
     * Both limits are multiples of baseScale; onDraw and ZoomScaleListener clamp zoomScale to the
     * range minZoom * baseScale to maxZoom * baseScale.
     */
    private float maxZoom = 30.0f;
    private ScaleGestureDetector scaleDetector;
    /**
     * originalBitmap is the uncropped source shown while panning; resultBitmap is replaced at each
     * render step and ends as the pixelSize square image that is shown and saved.
     */
    private Bitmap originalBitmap = null;
    private Bitmap resultBitmap = null;
    private Paint bitmapPaint;
    private Paint outlinePaint;
    /**
     * Built in updateLayout: the source rectangle is the whole bitmap and the destination is the
     * bitmap scaled by fitScale, in content units before onDraw applies the canvas zoom.
     */
    private Rect originalSrcRect = null, originalDstRect = null;
    private Rect resultSrcRect = null, resultDstRect = null;
    /**
     * baseScale is the zoom at which the content's short side equals the view's short side;
     * zoomScale is the live zoom; displayScale is the zoom of the previous frame, used to find
     * which image point lies under the pinch centre.
     */
    private float baseScale = 1.0f, zoomScale = 1.0f;
    private float displayScale = 1.0f;
    Long lastEventNanos; // 最後のタッチイベントの時刻
    /**
     * Finger position minus pan at ACTION_DOWN, so during a drag the pan is simply the current
     * finger position minus this value.
     */
    private float dragStartX = 0f, dragStartY = 0f;
    /**
     * panX and panY are the requested pan; onDraw copies them into offsetX and offsetY and clamps
     * those, so the request can leave the allowed range while the drawn offset cannot.
     */
    private float panX = 0f, panY = 0f;
    float maxMarginX = 0f;
    float maxMarginY = 0f;
    private boolean moved = false;
    private float prevPanX = 0f;
    private float prevPanY = 0f;

    /**
     * Set in the single-finger path to the distance from the touch-down point; any distance above
     * zero marks the gesture as moved.
     */
    private double pinchDistance = 0;
    /**
     * Becomes true on the second finger and stays so until the next ACTION_DOWN, so single-finger
     * moves after a pinch do not pan.
     */
    private boolean multiTouch = false;
    private float pinchCenterX = 0f;
    private float pinchCenterY = 0f;
    float dragThreshold;
    float density;
    /**
     * true gives a grayscale result without palette buttons; false gives the colour result with
     * palette buttons, undo and cleaning controls.
     */
    private boolean meshMode = true;
    private boolean showBackground = false;
    private boolean showOutline = false;
    private boolean cleaned = false;

    /**
     * Selects both what onDraw draws (the source with the guide, or the result) and which bitmap
     * updateLayout measures, so it has to be set before each updateLayout call.
     */
    private boolean showResult = false;
    //ドット絵を拡大縮小するときの比率
    private float fitScale = 0f;
    private float contentWidth = 0f;
    private float contentHeight = 0f;
    /**
     * Indexed [x][y] in result pixels; true entries are skipped by floodFillRegions and
     * findDarkestColor. setArrIsColored sizes it to pixelSize and resetEditState drops it.
     */
    boolean[][] coloredMask = null;
    /**
     * Both handlers bind to the looper of the thread that builds the view; initWorker and
     * startWorker later replace workHandler with one on a HandlerThread, while uiHandler keeps
     * posting to the constructing thread.
     */
    private Handler workHandler = new Handler();
    private Handler uiHandler = new Handler();
    private HandlerThread workerThread;
    /**
     * Holds the palette buttons in palette order, so a button's position here is its palette
     * index; the click handlers look buttons up by reference.
     */
    ArrayList colorButtons;
    //ノイズと思われる領域をグループに分ける隣接判定方向 4 or 8 direction
    private int lumpDirections = 4;
    //単色の塊をグループに分ける隣接判定方向 4 or 8 direction
    private int monoDirections = 4;
    //カラーノイズをどの色に変えるか（-1:主要色   4:4方向で囲った主要色  8:8方向で囲った主要色）
    private int noiseColorMode = -1;
    //この画素数より小さい塊をノイズとみなす
    private int smallNoiseSize = 10;
    //正の値: この画素数以下の対象色の塊を消す   負の値: 無効
    private int dotSize = -1;
    //正の値: この画素数以下の穴を埋める   負の値: 無効
    private int holeSize = -1;
    //背景を角の色ではなく一番暗い色以外として判定するか
    private boolean useCustomBackground = false;
    //対象色として最後にクリックしたボタンの色を使うか
    boolean useLastClickedColor = false;
    private int rotationDeg = 0;
    /**
     * Reset to -1 before the picker opens and set by the picker listener; applyPickedColor
     * compares it with the selected palette colour.
     */
    private int pickedColor;
    /**
     * Side length of the square result; setNoOfPixel scales the crop to pixelSize by pixelSize,
     * and outline and cleaning data keyed by coordinates hold only for the size they were made at.
     */
    private int pixelSize = 240;

    /**
     * Passed to ColorQuantizer by setNoOfColor on each render.
     */
    private int colorCount = 3;

    /**
     * Palette indices that cleanTask cleans one after another when useLastClickedColor is set;
     * cleared whenever the second denoise popup opens or its colour choice changes.
     */
    HashSet<Integer> selectedColorIndices = new HashSet<>();


    /**
     * busy is true from the moment a render or clean is queued until it ends; startRender,
     * startCleanTask and many toolbar handlers return early while it is set. The needs* flags ask
     * the end of renderTask to rebuild palette buttons, invalidate and push a history snapshot,
     * and are cleared there; a request refused while busy keeps its flags for the next completed
     * render.
     */
    private boolean busy = false;
    private boolean needsRedraw = false;
    private boolean needsInvalidate = false;
    private boolean needsHistory = false;

    // ワーカースレッドで変換結果を作り直す
    private Runnable renderTask = new Runnable() {
        @Override
        public void run() {
            // The steps keep this order: the crop must exist before quantising because
            // setNoOfColor reads resultBitmap; colorEdits run before buildPalette so merged
            // colours drop out of the palette; buildPalette runs before colorReplacements so
            // palette entries stay the quantised colours that colorReplacements is keyed by;
            // overrides come last, before the grayscale step.
            showResult = false;
            // Measures originalBitmap so contentWidth and contentHeight match the preview
            // coordinates that setNoOfPixel converts from.
            updateLayout();
            setNoOfPixel(originalBitmap);
            setNoOfColor(resultBitmap);
            // 既存の編集・アウトラインなどの反映
            if (colorEdits != null && !colorEdits.isEmpty())
                replaceColors(resultBitmap, colorEdits);
            // The outline and background scans run on the edited colours, so a merged colour
            // counts as the colour it merged into.
            if (showOutline) {
                prepareOutline(resultBitmap);
                paintInteriorBlack(resultBitmap);
            }
            if (showBackground) {
                prepareBackgroundOutline(resultBitmap);
                clearOutlinePixels(resultBitmap);
            }
            // In mesh mode the palette is left as it was, so buttons built earlier stay consistent
            // with it.
            if (!meshMode) {
                buildPalette(resultBitmap);
            }
            if (colorReplacements != null && !colorReplacements.isEmpty()) {
                replaceColors(resultBitmap, colorReplacements);
            }
            if (cleaned) {
                applyCleanedPixels(resultBitmap);
            }
            if (meshMode) {
                resultBitmap = toGrayscale(resultBitmap);
            }

            // Switching to the result and measuring it makes onDraw draw resultBitmap in the guide
            // square.
            showResult = true;
            updateLayout();

            // Views and dialogs are touched only inside this post, on the uiHandler thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                    activity.findViewById(R.id.togModeColorMesh).setVisibility(View.VISIBLE);
                    if (meshMode) activity.findViewById(R.id.togModeMeshMask).setVisibility(View.VISIBLE);
                    else activity.findViewById(R.id.togModeMeshMask).setVisibility(View.INVISIBLE);
                    // Uses the palette built above; buttons are remade only when an edit asked for
                    // it.
                    if (needsRedraw) rebuildColorButtons();
                    if (needsInvalidate) invalidate();
                    if (needsHistory) pushHistory();

                    // busy is released only here, after the new bitmap is in place.
                    busy = false;
                    needsRedraw = false;
                    needsInvalidate = false;
                    needsHistory = false;
                    if (activity != null && !activity.isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    // 待機中のクリーン処理があれば開始する
                    if (pendingClean) {
                        pendingClean = false;
                        // Set by autoConvertNext so a newly loaded image is cleaned right after
                        // its first render; posting defers the start until this runnable has
                        // returned.
                        uiHandler.post(new Runnable() {
                            @Override public void run() {
                                startCleanTask();
                            }
                        });
                    }
                }
            });
        }
    };

    /**
     * The clamped pan that onDraw applies last, in screen pixels.
     */
    private float offsetX = 0f, offsetY = 0f;

    /**
     * Zoom at touch-down; ACTION_UP compares against it to detect a pinch that changed the crop.
     */
    private float lastZoomScale = 0;
    /**
     * Screen translation applied before the zoom; recomputed every preview frame so the image
     * point under the pinch centre stays put.
     */
    float translateX = 0f;
    float translateY = 0f;

    /**
     * The hardware layer is set once, on the first draw.
     */
    boolean layerSet = false;
    /**
     * palette lists each distinct colour with non-zero alpha in first-seen row order; paletteIndex
     * maps a colour to its position; paletteIsDark holds, per position, whether its luminance is
     * below 127.
     */
    ArrayList palette = null;
    HashMap paletteIndex = null;
    ArrayList paletteIsDark = null;
    private int selectedIndex = 0;
    /**
     * Maps a palette colour to the colour chosen for it; applied after the palette is built, so
     * the button stays and only its shown colour changes.
     */
    HashMap colorReplacements = new HashMap();
    /**
     * Maps a palette colour to the colour it merges into; applied before the palette is built, so
     * the merged colour leaves the palette on the next render.
     */
    HashMap colorEdits = new HashMap();
    /**
     * Parallel lists of copies of colorReplacements and colorEdits.
     */
    private List historyColors = new ArrayList();
    private List historyEdits = new ArrayList();
    /**
     * Counts the snapshots up to the current state, so the current one sits at historyPos - 1 and
     * entries from historyPos on are redo steps.
     */
    private int historyPos = 0;
    /**
     * null until autoConvertNext first reads the list; once non-null, btn_ok and cleanTask treat
     * the view as being in auto conversion.
     */
    private ArrayList autoConvertLines = null;
    private int autoConvertIndex = 0;

    public Zoom_preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
    }

    /**
     * Chooses cleanTask's branch: cleanWithOutline runs runCleanPass; otherwise cleanMode 1 or 2
     * runs runCleanByColor and 0 runs one floodFillRegions pass with the popup settings. Both are
     * set back to false and 0 after the branch.
     */
    private boolean cleanWithOutline = false;

    private int cleanMode = 0;
    /**
     * pixelSize at the last floodFillRegions run; startCleanTask drops overrides when it differs,
     * because their "x_y" keys address pixels of that size. resetEditState sets -1, which matches
     * no pixel size.
     */
    private int cleanPixelSize = 100;

    /**
     * Clears both colour maps and rerenders only when one held entries; the toast shows either
     * way, and the return value tells the caller whether to push a history snapshot.
     */
    private boolean resetEdits() {
        boolean changed = false;
        if (colorReplacements != null && !colorReplacements.isEmpty()) {
            colorReplacements.clear();
            changed = true;
        }
        if (colorEdits != null && !colorEdits.isEmpty()) {
            colorEdits.clear();
            changed = true;
        }
        if (changed) {
            needsRedraw = true;
            needsInvalidate = true;
            startRender();
        }
        Toast.makeText(activity, activity.getString(R.string.view_reset), Toast.LENGTH_SHORT).show();
        return changed;
    }

    /**
     * Clears or creates the four outline collections, so collectOutline can add to them without
     * null checks.
     */
    private void clearOutlineLists() {
        if (visitedKeys != null) visitedKeys.clear();
        else visitedKeys = new HashSet<String>();
        if (outlinePoints != null) outlinePoints.clear();
        else outlinePoints = new ArrayList();
        if (outlineBorder != null) outlineBorder.clear();
        else outlineBorder = new ArrayList();
        if (innerPoints != null) innerPoints.clear();
        else innerPoints = new ArrayList();
    }

    /**
     * Empties the override map, or creates it; passing false keeps the cleaned flag, so a clean
     * started after a pixel-size change still counts as cleaned.
     */
    private void clearCleanedPixels(boolean resetCleanedFlag) {
        if (pixelColorOverrides != null) pixelColorOverrides.clear();
        else pixelColorOverrides = new HashMap<String, Integer>();
        if (cleaned && resetCleanedFlag) cleaned = false;
    }

    /**
     * Replaces originalBitmap with a copy turned a quarter turn, remeasures it and resets zoom to
     * the new baseScale so the rotated image's short side fills the guide.
     */
    private void rotateResult() {
        rotationDeg = rotationDeg % 360;
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        originalBitmap =
                Bitmap.createBitmap(originalBitmap
                        , 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()
                        , matrix, true
                );
        showResult = false;
        updateLayout();
        float viewShortSide = Math.min(viewWidth, viewHeight);
        float contentShortSide = Math.min(contentWidth, contentHeight);
        // fitScale stretches the content's short side to fitFactor times the view's short side, so
        // this works out to 1 / fitFactor: in a 1080x1920 view the content short side is 3240,
        // giving 1080 / 3240 = 0.333.
        zoomScale = baseScale = viewShortSide / contentShortSide;
        invalidate();
    }

    /**
     * Asks for a name and, on OK, reruns the render steps inside the click handler, writes
     * resultBitmap to the user folder under the name plus "_colBN33" and closes the activity.
     */
    private void saveResultDialog() {
        final File path = new File(AppStorage.getRootPath());
        if (!path.exists()) path.mkdirs();
        File userPath = new File(AppStorage.getRootPath() + "user");
        if (!userPath.exists()) userPath.mkdirs();
        final EditText input = new EditText(activity);

        // The source file's name is offered as the default only when CameraCapability reports
        // support and sourceUri is set.
        if (CameraCapability.isSupported())
            if (sourceUri != null) {

                String tempname = getFileName(sourceUri);
                int ind = tempname.lastIndexOf('.');
                // ind > 0 strips the last extension but keeps names that start with a dot:
                // "photo.jpg" gives "photo", ".hidden" stays.
                if (ind > 0) tempname = tempname.substring(0, ind);
                input.setText(tempname);
            }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.alertDialog_userBmp_name))
                .setView(input)
                .setPositiveButton(activity.getString(R.string.alertDialog_userBmp_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        // An empty name or an existing output file returns before any rendering,
                        // leaving the activity open.
                        if (name.isEmpty()) return;
                        File testHasFile = new File(AppStorage.getRootPath() + "user/" + name + "_colBN33");
                        if (testHasFile.exists()) {
                            Toast.makeText(activity, activity.getString(R.string.alertDialog_userBmp_already_has), Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            showResult = false;
                            updateLayout();
                            setNoOfPixel(originalBitmap);
                            setNoOfColor(resultBitmap);
                            if (colorEdits != null && !colorEdits.isEmpty())
                                replaceColors(resultBitmap, colorEdits);
                            if (showOutline) {
                                prepareOutline(resultBitmap);
                                paintInteriorBlack(resultBitmap);
                            }
                            if (showBackground) {
                                prepareBackgroundOutline(resultBitmap);
                                clearOutlinePixels(resultBitmap);
                            }
                            // Unlike renderTask, the palette is always built and no grayscale step
                            // runs, so the saved image is the colour result whatever the mode.
                            buildPalette(resultBitmap);
                            if (colorReplacements != null && !colorReplacements.isEmpty())
                                replaceColors(resultBitmap, colorReplacements);
                            if (cleaned && pixelColorOverrides != null && !pixelColorOverrides.isEmpty())
                                applyCleanedPixels(resultBitmap);
                            BitmapFileLoader.save(resultBitmap, testHasFile.getAbsolutePath());
                            Toast.makeText(activity, activity.getString(R.string.toast_save), Toast.LENGTH_LONG).show();
                            // 保存したファイルをMediaScannerに通知
                            MediaScannerConnection.scanFile(
                                    activity,
                                    new String[]{testHasFile.getAbsolutePath()},
                                    null, null);
                        } catch (Exception e) {

                            Toast.makeText(activity, activity.getString(R.string.toast_not_save), Toast.LENGTH_LONG).show();
                        }
                        // Bitmaps are released and the activity finished after a failed save too.
                        recycleBitmaps();
                        activity.finish();
                    }
                })
                .setNegativeButton(activity.getString(R.string.alertDialog_common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();


    }

    // 輪郭データを作ったときのピクセル数
    private int edgePixelSize = 100;
    // ノイズ除去で塗り替える座標と色
    private HashMap pixelColorOverrides = null;
    // 背景・輪郭の判定結果
    private HashSet visitedKeys = null;
    /**
     * Results of collectOutline: outlinePoints is its queue and keeps every coordinate reached,
     * outlineBorder the background pixels, and innerPoints the first non-background pixels
     * touching them; visitedKeys holds the same coordinates as "x_y" strings, and edgePixelSize
     * the pixelSize they were made at.
     */
    private ArrayList outlinePoints = null, outlineBorder = null, innerPoints = null;
    /**
     * Source of the default name in saveResultDialog.
     */
    public Uri sourceUri = null;

    private boolean autoConvertOnOk = true;
    /**
     * Opens ColorPickerDialog on the selected palette colour; when it closes, applyPickedColor
     * acts on whatever pickedColor was left.
     */
    private void showColorPicker() {
        pickedColor = -1;
        ColorPickerDialog.ColorPickerListener colorPickerListener = new ColorPickerDialog.ColorPickerListener() {
            @Override
            public void onColorPicked(int color) {
                pickedColor = color;
            }
        };

        // The dialog width is the shorter view side divided by 2.5: a 1080x1920 view gives 432.
        int dialogWidth = (int) (getWidth() / 2.5);
        if (getHeight() < getWidth()) dialogWidth = (int) (getHeight() / 2.5);

        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(activity, colorPickerListener, (Integer) palette.get(selectedIndex), dialogWidth) {
            @Override
            public void onClosed() {
                applyPickedColor();
            }
        };
        colorPickerDialog.show();
    }
    private void applyPickedColor() {
        // Nothing is recorded when the chosen colour equals the palette colour.
        if ((int) palette.get(selectedIndex) != pickedColor) {
            // 対象の色を全部置き換え
            colorReplacements.put((int) palette.get(selectedIndex), pickedColor);
            // Redirects replacements that pointed at the selected palette colour. With A to B
            // stored and B now changed to C, B to C is added and A to B becomes A to C;
            // replaceColors does one lookup per pixel, so without this step A's pixels would still
            // show B.
            Iterator it = colorReplacements.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                if ((int) me.getValue() == (int) palette.get(selectedIndex))
                    me.setValue(pickedColor);
            }
            needsRedraw = true;
            needsInvalidate = true;
            needsHistory = true;
            startRender();

        }
    }

    /**
     * Pending tasks are removed, and the thread is stopped from inside its own queue, after the
     * task that may be running finishes; startWorker starts a new one.
     */
    public void releaseWorker() {
        workHandler.removeCallbacks(renderTask);
        workHandler.removeCallbacks(cleanTask);
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        if (workerThread != null) {
            // The thread is kept in a local so the field can be cleared at once and startWorker
            // can create a new thread while this one drains.
            final HandlerThread thread = workerThread;
            workerThread = null;
            // quit is posted through the old thread's own handler, so it runs only after the task
            // that thread may be running.
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    thread.quit();
                }
            });
        }
        busy = false;
    }

    /** Starts the worker again after releaseWorker; the first one is started on the first draw. */
    public void startWorker() {
        // Returns before the first draw, as bitmapPaint is made by initWorker, and when a worker
        // already exists.
        if (bitmapPaint == null || workerThread != null) return;
        workerThread = new HandlerThread("other");
        workerThread.start();
        workHandler = new Handler(workerThread.getLooper());
    }



    /**
     * Settings popup for the general noise pass. Radio buttons are matched by their displayed text
     * against string resources, and the popup opens with the buttons that match the current fields
     * checked.
     */
    private void showDenoisePopup() {
        PopupDialog dialog = new PopupDialog(activity);
        View viewDialog = activity.getLayoutInflater().inflate(R.layout.popup_denoise, null);
        Button btnReset = (Button) viewDialog.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.getPopup().isShowing()) {
                    dialog.getPopup().dismiss();
                }
                // Reset clears the overrides and the cleaned flag, rerenders, and restores the
                // defaults: 4-direction grouping, lump majority colour, noise below 10 pixels, dot
                // and hole removal off.
                clearCleanedPixels(true);
                needsRedraw = true;
                needsInvalidate = true;
                startRender();
                lumpDirections = 4;
                monoDirections = 4;
                noiseColorMode = -1;
                smallNoiseSize = 10;
                dotSize = -1;
                holeSize = -1;
                useLastClickedColor = false;
            }
        });

        Button btnDenoise = (Button) viewDialog.findViewById(R.id.btnDenoise);
        btnDenoise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.getPopup().isShowing()) {
                    dialog.getPopup().dismiss();
                }
                if (busy) {
                    return;
                }
                cleaned = true;
                // The sign of dotSize and holeSize is the on/off switch and the magnitude keeps
                // the chosen size; negating both puts floodFillRegions in noise mode with the
                // darkest colour as target.
                dotSize = -Math.abs(dotSize);
                holeSize = -Math.abs(holeSize);
                useLastClickedColor = false;
                startCleanTask();
            }
        });

        RadioGroup rg = (RadioGroup) viewDialog.findViewById(R.id.radg_01noise_lump_detection);
        if (lumpDirections == 4) {
            rg.check(R.id.rad_01noise_lump_detection_4_direction);
        }
        if (lumpDirections == 8) {
            rg.check(R.id.rad_01noise_lump_detection_8_direction);
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rd = (RadioButton) viewDialog.findViewById(checkedId);
                if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_01noise_lump_detection_4))) {
                    lumpDirections = 4;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_01noise_lump_detection_8))) {
                    lumpDirections = 8;
                }
            }
        });

        RadioGroup rg2 = (RadioGroup) viewDialog.findViewById(R.id.radg_02mono_noise_lump_detection);
        if (monoDirections == 4) {
            rg2.check(R.id.rad_02mono_noise_lump_detection_4_direction);
        }
        if (monoDirections == 8) {
            rg2.check(R.id.rad_02mono_noise_lump_detection_8_direction);
        }

        rg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rd = (RadioButton) viewDialog.findViewById(checkedId);
                if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_02mono_noise_lump_detection_4))) {
                    monoDirections = 4;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_02mono_noise_lump_detection_8))) {
                    monoDirections = 8;
                }
            }
        });

        RadioGroup rg3 = (RadioGroup) viewDialog.findViewById(R.id.radg_03noise_color_to);
        if (noiseColorMode == -1) {
            rg3.check(R.id.rad_03noise_color_to_lump_major_color);
        }
        if (noiseColorMode == 4) {
            rg3.check(R.id.rad_03noise_color_to_4surround_major_color);
        }
        if (noiseColorMode == 8) {
            rg3.check(R.id.rad_03noise_color_to_8surround_major_color);
        }

        rg3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rd = (RadioButton) viewDialog.findViewById(checkedId);
                if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_03noise_color_to_lump_major_color))) {
                    noiseColorMode = -1;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_03noise_color_to_4surround_major_color))) {
                    noiseColorMode = 4;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_03noise_color_to_8surround_major_color))) {
                    noiseColorMode = 8;
                }
            }
        });

        RadioGroup rg4 = (RadioGroup) viewDialog.findViewById(R.id.radg_04small_noise_size);
        // Only these five sizes check a button; values set by runCleanPass such as 1 or 15 leave
        // the group unchecked.
        if (smallNoiseSize == 3) {
            rg4.check(R.id.rad_04small_noise_size_3);
        }
        if (smallNoiseSize == 5) {
            rg4.check(R.id.rad_04small_noise_size_5);
        }
        if (smallNoiseSize == 10) {
            rg4.check(R.id.rad_04small_noise_size_10);
        }
        if (smallNoiseSize == 20) {
            rg4.check(R.id.rad_04small_noise_size_20);
        }
        if (smallNoiseSize == 30) {
            rg4.check(R.id.rad_04small_noise_size_30);
        }


        rg4.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rd = (RadioButton) viewDialog.findViewById(checkedId);
                if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_3))) {
                    smallNoiseSize = 3;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_5))) {
                    smallNoiseSize = 5;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_10))) {
                    smallNoiseSize = 10;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_20))) {
                    smallNoiseSize = 20;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_30))) {
                    smallNoiseSize = 30;
                }
            }
        });

        dialog.setContentView(viewDialog);
        dialog.setGravity(Gravity.CENTER);
        dialog.setWidthRatio(-1.0);
        dialog.show(R.id.rlRoot);
        dialog.setCancelOnTouchOutside(true);
    }

    /**
     * Popup for removing small lumps of, or filling small holes around, one target colour: the
     * darkest colour or the last clicked palette colour.
     */
    private void showDenoise2Popup() {
        PopupDialog dialog = new PopupDialog(activity);
        View viewDialog = activity.getLayoutInflater().inflate(R.layout.popup_denoise2, null);
        Button btnReset = (Button) viewDialog.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.getPopup().isShowing()) {
                    dialog.getPopup().dismiss();
                }
                clearCleanedPixels(true);
                needsRedraw = true;
                needsInvalidate = true;
                startRender();
                lumpDirections = 4;
                monoDirections = 4;
                noiseColorMode = -1;
                smallNoiseSize = 10;
                dotSize = -1;
                holeSize = -1;
                useLastClickedColor = false;
            }
        });

        Button btnRemoveDots = (Button) viewDialog.findViewById(R.id.btnRemoveDots);
        btnRemoveDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.getPopup().isShowing()) {
                    dialog.getPopup().dismiss();
                }
                if (busy) {
                    return;
                }
                cleaned = true;
                // A positive dotSize makes floodFillRegions follow regions of the target colour
                // and recolour each same-colour lump of at most dotSize pixels.
                dotSize = Math.abs(dotSize);
                holeSize = -Math.abs(holeSize);
                startCleanTask();
            }
        });
        Button btnRemoveHoles = (Button) viewDialog.findViewById(R.id.btnRemoveHoles);
        btnRemoveHoles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.getPopup().isShowing()) {
                    dialog.getPopup().dismiss();
                }
                if (busy) {
                    return;
                }
                cleaned = true;
                dotSize = -Math.abs(dotSize);
                // A positive holeSize with a negative dotSize makes floodFillRegions follow
                // regions of non-target pixels and fill every region of at most holeSize pixels
                // with the target colour.
                holeSize = Math.abs(holeSize);
                startCleanTask();
            }
        });
        // Needs an existing resultBitmap; its darkest opaque colour is shown as the default
        // swatch.
        int[] pixels = new int[resultBitmap.getWidth() * resultBitmap.getHeight()];
        resultBitmap.getPixels(pixels, 0, resultBitmap.getWidth(), 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());

        RadioGroup rg3 = (RadioGroup) viewDialog.findViewById(R.id.radg_05remove_dots_color);
        final TextView txt_05remove_dots_color_last_clicked_button = (TextView) viewDialog.findViewById(R.id.txt_05remove_dots_color_last_clicked_button);
        int defaultCol = findDarkestColor(pixels, resultBitmap.getWidth(), resultBitmap.getHeight());
        if (!useLastClickedColor) {
            rg3.check(R.id.rad_05remove_dots_color_darkest);
            txt_05remove_dots_color_last_clicked_button.setBackgroundColor(defaultCol);
        }
        if (useLastClickedColor) {
            rg3.check(R.id.rad_05remove_dots_color_last_clicked_button);
            // The swatch shows the button's colour as displayed, after its replacement.
            int colr = (int) palette.get(selectedIndex);
            if (colorReplacements != null && colorReplacements.containsKey(colr))
                colr = (int) colorReplacements.get(colr);
            txt_05remove_dots_color_last_clicked_button.setBackgroundColor(colr);
        }

        final RadioButton rad_05remove_dots_color_last_clicked_button = (RadioButton) viewDialog.findViewById(R.id.rad_05remove_dots_color_last_clicked_button);
        rad_05remove_dots_color_last_clicked_button.setOnLongClickListener(new MultiChoiceDialogListener(this, txt_05remove_dots_color_last_clicked_button));

        // Any multi-colour choice from an earlier popup is dropped when this one opens.
        if (selectedColorIndices != null) selectedColorIndices.clear();

        rg3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (selectedColorIndices != null) selectedColorIndices.clear();
                RadioButton rd = (RadioButton) viewDialog.findViewById(checkedId);
                if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_color_darkest))) {
                    useLastClickedColor = false;
                    txt_05remove_dots_color_last_clicked_button.setBackgroundColor(defaultCol);
                    txt_05remove_dots_color_last_clicked_button.setText("");
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_color_last_clicked_button))) {
                    useLastClickedColor = true;
                    int col = (int) palette.get(selectedIndex);
                    if (colorReplacements != null && colorReplacements.containsKey(col))
                        col = (int) colorReplacements.get(col);
                    txt_05remove_dots_color_last_clicked_button.setBackgroundColor(col);
                    txt_05remove_dots_color_last_clicked_button.setText("");
                }
            }
        });

        RadioGroup rg = (RadioGroup) viewDialog.findViewById(R.id.radg_05remove_dots);
        if (Math.abs(dotSize) == 1) {
            rg.check(R.id.rad_05remove_dots_1);
        }
        if (Math.abs(dotSize) == 3) {
            rg.check(R.id.rad_05remove_dots_3);
        }
        if (Math.abs(dotSize) == 5) {
            rg.check(R.id.rad_05remove_dots_5);
        }
        if (Math.abs(dotSize) == 10) {
            rg.check(R.id.rad_05remove_dots_10);
        }
        if (Math.abs(dotSize) == 20) {
            rg.check(R.id.rad_05remove_dots_20);
        }
        if (Math.abs(dotSize) == 30) {
            rg.check(R.id.rad_05remove_dots_30);
        }
        // When CameraCapability reports support, the "30" button stores 300000, and that value
        // checks the same button.
        if (CameraCapability.isSupported() && Math.abs(dotSize) == 300000) {
            rg.check(R.id.rad_05remove_dots_30);
        }
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rd = (RadioButton) viewDialog.findViewById(checkedId);
                if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_1))) {
                    dotSize = 1;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_3))) {
                    dotSize = 3;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_5))) {
                    dotSize = 5;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_10))) {
                    dotSize = 10;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_20))) {
                    dotSize = 20;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_30))) {
                    if (CameraCapability.isSupported()) dotSize = 300000;
                    else dotSize = 30;
                }
            }
        });

        RadioGroup rg2 = (RadioGroup) viewDialog.findViewById(R.id.radg_06remove_holes);
        if (Math.abs(holeSize) == 1) {
            rg2.check(R.id.rad_06remove_holes_1);
        }
        if (Math.abs(holeSize) == 3) {
            rg2.check(R.id.rad_06remove_holes_3);
        }
        if (Math.abs(holeSize) == 5) {
            rg2.check(R.id.rad_06remove_holes_5);
        }
        if (Math.abs(holeSize) == 10) {
            rg2.check(R.id.rad_06remove_holes_10);
        }
        if (Math.abs(holeSize) == 20) {
            rg2.check(R.id.rad_06remove_holes_20);
        }
        if (Math.abs(holeSize) == 30) {
            rg2.check(R.id.rad_06remove_holes_30);
        }
        rg2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rd = (RadioButton) viewDialog.findViewById(checkedId);
                if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_1))) {
                    holeSize = 1;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_3))) {
                    holeSize = 3;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_5))) {
                    holeSize = 5;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_10))) {
                    holeSize = 10;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_20))) {
                    holeSize = 20;
                } else if (rd.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_30))) {
                    holeSize = 30;
                }
            }
        });

        dialog.setContentView(viewDialog);
        dialog.setGravity(Gravity.CENTER);
        dialog.setWidthRatio(-1.0);
        dialog.show(R.id.rlRoot);
        dialog.setCancelOnTouchOutside(true);
    }

    // ワーカースレッドでノイズ除去を行う
    private Runnable cleanTask = new Runnable() {
        @Override
        public void run() {

            // Runs on the worker thread. Each branch writes into pixelColorOverrides, and the
            // branch flags are reset so the next clean defaults to the single pass.
            if (cleanWithOutline) {
                runCleanPass();
                cleanWithOutline = false;
                cleanMode = 0;
            } else {

                if (cleanMode != 0) {
                    runCleanByColor();
                    cleanWithOutline = false;
                    cleanMode = 0;
                } else {

                    // With several colours chosen, each chosen palette index becomes selectedIndex
                    // in turn and its overrides are painted onto resultBitmap before the next
                    // colour, so later colours see earlier removals. A single pass leaves the
                    // painting to the next render, which applies overrides because cleaned is set.
                    if (useLastClickedColor) {
                        if (selectedColorIndices != null && 0 < selectedColorIndices.size()) {
                            for (int i = 0; i < palette.size(); i++) {
                                if (selectedColorIndices.contains(i)) {
                                    selectedIndex = i;
                                    floodFillRegions(resultBitmap);
                                    applyCleanedPixels(resultBitmap);
                                }
                            }
                        } else {
                            floodFillRegions(resultBitmap);
                        }
                    } else {
                        floodFillRegions(resultBitmap);
                    }
                }

            }
            // busy is cleared here so the startRender below is not refused.
            busy = false;
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            needsRedraw = true;
            needsInvalidate = true;
            // In auto conversion with autoConvertOnOk false, the cleaned image goes straight to
            // autoConvertNext, which saves it and loads the next entry, instead of being rendered
            // first.
            if (autoConvertLines != null && CameraCapability.isSupported() && !autoConvertOnOk) {
                uiHandler.post(new Runnable() {
                    public void run() {
                        autoConvertNext();
                    }
                });
            } else {
                startRender();
            }
        }
    };

    private boolean pendingClean = false;

    /**
     * Drops overrides made at another pixelSize and makes sure the map exists; then, if idle and
     * the activity is alive, shows a non-cancelable spinner, sets busy and queues cleanTask after
     * 100 ms.
     */
    private void startCleanTask() {
        // Example: overrides made at 240 with pixelSize now 100 are discarded, while cleaned stays
        // set.
        if (cleanPixelSize != pixelSize) clearCleanedPixels(false);
        // クリーン結果の保存先を用意する
        if (pixelColorOverrides == null) pixelColorOverrides = new HashMap<String, Integer>();
        if (busy) {

            return;
        }
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(activity);
            // プログレスダイアログのスタイルを円スタイルに設定
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // キャンセル可能かを設定
            progressDialog.setCancelable(false);

            // プログレスダイアログを表示
            progressDialog.show();

            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.i("hogehoge","onCancel");
                }
            });
            busy = true;

            workHandler.postDelayed(cleanTask, 100);
        }
    }

    /**
     * Refused while busy, while the activity is finishing, or without a source bitmap; a refused
     * request keeps its needs* flags for the next render.
     */
    private void startRender() {
        if (busy) {
            return;
        }
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (originalBitmap == null) {
                return;
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            busy = true;
            workHandler.postDelayed(renderTask, 100);
        }
    }

    public boolean getFlagModeMesh() {
        return meshMode;
    }

    public boolean getFlagrunning() {
        return busy;
    }

    /**
     * Distance from the top of the view to the guide square, height / 2 - square / 2: a 1080x1920
     * view gives 960 - 539 - 1 = 420, one pixel above the guide's top line at 421.
     */
    public int getPaddingY() {
        int height = getHeight();
        int square = Math.min(height, getWidth());

        return height / 2 - (square / 2 - 1) - 1;
    }

    /**
     * After this, onDraw finds no source and hides the controls.
     */
    public void recycleBitmaps() {

        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
    }

    /**
     * Content URIs give the "_display_name" column of the first row; if that yields nothing, the
     * last segment of the URI path is used, so "a/b/photo.jpg" gives "photo.jpg".
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex("_display_name"));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            // File パスの場合は最後を引っ張る
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Crops the source under the guide to a pixelSize square and returns it in grayscale without
     * quantising; the grayscale bitmap is also stored as resultBitmap. Runs on the caller's
     * thread.
     */
    public Bitmap getBmpArt() {
        showResult = false;
        updateLayout();
        setNoOfPixel(originalBitmap);
        return resultBitmap = toGrayscale(resultBitmap);
    }

    /**
     * Installs a new source in mesh mode and hides the mode toggles and the outline, background
     * and clean controls; the first completed render shows togModeColorMesh again.
     */
    public void setBmpArt_org(Bitmap bmp) {
        originalBitmap = bmp;
        meshMode = true;
        updateToolbar(true);
        activity.findViewById(R.id.togModeColorMesh).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.togModeMeshMask).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.tog_outline).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.tog_backgroud).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.btn_clean).setVisibility(View.INVISIBLE);
    }

    /**
     * Called when the crop changes (drag, zoom, rotation, pixel size) and by auto conversion:
     * setting both sizes to -1 makes the next outline and clean rebuild their coordinate data, and
     * the outline, background and mask settings are dropped here and in the activity.
     */
    public void resetEditState() {
        edgePixelSize = -1;
        cleanPixelSize = -1;
        showBackground = false;
        showOutline = false;
        coloredMask = null;
        ((CameraFolderActivity) activity).resetMask();
    }

    /**
     * Steps back one snapshot. With three snapshots and historyPos 3, undo sets 2 and restores
     * snapshot 1; at 0 getCurrentHistoryHM restores nothing.
     */
    public boolean undo() {
        int pos = historyPos;
        if (pos > 0) {
            historyPos = pos - 1;
            getCurrentHistoryHM();
            return true;
        }
        return false;
    }

    /**
     * Steps forward while redo snapshots remain, that is while historyPos is below the list size.
     */
    public boolean redo() {
        if (historyPos < historyColors.size()) {
            historyPos++;
            getCurrentHistoryHM();
            return true;
        }
        return false;
    }

    /**
     * Replaces both maps with copies of the snapshot at historyPos - 1, so later edits leave the
     * stored snapshot unchanged, and rerenders with the palette buttons rebuilt.
     */
    private void getCurrentHistoryHM() {
        if (historyPos < 1) {
            return;
        }
        colorReplacements.clear();
        colorEdits.clear();
        colorReplacements = new HashMap<>((Map) historyColors.get(historyPos - 1));
        colorEdits = new HashMap<>((Map) historyEdits.get(historyPos - 1));
        needsRedraw = true;
        needsInvalidate = true;
        startRender();
    }

    /**
     * Draws either the zoomable source with its guide or the finished result inside the guide
     * square.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!layerSet) {
            layerSet = true;
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Without a source nothing is drawn and all controls are hidden.
        if (originalBitmap == null) {
            hideControls();
            return;
        }
        // The worker and paints are created on the first draw with a source, after viewWidth and
        // viewHeight are known, because initWorker computes baseScale from them.
        if (bitmapPaint == null) initWorker();
        if (showResult == false) {
            // ズーム範囲をスケール×倍率で制限
            zoomScale = Math.max(minZoom * baseScale, Math.min(zoomScale, maxZoom * baseScale));
            // Both zooms are clamped to the allowed range before use.
            displayScale = Math.max(minZoom * baseScale, Math.min(displayScale, maxZoom * baseScale));
            float scaledWidth = contentWidth * zoomScale;
            float scaledHeight = contentHeight * zoomScale;
            // anchorX is the point under the pinch centre in the previous frame, measured from the
            // image's unpanned origin; dividing by the previous displayed width turns it into a
            // fraction of the image, and the new translation puts that fraction of the new width
            // back under the pinch centre. Example: content 1000 wide, zoom 1 to 2, pinch at 500,
            // no pan or translation: the fraction is 0.5, so translateX = 500 - 1000 = -500, and
            // image point 500 stays at screen x 500.
            float anchorX = -translateX + pinchCenterX;
            float anchorY = -translateY + pinchCenterY;
            // ピンチ中心を基準に拡大縮小する
            translateX = pinchCenterX / viewWidth * viewWidth
                    - ((anchorX - panX) / (contentWidth * displayScale) * scaledWidth + panX);
            translateY = viewHeight * (pinchCenterY / viewHeight)
                    - ((anchorY - panY) / (displayScale * contentHeight) * scaledHeight + panY);
            offsetX = panX;
            offsetY = panY;
            // 画像が枠の外に出ないように移動量を制限する
            maxMarginX = Math.max((viewWidth - scaledWidth) / 2f, 0f);
            // paddingX is the gap between the view edge and the guide square. If the image's left
            // edge (translateX + panX) would lie right of the guide, offsetX is set so the edge
            // sits on it; if its right edge would lie left of the guide's right side, or of the
            // centred position when the image is narrower than the view, it is pinned there.
            float paddingX = (viewWidth - Math.min(viewWidth, viewHeight)) / 2f;

            if (0 < translateX + panX - paddingX)
                offsetX = -translateX + paddingX;
            if (translateX + panX + scaledWidth < viewWidth - Math.max(maxMarginX, paddingX))
                offsetX = viewWidth - translateX - scaledWidth - Math.max(maxMarginX, paddingX);

            maxMarginY = Math.max((viewHeight - scaledHeight) / 2f, 0f);

            float paddingY = (viewHeight - Math.min(viewWidth, viewHeight)) / 2f;
            dragThreshold = 0f;
            // The same clamping vertically, keeping the image over the guide square.
            if (0 < translateY + panY - Math.max(0f, paddingY))
                offsetY = -translateY + Math.max(dragThreshold, paddingY);
            if (translateY + panY + scaledHeight < viewHeight - Math.max(maxMarginY, paddingY))
                offsetY = viewHeight - translateY - scaledHeight - Math.max(maxMarginY, paddingY);
            // Remembered so the next frame can locate the pinch anchor at this zoom.
            displayScale = zoomScale;
        }
        canvas.save();
        if (showResult) {
            // The result is drawn at baseScale: its content is fitFactor times the view's short
            // side, so at baseScale it is exactly that side long. With 1080x1920, scaledWidth is
            // 1080 and drawX 0, and scaledHeight 1080 < 1920 - 420 gives drawY = 1920 - 1080 - 420
            // = 420, the guide square.
            float scaledWidth = contentWidth * baseScale;
            float scaledHeight = contentHeight * baseScale;
            float marginX = Math.max((viewWidth - scaledWidth) / 2f, 0f);
            float paddingX = (viewWidth - Math.min(viewWidth, viewHeight)) / 2f;
            float marginY = Math.max((viewHeight - scaledHeight) / 2f, 0f);
            float paddingY = (viewHeight - Math.min(viewWidth, viewHeight)) / 2f;
            float startX = 0f < -paddingX ? paddingX : 0f;
            float drawX = scaledWidth < viewWidth - Math.max(marginX, paddingX)
                    ? viewWidth - scaledWidth - Math.max(marginX, paddingX) : startX;
            float startY = 0f < -paddingY ? paddingY : 0f;
            float drawY = scaledHeight < viewHeight - Math.max(marginY, paddingY)
                    ? viewHeight - scaledHeight - Math.max(marginY, paddingY) : startY;
            canvas.translate(0, 0);
            // The translation is divided by the scale because it is applied after scaling, which
            // makes it land in screen pixels.
            canvas.scale(baseScale, baseScale);
            canvas.translate(drawX / baseScale, drawY / baseScale);
        } else {
            // Preview transform: translation, zoom, then the clamped pan in screen pixels; on
            // screen the image's left edge is at translateX + offsetX.
            canvas.translate(translateX, translateY);
            canvas.scale(zoomScale, zoomScale);
            canvas.translate(offsetX / zoomScale, offsetY / zoomScale);
        }

        if (!showResult) {
            if (originalBitmap != null && originalDstRect != null)
                canvas.drawBitmap(originalBitmap, originalSrcRect, originalDstRect, bitmapPaint);
        }

        if (showResult) {
            if (resultBitmap != null && resultDstRect != null)
                canvas.drawBitmap(resultBitmap, resultSrcRect, resultDstRect, bitmapPaint);
        }
        canvas.restore();
        // The guide is drawn after restore, in unzoomed view coordinates, and only in the preview.
        if (!showResult) drawCropGuide(canvas);
    }

    /**
     * Draws the centred square guide, about the shorter side minus 2 pixels wide, as a 3-pixel
     * orange stroke framed by 1-pixel black lines just outside and inside it. A 1080x1920 view
     * gives x 1 to 1079 and y 421 to 1499.
     */
    private void drawCropGuide(Canvas canvas) {
        int guide_width = 3;
        outlinePaint.setStrokeWidth(guide_width);

        outlinePaint.setColor(Color.argb(255, 255, 200, 0));
        int vheight = getHeight();
        int vwidth = getWidth();
        int minXY = Math.min(vheight, vwidth);
        int startX = vwidth / 2 - (minXY / 2 - 1);
        int endX = vwidth / 2 + (minXY / 2 - 1);
        int startY = vheight / 2 - (minXY / 2 - 1);
        int endY = vheight / 2 + (minXY / 2 - 1);
        canvas.drawRect(startX, startY, endX, endY, outlinePaint);

        outlinePaint.setStrokeWidth(1);

        outlinePaint.setColor(Color.argb(255, 0, 0, 0));

        canvas.drawRect(startX - 1, startY - 1, endX + 1, endY + 1, outlinePaint);
        canvas.drawRect(startX + 1, startY + 1, endX - 1, endY - 1, outlinePaint);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back is ignored while a task runs; otherwise bitmaps are released and the activity
            // closed.
            if (busy) {
                return false;
            }
            // Back が押されたときの処理
            recycleBitmaps();
            activity.finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch while busy is ignored, as the worker may be using the cleaned pixels; any
        // other touch discards them.
        if (busy) {
            return true;
        }
        clearCleanedPixels(true);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {


            // A drag or a changed zoom moved the crop, so cached outline and clean data are reset.
            case MotionEvent.ACTION_UP:
                if (moved || lastZoomScale != zoomScale) resetEditState();
                touchMode = STATE_NONE;
                moved = false;
                prevPanX = panX;
                prevPanY = panY;
                break;
            case MotionEvent.ACTION_DOWN:
                lastZoomScale = zoomScale;
                lastEventNanos = System.nanoTime();
                multiTouch = false;
                touchMode = STATE_NONE;
                // The drag starts from the clamped offset actually drawn, not from a pan request
                // that was clamped away.
                panX = offsetX;
                panY = offsetY;
                // タッチ開始時に前回の位置を引き継ぐ
                prevPanX = panX;
                prevPanY = panY;
                dragStartX = ev.getX() - prevPanX;
                dragStartY = ev.getY() - prevPanY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging over the result returns to the preview; in colour mode the mode toggle
                // is flipped back to mesh and a render starts.
                if (showResult) {
                    showResult = false;
                    if (meshMode) updateLayout();
                    else {
                        ((ToggleButton) activity.findViewById(R.id.togModeColorMesh)).toggle();
                        meshMode = true;
                        updateToolbar(true);
                        startRender();
                    }
                }

                if (!multiTouch) {
                    touchMode = STATE_DRAG;
                    panX = ev.getX() - dragStartX;
                    panY = ev.getY() - dragStartY;
                    // Distance from the touch-down point, since dragStartX + prevPanX equals the
                    // down position.
                    pinchDistance = Math.sqrt(Math.pow((ev.getX() - (dragStartX + prevPanX)), 2) + Math.pow((ev.getY() - (dragStartY + prevPanY)), 2));
                    if (pinchDistance > 0.0) {
                        moved = true;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = STATE_NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (showResult) {
                    showResult = false;
                    updateLayout();
                }
                multiTouch = true;
                touchMode = STATE_ZOOM;
                // The pinch centre comes from the first two pointers when the second goes down and
                // is not updated during the pinch.
                pinchCenterX = (ev.getX(0) + ev.getX(1)) / 2f;
                pinchCenterY = (ev.getY(0) + ev.getY(1)) / 2f;
                break;
        }
        // Fed every event so ZoomScaleListener can change zoomScale during a pinch.
        scaleDetector.onTouchEvent(ev);
        if ((touchMode == STATE_DRAG && moved) || touchMode == STATE_ZOOM) {
            this.invalidate();
        }
        return true;
    }

    /**
     * Measures the bitmap the current mode draws and derives fitScale, the draw rectangles and the
     * content size; only the button visibility is posted, so the measuring itself can run on the
     * worker thread.
     */
    void updateLayout() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!showResult) {
                    activity.findViewById(R.id.btn_ok).setVisibility(View.INVISIBLE);
                } else {
                    activity.findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
                }
            }
        });
        int width, height;
        if (!showResult) {
            width = originalBitmap.getWidth();
            height = originalBitmap.getHeight();
        } else {
            width = resultBitmap.getWidth();
            height = resultBitmap.getHeight();
        }
        // ビューの短辺と画像の短辺からフィット倍率を決める
        if (viewWidth < viewHeight) {
            // fitScale = fitFactor * the view's short side / the image's short side; the branches
            // pick those two sides.
            if (width < height) fitScale = fitFactor * viewWidth / width;
            else fitScale = fitFactor * viewWidth / height;
        } else {
            if (width < height) fitScale = fitFactor * viewHeight / width;
            else fitScale = fitFactor * viewHeight / height;
        }

        if (!showResult) {
            originalSrcRect = new Rect(0, 0, width, height);
            originalDstRect = new Rect(0, 0, (int) (width * fitScale), (int) (height * fitScale));
        } else {
            resultSrcRect = new Rect(0, 0, width, height);
            resultDstRect = new Rect(0, 0, (int) (width * fitScale), (int) (height * fitScale));
        }
        // 実際に拡大縮小された画像部分のサイズ
        contentWidth = width * fitScale;
        contentHeight = height * fitScale;
    }

    public void setArrIsColored(boolean[][] arrIsColored_) {
        if (originalBitmap == null) return;
        if (arrIsColored_ == null) return;
        // Copies only the top-left pixelSize by pixelSize block of the given array, which must be
        // at least that large in both directions.
        coloredMask = new boolean[pixelSize][pixelSize];
        for (int i = 0; i < pixelSize; i++) {
            for (int i2 = 0; i2 < pixelSize; i2++) {
                coloredMask[i2][i] = arrIsColored_[i2][i];
            }
        }
    }

    /**
     * Runs the given bitmap's pixels through ColorQuantizer with colorCount and stores them in a
     * new resultBitmap of the same size.
     */
    private void setNoOfColor(Bitmap originalBitmap_) {
        int width = originalBitmap_.getWidth(), height = originalBitmap_.getHeight();
        int[] pxbuf = new int[width * height];
        originalBitmap_.getPixels(pxbuf, 0, width, 0, 0, width, height);

        ColorQuantizer colorQuantizer = new ColorQuantizer(pxbuf, colorCount);
        colorQuantizer.quantize();
        colorQuantizer.applyTo(pxbuf);

        resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        resultBitmap.setPixels(pxbuf, 0, width, 0, 0, width, height);
    }

    /**
     * Converts the guide square from screen to source pixels and crops it; the displayed image is
     * contentWidth * displayScale wide and starts at translateX + offsetX. Example: a 1080x1920
     * view and a 4000x3000 source shown 1440x1080 with its left edge at -180 and top at 420:
     * guideLeft 180 gives startX = 180 / 1440 * 4000 = 500, endX = 3500, and Y spans 0 to 3000, a
     * 3000-pixel square.
     */
    private void setNoOfPixel(Bitmap resBmp) {
        float squareView = Math.min(viewHeight, viewWidth);

        float centerX = viewWidth / 2f;
        float halfSquare = squareView / 2f;
        float centerY = viewHeight / 2f;
        float addedDisplayScaleW = contentWidth * displayScale;
        float addedDisplayScaleH = contentHeight * displayScale;

        // 枠の範囲を元画像の座標に直して切り出す
        float guideLeft = -translateX + (centerX - halfSquare) - offsetX;
        float guideTop = -translateY + (centerY - halfSquare) - offsetY;
        float startX = (guideLeft / addedDisplayScaleW) * resBmp.getWidth();
        float startY = (guideTop / addedDisplayScaleH) * resBmp.getHeight();
        float endX = ((-translateX + (centerX + halfSquare) - offsetX) / addedDisplayScaleW) * resBmp.getWidth();
        float endY = ((-translateY + (centerY + halfSquare) - offsetY) / addedDisplayScaleH) * resBmp.getHeight();
        int startXDivide = (int) Math.floor(startX);
        int startYDivide = (int) Math.floor(startY);
        int endXDivide = (int) Math.ceil(endX);
        int endYDivide = (int) Math.ceil(endY);
        // Clamped to the bitmap, and the shorter of the two spans is used for both sides so the
        // crop stays square.
        startXDivide = Math.max(startXDivide, 0);
        startYDivide = Math.max(startYDivide, 0);
        endXDivide = Math.min(endXDivide, resBmp.getWidth());
        endYDivide = Math.min(endYDivide, resBmp.getHeight());
        int width = endXDivide - startXDivide;
        int height = endYDivide - startYDivide;
        int square = Math.min(width, height);
        resultBitmap = Bitmap.createBitmap(resBmp, startXDivide, startYDivide, square, square);
        // Scaled without filtering, so each result pixel takes one source pixel instead of a
        // blend.
        resultBitmap = Bitmap.createScaledBitmap(resultBitmap, pixelSize, pixelSize, false);
    }

    /**
     * The pressed button is found by reference in colorButtons, whose order is the palette order,
     * and becomes selectedIndex before the picker opens.
     */
    private void onColorButtonClick(View view) {
        if (busy) {
            return;
        }
        for (int index = 0; index < palette.size(); index++) {
            if (colorButtons.get(index) == view) {
                selectedIndex = index;
            }
        }
        showColorPicker();
    }

    /**
     * Offers making the pressed colour transparent or merging it into its nearest neighbour.
     */
    private void showColorMenu(View view) {
        PopupDialog dialog = new PopupDialog(activity);
        View viewDialog = activity.getLayoutInflater().inflate(R.layout.popup_remove_transparent, null);
        Button btnTransparent = (Button) viewDialog.findViewById(R.id.btnTransparent);
        Button btnRemove = (Button) viewDialog.findViewById(R.id.btnRemove);
        btnTransparent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                if (dialog.getPopup().isShowing()) {
                    dialog.getPopup().dismiss();
                }
                makeTransparent(view);
            }
        });
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                if (dialog.getPopup().isShowing()) {
                    dialog.getPopup().dismiss();
                }
                mergeColorIntoNearest(view);
            }
        });
        dialog.setContentView(viewDialog);
        dialog.setGravity(Gravity.CENTER);
        dialog.setWidthRatio(-1.0);
        dialog.show(R.id.rlRoot);
        dialog.setCancelOnTouchOutside(true);
    }

    /**
     * Needs at least two palette colours; the colour is replaced through applyPickedColor with
     * fully transparent black, so it enters history like any picked colour.
     */
    private void makeTransparent(View view) {
        if (palette.size() <= 1) {
            return; // パレット1色以下の場合は実行せずリターン
        }
        for (int index = 0; index < palette.size(); index++) {
            if (colorButtons.get(index) == view) {
                selectedIndex = index;
            }
        }

        int colTransparent = Color.argb(0, 0, 0, 0);
        pickedColor = colTransparent;
        applyPickedColor();

    }

    /**
     * Needs at least two palette colours. The selected colour, as displayed, is matched to the
     * nearest other palette colour and recorded in colorEdits, and edits that pointed at it are
     * redirected too: with A to B stored, removing B into C gives B to C and A to C. The render
     * then drops B from the palette.
     */
    private void mergeColorIntoNearest(View view) {
        if (palette.size() <= 1) {
            return; // パレット1色以下の場合は実行せずリターン
        }

        for (int index = 0; index < palette.size(); index++) {
            if (colorButtons.get(index) == view) {
                selectedIndex = index;
            }
        }
        int targetColor = (int) palette.get(selectedIndex);
        if (colorReplacements.containsKey(targetColor))
            targetColor = (int) colorReplacements.get(targetColor);
        // Returns a raw palette colour, so colorReplacements later turns it into that button's
        // displayed colour.
        int nearestColor = nearestPaletteColor(targetColor);
        colorEdits.put((int) palette.get(selectedIndex), nearestColor);
        Iterator it = colorEdits.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            if ((int) me.getValue() == (int) palette.get(selectedIndex))
                me.setValue(nearestColor);
        }
        needsRedraw = true;
        needsInvalidate = true;
        needsHistory = true;
        startRender();

        Toast.makeText(activity, activity.getString(R.string.view_removed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps each pixel colour through the given map one row at a time, writing back only rows that
     * changed; an exception ends the pass quietly, keeping rows already written.
     */
    private void replaceColors(Bitmap thisBmp, HashMap thisColorReplacement) {
        try {

            int width = thisBmp.getWidth();
            int height = thisBmp.getHeight();
            int[] rowPix = new int[width];
            for (int y = 0; y < height; y++) {
                thisBmp.getPixels(rowPix, 0, width, 0, y, width, 1);  // 行ごと取得
                boolean changed = false;
                for (int x = 0; x < width; x++) {
                    int pixColor = rowPix[x];
                    if (thisColorReplacement.containsKey(pixColor)) {
                        rowPix[x] = (int) thisColorReplacement.get(pixColor);
                        changed = true;
                    }
                }
                if (changed) thisBmp.setPixels(rowPix, 0, width, 0, y, width, 1);

            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks only the four corners, which must share the colour of (0, 0); border pixels between
     * them are not compared.
     */
    private boolean isBorderUniform(Bitmap thisBmp) {
        int bWidth = thisBmp.getWidth();
        int bHeight = thisBmp.getHeight();
        int defaultColor = thisBmp.getPixel(0, 0);
        if (defaultColor != thisBmp.getPixel(0, bHeight - 1)) return false;
        if (defaultColor != thisBmp.getPixel(bWidth - 1, 0)) return false;
        return defaultColor == thisBmp.getPixel(bWidth - 1, bHeight - 1);
    }

    private void prepareOutline(Bitmap bmp) {
        // Lists made at another pixelSize are dropped; with differing corners nothing new is
        // collected, and a scan runs only when the lists are empty, so the outline and background
        // toggles share one scan.
        if (edgePixelSize != pixelSize) clearOutlineLists();
        if (!isBorderUniform(bmp)) return;
        if (outlinePoints == null || outlinePoints.isEmpty()) {
            clearOutlineLists();
            collectOutline(bmp);
        }
    }

    /**
     * Same steps as prepareOutline, sharing the same lists.
     */
    private void prepareBackgroundOutline(Bitmap bmp) {
        if (edgePixelSize != pixelSize) clearOutlineLists();
        if (!isBorderUniform(bmp)) return;
        if (outlinePoints == null || outlinePoints.isEmpty()) {
            clearOutlineLists();
            collectOutline(bmp);
        }
    }

    // 四隅から背景を塗りつぶすように辿り、背景の座標と背景に接する座標を集める
    private void collectOutline(Bitmap bmp) {
        // Breadth-first walk from the four corners through 4-neighbours: a pixel counts as
        // background when it has the corner colour or, with useCustomBackground, when it is not
        // the darkest colour. Background pixels spread the walk and go to outlineBorder; the first
        // non-background pixels reached go to innerPoints and stop it. Example: a 5x5 image with a
        // white border and black 3x3 centre gives 16 background and 8 contact pixels; the middle
        // pixel is never reached.
        edgePixelSize = pixelSize;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        int right = width - 1;
        int bottom = height - 1;
        visitedKeys.add(String.valueOf(0) + "_" + String.valueOf(0));
        outlinePoints.add(new int[]{0, 0});
        visitedKeys.add(String.valueOf(0) + "_" + String.valueOf(bottom));
        outlinePoints.add(new int[]{0, bottom});
        visitedKeys.add(String.valueOf(right) + "_" + String.valueOf(0));
        outlinePoints.add(new int[]{right, 0});
        visitedKeys.add(String.valueOf(right) + "_" + String.valueOf(bottom));
        outlinePoints.add(new int[]{right, bottom});
        int cornerColor = bmp.getPixel(0, 0);
        int outlineColor = Color.argb(255, 255, 255, 255);
        if (useCustomBackground) {
            outlineColor = findDarkestColor(pixels, width, height);
        }
        // outlinePoints grows while it is read, so the index loop works as a queue.
        for (int i = 0; i < outlinePoints.size(); i++) {
            int x = ((int[]) outlinePoints.get(i))[0];
            int y = ((int[]) outlinePoints.get(i))[1];
            if (!useCustomBackground && cornerColor == pixels[y * width + x]
                    || useCustomBackground && outlineColor != pixels[y * width + x]) {
                if (x != 0) {
                    int nx = x - 1;
                    if (!visitedKeys.contains(String.valueOf(nx) + "_" + String.valueOf(y))) {
                        visitedKeys.add(String.valueOf(nx) + "_" + String.valueOf(y));
                        outlinePoints.add(new int[]{nx, y});
                    }
                }
                if (x != right) {
                    int nx = x + 1;
                    if (!visitedKeys.contains(String.valueOf(nx) + "_" + String.valueOf(y))) {
                        visitedKeys.add(String.valueOf(nx) + "_" + String.valueOf(y));
                        outlinePoints.add(new int[]{nx, y});
                    }
                }
                if (y != 0) {
                    int ny = y - 1;
                    if (!visitedKeys.contains(String.valueOf(x) + "_" + String.valueOf(ny))) {
                        visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(ny));
                        outlinePoints.add(new int[]{x, ny});
                    }
                }
                if (y != bottom) {
                    int ny = y + 1;
                    if (!visitedKeys.contains(String.valueOf(x) + "_" + String.valueOf(ny))) {
                        visitedKeys.add(String.valueOf(x) + "_" + String.valueOf(ny));
                        outlinePoints.add(new int[]{x, ny});
                    }
                }
                outlineBorder.add(new int[]{x, y});
            } else {
                innerPoints.add(new int[]{x, y});
            }
        }
    }

    /**
     * Makes every background pixel found by collectOutline fully transparent.
     */
    private void clearOutlinePixels(Bitmap thisBmp) {
        int width = thisBmp.getWidth();
        int height = thisBmp.getHeight();
        int[] pixels = new int[width * height];
        thisBmp.getPixels(pixels, 0, width, 0, 0, width, height);
        int transparentColor = Color.argb(0, 0, 0, 0);
        for (int i = 0; i < outlineBorder.size(); i++) {
            pixels[((int[]) outlineBorder.get(i))[1] * width + ((int[]) outlineBorder.get(i))[0]] = transparentColor;
        }
        thisBmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Paints each override onto the bitmap; a key "12_7" sets pixels[7 * width + 12]. Keys come
     * from a bitmap of cleanPixelSize, and the pixel-size buttons and startCleanTask clear them
     * when the size changes.
     */
    private void applyCleanedPixels(Bitmap bmp) {
        if (bmp == null) return;
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        int[] pixels = new int[bmpWidth * bmpHeight];
        bmp.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
        Iterator it = pixelColorOverrides.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) it.next();
            String[] splited = entry.getKey().split("_");
            int[] cord = new int[splited.length];
            for (int i = 0; i < splited.length; i++) cord[i] = Integer.parseInt(splited[i]);
            pixels[cord[1] * bmpWidth + cord[0]] = entry.getValue();
        }
        bmp.setPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
    }

    /**
     * Paints every contact pixel found by collectOutline opaque black, giving a one-pixel outline
     * around the figure.
     */
    private void paintInteriorBlack(Bitmap bmp) {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        int[] pixels = new int[bmpWidth * bmpHeight];
        bmp.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
        int blackColor = Color.argb(255, 0, 0, 0);
        for (int i = 0; i < innerPoints.size(); i++) {
            pixels[((int[]) innerPoints.get(i))[1] * bmpWidth + ((int[]) innerPoints.get(i))[0]] = blackColor;
        }
        bmp.setPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
    }

    // 対象色（または対象色以外）の連続領域を探し、小さな塊をノイズとして別の色に塗り替える
    private void floodFillRegions(Bitmap bmp) {
        // Finds connected regions relative to a target colour and writes recolourings into
        // pixelColorOverrides without touching bmp. With dotSize > 0 a region is connected
        // target-coloured pixels; otherwise it is connected pixels of any other colours. Each
        // region then has its holes filled (holeSize > 0) or is split into same-colour lumps, and
        // lumps judged as noise get a replacement colour. Masked pixels are neither seeds nor
        // neighbours.
        if (bmp == null) {
            return;
        }
        if (pixelColorOverrides == null) {
            clearCleanedPixels(true);
        }
        // Records the pixel size the new override keys belong to.
        cleanPixelSize = pixelSize;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int maxX = width - 1;
        int maxY = height - 1;
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        HashSet visited = new HashSet<>();
        int targetColor;
        // The target is the last clicked palette colour as displayed, or else the darkest opaque
        // colour.
        if (useLastClickedColor) {
            targetColor = (Integer) palette.get(selectedIndex);
            if (colorReplacements != null && colorReplacements.containsKey(targetColor)) {
                targetColor = (Integer) colorReplacements.get(targetColor);
            }
        } else {
            targetColor = findDarkestColor(pixels, width, height);
        }
        ArrayDeque deque = new ArrayDeque<>();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (!visited.contains(String.valueOf(x) + "_" + String.valueOf(y))) {
                    if (coloredMask == null || !coloredMask[x][y]) {
                        int color = pixels[y * width + x];
                        // dotSize > 0 follows target-coloured pixels, otherwise non-target pixels;
                        // the same test is repeated when each queued pixel is taken.
                        if (dotSize > 0 ? color == targetColor : color != targetColor) {
                            deque.add(new int[]{x, y});
                            // 色ごとの座標リスト
                            HashMap regionColors = new HashMap<>();
                            while (deque.size() > 0) {
                                int[] point = (int[]) deque.poll();
                                int pointColor = pixels[point[1] * width + point[0]];
                                String key = String.valueOf(point[0]) + "_" + String.valueOf(point[1]);
                                // A pixel is marked visited when taken, even if it fails the
                                // colour test, so a pixel queued twice is handled once.
                                if (!visited.contains(key)) {
                                    visited.add(key);
                                    if (dotSize > 0 ? pointColor == targetColor : pointColor != targetColor) {
                                        if (regionColors.containsKey(pointColor)) {
                                            ((ArrayList) regionColors.get(pointColor)).add(point);
                                        } else {
                                            regionColors.put(pointColor, new ArrayList<>());
                                            ((ArrayList) regionColors.get(pointColor)).add(point);
                                        }
                                        for (int dx = -1; dx <= 1; dx++) {
                                            for (int dy = -1; dy <= 1; dy++) {
                                                int px = point[0];
                                                if (px + dx >= 0 && px + dx <= maxX) {
                                                    int py = point[1];
                                                    if (py + dy >= 0 && py + dy <= maxY) {
                                                        // Neighbours are all eight around the pixel when
                                                        // lumpDirections is 8, else the four sharing an edge
                                                        // (dx * dy == 0).
                                                        if ((coloredMask == null || !coloredMask[px + dx][py + dy])
                                                                && (lumpDirections == 8 || Math.abs(dx * dy) == 0)
                                                                && !visited.contains(String.valueOf(point[0] + dx) + "_"
                                                                + String.valueOf(point[1] + dy))) {
                                                            deque.add(new int[]{point[0] + dx, point[1] + dy});
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (holeSize > 0) {
                                fillHoles(regionColors, targetColor);
                            } else {
                                // 領域内で一番多い色
                                int maxCount = 0;
                                // The region's majority colour is the one with most pixels; ties
                                // keep the first met in the map's iteration order.
                                int majorColor = 0;
                                for (Object item : regionColors.entrySet()) {
                                    Map.Entry entry = (Map.Entry) item;
                                    if (maxCount < ((ArrayList) entry.getValue()).size()) {
                                        maxCount = ((ArrayList) entry.getValue()).size();
                                        majorColor = (Integer) entry.getKey();
                                    }
                                }
                                // 同じ色で隣接する座標を塊に分ける
                                ArrayList lumps = new ArrayList<>();
                                // Each colour's pixels are split into lumps connected through
                                // monoDirections neighbours; pointKeys limits the walk to pixels
                                // of that colour in this region.
                                ArrayDeque lumpDeque = new ArrayDeque<>();
                                for (Object item : regionColors.entrySet()) {
                                    Map.Entry entry = (Map.Entry) item;
                                    ArrayList points = (ArrayList) entry.getValue();
                                    HashSet lumpVisited = new HashSet<>();
                                    HashSet pointKeys = new HashSet<>();
                                    for (int i = 0; i < points.size(); i++) {
                                        int[] point = (int[]) points.get(i);
                                        pointKeys.add(String.valueOf(point[0]) + "_" + String.valueOf(point[1]));
                                    }
                                    for (int i = 0; i < points.size(); i++) {
                                        int[] point = (int[]) points.get(i);
                                        if (!lumpVisited.contains(String.valueOf(point[0]) + "_" + String.valueOf(point[1]))) {
                                            lumpDeque.add(new int[]{point[0], point[1]});
                                            ArrayList lump = new ArrayList<>();
                                            while (lumpDeque.size() > 0) {
                                                int[] current = (int[]) lumpDeque.poll();
                                                String key = String.valueOf(current[0]) + "_" + String.valueOf(current[1]);
                                                if (!lumpVisited.contains(key)) {
                                                    lumpVisited.add(key);
                                                    lump.add(current);
                                                    for (int dx = -1; dx <= 1; dx++) {
                                                        for (int dy = -1; dy <= 1; dy++) {
                                                            int cx = current[0];
                                                            if (cx + dx >= 0 && cx + dx <= maxX) {
                                                                int cy = current[1];
                                                                if (cy + dy >= 0 && cy + dy <= maxY
                                                                        && (monoDirections == 8 || Math.abs(dx * dy) == 0)) {
                                                                    if (coloredMask == null || !coloredMask[current[0] + dx][current[1] + dy]) {
                                                                        String neighborKey = String.valueOf(current[0] + dx) + "_"
                                                                                + String.valueOf(current[1] + dy);
                                                                        if (pointKeys.contains(neighborKey) && !lumpVisited.contains(neighborKey)) {
                                                                            lumpDeque.add(new int[]{current[0] + dx, current[1] + dy});
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            lumps.add(lump);
                                        }
                                    }
                                }
                                for (int i = 0; i < lumps.size(); i++) {
                                    ArrayList lump = (ArrayList) lumps.get(i);
                                    // 塊を囲む色ごとの座標リスト
                                    HashMap surroundColors = new HashMap<>();
                                    // Surrounding colours are tallied over each lump pixel's 4- or
                                    // 8-neighbourhood (per noiseColorMode), which includes the
                                    // pixel itself, counting neighbours that are neither the
                                    // target nor the lump's colour.
                                    boolean removeLump = false;
                                    for (int j = 0; j < lump.size(); j++) {
                                        int[] point = (int[]) lump.get(j);
                                        int pointColor = pixels[point[1] * width + point[0]];
                                        // In dot mode a lump larger than dotSize is kept at once,
                                        // without scanning its neighbours.
                                        if (dotSize > 0 && dotSize < lump.size()) {
                                            removeLump = false;
                                            break;
                                        }
                                        int firstColor = 0;
                                        removeLump = false;
                                        for (int dx = -1; dx <= 1; dx++) {
                                            for (int dy = -1; dy <= 1; dy++) {
                                                if (noiseColorMode == 8 || Math.abs(dx * dy) == 0) {
                                                    int px = point[0];
                                                    if (px + dx >= 0 && px + dx <= maxX) {
                                                        int py = point[1];
                                                        if (py + dy >= 0 && py + dy <= maxY) {
                                                            if (coloredMask == null || !coloredMask[px + dx][py + dy]) {
                                                                int neighborColor = pixels[(py + dy) * width + (px + dx)];
                                                                // removeLump becomes true when the current pixel's
                                                                // neighbourhood holds more than one colour;
                                                                // firstColor 0 means none seen yet.
                                                                if (firstColor == 0) {
                                                                    firstColor = neighborColor;
                                                                } else if (firstColor != neighborColor) {
                                                                    removeLump = true;
                                                                }
                                                                if (neighborColor != targetColor && neighborColor != pointColor) {
                                                                    if (surroundColors.containsKey(neighborColor)) {
                                                                        ((ArrayList) surroundColors.get(neighborColor)).add(point);
                                                                    } else {
                                                                        surroundColors.put(neighborColor, new ArrayList<>());
                                                                        ((ArrayList) surroundColors.get(neighborColor)).add(point);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // In noise mode a lump of at least smallNoiseSize stops at
                                        // its first pixel whose neighbourhood is one colour and is
                                        // kept; if it has no such pixel, as with a line one pixel
                                        // wide, removeLump stays true and the lump goes whatever
                                        // its size.
                                        if (dotSize < 0 && !removeLump && smallNoiseSize <= lump.size()) {
                                            break;
                                        }
                                    }
                                    // Final rule: dot mode removes exactly the lumps of at most
                                    // dotSize pixels; noise mode also removes any lump smaller
                                    // than smallNoiseSize. Example with smallNoiseSize 10: a
                                    // 3-pixel blue speck in a 50-pixel red region goes, and the
                                    // red lump, whose inner pixels see only red, stays.
                                    if (dotSize > 0) {
                                        removeLump = lump.size() <= dotSize;
                                    } else if (lump.size() < smallNoiseSize) {
                                        removeLump = true;
                                    }
                                    if (removeLump) {
                                        int newColor;
                                        // Noise mode with noiseColorMode -1 uses the region's
                                        // majority colour; dot mode and modes 4 and 8 use the most
                                        // counted surrounding colour, or the majority colour when
                                        // none was counted. In the example above the speck becomes
                                        // red.
                                        if (dotSize <= 0 && noiseColorMode == -1) {
                                            newColor = majorColor;
                                        } else {
                                            Iterator iterator = surroundColors.entrySet().iterator();
                                            newColor = majorColor;
                                            int bestCount = 0;
                                            while (iterator.hasNext()) {
                                                Map.Entry entry = (Map.Entry) iterator.next();
                                                if (bestCount < ((ArrayList) entry.getValue()).size()) {
                                                    bestCount = ((ArrayList) entry.getValue()).size();
                                                    newColor = (Integer) entry.getKey();
                                                }
                                            }
                                        }
                                        for (int j = 0; j < lump.size(); j++) {
                                            int[] point = (int[]) lump.get(j);
                                            pixelColorOverrides.put(String.valueOf(point[0]) + "_" + String.valueOf(point[1]), newColor);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 領域全体が穴の大きさ以下なら指定色で埋める
    private void fillHoles(HashMap regionColors, int fillColor) {
        // Fills a whole region with fillColor when its pixel total is at most holeSize; larger
        // regions stay. Example with holeSize 4: a 3-pixel gap enclosed by the target colour is
        // filled, the wide area around the figure is not.
        int total = 0;
        for (Object item : regionColors.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            total += ((ArrayList) entry.getValue()).size();
        }
        if (total <= holeSize) {
            for (Object item : regionColors.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                ArrayList points = (ArrayList) entry.getValue();
                for (int i = 0; i < points.size(); i++) {
                    int[] point = (int[]) points.get(i);
                    pixelColorOverrides.put(String.valueOf(point[0]) + "_" + String.valueOf(point[1]), fillColor);
                }
            }
        }
    }

    /**
     * Shows the controls of the chosen mode and hides the other's; the outline and background
     * toggles appear only when the source's four corners match.
     */
    private void updateToolbar(boolean thisFlagModeMesh) {
        activity.findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btn_rotate).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.togModeColorMesh).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.togModeMeshMask).setVisibility(View.VISIBLE);
        if (thisFlagModeMesh) {
            activity.findViewById(R.id.tl1).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.hscroll).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.btn_reset).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.btn_undo).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.btn_redo).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.txtInfo).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.txtHistoryCount).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.txtButtonCount).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.tog_outline).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.tog_backgroud).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.btn_clean).setVisibility(View.INVISIBLE);
        } else {
            activity.findViewById(R.id.tl1).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.hscroll).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.btn_undo).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.btn_redo).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.txtInfo).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.txtHistoryCount).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.txtButtonCount).setVisibility(View.VISIBLE);
            if (isBorderUniform(originalBitmap)) {
                activity.findViewById(R.id.tog_outline).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.tog_backgroud).setVisibility(View.VISIBLE);
            }
            activity.findViewById(R.id.btn_clean).setVisibility(View.VISIBLE);
        }
    }

    private void updateHistoryButtons() {
        // The first call records the starting state as snapshot 1, so undo can return to it.
        if (historyColors.size() == 0) {
            pushHistory();
        }
        if (!meshMode) {
            if (colorReplacements == null || colorReplacements.isEmpty()) {
                if (colorEdits == null || colorEdits.isEmpty()) {
                    activity.findViewById(R.id.btn_reset).setVisibility(View.INVISIBLE);
                } else {
                    activity.findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);
                }
            } else {
                activity.findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);
            }
        } else {
            activity.findViewById(R.id.btn_reset).setVisibility(View.INVISIBLE);
        }
        // Undo is offered only above historyPos 1, which keeps the starting snapshot as the floor.
        if (!meshMode && 1 < historyPos) {
            activity.findViewById(R.id.btn_undo).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.btn_undo).setVisibility(View.INVISIBLE);
        }
        if (!meshMode && historyPos < historyColors.size()) {
            activity.findViewById(R.id.btn_redo).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.btn_redo).setVisibility(View.INVISIBLE);
        }
        if (!meshMode) {
            activity.findViewById(R.id.txtInfo).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.txtHistoryCount).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.txtHistoryCount))
                    .setText(activity.getString(R.string.view_history_count, historyPos, historyColors.size()));
            ((TextView) activity.findViewById(R.id.txtButtonCount))
                    .setText(activity.getString(R.string.view_button_count, palette.size()));
        } else {
            activity.findViewById(R.id.txtInfo).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.txtHistoryCount).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.txtButtonCount).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Squared RGB distance between the query and each other palette colour as displayed, skipping
     * selectedIndex; alpha is ignored and the first of equal distances wins. Example: (10, 20, 30)
     * to (13, 16, 30) is 9 + 16 + 0 = 25.
     */
    private int nearestPaletteColor(int queryColor) {
        int queryRed = (queryColor >> 16) & 0xFF;
        int queryGreen = (queryColor >> 8) & 0xFF;
        int queryBlue = queryColor & 0xFF;
        int bestIndex = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.size(); i++) {
            if (i == selectedIndex) continue;
            int candidateColor = (int) palette.get(i);
            if (colorReplacements.containsKey(candidateColor))
                candidateColor = (int) colorReplacements.get(candidateColor);
            int candidateRed = (candidateColor >> 16) & 0xFF;
            int candidateGreen = (candidateColor >> 8) & 0xFF;
            int candidateBlue = candidateColor & 0xFF;
            int diffRed = candidateRed - queryRed;
            int diffGreen = candidateGreen - queryGreen;
            int diffBlue = candidateBlue - queryBlue;
            int distance = diffRed * diffRed + diffGreen * diffGreen + diffBlue * diffBlue;
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
            }
        }
        return (int) palette.get(bestIndex);
    }

    // 画像に含まれる色を集めてパレットを作る
    private void buildPalette(Bitmap bmp) {
        // Rebuilt from scratch on each call.
        paletteIndex = new HashMap<>();
        palette = new ArrayList<>();
        paletteIsDark = new ArrayList<>();
        try {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            int[] rowPix = new int[width];
            for (int y = 0; y < height; y++) {
                bmp.getPixels(rowPix, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    // Coordinates found by the outline scan are left out while visitedKeys is
                    // non-empty, so background and contact pixels add no colours.
                    if (visitedKeys != null && !visitedKeys.isEmpty()
                            && visitedKeys.contains(String.valueOf(x) + "_" + String.valueOf(y))) {
                        continue;
                    }
                    int color = rowPix[x];
                    int red = color >> 16 & 0xff;
                    int green = color >> 8 & 0xff;
                    int blue = color & 0xff;
                    // Only fully transparent pixels are skipped; partly transparent colours get
                    // entries.
                    if ((color >> 24 & 0xff) == 0 || paletteIndex.containsKey(color)) {
                        continue;
                    }
                    paletteIndex.put(color, palette.size());
                    palette.add(Integer.valueOf(color));
                    // Luminance is 0.3 R + 0.59 G + 0.11 B, truncated; below 127 counts as dark.
                    // Example: (100, 100, 100) gives 100, dark.
                    if ((int) (red * 0.3 + green * 0.59 + blue * 0.11) < 127) {
                        paletteIsDark.add(Boolean.TRUE);
                    } else {
                        paletteIsDark.add(Boolean.FALSE);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Keeps selectedIndex valid when the palette shrank.
        if (palette.size() <= selectedIndex) {
            selectedIndex = 0;
        }
    }

    // 不透明な色の中で一番暗い色を返す
    private int findDarkestColor(int[] pixels, int width, int height) {
        // Scans unmasked, fully opaque pixels column by column for the lowest luminance below 255,
        // keeping the first found on ties; with none, opaque white is returned. Example: (200, 0,
        // 0) gives 60 and (0, 0, 255) gives 28, so the blue wins.
        int darkest = Color.argb(255, 255, 255, 255);
        int darkestLum = 255;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (coloredMask == null || !coloredMask[x][y]) {
                    int color = pixels[y * width + x];
                    if ((color >> 24 & 0xff) == 255) {
                        int lum = (int) ((color >> 16 & 0xff) * 0.3 + (color >> 8 & 0xff) * 0.59 + (color & 0xff) * 0.11);
                        if (lum < darkestLum) {
                            darkest = color;
                            darkestLum = lum;
                        }
                    }
                }
            }
        }
        return darkest;
    }

    /**
     * Builds a new bitmap of the same size, keeping each pixel's alpha and setting R, G and B to
     * its truncated luminance, so (255, 0, 0) becomes 76; the input bitmap is left as it is.
     */
    private Bitmap toGrayscale(Bitmap thisBmp) {
        int width = thisBmp.getWidth();
        int height = thisBmp.getHeight();
        int[] pixels = new int[width];
        Bitmap modeBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            for (int y = 0; y < height; y++) {
                thisBmp.getPixels(pixels, 0, width, 0, y, width, 1);
                for (int i = 0; i < width; i++) {
                    int selectedColor = pixels[i];
                    int selectedAlpha = (selectedColor >> 24) & 0xFF;
                    float selectedLum = (int) (((selectedColor >> 16) & 0xFF) * 0.30 + ((selectedColor >> 8) & 0xFF) * 0.59 + (selectedColor & 0xFF) * 0.11);
                    // A factor above 0 would blend the luminance toward 255; at 0 it is left as
                    // computed.
                    float moreWhitelevel = 0;
                    int newLumi = (int) (selectedLum + (255f - selectedLum) * moreWhitelevel);
                    pixels[i] = Color.argb(selectedAlpha, newLumi, newLumi, newLumi);
                }
                modeBmp.setPixels(pixels, 0, width, 0, y, width, 1);
            }
        } catch (Exception e) {
        }
        return modeBmp;
    }

    /**
     * Hides every toolbar control while there is no source.
     */
    private void hideControls() {
        activity.findViewById(R.id.btn_ok).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.btn_rotate).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.togModeColorMesh).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.togModeMeshMask).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.tl1).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.hscroll).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.btn_reset).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.btn_undo).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.btn_redo).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.txtInfo).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.txtHistoryCount).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.txtButtonCount).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.tog_outline).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.tog_backgroud).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.btn_clean).setVisibility(View.INVISIBLE);
    }

    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            lastEventNanos = System.nanoTime();  // 最後のイベント時刻を記録
            // The zoom is multiplied by the gesture's factor and clamped; with baseScale 1/3 the
            // range is 1/3 to 10.
            zoomScale *= detector.getScaleFactor();
            zoomScale = Math.max(minZoom * baseScale, Math.min(zoomScale, maxZoom * baseScale));
            invalidate();
            return true;
        }
    }

    private void initContext(Context context) {
        // The context must be an AppCompatActivity, since it is cast here and then used for views,
        // dialogs and strings.
        this.activity = (AppCompatActivity) context;

        // ScaleGestureDetectorでズーム操作を処理
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());
    }

    private void initWorker() {
        // An earlier worker (auto conversion starts one per image) ends after its queued tasks.
        if (workerThread != null) workerThread.quitSafely();
        // A new worker thread and handler take over all later posts.
        workerThread = new HandlerThread("other");
        workerThread.start();
        workHandler = new Handler(workerThread.getLooper());
        // Filtering and anti-aliasing are off so enlarged pixels keep hard edges.
        bitmapPaint = new Paint();

        bitmapPaint.setColor(Color.argb(255, 255, 0, 255));
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(false);

        // Measures the source and resets zoom so its short side fills the view's short side.
        showResult = false;
        updateLayout();

        float viewShortSide = Math.min(viewWidth, viewHeight);
        float contentShortSide = Math.min(contentWidth, contentHeight);
        zoomScale = baseScale = viewShortSide / contentShortSide;
        dragThreshold = (density = getResources().getDisplayMetrics().density) * 70f;
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.argb(255, 255, 0, 255));
        outlinePaint.setAntiAlias(false);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // setOnClickListener replaces a view's earlier listener, so calling this again with each
        // new worker does not stack handlers.
        setupButtonListeners();
    }

    /**
     * Wires the activity's toolbar. Toggles pressed while busy undo their own flip so the button
     * keeps matching the state.
     */
    private void setupButtonListeners() {
        ((Button) activity.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                // In auto conversion with autoConvertOnOk set, OK saves the current image and
                // loads the next; otherwise it opens the save dialog.
                if (autoConvertLines != null && CameraCapability.isSupported() && autoConvertOnOk) {
                    autoConvertNext();
                } else {
                    saveResultDialog();
                }
            }
        });
        ((ToggleButton) activity.findViewById(R.id.tog_outline)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    ((ToggleButton) view).toggle();
                    return;
                }
                // The outline data are prepared from the current result before the render;
                // unchecking only stops the interior paint and keeps the lists.
                if (((ToggleButton) view).isChecked()) {
                    showOutline = true;
                    prepareOutline(resultBitmap);
                } else {
                    showOutline = false;
                }
                needsRedraw = true;
                needsInvalidate = true;
                startRender();
            }
        });
        ((ToggleButton) activity.findViewById(R.id.tog_backgroud)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    ((ToggleButton) view).toggle();
                    return;
                }
                CompoundButton button = (ToggleButton) view;
                // A short press uses the corner colour as background; coming from the
                // darkest-colour rule, the lists are cleared so the scan is redone.
                if (useCustomBackground) {
                    clearOutlineLists();
                }
                useCustomBackground = false;
                if (button.isChecked()) {
                    showBackground = true;
                    prepareBackgroundOutline(resultBitmap);
                } else {
                    showBackground = false;
                }
                needsRedraw = true;
                needsInvalidate = true;
                startRender();
            }
        });
        ((ToggleButton) activity.findViewById(R.id.tog_backgroud)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (busy) {
                    return true;
                }
                CompoundButton button = (ToggleButton) view;
                // A long press consumes the click, so the toggle is flipped here; it selects the
                // darkest-colour background rule.
                button.toggle();
                if (!useCustomBackground) {
                    clearOutlineLists();
                }
                useCustomBackground = true;
                if (button.isChecked()) {
                    showBackground = true;
                    prepareBackgroundOutline(resultBitmap);
                } else {
                    showBackground = false;
                }
                needsRedraw = true;
                needsInvalidate = true;
                startRender();
                return true;
            }
        });
        ((Button) activity.findViewById(R.id.btn_clean)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Popup for automatic cleaning: the with-outline button runs runCleanPass, the
                // other runs runCleanByColor in mode 1, or in mode 2 on a long press;
                // startCleanTask refuses while busy.
                PopupDialog dialog = new PopupDialog(activity);
                View viewDialog = activity.getLayoutInflater().inflate(R.layout.popup_clean_mode, null);
                viewDialog.findViewById(R.id.btnPopupCleanerWithOutline).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.getPopup().isShowing()) {
                            dialog.getPopup().dismiss();
                        }
                        cleanWithOutline = true;
                        cleanMode = 0;
                        startCleanTask();
                    }
                });
                viewDialog.findViewById(R.id.btnPopupCleanerWithoutOutline).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.getPopup().isShowing()) {
                            dialog.getPopup().dismiss();
                        }
                        cleanWithOutline = false;
                        cleanMode = 1;
                        startCleanTask();
                    }
                });
                viewDialog.findViewById(R.id.btnPopupCleanerWithoutOutline).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (dialog.getPopup().isShowing()) {
                            dialog.getPopup().dismiss();
                        }
                        cleanWithOutline = false;
                        cleanMode = 2;
                        startCleanTask();
                        return true;
                    }
                });
                ((Button) viewDialog.findViewById(R.id.btnReset)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.getPopup().isShowing()) {
                            dialog.getPopup().dismiss();
                        }
                        clearCleanedPixels(true);
                        needsRedraw = true;
                        needsInvalidate = true;
                        startRender();
                        lumpDirections = 4;
                        monoDirections = 4;
                        noiseColorMode = -1;
                        smallNoiseSize = 10;
                        dotSize = -1;
                        holeSize = -1;
                        useLastClickedColor = false;
                    }
                });
                dialog.setContentView(viewDialog);
                dialog.setGravity(Gravity.CENTER);
                dialog.setWidthRatio(-1.0);
                dialog.getPopup().setOutsideTouchable(true);
                dialog.getPopup().setFocusable(true);
                dialog.show(R.id.rlRoot);
            }
        });
        ((Button) activity.findViewById(R.id.btn_clean)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press opens the same layout relabelled as entry points to the two manual
                // settings popups.
                PopupDialog dialog = new PopupDialog(activity);
                View viewDialog = activity.getLayoutInflater().inflate(R.layout.popup_clean_mode, null);
                viewDialog.findViewById(R.id.btnPopupCleanerWithOutline).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.getPopup().isShowing()) {
                            dialog.getPopup().dismiss();
                        }
                        showDenoisePopup();
                    }
                });
                viewDialog.findViewById(R.id.btnPopupCleanerWithoutOutline).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.getPopup().isShowing()) {
                            dialog.getPopup().dismiss();
                        }
                        showDenoise2Popup();
                    }
                });
                ((TextView) viewDialog.findViewById(R.id.txtPopupCleanerWithOutline))
                        .setText(activity.getString(R.string.view_popupPick_clean_fig_with_outline_manual));
                ((TextView) viewDialog.findViewById(R.id.txtPopupCleanerWithoutOutline))
                        .setText(activity.getString(R.string.view_popupPick_clean_fig_without_outline_manual));
                dialog.setContentView(viewDialog);
                dialog.setGravity(Gravity.CENTER);
                dialog.setWidthRatio(-1.0);
                dialog.getPopup().setOutsideTouchable(true);
                dialog.getPopup().setFocusable(true);
                dialog.show(R.id.rlRoot);
                return true;
            }
        });
        ((Button) activity.findViewById(R.id.btn_reset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                // A snapshot is pushed only when reset cleared something.
                if (resetEdits()) {
                    pushHistory();
                }
            }
        });
        ((Button) activity.findViewById(R.id.btn_undo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                // Undo moves historyPos at once and queues the render, so the buttons update
                // before the image does.
                undo();
                updateHistoryButtons();
            }
        });
        ((Button) activity.findViewById(R.id.btn_redo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                redo();
                updateHistoryButtons();
            }
        });
        ((ToggleButton) activity.findViewById(R.id.togModeColorMesh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    ((ToggleButton) view).toggle();
                    return;
                }
                // Checked means colour mode; needsRedraw makes the render build the palette
                // buttons.
                if (((ToggleButton) view).isChecked()) {
                    meshMode = false;
                    updateToolbar(meshMode);
                    needsRedraw = true;
                    startRender();
                } else {
                    meshMode = true;
                    updateToolbar(meshMode);
                    startRender();
                }
            }
        });
        ((Button) activity.findViewById(R.id.btn_rotate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                // The crop's edit data are dropped first because rotation moves every coordinate.
                resetEditState();
                rotationDeg += 90;
                rotateResult();
            }
        });
        ((Button) activity.findViewById(R.id.btn_pixel016)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                // Overrides are keyed by coordinates at the old size, so they are cleared along
                // with the rest of the edit state before pixelSize changes.
                if (cleaned) {
                    clearCleanedPixels(true);
                }
                resetEditState();
                pixelSize = 16;
                startRender();
            }
        });
        ((Button) activity.findViewById(R.id.btn_pixel032)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                if (cleaned) {
                    clearCleanedPixels(true);
                }
                resetEditState();
                pixelSize = 32;
                startRender();
            }
        });
        ((Button) activity.findViewById(R.id.btn_pixel064)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                if (cleaned) {
                    clearCleanedPixels(true);
                }
                resetEditState();
                pixelSize = 64;
                startRender();
            }
        });
        ((Button) activity.findViewById(R.id.btn_pixel100)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                if (cleaned) {
                    clearCleanedPixels(true);
                }
                resetEditState();
                pixelSize = 100;
                startRender();
            }
        });
        ((Button) activity.findViewById(R.id.btn_pixel240)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                if (cleaned) {
                    clearCleanedPixels(true);
                }
                resetEditState();
                pixelSize = 240;
                startRender();
            }
        });
        ((Button) activity.findViewById(R.id.btn_pixel320)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                if (cleaned) {
                    clearCleanedPixels(true);
                }
                resetEditState();
                pixelSize = 320;
                startRender();
            }
        });
        ((Button) activity.findViewById(R.id.btn_color004)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                if (cleaned) {
                    clearCleanedPixels(true);
                }
                // Overrides are dropped when the colour count changes; the colour maps are kept.
                colorCount = 4;
                startRender();
            }
        });
        ((Button) activity.findViewById(R.id.btn_color008)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                if (cleaned) {
                    clearCleanedPixels(true);
                }
                colorCount = 8;
                startRender();
            }
        });
        ((Button) activity.findViewById(R.id.btn_color016)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                if (cleaned) {
                    clearCleanedPixels(true);
                }
                colorCount = 16;
                startRender();
            }
        });
        ((Button) activity.findViewById(R.id.btn_color032)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                if (cleaned) {
                    clearCleanedPixels(true);
                }
                colorCount = 32;
                startRender();
            }
        });
        ((Button) activity.findViewById(R.id.btn_color064)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                if (cleaned) {
                    clearCleanedPixels(true);
                }
                colorCount = 64;
                startRender();
            }
        });
        ((Button) activity.findViewById(R.id.btn_color100)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    return;
                }
                if (cleaned) {
                    clearCleanedPixels(true);
                }
                // 100 colours, or 24 when CameraCapability reports support.
                colorCount = 100;
                if (CameraCapability.isSupported()) {
                    colorCount = 24;
                }
                startRender();
            }
        });
        ((Button) activity.findViewById(R.id.btn_color100)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press starts auto conversion when CameraCapability reports support.
                if (CameraCapability.isSupported()) {
                    autoConvertNext();
                }
                return true;
            }
        });
    }

    /**
     * Makes one button per palette entry, a fifth of the view wide and as tall as the button row,
     * labelled with its index and tinted with its displayed colour by multiply. Text is white on
     * dark colours: paletteIsDark covers the quantised colour, and a replaced colour is measured
     * again, so (30, 30, 200) gives 48 and white text.
     */
    private void rebuildColorButtons() {
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.llBtn);
        layout.removeAllViews();
        colorButtons = new ArrayList();
        int width = (int) (viewWidth / 5f);
        int height = layout.getHeight();
        for (int i = 0; i < palette.size(); i++) {
            PushButton b = new PushButton(activity);
            b.setBackgroundResource(R.drawable.comp_btn_color_big);
            b.getBackground().mutate();  // 背景を他のボタンと共有しないようにする
            int c = (int) palette.get(i);
            if (colorReplacements != null && colorReplacements.containsKey(c)) {
                c = (int) colorReplacements.get(c);
                if ((int) (((c >> 16) & 0xFF) * 0.30 + ((c >> 8) & 0xFF) * 0.59 + (c & 0xFF) * 0.11) < 127)
                    b.setTextColor(Color.WHITE);
                else b.setTextColor(Color.BLACK);
            } else if ((boolean) paletteIsDark.get(i)) {
                b.setTextColor(Color.WHITE);
            } else {
                b.setTextColor(Color.BLACK);
            }
            b.getBackground().setColorFilter(c, PorterDuff.Mode.MULTIPLY);
            layout.addView(b);
            colorButtons.add(b);
            b.getLayoutParams().width = width;
            b.getLayoutParams().height = height;
            b.setText(String.valueOf(i));
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 2.5f);
            // A tap opens the colour picker; a long press merges the colour when CameraCapability
            // reports support and otherwise opens the transparent or merge menu.
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) return;
                    onColorButtonClick(v);
                }
            });
            b.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (busy) return true;
                    if (CameraCapability.isSupported()) mergeColorIntoNearest(v);
                    else showColorMenu(v);
                    return true;
                }
            });
        }
        updateHistoryButtons();
    }

    /**
     * At the end of the history a copy of both maps is appended; past 150 entries the oldest is
     * dropped and historyPos stays, otherwise historyPos advances. After undo the snapshot at
     * historyPos is overwritten and all later redo entries are removed: with 5 entries at position
     * 3, index 3 is replaced, historyPos becomes 4 and the list shrinks to 4.
     */
    private void pushHistory() {
        if (historyPos == historyColors.size()) {
            historyColors.add(new HashMap(colorReplacements));
            historyEdits.add(new HashMap(colorEdits));
            if (150 < historyColors.size()) {
                historyColors.remove(0);
                historyEdits.remove(0);
            } else historyPos++;
        } else {
            historyColors.set(historyPos, new HashMap(colorReplacements));
            historyEdits.set(historyPos, new HashMap(colorEdits));
            historyPos++;
            // end is fixed before removing and each step removes index historyPos, so exactly the
            // entries after the new position go.
            for (int i = historyPos, end = historyColors.size(); i < end; i++) {
                historyColors.remove(historyPos);
                historyEdits.remove(historyPos);
            }
        }
        updateHistoryButtons();
    }

    /**
     * Two noise passes with 4-direction grouping: the first recolours lumps to the region's
     * majority colour and is painted on before the second, which uses the most common surrounding
     * colour. The lump limit by pixelSize is 1 for 16, 32 and 64, 5 for 100, 10 for 240 and 15 for
     * 320; with 1 no lump is smaller, so only lumps without a one-colour neighbourhood are
     * removed.
     */
    private void runCleanPass() {
        int smallSize = 1;
        cleaned = true;
        int p = pixelSize;
        if (p >= 100) smallSize = 10;
        if (p == 100) smallSize = 5;
        if (240 < p) smallSize = 15;
        lumpDirections = 4;
        monoDirections = 4;
        noiseColorMode = -1;
        smallNoiseSize = smallSize;
        dotSize = -Math.abs(dotSize);
        holeSize = -Math.abs(holeSize);
        useLastClickedColor = false;
        // Progress text goes through uiHandler because this runs on the worker thread.
        uiHandler.post(new Runnable() {
            public void run() {
                progressDialog.setMessage(activity.getString(R.string.view_clean_progress, 1, 2));
            }
        });
        floodFillRegions(resultBitmap);
        applyCleanedPixels(resultBitmap);

        lumpDirections = 4;
        monoDirections = 4;
        noiseColorMode = 4;
        smallNoiseSize = smallSize;
        uiHandler.post(new Runnable() {
            public void run() {
                progressDialog.setMessage(activity.getString(R.string.view_clean_progress, 2, 2));
            }
        });
        floodFillRegions(resultBitmap);
        uiHandler.post(new Runnable() {
            public void run() {
                progressDialog.setMessage("");
            }
        });
    }

    // パレットの色ごとに小さな塊を消す（cleanMode 2 では穴埋めも行う）
    private void runCleanByColor() {
        // Near-duplicate colours are merged first; the per-colour passes below then loop over the
        // resulting palette.
        mergeSimilarColors();
        lumpDirections = 8;
        monoDirections = 8;
        noiseColorMode = 8;
        // Lump limit by pixelSize: below 100 gives 1, 100 gives 2, 240 gives 5, above 240 gives 7.
        int p = pixelSize;
        int smallSize;
        if (p < 100) {
            smallSize = 1;
        } else {
            smallSize = 5;
        }
        if (p == 100) {
            smallSize = 2;
        }
        if (240 < p) {
            smallSize = 7;
        }
        cleaned = true;
        useLastClickedColor = true;
        dotSize = smallSize;
        holeSize = -1;
        // Dot pass: each palette colour in turn becomes the target and loses its lumps of at most
        // smallSize pixels, with 8-direction grouping; overrides are painted on after each colour
        // so the next colour sees them.
        for (int i = 0; i < palette.size(); i++) {
            selectedIndex = i;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cleanMode == 2) {
                        progressDialog.setMessage(activity.getString(R.string.view_clean_progress_with_sub,
                                1, 3, selectedIndex, palette.size() - 1));
                    } else {
                        progressDialog.setMessage(activity.getString(R.string.view_clean_progress,
                                selectedIndex, palette.size() - 1));
                    }
                }
            });
            floodFillRegions(resultBitmap);
            applyCleanedPixels(resultBitmap);
        }
        // Mode 1 stops after the dot pass.
        if (cleanMode != 2) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage("");
                }
            });
            return;
        }
        cleaned = true;
        useLastClickedColor = true;
        dotSize = -1;
        // Mode 2 then fills holes of up to twice the lump limit with each colour and repeats the
        // dot pass.
        holeSize = smallSize * 2;
        for (int i = 0; i < palette.size(); i++) {
            selectedIndex = i;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(activity.getString(R.string.view_clean_progress_with_sub,
                            2, 3, selectedIndex, palette.size() - 1));
                }
            });
            floodFillRegions(resultBitmap);
            applyCleanedPixels(resultBitmap);
        }
        cleaned = true;
        useLastClickedColor = true;
        dotSize = smallSize;
        holeSize = -1;
        for (int i = 0; i < palette.size(); i++) {
            selectedIndex = i;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(activity.getString(R.string.view_clean_progress_with_sub,
                            3, 3, selectedIndex, palette.size() - 1));
                }
            });
            floodFillRegions(resultBitmap);
            applyCleanedPixels(resultBitmap);
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("");
            }
        });
    }

    // 似た色同士をまとめてパレットの色数を減らす
    private void mergeSimilarColors() {
        // Up to 100 passes; each scans palette colours i, except the last, for the first other
        // colour j whose displayed R, G and B each differ by less than 10, merges j into its
        // nearest other colour and rescans from the start. Scanning stops once fewer than 3
        // colours remain, and the passes stop when one leaves the palette size unchanged. Example:
        // (100, 100, 100) and (105, 96, 100) differ by 5, 4 and 0 and merge; a difference of 10 in
        // one channel does not.
        for (int pass = 0; pass < 100; pass++) {
            int paletteSizeBefore = palette.size();
            for (int i = 0; i < palette.size() - 1 && palette.size() >= 3; i++) {
                int color = (Integer) palette.get(i);
                if (colorReplacements.containsKey(color)) {
                    color = (Integer) colorReplacements.get(color);
                }
                int red = color >> 16 & 0xff;
                int green = color >> 8 & 0xff;
                int blue = color & 0xff;
                int j = 0;
                int otherColor = 0;
                boolean found;
                while (true) {
                    if (j >= palette.size()) {
                        found = false;
                        break;
                    }
                    if (i != j) {
                        otherColor = (Integer) palette.get(j);
                        if (colorReplacements.containsKey(otherColor)) {
                            otherColor = (Integer) colorReplacements.get(otherColor);
                        }
                        int otherGreen = otherColor >> 8 & 0xff;
                        int otherBlue = otherColor & 0xff;
                        int diffRed = red - (otherColor >> 16 & 0xff);
                        if (diffRed * diffRed < 100) {
                            int diffGreen = green - otherGreen;
                            if (diffGreen * diffGreen < 100) {
                                int diffBlue = blue - otherBlue;
                                if (diffBlue * diffBlue < 100) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    j++;
                }
                if (found) {
                    selectedIndex = j;
                    // selectedIndex is set to j first so nearestPaletteColor leaves j itself out.
                    int nearestColor = nearestPaletteColor(otherColor);
                    colorEdits.put((Integer) palette.get(selectedIndex), nearestColor);
                    for (Object item : colorEdits.entrySet()) {
                        Map.Entry entry = (Map.Entry) item;
                        if (((Integer) entry.getValue()).intValue() == ((Integer) palette.get(selectedIndex)).intValue()) {
                            entry.setValue(nearestColor);
                        }
                    }
                    needsRedraw = true;
                    needsInvalidate = true;
                    needsHistory = true;
                    // The render steps run inline on this thread; in colour mode they rebuild the
                    // palette so the merged colour is gone before the next search, and a history
                    // snapshot is recorded.
                    showResult = false;
                    updateLayout();
                    setNoOfPixel(originalBitmap);
                    setNoOfColor(resultBitmap);
                    if (colorEdits != null && !colorEdits.isEmpty()) {
                        replaceColors(resultBitmap, colorEdits);
                    }
                    if (showOutline) {
                        prepareOutline(resultBitmap);
                        paintInteriorBlack(resultBitmap);
                    }
                    if (showBackground) {
                        prepareBackgroundOutline(resultBitmap);
                        clearOutlinePixels(resultBitmap);
                    }
                    if (!meshMode) {
                        buildPalette(resultBitmap);
                    }
                    if (colorReplacements != null && !colorReplacements.isEmpty()) {
                        replaceColors(resultBitmap, colorReplacements);
                    }
                    if (cleaned) {
                        applyCleanedPixels(resultBitmap);
                    }
                    if (meshMode) {
                        resultBitmap = toGrayscale(resultBitmap);
                    }
                    showResult = true;
                    updateLayout();
                    if (needsHistory) {
                        if (historyPos == historyColors.size()) {
                            historyColors.add(new HashMap(colorReplacements));
                            historyEdits.add(new HashMap(colorEdits));
                            if (150 < historyColors.size()) {
                                historyColors.remove(0);
                                historyEdits.remove(0);
                            } else {
                                historyPos++;
                            }
                        } else {
                            historyColors.set(historyPos, new HashMap<>(colorReplacements));
                            historyEdits.set(historyPos, new HashMap<>(colorEdits));
                            historyPos++;
                            for (int k = historyPos, end = historyColors.size(); k < end; k++) {
                                historyColors.remove(historyPos);
                                historyEdits.remove(historyPos);
                            }
                        }
                    }
                    needsRedraw = false;
                    needsInvalidate = false;
                    needsHistory = false;
                    // Restarts the scan at i = 0 on the rebuilt palette.
                    i = -1;
                }
            }
            if (paletteSizeBefore == palette.size()) {
                break;
            }
        }
    }

    // assets の一覧に従って画像を順に変換・保存する
    private void autoConvertNext() {
        // The first call reads the non-blank lines of auto_convert.txt from the assets, each
        // "pixelSize colorCount mode sourcePath" split on single spaces, then loads the first
        // image; a read error returns early. Later calls first save the current result under the
        // name of entry autoConvertIndex, then load the next one.
        if (autoConvertLines == null) {
            autoConvertLines = new ArrayList<>();
            InputStream stream = null;
            BufferedReader reader = null;
            try {
                stream = activity.getAssets().open("auto_convert.txt");
                reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        autoConvertLines.add(line);
                    }
                }
                stream.close();
                reader.close();
            } catch (Exception e) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception ignored) {
                }
                return;
            }
        } else {
            File userDir = new File(AppStorage.getRootPath() + "user");
            if (!userDir.exists()) {
                userDir.mkdirs();
            }
            // Mode "auto_long" selects cleanMode 2, anything else 1. Example: "240 16 auto_long
            // images/cat.png" is saved as "cat_colBN33" in the user folder.
            String[] params = ((String) autoConvertLines.get(autoConvertIndex)).split(" ");
            if (params[2].trim().equals("auto_long")) {
                cleanMode = 2;
            } else {
                cleanMode = 1;
            }
            String name = FilenameUtils.getBaseName(params[3]);
            autoConvertIndex++;
            if (name.isEmpty()) {
                return;
            }
            File outFile = new File(AppStorage.getRootPath() + "user/" + name + "_colBN33");
            if (outFile.exists()) {
                Toast.makeText(activity, activity.getString(R.string.alertDialog_userBmp_already_has), Toast.LENGTH_LONG).show();
                return;
            }
            // The same steps as the save dialog, run on the calling thread, building the palette
            // and skipping grayscale.
            try {
                showResult = false;
                updateLayout();
                setNoOfPixel(originalBitmap);
                setNoOfColor(resultBitmap);
                if (colorEdits != null && !colorEdits.isEmpty()) {
                    replaceColors(resultBitmap, colorEdits);
                }
                if (showOutline) {
                    prepareOutline(resultBitmap);
                    paintInteriorBlack(resultBitmap);
                }
                if (showBackground) {
                    prepareBackgroundOutline(resultBitmap);
                    clearOutlinePixels(resultBitmap);
                }
                buildPalette(resultBitmap);
                if (colorReplacements != null && !colorReplacements.isEmpty()) {
                    replaceColors(resultBitmap, colorReplacements);
                }
                if (cleaned) {
                    if (pixelColorOverrides != null && !pixelColorOverrides.isEmpty()) {
                        applyCleanedPixels(resultBitmap);
                    }
                }
                BitmapFileLoader.save(resultBitmap, outFile.getAbsolutePath());
                Toast.makeText(activity, activity.getString(R.string.toast_save), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(activity, activity.getString(R.string.toast_not_save), Toast.LENGTH_LONG).show();
            }
        }
        // The activity closes once the last entry has been handled.
        if (autoConvertLines.size() <= autoConvertIndex) {
            recycleBitmaps();
            activity.finish();
            return;
        }
        Log.i("hogehoge", "auto convert:" + autoConvertIndex + " / " + (autoConvertLines.size() - 1));
        // The edit state and overrides of the previous image are dropped before the next one
        // loads.
        resetEditState();
        clearCleanedPixels(true);
        recycleBitmaps();
        // Looks for the next entry whose output does not exist yet; entries with an existing output
        // or a missing or undecodable source are skipped, and the loop is capped at 1000 tries.
        for (int i = 0; i < 1000; i++) {
            // Each entry sets pixelSize, colorCount and cleanMode before its source is tried.
            String[] params = ((String) autoConvertLines.get(autoConvertIndex)).split(" ");
            pixelSize = Integer.parseInt(params[0]);
            colorCount = Integer.parseInt(params[1]);
            if (params[2].trim().equals("auto_long")) {
                cleanMode = 2;
            } else {
                cleanMode = 1;
            }
            String sourcePath = params[3];
            String name = FilenameUtils.getBaseName(sourcePath);
            if (name.isEmpty()) {
                return;
            }
            if (!new File(AppStorage.getRootPath() + "user/" + name + "_colBN33").exists()) {
                File sourceFile = new File(sourcePath);
                if (sourceFile.exists()) {
                    try (FileInputStream stream = new FileInputStream(sourceFile)) {
                        new BitmapFactory.Options().inScaled = false;
                        originalBitmap = BitmapFactory.decodeStream(stream);
                        Log.i("hogehoge", "" + name);
                        if (originalBitmap != null) break;
                    } catch (Exception e) {
                        // an unreadable source is skipped like a missing one
                    }
                }
                Log.i("hogehoge", "not exist:" + sourcePath);
            }
            // Skipped entries advance the index; running past the end closes the activity.
            autoConvertIndex++;
            if (autoConvertLines.size() <= autoConvertIndex) {
                recycleBitmaps();
                activity.finish();
                return;
            }
        }
        // A fresh worker is started for the new image, which also remeasures it and resets zoom,
        // and the view switches to colour mode.
        busy = false;
        initWorker();
        meshMode = false;
        updateToolbar(false);
        // renderTask's UI step sees pendingClean after this render and starts the clean.
        pendingClean = true;
        startRender();
    }
}
