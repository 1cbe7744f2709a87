/*
 * Checks how MainActivity's WebView clients handle the page. On-site links stay in the WebView
 * while other links, downloads and sign-in go to an outside activity. Popups and fullscreen video
 * are added to and removed from the root layout, and Back unwinds them in order. Sign-in leaves
 * for the browser with a hashed verifier kept in prefs, comes back through a custom-scheme intent,
 * and trades the code in a hidden WebView before sending the main view to the return path.
 */
package app.ralbero.dsnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Navigation, popups, fullscreen video, files, Back and sign-in, as the WebView drives them. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    private ActivityController<MainActivity> run;
    private MainActivity app;
    private WebView web;
    private WebChromeClient chrome;

    @Before
    public void start() {
        run = Run.start(Run.launcher());
        app = run.get();
        web = Run.web(app);
        chrome = shadowOf(web).getWebChromeClient();
    }

    /**
     * A main-frame GET with a gesture and no headers, enough for the client callbacks under test.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private boolean follow(WebView w, String url) {
        // false means the WebView loads the URL itself; true means the app handled it, as a rule
        // by starting another activity.
        return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request(url));
    }

    private Uri started() {
        // Fails unless the next started activity is an ACTION_VIEW intent, and returns its data
        // URI.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getData();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void navigationStaysOnTheSiteAndBlocksAds() {
        assertFalse(follow(web, Run.SITE + "/room/2"));
        // An off-site link is handled by starting ACTION_VIEW with the same URL.
        assertTrue(follow(web, "https://other.example/x"));
        assertEquals("https://other.example/x", started().toString());
        shadowOf(web).getDownloadListener().onDownloadStart(Run.SITE + "/rom.zip", "", "", "application/zip", 9);
        assertEquals(Run.SITE + "/rom.zip", started().toString());
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse ad = client.shouldInterceptRequest(web, request("https://ads.doubleclick.net/x.js"));
        // doubleclick.net and its subdomains get an empty 204 reply; notdoubleclick.net is not
        // matched, and null lets the request load normally.
        assertEquals(204, ad.getStatusCode());
        assertEquals(204, client.shouldInterceptRequest(web, request("https://doubleclick.net/")).getStatusCode());
        assertNull(client.shouldInterceptRequest(web, request("https://notdoubleclick.net/")));
        client.onPageFinished(web, Run.SITE + "/room/42?x=1");
        // Only the path is kept: "/room/42?x=1" is stored as "/room/42".
        assertEquals("/room/42", app.getSharedPreferences("app", 0).getString("room", null));
    }

    /** The page's window.open: the popup WebView that MainActivity hands back. */
    private WebView open() {
        WebView.WebViewTransport t = web.new WebViewTransport();
        // The popup WebView comes back through the transport inside the message; true means a
        // window was made.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, t)));
        return t.getWebView();
    }

    @Test
    public void popups() {
        WebView pop = open();
        assertFalse(follow(pop, Run.SITE + "/help"));
        // An on-site popup stays in the app as the last child of the root.
        assertSame(pop, Run.root(app).getChildAt(Run.root(app).getChildCount() - 1));
        shadowOf(pop).getWebChromeClient().onCloseWindow(pop);
        assertEquals(1, Run.root(app).getChildCount());
        // Closing the popup removes it from the layout and destroys it.
        assertTrue(shadowOf(pop).wasDestroyCalled());

        WebView away = open();
        assertTrue(follow(away, "https://other.example/"));
        assertEquals("https://other.example/", started().toString());
        idle();
        // An off-site popup opens outside, and it is destroyed only once the main looper runs.
        assertTrue(shadowOf(away).wasDestroyCalled());
        assertEquals(1, Run.root(app).getChildCount());

        assertTrue(follow(open(), Run.SITE + "/auth/login"));
        // A sign-in link opened in a popup also leaves the app.
        assertEquals("/auth/login", started().getPath());
    }

    /**
     * Records which custom-view callbacks were called, in order.
     */
    private final List<String> hidden = new ArrayList<>();

    private WebChromeClient.CustomViewCallback callback(String name) {
        return () -> hidden.add(name);
    }

    private boolean barsShown() {
        int bars = WindowInsets.Type.systemBars();
        // Bars count as shown only when every system bar type is requested visible.
        return (app.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == bars;
    }

    @Test
    public void fullscreenVideo() {
        assertTrue(barsShown());
        View video = new View(app);
        chrome.onShowCustomView(video, callback("first"));
        // The video sits at index 1, above the WebView, and the system bars are hidden.
        assertSame(video, Run.root(app).getChildAt(1));
        assertFalse(barsShown());
        chrome.onShowCustomView(new View(app), callback("second"));
        // A second show call is turned down through its own callback; the first video stays, so
        // the child count is still 2.
        assertEquals(List.of("second"), hidden);
        assertEquals(2, Run.root(app).getChildCount());
        chrome.onHideCustomView();
        assertEquals(1, Run.root(app).getChildCount());
        assertTrue(barsShown());
        RuntimeEnvironment.setQualifiers("+land");
        run.configurationChange();
        // In landscape the bars are hidden even without a video.
        assertFalse(barsShown());
    }

    @Test
    public void fileChooserResultReachesThePage() {
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> page = got::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        Uri file = Uri.parse("content://files/game.nds");
        // The first round returns OK with a file and the second is canceled; the page gets [file]
        // and then null.
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(chrome.onShowFileChooser(web, page, params));
            Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            shadowOf(app).receiveResult(picker, result, new Intent().setData(file));
        }
        assertArrayEquals(new Uri[] {file}, got.get(0));
        assertNull(got.get(1));
    }

    @Test
    public void backUnwindsOneLayerAtATime() {
        for (String room : new String[] {"/room/1", "/room/2"}) shadowOf(web).pushEntryToHistory(Run.SITE + room);
        chrome.onShowCustomView(new View(app), callback("video"));
        WebView pop = open();
        follow(pop, Run.SITE + "/help");
        for (String page : new String[] {"/help", "/help/2"}) shadowOf(pop).pushEntryToHistory(Run.SITE + page);
        // Each Back removes one layer: popup history, the popup itself, the video, the main
        // history, and finally the activity.
        app.onBackPressed();
        assertEquals(1, shadowOf(pop).getGoBackInvocations());
        shadowOf(pop).setCanGoBack(false);
        app.onBackPressed();
        assertTrue(shadowOf(pop).wasDestroyCalled());
        app.onBackPressed();
        assertEquals(List.of("video"), hidden);
        app.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    private String signIn(String link) throws Exception {
        assertTrue(follow(web, link));
        Uri out = started();
        String verifier = app.getSharedPreferences("app", 0).getString("signVerifier", null);
        // The challenge is the unpadded URL-safe Base64 of SHA-256 over the verifier's ASCII
        // bytes.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII")));
        // The outgoing query keeps only keep=1 and replaces app and port, so
        // "/auth/login?return=/room/5&app=x&port=9&keep=1" leaves as
        // "/auth/login?keep=1&app=<challenge>&port=1".
        assertEquals(Uri.parse(link).getPath() + "?keep=1&app=" + challenge + "&port=1",
                out.getPath() + "?" + out.getEncodedQuery());
        return verifier;
    }

    /** The browser's redirect back, then the app coming to the front: the hidden WebView, or null. */
    private WebView redirect() {
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("app.ralbero.dsnative://signin?code=c0de"));
        // The manifest routes the custom-scheme redirect to MainActivity.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // Paused, given the redirect, then resumed, as when returning from the browser; a hidden
        // WebView added last does the trade.
        run.pause().newIntent(back).resume();
        int n = Run.root(app).getChildCount();
        return n > 1 ? (WebView) Run.root(app).getChildAt(n - 1) : null;
    }

    @Test
    public void signInTradesTheCodeAndReturns() throws Exception {
        String verifier = signIn(Run.SITE + "/auth/login?return=/room/5&app=x&port=9&keep=1");
        WebView probe = redirect();
        String trade = Run.SITE + "/auth/app?code=c0de&verifier=" + verifier;
        // The hidden WebView sends the code and the stored verifier to /auth/app.
        assertEquals(trade, shadowOf(probe).getLastLoadedUrl());
        shadowOf(probe).getWebViewClient().onPageFinished(probe, trade);
        idle();
        // Once the trade page finishes, the main WebView goes to the return path from the first
        // link.
        assertEquals(Run.SITE + "/room/5", shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // Three seconds later the hidden WebView is gone.
        assertEquals(1, Run.root(app).getChildCount());
        assertNull(redirect()); // the verifier was used up
    }

    @Test
    public void signInRefusedOrReturningOffSite() throws Exception {
        signIn(Run.SITE + "/auth/patreon?keep=1");
        WebView probe = redirect();
        assertTrue(shadowOf(probe).getLastLoadedUrl().startsWith(Run.SITE + "/auth/patreon/app?code=c0de&"));
        WebViewClient client = shadowOf(probe).getWebViewClient();
        // An HTTP 403 during the trade, followed by the page finishing, counts as refused.
        client.onReceivedHttpError(probe, request("x"), new WebResourceResponse("text/plain", "utf-8", 403, "No",
                Map.of(), null));
        client.onPageFinished(probe, "x");
        idle();
        assertEquals("That didn't work. Try again from RalbeRo.", ShadowToast.getTextOfLatestToast());
        // A refused sign-in shows a toast and sends the main view to the site root.
        assertEquals(Run.SITE + "/", shadowOf(web).getLastLoadedUrl());

        // "//other.example/" would leave the site, so the return goes to the site root instead.
        signIn(Run.SITE + "/auth/login?return=//other.example/&keep=1");
        probe = redirect();
        shadowOf(probe).getWebViewClient().onPageFinished(probe, "x");
        idle();
        assertEquals(Run.SITE + "/", shadowOf(web).getLastLoadedUrl());
    }
}
