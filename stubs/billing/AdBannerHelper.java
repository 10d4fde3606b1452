// Stand-in for the app's Google Play Billing helper, which sells the "no ads" product (the Play Billing
// Library is not served here, nor is the store). It answers unpaid: the product is not purchased, a
// purchase attempt ends unpaid, and pref "isNoAds" is kept false. Only a test's own call to
// setPurchased may make it paid.
package billing;

import android.app.Activity;
import android.preference.PreferenceManager;

public class AdBannerHelper {
    private static final String PRODUCT_ID = "no_ads";
    private static final String PRICE = "$0.99";

    private final Activity activity;
    private boolean purchased;
    private boolean started;

    public AdBannerHelper(Activity activity) {
        this.activity = activity;
    }

    // Called after each look-up of the purchase state.
    public void onStateUpdated() {}

    public void start() {
        started = true;
        updateState();
    }

    public boolean isPurchased() {
        return purchased;
    }

    public String getProductId() {
        return PRODUCT_ID;
    }

    public String getPrice() {
        return PRICE;
    }

    // There is no store to pay in, so the purchase flow ends with the state unchanged.
    public void purchase(String productId) {
        updateState();
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
        updateState();
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        started = false;
    }

    private void updateState() {
        if (!started) return;
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isNoAds", purchased).apply();
        onStateUpdated();
    }
}
