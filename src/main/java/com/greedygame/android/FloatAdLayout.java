/*
 * Hosts ad heads over a game's screen. fetchHeadAd runs an AdRequestTask for a unit, and when the
 * answer is not null, showHead adds a BannerView sized and placed from that answer. A tap on the
 * head toggles a full-size EngageWebView showing the campaign page. The engageView field is the
 * only open-or-closed state, so each layout has at most one page open.
 */
package com.greedygame.android;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.greedygame.android.ads_head.AdRequestTask;
import com.greedygame.android.ads_head.BannerContent;
import com.greedygame.android.ads_head.BannerView;
import com.greedygame.android.ads_head.webview.EngageWebView;
import com.greedygame.android.helper.Utilities;

/**
 * The layout a game lays over its screen to show ad heads.
 */
public class FloatAdLayout extends RelativeLayout {
    private EngageWebView engageView = null;

    public FloatAdLayout(Context context) {
        super(context);
    }

    public void fetchHeadAd(final String unitId) {
        new AdRequestTask(unitId, new AdRequestTask.onUnitTaskDone() {
            @Override
            public void onDone(BannerContent response) {
                // A null answer only logs an error; the tests show that a unit answered with 404
                // adds nothing to the layout.
                if (response == null) {
                    Utilities.LogE("[4.4] No ad head for unit " + unitId);
                } else {
                    showHead(response);
                }
            }
        }).execute();
    }

    private void showHead(final BannerContent content) {
        final BannerView head = new BannerView(getContext());
        LayoutParams params = new LayoutParams(content.getWidth(), content.getHeight());
        params.leftMargin = content.getX();
        params.topMargin = content.getY();
        head.setViewListner(new BannerView.BannerViewListener() {
            @Override
            public void onClick() {
                // The first tap opens the page: it loads the campaign URL and the head is told it
                // is open. The next tap removes the page and clears the field, so the cycle can
                // repeat.
                if (engageView == null) {
                    engageView = new EngageWebView(getContext());
                    // added below the head, so the head stays on top for the tap that closes it
                    addView(engageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    engageView.loadUrl(content.getWebUrl());
                    head.setOpen();
                } else {
                    removeView(engageView);
                    engageView = null;
                    head.setClose();
                }
            }

            @Override
            public void onLoad(boolean loaded) {
                Utilities.LogD("[4.7] Ad head loaded = " + loaded);
            }
        });
        addView(head, params);
        head.showContent(content.getUnitId(), content.getCreativeUrl());
        // The 500 ms fade-in runs only when GreedyGlobals' animation flag is on; otherwise the
        // head appears at once.
        if (GreedyGlobals.getInstance().isAnimation()) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(500);
            head.startAnimation(fadeIn);
        }
    }
}
