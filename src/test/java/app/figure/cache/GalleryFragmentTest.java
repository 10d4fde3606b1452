/*
 * Robolectric tests that start the main activity, move its pager to a named tab, long-press a grid
 * tile and press buttons in the popup that appears. They then check files under the app storage
 * root, started intents, toasts, dialogs and the grid's item count. setUp resets static storage
 * and flag state, and makes AsyncTasks run inline, before start() builds a fresh activity. The
 * helpers run in a fixed order: start, then selectTab, then longPressFirstFigure. The two import
 * tests share one check of their results.
 */
package app.figure.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galratix.ColorNo33_roma.R;
import com.galratix.galratixLib.ColorNo33.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import app.figure.CompletionStore;
import app.figure.FeatureFlags;
import imageio.BitmapFileLoader;
import storage.AppStorage;
import testing.FileProviderRoots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery's long-press actions (share picture, download, reset, delete, share worksheet) and the
 * search button's import of user figures (the folder picker; shared storage before Android 11), on
 * the main screen as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {
    /**
     * The Robolectric application; it supplies string resources, the cache directory and the
     * context for the feature flags.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until start() runs, so every helper that reads it needs start() first; a second start()
     * replaces it with a new activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // AppStorage keeps its context in a static field; it is set before any test computes a
        // path with getRootPath().
        AppStorage.appContext = context;
        // Each test starts with SVG mode off; the hidden-figure test turns it on for one launch
        // and then off again.
        FeatureFlags.setSvgMode(context, false);
        FileProviderRoots.forget();
        // The pack conversion (an AsyncTask) runs in line, so idle() sees its result however busy the machine is.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start() {
        // setup() drives the activity through create, start, resume and visible, so its views
        // exist and are laid out when idle() runs the posted work.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void idle() {
        // Runs main-looper tasks that fall due within the next three seconds of fake time,
        // including delayed posts; tasks scheduled later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Matches the tab text exactly, switches the pager to that position and idles so the page's
     * fragment gets created; an unknown title fails the test.
     */
    private void selectTab(String title) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    private RecyclerView currentGrid() {
        ViewPager pager = activity.findViewById(R.id.pager);
        // instantiateItem is used to reach the fragment at the current position; the cast expects
        // every page to be a GalleryFragment.
        GalleryFragment page = (GalleryFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView().findViewById(R.id.gridview);
    }

    /** Long-presses the first figure of the current tab and returns its popup's view. */
    private View longPressFirstFigure() {
        // the grid is on screen first, as on a device
        View screen = activity.getWindow().getDecorView();
        // Draws the window once into a throwaway bitmap the size of the decor view; createBitmap
        // throws on a zero width or height, so the activity must already be laid out.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // Positions 0 and 1 are not figures: the user tab counts 3 items with one file and 4 with
        // two, so position 2 is the first figure; an unbound holder here gives a
        // NullPointerException.
        currentGrid().findViewHolderForAdapterPosition(2).itemView.performLongClick();
        idle();
        // The newest popup window the application has shown; it must still be showing for the
        // click helpers to use its buttons.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /**
     * Writes the same blank 40x30 bitmap whatever the file name or extension, creating the parent
     * folders first.
     */
    private static void writeUserFigure(File file) throws IOException {
        file.getParentFile().mkdirs();
        BitmapFileLoader.save(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), file.getPath());
    }

    /** Starts with the one user figure file and long-presses it in the user tab. */
    private View longPressUserFigure(File figure) throws IOException {
        // Written before start() so that the user tab lists the file at launch.
        writeUserFigure(figure);
        start();
        selectTab(context.getString(R.string.tab_user));
        return longPressFirstFigure();
    }

    /** The toast counts two imports, cat and dog are in user/, the other file is not, and the user tab shows both. */
    private void assertCatAndDogImported() {
        // The import toast formatted with the count 2.
        assertEquals(context.getString(R.string.toast_imported, 2), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(AppStorage.getRootPath() + "user/cat_colBN33").exists());
        assertTrue(new File(AppStorage.getRootPath() + "user/dog_colBN33").exists());
        // The picked photo.png holds the same blank bitmap as cat and dog, so leaving it out can
        // only follow from its name.
        assertFalse(new File(AppStorage.getRootPath() + "user/photo.png").exists());
        selectTab(context.getString(R.string.tab_user));
        // Two leading items plus cat and dog.
        assertEquals(4, currentGrid().getAdapter().getItemCount());
    }

    /** A figure hidden by hide.txt stays listed once started: panel by its order file, pixel by its completion. */
    @Test
    public void aHiddenPackFigureStaysListedOnceStarted() throws IOException {
        // Static fields on FigureManager are set directly; hiddenNames is put back in the finally
        // block so later tests list every figure.
        FigureManager.hasHideFile = true;
        FigureManager.hiddenNames = new HashSet<>(Arrays.asList("z_fig_112_dog__002.svg", "z_fig_111_cat__001.png"));
        try {
            // Marks the pixel cat as completed, which makes it count as started.
            CompletionStore.markCompleted("111_cat__001");
            new File(AppStorage.getRootPath() + "order").mkdirs();
            // An empty order file for the dog panel figure is enough to count it as started.
            new FileWriter(AppStorage.getRootPath() + "order/112_dog__002.txt").close();
            // The activity is built twice, first with SVG mode on while visiting Dogs, then with
            // it off while visiting Cats; the count reads the second launch.
            FeatureFlags.setSvgMode(context, true);
            start();
            selectTab("Dogs");
            FeatureFlags.setSvgMode(context, false);
            start();
            selectTab("Cats");
            // the spacer row, the started cat and the one rendered from the panel pack
            assertEquals(4, currentGrid().getAdapter().getItemCount());
        } finally {
            FigureManager.hiddenNames = null;
        }
    }

    @Test
    public void sharePictureOpensAChooserWithTheTempPicture() {
        start();
        selectTab("Food");
        longPressFirstFigure().findViewById(R.id.btnSharePicture).performClick();
        idle();
        // getNextStartedActivity pops the oldest started intent, here the chooser that wraps the
        // send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The exact content URI of share/tmp.png under the file provider's files root.
        assertEquals("content://com.galratix.ColorNo33_roma.fileprovider/files/share/tmp.png", stream.toString());
        // decodeFile returns null unless the temp file holds a real image.
        assertNotNull(BitmapFactory.decodeFile(AppStorage.getRootPath() + "share/tmp.png"));
    }

    @Test
    public void infoOnAShippedFigureShowsItsText() {
        start();
        selectTab("Food");
        View info = longPressFirstFigure().findViewById(R.id.btnInfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        info.performClick();
        idle();
        // The info string for 003_food__001 confirms that this name is the first Food figure, the
        // same name the download and reset tests use.
        assertEquals(context.getString(R.string.info_003_food__001),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void downloadSavesThePictureToTheGallery() {
        start();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // the first insert of the test's resolver
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        selectTab("Food");
        longPressFirstFigure().findViewById(R.id.btnDownload).performClick();
        idle();
        // The display name comes from the first recorded insert's content values.
        assertEquals("003_food__001.png",
                resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        byte[] png = saved.toByteArray();
        // decodeByteArray returns null for bytes that are not an image.
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    @Test
    public void resetNeedsALongPressAndClearsAFinishedFigure() throws IOException {
        start();
        selectTab("Food");
        File comp = new File(AppStorage.getRootPath() + "comp/comp.txt");
        comp.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(comp)) {
            // Two completed names, one per line; only the first belongs to the pressed figure.
            writer.write("003_food__001\n003_food__002\n");
        }
        File fig = new File(AppStorage.getRootPath() + "fig/003_food__001.png");
        fig.getParentFile().mkdirs();
        // A saved 8x8 picture under fig/ stands for the colouring progress that reset must delete.
        BitmapFileLoader.save(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), fig.getPath());
        View reset = longPressFirstFigure().findViewById(R.id.btnReset);
        reset.performClick();
        // A short tap only shows a hint toast and leaves the picture in place.
        assertEquals(context.getString(R.string.view_popup_long_click_short_reset), ShadowToast.getTextOfLatestToast());
        assertTrue(fig.exists());
        reset.performLongClick();
        idle();
        // Only the pressed figure leaves the completion list; the other entry stays.
        assertFalse(CompletionStore.loadCompleted().contains("003_food__001"));
        assertTrue(CompletionStore.loadCompleted().contains("003_food__002"));
        assertFalse(fig.exists());
    }

    @Test
    public void deleteOnAUserFigureRemovesItsFileAndTile() throws IOException {
        File figure = new File(AppStorage.getRootPath() + "user/a_colBN33");
        View popup = longPressUserFigure(figure);
        // One user figure gives 3 items: the two leading ones plus the figure.
        assertEquals(3, currentGrid().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.btnShareWorkSheet).getVisibility());
        View delete = popup.findViewById(R.id.btnDelete);
        delete.performClick();
        // As with reset, a short tap deletes nothing; only the long press removes the file and the
        // tile.
        assertTrue(figure.exists());
        delete.performLongClick();
        idle();
        assertFalse(figure.exists());
        assertEquals(2, currentGrid().getAdapter().getItemCount());
    }

    @Test
    public void theSearchButtonImportsTheUserFiguresOfThePickedFolder() throws IOException {
        // The picked folder lives in the cache directory and comes back to the app as a file URI.
        File picked = new File(context.getCacheDir(), "picked");
        writeUserFigure(new File(picked, "cat_colBN33"));
        writeUserFigure(new File(picked, "dog_colBN33"));
        writeUserFigure(new File(picked, "photo.png"));
        start();
        activity.findViewById(R.id.btnSearch).performClick();
        idle();
        // the explanation first; tapping it opens the folder picker
        activity.findViewById(R.id.rlRoot).findViewWithTag(100).performClick();
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Delivers RESULT_OK with the folder URI to the activity as the answer to the picker
        // intent.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        assertCatAndDogImported();
    }

    @Test
    public void shareWorksheetSendsAGreyThumbnailAndTheFigureFile() throws IOException {
        longPressUserFigure(new File(AppStorage.getRootPath() + "user/a_colBN33"))
                .findViewById(R.id.btnShareWorkSheet).performClick();
        idle();
        // The started intent is a chooser; the send intent sits inside it as EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The list's order is checked as well: the thumbnail comes first, then the user figure
        // file.
        assertEquals(Arrays.asList(
                Uri.parse("content://com.galratix.ColorNo33_roma.fileprovider/files/share/tmp.png"),
                Uri.parse("content://com.galratix.ColorNo33_roma.fileprovider/files/user/a_colBN33")), streams);
        // The source figure is 40x30, yet the shared thumbnail is 320 pixels wide.
        assertEquals(320, BitmapFactory.decodeFile(AppStorage.getRootPath() + "share/tmp.png").getWidth());
    }

    @Test
    public void beforeAndroid11TheSearchButtonCopiesTheFiguresFoundOnSharedStorage() throws IOException {
        // Robolectric's shared storage root; one figure is placed under ColorNo33/user and one
        // under Download.
        File shared = Environment.getExternalStorageDirectory();
        writeUserFigure(new File(shared, "ColorNo33/user/cat_colBN33"));
        writeUserFigure(new File(shared, "Download/dog_colBN33"));
        writeUserFigure(new File(shared, "Download/photo.png"));
        start();
        // SDK_INT changes only after start(), so the activity was created at the default level and
        // only the search click sees 29.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            activity.findViewById(R.id.btnSearch).performClick();
            idle();
        } finally {
            // Put back in finally so that a throwing click cannot leave 29 in place for later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertCatAndDogImported();
    }
}
