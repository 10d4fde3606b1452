/*
 * Robolectric tests of PenVideoMaker. They cover saving bitonal colouring frames and building its
 * video dialog over a bare activity. They also cover encoding MP4 files under share/ and the
 * preview bitmap, whose colour, pen, grey and frame choices are kept as flags. AsyncTasks run
 * inline, so one idle after a click lets the encoding finish. The frame counts of the produced
 * files come from the external ffprobe program, so the tests that read them need it on the path.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.galratix.ColorNo33_roma.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import popup.PopupDialog;
import storage.AppStorage;
import testing.FileProviderRoots;

@RunWith(RobolectricTestRunner.class)
public class PenVideoMakerTest {
    private AppCompatActivity activity;
    /**
     * The dialog from the latest openDialog call; tests read whether its popup is showing.
     */
    private PopupDialog popup;
    /**
     * The grey base passed to the dialog, kept so that a test can recycle it before clicking.
     */
    private Bitmap base;

    @Before
    public void setUp() throws Exception {
        FileProviderRoots.forget();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The content is a lone RelativeLayout carrying the rlRoot id.
        RelativeLayout root = new RelativeLayout(activity);
        root.setId(R.id.rlRoot);
        activity.setContentView(root);
    }

    /** A square figure: grey base, one colour a cell, its outline. */
    private View openDialog(String name, int size, int[] timedPixels){
        Bitmap gray = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // This grey, 0xFF888888, is what the preview shows where nothing is coloured.
        gray.eraseColor(0xFF888888);
        base = gray;
        Bitmap outline = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Every cell is red; the outline bitmap is left fully transparent.
        int[][] colors = new int[size][size];
        for(int[] column : colors){java.util.Arrays.fill(column, Color.RED);}
        // onPreviewReleased is overridden to do nothing.
        PenVideoMaker maker = new PenVideoMaker(){
            @Override
            public void onPreviewReleased(){
            }
        };
        // A null pixel array picks the plain dialog; otherwise the timed dialog gets the pixels
        // and an empty list.
        popup = timedPixels == null ? maker.createVideoDialog(activity, gray, colors, outline, name)
                : maker.createTimedVideoDialog(activity, gray, colors, outline, name, timedPixels, new ArrayList());
        shadowOf(Looper.getMainLooper()).idle();
        return popup.getPopup().getContentView();
    }

    private static int previewPixel(View ui, int x, int y){
        // Reads the preview ImageView's bitmap; the cast fails if its drawable is not a
        // BitmapDrawable.
        return ((BitmapDrawable)((ImageView)ui.findViewById(R.id.ivPreview)).getDrawable()).getBitmap().getPixel(x, y);
    }

    private static String ffprobeFrames(File mp4) throws Exception{
        // Asks ffprobe to decode the first video stream and print only the number of frames it
        // read.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", mp4.getPath()).start();
        // The first output line as text, or null if ffprobe printed nothing.
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        p.waitFor();
        return out;
    }

    @Test
    public void bitonalFramesOfAFinishedFigureBecomeAnMp4WithOneVideoFrameEach() throws Exception{
        // three colouring steps of a 12x12 figure, saved as the colouring view saves them
        boolean[][] filled = new boolean[12][12];
        Bitmap gray = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        // Step s fills rows (s-1)*4 through s*4-1 across all 12 columns: rows 0-3, then 4-7, then
        // 8-11, so after step 3 all 144 cells are filled.
        for(int step = 1; step <= 3; step++){
            for(int x = 0; x < 12; x++){
                for(int y = (step - 1) * 4; y < step * 4; y++){filled[x][y] = true;}
            }
            // Each step saves a numbered frame 001 to 003 with the flag true, and overwrites the
            // "last" frame with the flag false.
            PenVideoMaker.saveBitonalFrame("fig", String.format("%03d", step), gray, filled, true, activity);
            PenVideoMaker.saveBitonalFrame("fig", "last", gray, filled, false, activity);
        }
        assertEquals(4, PenVideoMaker.countFrames("fig.png", activity));

        View ui = openDialog("fig", 12, null);
        // The result rows stay hidden until a video exists.
        assertEquals(View.GONE, ui.findViewById(R.id.ll1).getVisibility());
        ui.findViewById(R.id.btnMakeVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // frame 0, one a step, the full figure, the logo frame held for ten frames
        File mp4 = new File(AppStorage.getRootPath() + "share/fig.mp4");
        assertTrue(mp4.exists());
        // 15 = 1 start frame + 3 step frames + 1 full figure + 10 logo frames.
        assertEquals("15", ffprobeFrames(mp4));
        assertEquals(View.VISIBLE, ui.findViewById(R.id.ll1).getVisibility());
        assertEquals(View.VISIBLE, ui.findViewById(R.id.ll2).getVisibility());

        // check: the video in a dialog whose share button sends it
        ui.findViewById(R.id.btnCheck).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the check closes the popup; the video dialog is the DialogFragment found under
        // its simple class name as tag.
        assertFalse(popup.getPopup().isShowing());
        AlertDialog check = (AlertDialog)((DialogFragment)activity.getSupportFragmentManager()
                .findFragmentByTag(DialogFragment.class.getSimpleName())).getDialog();
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // read() returning at least 0 shows the shared URI opens and holds at least one byte.
        assertTrue(activity.getContentResolver().openInputStream((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).read() >= 0);
    }

    @Test
    public void aLoneStrokeFrameOrABlankOneStillMakesTheVideo() throws Exception{
        Bitmap gray = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        boolean[][] filled = new boolean[12][12];
        // "blank" gets an empty frame 001 and a frame 002 with one cell, while "alone" gets only
        // the one-cell frame 001.
        PenVideoMaker.saveBitonalFrame("blank", "001", gray, filled, true, activity);
        filled[3][4] = true;
        PenVideoMaker.saveBitonalFrame("blank", "002", gray, filled, true, activity);
        PenVideoMaker.saveBitonalFrame("alone", "001", gray, filled, true, activity);

        for(String name : new String[]{"alone", "blank"}){
            openDialog(name, 12, null).findViewById(R.id.btnMakeVideo).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fits the count in the first test: alone has 1 + 1 + 1 + 10 = 13 frames, and blank's
        // extra step gives 14.
        assertEquals("13", ffprobeFrames(new File(AppStorage.getRootPath() + "share/alone.mp4")));
        assertEquals("14", ffprobeFrames(new File(AppStorage.getRootPath() + "share/blank.mp4")));
    }

    @Test
    public void timedVideoAtTripleLengthHasThreeTimesTheFrames() throws Exception{
        // 18x18 = 324 pixels: x3 wants 300 frames, so a frame each pixel (without x3 one each third)
        int[] pixels = new int[20];
        // Each entry is i % 18 times 10000 plus i / 18: entries 0 to 17 give 0, 10000 up to
        // 170000, and entries 18 and 19 give 1 and 10001.
        for(int i = 0; i < 20; i++){pixels[i] = i % 18 * 10000 + i / 18;}
        View ui = openDialog("panel", 18, pixels);
        assertEquals(View.VISIBLE, ui.findViewById(R.id.chbX3).getVisibility());
        // The tap checks the x3 box, which appears only in the timed dialog.
        ui.findViewById(R.id.chbX3).performClick();
        ui.findViewById(R.id.btnMakeVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The timed video is written as panel_s.mp4 rather than under the plain name.
        File mp4 = new File(AppStorage.getRootPath() + "share/panel_s.mp4");
        // 32 fits 1 + 20 + 1 + 10, with one frame for each of the 20 given pixels.
        assertEquals("32", ffprobeFrames(mp4));
        assertEquals(View.VISIBLE, ui.findViewById(R.id.ll1).getVisibility());
    }

    @Test
    public void withoutFramesNoVideoIsMade(){
        View ui = openDialog("empty", 12, null);
        assertTrue(popup.getPopup().isShowing());
        ui.findViewById(R.id.btnMakeVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With no saved frames for "empty" the popup closes, no file is written and the result
        // rows stay hidden.
        assertFalse(popup.getPopup().isShowing());
        assertFalse(new File(AppStorage.getRootPath() + "share/empty.mp4").exists());
        assertEquals(View.GONE, ui.findViewById(R.id.ll1).getVisibility());
    }

    @Test
    public void aTapAfterTheFigureIsRecycledStartsNoVideoJob(){
        View ui = openDialog("gone", 12, null);
        // With the base recycled before the tap, the popup closes and no dialog appears.
        base.recycle();
        ui.findViewById(R.id.btnMakeVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(popup.getPopup().isShowing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void previewOfCellColoursNeedsNoOutline(){
        Bitmap gray = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        int[][] colors = new int[120][120];
        for(int[] column : colors){java.util.Arrays.fill(column, Color.RED);}
        // A null outline still gives the cell colour in the preview.
        assertEquals(Color.RED, PenVideoMaker.makePreviewBitmap(gray, colors, null, activity).getPixel(20, 20));
    }

    @Test
    public void previewFollowsPenGrayFrameAndColourChoices(){
        // 120 px figure: the preview is 110 px, picture at 5..105 (scale 100/120), pen at 55..81
        View ui = openDialog("prev", 120, null);
        assertEquals(Color.BLACK, previewPixel(ui, 2, 2));             // frame in the default colour
        assertEquals(0xFF202020, previewPixel(ui, 60, 60));            // black pen
        assertEquals(0xFF888888, previewPixel(ui, 100, 100));          // grey base where nothing is coloured
        assertEquals(Color.RED, previewPixel(ui, 20, 20));             // coloured part

        // The pink choice recolours both the frame and the pen, and getColorFlag reads it back as
        // "pink".
        ui.findViewById(R.id.btnVideoPink).performClick();
        assertEquals(Color.rgb(255, 167, 255), previewPixel(ui, 2, 2));
        assertEquals(0xFFFF66CC, previewPixel(ui, 60, 60));
        assertEquals("pink", PenVideoMaker.getColorFlag(activity));

        // With the pen toggled, the grey base shows where the pen was, and getFlagPen reads false.
        ui.findViewById(R.id.togVideoPen).performClick();
        assertEquals(0xFF888888, previewPixel(ui, 60, 60));
        assertFalse(PenVideoMaker.getFlagPen(activity));

        ui.findViewById(R.id.togVideoGray).performClick();
        // After the grey toggle, the spot at 60,60 shows the pink frame colour.
        assertEquals(Color.rgb(255, 167, 255), previewPixel(ui, 60, 60));

        // no frame: the picture fills 110 px and the ground is white
        ui.findViewById(R.id.togVideoFrame).performClick();
        assertEquals(Color.RED, previewPixel(ui, 2, 2));
        assertEquals(Color.WHITE, previewPixel(ui, 100, 100));
    }
}
