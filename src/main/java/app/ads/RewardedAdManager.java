/*
 * Loads and shows one rewarded video ad, and keeps trying to load one while resumed. setup must
 * run first: it decides from the consent status whether requests are personalized, initializes the
 * SDK and registers this object as the ad listener. resume starts a task that runs every second;
 * it calls the subclass's onTick and starts a load when the device is online, no load is pending
 * and no ad is ready. pause cancels that task. SDK callbacks clear isLoading and set or clear
 * failedToLoad, and reward and close events go to hooks that subclasses supply.
 */
package app.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import storage.AppStorage;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.galratix.ColorNo33_roma.R;

public abstract class RewardedAdManager implements RewardedVideoAdListener {
    private Context context;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * manager.
     */
    private Handler handler = new Handler();
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            onTick();

            // Try to reload failed rewarded ad
            if (AppStorage.isOnline(context) &&  rewardedVideoAd != null && !isLoading && !rewardedVideoAd.isLoaded()) {
                isLoading = true;
                loadRewardedAd();
            }

            // The task posts itself again, so the check repeats every 1000 ms until pause removes
            // it.
            handler.postDelayed(this, 1000);
        }
    };
    private boolean personalizedAds;
    private boolean isLoading;
    private boolean failedToLoad = false;

    public RewardedAdManager(Context context) {
        this.context = context;
    }

    private void postLoadCheck() {
        // Start reload check
        handler.removeCallbacks(reloadTask);
        handler.postDelayed(reloadTask, 0);
    }

    private void loadRewardedAd() {
        if (!rewardedVideoAd.isLoaded()) {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "G");

            // Personalization is decided only in setup, so a consent change has no effect on
            // requests until setup runs again.
            if (!personalizedAds) {
                extras.putString("npa", "1");
            }

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            rewardedVideoAd.loadAd(context.getString(R.string.ad_unit_id_video), adRequest);
        }
    }

    public void setup() {
        switch (ConsentInformation.getInstance(context).getConsentStatus()) {
            case PERSONALIZED:
                personalizedAds = true;
                break;
            case UNKNOWN:
            default:
                personalizedAds = false;
                break;
        }

        MobileAds.initialize(context, context.getString(R.string.ad_app_id));

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        isLoading = false;
    }

    public void destroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(context);
        }
    }

    public void pause() {
        // Cancel reload check
        handler.removeCallbacks(reloadTask);

        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(context);
        }
    }

    public void resume() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(context);

            postLoadCheck();
        }
    }

    public void showRewardedAd() {
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        }
    }

    public boolean isAdLoaded() {
        return rewardedVideoAd.isLoaded();
    }

    public boolean hasFailedToLoad() {
        return failedToLoad;
    }

    // #region Listener events

    public abstract void onUserRewarded();
    public void onAdClosed() {}
    public abstract void onTick();

    @Override
    public void onRewarded(RewardItem rewardItem) {
        onUserRewarded();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        onAdClosed();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Only these three codes set failedToLoad. Other codes, such as a network error, leave it
        // as it was, and a later successful load clears it.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
            case AdRequest.ERROR_CODE_NO_FILL:
                failedToLoad = true;
                break;
        }
        isLoading = false;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        failedToLoad = false;
        isLoading = false;
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    // #endregion
}
