/*
 * Robolectric tests of CameraFolderActivity, which turns a picked or photographed image into a
 * pixel figure with a palette. A start with REQUEST_IMAGE 101 is expected to launch a chooser and
 * one with 100 an image capture; the test then answers that launch with an image of its own. Taps
 * go through click(), and settle() steps the main looper and the live worker loopers until the
 * preview's running flag clears. The window is then drawn at 720x1280 and read back through
 * figurePixel, or the figure is saved with saveAs and loaded from the user folder. The helpers
 * share the controller, activity and preview fields, so pick or takePhoto must run first.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galratix.ColorNo33_roma.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import explain.ExplainDialog;
import imageio.BitmapFileLoader;
import storage.AppStorage;
import testing.FileProviderRoots;

@RunWith(RobolectricTestRunner.class)
public class CameraFolderActivityTest {

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Runs before each test, so every test starts from FileProviderRoots.forget().
        FileProviderRoots.forget();
    }

    /**
     * A colour that cells() never uses, so finding it in a drawing shows it came from the picker
     * or from the single pixel set in pixelSizeAndColourCountChangeThePalette.
     */
    private static final int MAGENTA = Color.rgb(255, 0, 255);
    private ActivityController<CameraFolderActivity> controller;
    private CameraFolderActivity activity;
    /**
     * pick sets the preview, and after takePhoto assertPhotoShownUpright does; settle and draw
     * throw until one of them has.
     */
    private Zoom_preview preview;

    /** Starts the screen as the main screen's folder button does and hands back image as the pick. */
    private void pick(Bitmap image) throws Exception {
        // Extra 101 makes the screen start a chooser, which is asserted next and answered with a
        // file Uri.
        Intent start = new Intent().putExtra("REQUEST_IMAGE", 101);
        activity = (controller = Robolectric.buildActivity(CameraFolderActivity.class, start).setup()).get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the chooser's result with RESULT_OK and the PNG's file Uri as its data, as a
        // picker app would.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        preview = activity.findViewById(R.id.iv);
        // Lays the window out once so the preview has a size before any later draw or touch.
        draw();
    }

    /** Picks image, sets the pixel size and colour count by their buttons and turns to colour mode. */
    private void showColours(Bitmap image, int pixelButton, int colourButton) throws Exception {
        pick(image);
        click(pixelButton);
        click(colourButton);
        // togModeColorMesh flips between mesh and colour mode, so tests that change the size
        // afterwards click it again to get back to mesh first.
        click(R.id.togModeColorMesh);
    }

    /** Lays the window out at 720x1280 and draws the preview, as the screen shows it. */
    private Bitmap draw() {
        // Exact 720x1280 specs give the preview its on-screen size; createBitmap below throws if
        // that size is still 0.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap shot = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shot));
        return shot;
    }

    private void click(View view) throws Exception {
        // Each click is followed by settle() so the preview's background work has finished before
        // the next step.
        view.performClick();
        settle();
    }

    private void click(int id) throws Exception {
        click(activity.findViewById(id));
    }

    /** Lets each live worker looper finish its current task. */
    private static void idleWorkers() {
        // Skips the main looper and any finished thread; idle() runs the tasks already queued on
        // each remaining worker looper.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
    }

    /**
     * Runs the UI thread until the preview is idle. Before each look every live worker looper
     * finishes its current task, so a clean, which clears busy on the worker and then starts a
     * render there, is never seen between the two.
     */
    private void settle() throws Exception {
        // At most 300 rounds of 200 ms, that is 60 seconds of looper time. Each round runs the
        // workers and then the main tasks they posted before checking the flag. A final draw()
        // makes the preview reflect the finished state.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            idleWorkers();
            shadowOf(Looper.getMainLooper()).idle();
            if (!preview.getFlagrunning()) {
                draw();
                return;
            }
        }
        throw new AssertionError("preview still busy");
    }

    /** 16x16 cells of 4x4 pixels in eight colours. */
    private static Bitmap cells() {
        // Colour index is (x/4*3 + y/4*5) % 8. For example, pixel (4, 0) is in cell (1, 0) and
        // gets index 3, yellow; (0, 4) gets 5, black; (4, 4) gets 8 % 8 = 0, red. A step of one
        // cell adds 3 or 5, never a multiple of 8, so neighbouring cells always differ.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.BLACK, Color.WHITE, Color.GRAY};
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                b.setPixel(x, y, colors[(x / 4 * 3 + y / 4 * 5) % 8]);
        return b;
    }

    /**
     * Every distinct pixel value, alpha included, so a transparent pixel counts as its own colour.
     */
    private static HashSet<Integer> colorsOf(Bitmap b) {
        HashSet<Integer> colors = new HashSet<>();
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                colors.add(b.getPixel(x, y));
        return colors;
    }

    private int paletteSize() {
        // One child of llBtn for each palette colour; the tests click these children as the colour
        // buttons.
        return ((LinearLayout) activity.findViewById(R.id.llBtn)).getChildCount();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A view of the popup shown last (PopupDialog's window). */
    private View popupView(int id) {
        // Looks from the newest window root to the oldest, so the most recent popup with this id
        // wins over earlier ones.
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null) return v;
        }
        throw new AssertionError("no popup view " + id);
    }

    /**
     * Depth-first, each view before its children; matches are appended to found, which is
     * returned.
     */
    private static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    /** The colour shown for figure pixel (x, y) of an n x n figure in the preview. */
    private static int figurePixel(Bitmap shot, int n, int x, int y) {
        // Assumes a 720-wide square figure area centred vertically in the shot, and samples the
        // middle of the figure pixel's cell. For n = 64 a cell is 11.25 wide, so figure pixel (25,
        // 25) is read at x = (int)(25.5 * 11.25) = 286.
        float cell = 720f / n;
        return shot.getPixel((int) ((x + 0.5f) * cell), (shot.getHeight() - 720) / 2 + (int) ((y + 0.5f) * cell));
    }

    /** White, a black 10x10 block at 20-29, a red dot at (45, 10) and a blue dot at (10, 45). */
    private static Bitmap blockAndDots() {
        // Each dot is a single pixel, given as a 1x1 rectangle.
        return scene(20, 20, 30, 30, Color.BLACK, 45, 10, 46, 11, Color.RED, 10, 45, 11, 46, Color.BLUE);
    }

    private void assertOnlyTheBlockIsLeft() {
        Bitmap shot = draw();
        // Figure pixels of the 64-pixel figure: both dot positions must now be white and the
        // block's centre still black.
        assertEquals(Color.WHITE, figurePixel(shot, 64, 45, 10));
        assertEquals(Color.WHITE, figurePixel(shot, 64, 10, 45));
        assertEquals(Color.BLACK, figurePixel(shot, 64, 25, 25));
    }

    /** Runs a clean from the manual popups (long-press on Clean) with the given radio buttons, then saves. */
    private Bitmap manualClean(Bitmap image, int entry, int run, int... radios) throws Exception {
        // Always 64 pixels and 8 colours. The long-press on Clean opens the manual popups: entry
        // picks the cleaner, the radios set its options and run starts it. The result is then
        // saved as "clean".
        showColours(image, R.id.btn_pixel064, R.id.btn_color008);
        activity.findViewById(R.id.btn_clean).performLongClick();
        click(popupView(entry));
        for (int radio : radios) popupView(radio).performClick();
        click(popupView(run));
        saveAs("clean");
        // saveAs stores the figure under user/ with the _colBN33 suffix added to the given name.
        return BitmapFileLoader.load(AppStorage.getRootPath() + "user/clean_colBN33");
    }

    /** Checks the colours at (x, y, colour) triples. */
    private static void assertPixels(Bitmap b, int... xyColor) {
        // Reads (x, y, colour) in threes; the failure message names the coordinate that differs.
        for (int i = 0; i < xyColor.length; i += 3)
            assertEquals("(" + xyColor[i] + ", " + xyColor[i + 1] + ")", xyColor[i + 2], b.getPixel(xyColor[i], xyColor[i + 1]));
    }

    /** A white 64x64 image with rectangles given as (left, top, right, bottom, colour). */
    private static Bitmap scene(int... rects) {
        // Rectangles are painted in order, so later ones cover earlier ones.
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int i = 0; i < rects.length; i += 5) fill(image, rects[i], rects[i + 1], rects[i + 2], rects[i + 3], rects[i + 4]);
        return image;
    }

    private static void fill(Bitmap image, int left, int top, int right, int bottom, int color) {
        // Half-open ranges: right and bottom are not painted, so (20, 20, 30, 30) fills a 10x10
        // block.
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++) image.setPixel(x, y, color);
    }

    private void saveAs(String name) throws Exception {
        // OK opens the name dialog.
        click(R.id.btn_ok);
        // the name dialog; the preview's progress dialogs are among the shown ones too
        AlertDialog dialog = null;
        // Keeps the last AlertDialog among all shown dialogs. If there is none, dialog stays null
        // and the next line throws.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof AlertDialog) dialog = (AlertDialog) shown;
        // The name goes into the first EditText in the dialog's view tree.
        find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the main looper is run after confirming; the worker loopers are not stepped here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedImageShowsPixelatedQuantisedPreview() throws Exception {
        pick(cells());
        click(R.id.btn_pixel016);
        Bitmap shot = draw();
        // The +1 moves past the row where the figure area starts, and each of the 16 cells is 45
        // pixels wide. For cx = 1 the middle sample is at x = 67, with (47, ...) and (87, ...)
        // near the cell's corners; all three must match.
        int top = (shot.getHeight() - 720) / 2 + 1, cell = 720 / 16;
        // mesh mode: the default three grey levels at most, one per block of a figure pixel
        HashSet<Integer> greys = new HashSet<>();
        for (int cx = 0; cx < 16; cx++)
            for (int cy = 0; cy < 16; cy++) {
                int x = cx * cell, y = top + cy * cell, c = shot.getPixel(x + cell / 2, y + cell / 2);
                assertEquals(c, shot.getPixel(x + 2, y + 2));
                assertEquals(c, shot.getPixel(x + cell - 3, y + cell - 3));
                assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
                greys.add(c);
            }
        // Mesh mode must produce two or three distinct greys across the 256 cells.
        assertTrue(greys.toString(), greys.size() >= 2 && greys.size() <= 3);
    }

    /** Starts the screen in camera mode and lets the camera app store its photo; returns the capture's Intent. */
    private Intent takePhoto(File dcim) throws Exception {
        dcim.mkdirs();
        // on a device DCIM lies in external storage; Robolectric keeps the two apart
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        // Extra 100 makes the screen start an image capture with an EXTRA_OUTPUT Uri, which the
        // test writes to as a camera app would.
        Intent start = new Intent().putExtra("REQUEST_IMAGE", 100);
        activity = (controller = Robolectric.buildActivity(CameraFolderActivity.class, start).setup()).get();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app: top half red, bottom half blue, stored turned with its EXIF orientation
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        for (int y = 32; y < 64; y++) for (int x = 0; x < 64; x++) photo.setPixel(x, y, Color.BLUE);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The test expects the output file to sit in dcim under the Uri's last path segment.
        File file = new File(dcim, output.getLastPathSegment());
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation tag is written after the JPEG itself, so only the tag tells the screen
        // to turn the picture.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return capture;
    }

    /** The camera's photo (top red, bottom blue, stored turned a quarter) is shown upright. */
    private void assertPhotoShownUpright() {
        preview = activity.findViewById(R.id.iv);
        Bitmap shot = draw();
        // Turned a quarter clockwise, the red top goes to the right and the blue bottom to the
        // left; the loose 200 and 60 bounds allow for JPEG colour bleed 150 pixels from the
        // centre.
        int cx = shot.getWidth() / 2, cy = shot.getHeight() / 2;
        assertTrue(Color.blue(shot.getPixel(cx - 150, cy)) > 200 && Color.red(shot.getPixel(cx - 150, cy)) < 60);
        assertTrue(Color.red(shot.getPixel(cx + 150, cy)) > 200 && Color.blue(shot.getPixel(cx + 150, cy)) < 60);
    }

    @Test
    public void cameraPhotoIsLoadedUprightFromTheFileItWasGivenAndScanned() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        Intent capture = takePhoto(dcim);
        // The result carries no data, so the photo can only come from the file named in
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertPhotoShownUpright();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // That one file, and nothing else, must have been passed to the media scanner.
        assertEquals(Collections.singleton(new File(dcim, output.getLastPathSegment()).getPath()),
                ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void cameraPhotoIsLoadedWhenTheScreenWasRecreatedWhileTheCameraWasOpen() throws Exception {
        Intent capture = takePhoto(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        Bundle state = new Bundle();
        // The screen is torn down with its state saved, then rebuilt with the same intent from
        // that state.
        controller.pause().stop().saveInstanceState(state).destroy();
        activity = (controller = Robolectric.buildActivity(CameraFolderActivity.class, activity.getIntent()).setup(state)).get();
        // The restored screen must not start a second capture, and the first capture's result must
        // still reach it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertPhotoShownUpright();
    }

    @Test
    public void pixelSizeAndColourCountChangeThePalette() throws Exception {
        Bitmap image = cells();
        // At 64 pixels with 100 colours the single magenta pixel adds a ninth palette colour; at
        // 16 pixels it is gone from both the palette and the drawing.
        image.setPixel(3, 3, MAGENTA);
        pick(image);
        click(R.id.btn_pixel064);
        click(R.id.btn_color100);
        click(R.id.togModeColorMesh);
        assertEquals(9, paletteSize());
        click(R.id.togModeColorMesh);
        click(R.id.btn_pixel016);
        click(R.id.togModeColorMesh);
        assertEquals(8, paletteSize());
        assertFalse(colorsOf(draw()).contains(MAGENTA));
        click(R.id.togModeColorMesh);
        click(R.id.btn_color004);
        click(R.id.togModeColorMesh);
        // With 4 colours the palette has 4 buttons, and the count label is formatted with 4.
        assertEquals(4, paletteSize());
        assertEquals(activity.getString(R.string.view_button_count, 4), text(R.id.txtButtonCount));
    }

    @Test
    public void undoAndRedoRestoreThePickedColour() throws Exception {
        showColours(cells(), R.id.btn_pixel016, R.id.btn_color008);
        ((LinearLayout) activity.findViewById(R.id.llBtn)).getChildAt(0).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> bars = find(picker.getWindow().getDecorView(), SeekBar.class, new ArrayList<>());
        bars.get(0).setProgress(255);
        bars.get(1).setProgress(0);
        bars.get(2).setProgress(255);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(colorsOf(draw()).contains(MAGENTA));
        // After the change the history label is formatted with (2, 2), after undo with (1, 2), and
        // redo brings the magenta back.
        assertEquals(activity.getString(R.string.view_history_count, 2, 2), text(R.id.txtHistoryCount));

        click(R.id.btn_undo);
        assertFalse(colorsOf(draw()).contains(MAGENTA));
        assertEquals(activity.getString(R.string.view_history_count, 1, 2), text(R.id.txtHistoryCount));
        click(R.id.btn_redo);
        assertTrue(colorsOf(draw()).contains(MAGENTA));
        // Reset removes the magenta and shows the view_reset toast.
        click(R.id.btn_reset);
        assertFalse(colorsOf(draw()).contains(MAGENTA));
        assertEquals(activity.getString(R.string.view_reset), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void okWithANameSavesTheFigureAtTheChosenSize() throws Exception {
        pick(cells());
        click(R.id.btn_pixel032);
        click(R.id.togModeColorMesh);
        saveAs("cells");
        // The name dialog stores the figure as user/cells_colBN33, 32x32 like the chosen size, and
        // the screen finishes once it is saved.
        Bitmap saved = BitmapFileLoader.load(AppStorage.getRootPath() + "user/cells_colBN33");
        assertNotNull(saved);
        assertEquals(32, saved.getWidth());
        assertEquals(32, saved.getHeight());
        assertTrue(colorsOf(saved).size() <= 3);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okWithAnEmptyNameSavesNothing() throws Exception {
        pick(cells());
        click(R.id.btn_pixel032);
        saveAs("");
        // list() returns null when the user folder was never created; that counts as nothing
        // saved, and the screen stays open.
        String[] saved = new File(AppStorage.getRootPath() + "user").list();
        assertEquals(0, saved == null ? 0 : saved.length);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dotsPopupRemovesDotsUpToTheChosenSize() throws Exception {
        // a block, then dots of 1, 3 and 4 pixels
        Bitmap saved = manualClean(scene(20, 20, 30, 30, Color.BLACK, 45, 10, 46, 11, Color.BLACK, 10, 45, 11, 48, Color.BLACK,
                45, 45, 47, 47, Color.BLACK), R.id.btnPopupCleanerWithoutOutline, R.id.btnRemoveDots, R.id.rad_05remove_dots_3);
        // With the size-3 option, the 1-pixel dot at (45, 10) and the 3-pixel dot at (10, 45-47)
        // become white, while the 4-pixel dot at (45, 45) and the block stay black.
        assertPixels(saved, 45, 10, Color.WHITE, 10, 46, Color.WHITE, 45, 45, Color.BLACK, 25, 25, Color.BLACK);
    }

    @Test
    public void holesPopupFillsHolesUpToTheChosenSize() throws Exception {
        // a block with holes of 1 and 4 pixels
        Bitmap saved = manualClean(scene(10, 10, 40, 40, Color.BLACK, 20, 20, 21, 21, Color.WHITE, 30, 30, 32, 32, Color.WHITE),
                R.id.btnPopupCleanerWithoutOutline, R.id.btnRemoveHoles, R.id.rad_06remove_holes_3);
        // The 1-pixel hole at (20, 20) is filled black, the 2x2 hole at (30, 30) stays white, and
        // so does the area outside the block.
        assertPixels(saved, 20, 20, Color.BLACK, 30, 30, Color.WHITE, 50, 50, Color.WHITE);
    }

    @Test
    public void denoisePopupRecoloursLumpsSmallerThanTheChosenSize() throws Exception {
        // a block, then lumps of 2 and 9 pixels
        Bitmap saved = manualClean(scene(20, 20, 30, 30, Color.BLACK, 45, 10, 47, 11, Color.RED, 10, 45, 13, 48, Color.RED),
                R.id.btnPopupCleanerWithOutline, R.id.btnDenoise, R.id.rad_04small_noise_size_3);
        // The 2-pixel lump at (45, 10) becomes white, while the 3x3 lump at (10-12, 45-47) stays
        // red.
        assertPixels(saved, 45, 10, Color.WHITE, 11, 46, Color.RED, 25, 25, Color.BLACK);
    }

    @Test
    public void draggingThePhotoMovesTheCrop() throws Exception {
        // A 128x64 image, left half red and right half blue; only a square part of it is shown as
        // the figure.
        Bitmap image = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
        fill(image, 0, 0, 64, 64, Color.RED);
        fill(image, 64, 0, 128, 64, Color.BLUE);
        pick(image);
        click(R.id.btn_pixel016);
        click(R.id.togModeColorMesh);
        Bitmap before = draw();
        // Back in mesh mode for the drag; draw() after each event keeps the view laid out as it
        // would be on screen.
        click(R.id.togModeColorMesh);
        // a drag of 600 of the 720 pixels of the guide to the left: the crop moves to the right
        long t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 700, 400, 0));
        draw();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        draw();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        draw();
        // Size and colour mode are chosen again, so the after shot is a fresh colour-mode figure
        // of the moved crop.
        click(R.id.btn_pixel016);
        click(R.id.togModeColorMesh);
        Bitmap after = draw();
        // Before the drag figure pixel 13 of row 8 is red. Afterwards pixel 2 is still red and
        // pixel 13 is blue, so the crop now reaches into the blue half.
        assertEquals(Color.RED, figurePixel(before, 16, 13, 8));
        assertEquals(Color.RED, figurePixel(after, 16, 2, 8));
        assertEquals(Color.BLUE, figurePixel(after, 16, 13, 8));
    }

    @Test
    public void helpShowsTheExplanationOfTheCurrentMode() throws Exception {
        pick(cells());
        click(R.id.btnHatena);
        // The help dialog is looked up by the empty tag; in the starting mode it holds the three
        // create images, and in colour mode four images.
        ExplainDialog help = (ExplainDialog) activity.getSupportFragmentManager().findFragmentByTag("");
        assertEquals(Arrays.asList(R.drawable.explain004_create1, R.drawable.explain004_create2, R.drawable.explain004_create3),
                help.getArguments().getIntegerArrayList("imageIdArray"));
        // getExplainDialog returns the same instance as the fragment manager.
        assertEquals(help, activity.getExplainDialog());
        help.dismiss();
        click(R.id.btn_pixel016);
        click(R.id.togModeColorMesh);
        click(R.id.btnHatena);
        assertEquals(4, activity.getExplainDialog().getArguments().getIntegerArrayList("imageIdArray").size());
    }

    @Test
    public void rotateTurnsThePhotoAQuarterClockwise() throws Exception {
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++) image.setPixel(x, y, x < 32 ? Color.RED : Color.BLUE);
        pick(image);
        click(R.id.btn_rotate);
        click(R.id.btn_pixel016);
        click(R.id.togModeColorMesh);
        Bitmap shot = draw();
        // At 16 pixels, row 2 must be red and row 13 blue in column 8.
        assertEquals(Color.RED, figurePixel(shot, 16, 8, 2));
        assertEquals(Color.BLUE, figurePixel(shot, 16, 8, 13));
    }

    @Test
    public void outlineAndBackgroundToggles() throws Exception {
        // A red 32x32 square on white, at 64 pixels and 8 colours.
        showColours(scene(16, 16, 48, 48, Color.RED), R.id.btn_pixel064, R.id.btn_color008);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tog_outline).getVisibility());
        click(R.id.tog_outline);
        Bitmap shot = draw();
        // With the outline on, the square's left edge at x = 16 turns black while its inside stays
        // red and the background white; the background toggle then makes (5, 5) transparent and
        // keeps the outline.
        assertEquals(Color.BLACK, figurePixel(shot, 64, 16, 30));
        assertEquals(Color.RED, figurePixel(shot, 64, 30, 30));
        assertEquals(Color.WHITE, figurePixel(shot, 64, 5, 5));
        click(R.id.tog_backgroud);
        shot = draw();
        assertEquals(0, Color.alpha(figurePixel(shot, 64, 5, 5)));
        assertEquals(Color.BLACK, figurePixel(shot, 64, 16, 30));
    }

    @Test
    public void paletteLongPressMergesOrMakesAColourTransparent() throws Exception {
        showColours(cells(), R.id.btn_pixel016, R.id.btn_color008);
        assertEquals(8, paletteSize());
        LinearLayout buttons = activity.findViewById(R.id.llBtn);
        buttons.getChildAt(0).performLongClick();
        // Removing a colour drops the palette from 8 to 7 buttons and shows the view_removed
        // toast.
        click(popupView(R.id.btnRemove));
        assertEquals(7, paletteSize());
        assertEquals(activity.getString(R.string.view_removed), ShadowToast.getTextOfLatestToast());

        int first = figurePixel(draw(), 16, 0, 0);
        buttons.getChildAt(0).performLongClick();
        click(popupView(R.id.btnTransparent));
        assertEquals(0, Color.alpha(figurePixel(draw(), 16, 0, 0)));
        // The pixel was opaque before, so its zero alpha comes from the transparent action.
        assertTrue(Color.alpha(first) == 255);
    }

    @Test
    public void automaticCleanRemovesSinglePixelDotsOfEveryColour() throws Exception {
        showColours(blockAndDots(), R.id.btn_pixel064, R.id.btn_color008);
        // A plain click on Clean, then the without-outline button, runs the automatic clean.
        activity.findViewById(R.id.btn_clean).performClick();
        click(popupView(R.id.btnPopupCleanerWithoutOutline));
        assertOnlyTheBlockIsLeft();
    }

    @Test
    public void dotsOfColoursChosenInTheMultiColourDialogAreRemoved() throws Exception {
        showColours(blockAndDots(), R.id.btn_pixel064, R.id.btn_color008);
        activity.findViewById(R.id.btn_clean).performLongClick();
        click(popupView(R.id.btnPopupCleanerWithoutOutline));
        // The radio is chosen first; its long-press then opens the colour chooser.
        View lastClicked = popupView(R.id.rad_05remove_dots_color_last_clicked_button);
        lastClicked.performClick();
        lastClicked.performLongClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = chooser.getListView();
        assertEquals(4, list.getAdapter().getCount());   // white, red, black, blue in order of appearance
        for (int position : new int[]{1, 3})
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK the radio's label shows the checked text, and removing dots clears both
        // coloured dots.
        assertEquals(activity.getString(R.string.alertDialog_common_checked),
                ((TextView) popupView(R.id.txt_05remove_dots_color_last_clicked_button)).getText().toString());
        click(popupView(R.id.btnRemoveDots));
        assertOnlyTheBlockIsLeft();
    }

    /**
     * Live threads of the loopers named "other".
     */
    private static List<Thread> workerThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().equals("other") && looper.getThread().isAlive()) threads.add(looper.getThread());
        return threads;
    }

    @Test
    public void pausingEndsTheWorkersAndResumingStartsThemAgain() throws Exception {
        // Threads from before pick are left out, so exactly the two that pick started are counted.
        // After pause each must end within ten seconds, and after resume the screen still works,
        // with 3 palette buttons at 16 pixels when no colour count is chosen.
        List<Thread> earlier = workerThreads(), workers = new ArrayList<>();
        pick(cells());
        for (Thread thread : workerThreads()) if (!earlier.contains(thread)) workers.add(thread);
        assertEquals(2, workers.size());   // the preview's and the mask's
        controller.pause();
        for (Thread worker : workers) {
            worker.join(10000);
            assertFalse(worker.isAlive());
        }
        controller.resume();
        click(R.id.btn_pixel016);
        click(R.id.togModeColorMesh);
        assertEquals(3, paletteSize());
    }

    @Test
    public void touchWhileTheCleanIsBeingShownKeepsTheClean() throws Exception {
        // No settle after the click: 100 ms on the main looper and one pass over the workers leave
        // the clean finished but the render that shows it still queued, so the preview is still
        // busy.
        showColours(blockAndDots(), R.id.btn_pixel064, R.id.btn_color008);
        activity.findViewById(R.id.btn_clean).performClick();
        popupView(R.id.btnPopupCleanerWithoutOutline).performClick();
        // the clean runs on the worker, which then queues the render that shows it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        idleWorkers();
        assertTrue(preview.getFlagrunning());
        long t = SystemClock.uptimeMillis();
        // A touch arrives in that gap; once everything settles, the clean must still be visible.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 360, 600, 0));
        settle();
        assertOnlyTheBlockIsLeft();
    }

    /** Taps the mask view at its centre. */
    private void tapMask(Zoom_view_mask mask) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same time and spot, a tap on the middle cell.
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mask.getWidth() / 2f, mask.getHeight() / 2f, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, mask.getWidth() / 2f, mask.getHeight() / 2f, 0));
        settle();
    }

    private static int marked(Zoom_view_mask mask) {
        // Counts the true cells of the mask's grid.
        int n = 0;
        for (boolean[] column : mask.getArrIsColored())
            for (boolean cell : column) if (cell) n++;
        return n;
    }

    @Test
    public void maskTapsMarkAndEraseACellAndInkStopsAtAMarkedCell() throws Exception {
        pick(cells());
        click(R.id.btn_pixel016);
        // the mask view gets the figure as the mesh/mask toggle hands it over
        Zoom_view_mask mask = activity.findViewById(R.id.ivMask);
        // The figure is handed to the mask by hand. The mask is drawn before and after settle so
        // that, once the loopers are idle, it has drawn with that figure.
        mask.setBmpArt_org(preview.getBmpArt());
        Bitmap shot = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        mask.draw(new Canvas(shot));
        settle();
        mask.draw(new Canvas(shot));
        tapMask(mask);
        // One tap marks one cell, the eraser clears it, and the pen marks it again. An ink tap on
        // that marked cell still leaves exactly one cell marked.
        assertEquals(1, marked(mask));
        click(R.id.btnMaskEraser);
        tapMask(mask);
        assertEquals(0, marked(mask));
        click(R.id.btnMaskPen);
        tapMask(mask);
        click(R.id.btnMaskInk);
        tapMask(mask);
        assertEquals(1, marked(mask));
    }
}
