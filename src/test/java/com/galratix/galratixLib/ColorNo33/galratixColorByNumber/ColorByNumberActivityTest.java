/*
 * Runs the colouring screen end to end under Robolectric. Each test writes a figure into app
 * storage: a PNG under files/user for pixel mode, or an SVG in the svg asset pack folder for svg
 * mode. It then starts the activity with the gallery's three extras and waits in settle until
 * loading ends. After that it taps cells through the zoom view and checks the count text, the
 * drawn screen pixels, the completion store and the saved files. open fills the shared controller
 * and activity fields, draw refreshes screen, and tearDown closes whatever open started.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_roma.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import app.figure.CompletionStore;
import app.figure.FeatureFlags;
import storage.AppStorage;

/** The colouring screen, started as the gallery starts it (extras imageId, imageName, imagePath). */
@RunWith(RobolectricTestRunner.class)
public class ColorByNumberActivityTest {

    /**
     * Opaque colours of the figures; RED and BLUE have the same hex values as the SVG panel fills
     * #e53935 and #1e88e5.
     */
    private static final int RED = 0xFFE53935;
    private static final int BLUE = 0xFF1E88E5;
    private static final int WHITE = 0xFFFFFFFF;
    // A user figure, 4 x 2 cells: a transparent corner, a white cell, three red and three blue.
    private static final int[] PIXELS = {
            0, RED, RED, BLUE,
            RED, WHITE, BLUE, BLUE};
    /**
     * Figure key used throughout: the CompletionStore entry, the progress file fig/<name>.png and
     * the download name <name>_320.png all derive from it.
     */
    private static final String USER_FIGURE = "099_user__100_test_colBN33";

    /**
     * Null until open runs, which is why tearDown checks it.
     */
    private ActivityController<ColorByNumberActivity> controller;
    private ColorByNumberActivity activity;
    /**
     * Last rendering of the whole window, made by draw and read by cellPixel; it is stale until
     * draw runs again after a tap.
     */
    private Bitmap screen;

    @Before
    public void setUp() {
        // Points AppStorage at the test application before any screen or store is used.
        AppStorage.appContext = context();
    }

    @After
    public void tearDown() {
        // Walks the rest of the lifecycle in order so the activity is destroyed between tests.
        if (controller != null) controller.pause().stop().destroy();
    }

    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private void openPixelFigure() throws Exception {
        // PIXELS is row-major, 4 wide and 2 high, so index 5 (WHITE) is cell (1, 1).
        openPixelFigure(Bitmap.createBitmap(PIXELS, 4, 2, Bitmap.Config.ARGB_8888));
    }

    private void openPixelFigure(Bitmap figure) throws Exception {
        // Svg mode off sends the activity down the pixel path, whose zoom view is the Zoom_view
        // the tests cast to.
        FeatureFlags.setSvgMode(context(), false);
        File user = new File(context().getFilesDir(), "user/test_colBN33");
        // The user folder may not exist yet in a fresh test sandbox.
        user.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(user)) {
            // PNG is lossless, so the decoded figure keeps these exact colours.
            figure.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(-2, USER_FIGURE, user.getAbsolutePath());
    }

