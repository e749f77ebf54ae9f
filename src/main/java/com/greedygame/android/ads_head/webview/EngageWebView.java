/*
 * A WebView for ad-head pages that tracks loading in a three-step state and gives the page its
 * start-up data once. The first loadUrl moves the state from NOT_STARTED to LOADING. The first
 * finished page moves it to LOADED and runs gg_init with data from a Java2JSAgent, which on API 17
 * and later is also exposed to scripts as AndroidFunction. Later page finishes skip gg_init until
 * setState moves the state back. setListner swaps the web client so a caller is also notified
 * after each page.
 */
package com.greedygame.android.ads_head.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.greedygame.android.ads_head.Java2JSAgent;
import com.greedygame.android.helper.Utilities;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class EngageWebView extends WebView {

    private GGWebClient gg_client = null;

    public enum STATE {
        NOT_STARTED,
        LOADING,
        LOADED
    }

    private Java2JSAgent javaJsAgent;
    private STATE running_state = STATE.NOT_STARTED;
    public interface WebViewInterface {
        public void onPageLoad( WebView view, String url );
    }

    @SuppressLint("SetJavaScriptEnabled")
    public EngageWebView(Context activity) {
        super(activity);
        running_state = STATE.NOT_STARTED;
        javaJsAgent = new Java2JSAgent(activity);

        requestFocus(View.FOCUS_DOWN);
        setBackgroundColor(Color.TRANSPARENT);
        getSettings().setAppCacheEnabled(true);
        setWebChromeClient(new VideoChromeClient());
        // before API 17 a page could reach any Java class through the agent by reflection; there it gets gg_init's data only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            addJavascriptInterface(javaJsAgent, "AndroidFunction");

        getSettings().setJavaScriptEnabled(true);
        getSettings().setPluginsEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getSettings().setMediaPlaybackRequiresUserGesture(false);

        gg_client = new GGWebClient(getContext()) {
            @Override
            public void onPageFinished( WebView view, String url )
            {
                super.onPageFinished(view, url);

                if ( url != null && url.contains("gg_init") ) {
                    Utilities.LogD("[4.8.1x] AdHead page load from javascript:gg_init()");
                } else {
                    Utilities.LogD("[4.8.1x] AdHead page load from "+url);
                }
                // The state changes before the injection, so any later page finish, including one
                // caused by the injected call, skips gg_init.
                if (running_state != EngageWebView.STATE.LOADED) {
                    running_state = STATE.LOADED;
                    view.loadUrl("javascript:gg_init(" + javaJsAgent.onInitData() + ")");
                }
            }
            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
            {
                Utilities.LogE("[4.8.1x] error code:" + errorCode) ;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        };
        setWebViewClient( gg_client );
    }

    @Override
    public void loadUrl(String url) {

        if ( url.contains("gg_init") ) {
            Utilities.LogD("[4.11] Loading URI javascript:gg_init()");
        } else {
            Utilities.LogD("[4.11] Loading URI "+url);
        }
        // Only the first load changes the state; a load during LOADING or LOADED leaves it as it
        // is, so new pages do not trigger gg_init again.
        if (running_state == STATE.NOT_STARTED) {
            running_state = STATE.LOADING;
        }
        super.loadUrl(url);
    }

    // Replaces the web client entirely. Null restores the default client; otherwise a new client
    // performs the same one-time gg_init step and then calls the listener for every finished page.
    public void setListner(final WebViewInterface weblistner)
    {
        if ( weblistner == null  )
        	setWebViewClient( gg_client ) ;
        else
        {
            setWebViewClient(new GGWebClient(getContext()) {
                @Override
                public void onPageFinished(WebView view,
                                           String url)
                {
                    super.onPageFinished(view, url);
                    if (url.contains("gg_init")) {
                        Utilities.LogD("[4.8.1] AdHead page load from javascript:gg_init()");
                    } else {
                        Utilities.LogD("[4.8.1] AdHead page load from " + url);
                    }

                    if (running_state != EngageWebView.STATE.LOADED) {
                        running_state = STATE.LOADED;
                        view.loadUrl("javascript:gg_init(" + javaJsAgent.onInitData() + ")");
                    }
                    weblistner.onPageLoad(view, url);
                }
            });
        }
    }

    public STATE getState()
    {
        return running_state;
    }

    // Setting NOT_STARTED or LOADING lets the next finished page send gg_init again.
    public void setState( STATE state )
    {
        running_state = state;
    }
}
