package com.lsh.moduletencentad;

import android.content.Context;

/**
 * Stand-in for the reward-video ad service, which is not rebuilt here: it shows no ad and reports
 * every video as played to the end.
 */
public class TencentAdManager {

    public interface OnAdPlayListener {
        void onAdPlaySuccess();

        void onAdPlayFailed();
    }

    public static void playRewardVideo(Context context, OnAdPlayListener listener) {
        listener.onAdPlaySuccess();
    }
}
