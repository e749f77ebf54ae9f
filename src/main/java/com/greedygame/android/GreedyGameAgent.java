/*
 * Drives a content-download cycle for a game. It asks a server whether a theme is available,
 * compares the answer with the theme recorded in a local database, downloads unit assets when they
 * differ, and reports each stage to an IAgentListner. The constructor captures the activity, the
 * permission state and the screen size, and opens the DatabaseHandler. init then either loads a
 * debug theme without a request or starts an InitTask, whose InitApiListner picks an OnINIT_EVENT
 * and may start a DownloadTask through _download; DownloadListner records the new theme on
 * success. The game id, activity, screen size and download flag are static, so all instances share
 * them.
 */
package com.greedygame.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import com.greedygame.android.ads_native.DatabaseHandler;
import com.greedygame.android.helper.GreedyAPI;
import com.greedygame.android.helper.IGreedyGameInterface;
import com.greedygame.android.helper.Utilities;
import com.greedygame.android.tasks.DownloadTask;
import com.greedygame.android.tasks.InitTask;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GreedyGameAgent implements IGreedyGameInterface {
    /**
     * Outcomes passed to IAgentListner.onInit; the shown code sends CAMPAIGN_NOT_AVAILABLE,
     * CAMPAIGN_CACHED and CAMPAIGN_FOUND.
     */
    public enum OnINIT_EVENT {
        BUSY,
        CAMPAIGN_NOT_AVAILABLE,
        CAMPAIGN_CACHED,       // send with 100
        CAMPAIGN_FOUND,        // call for download and send progress
        CAMPAIGN_FORCED
    }

    /**
     * Chosen in init and turned by _download into the isByPath flag of DownloadTask.
     */
    public enum FETCH_TYPE {
        DOWNLOAD_BY_ID,
        DOWNLOAD_BY_PATH
    }

    /**
     * Assigned only after init passes its argument and permission checks.
     */
    public static String gameId = null;
    /**
     * While true, init only logs and starts no request; DownloadListner.onDone resets it to false.
     */
    public static boolean isDownloading = false;
    /**
     * Used for toasts, tasks and service intents; each new agent overwrites it for all instances.
     */
    protected static Activity gameActivity;
    private static InitTask initApi = null;
    /**
     * Pixel size of the default display, filled in by the constructor.
     */
    public static int ScreenWidth, ScreenHeight;
    /**
     * Private copy of the units passed to init, later given to DownloadTask as its arguments.
     */
    private String[] units = null;

    private GreedyGlobals ggGlobals = null;
    private IAgentListner agentListner = null;
    private DatabaseHandler dataHandler;

    /**
     * Stored theme id and its update epoch, read when init starts; InitApiListner compares the
     * server reply against them.
     */
    private String cachedTheme = null;
    /**
     * When non-null it overrides both the server reply and the stored theme.
     */
    private String debugTheme = null;
    private int cachedThemeUpdate = 0;
    /**
     * Needs both READ_PHONE_STATE and INTERNET; without them init stops before any request.
     */
    private boolean hasPermission = false;
    private DownloadListner downloadListner = new DownloadListner();

    /**
     * The current download; cancelDownload has nothing to cancel while it is null.
     */
    DownloadTask dt = null;

    public GreedyGameAgent(Activity currentActivity, IAgentListner ggListner) {

        gameActivity = currentActivity;
        agentListner = ggListner;
        ggGlobals = GreedyGlobals.getInstance();
        hasPermission = ggGlobals.isPermissionGranted("android.permission.READ_PHONE_STATE")
                && ggGlobals.isPermissionGranted("android.permission.INTERNET");

        if (!hasPermission) {
            Toast.makeText(currentActivity, "Greedy : Required permission is not added", Toast.LENGTH_LONG).show();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // The size is read through the activity held by GreedyGlobals, not the currentActivity
        // argument, so that singleton must already hold an activity or the next line throws.
        Activity act = GreedyGlobals.getInstance().getGameActivity();
        Display display = act.getWindowManager().getDefaultDisplay();

        display.getMetrics(metrics);
        ScreenWidth = metrics.widthPixels;
        ScreenHeight = metrics.heightPixels;

        dataHandler = new DatabaseHandler(currentActivity);

    }

    /**
     * for public use
     * Starts the main functionality.
     * <p/>
     * Checks from the server for updates and triggers the listener.
     *
     * @param _gameId   The game identification string given by GreedyGame
     * @param _units    array of all units in the game
     * @param fetchType choose a download if by campaign id or theme path
     */
    @Override
    public void init(String _gameId, String[] _units, FETCH_TYPE fetchType) {

        // setup what's required
        debugTheme = ggGlobals.getDebugTheme();
        // Taken before any request, so the later comparison uses the state from before this init.
        cachedTheme = dataHandler.getCurrentTheme();
        cachedThemeUpdate = dataHandler.getThemeUpdateEpoch(cachedTheme);
        // Set before validation, so GreedyGlobals keeps this id even when init then rejects its
        // arguments.
        ggGlobals.setGameId(_gameId);

        // Stored even on the early-return paths; _download reads it later.
        fetch_type = fetchType;
        // check if already downloading. If it is then only log it.
        if (isDownloading) {

            Utilities.LogD("[0.0] Downloading is progress no need to start again. But this time doing it in background");

        } else {

            // A null or empty id, or a null or empty units array, ends init here with only a log
            // entry.
            if (_gameId == null || _gameId.isEmpty() || _units == null || _units.length == 0) {
                Utilities.LogE("[0.0] Plugin will not run because either game_id is null or units length is Zero or null " +
                        String.format("gameID = %s, units =%s", _gameId, _units), null);
            } else {
                if (!hasPermission) {
                    Utilities.LogE("[0.0] Plugin will not run because manifest doen't have required permissions", null);
                    Toast.makeText(gameActivity, "Greedy : Required permission is not added", Toast.LENGTH_LONG).show();
                } else {
                    Utilities.LogD(String.format(
                            "[1.0] Init with version %s, game = %s and unit.length = %d", ggGlobals.getVersion(), _gameId, _units.length));
                    gameId = _gameId;
                    // Copied so later changes to the caller's array do not reach DownloadTask.
                    units = Arrays.copyOf(_units, _units.length);

                    CampaignUrl campaignUrl = new CampaignUrl(gameActivity);
                    String params = campaignUrl.getInitUrlParams();

                    if (debugTheme != null) {
                        try {
                            // A JSON object with the debug theme as theme_id is handed to
                            // GreedyGlobals.setValues in place of a server request.
                            String responseString = String.format("{\"theme_id\": \"%s\", \"random\": \"00000000\"}", debugTheme);
                            JSONObject jsonObj = new JSONObject(responseString);
                            GreedyGlobals.getInstance().setValues(jsonObj);
                            // Reported as cached without an onProgress(100) call, unlike the
                            // cached path in InitApiListner.
                            agentListner.onInit(OnINIT_EVENT.CAMPAIGN_CACHED);
                            // Toasts must be shown on the UI thread.
                            gameActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(gameActivity, String.format("Running debug theme '%s'", debugTheme), Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (JSONException e) {
                            // On a JSON failure the debug theme is dropped, but this call makes no
                            // server request.
                            debugTheme = null;
                            e.printStackTrace();
                        }
                    } else {
                        // The task reports back through InitApiListner.onDone.
                        initApi = new InitTask(gameId, params, gameActivity, new InitApiListner());
                        initApi.execute();
                    }
                }
            }

        }
    }

    FETCH_TYPE fetch_type;

    /**
     * DOWNLOAD_BY_PATH gives isByPath true, while DOWNLOAD_BY_ID or a null fetch_type leaves it
     * false; progress and result then arrive in downloadListner.
     */
    private void _download() {

        boolean isByPath = false;

        if (fetch_type == FETCH_TYPE.DOWNLOAD_BY_ID)
            isByPath = false;

        else if (fetch_type == FETCH_TYPE.DOWNLOAD_BY_PATH)
            isByPath = true;

        Utilities.LogD("[3.1] Started downloading with fetch_type = " + fetch_type);

        dt = new DownloadTask(gameActivity, gameId, isByPath, downloadListner);
        dt.execute(units);
    }

    @Override
    public String activeTheme() {
        // A debug theme wins; otherwise the theme the database last recorded as current.
        return debugTheme != null ? debugTheme : dataHandler.getCurrentTheme();
    }

    @Override
    public String newTheme() {
        // Reads GreedyGlobals, whose theme can differ from activeTheme until a download succeeds
        // and the database is updated.
        return ggGlobals.getTheme();
    }

    @Override
    public boolean isForceUpdate() {
        return ggGlobals.isForce();
    }

    /**
     * Debug themes map to greedygame/units/debug/<id>, others to greedygame/units/<id>; for stored
     * theme abc the requested path is greedygame/units/abc. With no debug theme and a null or
     * empty stored theme the result is null.
     */
    @Override
    public String getActivePath() {
        String p = null;

        if (debugTheme != null) {
            p = ggGlobals.createPathIfNot("greedygame/units/debug/" + debugTheme, null);
        } else {
            String activeTheme = activeTheme();
            if (activeTheme != null && !activeTheme.isEmpty()) {
                p = ggGlobals.createPathIfNot("greedygame/units/" + activeTheme, null);
            }
        }
        return p;
    }
    @Override
    public String get_verison(){
        return ggGlobals.getVersion();
    }
    @Override
    public void setDebug(boolean debug) {
        Utilities.setDebug(debug);
    }

    @Override
    public void useSecureConnection(boolean secure) {
        GreedyAPI.useSecure(secure);
    }

    @Override
    public FloatAdLayout getFloatAdLayout(Context context) {
        return new FloatAdLayout(context);
    }

    /**
     * Each lifecycle callback only forwards its own name to the background service.
     */
    @Override
    public void onStart() {
        sendBackgroundEvent("onStart");
    }

    @Override
    public void onResume() {
        sendBackgroundEvent("onResume");
    }

    @Override
    public void onRestart() {
        sendBackgroundEvent("onRestart");
    }

    @Override
    public void onPause() {
        sendBackgroundEvent("onPause");
    }

    @Override
    public void onStop() {
        sendBackgroundEvent("onStop");
    }

    @Override
    public void onDestroy() {
        sendBackgroundEvent("onDestroy");
    }

    @Override
    public void onCustomEvent(String eventName) {
        // Any name is forwarded unchanged, the same way as the lifecycle names.
        sendBackgroundEvent(eventName);
    }

    @Override
    public void setAdHeadAnimation(boolean animation) {
        ggGlobals.setAnimation(animation);
    }

    @Override
    public void cancelDownload() {

        // Forced campaigns cannot be cancelled; if no download was started only a log line is
        // written.
        if (!isForceUpdate() && dt != null) {
            dt.cancel(true);
        } else
            Utilities.LogD("This is forced campaign or has not started!");
    }

    private class DownloadListner implements DownloadTask.DownloadListenerInterface {

        @Override
        public void onStart() {
        }

        @Override
        public void onDone(boolean success) {
            // Clears the shared flag so a later init can start a request again.
            isDownloading = false;
            if (success) {
                // Recorded only on success, so after a failed download the next init reports
                // CAMPAIGN_FOUND again if the server returns the same theme.
                dataHandler.setCurrentTheme(ggGlobals.getTheme(), ggGlobals.getLastUpdate());
            }
            agentListner.onDownload(success);
        }

        @Override
        public void onCancelled() {
            // A cancelled download is reported to the listener as a failed one.
            agentListner.onDownload(false);
        }

        @Override
        public void onProgress(float progress) {
            agentListner.onProgress(progress);
        }
    }

    /**
     * Picks the OnINIT_EVENT from the server result and acts on it.
     */
    private class InitApiListner implements InitTask.IInitListner {
        @Override
        public void onDone(Boolean success) {

            try {
                // Kept when the reply succeeds and both its theme id and its update epoch match
                // the stored ones.
                OnINIT_EVENT content = OnINIT_EVENT.CAMPAIGN_CACHED;
                String incomingTheme = ggGlobals.getTheme();

                Utilities.LogD(String.format("[2.1] incoming theme-id = %s and cached = %s", incomingTheme, cachedTheme));
                if (success) {

                    sendBackgroundEvent("onInit");
                    if (incomingTheme == null) {
                        content = OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE;
                    } else if (!incomingTheme.equals(cachedTheme)) {
                        Utilities.LogD(String.format("[2.2] current mis-match with cached, %s != %s", incomingTheme, cachedTheme));
                        content = OnINIT_EVENT.CAMPAIGN_FOUND;
                    } else if (cachedThemeUpdate != ggGlobals.getLastUpdate()) {
                        Utilities.LogD(String.format("[2.3] Same theme but recently updated, %d > %d",
                                ggGlobals.getLastUpdate(), cachedThemeUpdate));
                        content = OnINIT_EVENT.CAMPAIGN_FOUND;
                    }
                } else {
                    // A failed request is treated like an absent campaign, so the stored data
                    // below is cleared as well.
                    content = OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE;
                }
                Utilities.LogD(String.format("[2.4] Sending to listner as OnINIT_EVENT = %s", content));
                agentListner.onInit(content);

                if (content == OnINIT_EVENT.CAMPAIGN_CACHED) {
                    // Nothing is downloaded on this path, so progress is reported as complete at
                    // once.
                    agentListner.onProgress(100);
                }
                if (content == OnINIT_EVENT.CAMPAIGN_FOUND) {
                    _download();
                } else if (content == OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE) {
                    // The stored theme record is cleared, and the path GreedyGlobals gives for an
                    // empty theme name is deleted if it exists.
                    dataHandler.emptyThemeTable();
                    File extFile = new File(ggGlobals.getThemeLocalPath(""));
                    if (extFile.exists()) {
                        extFile.delete();
                    }
                }
            } catch (Exception e) {
                // Any exception, including one thrown by a listener callback, is logged and
                // reported as CAMPAIGN_NOT_AVAILABLE when a listener is set.
                Utilities.LogE("[2.5] error in post api", e);
                if (agentListner != null) {
                    agentListner.onInit(OnINIT_EVENT.CAMPAIGN_NOT_AVAILABLE);
                }

            }
        }
    }

    /**
     * Sends the name as the value extra of an ACTION_EVENT intent; gameActivity must already be
     * set, which the constructor does.
     */
    private void sendBackgroundEvent(String value) {
        Intent intent = new Intent(gameActivity, GreedyBackgroundService.class);
        intent.setAction(GreedyBackgroundService.ACTION_EVENT);
        intent.putExtra("value", value);
        gameActivity.startService(intent);
    }

}
