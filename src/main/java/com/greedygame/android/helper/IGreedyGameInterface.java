/*
 * Lists what a game calls on the agent: init with a game id, unit list and fetch type, and queries
 * on the active and new theme, force flag and theme folder. It also covers settings for debug
 * logging, https and head animation, a FloatAdLayout for heads, and lifecycle and custom-event
 * hooks that the Activity forwards from each matching callback.
 */
package com.greedygame.android.helper;

import android.content.Context;

import com.greedygame.android.FloatAdLayout;
import com.greedygame.android.GreedyGameAgent;

/**
 * The calls a game makes on the SDK; GreedyGameAgent implements them.
 */
public interface IGreedyGameInterface {
    public void init(String gameId, String[] units, GreedyGameAgent.FETCH_TYPE fetchType);
    public String activeTheme();
    public String newTheme();
    public boolean isForceUpdate();
    public String getActivePath();
    public String get_verison();
    public void setDebug(boolean debug);
    public void useSecureConnection(boolean secure);
    public FloatAdLayout getFloatAdLayout(Context context);
    public void onStart();
    public void onResume();
    public void onRestart();
    public void onPause();
    public void onStop();
    public void onDestroy();
    public void onCustomEvent(String eventName);
    public void setAdHeadAnimation(boolean animation);
    public void cancelDownload();
}
