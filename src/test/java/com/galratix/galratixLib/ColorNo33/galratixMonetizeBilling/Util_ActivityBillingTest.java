/*
 * Checks the no-ads billing screen. Each test starts the activity and runs its posted work with
 * start, then clicks into ll1 or flips the billing object's purchase flag. It then reads the
 * option text, the ll1 visibility, the hint HintOverlay adds to rlRoot and the isNoAds preference.
 * Every click and state change is followed by idling the main looper, so the assertions see the
 * screen's updates.
 */
package com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_roma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Util_ActivityBillingTest {

    private static Util_ActivityBilling start() {
        Util_ActivityBilling activity = Robolectric.buildActivity(Util_ActivityBilling.class).setup().get();
        // Runs work the activity posted while starting, so the first assertions see the filled-in
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Util_ActivityBilling activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The hint that HintOverlay puts into rlRoot under tag 100, or null.
    private static String hint(Util_ActivityBilling activity) {
        // findViewWithTag compares tags with equals, so the boxed 100 matches a view tagged with
        // the Integer 100.
        TextView hint = activity.findViewById(R.id.rlRoot).findViewWithTag(100);
        return hint == null ? null : hint.getText().toString();
    }

    // ll1 holds the price, then the "detail" and "buy" buttons.
    private static void click(Util_ActivityBilling activity, int button) {
        ((LinearLayout) activity.findViewById(R.id.ll1)).getChildAt(button).performClick();
        // Lets the click's posted work, such as the hint or the billing flow, finish before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheFreeOptionWithItsPrice() {
        Util_ActivityBilling activity = start();

        assertEquals(activity.getString(R.string.view_billing_yourOption_free), text(activity, R.id.txYourOptionList));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txOptionNoAds).getVisibility());
        // Only checks that some price text is shown, not its value.
        assertFalse(text(activity, R.id.txPriceNoAds).isEmpty());
    }

    @Test
    public void buyEndsUnpaidAndKeepsTheFreeOption() {
        Util_ActivityBilling activity = start();
        // Child 2 of ll1 is the buy button.
        click(activity, 2);

        assertFalse(activity.billing.isPurchased());
        // The default is true, so this only passes if isNoAds is actually stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isNoAds", true));
        assertEquals(activity.getString(R.string.view_billing_yourOption_free), text(activity, R.id.txYourOptionList));
        // ll1 stays visible, so the user can still buy.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll1).getVisibility());
    }

    @Test
    public void detailShowsItsHint() {
        Util_ActivityBilling activity = start();
        // Child 1 of ll1 is the detail button.
        click(activity, 1);

        assertEquals(activity.getString(R.string.view_billing_detail_noAds), hint(activity));
    }

    @Test
    public void aPurchaseShowsTheNoAdsOption() {
        Util_ActivityBilling activity = start();
        // Sets the purchase state straight on the billing object, then idles so the screen's
        // reaction runs.
        activity.billing.setPurchased(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.view_billing_yourOption_noAds), text(activity, R.id.txYourOptionList));
        // ll1 becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll1).getVisibility());
        assertEquals(activity.getString(R.string.view_billing_youAreNoAds), hint(activity));
        // The default is false, so this only passes if isNoAds is stored as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isNoAds", false));
    }
}
