// Stand-in: the ad SDK. An ad loads a few seconds after initialize or a show, on the main looper;
// show plays the loaded one to its end.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class Appodeal {

    public static final int REWARDED_VIDEO = 128;

    public static final Set<String> disabledNetworks = new HashSet<>();
    private static int adTypes;
    private static boolean loaded;
    private static RewardedVideoCallbacks callbacks;

    public static void disableNetwork(Activity activity, String network) {
        disabledNetworks.add(network);
    }

    public static void initialize(Activity activity, String appKey, int types) {
        adTypes = types;
        loaded = false;
        load();
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks rewardedVideoCallbacks) {
        callbacks = rewardedVideoCallbacks;
    }

    public static boolean isLoaded(int type) {
        return loaded && (adTypes & type) != 0;
    }

    public static void show(Activity activity, int type) {
        if (!isLoaded(type)) {
            return;
        }
        loaded = false;
        // The callbacks fire at once inside show, not while a real ad plays.
        callbacks.onRewardedVideoShown();
        callbacks.onRewardedVideoFinished(1, "reward");
        callbacks.onRewardedVideoClosed(true);
        load();
    }

    private static void load() {
        // Loads with no network after a fixed 3 seconds and never fails, unlike the real SDK.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            loaded = true;
            if (callbacks != null) {
                callbacks.onRewardedVideoLoaded();
            }
        }, 3000);
    }
}
