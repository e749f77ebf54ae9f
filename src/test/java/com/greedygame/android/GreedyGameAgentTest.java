/*
 * Checks GreedyGameAgent end to end under Robolectric against a local HttpServer that plays the ad
 * server. Each test gets a fresh server on a free port, points GreedyAPI at it, and builds a new
 * Activity and agent. answer records every request URI and shapes its replies from fields the test
 * sets. AsyncTask results and listener calls arrive on the main looper, so await idles it while
 * polling. The listener records each callback as a string so a test can compare whole event
 * sequences.
 */
package com.greedygame.android;

import static org.junit.Assert.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.greedygame.android.GreedyGameAgent.FETCH_TYPE;
import com.greedygame.android.ads_head.BannerView;
import com.greedygame.android.ads_head.Java2JSAgent;
import com.greedygame.android.ads_head.webview.EngageWebView;
import com.greedygame.android.helper.GreedyAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GreedyGameAgentTest {
    private static final String[] UNITS = {"a", "b"};
    /**
     * Template for the head answer; %s is the creative URL, which decides whether the banner shows
     * an image or loads a page.
     */
    private static final String HEAD = "{\"url\":\"http://localhost/page.html\",\"creative\":\"%s\",\"width\":100,\"height\":50,\"x\":50,\"y\":50}";

    // The ad server as the test sets it: the init answer and status, the head's creative, and a
    // gate that holds unit downloads while it is shut.
    private HttpServer server;
    /**
     * Synchronized because server threads add to it while the test thread reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so values set on the test thread are seen by the server's pool threads.
     */
    private volatile String campaign = "{}";
    private volatile int initStatus = 200;
    private volatile String creative = "http://localhost/c.png";
    /**
     * A count of 0 lets deliveries through; a test that swaps in a count of 1 holds every unit
     * download until it counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final IAgentListner listener = new IAgentListner() {
        public void onInit(GreedyGameAgent.OnINIT_EVENT event) { events.add("init:" + event); }
        public void onProgress(float progress) { events.add("progress:" + progress); }
        public void onDownload(boolean success) { events.add("download:" + success); }
    };
    private Activity activity;
    private GreedyGameAgent agent;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, which is read back below for the host property.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
        System.setProperty(GreedyAPI.HOST_PROPERTY, "localhost:" + server.getAddress().getPort());
        // Static state outlives a test, so the download flag and the https switch are reset before
        // each one.
        GreedyGameAgent.isDownloading = false;
        GreedyAPI.useSecure(false);
        start(new Intent());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        requests.add(uri);
        Map<String, String> query = new HashMap<>();
        // Every SDK call carries a query, so getRawQuery is assumed non-null; values are decoded
        // so checks compare plain text.
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
        }
        int status = 200;
        String body = "{}";
        // Routes by request. Init gets the set status and campaign. Head requests succeed only for
        // unit head and get 404 otherwise. Other deliveries wait on the gate and echo how they
        // were asked, so a unit file's content shows whether it came by path or by id. Events fall
        // through to 200 with {}.
        if (uri.startsWith("/init")) {
            status = initStatus;
            body = campaign;
        } else if ("true".equals(query.get("head"))) {
            status = query.get("unit").equals("head") ? 200 : 404;
            body = String.format(HEAD, creative);
        } else if (uri.startsWith("/delivery")) {
            try { gate.await(); } catch (InterruptedException e) { throw new IOException(e); }
            body = query.containsKey("path") ? "path=" + query.get("path") : "unit=" + query.get("unit");
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void start(Intent intent) {
        // A new Activity per call lets a test change permissions or the launch intent, such as the
        // debug-theme extra, before the agent is built.
        activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        agent = new GreedyGameAgent(activity, listener);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 1000 rounds of 10 ms; on timeout, the failure message is the event list.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    private void await(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    private void init(String theme, boolean force, int lastUpdate) {
        // A null theme gives an answer with no theme_id. Events are cleared so each check sees
        // only this init's events.
        campaign = theme == null ? "{\"random\":\"42\"}" : String.format(
                "{\"theme_id\":\"%s\",\"random\":\"42\",\"force\":%b,\"last_update\":%d}", theme, force, lastUpdate);
        events.clear();
        agent.init("game", UNITS, FETCH_TYPE.DOWNLOAD_BY_ID);
    }

    private void download(String theme, int lastUpdate) throws InterruptedException {
        init(theme, false, lastUpdate);
        await("download:true");
    }

    private static String read(String folder, String file) throws IOException {
        return Files.readString(new File(folder, file).toPath());
    }

    private static void tap(WebView view) {
        // One ACTION_DOWN at (1, 1) is enough for the head to react, as the tap tests show.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void missingPermissionsShowToastAndInitDoesNothing() throws Exception {
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, GreedyGameAgent.ScreenWidth);
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, GreedyGameAgent.ScreenHeight);
        assertNull(ShadowToast.getTextOfLatestToast());

        // An empty requested-permission list makes the next agent show the toast and ignore init:
        // no request and no event.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        start(new Intent());
        assertEquals("Greedy : Required permission is not added", ShadowToast.getTextOfLatestToast());
        init("t1", false, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requests.isEmpty());
        assertTrue(events.isEmpty());
    }

    @Test
    public void newCampaignIsDownloadedIntoItsThemeFolder() throws Exception {
        init("t1", true, 7);
        await("download:true");
        // Two units give progress 0, 50 and 100 before the download result.
        assertEquals(Arrays.asList("init:CAMPAIGN_FOUND", "progress:0.0", "progress:50.0", "progress:100.0", "download:true"), events);
        assertTrue(requests.get(0), requests.get(0).startsWith("/init?game_id=game&width=" + GreedyGameAgent.ScreenWidth));
        assertTrue(requests.get(0).contains("&package=com.greedygame.android&"));
        assertEquals("t1", agent.activeTheme());
        assertEquals("t1", agent.newTheme());
        assertTrue(agent.isForceUpdate());
        assertTrue(agent.getActivePath().endsWith("/greedygame/units/t1"));
        assertEquals("unit=a", read(agent.getActivePath(), "a"));
        assertEquals("unit=b", read(agent.getActivePath(), "b"));
    }

    @Test
    public void sameThemeAndEpochIsCachedAndAnotherEpochIsFound() throws Exception {
        download("t1", 7);
        // Same theme and epoch as stored gives cached, with progress 100 and no download event;
        // epoch 8 instead of 7 counts as new.
        init("t1", false, 7);
        await("progress:100.0");
        assertEquals(Arrays.asList("init:CAMPAIGN_CACHED", "progress:100.0"), events);
        download("t1", 8);
        assertEquals("init:CAMPAIGN_FOUND", events.get(0));
    }

    @Test
    public void noCampaignOrFailedServerClearsTheStoredTheme() throws Exception {
        download("t1", 7);
        // No theme_id, and later a 500 answer, both report not available and clear the stored
        // theme.
        init(null, false, 0);
        await("init:CAMPAIGN_NOT_AVAILABLE");
        assertNull(agent.activeTheme());
        assertNull(agent.getActivePath());

        download("t1", 7);
        initStatus = 500;
        init("t1", false, 7);
        await("init:CAMPAIGN_NOT_AVAILABLE");
        assertNull(agent.activeTheme());
    }

    @Test
    public void unitsAreFetchedByPath() throws Exception {
        campaign = "{\"theme_id\":\"t1\",\"random\":\"42\",\"last_update\":7}";
        agent.init("game", new String[]{"img/a.png"}, FETCH_TYPE.DOWNLOAD_BY_PATH);
        await("download:true");
        // The unit's path becomes a subfolder of the theme folder.
        assertEquals("path=img/a.png", read(agent.getActivePath(), "img/a.png"));
    }

    @Test
    public void cancelledDownloadReportsFailureUnlessForced() throws Exception {
        gate = new CountDownLatch(1);
        init("t1", false, 7);
        // Two requests means init is done and the first unit is held at the gate, so the cancel
        // lands mid-download and the second unit is never requested.
        await(() -> requests.size() == 2);
        agent.cancelDownload();
        gate.countDown();
        await("download:false");
        assertFalse(events.contains("download:true"));
        assertNull(agent.activeTheme());
        download("t1", 7);
        // The cancelled theme was not stored, so the same theme and epoch are found again rather
        // than cached.
        assertEquals("init:CAMPAIGN_FOUND", events.get(0));

        gate = new CountDownLatch(1);
        init("t2", true, 7);
        // Seven requests: two from the first part, three from the repeat download, then init and
        // the first unit of t2. With force on, a cancel still ends in download:true and t2 becomes
        // active.
        await(() -> requests.size() == 7);
        agent.cancelDownload();
        gate.countDown();
        await("download:true");
        assertEquals("t2", agent.activeTheme());
    }

    @Test
    public void debugThemeIsCachedWithoutServerCall() throws Exception {
        start(new Intent().putExtra("gg_debug_theme", "dbg"));
        init("t1", false, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("init:CAMPAIGN_CACHED"), events);
        // The gg_debug_theme extra skips the server: there is no request, and the theme folder
        // moves under debug.
        assertTrue(requests.isEmpty());
        assertEquals("dbg", agent.activeTheme());
        assertTrue(agent.getActivePath().endsWith("/greedygame/units/debug/dbg"));
    }

    @Test
    public void missingGameIdOrUnitsMakeNoCall() throws Exception {
        // Null or empty game id, and null or empty unit list: each call is dropped before any
        // request or event.
        agent.init(null, UNITS, FETCH_TYPE.DOWNLOAD_BY_ID);
        agent.init("", UNITS, FETCH_TYPE.DOWNLOAD_BY_ID);
        agent.init("game", null, FETCH_TYPE.DOWNLOAD_BY_ID);
        agent.init("game", new String[0], FETCH_TYPE.DOWNLOAD_BY_ID);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requests.isEmpty());
        assertTrue(events.isEmpty());
    }

    @Test
    public void secureConnectionSwitchesEveryCallToHttps() {
        agent.useSecureConnection(true);
        // The switch is static in GreedyAPI, so it holds for every call built afterwards until it
        // is switched back.
        assertTrue(GreedyAPI.apiInit("game", "").url.startsWith("https://localhost:"));
        assertTrue(GreedyAPI.apiEvent("game", "onStart").url.startsWith("https://localhost:"));
        agent.useSecureConnection(false);
        assertTrue(GreedyAPI.apiDelivery("game", "t1", "a", "42", false, false).url.startsWith("http://localhost:"));
    }

    @Test
    public void lifecycleEventsReachTheServerThroughTheService() throws Exception {
        GreedyGlobals.getInstance().setGameId("game");
        agent.onStart();
        agent.onResume();
        agent.onRestart();
        agent.onPause();
        agent.onStop();
        agent.onDestroy();
        agent.onCustomEvent("level up");
        Intent intent;
        // Seven hook calls queue seven event services. Robolectric does not start them, so each is
        // started here, and await below waits for their worker threads' requests.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            assertEquals(GreedyBackgroundService.ACTION_EVENT, intent.getAction());
            Robolectric.buildService(GreedyBackgroundService.class, intent).create().startCommand(0, 1);
        }
        await(() -> requests.size() == 7);
        assertTrue(requests.contains("/event?game_id=game&value=onDestroy"));
        // The value is URL-encoded, so the space in the custom event name arrives as +.
        assertTrue(requests.contains("/event?game_id=game&value=level+up"));
    }

    @Test
    public void adHeadIsPlacedAndOpensItsPageOnTap() throws Exception {
        download("t1", 7);
        FloatAdLayout layout = agent.getFloatAdLayout(activity);
        layout.fetchHeadAd("head");
        await(() -> layout.getChildCount() == 1);

        BannerView head = (BannerView) layout.getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) head.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        // The template's 100 by 50 size is divided by the display density, and the head is centred
        // on the screen.
        assertEquals((int) (100 / density), params.width);
        assertEquals((int) (50 / density), params.height);
        assertEquals(GreedyGameAgent.ScreenWidth / 2 - params.width / 2, params.leftMargin);
        assertEquals(GreedyGameAgent.ScreenHeight / 2 - params.height / 2, params.topMargin);
        WebView banner = (WebView) head.getChildAt(0);
        // An image creative is shown as HTML data with an img tag rather than loaded as a URL.
        assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("<img src='http://localhost/c.png'>"));

        tap(banner);
        // The page is inserted at index 0, below the head, which stays last.
        EngageWebView page = (EngageWebView) layout.getChildAt(0);
        assertEquals("http://localhost/page.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("javascript:gg_open()", shadowOf(banner).getLastLoadedUrl());
        // Finishing the page load pushes gg_init with the same JSON the bridge returns, so theme
        // t1 reaches the page.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost/page.html");
        String initData = new Java2JSAgent(activity).onInitData();
        assertTrue(initData.contains("\"theme_id\":\"t1\""));
        assertEquals("javascript:gg_init(" + initData + ")", shadowOf(page).getLastLoadedUrl());

        tap(banner);
        // The second tap removes the page, leaving only the head.
        assertEquals(1, layout.getChildCount());
        assertEquals("javascript:gg_close()", shadowOf(banner).getLastLoadedUrl());
    }

    @Test
    public void pageCreativeLoadsAsUrlAndMissingHeadShowsNothing() throws Exception {
        download("t1", 7);
        creative = "http://localhost/c.html";
        FloatAdLayout layout = agent.getFloatAdLayout(activity);
        // Unit none gets a 404 and adds nothing, so the one child is the head for unit head.
        layout.fetchHeadAd("none");
        layout.fetchHeadAd("head");
        await(() -> layout.getChildCount() == 1);
        BannerView head = (BannerView) layout.getChildAt(0);
        // An .html creative is loaded as a URL rather than wrapped in HTML.
        assertEquals("http://localhost/c.html", shadowOf((WebView) head.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void headShownFromAnotherThreadLoadsOnTheUiThread() throws Exception {
        BannerView head = new BannerView(activity);
        Thread thread = new Thread(() -> head.showContent("head", "http://localhost/c.html"));
        thread.start();
        thread.join();
        // showContent called from another thread posts its load to the main looper, so it takes
        // effect only after the idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/c.html", shadowOf((WebView) head.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void adPageGetsTheNativeAgentOnlyFromApi17() {
        assertNotNull(shadowOf(new EngageWebView(activity)).getJavascriptInterface("AndroidFunction"));
        int sdk = Build.VERSION.SDK_INT;
        // Below API 17 the page gets no AndroidFunction bridge; SDK_INT is restored in finally so
        // later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            assertNull(shadowOf(new EngageWebView(activity)).getJavascriptInterface("AndroidFunction"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
