/*
 * Adds nothing to WebViewClient's defaults, so pages using it navigate and load as the platform
 * does by default.
 */
package com.greedygame.android.ads_head.webview;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * The WebViewClient of the ad head's pages; EngageWebView adds its page-load handling.
 */
public class GGWebClient extends WebViewClient {
    public GGWebClient(Context context) {
    }
}