    private void open(int imageId, String imageName, String imagePath) throws InterruptedException {
        Intent intent = new Intent(context(), ColorByNumberActivity.class);
        intent.putExtra("imageId", imageId);
        intent.putExtra("imageName", imageName);
        intent.putExtra("imagePath", imagePath);
        // setup() takes the activity through create, start and resume and makes it visible;
        // loading then continues in posted steps that settle drives.
        controller = Robolectric.buildActivity(ColorByNumberActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    /** Draws the screen and lets the posted loading steps (and the worker thread's) run. */
    private void settle() throws InterruptedException {
        // Runs up to 100 rounds: each draws, sleeps 50 ms of real time for the worker thread, then
        // advances the main looper 150 ms.
        for (int i = 0; i < 100; i++) {
            draw();
            Thread.sleep(50);
            idle(150);
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean loading = dialog instanceof ProgressDialog && dialog.isShowing();
            // Done means no ProgressDialog is showing and llBtn holds colour buttons; the earliest
            // exit is the third round (i == 2), so the first two rounds never count as loaded.
            if (i >= 2 && !loading && ((ViewGroup) activity.findViewById(R.id.llBtn)).getChildCount() > 0) {
                // Redraws so screen shows the loaded state.
                draw();
                return;
            }
        }
        fail("the figure did not load");
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due in that window,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void draw() {
        View decor = activity.getWindow().getDecorView();
        // Width 0 means the window was never laid out; it is laid out once at a fixed 480 x 800,
        // and later calls reuse that layout.
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
        }
        // A fresh bitmap each call, so cellPixel always reads the latest drawing.
        screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
    }

    private View zoomView() {
        return activity.findViewById(R.id.zoom_view);
    }

    private String total() {
        return ((TextView) activity.findViewById(R.id.txtTotalCount)).getText().toString();
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 20 ms apart, with no pointer movement in between.
        zoomView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        zoomView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the main-thread work posted by the touch run before the next tap.
        idle(20);
    }

    /** Taps cell (cx, cy) of the pixel figure, shown at the view's width and centred. */
    private void tapCell(int cx, int cy, float fx, float fy) {
        // The figure is 4 cells wide at full view width, so on a 480-wide view a cell is 120; if
        // the view were 700 high, top = (700 - 240) / 2 = 230, and tapCell(1, 0, 0.5f, 0.5f) would
        // tap (180, 290).
        float cell = zoomView().getWidth() / 4f;
        float top = (zoomView().getHeight() - 2 * cell) / 2;
        tap((cx + fx) * cell, top + (cy + fy) * cell);
    }

    /** The screen's pixel near the top-left corner of cell (cx, cy), away from its number. */
    private int cellPixel(int cx, int cy) {
        int[] at = new int[2];
        // The view's offset in the window turns view coordinates into coordinates of the decor
        // bitmap.
        zoomView().getLocationInWindow(at);
        float cell = zoomView().getWidth() / 4f;
        float top = (zoomView().getHeight() - 2 * cell) / 2;
        // Sampling 0.15 of a cell in from the corner keeps clear of the number drawn in the cell.
        return screen.getPixel(at[0] + (int) ((cx + 0.15f) * cell), at[1] + (int) (top + (cy + 0.15f) * cell));
    }

    /**
     * Taps the three red cells, then the three blue ones; the transparent corner and the white
     * cell are never tapped, matching the total of 6.
     */
    private void colourPixelFigure() {
        tapCell(1, 0, 0.5f, 0.5f);
        tapCell(2, 0, 0.5f, 0.5f);
        tapCell(0, 1, 0.5f, 0.5f);
        // Red is done, so blue is selected now.
        tapCell(3, 0, 0.5f, 0.5f);
        tapCell(2, 1, 0.5f, 0.5f);
        tapCell(3, 1, 0.5f, 0.5f);
    }

    private View completionMenu() {
        activity.findViewById(R.id.btnComp).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    @Test
    public void pixelFigureColouredCellByCellIsCompleted() throws Exception {
        openPixelFigure();
        // The transparent and white cells are not counted, so the total is 6.
        assertEquals("0/6(0%)", total());

        colourPixelFigure();

        assertEquals("6/6(100%)", total());
        assertTrue(CompletionStore.loadCompleted().contains(USER_FIGURE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnComp).getVisibility());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Completion vibrates once for 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        // The zoom settles, the fireworks play, then the completion menu opens, even when the
        // collector runs while they play.
        for (int i = 0; i < 20; i++) {
            // 20 rounds of 50 ms give the zoom, fireworks and popup one second of looper time,
            // with a collection forced before each step.
            System.gc();
            idle(50);
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView().findViewById(R.id.btnDownloadPicture) != null);
        // The fireworks view is hidden again once the menu is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_fireworks).getVisibility());
    }

    @Test
    public void wrongColourMarkAndProgressSurvivePauseAndResume() throws Exception {
        openPixelFigure();
        draw();
        // Colour of the still-untouched blue cell, the baseline for telling a wrong-colour mark
        // apart.
        int unfilled = cellPixel(3, 0);
        // Red is selected: two red cells are filled, a blue one gets a red mark.
        tapCell(1, 0, 0.5f, 0.5f);
        tapCell(2, 0, 0.5f, 0.5f);
        tapCell(3, 0, 0.5f, 0.5f);
        draw();
        int mark = cellPixel(3, 0);
        assertEquals(RED, cellPixel(1, 0));
        // The mark differs from both the unfilled look and the correct colour.
        assertNotEquals(unfilled, mark);
        assertNotEquals(BLUE, mark);
        // 2 of 6 is 33.3%, shown as 33.
        assertEquals("2/6(33%)", total());

        controller.pause();
        // Pausing writes the progress image fig/<name>.png under the files directory.
        assertTrue(new File(context().getFilesDir(), "fig/" + USER_FIGURE + ".png").exists());
        controller.resume();
        // Resume reloads the figure, so the test waits for loading again before reading the
        // screen.
        settle();

        assertEquals("2/6(33%)", total());
        assertEquals(RED, cellPixel(1, 0));
        assertEquals(RED, cellPixel(2, 0));
        // The restored mark is the exact same pixel value as before the pause.
        assertEquals(mark, cellPixel(3, 0));
        // The grid is on again, and its toggle says so.
        assertTrue(((ToggleButton) activity.findViewById(R.id.togGridShowHide)).isChecked());
    }

    @Test
    public void completionMenuDownloadWritesThePicture() throws Exception {
        openPixelFigure();
        colourPixelFigure();

        completionMenu().findViewById(R.id.btnDownloadPicture).performClick();

        // The first insert into the content resolver carries the picture's display name, the
        // figure key with _320 and a .png extension.
        assertEquals(USER_FIGURE + "_320.png", shadowOf(activity.getContentResolver())
                .getInsertStatements().get(0).getContentValues().getAsString("_display_name"));
    }

    @Test
    public void resetClearsFinishedFigure() throws Exception {
        openPixelFigure();
        colourPixelFigure();
        // The pause and resume reload the finished figure from storage, so reset is tested on a
        // loaded, completed figure.
        controller.pause();
        controller.resume();
        settle();
        assertEquals("6/6(100%)", total());

        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(completionMenu().findViewById(R.id.btnReset).performLongClick());

        assertFalse(CompletionStore.loadCompleted().contains(USER_FIGURE));
        assertFalse(new File(context().getFilesDir(), "fig/" + USER_FIGURE + ".png").exists());
        assertEquals("0/6(0%)", total());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnComp).getVisibility());
        // The white cell stays filled, and the running count (behind the pen-video frames) is
        // back to it alone.
        Zoom_view zv = (Zoom_view) zoomView();
        // The uncounted white cell stays filled after reset, so filledPixels drops to 1 rather
        // than 0.
        assertTrue(zv.cellFilled[1][1]);
        assertEquals(1, zv.filledPixels);
    }

    @Test
    public void floodFillRunningWhenTheScreenPausesIsSaved() throws Exception {
        // 40 x 40 red cells but one blue: a tap on red floods the red region on the worker.
        Bitmap figure = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        figure.eraseColor(RED);
        figure.setPixel(39, 39, BLUE);
        openPixelFigure(figure);
        Zoom_view zv = (Zoom_view) zoomView();
        tap(zoomView().getWidth() / 2f, zoomView().getHeight() / 2f);
        // Spins for up to 10 s of real time until the middle cell [20][20] is filled, then pauses
        // at once, possibly while the fill is still running.
        long end = System.currentTimeMillis() + 10000;
        while (!zv.cellFilled[20][20] && System.currentTimeMillis() < end) Thread.sleep(1);

        controller.pause();
        controller.resume();
        settle();

        // 1599 / 1600 is 99.94%, shown as 99, so the percentage is cut off, not rounded up.
        assertEquals("1599/1600(99%)", total());
    }

    /** A panel figure of the svg pack: four square cells, red and blue over blue and red. */
    private void openPanelFigure() throws Exception {
        // A 100 x 100 viewBox split into four 50 x 50 squares: red top-left, blue top-right, blue
        // bottom-left, red bottom-right.
        File svg = new File(context().getFilesDir(), "assetpacks/OnDemandPack_svg/svg/z_fig_test.svg");
        svg.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(svg)) {
            out.write(("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 100 100\">"
                    + "<path fill=\"#e53935\" d=\"M0 0H50V50H0Z\"/><path fill=\"#1e88e5\" d=\"M50 0H100V50H50Z\"/>"
                    + "<path fill=\"#1e88e5\" d=\"M0 50H50V100H0Z\"/><path fill=\"#e53935\" d=\"M50 50H100V100H50Z\"/>"
                    + "</svg>").getBytes("UTF-8"));
        }
        FeatureFlags.setSvgMode(context(), true);
        // The figure is named without its .svg extension and passed with an empty path.
        open(-4, "z_fig_test", "");
    }

