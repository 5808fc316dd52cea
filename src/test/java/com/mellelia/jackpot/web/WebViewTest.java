/*
 * Runs WebViewAdapter against the WebView inside an AppMain2Activity. setUp configures Config's
 * user agent and plugin script, initializes the adapter for the receiver "WebViewObject", and
 * takes the WebView from the layout last added to the content view. Adapter calls take effect on
 * the main looper, so each test idles it before reading the ShadowWebView. Messages for Unity are
 * read from UnityPlayer.sentMessages, formatted by sent() as "receiver.method(arg)". The allow
 * list is static Config state and is read through reflection.
 */
package com.mellelia.jackpot.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellelia.magatsu.AppMain2Activity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** WebViewAdapter, Config and the WebView clients, with AppMain2Activity running. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static final String RECV = "WebViewObject";
    private AppMain2Activity act;
    private WebViewAdapter adapter;
    private WebView wv;
    private ShadowWebView sw;
    private final HashMap<String, String> headers = new HashMap<>();

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(AppMain2Activity.class).setup().get();
        // The shared layout is static: a new activity needs a new one.
        ReflectionHelpers.setStaticField(WebViewAdapter.class, "sLayout", null);
        // " Magatsu/1.0" is appended to the default user agent string.
        Config.setUserAgent(" Magatsu/1.0", " Magatsu/");
        // "init()" is loaded as a javascript: URL after each page finishes; "unity:" marks alert
        // text meant for Unity.
        Config.setPluginScript("init()", "unity:");
        headers.put("X-Token", "t1");
        adapter = new WebViewAdapter();
        adapter.initialize(RECV, true);
        idle();
        ViewGroup content = act.findViewById(android.R.id.content);
        // The adapter's layout is the last child added to the content view, and the WebView is its
        // first child.
        ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        wv = (WebView) layout.getChildAt(0);
        sw = shadowOf(wv);
        UnityPlayer.sentMessages.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs on a worker thread while the main looper is idled, as Unity calls it. */
    private static boolean offMain(Callable<Boolean> c) throws Exception {
        FutureTask<Boolean> t = new FutureTask<>(c);
        new Thread(t).start();
        while (!t.isDone()) idle();
        return t.get();
    }

    private static List<String> sent() {
        List<String> got = new ArrayList<>();
        for (String[] m : UnityPlayer.sentMessages) got.add(m[0] + "." + m[1] + "(" + m[2] + ")");
        return got;
    }

    @Test
    public void loadsPageAndReportsToUnity() {
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        assertEquals(RoboWebSettings.getDefaultUserAgent() + " Magatsu/1.0", wv.getSettings().getUserAgentString());
        adapter.setDefaultHeaders(headers);
        adapter.loadUrl("https://ok.test/a");
        idle();
        assertEquals("https://ok.test/a", sw.getLastLoadedUrl());
        // The default headers go along with the loaded URL.
        assertEquals(headers, sw.getLastAdditionalHttpHeaders());

        WebViewClient c = sw.getWebViewClient();
        c.onPageStarted(wv, "https://ok.test/a", null);
        c.onPageFinished(wv, "https://ok.test/a");
        idle();
        // The plugin script is run by loading it as a javascript: URL once the page finishes.
        assertEquals("javascript:init()", sw.getLastLoadedUrl());
        adapter.evaluateJs("f(1)");
        idle();
        assertEquals("javascript:f(1)", sw.getLastLoadedUrl());
        // A load error reports the failing URL, not the page that was last started.
        c.onReceivedError(wv, -2, "down", "https://ok.test/b");
        assertEquals(Arrays.asList(RECV + ".HandleStartLoad(https://ok.test/a)",
                RECV + ".HandleSuccessLoad(https://ok.test/a)", RECV + ".HandleFailureLoad(https://ok.test/b)"), sent());
    }

    @Test
    public void reloadLoadsFailingUrlOnce() {
        sw.getWebViewClient().onReceivedError(wv, -2, "down", "https://ok.test/b");
        // After an error, reload loads the failing URL again instead of calling WebView.reload.
        adapter.reload();
        idle();
        assertEquals("https://ok.test/b", sw.getLastLoadedUrl());
        assertEquals(0, sw.getReloadInvocations());
        // The second reload calls WebView.reload, so the failing URL is retried only once.
        adapter.reload();
        idle();
        assertEquals(1, sw.getReloadInvocations());
    }

    @Test
    public void viewControlsTakeEffect() throws Exception {
        // The arguments are left, top, right and bottom margins, in that order.
        adapter.setMargins(1, 2, 3, 4);
        adapter.setVisibility(false);
        adapter.setScaleToFit(true);
        adapter.clearCache();
        idle();
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) wv.getLayoutParams();
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin));
        assertEquals(View.GONE, wv.getVisibility());
        // Scale-to-fit turns on both overview mode and the wide viewport.
        assertTrue(wv.getSettings().getLoadWithOverviewMode() && wv.getSettings().getUseWideViewPort());
        assertTrue(sw.wasClearCacheCalled() && sw.didClearCacheIncludeDiskFiles());
        adapter.setVisibility(true);
        idle();
        assertEquals(View.VISIBLE, wv.getVisibility());

        sw.pushEntryToHistory("https://ok.test/1");
        sw.pushEntryToHistory("https://ok.test/2");
        // Two history entries with the current one at the end: going back is possible, going
        // forward is not.
        assertTrue(offMain(adapter::canGoBack));
        assertFalse(offMain(adapter::canGoForward));
        adapter.goBack();
        idle();
        assertTrue(offMain(adapter::canGoForward));
        adapter.goForward();
        idle();
        assertFalse(offMain(adapter::canGoForward));

        // The Robolectric WebView drops key events: a WebView that records them takes its place.
        List<KeyEvent> keys = new ArrayList<>();
        ReflectionHelpers.setField(adapter, "mWebView", new WebView(act) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // add returns true, which becomes the event's handled result.
                return keys.add(e);
            }
        });
        adapter.fireKeyDownEvent((short) KeyEvent.KEYCODE_BACK);
        idle();
        assertEquals(KeyEvent.KEYCODE_BACK, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());

        // The real WebView is put back so destroy detaches it from its parent and destroys it.
        ReflectionHelpers.setField(adapter, "mWebView", wv);
        adapter.destroy();
        idle();
        assertNull(wv.getParent());
        assertTrue(sw.wasDestroyCalled());
    }

    @Test
    public void allowListDecidesWhereLinksOpen() {
        Config.addAllowingUrl("https://ok.test");
        Config.addAllowingUrl("http://site.test/app/");
        Config.addAllowingUrl("site.test/");
        // An entry without a scheme is not stored.
        assertFalse(((List<?>) ReflectionHelpers.getStaticField(Config.class, "sAllowingUrls")).contains("site.test/"));
        assertTrue(Config.isAllowedUrl("https://ok.test/a") && Config.isAllowedUrl("http://site.test/app/x"));
        assertFalse(Config.isAllowedUrl("http://site.test/other") || Config.isAllowedUrl("https://ok.test.evil.test/")
                || Config.isAllowedUrl("https://ok.test:8443/"));

        WebViewClient c = sw.getWebViewClient();
        // A URL outside the allow list is taken from the WebView and opened with ACTION_VIEW.
        assertTrue(c.shouldOverrideUrlLoading(wv, "https://elsewhere.test/"));
        Intent out = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://elsewhere.test/", out.getDataString());
        shadowOf(act.getApplication()).checkActivities(true); // no app handles the URL
        // Still returns true when no app can handle the URL.
        assertTrue(c.shouldOverrideUrlLoading(wv, "https://elsewhere.test/"));
        // An allowed URL is left for the WebView to load.
        assertFalse(c.shouldOverrideUrlLoading(wv, "https://ok.test/b"));

        adapter.setDefaultHeaders(headers);
        c.onPageStarted(wv, "https://ok.test/a", null);
        // Once a page has started and default headers are set, an allowed link returns true and is
        // loaded again through loadUrl with those headers.
        assertTrue(c.shouldOverrideUrlLoading(wv, "https://ok.test/c"));
        idle();
        assertEquals("https://ok.test/c", sw.getLastLoadedUrl());
        assertEquals(headers, sw.getLastAdditionalHttpHeaders());
    }

    @Test
    public void alertBridgeCookiesAndDebugging() {
        WebChromeClient cc = sw.getWebChromeClient();
        boolean[] confirmed = new boolean[1];
        JsResult r = new JsResult(res -> confirmed[0] = res.getResult());
        // The "unity:" prefix is removed, %20 is decoded to a space, the text goes to
        // HandleReceiveMessage, and the alert is confirmed.
        assertTrue(cc.onJsAlert(wv, "https://ok.test/", "unity:a%20b", r));
        assertTrue(confirmed[0]);
        // An invalid escape is still handled, but nothing reaches Unity.
        assertTrue(cc.onJsAlert(wv, "https://ok.test/", "unity:%zz", r));
        // Text without the prefix is left to the default alert handling.
        assertFalse(cc.onJsAlert(wv, "https://ok.test/", "hello", r));
        assertEquals(Arrays.asList(RECV + ".HandleReceiveMessage(a b)"), sent());

        HashMap<String, String> cookie = new HashMap<>();
        cookie.put("name", "sid");
        cookie.put("value", "42");
        Config.setCookie("https://ok.test/", cookie);
        // The name and value entries become the cookie "sid=42".
        assertEquals("sid=42", CookieManager.getInstance().getCookie("https://ok.test/"));

        Config.enableDebugging();
        cc.onConsoleMessage(new ConsoleMessage("hi", "page.js", 1, ConsoleMessage.MessageLevel.LOG));
        // After enableDebugging, console messages are logged under the tag "WebViewAdapter".
        assertEquals("hi", ShadowLog.getLogsForTag("WebViewAdapter").get(0).msg);
    }
}
