package permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * The storage permissions the main screen asks for. From Android 13 the app keeps its figures in
 * its own folder and asks for none, so the state counts as granted there.
 */
public class PermissionHelper {
    public static String[] permissionsTiramisu = {Manifest.permission.READ_MEDIA_IMAGES};
    public static String[] permissionsStorage = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * 1 when the storage permissions are granted (or not needed), else 0.
     */
    public static int permissionState(Activity activity) {
        // From Android 13 the storage permissions below no longer apply, so the state is 1 without
        // checking them.
        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
            return 1;
        }
        // Every permission must be granted; the first one missing gives 0.
        for (String permission : permissionsStorage) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
        }
        return 1;
    }
}
