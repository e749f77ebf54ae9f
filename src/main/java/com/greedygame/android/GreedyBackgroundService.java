/*
 * Receives ACTION_EVENT intents, whose "value" extra names a lifecycle or custom event, and sends
 * each one to the server as an /event call. onStartCommand runs on the main thread, so the URL is
 * built there and the request goes out on a new thread per intent. The outcome is only logged.
 */
package com.greedygame.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.greedygame.android.ads_native.NetworkHandler;
import com.greedygame.android.helper.GreedyAPI;
import com.greedygame.android.helper.Utilities;

import org.apache.http.HttpResponse;

/**
 * Sends the game's lifecycle and custom events to the server, off the main thread.
 */
public class GreedyBackgroundService extends Service {
    public static final String ACTION_EVENT = "com.greedygame.android.ACTION_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and any other action are ignored.
        if (intent != null && ACTION_EVENT.equals(intent.getAction())) {
            final GreedyGlobals ggGlobals = GreedyGlobals.getInstance();
            final GreedyAPI.API api = GreedyAPI.apiEvent(ggGlobals.getGameId(), intent.getStringExtra("value"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpResponse response = new NetworkHandler(ggGlobals.getGameActivity()).get(api.url);
                        Utilities.LogD("[5.1] event sent to " + api.url + ", status = " + response.getStatusLine().getStatusCode());
                    } catch (Exception e) {
                        Utilities.LogE("[5.2] event not sent to " + api.url, e);
                    }
                }
            }).start();
        }
        // If the process is killed, the service is not recreated, so an event whose thread had not
        // finished is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
