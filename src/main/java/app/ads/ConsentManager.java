/*
 * Asks the user for ad consent when it is needed. requestConsent stops at once if the isNoAds
 * preference is true; otherwise it asks the consent SDK to refresh the status for the configured
 * publisher id. A consent form offering both personalized and non-personalized ads is built and
 * loaded only if three things hold: the refresh succeeds, the request is in the EEA or its
 * location is unknown, and the status is neither PERSONALIZED nor NON_PERSONALIZED. The form shows
 * itself when its loaded callback fires. It reaches the form through the consentForm field, which
 * is why the form is stored there.
 */
package app.ads;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.galratix.ColorNo33_roma.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {
    private Context context;
    private ConsentForm consentForm;

    public ConsentManager(Context context) {
        this.context = context;
    }

    /**
     * The listener's only action is to show the form once it has loaded. It reads the field and
     * not this local, so the caller must assign the result to consentForm before calling load.
     */
    private ConsentForm buildConsentForm(Context context) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(context.getString(R.string.privacy_policy_url));
        } catch (MalformedURLException e) {
        }

        ConsentForm consentForm = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        ConsentManager.this.consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        return consentForm;
    }

    public void requestConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        // Bail out of consent if app is ad-free
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNoAds", false)) {
            return;
        }

        // The SDK expects an array, but only one id is configured, taken from resources.
        String[] publisherIds = {context.getString(R.string.publisherIds)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                ConsentInformation consentInformation = ConsentInformation.getInstance(context.getApplicationContext());
                // Determine if your users are in the European Economic Area.
                if(consentInformation.isRequestLocationInEeaOrUnknown()){
                    // Show the consent form.
                    switch (consentStatus) {
                        case PERSONALIZED:
                        case NON_PERSONALIZED:
                            // User previously consented.
                            break;
                        // This branch covers UNKNOWN and any other status, so the form is loaded
                        // again on each successful refresh that finds no recorded choice.
                        default:
                            // User has not provided consent.
                            consentForm = buildConsentForm(context);
                            // Loading runs asynchronously; the form is displayed later, from
                            // onConsentFormLoaded.
                            consentForm.load();
                            break;
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }
}
