/*
 * Checks the settings screen. The tests reach it from the main screen, check the activity each
 * entry starts, keep an edit dialog open across a recreate, and run backup save and load. Entries
 * are clicked by calling their click listener directly. A file choice is faked by handing the
 * started intent back as an OK result carrying the file's URI. setUp fixes the paths of a
 * completion list and a progress file under AppStorage's root, and openWithData writes both before
 * opening.
 */
package com.galratix.galratixLib.ColorNo33.galratixSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.galratix.ColorNo33_roma.R;
import com.galratix.galratixLib.ColorNo33.MainActivity;
import com.galratix.galratixLib.ColorNo33.galratixManual.manual_list;
import com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling.Util_ActivityBilling;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.figure.FeatureFlags;
import storage.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class SettingPrefActivityTest {

    private SettingPrefActivity activity;
    private File comp;
    private File progress;

    @Before
    public void setUp() {
        AppStorage.appContext = RuntimeEnvironment.getApplication();
        // comp.txt lists finished figure names one per line; the progress file's bytes are
        // arbitrary, since tests only compare them back.
        comp = new File(AppStorage.getRootPath() + "comp/comp.txt");
        progress = new File(AppStorage.getRootPath() + "fig/z_fig_111_cat__001.png");
    }

    /** Opens the settings with a finished figure and another's progress in storage. */
    private void openWithData() throws Exception {
        // FileUtils.write creates missing parent folders.
        FileUtils.write(comp, "z_fig_111_cat__001\n", StandardCharsets.UTF_8);
        FileUtils.write(progress, "progress", StandardCharsets.UTF_8);
        open(null);
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(SettingPrefActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent click(String key) {
        Preference preference = activity.findPreference(key);
        // Calls the listener directly instead of clicking a list row, then returns the next
        // started intent, or null if the click started nothing.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void pick(String key, File file) {
        // Answers the picker intent started by the click with RESULT_OK and the file's URI, as if
        // the user had chosen that file.
        shadowOf(activity).receiveResult(click(key), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private void assertStarts(Class<?> screen, String action, String key) {
        Intent intent = click(key);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getStringExtra("action"));
    }

    @Test
    public void settingsOpenFromTheMainScreenAndEntriesStartTheScreensTheyName() {
        // the manual is a pixel-mode entry
        FeatureFlags.setSvgMode(RuntimeEnvironment.getApplication(), false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds of looper time let the main screen's startup posts run before the settings
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.findViewById(R.id.btnSetting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingPrefActivity.class.getName(), settings.getComponent().getClassName());
        open(settings);

        assertStarts(manual_list.class, null, "manual");
        assertStarts(Util_ActivityBilling.class, null, "noads");
        assertStarts(TraActivity.class, "actionThanks", "thanks");
        assertStarts(TraActivity.class, "actionShare", "share");
        assertStarts(TraActivity.class, "actionInfo", "info");
    }

    @Test
    public void aSettingBeingEditedStaysOpenWhenTheScreenTurns() {
        ActivityController<SettingPrefActivity> controller = Robolectric.buildActivity(SettingPrefActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference list is read from the fragment the activity keeps in the static
        // activeFragment.
        ListView list = SettingPrefActivity.activeFragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the preference, and a click with a null view opens
            // its edit dialog.
            if (list.getAdapter().getItem(i) == activity.findPreference("silentPauseTimeSecAudio")) {
                list.performItemClick(null, i, i);
            }
        }

        // recreate builds a new activity instance, so activity and its preferences must be fetched
        // again.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ((EditTextPreference) activity.findPreference("silentPauseTimeSecAudio")).getDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // Entries still start their screens after the recreate.
        assertStarts(TraActivity.class, "actionThanks", "thanks");
    }

    @Test
    public void backupSavedToAFileLoadsBackIntoEmptiedStorage() throws Exception {
        openWithData();
        // The backup goes to the cache directory, outside the four storage folders that get
        // deleted.
        File zip = new File(activity.getCacheDir(), "backup.zip");
        pick("backupSave", zip);
        // Removing the four storage folders means the load must recreate the files from the zip
        // alone.
        for (String folder : new String[]{"comp", "fig", "order", "user"}) {
            FileUtils.deleteDirectory(new File(AppStorage.getRootPath() + folder));
        }

        pick("backupLoad", zip);

        // Both files come back with exactly the bytes written by openWithData.
        assertEquals("z_fig_111_cat__001\n", FileUtils.readFileToString(comp, StandardCharsets.UTF_8));
        assertEquals("progress", FileUtils.readFileToString(progress, StandardCharsets.UTF_8));
        assertEquals(activity.getString(R.string.toast_setting_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingAFileThatIsNotABackupChangesNothing() throws Exception {
        openWithData();
        File text = new File(activity.getCacheDir(), "notes.txt");
        FileUtils.write(text, "not a backup", StandardCharsets.UTF_8);

        // A plain text file is picked in place of a zip.
        pick("backupLoad", text);

        assertEquals(activity.getString(R.string.toast_setting_invalidFile), ShadowToast.getTextOfLatestToast());
        assertEquals("z_fig_111_cat__001\n", FileUtils.readFileToString(comp, StandardCharsets.UTF_8));
        // Nothing in this test writes a user folder, so its absence shows the rejected load
        // created nothing there.
        assertFalse(new File(AppStorage.getRootPath() + "user").exists());
    }
}
