// Stand-in for the Google EU Consent SDK (com.google.android.ads.consent:consent-library, not served
// here): the user's consent to personalized ads.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
