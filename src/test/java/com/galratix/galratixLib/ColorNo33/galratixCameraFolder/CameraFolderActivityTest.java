package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import explain.ExplainDialog;
import imageio.BitmapFileLoader;
import storage.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class CameraFolderActivityTest {

    private static final int MAGENTA = Color.rgb(255, 0, 255);
    private CameraFolderActivity activity;
    private Zoom_preview preview;

    /** Starts the screen as the main screen's folder button does and hands back image as the pick. */
    private void pick(Bitmap image) throws Exception {
        Intent start = new Intent().putExtra("REQUEST_IMAGE", 101);
        activity = Robolectric.buildActivity(CameraFolderActivity.class, start).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        preview = activity.findViewById(R.id.iv);
        draw();
    }

    /** Picks image, sets the pixel size and colour count by their buttons and turns to colour mode. */
    private void showColours(Bitmap image, int pixelButton, int colourButton) throws Exception {
        pick(image);
        click(pixelButton);
        click(colourButton);
        click(R.id.togModeColorMesh);
    }

    /** Lays the window out at 720x1280 and draws the preview, as the screen shows it. */
    private Bitmap draw() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap shot = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shot));
        return shot;
    }

    private void click(View view) throws Exception {
        view.performClick();
        settle();
    }

    private void click(int id) throws Exception {
        click(activity.findViewById(id));
    }

    /** Runs the UI thread until the preview's worker has finished. */
    private void settle() throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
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
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.BLACK, Color.WHITE, Color.GRAY};
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                b.setPixel(x, y, colors[(x / 4 * 3 + y / 4 * 5) % 8]);
        return b;
    }

    private static HashSet<Integer> colorsOf(Bitmap b) {
        HashSet<Integer> colors = new HashSet<>();
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                colors.add(b.getPixel(x, y));
        return colors;
    }

    private int paletteSize() {
        return ((LinearLayout) activity.findViewById(R.id.llBtn)).getChildCount();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A view of the popup shown last (PopupDialog's window). */
    private View popupView(int id) {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null) return v;
        }
        throw new AssertionError("no popup view " + id);
    }

    private static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    /** The colour shown for figure pixel (x, y) of an n x n figure in the preview. */
    private static int figurePixel(Bitmap shot, int n, int x, int y) {
        float cell = 720f / n;
        return shot.getPixel((int) ((x + 0.5f) * cell), (shot.getHeight() - 720) / 2 + (int) ((y + 0.5f) * cell));
    }

    /** White, a black 10x10 block at 20-29, a red dot at (45, 10) and a blue dot at (10, 45). */
    private static Bitmap blockAndDots() {
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int x = 20; x < 30; x++)
            for (int y = 20; y < 30; y++) image.setPixel(x, y, Color.BLACK);
        image.setPixel(45, 10, Color.RED);
        image.setPixel(10, 45, Color.BLUE);
        return image;
    }

    private void assertOnlyTheBlockIsLeft() {
        Bitmap shot = draw();
        assertEquals(Color.WHITE, figurePixel(shot, 64, 45, 10));
        assertEquals(Color.WHITE, figurePixel(shot, 64, 10, 45));
        assertEquals(Color.BLACK, figurePixel(shot, 64, 25, 25));
    }

    private void saveAs(String name) throws Exception {
        click(R.id.btn_ok);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedImageShowsPixelatedQuantisedPreview() throws Exception {
        pick(cells());
        click(R.id.btn_pixel016);
        Bitmap shot = draw();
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
        assertTrue(greys.toString(), greys.size() >= 2 && greys.size() <= 3);
    }

    @Test
    public void cameraPhotoIsLoadedUprightFromTheFileItWasGiven() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // on a device DCIM lies in external storage; Robolectric keeps the two apart
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        Intent start = new Intent().putExtra("REQUEST_IMAGE", 100);
        activity = Robolectric.buildActivity(CameraFolderActivity.class, start).setup().get();
        preview = activity.findViewById(R.id.iv);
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
        File file = new File(dcim, output.getLastPathSegment());
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        Bitmap shot = draw();
        int cx = shot.getWidth() / 2, cy = shot.getHeight() / 2;
        assertTrue(Color.blue(shot.getPixel(cx - 150, cy)) > 200 && Color.red(shot.getPixel(cx - 150, cy)) < 60);
        assertTrue(Color.red(shot.getPixel(cx + 150, cy)) > 200 && Color.blue(shot.getPixel(cx + 150, cy)) < 60);
    }

    @Test
    public void pixelSizeAndColourCountChangeThePalette() throws Exception {
        Bitmap image = cells();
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
        assertEquals(activity.getString(R.string.view_history_count, 2, 2), text(R.id.txtHistoryCount));

        click(R.id.btn_undo);
        assertFalse(colorsOf(draw()).contains(MAGENTA));
        assertEquals(activity.getString(R.string.view_history_count, 1, 2), text(R.id.txtHistoryCount));
        click(R.id.btn_redo);
        assertTrue(colorsOf(draw()).contains(MAGENTA));
    }

    @Test
    public void okWithANameSavesTheFigureAtTheChosenSize() throws Exception {
        pick(cells());
        click(R.id.btn_pixel032);
        click(R.id.togModeColorMesh);
        saveAs("cells");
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
        String[] saved = new File(AppStorage.getRootPath() + "user").list();
        assertEquals(0, saved == null ? 0 : saved.length);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cleanRemovesDotsUpToTheChosenSize() throws Exception {
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int x = 20; x < 30; x++)
            for (int y = 20; y < 30; y++) image.setPixel(x, y, Color.BLACK);
        image.setPixel(45, 10, Color.BLACK);                      // a dot of 1
        for (int y = 45; y < 48; y++) image.setPixel(10, y, Color.BLACK);   // a dot of 3
        for (int x = 45; x < 47; x++)
            for (int y = 45; y < 47; y++) image.setPixel(x, y, Color.BLACK); // a dot of 4
        pick(image);
        click(R.id.btn_pixel064);
        click(R.id.togModeColorMesh);
        activity.findViewById(R.id.btn_clean).performLongClick();
        click(popupView(R.id.btnPopupCleanerWithoutOutline));
        popupView(R.id.rad_05remove_dots_3).performClick();
        click(popupView(R.id.btnRemoveDots));
        saveAs("clean");

        Bitmap saved = BitmapFileLoader.load(AppStorage.getRootPath() + "user/clean_colBN33");
        assertEquals(Color.WHITE, saved.getPixel(45, 10));
        assertEquals(Color.WHITE, saved.getPixel(10, 46));
        assertEquals(Color.BLACK, saved.getPixel(45, 45));
        assertEquals(Color.BLACK, saved.getPixel(25, 25));
    }

    @Test
    public void helpShowsTheExplanationOfTheCurrentMode() throws Exception {
        pick(cells());
        click(R.id.btnHatena);
        ExplainDialog help = (ExplainDialog) activity.getSupportFragmentManager().findFragmentByTag("");
        assertEquals(Arrays.asList(R.drawable.explain004_create1, R.drawable.explain004_create2, R.drawable.explain004_create3),
                help.getArguments().getIntegerArrayList("imageIdArray"));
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
        assertEquals(Color.RED, figurePixel(shot, 16, 8, 2));
        assertEquals(Color.BLUE, figurePixel(shot, 16, 8, 13));
    }

    @Test
    public void outlineAndBackgroundToggles() throws Exception {
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int x = 16; x < 48; x++)
            for (int y = 16; y < 48; y++) image.setPixel(x, y, Color.RED);
        showColours(image, R.id.btn_pixel064, R.id.btn_color008);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tog_outline).getVisibility());
        click(R.id.tog_outline);
        Bitmap shot = draw();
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
        click(popupView(R.id.btnRemove));
        assertEquals(7, paletteSize());
        assertEquals(activity.getString(R.string.view_removed), ShadowToast.getTextOfLatestToast());

        int first = figurePixel(draw(), 16, 0, 0);
        buttons.getChildAt(0).performLongClick();
        click(popupView(R.id.btnTransparent));
        assertEquals(0, Color.alpha(figurePixel(draw(), 16, 0, 0)));
        assertTrue(Color.alpha(first) == 255);
    }

    @Test
    public void automaticCleanRemovesSinglePixelDotsOfEveryColour() throws Exception {
        showColours(blockAndDots(), R.id.btn_pixel064, R.id.btn_color008);
        activity.findViewById(R.id.btn_clean).performClick();
        click(popupView(R.id.btnPopupCleanerWithoutOutline));
        assertOnlyTheBlockIsLeft();
    }

    @Test
    public void dotsOfColoursChosenInTheMultiColourDialogAreRemoved() throws Exception {
        showColours(blockAndDots(), R.id.btn_pixel064, R.id.btn_color008);
        activity.findViewById(R.id.btn_clean).performLongClick();
        click(popupView(R.id.btnPopupCleanerWithoutOutline));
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
        assertEquals(activity.getString(R.string.alertDialog_common_checked),
                ((TextView) popupView(R.id.txt_05remove_dots_color_last_clicked_button)).getText().toString());
        click(popupView(R.id.btnRemoveDots));
        assertOnlyTheBlockIsLeft();
    }
}
