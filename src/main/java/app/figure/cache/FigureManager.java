/*
 * Keeps one process-wide catalogue of figures in static fields and answers category and figure
 * lookups from it. refresh reads the source flags and loads the new, video and hide lists from
 * assets the first time an activity is given. It then rebuilds the item list from one asset
 * source: SVG files, pixel PNG files, R.drawable fields or SVG asset files. Files in the user
 * folder and saved progress under the storage root are added to that list. Items are sorted, and
 * each name's part before the first "__" becomes the category list that getCategoryName,
 * getFiguresFor and getTabTitle read. The mode and the stored activity only take effect at the
 * next rebuild, and reset drops both lists so that the next getCategoryName rebuilds them.
 */
package app.figure.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.figure.CompletionStore;
import app.figure.FeatureFlags;

import assetpack.AssetPackPaths;
import storage.AppStorage;
import com.galratix.ColorNo33_roma.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class FigureManager {

    /**
     * One catalogue entry. A non-negative type is a field value read from R.drawable; negative
     * types mark the source: -2 user file, -3 SVG in full SVG mode, -4 SVG asset, -5 pixel PNG
     * asset.
     */
    public static class FigureItem {
        public int type = 0;
        public String name = "";
        /**
         * Absolute path of the saved PNG or user file behind the entry; left empty for asset and
         * resource entries.
         */
        public String path = "";
    }

    /**
     * Raw category prefixes such as "003_animal", each once, in the order they first appear in the
     * sorted items.
     */
    private static ArrayList categories;
    /**
     * FigureItem entries built by buildFigureList; names carry the "z_fig_" prefix only where the
     * source file or field name had it.
     */
    private static ArrayList items;
    /**
     * MODE_FULL lists the whole catalogue; MODE_PARTIAL lists only figures that have a saved file
     * or a completion record.
     */
    private static int mode;
    /**
     * Maps each line of new.txt to the count of distinct lines before it, so lines a, b give a→0,
     * b→1; a repeated line is re-put with the current size.
     */
    static HashMap newIndexMap;
    static HashSet videoNames;
    public static int MODE_FULL = 0;
    public static int MODE_PARTIAL = 1;
    /**
     * Both default to true and are overwritten from FeatureFlags on every refresh.
     */
    private static boolean hasDrawablePng = true;
    private static boolean hasAssetPixelPng = true;
    private static boolean hasSvg;
    /**
     * Last non-null activity given to refresh; refresh(null) keeps using it to resolve asset pack
     * paths.
     */
    private static AppCompatActivity context;
    static HashSet hiddenNames;
    /**
     * True when hide.txt is in the asset root; without it isHidden always answers false.
     */
    static boolean hasHideFile;
    /**
     * Keyed by display category name, such as "animal", with the localized tab title as value.
     */
    static HashMap tabTitleCache = new HashMap<>();
    static HashMap extraCache = new HashMap<>();

    /**
     * Reports whether any of the three source flags is set; the SVG flag is only read from
     * FeatureFlags when refresh gets a non-null activity.
     */
    public static boolean hasAnyFigures() {
        if (hasDrawablePng) {
            Log.i("hoge has", "hasDrawablePng");
            return true;
        } else {
            Log.i("hoge has", "NOT hasDrawablePng");
        }
        if (hasAssetPixelPng) {
            Log.i("hoge has", "hasAssetPixelPng");
            return true;
        } else {
            Log.i("hoge has", "NOT hasAssetPixelPng");
        }
        if (hasSvg) {
            Log.i("hoge has", "flagSvg");
            return true;
        } else {
            Log.i("hoge has", "NOT flagSvghasDrawablePng");
        }
        return false;
    }

    /**
     * Clearing categories makes the next getCategoryName call rebuild through refresh(null).
     */
    public static void reset() {
        FigureManager.categories = null;
        FigureManager.items = null;
        tabTitleCache = new HashMap<>();
        extraCache = new HashMap<>();
    }

    /**
     * Returns the completion store's names plus the names of files in order/ (SVG mode) or fig/
     * that contain "__". It is used so that hidden figures with progress stay listed.
     */
    private static HashSet collectExistingNames() {
        HashSet existingNames;
        File folderToScan;
        String contains;
        if (FigureManager.hasSvg) {
            existingNames = CompletionStore.loadCompletedSvg();
            folderToScan = new File(AppStorage.getRootPath() + "order");
            contains = ".txt";
        } else {
            existingNames = CompletionStore.loadCompleted();
            folderToScan = new File(AppStorage.getRootPath() + "fig");
            contains = ".png";
        }
        if (folderToScan.exists()) {
            File[] listFiles = folderToScan.listFiles();
            if (listFiles != null) {
                for (int i = 0; i < listFiles.length; i++) {
                    // Strips the extension everywhere in the name, so "003_animal__cat.png" is
                    // stored as "003_animal__cat", matching the store's form without the "z_fig_"
                    // prefix.
                    if (listFiles[i].isFile() && listFiles[i].getName().contains("__") && !existingNames.contains(listFiles[i].getName().replace(contains, ""))) {
                        existingNames.add(listFiles[i].getName().replace(contains, ""));
                    }
                }
            }
        }
        return existingNames;
    }

    /**
     * Rebuilds items and then categories from the current flags, mode and lists. SVG mode fills
     * items only from addSvgFigures. Otherwise one asset source is scanned, partial mode adds
     * saved figures through the type map, and user files are always added. The list is then sorted
     * before the categories are derived.
     */
    private static void buildFigureList() {
        HashSet collectExistingNames = null;
        File[] listFiles;
        File[] listFiles2;
        HashMap fig_id_name_path_map;
        // The saved-name set is only needed to let hidden figures through, which happens only in
        // full mode with a hide file.
        if (FigureManager.mode == MODE_FULL && hasHideFile) {
            collectExistingNames = collectExistingNames();
        }
        items = new ArrayList();
        if (FigureManager.hasSvg) {
            addSvgFigures();
        } else {
            // In partial mode, this maps each bare name to its source type, for example
            // "003_animal__cat" → -5; addFigFiles and addUserFigures look names up here.
            fig_id_name_path_map = new HashMap();
            // Only one source is scanned, in this order of precedence: asset-pack pixel PNGs, then
            // drawable resources, then asset-pack SVGs.
            if (hasAssetPixelPng) {
                try {
                    Log.i("hoge getData", "before getAbsoluteAssetPath 1");
                    listFiles = new File(AssetPackPaths.resolveAbsolutePath("pixel", "OnDemandPack_pixel", context)).listFiles();
                    if (listFiles != null) {
                        for (File file : listFiles) {
                            String fileName = file.getName();
                            // Hidden figures are skipped unless they already have saved progress
                            if (FigureManager.mode == MODE_FULL && isHidden(fileName.replace("z_fig_", "")) && (collectExistingNames == null || collectExistingNames.isEmpty() || !collectExistingNames.contains(fileName.replace("z_fig_", "").replace(".png", "")))) {
                                Log.i("hogehoge", "continue:name:" + fileName);
                            } else if (fileName.startsWith("z_fig_")) {
                                if (FigureManager.mode == MODE_FULL) {
                                    FigureItem figureItem = new FigureItem();
                                    figureItem.type = -5;
                                    figureItem.name = fileName.replace(".png", "");
                                    items.add(figureItem);
                                }
                                if (FigureManager.mode == MODE_PARTIAL) {
                                    fileName = fileName.replace("z_fig_", "").replace(".png", "");
                                    if (!fig_id_name_path_map.containsKey(fileName)) {
                                        fig_id_name_path_map.put(fileName, -5);
                                    }
                                }
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (hasDrawablePng) {
                try {
                    // Reads every public field of R.drawable by reflection. Field names have no
                    // extension, so the hidden and saved checks compare names only after removing
                    // "z_fig_".
                    Field[] fields = R.drawable.class.getFields();
                    for (Field field : fields) {
                        String name = field.getName();
                        if (FigureManager.mode == MODE_FULL && isHidden(name.replace("z_fig_", "")) && (collectExistingNames == null || collectExistingNames.isEmpty() || !collectExistingNames.contains(name.replace("z_fig_", "")))) {
                            Log.i("hogehoge", "continue:name:" + name);
                        } else {
                            // The static field's value is the drawable resource id, and it becomes
                            // the item type; fields without the "z_fig_" prefix are read but not
                            // used.
                            int intValue = (Integer) field.get(name);
                            if (name.startsWith("z_fig_")) {
                                if (FigureManager.mode == MODE_FULL) {
                                    FigureItem figureItem2 = new FigureItem();
                                    figureItem2.type = intValue;
                                    figureItem2.name = name;
                                    items.add(figureItem2);
                                }
                                if (FigureManager.mode == MODE_PARTIAL) {
                                    name = name.replace("z_fig_", "");
                                    if (!fig_id_name_path_map.containsKey(name)) {
                                        fig_id_name_path_map.put(name, intValue);
                                    }
                                }
                            }
                        }
                    }
                } catch (IllegalArgumentException e2) {
                    e2.printStackTrace();
                } catch (IllegalAccessException e3) {
                    e3.printStackTrace();
                }
            } else {
                try {
                    Log.i("hoge getData", "before getAbsoluteAssetPath 2");
                    // Same scan as the pixel branch, but for .svg files, with type -4.
                    listFiles2 = new File(AssetPackPaths.resolveAbsolutePath("svg", "OnDemandPack_svg", context)).listFiles();
                    if (listFiles2 != null) {
                        int length = listFiles2.length;
                        int index = 0;
                        while (index < length) {
                            File file2 = listFiles2[index];
                            String fileName2 = file2.getName();
                            if (FigureManager.mode == MODE_FULL && isHidden(fileName2.replace("z_fig_", "")) && (collectExistingNames == null || collectExistingNames.isEmpty() || !collectExistingNames.contains(fileName2.replace("z_fig_", "").replace(".svg", "")))) {
                                Log.i("hogehoge", "continue:name:" + fileName2);
                            } else if (fileName2.startsWith("z_fig_")) {
                                if (FigureManager.mode == MODE_FULL) {
                                    FigureItem figureItem3 = new FigureItem();
                                    figureItem3.type = -4;
                                    figureItem3.name = fileName2.replace(".svg", "");
                                    items.add(figureItem3);
                                }
                                if (FigureManager.mode == MODE_PARTIAL) {
                                    fileName2 = fileName2.replace("z_fig_", "").replace(".svg", "");
                                    if (!fig_id_name_path_map.containsKey(fileName2)) {
                                        fig_id_name_path_map.put(fileName2, -4);
                                    }
                                }
                            }
                            index++;
                        }
                    }
                } catch (IllegalArgumentException e4) {
                    e4.printStackTrace();
                }
            }
            // The asset scan above only filled the type map in partial mode, so these two calls
            // are what put catalogue figures into items.
            if (FigureManager.mode == MODE_PARTIAL) {
                addFigFiles(fig_id_name_path_map);
                addUserFigures(fig_id_name_path_map);
            }
            // User files are added in both modes; in partial mode addUserFiles keeps only those
            // with a saved PNG.
            addUserFiles();
        }
        // Sorting runs first so that category order follows the sorted names. "099_user__…" sorts
        // before any "z_fig_…" name because '0' precedes 'z', so in full mode the user category
        // comes first.
        sortItems();
        Log.i("hoge7", "Fig_id_name_path_list.size():" + items.size());
        categories = new ArrayList();
        HashSet hashSet = new HashSet();
        for (int i2 = 0; i2 < items.size(); i2++) {
            // For example, "z_fig_003_animal__cat" gives "003_animal", and
            // "099_user__100_a_colBN33.png" gives "099_user".
            String category = ((FigureItem) items.get(i2)).name.replace("z_fig_", "").split("__")[0];
            if (!hashSet.contains(category)) {
                hashSet.add(category);
                categories.add(category);
            }
        }
    }

    /**
     * Adds completed figures that have no saved PNG in fig/. These are user figures whose source
     * file still exists and catalogue figures found in the type map; every other completed name is
     * dropped.
     */
    private static void addUserFigures(HashMap fig_id_name_path_map) {
        HashSet loadCompleted = CompletionStore.loadCompleted();
        if (loadCompleted == null) {
            return;
        }

        for (String key : (HashSet<String>) loadCompleted) {
            // A figure with a saved PNG is already listed, by addFigFiles or for a user file by addUserFiles
            if (key.contains("__") && !new File(AppStorage.getRootPath() + "fig/" + key + ".png").exists()) {
                FigureItem figureItem = new FigureItem();
                figureItem.name = key;
                figureItem.path = "";
                // A catalogue figure takes its asset type and keeps an empty path; any other name
                // starts as -2.
                if (fig_id_name_path_map.containsKey(figureItem.name)) {
                    figureItem.type = (Integer) fig_id_name_path_map.get(figureItem.name);
                } else {
                    figureItem.type = -2;
                }
                // "099_user__100_a_colBN33.png" splits into "" and "a_colBN33.png", so the second
                // part names the file under user/.
                String[] split = figureItem.name.split("099_user__100_");
                if (split.length == 2) {
                    File file = new File(AppStorage.getRootPath() + "user/" + split[1]);
                    if (!file.exists()) {
                        continue;
                    }
                    figureItem.path = file.getAbsolutePath();
                } else if (figureItem.type == -2) {
                    continue;
                }
                items.add(figureItem);
            }
        }
    }

    /**
     * Lists saved PNGs in fig/ whose names are still in the catalogue map, with the PNG as their
     * path; it creates fig/ if missing.
     */
    private static void addFigFiles(HashMap fig_id_name_path_map) {
        File file = new File(AppStorage.getRootPath() + "fig");
        if (!file.exists()) {
            file.mkdir();
        }
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isFile() && listFiles[i].getName().contains("__")) {
                    FigureItem figureItem = new FigureItem();
                    figureItem.name = listFiles[i].getName().replace(".png", "");
                    figureItem.path = listFiles[i].getAbsolutePath();
                    if (fig_id_name_path_map.containsKey(figureItem.name)) {
                        figureItem.type = (Integer) fig_id_name_path_map.get(figureItem.name);
                        String[] split = figureItem.name.split("099_user__100_");
                        // A user figure whose source file still exists is left out here, because
                        // addUserFiles lists that one.
                        if (split.length != 2 || !new File(AppStorage.getRootPath() + "user/" + split[1]).exists()) {
                            items.add(figureItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills hiddenNames from the hide.txt asset when one exists. Otherwise hiddenNames is not
     * touched, so refresh tries again on its next call while the set is null.
     */
    public static void loadHiddenNames(AppCompatActivity context) {
        FigureManager.hasHideFile = hasHideAsset(context);
        if (FigureManager.hasHideFile) {
            FigureManager.hiddenNames = new HashSet();
            InputStream stream = null;
            BufferedReader reader = null;
            try {
                stream = context.getAssets().open("hide.txt");
                reader = new BufferedReader(new InputStreamReader(stream));

                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        // Lines are stored as read, so they must match "z_fig_" plus the name
                        // exactly, including any spaces. A read error ends the loop silently and
                        // keeps the lines read so far.
                        FigureManager.hiddenNames.add(line);
                    }
                }

            } catch (Exception ignored) {
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Rebuilds newIndexMap from new.txt and videoNames from video.txt; a missing or unreadable
     * file leaves its collection empty, or partly filled.
     */
    public static void loadNewAndVideoLists(AppCompatActivity context) {
        FigureManager.newIndexMap = new HashMap();
        InputStream stream = null;
        BufferedReader reader = null;
        try {
            stream = context.getAssets().open("new.txt");
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    // The index gives the position used by sortItems, so the first line of new.txt
                    // gets 0, which getNewestCategoryIndex looks for.
                    FigureManager.newIndexMap.put(line, FigureManager.newIndexMap.size());
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (stream != null) stream.close();
                if (reader != null) reader.close();
            } catch (Exception ignored) {}
        }

        FigureManager.videoNames = new HashSet();
        stream = null;
        reader = null;
        try {
            stream = context.getAssets().open("video.txt");
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    FigureManager.videoNames.add(line);
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (stream != null) stream.close();
                if (reader != null) reader.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Fills items in SVG mode with type -3 entries named without ".svg" and with an empty path; it
     * creates order/ if missing. Any exception during the scan ends it, and the items added so far
     * are kept.
     */
    private static void addSvgFigures() {
        File folder = new File(AppStorage.getRootPath() + "order");
        if (!folder.exists()) {
            folder.mkdir();
        }
        HashSet existingNames = null;
        HashSet completedSvg = null;
        // Full mode needs the saved names only to let hidden figures through; partial mode needs
        // the completed set to decide inclusion.
        if (mode == MODE_FULL) {
            if (hasHideFile) {
                existingNames = collectExistingNames();
            }
        } else {
            completedSvg = CompletionStore.loadCompletedSvg();
        }
        try {
            Log.i("hoge getData_svg", "before getAbsoluteAssetPath");
            File files[] = new File(AssetPackPaths.resolveAbsolutePath("svg", "OnDemandPack_svg", context)).listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                String name = file.getName();
                if ((FigureManager.mode == MODE_FULL && isHidden(name.replace("z_fig_", ""))) && (existingNames == null || existingNames.isEmpty() || !existingNames.contains(name.replace("z_fig_", "").replace(".svg", "")))) {
                    Log.i("hogehoge", "continue:name:" + name);
                } else if (name.contains(".svg")) {
                    FigureItem item = new FigureItem();
                    item.name = name.replace(".svg", "");
                    item.path = "";
                    item.type = -3;
                    // In partial mode a figure is kept only if order/<bare name>.txt exists or its
                    // bare name is in the completed set; for example "z_fig_003_animal__cat"
                    // checks order/003_animal__cat.txt.
                    if (FigureManager.mode != MODE_PARTIAL || new File(AppStorage.getRootPath() + "order/" + item.name.replace("z_fig_", "") + ".txt").exists() || completedSvg.contains(item.name.replace("z_fig_", ""))) {
                        items.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each file in user/ whose name contains "_colBN33" as a -2 entry, and creates user/ if
     * missing.
     */
    private static void addUserFiles() {
        File startFolder = new File(AppStorage.getRootPath() + "user");
        if (!startFolder.exists()) {
            startFolder.mkdir();
        }
        File[] subfiles = startFolder.listFiles();
        if (subfiles != null)
        for (int i = 0; i < subfiles.length; i++) {
            if (subfiles[i].isFile()) {
                if (subfiles[i].getName().contains("_colBN33")) {
                    FigureItem figureItem = new FigureItem();
                    // The prefix puts every user file in the "099_user" category; the file name,
                    // extension included, follows the "__".
                    figureItem.name = "099_user__100_" + subfiles[i].getName();
                    figureItem.path = subfiles[i].getAbsolutePath();
                    figureItem.type = -2;
                    // Partial mode keeps a user file only when fig/<full name>.png exists, such as
                    // fig/099_user__100_a_colBN33.png.png.
                    if (FigureManager.mode != MODE_PARTIAL || new File(AppStorage.getRootPath() + "fig/" + figureItem.name + ".png").exists()) {
                        items.add(figureItem);
                    }
                }
            }
        }
    }

    /**
     * Takes a display category name and returns new FigureItem copies of its entries, with
     * "z_fig_" removed from the names. Requires categories to be built already.
     */
    public static List getFiguresFor(String categoryName) {
        String realCategoryName = "";
        for (int i = 0; i < FigureManager.categories.size(); i++) {
            // Maps the display name back to the raw prefix; if none matches, realCategoryName
            // stays "" and only names whose category part is empty would match.
            if (getCategoryName(i).equals(categoryName)) {
                realCategoryName = (String)FigureManager.categories.get(i);
                break;
            }
        }
        ArrayList list = new ArrayList();
        for (int j = 0; j < FigureManager.items.size(); j++) {
            if (((FigureItem)FigureManager.items.get(j)).name.replace("z_fig_", "").split("__")[0].equals(realCategoryName)) {
                // Only the part between the first and second "__" is kept, so
                // "z_fig_003_animal__cat" becomes "003_animal__cat", and any later "__" part is
                // dropped.
                String itemName = ((FigureItem)FigureManager.items.get(j)).name.split("__")[1];
                FigureItem figureItem = new FigureItem();
                figureItem.type = ((FigureItem)FigureManager.items.get(j)).type;
                figureItem.name = realCategoryName + "__" + itemName;
                figureItem.path = ((FigureItem)FigureManager.items.get(j)).path;
                // A user file deleted since the last rebuild is dropped here; other types are
                // returned whatever their path.
                if (figureItem.type != -2 || new File(figureItem.path).exists()) {
                    list.add(figureItem);
                }
            }
        }
        return list;
    }

    public static int getMode() {
        return FigureManager.mode;
    }

    /**
     * Returns the display name of the category at index, rebuilding once through refresh(null)
     * when the list is missing or too short. It returns "" if the index is still out of range.
     */
    public static String getCategoryName(int index) {
        if (FigureManager.categories == null || FigureManager.categories.size() <= index) {
            refresh(null);
        }
        if (FigureManager.categories != null && FigureManager.categories.size() > index) {
            String category = (String)FigureManager.categories.get(index);
            // The display name drops everything up to and including the first
            // underscore, for example "003_animal" becomes "animal".
            return category.substring(category.indexOf('_') + 1);
        }
        return "";
    }

    public static int getCategoryCount() {
        return FigureManager.categories.size();
    }

    /**
     * Returns the category index of the first figure in new.txt, or 0 when the list is empty, that
     * figure is not in items, or its category is not found.
     */
    public static int getNewestCategoryIndex() {
        if (FigureManager.newIndexMap != null && !FigureManager.newIndexMap.isEmpty()) {
            HashSet<String> itemNames = new HashSet<>();
            for (int i = 0; i < items.size(); i++) {
                itemNames.add(((FigureItem) items.get(i)).name);
            }
            for (Map.Entry<String, Integer> entry : ((HashMap<String, Integer>) FigureManager.newIndexMap).entrySet()) {
                // Only the entry with index 0 is checked; the break ends the loop after it,
                // whatever the outcome.
                if (entry.getValue() == 0) {
                    String key = entry.getKey();
                    String categoryName = key.replace("z_fig_", "").split("__")[0];
                    // Compares against item names as stored, so the new.txt line must match the
                    // item name form, including any "z_fig_" prefix.
                    if (itemNames.contains(key)) {
                        for (int i = 0; i < categories.size(); i++) {
                            if (categories.get(i).equals(categoryName)) {
                                return i;
                            }
                        }
                    }
                    break;
                }
            }
        }
        return 0;
    }

    /**
     * Reports whether the SVG (order/, ".txt") or PNG (fig/, ".png") store has any progress,
     * creating the folder if it is missing.
     */
    public static boolean hasAnyFiles(Boolean useSvg) {
        HashSet existingNames;
        File folder;
        String contains;
        if (useSvg) {
            existingNames = CompletionStore.loadCompletedSvg();
            folder = new File(AppStorage.getRootPath() + "order");
            contains = ".txt";
        } else {
            existingNames = CompletionStore.loadCompleted();
            folder = new File(AppStorage.getRootPath() + "fig");
            contains = ".png";
        }
        // A non-empty completion record is enough, so the folder is only scanned when the store is
        // empty.
        if (existingNames.size() > 0) {
            return true;
        }
        if (!folder.exists()) {
            folder.mkdir();
        }
        File[] listFiles = folder.listFiles();
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isFile() && listFiles[i].getName().contains("__") && listFiles[i].getName().contains(contains)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only the asset root listing for a file named hide.txt.
     */
    private static boolean hasHideAsset(AppCompatActivity context) {
        AssetManager assets = context.getAssets();
        List list = null;
        try {
            list = Arrays.asList(assets.list(""));
        } catch (IOException e) {
        }
        if (!list.contains("hide.txt")) {
            return false;
        }
        return true;
    }

    /**
     * Updates the source flags, loads the asset lists once, and stores the activity before the
     * rebuild reads all of them. With a null activity, hasSvg and the stored activity keep their
     * last values.
     */
    public static void refresh(AppCompatActivity context) {
        hasDrawablePng = FeatureFlags.hasDrawablePng();
        hasAssetPixelPng = FeatureFlags.hasAssetPixelPng(context);
        // The lists load only when still null and an activity is given, so later refreshes reuse
        // them.
        if (context != null && FigureManager.newIndexMap == null) {
            loadNewAndVideoLists(context);
        }
        if (context != null && FigureManager.hiddenNames == null) {
            loadHiddenNames(context);
        }
        if (context != null) {
            hasSvg = FeatureFlags.hasSvg(context);
            FigureManager.context = context;
        }
        buildFigureList();
    }

    /**
     * Takes a name without "z_fig_" and adds it back for the lookup, so
     * isHidden("003_animal__cat") checks "z_fig_003_animal__cat". Blank names and absent lists
     * give false.
     */
    public static boolean isHidden(String fign) {
        if (!hasHideFile) {
            return false;
        }
        if (FigureManager.hiddenNames == null || FigureManager.hiddenNames.isEmpty()) {
            return false;
        }
        if (fign.trim().isEmpty()) {
            return false;
        }
        return FigureManager.hiddenNames.contains("z_fig_" + fign);
    }

    /**
     * Same lookup rule as isHidden, against the lines of new.txt.
     */
    public static boolean isNew(String fign) {
        if (FigureManager.newIndexMap == null || FigureManager.newIndexMap.isEmpty()) {
            return false;
        }
        if (fign.trim().isEmpty()) {
            return false;
        }
        return FigureManager.newIndexMap.containsKey("z_fig_" + fign);
    }

    /**
     * Same lookup rule as isHidden, against the lines of video.txt.
     */
    public static boolean isVideo(String fign) {
        if (FigureManager.videoNames == null || FigureManager.videoNames.isEmpty()) {
            return false;
        }
        if (fign.trim().isEmpty()) {
            return false;
        }
        return FigureManager.videoNames.contains("z_fig_" + fign);
    }

    public static String getEmptyLabel(Context context, String category) {
        return "";
    }

    /**
     * Returns the tab_<display name> string resource for a category, falling back to the category
     * text itself. With a null context, the category is returned unchanged.
     */
    public static String getTabTitle(Context context, String category) {
        if (context != null) {
            if (!FigureManager.tabTitleCache.isEmpty() && FigureManager.tabTitleCache.containsKey(category)) {
                return (String)FigureManager.tabTitleCache.get(category);
            }
            // On a miss the cache is filled for every category at once, and categories that have
            // no resource are scanned again on each later miss.
            for (int i = 0; i < getCategoryCount(); i++) {
                String categoryName = getCategoryName(i);
                // For example, display name "animal" looks up the string resource tab_animal;
                // getIdentifier returns 0 when there is none.
                int identifier = context.getResources().getIdentifier("tab_" + categoryName, "string", context.getPackageName());
                if (identifier > 0) {
                    FigureManager.tabTitleCache.put(categoryName, context.getResources().getString(identifier));
                }
            }
            if (FigureManager.tabTitleCache.containsKey(category)) {
                return (String)FigureManager.tabTitleCache.get(category);
            }
            return category;
        }
        return category;
    }

    /**
     * Takes effect at the next refresh or rebuild, not on the current lists.
     */
    public static void setPartialMode() {
        FigureManager.mode = MODE_PARTIAL;
    }

    /**
     * Takes effect at the next refresh or rebuild, not on the current lists.
     */
    public static void setFullMode() {
        FigureManager.mode = MODE_FULL;
    }

    // Within one category, figures listed in new.txt come first in file order; the rest sort by name
    private static void sortItems() {
        if (FigureManager.items != null && !FigureManager.items.isEmpty()) {
            Collections.sort((List<FigureItem>) FigureManager.items, new Comparator<FigureItem>() {
                public int compare(FigureItem figureItem, FigureItem figureItem2) {
                    // The new.txt order applies only between two items of the same category; items
                    // in different categories, or when new.txt is empty, compare by full name.
                    if (FigureManager.newIndexMap != null && !FigureManager.newIndexMap.isEmpty() && figureItem.name.replace("z_fig_", "").split("__")[0].equals(figureItem2.name.replace("z_fig_", "").split("__")[0])) {
                        if (FigureManager.newIndexMap.containsKey(figureItem.name) && FigureManager.newIndexMap.containsKey(figureItem2.name)) {
                            // With new.txt lines dog (0) and cat (1) in one category, dog sorts
                            // before cat, and both sort before an unlisted ant; the keys must
                            // equal the stored item names.
                            return (int)FigureManager.newIndexMap.get(figureItem.name) - (int)FigureManager.newIndexMap.get(figureItem2.name);
                        }
                        if (FigureManager.newIndexMap.containsKey(figureItem.name)) {
                            return -1;
                        }
                        if (FigureManager.newIndexMap.containsKey(figureItem2.name)) {
                            return 1;
                        }
                    }
                    return figureItem.name.compareTo(figureItem2.name);
                }
            });
        }
    }
}
