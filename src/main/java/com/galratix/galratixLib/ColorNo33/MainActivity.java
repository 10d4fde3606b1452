/*
 * Runs the app's main screen: a tabbed gallery of figure categories that switches between a full
 * view and a partial "my gallery" view, and between panel (SVG) and pixel figure modes. onResume
 * is the hub. It reads the saved preferences, resets FigureManager's static state, rebuilds the
 * ViewPager and the button layout, and posts pixelPackChecker, which starts the on-demand asset
 * pack downloads once the storage permission state is 1. When a pack finishes it calls onResume
 * again, so the whole screen is rebuilt from fresh data. Imports, image loading and rewarded-ad
 * setup are Runnables posted on uiHandler and removed in onPause. They share one progressDialog
 * and the clickCounter, which is persisted in SharedPreferences and decides when a rewarded video
 * is offered before a figure opens.
 */
package com.galratix.galratixLib.ColorNo33;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galratix.ColorNo33_roma.R;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.CameraFolderActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.Zoom_view;
import com.galratix.galratixLib.ColorNo33.galratixSetting.SettingPrefActivity;

import app.ads.ConsentManager;
import app.ads.RewardedAdManager;
import anim.FlipAnimation;
import billing.AdBannerHelper;
import imageio.BitmapFileLoader;
import device.CameraCapability;
import explain.ExplainDialog;
import explain.ExplainDialogHost;
import app.figure.CompletionStore;
import app.figure.FeatureFlags;
import app.figure.FigureImages;
import org.apache.commons.io.FileUtils;
import app.figure.cache.FigureManager;
import app.figure.cache.GalleryFragment;
import app.hint.HintOverlay;
import icons.IconListAdapter;
import listener.ColorSceneListener;
import assetpack.AssetPackPaths;
import permission.PermissionHelper;
import popup.PopupDialog;
import rating.RatingDialog;
import search.ImageSearcher;
import storage.AppStorage;
import storage.BackupArchive;
import app.video.PenVideoMaker;
import app.video.ProgressTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the ExplainDialogHost by handing out hatenaDialog through getExplainDialog. Serves as
 * the ColorSceneListener through loadSelectedImage, which loads the chosen figure as an SVG page
 * or a bitmap page depending on isSvgMode.
 */
