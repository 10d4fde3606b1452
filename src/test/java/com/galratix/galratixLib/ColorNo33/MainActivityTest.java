/*
 * Robolectric tests that drive MainActivity through its real lifecycle and views, then check tab
 * titles, grid contents, started intents and stored preferences. Each test first sets the display
 * mode flag and writes any progress files under AppStorage's root, and only then calls start(),
 * which builds the activity and fills the shared controller and activity fields. The other helpers
 * read those fields, so they work only after start(). After each tap, idle() runs the posted work
 * before anything is asserted.
 */
package com.galratix.galratixLib.ColorNo33;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galratix.ColorNo33_roma.R;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.galratixLib.ColorNo33.galratixSetting.SettingPrefActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.figure.FeatureFlags;
import app.figure.cache.GalleryFragment;
import assetpack.AssetPackPaths;
import storage.AppStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the launcher starts it: the figure tabs, opening a figure, my gallery, the
 * panel mode button, back, and the rewarded-video and rating prompts. The asset packs come from the
 * Play Asset Delivery stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application; prefs is its default SharedPreferences, the same store the
     * activity writes and backInFullModeSavesThePageAndFinishes reads back.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Both stay null until start() runs, so tabTitles, currentGrid and the tap helpers throw if
     * they are called before it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Set in @Before so it is in place before a test calls AppStorage.getRootPath for its
        // files or builds the activity.
        AppStorage.appContext = context;
        // The pack conversion (an AsyncTask) runs in line, so idle() sees its result however busy the machine is.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start() {
        // setup() takes the activity through create, start and resume; idle() then runs what those
        // steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        // Advances the paused main looper's clock by three seconds and runs every task that falls
        // due in that window, delayed ones included; anything scheduled later stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Reads each tab's text in tab order; String.valueOf turns a tab with null text into "null"
     * rather than throwing.
     */
    private List<String> tabTitles() {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    private RecyclerView currentGrid() {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Asked for the current item, the pager's adapter yields that page's GalleryFragment; the
        // cast fails if the page holds another type, and the view is null until the fragment has
        // been laid out.
        GalleryFragment page = (GalleryFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView().findViewById(R.id.gridview);
    }

    /** Taps the first figure of the current tab (adapter position 2: the first row is the spacer). */
    private Intent tapFirstFigure() {
        // findViewHolderForAdapterPosition returns null when position 2 is not laid out.
        // getNextStartedActivity removes and returns the next started intent, or null when nothing
        // new was started, and everyThirdTapOffersAVideoThatThenOpensTheFigure relies on that
        // null.
        currentGrid().findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void writeCompleted(String... names) throws IOException {
        // One figure name per line; FileWriter truncates, so each call replaces the whole list.
        File comp = new File(AppStorage.getRootPath() + "comp/comp.txt");
        // Creates the comp folder so the writer does not fail on a fresh root.
        comp.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(comp)) {
            for (String name : names) writer.write(name + "\n");
        }
    }

    @Test
    public void startShowsOneTabPerBundledCategoryNewestFirst() {
        // The flag is set before start() because the screen's tabs are asserted as it first loads
        // them.
        FeatureFlags.setSvgMode(context, false);
        start();
        assertEquals(Arrays.asList("Animals", "Flowers", "Food"), tabTitles());
        // The pager opens on index 2, the last of the three tabs. Its grid holds 4 items:
        // positions 0 and 1 are the spacer row and 2 and 3 are the food figures, which is why
        // tapFirstFigure taps position 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // the spacer row and the two food figures
        assertEquals(4, currentGrid().getAdapter().getItemCount());
    }

    @Test
    public void tappingAFigureOpensItsColouringScreen() {
        FeatureFlags.setSvgMode(context, false);
        start();
        Intent intent = tapFirstFigure();
        assertEquals(ColorByNumberActivity.class.getName(), intent.getComponent().getClassName());
        // imageId is the drawable resource of the first food figure, imageName is that resource
        // name without its z_fig_ prefix, and imagePath is the empty string for this figure.
        assertEquals(R.drawable.z_fig_003_food__001, intent.getIntExtra("imageId", 0));
        assertEquals("003_food__001", intent.getStringExtra("imageName"));
        assertEquals("", intent.getStringExtra("imagePath"));
    }

    @Test
    public void everyThirdTapOffersAVideoThatThenOpensTheFigure() throws IOException {
        FeatureFlags.setSvgMode(context, false);
        // Two names are written as completed before start(); the test expects the first two taps
        // to start an activity and the third not to.
        writeCompleted("111_cat__001", "112_dog__001");
        start();
        assertNotNull(tapFirstFigure());
        assertNotNull(tapFirstFigure());
        // Each earlier intent was already taken by getNextStartedActivity, so null here means the
        // third tap started nothing and showed the popup instead.
        assertNull(tapFirstFigure());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Only after the popup's video button is clicked and the looper runs does the colouring
        // screen start.
        popup.getContentView().findViewById(R.id.btnVideo).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ColorByNumberActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void galleryShowsProgressFinishedFiguresInColourAndUnstartedOnesInGrey() throws IOException {
        FeatureFlags.setSvgMode(context, false);
        // The three tabs are set up in three states: the cat is finished, the landscape has a
        // saved progress picture, and the dog has nothing.
        writeCompleted("111_cat__001");
        // one coloured cell, the rest transparent, as the colouring screen leaves it
        Bitmap progress = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // A single red pixel at (16, 12). The test then expects that pixel to stay red and its
        // neighbour (15, 12) to become opaque grey.
        progress.setPixel(16, 12, Color.RED);
        // The progress picture goes under fig/ and is named by the figure name without the z_fig_
        // prefix.
        File fig = new File(AppStorage.getRootPath() + "fig/106_landscape__001.png");
        fig.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(fig)) {
            progress.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start();
        assertEquals(Arrays.asList("Landscapes", "Cats", "Dogs"), tabTitles());
        Bitmap landscape = firstFigureOfTab(0);
        assertEquals(Color.RED, landscape.getPixel(16, 12));
        // the rest of it grey, not transparent
        int rest = landscape.getPixel(15, 12);
        // Grey here means fully opaque with equal red, green and blue.
        assertEquals(255, Color.alpha(rest));
        assertTrue(Color.red(rest) == Color.green(rest) && Color.green(rest) == Color.blue(rest));
        // The expected cat is decoded straight from its pack file. sameAs compares size, config
        // and every pixel, so the finished figure must be shown exactly as its source.
        Bitmap cat = AssetPackPaths.decodeBitmapFile(AssetPackPaths.resolveAbsolutePath(
                "pixel/z_fig_111_cat__001.png", "OnDemandPack_pixel", context));
        assertTrue(cat.sameAs(firstFigureOfTab(1)));
        Bitmap dog = firstFigureOfTab(2);
        // The dog was never started, so every pixel along its middle row must be grey.
        for (int x = 0; x < dog.getWidth(); x++) {
            int pixel = dog.getPixel(x, dog.getHeight() / 2);
            assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
        }
    }

    /**
     * Switches the pager to the tab and idles so that page's grid is bound, then reads the first
     * figure's cell at position 2. The casts fail unless the cell is an ImageView holding a
     * BitmapDrawable.
     */
    private Bitmap firstFigureOfTab(int tab) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        idle();
        ImageView cell = (ImageView) currentGrid().findViewHolderForAdapterPosition(2).itemView;
        return ((BitmapDrawable) cell.getDrawable()).getBitmap();
    }

    @Test
    public void myGalleryShowsStartedFiguresAndBackReturns() throws IOException {
        FeatureFlags.setSvgMode(context, false);
        writeCompleted("111_cat__001");
        // finished, with its picture saved as the colouring screen leaves it
        File fig = new File(AppStorage.getRootPath() + "fig/111_cat__001.png");
        fig.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(fig)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start();
        List<String> full = tabTitles();
        assertEquals(3, full.size());
        // My gallery should show only Cats. Its count of 3 is the two spacer positions plus the
        // cat once, even though the cat is both listed as completed and has a picture under fig/.
        activity.findViewById(R.id.btnGallery).performClick();
        idle();
        assertEquals(Arrays.asList("Cats"), tabTitles());
        // the spacer row and the cat, once
        assertEquals(3, currentGrid().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnBack).getVisibility());
        // back leaves my gallery first
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        // Back brings back the same three full titles, and the activity does not finish.
        assertEquals(full, tabTitles());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPanelModeUserTurnsOnPixelModeInSettingsAndSwitchesToItAndBack() {
        // No mode is set here, so the test sees the defaults: SVG mode on and the mode button
        // invisible.
        start();
        assertTrue(FeatureFlags.isSvgMode(context));
        View modeButton = activity.findViewById(R.id.btnModePanelPixel);
        assertEquals(View.INVISIBLE, modeButton.getVisibility());

        activity.findViewById(R.id.btnSetting).performClick();
        // The main screen is paused as it would be while settings are open; the settings activity
        // is built from the intent that the settings button started.
        controller.pause();
        SettingPrefActivity settings = Robolectric.buildActivity(SettingPrefActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        // The panel-mode entry is absent. The pixel-mode preference is found in the list by
        // identity and clicked by position, as a tap on it would be.
        assertNull(settings.findPreference("flagShowPanelMode"));
        ListView list = SettingPrefActivity.activeFragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference("flagShowPixelMode")) {
                list.performItemClick(null, i, i);
            }
        }
        settings.finish();
        // After settings finish, the main screen is resumed and idled, and the mode button is then
        // expected to be visible.
        controller.resume();
        idle();
        assertEquals(View.VISIBLE, modeButton.getVisibility());

        modeButton.performClick();
        // Runs one main-looper task at a time, up to 200, so the hint tagged 100 can be caught
        // while it still shows a percentage, before idle() would run the switch to its end.
        boolean percentShown = false;
        for (int i = 0; i < 200 && !percentShown; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            TextView hint = activity.findViewById(R.id.rlRoot).findViewWithTag(100);
            // The pattern accepts any text with digits followed by a percent sign, such as "42%".
            percentShown = hint != null && hint.getText().toString().matches(".*\\d+%.*");
        }
        assertTrue(percentShown);
        idle();
        assertFalse(FeatureFlags.isSvgMode(context));
        assertEquals(Arrays.asList("Landscapes", "Cats", "Dogs"), tabTitles());
        // In each mode the first figure's imageId is checked against a fixed value, so these taps
        // also show that the grid followed the mode switch.
        assertEquals(-5, tapFirstFigure().getIntExtra("imageId", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCamera).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFolder).getVisibility());

        // A second click switches back to SVG mode; this time only the end state is checked.
        modeButton.performClick();
        idle();
        assertTrue(FeatureFlags.isSvgMode(context));
        assertEquals(-3, tapFirstFigure().getIntExtra("imageId", 0));
    }

    @Test
    public void helpShowsTheMainScreenPages() {
        FeatureFlags.setSvgMode(context, false);
        start();
        activity.findViewById(R.id.btnHatena).performClick();
        idle();
        // The help dialog must be showing and hold the four main-screen images in this order.
        assertTrue(activity.getExplainDialog().getDialog().isShowing());
        assertEquals(Arrays.asList(R.drawable.explain003_main1, R.drawable.explain003_main2,
                R.drawable.explain003_main3, R.drawable.explain003_main4),
                activity.getExplainDialog().getArguments().getIntegerArrayList("imageIdArray"));
    }

    @Test
    public void anIconOfTheStripOpensItsStorePage() {
        FeatureFlags.setSvgMode(context, false);
        start();
        RecyclerView icons = activity.findViewById(R.id.rvIcons);
        // The icon at position 1 of the strip starts an ACTION_VIEW intent for that app's store
        // page.
        icons.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.ColorNo33_landscape",
                intent.getDataString());
    }

    @Test
    public void backInFullModeSavesThePageAndFinishes() {
        FeatureFlags.setSvgMode(context, false);
        start();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
        controller.pause();
        assertEquals(1, prefs.getInt("viewPagerPage_0", -1));
        assertEquals(0, prefs.getInt("flower_0", -1));
    }

    @Test
    public void backAfterMoreThanTwentyFinishedFiguresAsksForARating() throws IOException {
        FeatureFlags.setSvgMode(context, false);
        String[] names = new String[21];
        // 21 names, "001_animal__100" to "001_animal__120", one more than the twenty in the test's
        // name.
        for (int i = 0; i < names.length; i++) names[i] = "001_animal__" + (100 + i);
        writeCompleted(names);
        // commit() writes synchronously, so the count of 7 is stored before the activity starts.
        prefs.edit().putInt("ratingAskCount", 7).commit();
        start();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Instead of finishing, back adds the view tagged 4444 under rlRoot.
        assertNotNull(activity.findViewById(R.id.rlRoot).findViewWithTag(4444));
        assertFalse(activity.isFinishing());
    }
}
