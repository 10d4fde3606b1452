/*
 * Runs a short-lived settings screen whose behavior comes from the "action" string extra read in
 * onCreate: a thanks dialog, sharing the app, a version info hint, or importing settings from a
 * folder the user picks. The share, info and import paths end by finishing the activity, either
 * directly, when a hint overlay is dismissed, or after the picker result is handled. The import
 * path runs showLoadFromOldFolder, openFolderPicker, onActivityResult and importSettings in that
 * order.
 */
package com.galratix.galratixLib.ColorNo33.galratixSetting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.galratix.ColorNo33_roma.R;

import app.hint.HintOverlay;

import listener.ColorSceneListener;
import dialog.ThanksDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import storage.AppStorage;
import storage.BackupArchive;
import util.ShareMessenger;

public class TraActivity extends AppCompatActivity implements ColorSceneListener {
    private AppCompatActivity activity;
    private int defaultWidth = 320;

    /**
     * Reads versionName for this app's own package, returning an empty string if the package
     * manager cannot find it.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            return packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    private void showInfoDialog() {
        // Dismissing the hint finishes the activity, so the version and thanks text is this
        // screen's only content.
        new HintOverlay(this.activity) {
            @Override
            public void onHintDismissed() {
                super.onHintDismissed();
                TraActivity.this.finish();
            }
        }.showHint("4m", "left", "(" + getString(R.string.setting_info_version) + ":" + getVersionName(this) + ")\n\n" + getString(R.string.setting_thanks), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
    }

    private void shareApp() {
        // The store link comes from the APPLICATION_ID resource, and the same text is sent both
        // through ShareMessenger and through the system share chooser before the activity closes.
        String storeUrl = "https://play.google.com/store/apps/details?id=" + getString(R.string.APPLICATION_ID);
        String shareText = AppStorage.getShareText(this) + "\n" + storeUrl;
        new ShareMessenger(this.activity).send(null, shareText);
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(this);
        intentBuilder.setChooserTitle(getString(R.string.setting_share) + ":" + getString(R.string.app_name));
        intentBuilder.setSubject(getString(R.string.app_name));
        intentBuilder.setText(shareText);
        intentBuilder.setType("text/plain");
        intentBuilder.startChooser();
        finish();
    }

    private void showThanksDialog() {
        ThanksDialog thanksDialog = new ThanksDialog();
        Bundle bundle = new Bundle();
        bundle.putString("uri", prepareThanksPage());
        thanksDialog.setArguments(bundle);
        thanksDialog.show(getSupportFragmentManager(), androidx.fragment.app.DialogFragment.class.getSimpleName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 779 matches the request sent by openFolderPicker, so only a picked folder with a data
        // URI reaches the import; a cancelled picker closes this blank screen.
        if (resultCode == RESULT_OK && requestCode == 779 && intent.getData() != null) {
            importSettings(intent.getData());
        } else {
            finish();
        }
    }

    private void showLoadFromOldFolder() {
        new HintOverlay(this.activity) {
            @Override
            public void onHintDismissed() {
                super.onHintDismissed();
                // The picker opens only after the user dismisses the hint that shows the old data
                // directory path.
                TraActivity.this.openFolderPicker();
            }
        }.showHint("4m", "left", getString(R.string.setting_loadFromOldFolder_explain, AppStorage.getOldDataDirPath()), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
    }

    private void importSettings(Uri uri) {
        int messageId;
        Context applicationContext;
        try {
            // Any exception thrown by restore selects the invalid-file message instead of the
            // success message.
            BackupArchive.restore(this, uri);
            applicationContext = getApplicationContext();
            messageId = R.string.toast_setting_success;
        } catch (Exception e) {
            applicationContext = getApplicationContext();
            messageId = R.string.toast_setting_invalidFile;
        }
        // Success and any restore exception both end here, so the activity always shows one toast
        // and closes.
        Toast.makeText(applicationContext, getString(messageId), Toast.LENGTH_SHORT).show();
        finish();
    }

    private void openFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Read access is requested on the chosen tree, and the picker starts at AppStorage's
        // initial URI; 779 is the request code that onActivityResult checks.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, AppStorage.getInitialUri());
        startActivityForResult(intent, 779);
    }

    // Copies the bundled thanks page with its links disabled and returns a content URI for the copy.
    public String prepareThanksPage() {
        // The Japanese page is used only when the default locale equals Locale.JAPAN (ja_JP);
        // every other locale gets thanks.html.
        String assetUrl = Locale.JAPAN.equals(Locale.getDefault()) ? "file:///android_asset/thanks-ja.html" : "file:///android_asset/thanks.html";
        // The copy lands under AppStorage's root path with "_noHttp" before the extension, for
        // example thanks.html becomes <root>/thanks_noHttp.html.
        File file = new File(AppStorage.getRootPath() + "/" + assetUrl.replace("file:///android_asset/", "").replace(".html", "_noHttp.html"));
        try {
            FileWriter fileWriter = new FileWriter(file);
            InputStream inputStream = null;
            try {
                inputStream = getAssets().open(assetUrl.replace("file:///android_asset/", ""));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Anchors are wrapped in a light font color and href is renamed so they stop
                    // being links, and one site URL becomes a short label. The final replace
                    // catches any href= the first one missed, and it cannot double-rename, because
                    // "hrefhoge=" no longer contains "href=".
                    fileWriter.append(line.replace("<a href=", "<FONT color=\"#eeeeee\"><a hrefhoge=").replace("</a>", "</a></FONT>").replace("https://pixabay.com", "pixabay: ").replace("href=", "hrefhoge="));
                    // readLine strips line endings, so a newline is written back after each line.
                    fileWriter.append('\n');
                }
                inputStream.close();
                fileWriter.flush();
                fileWriter.close();
            } catch (Throwable t) {
                try {
                    inputStream.close();
                    fileWriter.flush();
                    fileWriter.close();
                } catch (Exception ignored) {
                }
                throw t;
            }
        } catch (Exception ignored) {
        }
        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // configured for the app, or getUriForFile fails.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file).toString();
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tra);
        this.activity = this;
        // An action other than the four known values leaves only the bare layout showing.
        String stringExtra = getIntent().getStringExtra("action");
        if (stringExtra.equals("actionThanks")) {
            showThanksDialog();
        } else if (stringExtra.equals("actionShare")) {
            shareApp();
        } else if (stringExtra.equals("actionInfo")) {
            showInfoDialog();
        } else if (stringExtra.equals("loadFromOldFolder")) {
            showLoadFromOldFolder();
        }
    }
}
