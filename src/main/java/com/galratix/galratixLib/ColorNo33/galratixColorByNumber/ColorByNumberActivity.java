package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.BannerAdManager;
import app.ads.ConsentManager;
import app.ads.RewardedAdManager;
import billing.AdBannerHelper;
import com.galratix.ColorNo33_roma.R;
import app.figure.FeatureFlags;
import device.CameraCapability;
import explain.ExplainDialog;
import explain.ExplainDialogHost;
import app.hint.HintOverlay;
import listener.ColorSceneListener;
import storage.AppStorage;

import java.util.ArrayList;

public class ColorByNumberActivity extends AppCompatActivity implements ExplainDialogHost, ColorSceneListener {

    /** True when this activity should show the SVG version. */
    private boolean svgMode = false;
    private Handler uiHandler;

    private BannerAdManager bannerAdManager;
    private RewardedAdManager rewardedAd;
    private AdBannerHelper bannerAdHelper;
    private ProgressDialog progressDialog;
    private AppCompatActivity activity;
    private boolean noAds = false;

    private Handler handler = new Handler();
    private ExplainDialog imageDialog;

    @Override
    public ExplainDialog getExplainDialog() {
        return imageDialog;
    }

    int imageId;
    String imageName;
    String imagePath;

    public boolean isNoAds() {
        return noAds;
    }

    @Override
    public void onRewardEarned() {
        if (svgMode) {
            ((Zoom_view_svg) findViewById(R.id.zoom_view)).onRewardEarned();
        } else {
            ((Zoom_view) findViewById(R.id.zoom_view)).openVideoMaker();
        }
    }

