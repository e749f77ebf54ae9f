/*
 * Builds the ad server's URLs as API objects whose url string is fixed at creation. The scheme
 * comes from the static secure flag, the host from the system property at that moment, then a path
 * with URL-encoded values. Changing either setting affects only URLs built afterwards.
 */
package com.greedygame.android.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the ad server's calls. The host comes from the system property "greedygame.host".
 */
public class GreedyAPI {
    public static final String HOST_PROPERTY = "greedygame.host";
    private static boolean secure = false;

    public static class API {
        public String url;

        private API(String path) {
            url = (secure ? "https" : "http") + "://" + System.getProperty(HOST_PROPERTY, "localhost") + path;
        }
    }

    public static void useSecure(boolean _secure) {
        secure = _secure;
    }

    public static API apiInit(String gameId, String params) {
        return new API("/init?game_id=" + encode(gameId) + "&" + params);
    }

    public static API apiDelivery(String gameId, String themeId, String unitId, String random, boolean byPath, boolean head) {
        // For example, apiDelivery("game", "t1", "a", "42", false, false) gives
        // /delivery?game_id=game&theme_id=t1&unit=a&random=42&head=false. With byPath true, the
        // parameter is named path instead.
        return new API(String.format("/delivery?game_id=%s&theme_id=%s&%s=%s&random=%s&head=%b",
                encode(gameId), encode(themeId), byPath ? "path" : "unit", encode(unitId), encode(random), head));
    }

    public static API apiEvent(String gameId, String value) {
        return new API("/event?game_id=" + encode(gameId) + "&value=" + encode(value));
    }

    public static String encode(String value) {
        try {
            // String.valueOf turns null into the text "null", and spaces become +, as in
            // value=level+up.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
