/*
 * Builds the device half of the init query, which GreedyAPI.apiInit appends unchanged after
 * game_id. Every string value is therefore URL-encoded here, while the screen size, read from
 * GreedyGameAgent's static fields, goes in as plain integers.
 */
package com.greedygame.android;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.greedygame.android.helper.GreedyAPI;

/**
 * The device's part of the init call's query.
 */
public class CampaignUrl {
    private Activity activity;

    public CampaignUrl(Activity _activity) {
        activity = _activity;
    }

    public String getInitUrlParams() {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return String.format("width=%d&height=%d&os=%s&package=%s&sdk=%s&android_id=%s",
                GreedyGameAgent.ScreenWidth, GreedyGameAgent.ScreenHeight,
                GreedyAPI.encode(Build.VERSION.RELEASE), GreedyAPI.encode(activity.getPackageName()),
                GreedyAPI.encode(GreedyGlobals.getInstance().getVersion()), GreedyAPI.encode(androidId));
    }
}
