/*
 * Holds the state the SDK's classes share through one lazily made instance. This covers the game
 * id, the last init answer (theme, random, force, last update) and the animation flag. The game
 * Activity is read from GreedyGameAgent's static field rather than stored here. setValues must
 * run, as InitTask does on a successful answer, before the campaign getters return real values;
 * until then they return null, false and zero.
 */
package com.greedygame.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;

import org.json.JSONObject;

public class GreedyGlobals {
    private static final String VERSION = "1.0.0";
    private static GreedyGlobals instance = null;

    private String gameId = null;
    private String theme = null;
    private String random = null;
    private boolean force = false;
    private int lastUpdate = 0;
    private boolean animation = false;

    public static synchronized GreedyGlobals getInstance() {
        if (instance == null) {
            instance = new GreedyGlobals();
        }
        return instance;
    }

    public Activity getGameActivity() {
        return GreedyGameAgent.gameActivity;
    }

    public boolean isPermissionGranted(String permission) {
        Activity act = getGameActivity();
        return act.getPackageManager().checkPermission(permission, act.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the init answer: theme_id, random, force and last_update.
     */
    public void setValues(JSONObject jsonObj) {
        // isNull is true both for a missing key and for a JSON null, so either one leaves the
        // theme null.
        theme = jsonObj.isNull("theme_id") ? null : jsonObj.optString("theme_id");
        random = jsonObj.optString("random", null);
        force = jsonObj.optBoolean("force", false);
        lastUpdate = jsonObj.optInt("last_update", 0);
    }

    public String getDebugTheme() {
        Intent intent = getGameActivity().getIntent();
        return intent == null ? null : intent.getStringExtra("gg_debug_theme");
    }

    public String createPathIfNot(String path, String base) {
        Activity act = getGameActivity();
        // With no base, files go under the app's external files folder. When getExternalFilesDir
        // returns null because external storage is unavailable, they fall back to internal
        // storage.
        File root = base != null ? new File(base) : act.getExternalFilesDir(null);
        if (root == null) {
            root = act.getFilesDir();
        }
        File dir = new File(root, path);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public String getThemeLocalPath(String unit) {
        // For example, theme t1 and unit a give <files>/greedygame/units/t1/a. A unit such as
        // img/a.png lands in a subfolder, which is why DownloadTask creates the file's parent
        // folder.
        return new File(createPathIfNot("greedygame/units/" + theme, null), unit).getAbsolutePath();
    }

    public void setGameId(String _gameId) { gameId = _gameId; }
    public String getGameId() { return gameId; }
    public String getTheme() { return theme; }
    public String getRandom() { return random; }
    public boolean isForce() { return force; }
    public int getLastUpdate() { return lastUpdate; }
    public String getVersion() { return VERSION; }
    public void setAnimation(boolean _animation) { animation = _animation; }
    public boolean isAnimation() { return animation; }
}
