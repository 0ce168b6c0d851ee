/*
 * Stand-in for com.google.android.gms.ads.reward.RewardedVideoAdListener (Google Mobile Ads SDK,
 * not served here): the seven callbacks IPCameraActivity overrides.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
