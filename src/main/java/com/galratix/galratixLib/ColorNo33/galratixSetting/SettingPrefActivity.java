/*
 * Hosts the app's settings screen: a PreferenceFragment holds the preferences from the XML, and
 * this activity sends its own findPreference and addPreferencesFromResource calls to that
 * fragment. Setup runs on a Handler. One runnable removes entries by display mode, API level,
 * ad-free purchase and ad-consent status, then wires click listeners that open other screens, the
 * store page, mail, the privacy page or the backup pickers. A second runnable keeps one summary in
 * step with the shared preferences, and both retry every 100 ms until their entries exist. Backup
 * export and import go through the Storage Access Framework, with picker results routed by request
 * codes 777 and 778 to BackupArchive.
 */
package com.galratix.galratixLib.ColorNo33.galratixSetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.galratix.ColorNo33_roma.R;
import com.galratix.galratixLib.ColorNo33.galratixManual.manual_list;
import com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling.Util_ActivityBilling;

import app.ads.ConsentManager;
import app.figure.FeatureFlags;
import app.figure.FigureImages;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import storage.AppStorage;
import storage.BackupArchive;

/**
 * Deprecation warnings are suppressed because the class is built on android.preference classes
 * such as PreferenceActivity and PreferenceFragment.
 */
@SuppressWarnings("deprecation")
public class SettingPrefActivity extends PreferenceActivity {
    /**
     * Set to this activity in initPreferences and used as the Context for the ad-free check and
     * the ad-consent calls.
     */
    Context c;
    /**
     * The default SharedPreferences, on which the summary listener is registered and from which it
     * is unregistered in onDestroy.
     */
    SharedPreferences p;

