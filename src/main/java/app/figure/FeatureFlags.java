package app.figure;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Xml;

import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.share.ImageShareHelper;
import assetpack.AssetPackPaths;
import storage.AppStorage;

/**
 * Two things in one class, as its callers use it.
 * <p>Static: the mode switches (panel or pixel mode, kept in the preferences), where figures come
 * from, and the figure loaders.</p>
 * <p>An instance is one panel figure: svg/z_fig_&lt;name&gt;.svg of the svg pack, whose filled paths
 * are the cells, each cell's colour number being its fill colour. The progress is the order in
 * which cells were filled (pages), kept in &lt;root&gt;order/&lt;name&gt;.txt, one cell per line.</p>
 */
public class FeatureFlags {

    static final String SVG_PACK = "OnDemandPack_svg";
    static final String PIXEL_PACK = "OnDemandPack_pixel";
    static final String KEY_SVG_MODE = "isSvgMode";
    /** cellMap value of a pixel that belongs to no cell */
    static final int NO_CELL = 0x00FFFFFF;

    // ================================================================================================
    // Mode switches and figure sources
    // ================================================================================================

    /**
     * The mode stored by setSvgMode. Before the first switch, panel mode, unless the user's data
     * is only pixel-mode data (asset type 21, the case where only the pixel pack is fetched).
     */
    public static boolean isSvgMode(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        if (!prefs.contains(KEY_SVG_MODE)) {
            // The asset type is detected first because assetType is only read after this call.
            AssetPackPaths.detectAssetType();
            return AssetPackPaths.assetType != 21;
        }
        return prefs.getBoolean(KEY_SVG_MODE, true);
    }

    public static void setSvgMode(Context c, boolean svgMode) {
        // commit writes at once, so a read straight after the switch sees the new mode.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(KEY_SVG_MODE, svgMode).commit();
    }

    /**
     * True when pixel mode is the other mode, the one that settings offer to show: panel mode is
     * in use. The pixel-mode entries of settings (its manual, the restore of old pixel figures)
     * are left out then.
     */
    public static boolean isPixelMode(Context c) {
        return isSvgMode(c);
    }

    /** The figure list is the panel one in panel mode. */
    public static boolean hasSvg(Context c) {
        return isSvgMode(c);
    }

    /** True when the svg pack is on the device with its figures. */
    public static boolean hasSvgSupport(Context c) {
        return packHasFigures(c, SVG_PACK, "svg", ".svg");
    }

    /** This build reads the svg pack. */
    public static boolean skipsSvgPack() {
        return false;
    }

    public static boolean usesPixelPack(Context c) {
        return packHasFigures(c, PIXEL_PACK, "pixel", ".png");
    }

    /** c may be null: the app's context is used then. */
    public static boolean hasAssetPixelPng(Context c) {
        return usesPixelPack(c);
    }

    /** True when the app bundles z_fig_* drawables. */
    public static boolean hasDrawablePng() {
        // Searches the generated drawable fields by name, without loading any bitmap.
        for (Field field : com.galratix.ColorNo33_roma.R.drawable.class.getFields()) {
            if (field.getName().startsWith("z_fig_")) return true;
        }
        return false;
    }

    /** Panel mode is restricted while the svg pack is not on the device. */
    public static boolean isPanelModeRestricted(Context c) {
        return !hasSvgSupport(c);
    }

    /** Unlocked once panel mode has been used with its pack (MainActivity sets the flag). */
    public static boolean isPanelModeUnlocked(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("flagShowPanelMode", false);
    }

    /** No screen of this app reads "flagSimpleColorMode", so the mode is not offered. */
    public static boolean isSimpleColorModeAvailable(String figureName, Context c) {
        return false;
    }

    /** A figure that the svg pack's svg2png.csv maps to an older pixel figure. */
    public static boolean isLegacyFigure(String name) {
        String dir = packPath(AppStorage.appContext, SVG_PACK, ".");
        if (dir == null) return false;
        File csv = new File(dir, "svg2png.csv");
        // The csv keys are full file names, so "cat" and "z_fig_cat.png" both look up
        // "z_fig_cat.svg".
        String key = "z_fig_" + baseName(name) + ".svg";
        for (String line : readLines(csv)) {
            // Only tab-separated lines with exactly two columns count.
            String[] parts = line.split("\t");
            if (parts.length == 2 && parts[0].equals(key)) return true;
        }
        return false;
    }