    /** Periodically creates the banner and rewarded ads. */
    private Runnable adLoadTask = new Runnable() {
        @Override
        public void run() {
            // When ads are disabled, do nothing.
            if (noAds) return;

            // Without a network connection, retry in one second.
            if (!AppStorage.isOnline(getApplication())) {
                // Retries every second until a network is available; the task stays scheduled
                // until onPause removes it, while ads are on.
                handler.postDelayed(this, 1000);
                return;
            }

            // Already created; do nothing.
            if (bannerAdManager != null && rewardedAd != null) return;

            // Banner ad not yet created: create it, then the rewarded ad.
            if (bannerAdManager == null) {

                // Abort if the activity is gone.
                if (activity == null || activity.isFinishing()) return;

                // Close any progress dialogs that are already showing.
                if (activity != null && !activity.isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // Create new progress dialog.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Set progress to spinner mode.
                progressDialog.setCancelable(true);                     // Allow cancellation.
                progressDialog.show();

                // Create the banner ad, then the rewarded ad, shortly after.
                handler.postDelayed(initBannerTask, 100);
                // Posted 100 ms after the banner task so the banner is created and shown first;
                // showRewardedTask also dismisses the dialog if the banner task
                // did not.
                handler.postDelayed(showRewardedTask, 200);
            }
            // Banner ad exists; create only the rewarded ad.
            else {
                // Abort if the activity is gone.
                if (activity == null || activity.isFinishing()) return;

                // Close any progress dialogs that are already showing.
                if (activity != null && !activity.isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // Create new progress dialog.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Set progress to spinner mode.
                progressDialog.setCancelable(true);                     // Allow cancellation.
                progressDialog.show();

                // Create the rewarded ad shortly after.
                handler.postDelayed(showRewardedTask, 200);
            }

            // Check again in one second.
            handler.postDelayed(this, 1000);

        }
    };

    /** Banner ad initialization task */
    private Runnable initBannerTask = new Runnable() {
        @Override
        public void run() {
            // Initialize non-reward banner ad.
            if (bannerAdManager == null) {
                // Built once per activity instance; later runs and onResume reuse the same manager
                // and only resume or show it.
                bannerAdManager = new BannerAdManager(activity);
                bannerAdManager.loadBanner();
                bannerAdManager.resumeBanner();
            }
            // Close the progress dialog.
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // Show non-reward banner ad.
            if (bannerAdManager != null) bannerAdManager.showBanner();
        }
    };

    /** Reward ad task */
    private Runnable showRewardedTask = new Runnable() {
        @Override
        public void run() {
            // Initialize reward ad.
            if (!noAds && rewardedAd == null) {
                rewardedAd = new RewardedAdManager(activity) {
                    @Override
                    public void onUserRewarded() {
                        if (svgMode) {
                            ((Zoom_view_svg) findViewById(R.id.zoom_view)).onRewardEarned();
                        } else {
                            ((Zoom_view) findViewById(R.id.zoom_view)).openVideoMaker();
                        }
                    }

                    @Override
                    public void onTick() {
                        android.widget.TextView text;
                        if (svgMode) {
                            // The cast follows svgMode, so the zoom_view in the inflated layout
                            // must match the mode chosen in onCreate.
                            text = ((Zoom_view_svg) findViewById(R.id.zoom_view)).getPopup_video_txt();
                        } else {
                            text = ((Zoom_view) findViewById(R.id.zoom_view)).getPopup_video_txt();
                        }
                        if (text != null) {
                            // A single space clears the loading text while keeping the view
                            // non-empty; the loading message shows whenever there is no network or
                            // the ad is not loaded.
                            if (AppStorage.isOnline(activity) && rewardedAd.isAdLoaded()) {
                                text.setText(" ");
                            } else {
                                text.setText(getString(R.string.watchVideo_loading));
                            }
                        }
                    }
                };
                rewardedAd.setup();
                rewardedAd.resume();
            }

            // Close the progress dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    private void showColoringTutorial() {
        // Hint 3 is marked dismissed before the dialog is shown, so the tutorial appears at most
        // once even though onResume runs repeatedly.
        if (!HintOverlay.isHintPending(3, activity)) {
            return;
        }
        HintOverlay.markHintDismissed(3, activity);
        imageDialog = new ExplainDialog();
        ArrayList<Integer> images = new ArrayList<>();
        images.add(R.drawable.explain001_coloring1);
        images.add(R.drawable.explain001_coloring2);
        images.add(R.drawable.explain001_coloring3);
        Bundle args = new Bundle();
        args.putIntegerArrayList("imageIdArray", images);
        imageDialog.setArguments(args);
        imageDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Hides the ad view and collapses the banner space to zero height.
     */
    private void collapseBannerSpace() {
        findViewById(R.id.adView).setVisibility(View.GONE);
        // Height is computed from 0 dp, which is 0 px for any density, so the banner area takes no
        // space.
        android.widget.RelativeLayout.LayoutParams bannerSpaceParams = new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) AppStorage.convertToPixels(0.0f, this));
        // The rule keeps the space pinned to the bottom.
        bannerSpaceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        findViewById(R.id.banner_space).setLayoutParams(bannerSpaceParams);
    }

    private void applyAdState() {
        // Build switches override the stored preference: isAdsForced wins over the debug build's
        // isUnlocked, and only the debug no-ads branch collapses the banner here.
        noAds = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isNoAds", false);
        if (CameraCapability.isAdsForced()) {
            noAds = false;
        } else if (CameraCapability.isUnlocked()) {
            noAds = true;
            collapseBannerSpace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once, before the layout is chosen; every later cast of zoom_view depends on this
        // value.
        svgMode = FeatureFlags.isSvgMode(this);
        uiHandler = new Handler();

        if (svgMode) {
            setContentView(R.layout.activity_color_by_number_svg);
        } else {
            setContentView(R.layout.activity_color_by_number);
        }

        // Get the image selected in the previous screen.
        Intent intent = getIntent();
        // -1 stands for no image id passed; imageName and imagePath are null when their extras are
        // missing.
        imageId = intent.getIntExtra("imageId", -1);
        imageName = intent.getStringExtra("imageName");
        imagePath = intent.getStringExtra("imagePath");

        // Must be set before any ad task runs, since those tasks create dialogs and managers with
        // it.
        activity = this;

        new ConsentManager(this).requestConsent();

        bannerAdHelper = new AdBannerHelper(this) {
            @Override
            public void onStateUpdated() {
                // The callback is posted to the UI handler because it touches views in
                // collapseBannerSpace.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When ads are forced, the ad-free status from the banner helper is
                        // ignored.
                        if (CameraCapability.isAdsForced()) return;

                        if (isPurchased()) {
                            noAds = true;
                            collapseBannerSpace();
                        }
                    }
                });
            }
        };
        bannerAdHelper.start();

        // The managers are cleared explicitly so adLoadTask creates them fresh for this instance.
        bannerAdManager = null;
        rewardedAd = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onPause may have dropped the tasks that dismiss the ad spinner.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        if (bannerAdManager != null) bannerAdManager.destroyBanner();
        if (rewardedAd != null) rewardedAd.destroy();
        if (bannerAdHelper != null) bannerAdHelper.destroy();
    }

