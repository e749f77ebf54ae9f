/*
 * Shows the smallest embedding of the agent in a game Activity. onCreate builds the agent with
 * this Activity as both host and listener, then starts init for two units fetched by id. The agent
 * reports back through onInit, onProgress and onDownload, and only a successful download adds the
 * overlay layout and asks it for a head ad. Every lifecycle callback is forwarded to the agent, so
 * onCreate must have run before any of them.
 */
package com.greedygame.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.greedygame.android.FloatAdLayout;
import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.IAgentListner;

import java.io.File;
import java.util.Arrays;

/**
 * A game's Activity as it embeds the SDK: it starts the agent, forwards its lifecycle, and shows
 * the ad head once the campaign's units are downloaded.
 */
public class ExampleGame extends Activity implements IAgentListner {
    /**
     * Unit ids passed to init; with DOWNLOAD_BY_ID each one becomes one delivery request and one
     * file in the theme folder.
     */
    static final String[] UNITS = {"logo", "background"};
    private GreedyGameAgent agent;
    /**
     * Package-private so RunExample can poll it to see when the head has been added.
     */
    FloatAdLayout adLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        agent = new GreedyGameAgent(this, this);
        agent.init("example-game", UNITS, GreedyGameAgent.FETCH_TYPE.DOWNLOAD_BY_ID);
    }

    @Override
    public void onInit(GreedyGameAgent.OnINIT_EVENT event) {
        System.out.println("listener: onInit " + event);
    }

    @Override
    public void onProgress(float progress) {
        System.out.println("listener: onProgress " + progress);
    }

    @Override
    public void onDownload(boolean success) {
        System.out.println("listener: onDownload " + success);
        if (success) {
            String path = agent.getActivePath();
            System.out.println("theme folder " + path + ": " + Arrays.toString(new File(path).list()));
            adLayout = agent.getFloatAdLayout(this);
            addContentView(adLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            adLayout.fetchHeadAd("summer_head");
        }
    }

    @Override
    protected void onStart() { super.onStart(); agent.onStart(); }
    @Override
    protected void onResume() { super.onResume(); agent.onResume(); }
    @Override
    protected void onRestart() { super.onRestart(); agent.onRestart(); }
    @Override
    protected void onPause() { agent.onPause(); super.onPause(); }
    @Override
    protected void onStop() { agent.onStop(); super.onStop(); }
    @Override
    protected void onDestroy() { agent.onDestroy(); super.onDestroy(); }
}