    public static long availableMemory(Context c) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Bytes.
        return info.availMem;
    }

    /** Number of pages (filled cells) saved for the figure. */
    public static int countSaved(String name) {
        // Counts the non-empty lines as stored; readProgress later drops repeated or unreadable
        // ones.
        return readLines(orderFile(name, ".txt")).size();
    }

    /** Deletes the saved progress text. */
    public static void deleteFile(String fileName) {
        orderFile(fileName, ".txt").delete();
    }

    /** Deletes the progress picture written by exportVideo. */
    public static void deleteImageFile(String fileName, Context c) {
        pictureFile(fileName, c).delete();
    }

    /** The pixel pack's png of the figure, or null. */
    public static Bitmap loadPng(String fileName, Context c) {
        String path = packPath(c, PIXEL_PACK, "pixel/z_fig_" + baseName(fileName) + ".png");
        return path == null ? null : AssetPackPaths.decodeBitmapFile(path);
    }

    /**
     * Renders the figure at size x size on a transparent ground, without anti-aliasing so that
     * every pixel keeps its cell's exact colour. Cells are coloured when done, or when
     * withProgress and filled in the saved progress; the others are white. Null without the file.
     */
    public static Bitmap renderSvg(String fileName, Context c, boolean outline, int size, boolean withProgress, boolean done) {
        FeatureFlags figure = new FeatureFlags(c, size, 1);
        if (!figure.parse(fileName)) return null;
        if (withProgress) figure.readProgress(fileName);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // When done, no fill array is passed, so every cell is drawn in its colour.
        figure.draw(new Canvas(bitmap), figure.pathsAt(size), done ? null : figure.filled, -1, outline, size);
        return bitmap;
    }

    // ================================================================================================
    // The panel figure
    // ================================================================================================

    private final Context context;
    /** The board is size x size pixels; cellCenters are in board pixels times fitScale. */
    public int size;
    private final float fitScale;
    private final ArrayList<Path> cellPaths = new ArrayList<>();
    private Path[] boardPaths;
    private RectF viewBox;
    private int highlight = -1;

    public Bitmap pixelBitmap;
    /** Cells in the order they were filled. */
    public List<Integer> pages;
    public boolean[] filled;
    /** Cells too small to pick; each is filled with the neighbour that lists it. */
    public boolean[] skipped;
    /** cell -> the small cells of the same colour beside it */
    public Map<Integer, ArrayList<Integer>> neighbors = new HashMap<>();
    /** colour value per palette index, in order of first use */
    public ArrayList<Integer> colors;
    public ArrayList<Integer> cellCounts;
    public ArrayList<Integer> cellTotals;
    /** true for a dark colour, whose label is white */
    public ArrayList<Boolean> colorVisible;
    /** y * size + x -> cell, NO_CELL outside the cells; built by prepare() */
    public int[] cellMap;
    public int[] cellNumbers;
    public Map<Integer, Integer> colorIndexByNumber;
    /** x, y and text size of each cell's number */
    public float[] cellCenters;

    // The five values PenVideoMaker.createTimedVideoDialog takes, made by exportPreview.
    /** the finished figure in grey */
    public Bitmap thumbnail;
    /** regionMap[x][y]: the finished figure's colour */
    public int[][] regionMap;
    /** the finished figure */
    public Bitmap coloredBitmap;
    /** pixels (x * 10000 + y) in the order the cells were filled */
    public int[] colorValues;
    /** speed sections (step, start, end) of the video; none: every pixel at the same pace */
    public ArrayList numberList;

    public FeatureFlags(Context context, int size, float fitScale) {
        this.context = context;
        this.size = size;
        this.fitScale = fitScale;
    }

    /** Loads the figure and its saved progress and draws the board; pixelBitmap stays null without the file. */
    public void loadSvg(String fileName) {
        // Frees the previous figure's bitmaps. cellMap is cleared so that prepare() builds it
        // again for the new figure.
        release();
        cellMap = null;
        if (!parse(fileName)) return;
        readProgress(fileName);
        // boardPaths must be set before redraw(), which draws with them.
        boardPaths = pathsAt(size);
        pixelBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        redraw();
    }

    /** Loads the figure and makes the video values at videoSize. */
    public void loadSvg(String fileName, int videoSize) {
        loadSvg(fileName);
        if (pixelBitmap != null) exportPreview(fileName, videoSize);
    }

    /** Builds the cell map, each cell's number position, and the small cells' neighbours. */
    public void prepare() {
        // Without a board, nothing is built and cellMap stays null.
        if (pixelBitmap == null) return;
        int n = cellNumbers.length;
        cellMap = cellIds(size);
        int[] area = new int[n];
        int[] depth = new int[n];
        int[] deepest = new int[n];
        int[] dist = new int[size * size];
        ArrayList<HashSet<Integer>> touching = new ArrayList<>();
        for (int i = 0; i < n; i++) touching.add(new HashSet<Integer>());
        // Distance (in pixels, 4-connected) from each pixel to its cell's edge, in two passes.
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int p = y * size + x;
                int id = cellMap[p];
                if (id == NO_CELL) continue;
                area[id]++;
                // Each neighbouring pair is seen once, from its left or upper pixel; touch()
                // records it both ways.
                if (x + 1 < size) touch(touching, id, cellMap[p + 1]);
                if (y + 1 < size) touch(touching, id, cellMap[p + size]);
                // Pixels on the board's edge or next to another cell are at distance 1. The edge
                // tests come first so that the neighbour indexes never leave the array.
                if (x == 0 || y == 0 || x == size - 1 || y == size - 1 || cellMap[p - 1] != id
                        || cellMap[p + 1] != id || cellMap[p - size] != id || cellMap[p + size] != id) {
                    dist[p] = 1;
                } else {
                    // The forward pass can only use the left and upper pixels, which are already
                    // set.
                    dist[p] = Math.min(dist[p - 1], dist[p - size]) + 1;
                }
            }
        }
        // The backward pass adds the right and lower pixels. dist > 1 only for inner pixels, so p
        // + 1 and p + size stay in range.
        for (int p = size * size - 1; p >= 0; p--) {
            int id = cellMap[p];
            if (id == NO_CELL) continue;
            if (dist[p] > 1) dist[p] = Math.min(dist[p], Math.min(dist[p + 1], dist[p + size]) + 1);
            // The strict > keeps the first deepest pixel met in this backward scan, which is the
            // last one in reading order.
            if (dist[p] > depth[id]) {
                depth[id] = dist[p];
                deepest[id] = p;
            }
        }
        cellCenters = new float[n * 3];
        skipped = new boolean[n];
        neighbors = new HashMap<>();
        // Cells under this many pixels count as small. For example, a 1000-pixel board gives 250.
        int small = size * size / 4000;
        for (int i = 0; i < n; i++) {
            // Depth 10 at fitScale 2 gives a text size of 28.
            float textSize = 1.4f * depth[i] * fitScale;
            cellCenters[i * 3] = (deepest[i] % size + 0.5f) * fitScale;
            // The baseline is moved down by 0.35 of the text size, so the digits sit roughly
            // centred on the deepest pixel.
            cellCenters[i * 3 + 1] = (deepest[i] / size + 0.5f) * fitScale + 0.35f * textSize;
            cellCenters[i * 3 + 2] = textSize;
            if (area[i] == 0) {
                // Hidden under other cells: nothing to colour.
                skipped[i] = true;
                // Hidden cells raise cellCounts but are not added to pages.
                markFilled(i);
            }
        }
        for (int i = 0; i < n; i++) {
            // Only visible small cells look for an owner.
            if (area[i] == 0 || area[i] >= small) continue;
            int owner = -1;
            for (int j : touching.get(i)) {
                // The owner is the largest touching cell that has the same colour number and is
                // not small itself.
                if (cellNumbers[j] == cellNumbers[i] && area[j] >= small && (owner < 0 || area[j] > area[owner])) owner = j;
            }
            if (owner < 0) continue;
            // A small cell without such a neighbour stays pickable on its own.
            skipped[i] = true;
            if (!neighbors.containsKey(owner)) neighbors.put(owner, new ArrayList<Integer>());
            neighbors.get(owner).add(i);
        }
    }

    /** Colours a cell and records it as the next page; a filled cell stays as it is. */
    public void fillCell(int cell) {
        // Ignoring filled cells keeps pages free of duplicates.
        if (cell < 0 || cell >= filled.length || filled[cell]) return;
        markFilled(cell);
        pages.add(cell);
        if (pixelBitmap != null) {
            // Only this cell is drawn, instead of redrawing the whole board.
            drawCell(new Canvas(pixelBitmap), boardPaths, cell, filled, highlight, true, size);
        }
    }

    /** Shades the open cells of one palette colour; -1 turns it off. */
    public void highlightColor(int index) {
        highlight = index;
        redraw();
    }

    /** Clears the progress in memory (the saved files are CompletionStore's to remove). */
    public void reset() {
        // Before a figure is parsed there is nothing to clear.
        if (filled == null) return;
        pages.clear();
        for (int i = 0; i < filled.length; i++) filled[i] = false;
        for (int i = 0; i < colors.size(); i++) cellCounts.set(i, 0);
        if (skipped != null && cellMap != null) {
            // Hidden cells count as done from the start, as prepare() set them.
            int[] area = new int[filled.length];
            // prepare() does not keep the areas, so they are counted again from cellMap. Only
            // hidden cells are refilled; small cells with an owner are not.
            for (int id : cellMap) if (id != NO_CELL) area[id]++;
            for (int i = 0; i < area.length; i++) if (area[i] == 0) markFilled(i);
        }
        redraw();
    }

    /** Saves the finished figure: its progress and its picture. */
    public void saveSvg(String fileName, Context c) {
        saveText(fileName);
        // The progress picture is 240 pixels square.
        exportVideo(fileName, c, 240);
    }

    /** Writes the pages to &lt;root&gt;order/&lt;name&gt;.txt. */
    public void saveText(String fileName) {
        if (pages == null) return;
        File file = orderFile(fileName, ".txt");
        // The order folder may not exist yet.
        file.getParentFile().mkdirs();
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            for (int cell : pages) writer.write(cell + "\n");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the video values at videoSize from the figure and its pages: the cells' pixels in the
     * order they were filled, then those of the cells never filled.
     */
    public void exportPreview(String fileName, int videoSize) {
        if (filled == null) return;
        int n = filled.length;
        Path[] paths = pathsAt(videoSize);
        // The previous bitmaps are recycled before they are replaced.
        if (coloredBitmap != null) coloredBitmap.recycle();
        coloredBitmap = Bitmap.createBitmap(videoSize, videoSize, Bitmap.Config.ARGB_8888);
        draw(new Canvas(coloredBitmap), paths, null, -1, false, videoSize);
        if (thumbnail != null) thumbnail.recycle();
        thumbnail = Bitmap.createBitmap(videoSize, videoSize, Bitmap.Config.ARGB_8888);
        Paint gray = new Paint();
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns the colours into grey.
        matrix.setSaturation(0);
        gray.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(thumbnail).drawBitmap(coloredBitmap, 0, 0, gray);

        int[] pixels = new int[videoSize * videoSize];
        coloredBitmap.getPixels(pixels, 0, videoSize, 0, 0, videoSize, videoSize);
        regionMap = new int[videoSize][videoSize];
        int[] ids = cellIds(videoSize);
        // A counting sort by cell: start[c + 1] first counts cell c's pixels, then the prefix sums
        // turn it into the start index. For two cells of 3 and 2 pixels, start becomes {0, 3, 5}.
        int[] start = new int[n + 1];
        for (int p = 0; p < ids.length; p++) {
            // regionMap is indexed [x][y], the reverse of the pixel array's order.
            regionMap[p % videoSize][p / videoSize] = pixels[p];
            if (ids[p] != NO_CELL) start[ids[p] + 1]++;
        }
        for (int i = 0; i < n; i++) start[i + 1] += start[i];
        int[] byCell = new int[start[n]];
        int[] next = start.clone();
        for (int p = 0; p < ids.length; p++) {
            // x = 12, y = 34 is stored as 120034. This is unambiguous while videoSize is at most
            // 10000.
            if (ids[p] != NO_CELL) byCell[next[ids[p]]++] = (p % videoSize) * 10000 + p / videoSize;
        }
        ArrayList<Integer> order = new ArrayList<>();
        boolean[] seen = new boolean[n];
        // Only a cell's first appearance in pages counts.
        for (int cell : pages) {
            if (!seen[cell]) order.add(cell);
            seen[cell] = true;
        }
        // Cells that were never filled follow in index order, so colorValues covers every cell
        // pixel exactly once.
        for (int i = 0; i < n; i++) if (!seen[i]) order.add(i);
        colorValues = new int[byCell.length];
        int k = 0;
        for (int cell : order) {
            for (int j = start[cell]; j < start[cell + 1]; j++) colorValues[k++] = byCell[j];
        }
        // An empty list runs every pixel at the same pace.
        numberList = new ArrayList();
    }

    /** Writes the board as it stands, at size x size, to &lt;root&gt;share/&lt;name&gt;_&lt;size&gt;.png, and to the gallery too when asked. */
    public void exportPng(String fileName, int size, boolean toGallery) {
        Bitmap bitmap = scaledBoard(size);
        if (bitmap == null) return;
        // Unlike baseName, this keeps the "z_fig_" prefix: "z_fig_cat.svg" at 512 gives
        // "z_fig_cat_512.png".
        String name = fileName.replace(".svg", "") + "_" + size + ".png";
        File file = new File(AppStorage.getRootPath() + "share/" + name);
        writePng(bitmap, file);
        // The gallery copy is made only on Android 11 (API 30) and later.
        if (toGallery && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ImageShareHelper.saveToGallery(bitmap, name, context);
        }
        bitmap.recycle();
    }

    /** Writes the board as it stands, at size x size, as the figure's progress picture (files/order/&lt;name&gt;.png). */
    public void exportVideo(String fileName, Context c, int size) {
        Bitmap bitmap = scaledBoard(size);
        if (bitmap == null) return;
        writePng(bitmap, pictureFile(fileName, c));
        bitmap.recycle();
    }

    public void release() {
        // The isRecycled check keeps a bitmap from being recycled twice.
        for (Bitmap b : new Bitmap[]{pixelBitmap, thumbnail, coloredBitmap}) {
            if (b != null && !b.isRecycled()) b.recycle();
        }
        pixelBitmap = null;
        thumbnail = null;
        coloredBitmap = null;
    }

    // ------------------------------------------------------------------------------------------------

    /** Reads the cells and the palette; false when the file is missing or unreadable. */
    private boolean parse(String fileName) {
        String path = packPath(context, SVG_PACK, "svg/z_fig_" + baseName(fileName) + ".svg");
        if (path == null || !new File(path).isFile()) return false;
        // The cells of an earlier figure are dropped so that a new parse does not add to them.
        cellPaths.clear();
        viewBox = null;
        ArrayList<Integer> numbers = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(path)) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the file's encoding itself.
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("svg")) {
                    viewBox = readViewBox(parser);
                } else if (parser.getName().equals("path")) {
                    String fill = parser.getAttributeValue(null, "fill");
                    String d = parser.getAttributeValue(null, "d");
                    // Only paths with a fill attribute other than "none" are cells, so cell
                    // indexes follow the order of those paths in the file.
                    if (fill == null || d == null || fill.equals("none")) continue;
                    cellPaths.add(PathParser.createPathFromPathData(d));
                    numbers.add(parseColor(fill));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // pathsAt needs the viewBox, and a figure without cells has nothing to colour.
        if (viewBox == null || cellPaths.isEmpty()) return false;
        int n = numbers.size();
        cellNumbers = new int[n];
        colors = new ArrayList<>();
        cellTotals = new ArrayList<>();
        cellCounts = new ArrayList<>();
        colorVisible = new ArrayList<>();
        colorIndexByNumber = new HashMap<>();
        for (int i = 0; i < n; i++) {
            int number = numbers.get(i);
            cellNumbers[i] = number;
            Integer index = colorIndexByNumber.get(number);
            if (index == null) {
                index = colors.size();
                colorIndexByNumber.put(number, index);
                colors.add(number);
                cellTotals.add(0);
                cellCounts.add(0);
                // Uses the 299/587/114 luminance weights. Pure red (255, 0, 0) gives 76, which is
                // below 128, so the colour counts as dark.
                colorVisible.add((Color.red(number) * 299 + Color.green(number) * 587 + Color.blue(number) * 114) / 1000 < 128);
            }
            cellTotals.set(index, cellTotals.get(index) + 1);
        }
        filled = new boolean[n];
        skipped = new boolean[n];
        pages = new ArrayList<>();
        return true;
    }

    private void readProgress(String fileName) {
        for (String line : readLines(orderFile(fileName, ".txt"))) {
            try {
                int cell = Integer.parseInt(line.trim());
                // Out-of-range or repeated cells in the file are ignored.
                if (cell >= 0 && cell < filled.length && !filled[cell]) {
                    markFilled(cell);
                    pages.add(cell);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private void markFilled(int cell) {
        if (filled[cell]) return;
        filled[cell] = true;
        // Every cell's number was registered by parse(), so this lookup always finds an index.
        int index = colorIndexByNumber.get(cellNumbers[cell]);
        cellCounts.set(index, cellCounts.get(index) + 1);
    }

    private static RectF readViewBox(XmlPullParser parser) {
        String box = parser.getAttributeValue(null, "viewBox");
        if (box != null) {
            // Values may be separated by spaces or commas. "0 0 100 50" gives RectF(0, 0, 100,
            // 50).
            String[] v = box.trim().split("[\\s,]+");
            float x = Float.parseFloat(v[0]), y = Float.parseFloat(v[1]);
            return new RectF(x, y, x + Float.parseFloat(v[2]), y + Float.parseFloat(v[3]));
        }
        String w = parser.getAttributeValue(null, "width");
        String h = parser.getAttributeValue(null, "height");
        if (w == null || h == null) return null;
        // Only a "px" suffix is stripped. Any other unit fails to parse, and parse() then returns
        // false.
        return new RectF(0, 0, Float.parseFloat(w.replace("px", "")), Float.parseFloat(h.replace("px", "")));
    }

    private static int parseColor(String text) {
        String s = text.trim();
        // "#abc" becomes "#aabbcc", the six-digit form that Color.parseColor reads.
        if (s.length() == 4 && s.charAt(0) == '#') {
            s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
        }
        // Alpha is forced to opaque, so equal colours give equal numbers and cells are drawn
        // opaque.
        return Color.parseColor(s) | 0xFF000000;
    }

    /** The cells' paths fitted, centred, into a square of side px. */
    private Path[] pathsAt(int px) {
        // A 200 x 100 viewBox at px 400 gives scale 2, a height of 200 and a vertical offset of
        // 100.
        float scale = px / Math.max(viewBox.width(), viewBox.height());
        Matrix matrix = new Matrix();
        matrix.setTranslate(-viewBox.left, -viewBox.top);
        matrix.postScale(scale, scale);
        matrix.postTranslate((px - viewBox.width() * scale) / 2, (px - viewBox.height() * scale) / 2);
        Path[] paths = new Path[cellPaths.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new Path();
            cellPaths.get(i).transform(matrix, paths[i]);
        }
        return paths;
    }

    /** Which cell covers each pixel (y * px + x), later paths over earlier ones as the SVG paints them. */
    private int[] cellIds(int px) {
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        // At board size, the board's paths are reused.
        Path[] paths = px == size && boardPaths != null ? boardPaths : pathsAt(px);
        for (int i = 0; i < paths.length; i++) {
            // Cell i is painted with the RGB value i + 1, so the transparent background (0) means
            // no cell. Anti-aliasing is off so that every pixel keeps an exact id.
            paint.setColor(0xFF000000 | (i + 1));
            canvas.drawPath(paths[i], paint);
        }
        int[] ids = new int[px * px];
        bitmap.getPixels(ids, 0, px, 0, 0, px, px);
        bitmap.recycle();
        for (int p = 0; p < ids.length; p++) {
            int id = (ids[p] & 0xFFFFFF) - 1;
            // The unsigned shift reads the alpha. Pixels that were never painted are not opaque,
            // so they map to NO_CELL.
            ids[p] = (ids[p] >>> 24) == 0xFF && id >= 0 && id < paths.length ? id : NO_CELL;
        }
        return ids;
    }

    private static void touch(ArrayList<HashSet<Integer>> touching, int a, int b) {
        if (b == NO_CELL || b == a) return;
        touching.get(a).add(b);
        touching.get(b).add(a);
    }

    private void redraw() {
        if (pixelBitmap == null) return;
        // The cells only paint their own area, so the board is first cleared to white.
        pixelBitmap.eraseColor(Color.WHITE);
        draw(new Canvas(pixelBitmap), boardPaths, filled, highlight, true, size);
    }

    /** Draws every cell: coloured when colored is null or colored[i], else white (or grey for the highlighted colour). */
    private void draw(Canvas canvas, Path[] paths, boolean[] colored, int highlightIndex, boolean outline, int px) {
        for (int i = 0; i < paths.length; i++) drawCell(canvas, paths, i, colored, highlightIndex, outline, px);
    }

    private void drawCell(Canvas canvas, Path[] paths, int i, boolean[] colored, int highlightIndex, boolean outline, int px) {
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        if (colored == null || colored[i]) {
            paint.setColor(cellNumbers[i]);
        } else if (colorIndexByNumber.get(cellNumbers[i]) == highlightIndex) {
            paint.setColor(0xFFC8C8C8);
        } else {
            paint.setColor(Color.WHITE);
        }
        canvas.drawPath(paths[i], paint);
        if (outline) {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            // 720 pixels gives a width of 2, never less than 1.
            paint.setStrokeWidth(Math.max(1f, px / 360f));
            paint.setColor(0xFF808080);
            canvas.drawPath(paths[i], paint);
        }
    }

    private Bitmap scaledBoard(int px) {
        if (pixelBitmap == null) return null;
        // Filtered scaling, so the downscaled picture is smoothed.
        return Bitmap.createScaledBitmap(pixelBitmap, px, px, true);
    }

    private static void writePng(Bitmap bitmap, File file) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The figure's name without its "z_fig_" prefix and its extension. */
    static String baseName(String fileName) {
        // "z_fig_cat.svg" gives "cat".
        String name = fileName.replaceFirst("\\.(svg|png|txt)$", "");
        return name.startsWith("z_fig_") ? name.substring(6) : name;
    }

    private static File orderFile(String fileName, String extension) {
        return new File(AppStorage.getRootPath() + "order/" + baseName(fileName) + extension);
    }

    private static File pictureFile(String fileName, Context c) {
        // The picture is kept in the app's files directory, not under the root path that orderFile
        // uses.
        return new File(c.getFilesDir(), "order/" + baseName(fileName) + ".png");
    }

    /** Absolute path of rel in the pack, or null while the pack is not on the device. */
    private static String packPath(Context c, String pack, String rel) {
        if (c == null) return null;
        String path = AssetPackPaths.resolveAbsolutePath(rel, pack, c);
        // This marker text is treated the same as a missing pack.
        return path == null || path.equals("assetPackManager=NULL") ? null : path;
    }

    private static boolean packHasFigures(Context c, String pack, String folder, String extension) {
        // A null context falls back to the app's context.
        String path = packPath(c != null ? c : AppStorage.appContext, pack, folder);
        File[] files = path == null ? null : new File(path).listFiles();
        if (files == null) return false;
        for (File f : files) {
            if (f.getName().startsWith("z_fig_") && f.getName().endsWith(extension)) return true;
        }
        return false;
    }

    /** The file's non-empty lines; none when it is missing. */
    private static List<String> readLines(File file) {
        ArrayList<String> lines = new ArrayList<>();
        // A missing file gives an empty list.
        if (!file.isFile()) return lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) lines.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }
}