    @Test
    public void panelFigureFilledToCompletion() throws Exception {
        openPanelFigure();
        assertTrue(zoomView() instanceof Zoom_view_svg);
        // One button per colour of the panel figure.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.llBtn)).getChildCount());
        assertEquals("0/4(0%)", total());

        float w = zoomView().getWidth();
        // The square figure spans the full width and is centred, so the quarter points w / 4 and
        // 3w / 4 are the centres of the four squares.
        float top = (zoomView().getHeight() - w) / 2;
        tap(w / 4, top + w / 4);
        tap(w * 3 / 4, top + w * 3 / 4);
        // Red is done, so blue is selected now.
        tap(w * 3 / 4, top + w / 4);
        tap(w / 4, top + w * 3 / 4);

        assertEquals("4/4(100%)", total());
        // Svg figures are recorded in their own completion list, apart from pixel figures.
        assertTrue(CompletionStore.loadCompletedSvg().contains("z_fig_test"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnComp).getVisibility());
    }

    @Test
    public void panelProgressSurvivesPauseAndResume() throws Exception {
        openPanelFigure();
        float w = zoomView().getWidth();
        float top = (zoomView().getHeight() - w) / 2;
        tap(w / 4, top + w / 4);
        // One of four panels is 25%.
        assertEquals("1/4(25%)", total());

        controller.pause();
        // The worker thread quits before the screen comes back.
        Thread.sleep(200);
        controller.resume();
        settle();

        assertEquals("1/4(25%)", total());
        // Pattern mode is on again, and the toggle says so.
        assertTrue(((ToggleButton) activity.findViewById(R.id.togGridShowHide)).isChecked());
    }
}
