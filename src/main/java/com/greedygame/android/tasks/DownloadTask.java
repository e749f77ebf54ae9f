/*
 * Downloads a theme's units one by one on a background thread into the folder GreedyGlobals gives
 * for the current theme, and reports to a listener on the main thread. onPreExecute sets
 * GreedyGameAgent's static isDownloading flag. On cancellation, AsyncTask calls onCancelled
 * instead of onPostExecute; it clears the flag and the listener gets onCancelled, never onDone.
 * Theme and random are read per unit, so init's answer must be stored before execute.
 */
package com.greedygame.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.GreedyGlobals;
import com.greedygame.android.ads_native.NetworkHandler;
import com.greedygame.android.helper.GreedyAPI;
import com.greedygame.android.helper.Utilities;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Downloads the theme's units into the theme's folder.
 */
public class DownloadTask extends AsyncTask<String, Float, Boolean> {

    public interface DownloadListenerInterface {
        public void onStart();
        public void onDone(boolean success);
        public void onCancelled();
        public void onProgress(float progress);
    }

    private Activity activity;
    private String gameId;
    private boolean isByPath;
    private DownloadListenerInterface listner;

    public DownloadTask(Activity _activity, String _gameId, boolean _isByPath, DownloadListenerInterface _listner) {
        activity = _activity;
        gameId = _gameId;
        isByPath = _isByPath;
        listner = _listner;
    }

    @Override
    protected void onPreExecute() {
        GreedyGameAgent.isDownloading = true;
        listner.onStart();
    }

    @Override
    protected Boolean doInBackground(String... units) {
        GreedyGlobals ggGlobals = GreedyGlobals.getInstance();
        NetworkHandler netHandler = new NetworkHandler(activity);
        int saved = 0;
        publishProgress(0f);
        // Cancellation is checked only between units; a request already sent still finishes and
        // writes its file before the loop stops.
        for (String unit : units) {
            if (isCancelled()) {
                return false;
            }
            GreedyAPI.API api = GreedyAPI.apiDelivery(gameId, ggGlobals.getTheme(), unit, ggGlobals.getRandom(), isByPath, false);
            try {
                Utilities.LogD("[3.2] Downloading " + api.url);
                HttpResponse response = netHandler.get(api.url);
                // A non-200 unit is skipped with no file and no progress step, so the task ends
                // false while the other units still download.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Utilities.LogE("[3.3] " + unit + " not downloaded: " + response.getStatusLine());
                    continue;
                }
                File file = new File(ggGlobals.getThemeLocalPath(unit));
                // Needed for units fetched by path, such as img/a.png, whose file sits in a
                // subfolder of the theme folder.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    response.getEntity().writeTo(out);
                } finally {
                    out.close();
                }
                saved++;
                // Progress counts saved units: with two units, the listener sees 0, 50 and 100.
                publishProgress(100f * saved / units.length);
            } catch (Exception e) {
                Utilities.LogE("[3.4] Error downloading " + unit, e);
            }
        }
        // True only when every unit was saved.
        return saved == units.length;
    }

    @Override
    protected void onProgressUpdate(Float... progress) {
        listner.onProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listner.onDone(success);
    }

    @Override
    protected void onCancelled() {
        GreedyGameAgent.isDownloading = false;
        listner.onCancelled();
    }
}
