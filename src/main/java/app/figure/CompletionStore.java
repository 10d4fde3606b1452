/*
 * Keeps two sets of completed figure names, comp.txt and comp_svg.txt, as newline-separated text
 * files under the comp folder of AppStorage's root path. Each add or remove reloads the whole file
 * into a HashSet, changes it and rewrites the file, so no copy is cached between calls. The shared
 * readFailed flag carries the outcome of the last load into addEntry. resetFigure also deletes the
 * figure's text file and PNG through FeatureFlags, and deleteFigureFiles deletes PNGs from the fig
 * folder.
 */
package app.figure;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.mozilla.universalchardet.UniversalDetector;

import storage.AppStorage;

public abstract class CompletionStore {

    // Set when loadSet could not read its list, so that addEntry does not save a set that lacks
    // the entries it could not read.
    private static boolean readFailed;

    /**
     * Touches comp.txt only; names in comp_svg.txt are removed through resetFigure.
     */
    public static void unmarkCompleted(String fileName) {
        removeEntry(fileName, false);
    }

    /**
     * Saves only when the name is present, so removing an absent name leaves the file as it was.
     */
    private static void removeEntry(String fileName, Boolean svg) {
        HashSet<String> set2 =
                svg ? loadCompletedSvg() : loadCompleted();
        //該当ファイル名がリストに存在すれば削除して保存
        if (set2.contains(fileName)) {
            set2.remove(fileName);
            if (svg) saveSvgCompleted(set2);
            else saveCompleted(set2);
        }
    }

    /**
     * Only the SVG list is updated here; comp.txt keeps the name if it is there.
     */
    public static void resetFigure(String fileName, Context con) {
        //        単語リスト「comp_svg.txt」からファイル名を削除して保存
        removeEntry(fileName, true);
        //        ファイル「""+fileName+".txt」を削除
        FeatureFlags.deleteFile(fileName + ".txt");
        FeatureFlags.deleteImageFile(fileName + ".png", con);
    }

    /**
     * For each name in the raw set it deletes fig/<name>.png under the root path, and names
     * without a file are skipped.
     */
    public static void deleteFigureFiles(HashSet completed) {
        String path = AppStorage.getRootPath() + "fig/";
        Iterator it = completed.iterator();

        while (it.hasNext()) {
            String key = (String) it.next();

            File imgFile = new File(path + key + ".png");
            if (imgFile.exists()) imgFile.delete();
        }
    }

    public static HashSet loadCompleted() {
        return loadSet("comp.txt");
    }

    /**
     * Returns an empty set when storage is not ready or the file is missing. When storage is not
     * ready it returns before readFailed is reset, so the flag keeps its previous value.
     */
    private static HashSet loadSet(String name) {
        String line = "";
        HashSet singleSet = new HashSet();

        if (!AppStorage.isStorageReady()) {
            return singleSet;
        }

        readFailed = false;
        try {
            File dir = new File(AppStorage.getRootPath() + "comp");
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, name);
            if (file.exists()) {
                // The charset is detected from the file's bytes, and UTF-8 is used when detection
                // gives null.
                String n = UniversalDetector.detectCharset(file);

                if (n == null) n = "UTF-8";
                line = FileUtils.readFileToString(file, n);
            }
        } catch (IOException ie) {
            ie.printStackTrace();
            readFailed = true;
        }

        String[] s = line.split("\n");

        if (s.length < 1) return singleSet;

        for (int i = 0; i < s.length; i++) {
            // Blank lines are skipped, but the untrimmed line is stored, so a name followed by \r
            // in a CRLF file keeps the \r.
            String buf = s[i].trim();
            if (!buf.isEmpty()) {
                singleSet.add(s[i]);
            }
        }

        return singleSet;
    }

    public static HashSet loadCompletedSvg() {
        return loadSet("comp_svg.txt");
    }

    public static void markCompleted(String fileName) {
        addEntry(fileName, false);
    }

    /**
     * readFailed must be read right after the load above, because the next loadSet call overwrites
     * it.
     */
    private static void addEntry(String fileName, boolean svg) {
//        単語リスト「comp.txt/comp_svg.txt」を全て読み込む
        HashSet<String> set2 =
                svg ? loadCompletedSvg() : loadCompleted();
//        単語リストの中にファイル名が存在しなければ
        if (!set2.contains(fileName) && !readFailed) {
//            単語リストにファイル名を追加
            set2.add(fileName);
//            単語リストを書き込む
            if (svg) saveSvgCompleted(set2);
            else saveCompleted(set2);
        }
    }

    public static void markSvgCompleted(String fileName)
    {
        addEntry(fileName, true);
    }

    /**
     * Returns saveSet's result, which is true only after the whole set has been written.
     */
    public static boolean saveCompleted(HashSet completedSet) {
        return saveSet(completedSet, "comp.txt");
    }

    /**
     * Truncates the file (append false) and writes every element followed by \n in HashSet
     * iteration order, so the file matches the given set. The writer uses the platform default
     * charset and loadSet detects it again on reading. Returns false when storage is not ready or
     * an IOException occurs, and elements must be Strings.
     */
    private static boolean saveSet(HashSet set, String name) {
        boolean success = false;
        if (!AppStorage.isStorageReady())
        {
            return success;
        }
        try
        {
            File dir = new File(AppStorage.getRootPath() + "comp");
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, name);
            FileOutputStream out = new FileOutputStream(file, false);

            OutputStreamWriter writer = new OutputStreamWriter(out);
            StringBuilder buf = new StringBuilder();
            Iterator it = set.iterator();
            while (it.hasNext())
            {
                Object e = it.next();
                buf.append((String) e).append("\n");
            }
            try {
                writer.write(buf.toString());
                writer.flush();
            } finally {
                writer.close();
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    public static boolean saveSvgCompleted(HashSet comp) {
        return saveSet(comp, "comp_svg.txt");
    }
}
