/*
 * Gives the ad head's page, through a JavaScript bridge, a JSON snapshot of the game id, theme id,
 * random and SDK version, read from GreedyGlobals at call time.
 */
package com.greedygame.android.ads_head;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.greedygame.android.GreedyGlobals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handed to the ad head's page as "AndroidFunction".
 */
public class Java2JSAgent {
    public Java2JSAgent(Context context) {
    }

    @JavascriptInterface
    public String onInitData() {
        GreedyGlobals ggGlobals = GreedyGlobals.getInstance();
        JSONObject data = new JSONObject();
        // org.json's put removes a key whose value is null, so a page asking before any campaign
        // gets an object without theme_id or random.
        try {
            data.put("game_id", ggGlobals.getGameId());
            data.put("theme_id", ggGlobals.getTheme());
            data.put("random", ggGlobals.getRandom());
            data.put("version", ggGlobals.getVersion());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data.toString();
    }
}
