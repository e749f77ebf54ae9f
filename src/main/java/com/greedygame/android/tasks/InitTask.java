/*
 * Runs the init call off the main thread. The URL is built in the constructor from the game id and
 * the device query. doInBackground fetches it and, on a 200 answer, stores the answer in
 * GreedyGlobals; onPostExecute then reports success on the main thread. A non-200 status, a
 * network error or a body that is not a JSON object gives false and leaves GreedyGlobals
 * unchanged.
 */
package com.greedygame.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.greedygame.android.GreedyGlobals;
import com.greedygame.android.ads_native.NetworkHandler;
import com.greedygame.android.helper.GreedyAPI;
import com.greedygame.android.helper.Utilities;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Asks the server for the game's campaign and hands the answer to GreedyGlobals.
 */
public class InitTask extends AsyncTask<Void, Void, Boolean> {

    public interface IInitListner {
        public void onDone(Boolean success);
    }

    private Activity activity;
    private IInitListner listner;
    private GreedyAPI.API initApi;

    public InitTask(String gameId, String params, Activity _activity, IInitListner _listner) {
        activity = _activity;
        listner = _listner;
        initApi = GreedyAPI.apiInit(gameId, params);
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        try {
            Utilities.LogD("[1.1] Init from = " + initApi.url);
            HttpResponse response = new NetworkHandler(activity).get(initApi.url);
            // The body is read before the status is checked; NetworkHandler has buffered it, so
            // reading works even though the connection is already released.
            String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Utilities.LogD("[1.2] " + responseString);
                GreedyGlobals.getInstance().setValues(new JSONObject(responseString));
                return true;
            }
            Utilities.LogE("[1.3] Init answered " + response.getStatusLine());
        } catch (Exception e) {
            Utilities.LogE("[1.4] Error in init call", e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listner.onDone(success);
    }
}
