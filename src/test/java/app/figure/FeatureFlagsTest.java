/*
 * Exercises FeatureFlags on a tiny SVG figure under Robolectric, along with the asset-pack
 * helpers. The tests cover loading the figure into a cell map on a 400-pixel board, colour totals,
 * merging a tiny cell into a neighbour, filling cells, and saving and reloading progress. They
 * also check the video's pixel order, PNG export, the panel-mode switch, and rendering a pack's
 * SVGs to PNG. load() points the asset-pack manager at a temporary folder through a system
 * property, which tearDown clears so no test sees another's pack.
 */
package app.figure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;

import assetpack.AssetPackPaths;
import storage.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {
    /**
     * Opaque ARGB forms of the SVG's two fill colours.
     */
    private static final int RED = 0xFFE53935;
    private static final int YELLOW = 0xFFFDD835;
    // Board 400 px for a 100-unit view box: red left half (cell 0), yellow top right (1), red
    // bottom right (2), and a 1-unit red square (3) on the yellow, touching both red cells.
    private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 100 100\">\n"
            + "<path fill=\"#E53935\" d=\"M0 0H50V100H0Z\"/>\n"
            + "<path fill=\"#FDD835\" d=\"M50 0H100V50H50Z\"/>\n"
            + "<path fill=\"#E53935\" d=\"M50 50H100V100H50Z\"/>\n"
            + "<path fill=\"#E53935\" d=\"M50 49H51V50H50Z\"/>\n"
            + "</svg>\n";

    @Rule
    public TemporaryFolder packs = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppStorage falls back to appContext when it cannot find the running application, so this
        // is set before any storage path is used.
        AppStorage.appContext = app;
    }

    @After
    public void tearDown() {
        System.clearProperty(AssetPackManager.SOURCE_PROPERTY);
    }

    /** Installs a pack holding SVG as the svg pack, through the asset-pack stand-in, and loads it. */
    private FeatureFlags load() throws Exception {
        // Placed in the pack's svg/ folder under the same name that loadSvg is later given.
        File svg = new File(packs.getRoot(), "OnDemandPack_svg/svg/z_fig_t.svg");
        svg.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(svg);
        writer.write(SVG);
        writer.close();
        System.setProperty(AssetPackManager.SOURCE_PROPERTY, packs.getRoot().getPath());
        AssetPackManagerFactory.getInstance(app).fetch(Collections.singletonList("OnDemandPack_svg"));
        // Runs the work queued on the main looper so the fetch has finished before the figure is
        // built.
        shadowOf(Looper.getMainLooper()).idle();
        // A 400-pixel board for the 100-unit view box gives 4 pixels per unit.
        FeatureFlags figure = new FeatureFlags(app, 400, 1);
        figure.loadSvg("z_fig_t.svg");
        figure.prepare();
        return figure;
    }

    @Test
    public void svgLoadsIntoCellsWithColoursCountsAndNeighbours() throws Exception {
        FeatureFlags figure = load();
        // Each distinct fill appears once, red before yellow.
        assertEquals(Arrays.asList(RED, YELLOW), figure.colors);
        // Red has three cells (0, 2 and 3) and yellow has one; none is filled yet.
        assertEquals(Arrays.asList(3, 1), figure.cellTotals);
        assertEquals(Arrays.asList(0, 0), figure.cellCounts);
        assertEquals(Arrays.asList(true, false), figure.colorVisible);
        assertEquals(1, (int) figure.colorIndexByNumber.get(figure.cellNumbers[1]));
        // Indexed y * 400 + x. Pixel (300, 100) is view-box (75, 25), inside the yellow square,
        // cell 1.
        assertEquals(1, figure.cellMap[100 * 400 + 300]);
        // Pixel (201, 198) is view-box (50.25, 49.5), inside the 1-unit red square, cell 3.
        assertEquals(3, figure.cellMap[198 * 400 + 201]);
        // The small red square is too small to pick and goes with the larger red cell beside it.
        assertEquals(Collections.singletonMap(0, Collections.singletonList(3)), figure.neighbors);
        // Only the merged cell is skipped.
        assertTrue(figure.skipped[3]);
        assertFalse(figure.skipped[0] || figure.skipped[1] || figure.skipped[2]);
        // Pixel (100, 200) is view-box (25, 50), in red cell 0, which is still white while
        // unfilled.
        assertEquals(Color.WHITE, figure.pixelBitmap.getPixel(100, 200));
    }

    @Test
    public void fillingEveryCellOfAColourCompletesIt() throws Exception {
        FeatureFlags figure = load();
        // Fills cell 0 and then each cell merged into it, here only cell 3.
        figure.fillCell(0);
        for (int cell : figure.neighbors.get(0)) figure.fillCell(cell);
        figure.fillCell(2);
        // Filling cell 2 again changes nothing: red ends at 3 of 3.
        figure.fillCell(2);
        assertEquals(figure.cellTotals.get(0), figure.cellCounts.get(0));
        assertEquals(0, (int) figure.cellCounts.get(1));
        // Fill order is recorded without repeats.
        assertEquals(Arrays.asList(0, 3, 2), figure.pages);
        assertEquals(RED, figure.pixelBitmap.getPixel(100, 200));
        // Pixel (300, 100) is in yellow cell 1, never filled, so it stays white.
        assertEquals(Color.WHITE, figure.pixelBitmap.getPixel(300, 100));
    }

    @Test
    public void savedProgressComesBackOnAFreshLoadAndOrdersTheVideo() throws Exception {
        FeatureFlags figure = load();
        figure.fillCell(2);
        figure.fillCell(1);
        figure.saveText("z_fig_t.txt");
        // Both filled cells are counted from the saved text.
        assertEquals(2, FeatureFlags.countSaved("z_fig_t"));

        FeatureFlags again = new FeatureFlags(app, 400, 1);
        // The extra 100 builds the video data on a 100 by 100 grid, as the length of colorValues
        // below shows.
        again.loadSvg("z_fig_t.svg", 100);
        // The saved fill order comes back as 2, then 1.
        assertEquals(Arrays.asList(2, 1), again.pages);
        assertEquals(Arrays.asList(1, 1), again.cellCounts);
        assertTrue(again.filled[1] && again.filled[2] && !again.filled[0]);
        // The video draws cell 2's pixels first, then cell 1's, then the cells never filled.
        assertEquals(100 * 100, again.colorValues.length);
        // Entries are x * 10000 + y. The first is (50, 50), the top-left corner of cell 2. Cell 2
        // holds 50 × 50 = 2500 pixels, so index 2500 starts cell 1 at (50, 0).
        assertEquals(50 * 10000 + 50, again.colorValues[0]);
        assertEquals(50 * 10000, again.colorValues[50 * 50]);
        // Point (75, 75) lies in red cell 2.
        assertEquals(RED, again.regionMap[75][75]);
    }

    @Test
    public void exportPngCarriesTheFilledCellsColours() throws Exception {
        FeatureFlags figure = load();
        figure.fillCell(1);
        // Exports at 200 pixels wide, written as share/z_fig_t_200.png.
        figure.exportPng("z_fig_t.svg", 200, false);
        Bitmap png = AssetPackPaths.decodeBitmapFile(AppStorage.getRootPath() + "share/z_fig_t_200.png");
        assertEquals(200, png.getWidth());
        // At 200 px, (150, 25) is view-box (75, 12.5), in the filled yellow cell. (50, 100) is
        // (25, 50), in unfilled cell 0, which is exported white.
        assertEquals(YELLOW, png.getPixel(150, 25));
        assertEquals(Color.WHITE, png.getPixel(50, 100));
    }

    @Test
    public void svgModeIsReadBackAsSet() {
        // A new install, with no pixel-mode data, starts in panel mode.
        assertTrue(FeatureFlags.isSvgMode(app));
        FeatureFlags.setSvgMode(app, false);
        assertFalse(FeatureFlags.isSvgMode(app));
        FeatureFlags.setSvgMode(app, true);
        assertTrue(FeatureFlags.isSvgMode(app));
    }

    @Test
    public void samplePacksAreFetchedAndTheirSvgsRenderedIntoThePixelPack() {
        // A set-up activity is built because AssetPackPaths is constructed with one.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final String[] located = new String[2];
        // Each AssetPackPaths reports the location of its pack's check file through onPathReady,
        // which is captured here.
        AssetPackPaths pixel = new AssetPackPaths(activity, "OnDemandPack_pixel", "OnDemandPack_pixel_check.png") {
            @Override
            public void onPathReady(String path) {
                located[0] = path;
            }
        };
        AssetPackPaths svg = new AssetPackPaths(activity, "OnDemandPack_svg", "OnDemandPack_svg_check.png") {
            @Override
            public void onPathReady(String path) {
                located[1] = path;
            }
        };
        pixel.loadAssetPack();
        svg.loadAssetPack();
        // Runs the queued main-looper work so both packs report their paths before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        File svgPack = new File(app.getFilesDir(), "assetpacks/OnDemandPack_svg");
        // The svg pack is unpacked under files/assetpacks/, and the reported path is its check
        // file.
        assertEquals(new File(svgPack, "OnDemandPack_svg_check.png").getPath(), located[1]);
        assertTrue(new File(svgPack, "svg/z_fig_112_dog__002.svg").isFile());

        // Renders the svg pack's figures into PNGs inside the pixel pack's pixel/ folder.
        AssetPackPaths.convertSvgToPng(activity, pixel, svg, null, new Handler(Looper.getMainLooper()));
        // The pixel pack's folder is the parent of its reported check file.
        File pixelDir = new File(located[0]).getParentFile();
        Bitmap dog = AssetPackPaths.decodeBitmapFile(new File(pixelDir, "pixel/z_fig_112_dog__002.png").getPath());
        // The dog renders 240 pixels wide. (60, 60) and (180, 60) sample its left and right,
        // expected red and blue.
        assertEquals(240, dog.getWidth());
        assertEquals(0xFFE53935, dog.getPixel(60, 60));
        assertEquals(0xFF1E88E5, dog.getPixel(180, 60));
        // svg2png.csv names the landscape's older pixel figure, which is already there.
        assertFalse(new File(pixelDir, "pixel/z_fig_106_landscape__002.png").exists());
    }
}
