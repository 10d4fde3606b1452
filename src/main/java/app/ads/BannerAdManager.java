/*
 * Drives one banner ad view taken from the host activity's layout. loadBanner initializes the
 * Mobile Ads SDK, finds the view and requests an ad whose extras depend on the stored consent
 * status. The other methods pass visibility and lifecycle changes on to that view. The context is
 * cast to AppCompatActivity, so it must be one whose layout has the adView id. Until loadBanner or
 * resumeBanner has run, adView is null and the other calls do nothing.
 */
package app.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galratix.ColorNo33_roma.R;

public class BannerAdManager {
    private Context context;
    private AdView adView;
    private FirebaseAnalytics analytics;

    public BannerAdManager(Context context) {
        this.context = context;
    }

    public void hideBanner() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    public void loadBanner() {
        analytics = FirebaseAnalytics.getInstance(context);
        MobileAds.initialize(context, context.getString(R.string.ad_app_id));

        // The view is looked up again on each load, so the field follows the layout the activity
        // currently shows.
        adView = ((AppCompatActivity) context).findViewById(R.id.adView);

        AdRequest adRequest = null;
        Bundle extras = new Bundle();

        // Only PERSONALIZED requests personalized ads; every other status, UNKNOWN included, adds
        // "npa" = "1" for non-personalized ads.
        switch (ConsentInformation.getInstance(context).getConsentStatus()) {
            // Both branches cap ad content at rating G; this one just leaves out the npa extra.
            case PERSONALIZED:
                extras.putString("max_ad_content_rating", "G");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                break;
            case UNKNOWN:
            default:
                extras.putString("max_ad_content_rating", "G");
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                break;
        }

        adView.loadAd(adRequest);
    }

    public void destroyBanner() {
        if (adView != null) {
            adView.destroy();
        }
    }

    public void pauseBanner() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resumeBanner() {
        // The view is fetched again instead of reusing the field, so resume works even if
        // loadBanner never ran. If the layout has no such view, adView becomes null and the pause,
        // hide, show and destroy calls then skip it.
        adView = ((AppCompatActivity) context).findViewById(R.id.adView);

        if (adView != null) {
            adView.resume();
        }
    }

    public void showBanner() {
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }
}