    /**
     * When a key is pressed.
     * The back key is forwarded to the zoom view.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returns false after forwarding, so the activity reports the back key as unhandled by
            // this method.
            findViewById(R.id.zoom_view).onKeyDown(KeyEvent.KEYCODE_BACK, event);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pauses the zoom view, cancels pending ad tasks and pauses the ad helpers.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (svgMode) {
            Zoom_view_svg zv = (Zoom_view_svg) findViewById(R.id.zoom_view);
            if (zv != null) zv.pause();
        } else {
            Zoom_view zv = (Zoom_view) findViewById(R.id.zoom_view);
            if (zv != null) zv.onDetachCleanup();
        }
        // Every pending ad task is removed so none runs, and no dialog is shown, while the
        // activity is paused; onResume posts adLoadTask again.
        handler.removeCallbacks(adLoadTask);
        handler.removeCallbacks(initBannerTask);
        handler.removeCallbacks(showRewardedTask);

        if (bannerAdManager != null) bannerAdManager.pauseBanner();
        if (rewardedAd != null) rewardedAd.pause();
        if (bannerAdHelper != null) bannerAdHelper.pause();
    }

    /**
     * Starts the zoom view with the selected image and resumes the ads.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (svgMode) {
            final Zoom_view_svg zv = (Zoom_view_svg) findViewById(R.id.zoom_view);
            if (zv != null) {
                // Runs on every resume, so the image is restarted each time the activity comes
                // back to the foreground.
                zv.startFigure(imageId, imageName, imagePath);
                zv.setParentActivity(this);
            }
        } else {
            final Zoom_view zv = (Zoom_view) findViewById(R.id.zoom_view);
            if (zv != null) {
                zv.startFigure(imageId, imageName, imagePath);
                zv.setParentActivity(this);
            }
        }

        Button btnHatena = (Button) findViewById(R.id.btnHatena);
        // The listener is replaced on each resume; the non-SVG help shows seven pages including
        // the three SVG ones.
        btnHatena.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (svgMode) {
                    imageDialog = new ExplainDialog();
                    ArrayList<Integer> imageIdArray = new ArrayList<>();
                    imageIdArray.add(R.drawable.explain006_coloring5);
                    imageIdArray.add(R.drawable.explain006_coloring6);
                    imageIdArray.add(R.drawable.explain006_coloring7);
                    Bundle bundle = new Bundle();
                    bundle.putIntegerArrayList("imageIdArray", imageIdArray);
                    imageDialog.setArguments(bundle);
                    imageDialog.show(getSupportFragmentManager(), "");
                } else {
                    imageDialog = new ExplainDialog();
                    ArrayList<Integer> imageIdArray = new ArrayList<>();
                    imageIdArray.add(R.drawable.explain001_coloring1);
                    imageIdArray.add(R.drawable.explain001_coloring2);
                    imageIdArray.add(R.drawable.explain001_coloring3);
                    imageIdArray.add(R.drawable.explain001_coloring4);
                    imageIdArray.add(R.drawable.explain006_coloring5);
                    imageIdArray.add(R.drawable.explain006_coloring6);
                    imageIdArray.add(R.drawable.explain006_coloring7);
                    Bundle bundle = new Bundle();
                    bundle.putIntegerArrayList("imageIdArray", imageIdArray);
                    imageDialog.setArguments(bundle);
                    imageDialog.show(getSupportFragmentManager(), "");
                }
            }
        });

        if (bannerAdHelper != null) {
            bannerAdHelper.resume();
        }

        // Evaluated after the banner helper resumes and before ads are shown, so the noAds check
        // below uses the current preference and forced flags.
        applyAdState();

        if (bannerAdManager != null) bannerAdManager.resumeBanner();
        if (rewardedAd != null) rewardedAd.resume();

        if (!noAds) {
            if (bannerAdManager != null) bannerAdManager.showBanner();
            // A delay of 0 still runs asynchronously after onResume returns, not inline.
            handler.postDelayed(adLoadTask, 0);
        } else {
            if (bannerAdManager != null) {
                bannerAdManager.hideBanner();
            }
        }

        if (!svgMode) {
            // The first-time tutorial is shown only in the non-SVG mode.
            showColoringTutorial();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is passed to the zoom view and always reported as consumed, whatever the view
        // returns.
        findViewById(R.id.zoom_view).onTouchEvent(event);
        return true;
    }

    /** Returns the rewarded ad manager, or null if it has not been created yet. */
    public RewardedAdManager getRewardedAd() {
        return rewardedAd;
    }
}
