// Stand-in for Google Mobile Ads' legacy RewardItem: the reward that a watched video earns.
package com.google.android.gms.ads.reward;

/**
 * Unlike the real interface, it has no getType or getAmount.
 */
public class RewardItem {
    RewardItem() {}
}
