/*
 * Fetches one ad unit's banner description off the UI thread and hands it to a callback supplied
 * by the caller. The constructor reads the game, theme and random values from the shared
 * GreedyGlobals and builds the delivery URL at that point. doInBackground sends a GET to that URL
 * and parses a 200 response body as JSON into a BannerContent. onPostExecute then passes the
 * result to the callback on the UI thread. Any exception or non-200 status produces null, so the
 * callback must handle null.
 */
package com.greedygame.android.ads_head;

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

public class AdRequestTask extends AsyncTask <Void, Void, BannerContent>{
    Activity launcherActivity = null;
    onUnitTaskDone listner = null ;
    String unitId = null;
    GreedyAPI.API initApi = null;

    public interface onUnitTaskDone {
        public void onDone( BannerContent response );
    }

    public AdRequestTask( String _unitId, onUnitTaskDone _listner ) {
        String gameId = GreedyGlobals.getInstance().getGameId();
        String theme_id = GreedyGlobals.getInstance().getTheme();
        String random = GreedyGlobals.getInstance().getRandom();
        launcherActivity = GreedyGlobals.getInstance().getGameActivity();
        // The URL is fixed here, so changes to the globals after construction do not affect this
        // request.
        initApi = GreedyAPI.apiDelivery( gameId , theme_id, _unitId, random, false, true );
        listner = _listner;
        unitId = _unitId;
    }

    @Override
    protected BannerContent doInBackground( Void... arg0 ) {
        BannerContent bannerContent = null ;
        try{
            Utilities.LogD("[4.2] Fetching Ad_head from = " + initApi.url );
            NetworkHandler netHandler = new NetworkHandler(launcherActivity);
            HttpResponse response = netHandler.get(initApi.url);
            // Any other status leaves bannerContent null without logging, so the listener receives
            // null just as it does after an exception.
            if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
                String responseString = EntityUtils.toString(response.getEntity(),"UTF-8");
                Utilities.LogD("[4.3] " + responseString);
                JSONObject jsonObj = new JSONObject( responseString );
                bannerContent = new BannerContent( unitId, jsonObj ) ;
            }

        } catch (Exception e ) {
            bannerContent = null ;
            Utilities.LogE("[4.6] Error in http connection "+e.toString(),e);
        }
        return bannerContent;
    }

    /**
     * When the task is cancelled, AsyncTask calls this instead of onPostExecute, so the listener
     * is never notified.
     */
    @Override
    protected void onCancelled()
    {
        Utilities.LogD("[4.8] task cancelled");
    }

    @Override
    protected void onPostExecute( BannerContent bannerContent ) {
        listner.onDone( bannerContent );
    }
}
