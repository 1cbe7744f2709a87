/*
 * Helpers every test here shares. start marks the install debuggable and builds MainActivity
 * through setup, which makes the "url" extra take effect. root and web walk the view tree to the
 * activity's layout and its WebView. send feeds a byte array to a page listener in pieces. join
 * waits for named background threads to finish.
 */
package app.ralbero.dsnative;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.WebViewProvider.Page;

/** Starts MainActivity as the launcher does, on a debuggable install (a development build). */
final class Run {
    /**
     * A launcher start loads this origin plus "/"; it is also the only origin whose posts the
     * listeners take.
     */
    static final String SITE = "https://game.example";

    private Run() {
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static ActivityController<MainActivity> start(Intent in) {
        // The flag stays set on the shared application info for the rest of the test, so a
        // release-build check must come before the first call here.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // setup carries the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(MainActivity.class, in).setup();
    }

    static ViewGroup root(MainActivity a) {
        // The activity's own layout, the first child of the content frame; after a renderer loss
        // it has no children.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(MainActivity a) {
        // The main WebView is child 0; popups and fullscreen views are added after it.
        return (WebView) root(a).getChildAt(0);
    }

    /** Posts bytes to the listener as the page streams them: ArrayBuffer pieces of 300 bytes. */
    static void send(Page page, WebView web, String listener, byte[] b) {
        // 300-byte pieces: 1000 bytes go as 300, 300, 300 and 100; every piece must be accepted.
        for (int at = 0; at < b.length; at += 300)
            assertTrue(page.post(web, listener, Arrays.copyOfRange(b, at, Math.min(b.length, at + 300))));
    }

    /** Waits for the threads of that name to end. */
    static void join(String name) throws InterruptedException {
        // Each thread of that name gets up to 10 seconds; with none alive this returns at once,
        // and a timeout does not fail the test.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name)) t.join(10_000);
    }
}
