package search;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the user's figure files (name_colBN33, as the camera screen saves them) on shared storage,
 * for the import on systems that still let the app read it (before Android 11).
 */
public class ImageSearcher {

    /**
     * The suffix must end the file name, so a name with an extension after it does not match.
     */
    private static final String SUFFIX = "_colBN33";

    /** The paths of the figure files in folder and all its subfolders; all of shared storage when folder is null. */
    public static ArrayList<String> findImages(Context context, String folder) {
        ArrayList<String> paths = new ArrayList<>();
        collect(folder == null ? Environment.getExternalStorageDirectory() : new File(folder), paths);
        return paths;
    }

    private static void collect(File dir, ArrayList<String> paths) {
        File[] files = dir.listFiles();
        // listFiles gives null for folders that cannot be read; they are skipped.
        if (files == null) return;
        for (File file : files) {
            // Every subfolder is searched, so a search of all shared storage walks the whole tree.
            if (file.isDirectory()) {
                collect(file, paths);
            } else if (file.getName().endsWith(SUFFIX)) {
                paths.add(file.getPath());
            }
        }
    }
}
