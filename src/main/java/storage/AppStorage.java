package storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.galratix.ColorNo33_roma.R;

import java.io.File;

/**
 * The app's storage folders, network check and small shared helpers. The data root is the app's
 * own files folder; the folders comp/, fig/, order/, share/ and user/ live under it.
 */
public class AppStorage {

    // Folder the app used on shared storage before it moved into its own files folder.
    private static final String OLD_FOLDER = "ColorNo33";

    /**
     * The fallback for context() when the application cannot be read; it must be set before
     * storage is used then.
     */
    public static Context appContext;

    public static int permissionRequestState;

    private static Context context() {
        // The running application, also when an activity other than MainActivity starts first.
        try {
            // A call into a platform class that is not public API; if it fails or gives null,
            // appContext is used.
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) return app;
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
        return appContext;
    }

    private static String folder(File dir) {
        // The mkdirs result is not checked; isStorageReady tells whether the folder exists.
        if (!dir.exists()) dir.mkdirs();
        // Callers append names right after it, so the trailing slash is needed: root + "comp" is
        // the comp folder.
        return dir.getPath() + "/";
    }

    /** The data root, ending in "/"; created on first use. */
    public static String getRootPath() {
        return folder(context().getFilesDir());
    }

    /** The app's folder on external storage, ending in "/" (the data root when there is none). */
    public static String getExternalAppDirectory() {
        File dir = context().getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is not available.
        return dir == null ? getRootPath() : folder(dir);
    }

    public static boolean isStorageReady() {
        // Calling getRootPath also creates the folder, so this is false only when that creation
        // failed.
        return new File(getRootPath()).isDirectory();
    }

    /** The old data folder on shared storage, ending in "/". */
    public static String getOldDataDirPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/" + OLD_FOLDER + "/";
    }

    /** The user's own figures in the old data folder. */
    public static String getUserDataPath() {
        return getOldDataDirPath() + "user/";
    }

    /** Where the document pickers open: the old data folder. */
    public static Uri getInitialUri() {
        // The document id "primary:" plus the folder name names that folder on the primary shared
        // volume.
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + OLD_FOLDER);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // There is no active network info when the device has no network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The text put before the store link when the app or a figure is shared. */
    public static String getShareText(Context context) {
        return context.getString(R.string.app_name);
    }

    public static float convertToPixels(float dp, Context context) {
        // 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            // Trimmed so " 42 " gives 42; null text or "12a" gives defaultValue.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    public static void sendMail(Activity activity, String to, String subject, String body, Uri attachment) {
        // ACTION_SENDTO with a mailto Uri offers only mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null) intent.putExtra(Intent.EXTRA_STREAM, attachment);
        activity.startActivity(Intent.createChooser(intent, subject));
    }
}
