/*
 * Stand-in for com.google.android.gms.ads.reward.RewardItem (Google Mobile Ads SDK, not served
 * here): what IPCameraActivity.onRewarded reads. The stand-in never grants a reward, so nothing
 * makes one in app code.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
