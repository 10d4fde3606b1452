package storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The app's data as a zip backup, and imports from a folder the user picks (a document tree, or a
 * plain folder given as a file Uri).
 */
public class BackupArchive {

    /** The data folders that a backup or the old data folder holds. */
    private static final String[] FOLDERS = {"comp", "fig", "order", "user"};

    /** Writes files (folders with all they hold) into a zip at uri, each named by its path under base. */
    public static void exportZip(Context context, String base, List<File> files, Uri uri) throws IOException {
        // Closing the stream writes the zip's central directory; without it the file cannot be
        // read back.
        try (ZipOutputStream zip = new ZipOutputStream(context.getContentResolver().openOutputStream(uri))) {
            for (File file : files) addToZip(zip, base, file);
        }
    }

    private static void addToZip(ZipOutputStream zip, String base, File file) throws IOException {
        // listFiles is non-null only for folders, so folders recurse and an empty folder adds no
        // entry.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) addToZip(zip, base, child);
        } else if (file.isFile()) {
            // base must be a prefix of every path, slash included: base "root/" and "root/fig/a"
            // give entry "fig/a", which target() maps by "fig".
            zip.putNextEntry(new ZipEntry(file.getPath().substring(base.length())));
            // Copying to the stream leaves the zip open for the next entry.
            FileUtils.copyFile(file, zip);
            zip.closeEntry();
        }
    }

    /**
     * Reads a zip written by exportZip: entry "name/rest" goes to targets.get(name) + "/rest". The
     * whole zip is checked before anything is written, so a file that is not a backup throws and
     * changes nothing.
     */
    public static void importZip(Context context, Uri uri, Map<String, String> targets) throws IOException {
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(context.getContentResolver().openInputStream(uri))) {
            // The first pass only checks names; every entry must map to a known folder before any
            // file is written.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; entries++) {
                target(entry.getName(), targets);
            }
        }
        // An empty zip, or data that is not a zip at all, gives no entries.
        if (entries == 0) throw new IOException("Not a backup: " + uri);
        // A second stream, since a ZipInputStream cannot go back to its start.
        try (ZipInputStream zip = new ZipInputStream(context.getContentResolver().openInputStream(uri))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // copyToFile leaves the zip stream open, which the next getNextEntry needs, and
                // replaces an existing file.
                FileUtils.copyToFile(zip, new File(target(entry.getName(), targets)));
            }
        }
    }

    private static String target(String entry, Map<String, String> targets) throws IOException {
        int slash = entry.indexOf('/');
        // A name without a slash, or with an unknown first folder, has no target.
        String folder = slash < 0 ? null : targets.get(entry.substring(0, slash));
        // Any name containing "..", even "fig/a..b", is refused.
        if (folder == null || entry.contains("..")) throw new IOException("Not a backup entry: " + entry);
        // The substring keeps the slash: "fig/a.txt" with fig mapped to "root/fig" gives
        // "root/fig/a.txt".
        return folder + entry.substring(slash);
    }

    /** Copies comp, fig, order and user of the picked old data folder into the data root. */
    public static void restore(Context context, Uri treeUri) throws IOException {
        DocumentFile root = folder(context, treeUri);
        int copied = 0;
        // Only these four folders are copied; share/ is not part of the old data.
        for (String name : FOLDERS) {
            DocumentFile dir = root.findFile(name);
            if (dir != null && dir.isDirectory()) {
                copied += copyFiles(context, dir, AppStorage.getRootPath() + name, "");
            }
        }
        // A folder with none of them, or only empty ones, counts as holding no app data.
        if (copied == 0) throw new FileNotFoundException("No app data in " + treeUri);
    }

    /** Copies the user figure files (name_colBN33) of the picked folder into user/; returns how many. */
    public static int importUserData(Context context, Uri treeUri) throws IOException {
        // Only files directly in the picked folder are copied, not those in its subfolders.
        return copyFiles(context, folder(context, treeUri), AppStorage.getRootPath() + "user", "_colBN33");
    }

    private static DocumentFile folder(Context context, Uri uri) {
        // A file Uri stands for a plain folder read directly; anything else is taken as a document
        // tree.
        return "file".equals(uri.getScheme())
                ? DocumentFile.fromFile(new File(uri.getPath()))
                : DocumentFile.fromTreeUri(context, uri);
    }

    private static int copyFiles(Context context, DocumentFile dir, String target, String suffix) throws IOException {
        int count = 0;
        for (DocumentFile file : dir.listFiles()) {
            String name = file.getName();
            // An empty suffix matches every name; folders and nameless documents are skipped.
            if (!file.isFile() || name == null || !name.endsWith(suffix)) continue;
            try (InputStream in = context.getContentResolver().openInputStream(file.getUri())) {
                // A file of the same name in the target is replaced, and the target folder is
                // created when missing.
                FileUtils.copyInputStreamToFile(in, new File(target, name));
            }
            count++;
        }
        return count;
    }
}
