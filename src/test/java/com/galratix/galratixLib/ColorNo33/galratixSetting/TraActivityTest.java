package com.galratix.galratixLib.ColorNo33.galratixSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.galratix.ColorNo33_roma.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import dialog.ThanksDialog;
import storage.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class TraActivityTest {

    /** FileProvider keeps the roots it read in a static cache, but each test has its own files folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private TraActivity start(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TraActivity.class).putExtra("action", action);
        TraActivity activity = Robolectric.buildActivity(TraActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void thanksPageOpensInItsDialogAndClosingItFinishes() throws Exception {
        TraActivity activity = start("actionThanks");

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DialogFragment.class.getSimpleName());
        assertTrue(fragment instanceof ThanksDialog);
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(R.id.web);
        assertEquals("content://com.galratix.ColorNo33_roma.fileprovider/files/thanks_noHttp.html",
                shadowOf(web).getLastLoadedUrl());
        String page = FileUtils.readFileToString(new File(activity.getFilesDir(), "thanks_noHttp.html"), "UTF-8");
        assertTrue(page, page.contains("hrefhoge=") && !page.contains("href="));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oldFolderPickedAfterTheHintIsCopiedIntoStorage() throws Exception {
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ColorNo33");
        FileUtils.write(new File(old, "comp/comp.txt"), "z_fig_111_cat__001\n", "UTF-8");
        FileUtils.write(new File(old, "user/mine_colBN33"), "figure", "UTF-8");
        TraActivity activity = start("loadFromOldFolder");

        View hint = activity.findViewById(R.id.rlRoot).findViewWithTag(100);
        hint.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(old)));

        assertEquals("z_fig_111_cat__001\n", FileUtils.readFileToString(new File(AppStorage.getRootPath() + "comp/comp.txt"), "UTF-8"));
        assertEquals("figure", FileUtils.readFileToString(new File(AppStorage.getRootPath() + "user/mine_colBN33"), "UTF-8"));
        assertEquals(activity.getString(R.string.toast_setting_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
