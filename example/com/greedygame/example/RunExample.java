/*
 * Drives ExampleGame until its head ad appears, prints the banner's HTML, then tears the Activity
 * down. Robolectric neither runs queued main-thread work nor starts services by itself. Each
 * polling round therefore idles the main looper and hand-starts any services the game asked for.
 */
package com.greedygame.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.greedygame.android.GreedyBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Android's part for ExampleGame under Robolectric: runs its lifecycle and main loop, and
 * starts the services it asks for. Started by example/run; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).setup();
        // Polls for at most 1000 rounds of 10 ms, about ten seconds, until the layout exists and
        // holds a head.
        for (int i = 0; i < 1000 && (game.get().adLayout == null || game.get().adLayout.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            startServices(game.get().getApplication());
            Thread.sleep(10);
        }
        // The head is the layout's first child, and its WebView is the head's first child, as the
        // agent tests also rely on.
        WebView banner = (WebView) ((ViewGroup) game.get().adLayout.getChildAt(0)).getChildAt(0);
        System.out.println("ad head shown: " + shadowOf(banner).getLastLoadDataWithBaseURL().data);
        game.pause().stop().destroy();
        // The teardown calls queue more event services; the final sleep gives their worker threads
        // time to finish their requests.
        startServices(game.get().getApplication());
        Thread.sleep(1000);
    }

    private static void startServices(Application application) {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Robolectric.buildService(GreedyBackgroundService.class, intent).create().startCommand(0, 1);
        }
    }
}