    private PreferenceScreen manualScreen;
    private PreferenceScreen noAdsScreen;
    private PreferenceScreen thanksScreen;
    private PreferenceScreen reviewScreen;
    private PreferenceScreen mailScreen;
    private PreferenceScreen shareScreen;
    private PreferenceScreen infoScreen;
    private PreferenceScreen privacyPolicyScreen;
    private PreferenceScreen restoreScreen;
    private PreferenceScreen loadFromOldFolderScreen;
    private PreferenceScreen resetAdsConsentScreen;
    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly; a local
     * listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private PreferenceScreen backupSaveScreen;
    private PreferenceScreen backupLoadScreen;
    /**
     * Created while the activity is built on the main thread, so every posted runnable runs there,
     * where preference objects may be changed.
     */
    private Handler handler = new Handler();
    /**
     * Configures the preference tree once the fragment has inflated it. schedulePreferenceSetup
     * posts it, and it reposts itself every 100 ms while the "noads" entry cannot be found yet.
     */
    private Runnable setupPreferencesRunnable = new Runnable() {
        @Override
        public void run() {
            // The "noads" lookup serves as a readiness check for the whole tree; the entry is
            // looked up again further down before its listener is set.
            noAdsScreen = (PreferenceScreen) findPreference("noads");
            if (noAdsScreen == null) {
                // preferenceがnullの場合は、100ms後に再試行
                handler.postDelayed(this, 100);
                return;
            }

            // 表示モードの項目
            {
                // In pixel mode, "Show panel mode" is hidden while panel mode is restricted and not
                // unlocked; the branch below runs only in panel mode, so nothing is removed twice.
                if (!FeatureFlags.isPixelMode(getApplicationContext()) && FeatureFlags.isPanelModeRestricted(getApplicationContext()) && !FeatureFlags.isPanelModeUnlocked(getApplicationContext())) {
                    // Either lookup may return null, so the checkbox is removed only when both the
                    // category and the checkbox exist.
                    PreferenceGroup catPreferenceGroup = (PreferenceCategory) findPreference("category_setting");
                    CheckBoxPreference prefFlagShowPanel = (CheckBoxPreference) findPreference("flagShowPanelMode");
                    if (catPreferenceGroup != null) {
                        if (prefFlagShowPanel != null) {
                            catPreferenceGroup.removePreference(prefFlagShowPanel);
                        }
                    }
                }
                // Only the other mode's checkbox stays visible: "Show pixel mode" in panel mode,
                // "Show panel mode" in pixel mode.
                if (FeatureFlags.isPixelMode(getApplicationContext())) {
                    PreferenceGroup catPreferenceGroup = (PreferenceCategory) findPreference("category_setting");
                    CheckBoxPreference prefFlagShowPanel = (CheckBoxPreference) findPreference("flagShowPanelMode");
                    if (catPreferenceGroup != null) {
                        if (prefFlagShowPanel != null) {
                            catPreferenceGroup.removePreference(prefFlagShowPanel);
                        }
                    }
                } else {
                    PreferenceGroup catPreferenceGroup = (PreferenceCategory) findPreference("category_setting");
                    CheckBoxPreference prefFlagShowPixel = (CheckBoxPreference) findPreference("flagShowPixelMode");
                    if (catPreferenceGroup != null) {
                        if (prefFlagShowPixel != null) {
                            catPreferenceGroup.removePreference(prefFlagShowPixel);
                        }
                    }

                }

                // When simple color mode is reported unavailable, its checkbox is removed from the
                // settings category; otherwise the entry stays.
                if (FeatureFlags.isSimpleColorModeAvailable("", getApplicationContext())) {
                } else {

                    PreferenceGroup catPreferenceGroup = (PreferenceCategory) findPreference("category_setting");
                    CheckBoxPreference simplePreference = (CheckBoxPreference) findPreference("flagSimpleColorMode");
                    if (catPreferenceGroup != null) {
                        if (simplePreference != null) {
                            catPreferenceGroup.removePreference(simplePreference);
                        }
                    }
                }

            }
            // In panel mode the whole manual category is removed, so manualScreen is left unset;
            // in pixel mode the manual entry gets its listener.
            if (FeatureFlags.isPixelMode(getApplicationContext())) {
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
                PreferenceCategory manualCategory = (PreferenceCategory) findPreference("category_manual");
                if (preferenceScreen != null) {
                    if (manualCategory != null) {
                        preferenceScreen.removePreference(manualCategory);
                    }
                }
            } else {
                // --------------------------------
                // 取説
                // --------------------------------
                manualScreen = (PreferenceScreen) findPreference("manual");
                // Only reached in panel mode; the listener is attached without a null check, so
                // the XML must contain a "manual" entry.
                manualScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(getApplication(), manual_list.class);
                        startActivity(i);
                        return true;
                    }
                });
            }

            //--------------------
            //広告OFF
            //--------------------
            noAdsScreen = (PreferenceScreen) findPreference("noads");
            noAdsScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getApplication(), Util_ActivityBilling.class);
                    startActivity(i);
                    return true;
                }
            });
            //--------------------
            //応援
            //--------------------
            thanksScreen = (PreferenceScreen) findPreference("thanks");
            // The thanks, share and about entries all open TraActivity and differ only in the
            // "action" string extra they pass.
            thanksScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getApplication(), TraActivity.class);
                    i.putExtra("action", "actionThanks");
                    startActivity(i);
                    return true;
                }
            });

            //---------------------
            //評価
            //---------------------
            reviewScreen = (PreferenceScreen) findPreference("review");
            reviewScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Builds the store details page address from the APPLICATION_ID string
                    // resource and hands it to any app that handles ACTION_VIEW.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getString((R.string.APPLICATION_ID))));
                    startActivity(i);
                    return true;
                }
            });
            //---------------------------------
            //開発者にメール
            //---------------------------------
            mailScreen = (PreferenceScreen) findPreference("mail");
            mailScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    // ACTION_SENDTO with a mailto URI limits the choice to mail apps; the subject
                    // is the app name and the body starts empty.
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:developer@contact.example"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, ""); startActivity(intent);
                    return true;
                }
            });

            //---------------------
            //勧める
            //---------------------
            shareScreen = (PreferenceScreen) findPreference("share");
            shareScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getApplication(), TraActivity.class);
                    i.putExtra("action", "actionShare");
                    startActivity(i);
                    return true;
                }
            });
            //-------------
            //About
            //-------------
            infoScreen = (PreferenceScreen) findPreference("info");
            infoScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getApplication(), TraActivity.class);
                    i.putExtra("action", "actionInfo");
                    startActivity(i);
                    return true;
                }
            });
            // Privacy policy
            privacyPolicyScreen = (PreferenceScreen) findPreference("privacyPolicy");
            privacyPolicyScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the privacy policy page in whatever app handles ACTION_VIEW for a web
                    // address.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://policy.example/privacy-policy"));
                    startActivity(intent);
                    return true;
                }
            });


            //-------------
            //復元
            //-------------
            restoreScreen = (PreferenceScreen) findPreference("restore");
            restoreScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Calls restoreFigures directly on the main thread with false, then shows the
                    // common OK string as a short toast once the call returns.
                    FigureImages.restoreFigures(getApplicationContext(), false );
                    Toast.makeText(getApplicationContext(), getString(R.string.alertDialog_common_ok), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            // Opens TraActivity with the action "loadFromOldFolder"; whether the entry stays
            // visible is decided by the block below.
            loadFromOldFolderScreen = (PreferenceScreen) findPreference("loadFromOldFolder");
            loadFromOldFolderScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getApplication(), TraActivity.class);
                    i.putExtra("action", "loadFromOldFolder");
                    startActivity(i);
                    return true;
                }
            });

            // The restore category is trimmed by API level. From API 30 (R), the restore entry is
            // always removed, and the old-folder entry stays only while the directory from
            // AppStorage.getOldDataDirPath exists.
            PreferenceGroup restoreCategoryPreferenceGroup = (PreferenceCategory) findPreference("restoreCategory");
            // Example: on API 33 with no old directory both entries go; on API 29 in pixel mode
            // both go; on API 29 in panel mode only the restore entry stays.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.R){
                //旧保存パスがなければ表示しない
                if(!new File(AppStorage.getOldDataDirPath()).exists()){
                    restoreCategoryPreferenceGroup.removePreference(loadFromOldFolderScreen);
                }
                restoreCategoryPreferenceGroup.removePreference(restoreScreen);

            }else{
                // Below API 30 the old-folder entry is always removed, and restore is also removed
                // in panel mode.
                restoreCategoryPreferenceGroup.removePreference(loadFromOldFolderScreen);

                if(FeatureFlags.isPixelMode(getApplicationContext())){
                    restoreCategoryPreferenceGroup.removePreference(restoreScreen);

                }

            }
            //----------------------
            //広告同意のリセット
            //----------------------
            if (PreferenceManager.getDefaultSharedPreferences(c).getBoolean("isNoAds", false)) {
                // An ad-free user, with isNoAds true, never sees the consent-reset entry, so it is
                // removed from the privacy category.
                resetAdsConsentScreen = (PreferenceScreen) findPreference("resetAdsConsent");
                PreferenceGroup preferenceGroup = (PreferenceCategory) findPreference("categoryPrivacy");
                preferenceGroup.removePreference(resetAdsConsentScreen);
            } else {
                // Otherwise the entry stays only when consent is already PERSONALIZED or
                // NON_PERSONALIZED; any other status, such as UNKNOWN, removes it.
                ConsentStatus consentStatus = ConsentInformation.getInstance(c).getConsentStatus();
                switch (consentStatus) {
                    case NON_PERSONALIZED:
                    case PERSONALIZED:
                        resetAdsConsentScreen = (PreferenceScreen) findPreference("resetAdsConsent");
                        resetAdsConsentScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // The stored status is set back to UNKNOWN before ConsentManager
                                // asks again, so the new request starts from an unanswered state.
                                ConsentInformation.getInstance(c).setConsentStatus(ConsentStatus.UNKNOWN);
                                ConsentManager consentManager = new ConsentManager(c);
                                consentManager.requestConsent();
                                return true;
                            }
                        });
                        break;
                    default:
                        resetAdsConsentScreen = (PreferenceScreen) findPreference("resetAdsConsent");
                        PreferenceGroup preferenceGroup = (PreferenceCategory) findPreference("categoryPrivacy");
                        preferenceGroup.removePreference(resetAdsConsentScreen);
                        break;
                }
            }
            // 設定バックアップ
            // エクスポート（SAF）
            backupSaveScreen = (PreferenceScreen) findPreference("backupSave");
            // Export and import only open a document picker here; the actual work happens in
            // onActivityResult after the user picks a file.
            backupSaveScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openExportPicker();
                    return true;
                }
            });

            // インポート（SAF）
            backupLoadScreen = (PreferenceScreen) findPreference("backupLoad");
            backupLoadScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openImportPicker();
                    return true;
                }
            });

            // 初期化後にsummaryを更新
            scheduleSummaryUpdate();
        }
    };

    /**
     * fr is the fragment this activity created, or the one SettingFragment.onCreate handed over.
     * activeFragment is static so the fragment can publish itself before the activity reads it,
     * and findPreference reads it.
     */
    SettingFragment fr;
    public static SettingFragment activeFragment;

    /**
     * Each new or restored fragment becomes the activeFragment that findPreference reads and the
     * activity's fr, and its onCreate builds the preferences through the activity.
     */
    public static class SettingFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activeFragment=this;;
            SettingPrefActivity activity=(SettingPrefActivity)getActivity();
            activity.fr=this;
            // Called after activeFragment and fr are set, so addPreferencesFromResource inflates
            // into this fragment instead of creating another one.
            activity.initPreferences();
        }
    }


    /**
     * Runs on each fragment creation. It loads R.xml.preference into the fragment, registers a
     * listener that refreshes summaries on any key change, and only then posts the setup runnable,
     * which needs the loaded XML.
     */
    private void initPreferences() {
        c = SettingPrefActivity.this;

        // Goes through the override below, so the XML lands in fr; if fr were null, this call
        // would only create a fragment and load nothing.
        addPreferencesFromResource(R.xml.preference);
        p = PreferenceManager.getDefaultSharedPreferences(this);

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                scheduleSummaryUpdate();
            }
        };
        p.registerOnSharedPreferenceChangeListener(listener);

        schedulePreferenceSetup();
    }

    /**
     * Shows the current text of the silentPauseTimeSecAudio entry as its summary; like the setup
     * runnable, it retries every 100 ms until the entry is found.
     */
    private Runnable updateSummaryRunnable = new Runnable() {
        @Override
        public void run() {
            // preferenceが初期化されるまで待機
            if (findPreference("silentPauseTimeSecAudio")==null) {
                handler.postDelayed(this, 100);
                return;
            }
            {
                EditTextPreference silentPausePref = (EditTextPreference) findPreference("silentPauseTimeSecAudio");
                // Example: if the stored text is "3", the summary reads "3"; with no stored text,
                // the summary is cleared.
                silentPausePref.setSummary(silentPausePref.getText());
            }
        }
    };

    /**
     * Removing any pending run first keeps at most one setup queued. Posting with a 0 ms delay
     * defers it until the current main-thread work, such as the fragment's onCreate, has finished.
     */
    private void schedulePreferenceSetup() {
        // 以前のコールバックをキャンセル
        handler.removeCallbacks(setupPreferencesRunnable);
        // すぐに実行する
        handler.postDelayed(setupPreferencesRunnable, 0);
    }
    /**
     * Every lookup in this class goes to activeFragment, because the preferences live in the
     * fragment's hierarchy, not in the activity's own; activeFragment has to be set before any
     * lookup.
     */
    @Override
    public Preference findPreference(CharSequence key) {
        return activeFragment.findPreference(key); // ← fragment のメソッドを呼ぶ
    }
    private void reset() {
        // 何もしない
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is created here, unless the system restored it; its onCreate then calls
        // initPreferences, which loads the XML.
        if (savedInstanceState == null) {
            fr = new SettingFragment();
            // Placed in android.R.id.content so the fragment fills the activity. When the activity
            // is recreated, the restored fragment's onCreate sets fr instead.
            getFragmentManager().beginTransaction().replace(android.R.id.content, fr).commit();
        }
    }

    /**
     * Redirects the activity's XML loading to fr. When fr is null, it only creates and commits a
     * new fragment, whose onCreate later runs initPreferences and loads the XML itself.
     */
    @Override
    public void addPreferencesFromResource( final int iD) {
        if(fr!=null) {
            fr.addPreferencesFromResource(iD);
        } else {
            this.fr=new SettingFragment();
            getFragmentManager().beginTransaction().replace(android.R.id.content, fr).commit();

        }
    }
    // ===== SAFインポート =====
    private void importSettings(Uri uri) {
        // Maps the names comp, fig, order and user to folders under AppStorage.getRootPath, the
        // same four that exportSettings archives. The root is joined without a separator, so with
        // root "/r/", "fig" maps to "/r/fig".
        String b = AppStorage.getRootPath();
        Map<String, String> m = new HashMap<>();
        m.put("comp", b + "comp");
        m.put("fig", b + "fig");
        m.put("order", b + "order");
        m.put("user", b + "user");
        try {
            BackupArchive.importZip(this,uri,m);
            Toast.makeText(this.getApplicationContext(),this.getString(R.string.toast_setting_success),Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(),this.getString(R.string.toast_setting_invalidFile),Toast.LENGTH_SHORT).show();
        }


    }
    /**
     * Lets the user pick a file of any type; the result comes back in onActivityResult under
     * request code 778.
     */
    private void openImportPicker(){
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // EXTRA_INITIAL_URI is only a hint for the folder where the picker first opens.
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, AppStorage.getInitialUri());
        startActivityForResult(i, 778);
    }
    // summary更新処理をスケジュールする
    private void scheduleSummaryUpdate() {
        reset();
        // Dropping the pending run before reposting means a burst of preference changes queues
        // just one summary refresh at a time.
        handler.removeCallbacks(updateSummaryRunnable);
        handler.postDelayed(updateSummaryRunnable,0 );
    }
    // ===== Export =====
    private void exportSettings( Uri uri) {

        // Collects the four top-level folders under the root, the same set that importSettings
        // maps back on import.
        List<File> fs = new ArrayList<>();
        String b = AppStorage.getRootPath();
        File f = new File(b + "comp");
        fs.add(f);
        f = new File(b + "fig");
        fs.add(f);
        f = new File(b + "order");
        fs.add(f);
        f = new File(b + "user");
        fs.add(f);
        OutputStream o = null;
        try {
            // The stream opened on the chosen URI is closed in the finally block, whether or not
            // exportZip throws.
            o = this.getContentResolver().openOutputStream(uri);
            BackupArchive.exportZip(this, b, fs, uri);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are printed to the log and reported with the not-saved toast.
            Toast.makeText(this.getApplicationContext(),this.getString(R.string.toast_not_save),Toast.LENGTH_SHORT).show();
        } finally {
            if (o != null) { try { o.close(); } catch (Exception ignored) {} }
        }
    }
    private void openExportPicker(){

        // Suggests a file name from today's date in the default time zone. Calendar.MONTH counts
        // from 0, hence the +1, so month index 2 prints as "03"; Locale.US keeps the digits ASCII.
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        String n = String.format(Locale.US,
                "%04d-%02d-%02d_backup_"+this.getString(R.string.app_name)+".zip",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH)
        );
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, n);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, AppStorage.getInitialUri());
        // Request code 777 routes the chosen URI to exportSettings in onActivityResult.
        startActivityForResult(intent, 777);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a non-OK result and is ignored, so data is read only after a
        // successful pick.
        if (resultCode != Activity.RESULT_OK) return;
        // The codes must match those in openExportPicker (777) and openImportPicker (778); any
        // other code passes through the switch untouched.
        switch (requestCode) {
            case 777: // EXPORT
                if (data.getData() != null) {
                    Uri zipUri = data.getData();
                    exportSettings(zipUri);
                }
                break;
            case 778: // IMPORT
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    importSettings(uri);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending setup and summary runs, including retries, are dropped while the activity is
        // paused; onResume does not post them again, so only a later preference change or a new
        // fragment creation schedules them.
        handler.removeCallbacks(updateSummaryRunnable);
        handler.removeCallbacks(setupPreferencesRunnable);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener and the static fragment go with this screen.
        if (p != null) p.unregisterOnSharedPreferenceChangeListener(listener);
        // Clears the static reference only while it still points at this activity's fragment, so a
        // fragment published by a newer instance stays in place.
        if (activeFragment == fr) activeFragment = null;
    }
}
