/*
 * Shows a page's full-screen video by adding the view the WebView hands over to the game
 * Activity's decor view, and removes it when the WebView asks. Only one such view is kept: showing
 * a new one first hides the old one. Hiding also calls the WebView's callback, so the WebView
 * learns its view is gone.
 */
package com.greedygame.android.ads_head.webview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.greedygame.android.GreedyGlobals;

/**
 * Lets the ad head's page play video, full screen over the game's window.
 */
public class VideoChromeClient extends WebChromeClient {
    private View videoView = null;
    private CustomViewCallback videoCallback = null;

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        onHideCustomView();
        videoView = view;
        videoCallback = callback;
        decorView().addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (videoView != null) {
            decorView().removeView(videoView);
            videoCallback.onCustomViewHidden();
            videoView = null;
        }
    }

    private ViewGroup decorView() {
        return (ViewGroup) GreedyGlobals.getInstance().getGameActivity().getWindow().getDecorView();
    }
}
