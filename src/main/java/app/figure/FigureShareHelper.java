package app.figure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.galratix.ColorNo33_roma.R;

/**
 * A bundled figure's info: a text about the figure (what it shows, where it comes from), kept as
 * the string resource info_&lt;name&gt;, the name without its "z_fig_" prefix and its extension.
 * Figures without such a string have no info.
 */
public class FigureShareHelper {

    public static boolean hasInfo(String name, Activity activity) {
        // getIdentifier returns 0 when no such resource exists.
        return infoId(name, activity) != 0;
    }

    /** Shows the figure's info in a dialog. */
    public static void showInfo(String name, Activity activity) {
        int id = infoId(name, activity);
        if (id == 0) return;
        new AlertDialog.Builder(activity)
                .setMessage(id)
                .setPositiveButton(R.string.alertDialog_common_ok, null)
                .show();
    }

    private static int infoId(String name, Context context) {
        // A null name has no info.
        if (name == null) return 0;
        // "z_fig_cat.svg" looks up the string resource info_cat in this package.
        return context.getResources().getIdentifier("info_" + FeatureFlags.baseName(name), "string", context.getPackageName());
    }
}