public class MainActivity extends AppCompatActivity implements ExplainDialogHost, ColorSceneListener {
    /**
     * Shared by the search import, the SVG page load and the ad setup. Each flow dismisses any
     * dialog that is still showing before it creates a new one, and onPause dismisses it too.
     */
    public ProgressDialog progressDialog;
    /**
     * Replaced on every run of loadImageRunnable, which first releases the previous instance.
     */
    public FeatureFlags figureRenderer;
    private AdBannerHelper billingManager;
    private boolean noAds = false;
    /**
     * Counts permission requests made by this activity instance. Only the first failed check asks
     * the system. A later failed check waits and finishes the activity.
     */
    int permissionRequests = 0;
    /**
     * Stays null until startPackDownloads creates it. savePreferences and updateModeButtons treat
     * a non-null value as meaning the pixel pack has been requested.
     */
    private AssetPackPaths pixelPack = null;
    public AssetPackPaths svgPack = null;
    /**
     * All delayed Runnables of this screen go through this handler, and onPause removes them from
     * it.
     */
    public Handler uiHandler = new Handler();
    /**
     * True while importRunnable is pending. It blocks further search clicks, and onKeyDown ignores
     * the back key while it is set.
     */
    private boolean searching = false;
    private ExplainDialog hatenaDialog;
    /**
     * Created in onCreate. Used by the billing callback, by the progress updates of
     * makeCompositeImages, and as the handler handed to runConversionTask.
     */
    private Handler mainHandler = null;
    /**
     * Created lazily by the first download-progress callback. Later callbacks show the hint tagged
     * 100 over rlRoot and update its percentage text.
     */
    private HintOverlay loadingPopup;
    /**
     * Index of the saved tab for the current mode, or -1 when none was stored.
     */
    private int savedPagerPage;
    private ViewPager pager;
    /**
     * Set to this in onResume. Until then it is null, which the many activity-null checks guard
     * against.
     */
    private AppCompatActivity activity;
    /**
     * The page that loadSvgPage picked; loadImageRunnable later stores the video dialog on it, so
     * loadSvgPage must run first.
     */
    private GalleryFragment currentPage;
    /**
     * Background process copying the found image files into the user folder.
     */
    private Runnable importRunnable = new Runnable() {
        @Override
        public void run() {
            // The second argument is passed as null. Files are matched by name only, so
            // "/dir/a.jpg" is copied to the root path plus "user/a.jpg" unless a file of that name
            // already exists there.
            ArrayList<String> filePaths = ImageSearcher.findImages(MainActivity.this.activity, null);
            // Counts only the files copied in this run. A failed copy is logged and not counted.
            int con = 0;
            for (int i = 0; i < filePaths.size(); i++) {
                File jpgFile;
                int lastDir = filePaths.get(i).lastIndexOf("/");
                // A path with no slash is skipped.
                if (0 <= lastDir) {
                    jpgFile = new File(AppStorage.getRootPath() + "user/" + filePaths.get(i).substring(lastDir + 1));
                    if (!jpgFile.exists()) {//画像ファイルがまだコピーされていないときコピー処理
                        File pic = new File(filePaths.get(i));
                        try {
                            FileUtils.copyFile(pic, jpgFile);
                            con++;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The dialog is dismissed only while the activity is alive and the dialog is still
            // showing.
            if (!(activity == null || activity.isFinishing())) {
                if (!(progressDialog == null || !progressDialog.isShowing())) {
                    progressDialog.dismiss();
                }
            }

            // The toast reports the count even when it is zero.
            Toast.makeText(getApplicationContext(), getString(R.string.toast_imported, con), Toast.LENGTH_SHORT).show();
            // The gallery is rebuilt only when something was copied. The current tab index is
            // re-applied to the freshly looked-up pager, FigureManager is refreshed, and
            // notifyDataSetChanged recreates every page, because getItemPosition returns
            // POSITION_NONE.
            if (0 < con) {
                int currentPager = pager.getCurrentItem();
                pager = findViewById(R.id.pager);
                pager.setCurrentItem(currentPager);
                //Gallery群の更新処理
                FigureManager.refresh(activity);
                updateModeButtons();
                pager.getAdapter().notifyDataSetChanged();
            }
            // Clearing the flag lets the search button and the back key work again.
            searching = false;
        }
    };
    /**
     * Set only by the panel/pixel toggle. It makes the flip animation quicker and schedules the
     * mode explanation popup when the flip ends, after which it is reset.
     */
    private boolean fastAnimation = false;
    /**
     * 1 means the pixel pack was requested, 2 the SVG pack, and 0 idle. startPackDownloadsForMode
     * sets it, and startPackDownloads reads it to create a pack that is still null.
     */
    private int packState = 0;
    /**
     * True while a conversion task started by runConversionTask is running, so a second one is not
     * started on top of it.
     */
    private boolean packBusy = false;
    /**
     * Posted with no delay from every onResume and removed in onPause. It re-checks the permission
     * every 1000 ms, and once the state is 1 it starts the pack downloads and refreshes the
     * buttons a single time.
     */
    private Runnable pixelPackChecker = new Runnable() {
        @Override
        public void run() {
            if (PermissionHelper.permissionState(activity) == 1) {// start the pack downloads once the storage permission is granted
                startPackDownloads();
                updateModeButtons();
            } else {
                uiHandler.postDelayed(this, 1000);//1000msec後実行
            }
        }
    };

    /**
     * Initialize ViewPager based on the current mode (full list or partial list).
     */
    private void setupViewPager() {
        // create the storage folders
        if (AppStorage.isStorageReady()) {
            // The folders are created only when storage is ready. mkdir creates only the last
            // folder level, so the root path's parent must already exist.
            File storageDir = new File(AppStorage.getRootPath());
            if (!storageDir.exists()) {
                storageDir.mkdir();
            }
            File shareDir = new File(AppStorage.getRootPath() + "share");
            if (!shareDir.exists()) {
                shareDir.mkdir();
            }
        }

        // The mode read by loadPreferences is applied to FigureManager before refresh, so the
        // category list matches the mode that was shown last.
        if (mode == FigureManager.MODE_FULL) {
            FigureManager.setFullMode();
        } else {
            FigureManager.setPartialMode();
        }
        //Gallery群の更新処理
        FigureManager.refresh(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        pager = (ViewPager) findViewById(R.id.pager);
        // Tab count and titles are read from FigureManager on every call, so refresh followed by
        // notifyDataSetChanged is enough to change the tabs.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return FigureManager.getCategoryCount();
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;//notifyDataSetChanged()でfragment更新の準備完了
            }

            @Override
            public CharSequence getPageTitle(int position) {
                String key = FigureManager.getCategoryName(position);
                return FigureManager.getTabTitle(getApplicationContext(), key);
            }

            @Override
            public Fragment getItem(int position) {
                // Each page gets only its position and looks up its own category from it.
                return GalleryFragment.newInstance(position);
            }
        });

        if (savedPagerPage == -1) {//tabの番号がわからないからとりあえず一番新しいカテゴリーを表示する
            savedPagerPage = FigureManager.getNewestCategoryIndex();
        }
        // The stored index is used only if it is still in range. For example, a saved index of 5
        // with 3 categories leaves the pager on its default page.
        if (savedPagerPage < pager.getAdapter().getCount()) {
            pager.setCurrentItem(savedPagerPage);
        }
        // When a drag starts, every fragment except the one for the current item gets
        // restoreScroll.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {//スクロールが始まった時
                    pager.getCurrentItem();
                    List<Fragment> fList = getSupportFragmentManager().getFragments();
                    for (int i = 0; i < fList.size(); i++) {
                        GalleryFragment fragment = (GalleryFragment) fList.get(i);
                        // instantiateItem returns the fragment that already exists for the current
                        // position, so the comparison picks out the visible page.
                        GalleryFragment currentFragment = (GalleryFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                        if (fragment != null) {
                            if (!(fragment).equals(currentFragment)) {
                                fragment.restoreScroll();
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        // The tabs take their labels from getPageTitle of the adapter that was just set.
        tabLayout.setupWithViewPager(pager);
    }

    private void showRatingDialog() {
        // Cleared first so the prompt appears at most once per run of onResume.
        showRatingPrompt = false;
        // Every callback logs an analytics event tagged with ratingCounter, which is the number of
        // completed figures.
        RatingDialog dialog = new RatingDialog(this) {
            @Override
            public void onLater() {
                super.onLater();
                logAnalyticsEvent(ratingCounter, "fbEvent_askForRating_later");
            }

            @Override
            public void onMail() {
                super.onMail();
                // Opens a mail to the feedback address with the app name as subject and an empty
                // body.
                String mailAdd = "feedback@colorapp.example";
                String title = getString(R.string.app_name);
                String body = "";
                AppStorage.sendMail(MainActivity.this.activity, mailAdd, title, body, null);
                logAnalyticsEvent(ratingCounter, "fbEvent_askForRating_mail");
            }

            @Override
            public void onNo() {
                super.onNo();
                logAnalyticsEvent(ratingCounter, "fbEvent_askForRating_no");
            }

            @Override
            public void onAnswer() {
                switch (getAnswer()) {

                    case RatingDialog.ANSWER_RATE:
                        // A "rate" answer opens the store page for the id held in the
                        // APPLICATION_ID string resource.
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.APPLICATION_ID));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        logAnalyticsEvent(ratingCounter, "fbEvent_askForRating_rate");
                        break;
                    default:
                }
                super.onAnswer();
            }
        };
        // The dialog is shown only when getAskCount is above 7. Otherwise the back key is
        // replayed: showRatingPrompt is now false, so in full mode onKeyDown saves state and
        // finishes.
        if (7 < dialog.getAskCount()) {
            dialog.show("4m", getString(R.string.explain_rate_yesNo4m_q_rate1), 22, R.id.rlRoot, 4444);
        } else {
            onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }

    private void checkStoragePermission() {
        // On API level 33 and above this check is skipped entirely.
        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
            return;
        }

        // Any state other than 1 shows the "permission required" toast.
        if (1 != PermissionHelper.permissionState(this)) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_permission_required), Toast.LENGTH_LONG).show();
            // The first failure asks the system, with request code 1, which
            // onRequestPermissionsResult handles.
            if (0 == permissionRequests) {
                permissionRequests++;
                if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                    ActivityCompat.requestPermissions(MainActivity.this, PermissionHelper.permissionsTiramisu,
                            1);
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this, PermissionHelper.permissionsStorage,
                            1);
                }
            } else {
                // Asking opens the system dialog, which pauses this activity; its answer resumes
                // it and runs this check again. A denial therefore reaches this branch on the next
                // onResume, and the activity finishes after a 3 second pause.
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                finish();
            }
        }
    }

    /**
     * Play-rating system
     */
    private boolean showRatingPrompt = false;
    /**
     * Sum of the non-empty lines of both completion files, recomputed in every onResume. Above 20
     * it turns on the rating prompt for the next back press.
     */
    int ratingCounter = 0;

    /**
     * Counts the non-empty lines of the completion file.
     */
    private int countCompLines(boolean isSvg) {
        // Picks comp.txt for pixel figures or comp_svg.txt for SVG figures, under the root path
        // plus "comp/".
        String accumFilePath = "comp.txt";
        if (isSvg) {
            accumFilePath = "comp_svg.txt";
        }
        int num = 0;
        File accumFile = new File(AppStorage.getRootPath() + "comp/" + accumFilePath);
        if (accumFile.exists()) {//完成を積み上げるファイル
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(accumFile));
                try {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Whitespace-only lines are not counted, so "a", "", " b" gives 2. A
                        // missing file returns 0. A read error returns the lines counted up to
                        // that point.
                        if (!line.trim().isEmpty()) num++;
                    }
                } finally {
                    bufferedReader.close();
                }
            } catch (Exception e) {
            }
        }
        return num;
    }

    private void logAnalyticsEvent(int counter, String eventName) {
        // No analytics event is sent when CameraCapability.isUnlocked is true.
        if (CameraCapability.isUnlocked()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("value", counter);
        FirebaseAnalytics.getInstance(this).logEvent(eventName, bundle);
    }

    private void startPackDownloads() {
        // Refreshes the static assetType and the missing-folder flags that the conditions below
        // test.
        AssetPackPaths.detectAssetType();
        // The pixel pack is built when the pixel folder is flagged missing, or when it is still
        // null and assetType is neither 11 nor 12, or when it is still null and the pixel pack was
        // requested (packState 1).
        if (AssetPackPaths.pixelDirMissing || ((null == pixelPack) && AssetPackPaths.assetType != 11 && AssetPackPaths.assetType != 12) || ((null == pixelPack) && packState == 1)) {
            pixelPack = new AssetPackPaths(this, "OnDemandPack_pixel", "OnDemandPack_pixel_check.png") {
                @Override
                public void onPathReady(String packName) {
                    // A null pack name ends the callback with no change.
                    if (packName == null) return;

                    // If no conversion is running, one is run first and the pack is finished in
                    // its onLoadComplete; otherwise the pack is finished at once. Finishing marks
                    // the folder, restores the figures, re-saves the completion list, and then
                    // either hands over to the SVG pack or removes the loading hint and calls
                    // onResume.
                    if (!packBusy) {
                        packBusy = true;
                        new AssetPackPaths(MainActivity.this.activity, "", "") {
                            @Override
                            public void onLoadComplete() {
                                packBusy = false;
                                AssetPackPaths.markPixelDirMissing(packName);
                                FigureImages.restoreFigures(getApplicationContext(), false);
                                CompletionStore.saveCompleted(CompletionStore.loadCompleted());

                                // With assetType 22 or a missing SVG folder, the SVG pack load is
                                // started here and the method returns. The hint and the rebuild
                                // are then left to the SVG pack's onPathReady.
                                if ((AssetPackPaths.assetType == 22) || AssetPackPaths.svgDirMissing) {
                                    if (svgPack != null) {
                                        svgPack.loadAssetPack();
                                        return;
                                    }
                                }
                                if (null != loadingPopup) {
                                    loadingPopup.hintView = null;
                                    HintOverlay.removeTaggedView(MainActivity.this.activity, R.id.rlRoot, 100);
                                }
                                // Calling onResume directly rebuilds the pager and buttons from
                                // the newly available figures.
                                onResume();
                            }
                        }.runConversionTask(pixelPack, svgPack, mainHandler);
                    } else {
                        AssetPackPaths.markPixelDirMissing(packName);
                        FigureImages.restoreFigures(getApplicationContext(), false);
                        CompletionStore.saveCompleted(CompletionStore.loadCompleted());

                        if ((AssetPackPaths.assetType == 22) || AssetPackPaths.svgDirMissing) {
                            if (svgPack != null) {
                                svgPack.loadAssetPack();
                                return;
                            }
                        }
                        if (null != loadingPopup) {
                            loadingPopup.hintView = null;
                            HintOverlay.removeTaggedView(MainActivity.this.activity, R.id.rlRoot, 100);
                        }
                        onResume();
                    }
                }

                @Override
                public void onDownloadProgress(long done, long total, double progress) {
                    if (null != loadingPopup) {
                        if (loadingPopup.hintView == null) {
                            loadingPopup.showHint("4m", "left", getString(R.string.onDemandPack_loading, ""),
                                    R.id.rlRoot,
                                    R.id.rlRoot,
                                    20,
                                    true, 100);
                        }
                        loadingPopup.setHintText(getString(R.string.onDemandPack_loading, String.format("%.0f", progress) + "%"));
                    } else {
                        loadingPopup = new HintOverlay(MainActivity.this.activity);
                    }
                }
            };
            pixelPack.loadAssetPack();
        }

        // && binds tighter than ||, so the SVG pack is built when it is null and assetType is not
        // 21, or when it is null and the SVG pack was requested (packState 2).
        if ((null == svgPack) && (AssetPackPaths.assetType != 21) || ((null == svgPack) && (packState == 2))) {
            svgPack = new AssetPackPaths(this, "OnDemandPack_svg", "OnDemandPack_svg_check.png") {
                @Override
                public void onPathReady(String packName) {
                    if (packName == null) return;

                    // Unlike the pixel path, the loading hint is removed before the folder is
                    // marked, then the screen is rebuilt.
                    CompletionStore.saveSvgCompleted(CompletionStore.loadCompletedSvg());
                    if (null != loadingPopup) {
                        loadingPopup.hintView = null;
                        HintOverlay.removeTaggedView(MainActivity.this.activity, R.id.rlRoot, 100);
                    }
                    AssetPackPaths.markSvgDirMissing(packName);
                    onResume();
                }

                @Override
                public void onDownloadProgress(long done, long total, double progress) {
                    if (null != loadingPopup) {
                        if (loadingPopup.hintView == null) {
                            loadingPopup.showHint("4m", "left", getString(R.string.onDemandPack_loading, ""),
                                    R.id.rlRoot,
                                    R.id.rlRoot,
                                    20,
                                    true, 100);
                        }
                        loadingPopup.setHintText(getString(R.string.onDemandPack_loading, String.format("%.0f", progress) + "%"));
                    } else {
                        loadingPopup = new HintOverlay(MainActivity.this.activity);
                    }
                }
            };
            // With status 22 the svg fetch is started from the pixel pack's onLoadComplete instead,
            // so the two downloads run one after the other.
            if (AssetPackPaths.assetType != 22) {
                svgPack.loadAssetPack();
            }
        }
    }


    private void startPackDownloadsForMode() {
        // packState is set only so that startPackDownloads can read it; it goes back to 0 once
        // that call has returned.
        if (isSvgMode) {
            packState = 2;
        } else {
            packState = 1;
        }

        // A pixel request with no conversion running first runs a conversion. packState stays 1
        // until its onLoadComplete. SVG requests, and requests made while busy, start the
        // downloads at once.
        if ((packState == 1) && (!packBusy)) {
            packBusy = true;
            new AssetPackPaths(this, "", "") {
                @Override
                public void onLoadComplete() {
                    packBusy = false;
                    startPackDownloads();
                    packState = 0;
                }
            }.runConversionTask(pixelPack, svgPack, mainHandler);
        } else {
            startPackDownloads();
            packState = 0;
        }
    }

    public ViewPager getPager() {
        return pager;
    }

    /**
     * mode control of FullMode & PartialMode
     */
    private int mode = FigureManager.MODE_FULL;
    /**
     * Persisted under "clickCounter". requestColorByNumber keeps it in the range -2 to 2 and
     * offers a video when it is negative or equal to 2.
     */
    private int clickCounter = -1;
    /**
     * Mode of panel or pixel
     */
    private boolean isSvgMode;
    /**
     * Becomes true, and is persisted, once the screen is saved while in pixel mode with a pixel
     * pack present. updateModeButtons uses it to decide whether the mode toggle is shown.
     */
    boolean showPixelMode = false;
    /**
     * The same as showPixelMode, but for panel (SVG) mode and the SVG pack.
     */
    boolean showPanelMode = false;
    /**
     * Posted by loadSvgPage with a 300 ms delay, so the progress dialog appears before the
     * rendering starts.
     */
    private Runnable loadImageRunnable = new Runnable() {
        @Override
        public void run() {
            PenVideoMaker penVideoMaker = new PenVideoMaker() {
                @Override
                public void onPreviewReleased() {
                }
            };
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            // Reads the figure name from the "imageName" preference; the ".svg" extension is
            // appended here.
            String showImageFileName = sharedPref.getString("imageName", "");
            if (figureRenderer != null) {
                figureRenderer.release();
            }
            // Builds a new renderer for each load and renders the SVG at 480.
            figureRenderer = new FeatureFlags(activity, 480, 1);
            figureRenderer.loadSvg(showImageFileName + ".svg", 480);

            // Uses the renderer's thumbnail, region map, colored bitmap, color values and number
            // list to build a timed video dialog, stored on the page chosen by loadSvgPage.
            currentPage.popupWindow = penVideoMaker.createTimedVideoDialog(activity, figureRenderer.thumbnail, figureRenderer.regionMap, figureRenderer.coloredBitmap, showImageFileName, figureRenderer.colorValues, figureRenderer.numberList);
            if (!(activity == null || activity.isFinishing())) {
                if (!(progressDialog == null || !progressDialog.isShowing())) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * load setting information
     */
    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mode = sharedPref.getInt("mode", FigureManager.MODE_FULL);
        // The tab index is stored per mode under "viewPagerPage_" plus the mode, so full mode and
        // partial mode each remember their own tab.
        savedPagerPage = sharedPref.getInt("viewPagerPage_" + mode, -1);
        clickCounter = sharedPref.getInt("clickCounter", -1);

        showPixelMode = sharedPref.getBoolean("flagShowPixelMode", false);
        showPanelMode = sharedPref.getBoolean("flagShowPanelMode", false);
    }

    private void loadNoAdsFlag() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored purchase flag is the starting value. isAdsForced overrides everything with
        // ads on; otherwise isUnlocked forces ads off.
        noAds = sharedPref.getBoolean("isNoAds", false);
        if (CameraCapability.isAdsForced()) {
            noAds = false;
            return;
        }

        if (CameraCapability.isUnlocked()) {
            noAds = true;
        }
    }

    private void makeCompositeImages() {
        // Nothing happens when there is no SVG pack, or its svg folder is missing or empty.
        if (svgPack == null) return;
        final File[] svgFiles = new File(svgPack.resolvePath(".") + "svg").listFiles();
        if (svgFiles == null) return;
        if (svgFiles.length == 0) return;

        new ProgressTask<String, Integer, Long>(this, "makeComp ...") {
            @Override
            public void setupDialog() {
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected Long doInBackground(String... params) {
                // compProgress is a field so that the Runnables posted to the main thread can read
                // the running count.
                compProgress = 0;
                for (File svgFile : svgFiles) {
                    // The message is posted before the count goes up, so the first file shows as
                    // "makeComp...0/" followed by the total.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!(dialog == null)) {
                                dialog.setMessage("makeComp..." + compProgress + "/" + svgFiles.length);
                            }
                        }
                    });

                    // "z_fig_cat01.svg" becomes "cat01", which is marked as completed. replace
                    // removes every occurrence of each part, not just a prefix or suffix.
                    String searchName = svgFile.getName();
                    searchName = searchName.replace("z_fig_", "");
                    searchName = searchName.replace(".svg", "");
                    CompletionStore.markSvgCompleted(searchName);

                    compProgress++;
                }
                return (long) 0;
            }

            @Override
            protected void onPostExecute(Long result) {
                if (!(dialog == null || !dialog.isShowing())) {
                    dialog.dismiss();
                }
                // Rebuilding through onResume makes the gallery show the new completion state.
                onResume();
            }
        }.execute();
    }

    private int compProgress = 0;

    /**
     * Set up icon list.
     */
    private void setupIconList() {
        // The three lists are kept the same length and in step, so one position picks an icon, a
        // level label and a link together.
        ArrayList<String> packageNames = new ArrayList<>();
        ArrayList<Integer> imageResources = new ArrayList<>();
        ArrayList<String> levelStrings = new ArrayList<>();

        // The first entry, the "more" icon with an empty level, is always present; only its link
        // depends on whether the default locale is Japan.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            packageNames.add("https://apps.example/home#h.p_8M2YwTrKlhvW");
        } else {
            packageNames.add("https://apps.example/english#h.p_8M2YwTrKlhvW");
        }
        imageResources.add(R.drawable.icon_000_more);
        levelStrings.add("");
        // Each sibling app is listed only when no folder of its name exists at the external
        // storage root.
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_landscape").exists()) {
            packageNames.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_landscape");
            imageResources.add(R.drawable.icon_106_landscape);
            levelStrings.add("Lv3");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_fantasy").exists()) {
            packageNames.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_fantasy");
            imageResources.add(R.drawable.icon_121_fantasy);
            levelStrings.add("Lv3");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_flower").exists()) {
            packageNames.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_flower");
            imageResources.add(R.drawable.icon_103_flower);
            levelStrings.add("Lv3");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_cat").exists()) {
            packageNames.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_cat");
            imageResources.add(R.drawable.icon_111_cat);
            levelStrings.add("Lv3");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_dog").exists()) {
            packageNames.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_dog");
            imageResources.add(R.drawable.icon_112_dog);
            levelStrings.add("Lv3");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_mandala").exists()) {
            packageNames.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_mandala");
            imageResources.add(R.drawable.icon_102_mandala);
            levelStrings.add("Lv3");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_art").exists()) {
            packageNames.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_art");
            imageResources.add(R.drawable.icon_107_art);
            levelStrings.add("Lv4");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_poupelle").exists()) {
            packageNames.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_poupelle");
            imageResources.add(R.drawable.icon_099_poupelle);
            levelStrings.add("Lv4");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_anime").exists()) {
            packageNames.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_anime");
            imageResources.add(R.drawable.icon_105_anime);
            levelStrings.add("Lv4");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_food").exists()) {
            packageNames.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_food");
            imageResources.add(R.drawable.icon_108_food);
            levelStrings.add("Lv2");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_san").exists()) {
            packageNames.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_san");
            imageResources.add(R.drawable.icon_101_san);
            levelStrings.add("Lv1");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_beginner").exists()) {
            packageNames.add("https://play.google.com/store/apps/details?id=com.example.ColorNo33_beginner");
            imageResources.add(R.drawable.icon_100_beginner);
            levelStrings.add("Lv0");
        }

        RecyclerView rv = findViewById(R.id.rvIcons);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter(new IconListAdapter(this, imageResources, levelStrings) {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The position clicked indexes packageNames, which matches because the three lists
                // were appended together.
                intent.setData(Uri.parse(packageNames.get(position)));
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the popup offering a rewarded video.
     */
    private void showVideoPopup() {
        final PopupDialog popupDialog = new PopupDialog(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View linearLayout = inflater.inflate(R.layout.util_popup_video, null);

        Button btnVideo = (Button) linearLayout.findViewById(R.id.btnVideo);
        Button btnCancel = (Button) linearLayout.findViewById(R.id.btnCancel);
        // Kept in a field so that the rewarded ad's onTick can update this popup's loading text
        // while it is open.
        loadingText = (TextView) linearLayout.findViewById(R.id.txtloading);
        // Shows a blank text when online with an ad loaded, and a "loading" message otherwise.
        if (AppStorage.isOnline(activity) && rewardedAd.isAdLoaded()) {
            loadingText.setText(" ");
        } else {
            loadingText.setText(getString(R.string.watchVideo_loading));
        }

        // The tap that opened the popup is taken back here. Watching a loaded ad adds it again.
        // Cancelling, or having no ad, keeps the lower value but never lets it go below -2.
        clickCounter--;
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupDialog.getPopup().isShowing()) {
                    popupDialog.getPopup().dismiss();
                }
                // The popup is closed first. With no ad loaded, a "no video" hint is shown instead
                // of the ad.
                if ((rewardedAd != null) && rewardedAd.isAdLoaded()) {
                    clickCounter++;
                    rewardedAd.showRewardedAd();
                } else {
                    HintOverlay ans = new HintOverlay(activity);
                    ans.showHint("4m", "center", getString(R.string.noVideoAds),
                            R.id.rlRoot,
                            R.id.rlRoot,
                            20,
                            true, 100);
                    // For example, -3 becomes -2, while 1 stays 1, so the next tap reaches 2 and
                    // offers the video again.
                    clickCounter = Math.max(-2, clickCounter);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupDialog.getPopup().isShowing()) {
                    popupDialog.getPopup().dismiss();
                }
                //中断したのでclickCounterをきちんと反映させる
                clickCounter = Math.max(-2, clickCounter);
            }
        });
        popupDialog.setContentView(linearLayout);
        popupDialog.setGravity(Gravity.CENTER);
        // Shown centered over rlRoot with width ratio -1.0. It is focusable and closes when
        // touched outside.
        popupDialog.setWidthRatio(-1.0);
        popupDialog.getPopup().setOutsideTouchable(true);
        popupDialog.getPopup().setFocusable(true);
        popupDialog.show(R.id.rlRoot);
    }

    private void saveStateOnExit() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        int modeValue = FigureManager.getMode();
        // Writes 0 under the key formed by each category name plus "_" and the current mode, then
        // resets the scroll of every fragment.
        for (int i = 0; i < FigureManager.getCategoryCount(); i++) {
            editor.putInt(FigureManager.getCategoryName(i) + "_" + modeValue, 0);
        }
        editor.commit();
        List<Fragment> fList = getSupportFragmentManager().getFragments();
        for (int i = 0; i < fList.size(); i++) {
            GalleryFragment fragment = (GalleryFragment) fList.get(i);
            if (fragment != null) {
                fragment.resetScroll();
            }
        }
    }

    private void loadBitmapPage() {
        PagerAdapter pagerAdapter = pager.getAdapter();
        // instantiateItem returns the fragment already shown at the current position.
        GalleryFragment page = (GalleryFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
        if (page != null) {
            PenVideoMaker penVideoMaker = new PenVideoMaker() {
                @Override
                public void onPreviewReleased() {
                }
            };
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String showImageFileName = sharedPref.getString("imageName", "");
            String imagePath = sharedPref.getString("imagePath", "");
            int imType = sharedPref.getInt("imageId", -1);

            // Bitmaps are cached on the page and loaded only while still null. An imageId of -5
            // loads "pixel/z_fig_" plus the name plus ".png" from the pixel pack. Any other id is
            // decoded as a drawable resource without density scaling.
            if (null == page.fullBitmap) {
                if (imType == -5) {
                    page.fullBitmap = AssetPackPaths.decodeBitmapFile(AssetPackPaths.resolveAbsolutePath("pixel/z_fig_" + showImageFileName + ".png", "OnDemandPack_pixel", this));
                } else {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inScaled = false;
                    page.fullBitmap = BitmapFactory.decodeResource(this.getResources(), imType, opt);
                }
            }

            // If the earlier steps gave no bitmap, Zoom_view.loadFigureBitmap is tried with the
            // id, path and name.
            if (null == page.fullBitmap) {
                page.fullBitmap = Zoom_view.loadFigureBitmap(imType, imagePath, showImageFileName);
            }

            // For id -4 there is a further fallback: a PNG by name, then the SVG rendered at 240.
            if ((null == page.fullBitmap) && (imType == -4)) {
                page.fullBitmap = FeatureFlags.loadPng(showImageFileName + ".png", this);
                if (null == page.fullBitmap) {
                    page.fullBitmap = FeatureFlags.renderSvg(showImageFileName + ".svg", this, false, 240, false, true);
                }
            }

            if (null == page.thumbnailBitmap) {
                // The thumbnail is a grayscale copy of whatever full bitmap was found.
                page.thumbnailBitmap = Zoom_view.toGrayscale(page.fullBitmap);
            }
            page.popupWindow = penVideoMaker.createVideoDialog(this, page.thumbnailBitmap, null, page.fullBitmap, showImageFileName);
        }
    }

    private void loadSvgPage() {
        PagerAdapter pagerAdapter = pager.getAdapter();
        currentPage = (GalleryFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
        if (currentPage != null) {
            if (!(activity == null || activity.isFinishing())) {
                if (!(progressDialog == null || !progressDialog.isShowing())) {
                    progressDialog.dismiss();
                }
            }
            // A non-cancelable spinner covers the load. Any pending load is removed before the new
            // one is posted, so repeated taps produce one render.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("....");
            progressDialog.show();
            uiHandler.removeCallbacks(loadImageRunnable);
            uiHandler.postDelayed(loadImageRunnable, 300);
        }
    }

    /**
     * save setting information
     */
    private void savePreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        int modeValue = FigureManager.getMode();
        // The current tab is stored under the mode FigureManager holds now, not the mode field.
        editor.putInt("viewPagerPage_" + modeValue, pager.getCurrentItem());

        editor.putInt("clickCounter", clickCounter);

        editor.putInt("mode", modeValue);
        // The shown-mode flag is set only for the active mode, and only when that mode's pack
        // exists.
        if (isSvgMode) {
            if (svgPack != null) {
                showPanelMode = true;
                editor.putBoolean("flagShowPanelMode", true);
                Log.i("hogeHideShow", "flagSvg");
            }
        } else {
            if (pixelPack != null) {
                showPixelMode = true;
                editor.putBoolean("flagShowPixelMode", true);
                Log.i("hogeHideShow", "not flagSvg");
            }
        }
        editor.commit();
    }

    /**
     * Stores only the mode and the flags. It is used right after FigureManager changes mode, so it
     * does not store the current tab under the new mode's key.
     */
    private void savePreferencesLite() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        int modeValue = FigureManager.getMode();

        editor.putInt("mode", modeValue);
        if (isSvgMode) {
            if (svgPack != null) {
                showPanelMode = true;
                editor.putBoolean("flagShowPanelMode", true);
            }
        } else {
            if (pixelPack != null) {
                showPixelMode = true;
                editor.putBoolean("flagShowPixelMode", true);
            }
        }
        editor.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case 1:
                // The permission state in AppStorage is reset either way. A grant needs no action
                // here, because pixelPackChecker polls for it.
                AppStorage.permissionRequestState = 0;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    //許可されなかった時の対応
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_permission_required), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void showSearchPopup() {
        // Dismissing the explanation hint opens the folder picker.
        HintOverlay ans = new HintOverlay(activity) {
            @Override
            public void onHintDismissed() {
                super.onHintDismissed();
                openDocumentTree();
            }
        };

        // The message names the user data folder when it exists and uses a second text when it
        // does not.
        String mes = getString(R.string.explain_searchUserDataFolder1, AppStorage.getUserDataPath());
        File userDataFolder = new File(AppStorage.getUserDataPath());
        if (!userDataFolder.exists()) {
            mes = getString(R.string.explain_searchUserDataFolder2);
        }
        ans.showHint("4m", "left", mes,
                R.id.rlRoot,
                R.id.rlRoot,
                20,
                true, 100);
    }

    private void importSettingsFile(Uri uri) {
        int con = 0;
        try {
            // The count of imported items comes from BackupArchive. On any exception it stays 0
            // and the "invalid file" toast is shown, followed by the count toast.
            con = BackupArchive.importUserData(this, uri);
            Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_invalidFile), Toast.LENGTH_SHORT).show();
        }

        if (!(activity == null || activity.isFinishing())) {
            if (!(progressDialog == null || !progressDialog.isShowing())) {
                progressDialog.dismiss();
            }
        }

        Toast.makeText(getApplicationContext(), getString(R.string.toast_imported, con), Toast.LENGTH_SHORT).show();
        // Figures are restored even when nothing was imported. The pager is rebuilt only when the
        // count is above 0.
        FigureImages.restoreFigures(getApplicationContext(), true);
        if (0 < con) {
            int currentPager = pager.getCurrentItem();
            pager = findViewById(R.id.pager);
            pager.setCurrentItem(currentPager);
            //Gallery群の更新処理
            FigureManager.refresh(activity);
            updateModeButtons();
            pager.getAdapter().notifyDataSetChanged();
        }
        searching = false;
    }

    private void openDocumentTree() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, AppStorage.getInitialUri());
        // Request code 779 is the one onActivityResult checks for.
        startActivityForResult(intent, 779);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Only a RESULT_OK result for code 779 with a data URI starts the import.
        if (resultCode == Activity.RESULT_OK && requestCode == 779) {
            if (resultData.getData() != null) {
                importSettingsFile(resultData.getData());
            }
        }
    }

    private void setToolbarColor(int id) {
        // The toolbar, the tabs and the pager all get the same background color.
        findViewById(R.id.rlToolBar).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), id));
        findViewById(R.id.tabs).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), id));
        findViewById(R.id.pager).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), id));

        // Tab text colors are black with pink when selected in full mode, and white with yellow
        // when selected in partial mode.
        if (FigureManager.getMode() == FigureManager.MODE_FULL) {
            ((TabLayout) findViewById(R.id.tabs)).setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.black), ContextCompat.getColor(getApplicationContext(), R.color.pink));
        }
        if (FigureManager.getMode() == FigureManager.MODE_PARTIAL) {
            ((TabLayout) findViewById(R.id.tabs)).setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.white), ContextCompat.getColor(getApplicationContext(), R.color.yellow));
        }
    }

    private void updateModeButtons() {
        // The toggle shows the icon of the mode it switches to: in SVG mode it shows the pixel
        // icon.
        if (isSvgMode) {
            findViewById(R.id.btnModePanelPixel).setBackgroundResource(R.drawable.comp_btn_mode_pixel);
            findViewById(R.id.btnModePanelPixel2).setBackgroundResource(R.drawable.comp_btn_mode_pixel);
        } else {
            findViewById(R.id.btnModePanelPixel).setBackgroundResource(R.drawable.comp_btn_mode_panel);
            findViewById(R.id.btnModePanelPixel2).setBackgroundResource(R.drawable.comp_btn_mode_panel);
        }

        if (FigureManager.getMode() == FigureManager.MODE_FULL) {
            findViewById(R.id.rvIcons).setVisibility(View.VISIBLE);
            //top_left
            findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnModePanelPixel).setVisibility(View.VISIBLE);
            findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);

            findViewById(R.id.txtMyGallery).setVisibility(View.INVISIBLE);
            //top_right
            findViewById(R.id.btnCamera).setVisibility(View.VISIBLE);
            findViewById(R.id.btnFolder).setVisibility(View.VISIBLE);

            findViewById(R.id.btnHatena).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
            // In SVG mode the search, camera and folder buttons are hidden even in full mode.
            if (isSvgMode) {
                findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnCamera).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnFolder).setVisibility(View.INVISIBLE);
            }
            // The gallery button appears only when FigureManager has files for the current mode.
            if (FigureManager.hasAnyFiles(isSvgMode)) {
                findViewById(R.id.btnGallery).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btnGallery).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.btnSetting).setVisibility(View.VISIBLE);

            setToolbarColor(R.color.lightGray);
        }
        if (FigureManager.getMode() == FigureManager.MODE_PARTIAL) {
            findViewById(R.id.rvIcons).setVisibility(View.GONE);
            //top_left
            findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
            findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
            // In partial mode the second toggle appears only when the other mode has files.
            if (FigureManager.hasAnyFiles(!isSvgMode)) {
                findViewById(R.id.btnModePanelPixel2).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.txtMyGallery).setVisibility(View.VISIBLE);
            //top_right
            findViewById(R.id.btnCamera).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnFolder).setVisibility(View.INVISIBLE);

            findViewById(R.id.btnGallery).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnHatena).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnSetting).setVisibility(View.INVISIBLE);

            setToolbarColor(R.color.black);
        }

        // These checks run after the mode layout above and override it. In SVG mode both toggles
        // stay hidden until pixel mode has been used.
        if (!isSvgMode || showPixelMode) ;
        else {
            findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
        }//PixelModeを使用したというフラグがない時ボタン消す

        // In pixel mode both toggles stay hidden until panel mode has been used.
        if (isSvgMode || showPanelMode) ;
        else {
            findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
        }//PanelModeを使用したというフラグがない時ボタン消す

        if (pixelPack != null) {
            String noSvgFile = pixelPack.resolvePath("noSvg.txt");
            // A "noSvg.txt" file in the pixel pack, together with no SVG support from
            // FeatureFlags, hides both toggles.
            if ((noSvgFile != null) && (!noSvgFile.isEmpty()) && (noSvgFile != "") && (new File(noSvgFile).exists())) {
                if (!FeatureFlags.hasSvgSupport(this)) {
                    findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
                    findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Mode flip animation between Full and Partial
     */
    private void animateModeFlip(final boolean reversed) {
        View view = findViewById(R.id.rlRoot);
        // The fields hold the full width and height; they are halved when passed as the pivot, so
        // the flip turns about the center of rlRoot.
        final int centerX = view.getWidth();
        final int centerY = view.getHeight();
        Animation rotate_old = new FlipAnimation(0.0f, 90.0f, centerX / 2, centerY / 2, 0.0f, reversed);
        // The first half turns 0 to 90 degrees and the second 270 to 360. With fastAnimation the
        // halves take 0 and 50 ms, otherwise 150 ms each.
        if (fastAnimation) {
            rotate_old.setDuration(0);
        } else {
            rotate_old.setDuration(150);
        }
        rotate_old.setFillAfter(true);

        rotate_old.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                View view = findViewById(R.id.rlRoot);
                Animation rotate_new = new FlipAnimation(270.0f, 360.0f, centerX / 2, centerY / 2, 0.0f, reversed);
                if (fastAnimation) {
                    rotate_new.setDuration(50);
                } else {
                    rotate_new.setDuration(150);
                }
                rotate_new.setFillAfter(true);

                rotate_new.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        // The content is swapped at the start of the second half, while the view
                        // is edge-on.
                        ViewPager viewPager = findViewById(R.id.pager);
                        viewPager.setCurrentItem(0);
                        //Gallery群の更新処理
                        FigureManager.refresh(activity);
                        updateModeButtons();
                        viewPager.getAdapter().notifyDataSetChanged();
                        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

                        // When the pager has more children than there are tabs, the missing
                        // indexes are instantiated and set as primary items; errors there are
                        // ignored.
                        if (tabLayout.getTabCount() < viewPager.getChildCount()) {
                            for (int idx = tabLayout.getTabCount(); idx < viewPager.getChildCount(); idx++) {
                                try {
                                    Object obj = viewPager.getAdapter().instantiateItem(viewPager, idx);
                                    if (obj != null) {
                                        viewPager.getAdapter().setPrimaryItem(viewPager, idx, obj);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Reloading the preferences picks up the saved tab of the new mode. Here
                        // -1 falls back to tab 0, not to the newest category.
                        loadPreferences();//設定を読み直す
                        if (savedPagerPage == -1) {
                            savedPagerPage = 0;
                        }
                        if (savedPagerPage < viewPager.getAdapter().getCount()) {
                            viewPager.setCurrentItem(savedPagerPage);
                        }
                    }

                    public void onAnimationEnd(Animation animation) {
                        // Only a panel/pixel switch shows the mode explanation popup, chosen by
                        // the new mode, and then clears fastAnimation.
                        if (fastAnimation) {
                            HintOverlay ans = new HintOverlay(activity);
                            if (isSvgMode) {
                                ans.schedulePopup(R.id.rlRoot, R.drawable.explain007_chose_panel_mode, R.drawable.explain007_chose_panel_mode, true, 99);
                            } else {
                                ans.schedulePopup(R.id.rlRoot, R.drawable.explain007_chose_pixel_mode, R.drawable.explain007_chose_pixel_mode, true, 99);
                            }
                            fastAnimation = false;
                        }
                        currentPage = (GalleryFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                        if (currentPage != null) {
                            currentPage.restoreScroll();
                        }
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(rotate_new);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(rotate_old);
    }

    /**
     * Converts the user's "_colBN33" files into PNG files in user/fig.
     */
    private void convertUserImages() {
        // Runs only when CameraCapability.isUnlocked is true. It creates "user" and "user/fig"
        // under the root path when they are missing.
        if (CameraCapability.isUnlocked()) {
            File userFile = new File(AppStorage.getRootPath() + "user");
            if (!userFile.exists()) {
                userFile.mkdir();
            }
            File userFigFile = new File(AppStorage.getRootPath() + "user/fig");
            if (!userFigFile.exists()) {
                userFigFile.mkdir();
            }
            File[] files = userFile.listFiles();
            if (files != null) {
                for (int idx = 0; idx < files.length; idx++) {
                    if (files[idx].isFile()) {
                        if (files[idx].getName().contains("_colBN33")) {
                            // "abc_colBN33" becomes "user/fig/abc.png". replace changes every
                            // occurrence of the marker in the name. Files that already have a PNG
                            // are skipped.
                            File jpgFile = new File(AppStorage.getRootPath() + "user/fig/" + files[idx].getName().replace("_colBN33", ".png"));
                            if (!jpgFile.exists()) {
                                try {
                                    Bitmap figBmp = BitmapFileLoader.load(files[idx].getAbsolutePath());
                                    try (OutputStream out = new FileOutputStream(jpgFile)) {
                                        // For PNG the quality value 100 is ignored, since PNG is
                                        // lossless. Write and load errors are swallowed, and the
                                        // bitmap is recycled once it has been written.
                                        figBmp.compress(Bitmap.CompressFormat.PNG, 100, out);//OutputStreamに変換した値を入れる
                                        out.flush();
                                        out.close();
                                    } catch (Exception e) {
                                    } finally {
                                        if (figBmp != null) {
                                            figBmp.recycle();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The application context is stored before the AppStorage calls below use it.
        AppStorage.appContext = this.getApplicationContext();
        mainHandler = new Handler();

        new ConsentManager(this).requestConsent();
        convertUserImages();

        /*Billing: switches to no-ads when the purchase is found*/
        billingManager = new AdBannerHelper(this) {
            @Override
            public void onStateUpdated() {
                // The result is posted to mainHandler, so noAds is changed on the thread that
                // created the handler. isAdsForced keeps ads on whatever the purchase state is.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (CameraCapability.isAdsForced()) return;

                        if (isPurchased()) {
                            noAds = true;
                        }
                    }
                });
            }

        };
        billingManager.start();
        // Left null here; adShowRunnable creates it once adPollRunnable finds the device online.
        rewardedAd = null;
        setupIconList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingManager != null) {
            billingManager.destroy();
        }

        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
        //RasterBitmap取得部
        if (pixelPack != null) {
            pixelPack.unregisterListener();
        }
        //SVG取得部
        if (svgPack != null) {
            svgPack.unregisterListener();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*BackKey was pressed*/
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key does nothing while an import is pending. Partial mode flips back to
                // full mode. Full mode shows the rating prompt once, or saves state and finishes.
                if (searching) {
                } else {
                    if (FigureManager.getMode() == FigureManager.MODE_PARTIAL) {
                        btnClick_back(null);
                    } else {
                        if (showRatingPrompt) {
                            showRatingPrompt = false;
                            showRatingDialog();
                        } else {
                            saveStateOnExit();
                            finish();
                        }
                    }
                }
                // Returns false for every back press, so the activity finishes only through the
                // paths above.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves first, then removes every Runnable this screen posts, so polling and delayed loads
        // stop until onResume posts them again.
        savePreferences();
        uiHandler.removeCallbacks(importRunnable);
        if (!(activity == null || activity.isFinishing())) {
            if (!(progressDialog == null || !progressDialog.isShowing())) {
                progressDialog.dismiss();
            }
        }
        searching = false;
        uiHandler.removeCallbacks(adPollRunnable);
        uiHandler.removeCallbacks(adShowRunnable);
        uiHandler.removeCallbacks(loadImageRunnable);
        uiHandler.removeCallbacks(pixelPackChecker);
        if (billingManager != null) {
            billingManager.pause();
        }

        if (rewardedAd != null) {
            rewardedAd.pause();
        }

        // Removes the hint tagged 100, which is the pack loading overlay.
        HintOverlay.removeTaggedView(this, R.id.rlRoot, 100);
    }

    private RewardedAdManager rewardedAd;
    /**
     * pendingPage, pendingIndex, rewardSource and pendingView record which page a rewarded video
     * was shown for.
     */
    private GalleryFragment pendingPage = null;
    private int pendingIndex = 0;
    /**
     * Set by the rewarded ad's onUserRewarded and cleared whenever a new video request is
     * recorded.
     */
    private boolean rewardEarned = false;
    private int rewardSource = 1;//1...from requestColorByNumber,2...from prepareRewardedView
    private View pendingView = null;
    private TextView loadingText = null;

    @Override
    public void onResume() {
        super.onResume();
        Log.i("hogehoge", "onResume");

        // isSvgMode must be read before setupViewPager and updateModeButtons, which both depend on
        // it.
        isSvgMode = FeatureFlags.isSvgMode(this);
        //RatingDialogを出す
        ratingCounter = countCompLines(false) + countCompLines(true);
        // More than 20 completed figures across both modes arms the rating prompt for the next
        // back press in full mode.
        if (20 < ratingCounter) {
            showRatingPrompt = true;
        }

        activity = this;
        /*Check permission*/
        checkStoragePermission();

        // Preferences are loaded before the reset and rebuild, so setupViewPager sees the saved
        // mode and tab.
        loadPreferences();
        FigureManager.reset(); // initialize static variables
        setupViewPager();
        updateModeButtons();

        if (billingManager != null) {
            billingManager.resume();
        }

        if (rewardedAd != null) {
            rewardedAd.resume();
        }

        loadNoAdsFlag();
        // The ad poll starts only when ads are on after loadNoAdsFlag.
        if (!noAds) {
            uiHandler.postDelayed(adPollRunnable, 0);
        }

        // A reward earned through prepareRewardedView loads the page here. For source 2,
        // onAdClosed does nothing, so the work happens when the activity comes back to the front.
        if (rewardEarned && rewardSource == 2) {
            rewardEarned = false;
            if (isSvgMode) {
                loadSvgPage();
            } else {
                loadBitmapPage();
            }
        }
        // The loading overlay is removed once FigureManager has figures.
        if ((null != loadingPopup) && (FigureManager.hasAnyFigures())) {
            if (null != loadingPopup) {
                loadingPopup.hintView = null;
            }
            HintOverlay.removeTaggedView(activity, R.id.rlRoot, 100);
        }

        uiHandler.postDelayed(pixelPackChecker, 0);

        // When unlocked, a long press on the settings button marks every SVG figure as completed.
        if (CameraCapability.isUnlocked()) {
            Button button = (Button) (findViewById(R.id.btnSetting));
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    makeCompositeImages();
                    return true;
                }
            });
        }
    }

    @Override
    public void loadSelectedImage() {
        if (isSvgMode) {
            loadSvgPage();
        } else {
            loadBitmapPage();
        }
    }

    @Override
    public ExplainDialog getExplainDialog() {
        // Null until the help button has been pressed once.
        return hatenaDialog;
    }

    public void btnClick_back(final View view) {
        // The current tab is saved under partial mode before switching. savePreferencesLite then
        // stores full mode without overwriting full mode's tab.
        savePreferences();
        FigureManager.setFullMode();
        savePreferencesLite();
        animateModeFlip(true);
    }

    public void btnClick_camera(View view) {
        Intent intent = new Intent(this, CameraFolderActivity.class);
        // Both camera and folder open the same activity; the REQUEST_IMAGE extra, 100 here and 101
        // for the folder, tells them apart.
        intent.putExtra("REQUEST_IMAGE", 100);
        startActivity(intent);
    }

    public void btnClick_folder(View view) {
        Intent intent = new Intent(this, CameraFolderActivity.class);
        intent.putExtra("REQUEST_IMAGE", 101);
        startActivity(intent);
    }

    public void btnClick_gallery(final View view) {
        // Mirrors btnClick_back: saves the full-mode tab, switches to partial mode and flips
        // forward.
        savePreferences();
        FigureManager.setPartialMode();
        savePreferencesLite();
        animateModeFlip(false);
    }

    public void btnClick_hatena(View view) {
        hatenaDialog = new ExplainDialog();
        ArrayList<Integer> imageIdArray = new ArrayList<Integer>();
        imageIdArray.add(R.drawable.explain003_main1);
        imageIdArray.add(R.drawable.explain003_main2);
        // Help shows two pages in SVG mode and four in pixel mode.
        if (!isSvgMode) {
            imageIdArray.add(R.drawable.explain003_main3);
            imageIdArray.add(R.drawable.explain003_main4);
        }

        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("imageIdArray", imageIdArray);
        hatenaDialog.setArguments(bundle);
        hatenaDialog.show(getSupportFragmentManager(), "");
    }

    public void btnClick_panelPixel(View view) {
        if (pixelPack != null) {
            Log.i("hoge:::", "util_OnDemand_pixel");
        }
        if (svgPack != null) {
            Log.i("hoge:::", "util_OnDemand_svg");
        }
        savePreferences();
        // The new mode is persisted through FeatureFlags before the flip, so the onResume a pack
        // load triggers reads the same mode.
        isSvgMode = !isSvgMode;
        FeatureFlags.setSvgMode(this, isSvgMode);
        fastAnimation = true;
        animateModeFlip(isSvgMode);
        startPackDownloadsForMode();
    }

    public void btnClick_search(View view) {
        if (searching) {
            return;
        }
        if (!(activity == null || activity.isFinishing())) {
            if (!(activity == null || activity.isFinishing())) {
                if (!(progressDialog == null || !progressDialog.isShowing())) {
                    progressDialog.dismiss();
                }
            }
            // On API level 30 and above, a folder picker imports a backup. Below that, a
            // cancelable spinner is shown and importRunnable scans for images after 100 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                showSearchPopup();
            } else {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.show();
                searching = true;
                uiHandler.postDelayed(importRunnable, 100);
            }
        }
    }

    public void btnClick_setting(View view) {
        startActivity(new Intent(this, SettingPrefActivity.class));
    }

    public RewardedAdManager getRewardedAd() {
        return rewardedAd;
    }

    public void requestColorByNumber(GalleryFragment page, int pos) {
        // Positive values wrap modulo 3, so taps cycle 0, 1, 2. Negative values, which come from a
        // skipped or failed video, count up toward 0.
        clickCounter++;
        if (clickCounter > 0) {
            clickCounter = clickCounter % 3;
        }
        // A video is offered only in pixel mode with ads on, when the counter is negative or
        // equals 2.
        if (!noAds && ((clickCounter < 0) || (clickCounter % 3 == 2)) && !isSvgMode) {
            // With no ad available, the counter is stepped back before the figure opens. For
            // example, 2 becomes 1, so the next tap is gated again.
            if ((rewardedAd == null) || rewardedAd.hasFailedToLoad()) {
                clickCounter--;
                page.openColorByNumber(pos);
            } else {
                // Users with fewer than two completed figures also skip the video, with the same
                // step back.
                if (((!isSvgMode) && (CompletionStore.loadCompleted().size() < 2)) || ((isSvgMode) && (CompletionStore.loadCompletedSvg().size() < 2))) {
                    clickCounter--;
                    page.openColorByNumber(pos);
                } else {
                    // The page and position are kept so that onAdClosed can open the figure after
                    // a rewarded video.
                    rewardEarned = false;
                    pendingPage = page;
                    pendingIndex = pos;
                    rewardSource = 1;
                    showVideoPopup();
                }
            }
        } else {
            page.openColorByNumber(pos);
        }
    }

    public void prepareRewardedView(GalleryFragment page, View view, int pos, AppCompatActivity activity, PopupDialog popupDialog) {
        // Records a source 2 request. Its reward is acted on in onResume rather than in
        // onAdClosed.
        rewardEarned = false;
        pendingPage = page;
        pendingIndex = pos;
        rewardSource = 2;
        pendingView = view;
    }

    private Runnable adPollRunnable = new Runnable() {
        @Override
        public void run() {
            // Polling stops when ads are off, or once rewardedAd exists. Offline, it retries every
            // 1000 ms.
            if (noAds) {
            } else {
                if (AppStorage.isOnline(getApplication())) {
                    if (rewardedAd != null) {
                    } else {
                        if (!(activity == null || activity.isFinishing())) {
                            if (!(activity == null || activity.isFinishing())) {
                                if (!(progressDialog == null || !progressDialog.isShowing())) {
                                    progressDialog.dismiss();
                                }
                            }
                            // A spinner is shown, the ad setup runs 200 ms later, and this check
                            // repeats after 1000 ms until rewardedAd has been created.
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(true);
                            progressDialog.show();
                            uiHandler.postDelayed(adShowRunnable, 200);//Allow progress dialog to show
                            uiHandler.postDelayed(this, 1000);
                        }
                    }
                } else {
                    uiHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    private Runnable adShowRunnable = new Runnable() {
        @Override
        public void run() {
            if (!noAds) {
                if (rewardedAd == null) {
                    // Created at most once and only while ads are on; the spinner is dismissed
                    // either way.
                    rewardedAd = new RewardedAdManager(activity) {
                        @Override
                        public void onUserRewarded() {
                            rewardEarned = true;
                        }

                        @Override
                        public void onAdClosed() {
                            Log.i("hogehoge", "id:" + rewardSource);
                            if (rewardSource == 2) {
                            } else {
                                Log.i("hogehoge", "adsOnRewarded on playActivity");
                                // For source 1, a completed reward opens the pending figure.
                                // Otherwise the counter is set to -2 and saved at once, so the
                                // next tap reaches -1 and offers the video again.
                                if ((pendingPage != null) && (rewardEarned)) {
                                    pendingPage.openColorByNumber(pendingIndex);
                                } else {
                                    clickCounter = -2;
                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.activity);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putInt("clickCounter", clickCounter);
                                    editor.commit();
                                }
                            }
                        }

                        @Override
                        public void onTick() {
                            // Each tick refreshes the popup's loading text and the current page's
                            // loading text from the online and ad-loaded state.
                            if (loadingText != null) {
                                if (AppStorage.isOnline(MainActivity.this.activity) && MainActivity.this.rewardedAd.isAdLoaded()) {
                                    loadingText.setText(" ");
                                } else {
                                    loadingText.setText(getString(R.string.watchVideo_loading));
                                }
                            }
                            PagerAdapter pagerAdapter = pager.getAdapter();
                            GalleryFragment page = (GalleryFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
                            TextView loadingText = null;
                            if (page != null) {
                                loadingText = page.getLoadingText();
                            }
                            if (loadingText != null) {
                                if (AppStorage.isOnline(MainActivity.this.activity) && MainActivity.this.rewardedAd.isAdLoaded()) {
                                    loadingText.setText(" ");
                                } else {
                                    loadingText.setText(getString(R.string.watchVideo_loading));
                                }
                            }
                        }
                    };
                    // setup is followed by resume, because onResume's own resume call was skipped
                    // while rewardedAd was still null.
                    rewardedAd.setup();
                    rewardedAd.resume();
                }
            }

            if (!(activity == null || activity.isFinishing())) {
                if (!(progressDialog == null || !progressDialog.isShowing())) {
                    progressDialog.dismiss();
                }
            }
        }
    };

}
