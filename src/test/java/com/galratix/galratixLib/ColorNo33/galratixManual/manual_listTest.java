/*
 * Opens the manual list screen, clicks its fifth and last row, and checks that the licence dialog
 * fragment shows a WebView loaded from the bundled license.html asset. It also checks that the
 * asset holds the Apache licence text.
 */
package com.galratix.galratixLib.ColorNo33.galratixManual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.galratix.ColorNo33_roma.R;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class manual_listTest {

    @Test
    public void licenceRowShowsTheLicencePage() throws Exception {
        manual_list activity = Robolectric.buildActivity(manual_list.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Five rows, so position 4 is the last one.
        assertEquals(5, list.getAdapter().getCount());

        // The row view is built from the adapter, since performItemClick needs a view, a position
        // and an id.
        View row = list.getAdapter().getView(4, null, list);
        list.performItemClick(row, 4, 4);
        // Runs the fragment transaction the click posted.
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog fragment is found under the tag given by its simple class name.
        manual_list.LicenseDialog licence = (manual_list.LicenseDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(manual_list.LicenseDialog.class.getSimpleName());
        Dialog dialog = licence.getDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(R.id.web);
        String url = shadowOf(web).getLastLoadedUrl();
        // The loaded address is checked first, then the asset's own content.
        assertEquals("file:///android_asset/license.html", url);
        String page = IOUtils.toString(activity.getAssets().open("license.html"), "UTF-8");
        assertTrue(page.contains("Apache License"));
    }
}
