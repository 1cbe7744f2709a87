/*
 * Exercises how MainActivity reports an abnormal end and recovers from it. Each test seeds the
 * shared "app" preferences first and then starts the activity through Run, pointed at the Site. It
 * then polls the site's reports queue for the JSON the app posted. The renderer tests call
 * rendererGone to fire the WebView client's callbacks by hand. They then check the toast and
 * whether a relaunch message is waiting on the main looper. That message is only ever inspected,
 * never run.
 */
package app.ralbero.dsnative;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.Site;

/**
 * Crash reports to the site stand-in and recovery. A relaunch ends the process (Runtime.exit): the
 * tests leave it queued on the main looper and never idle the looper after it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /**
     * A new Site per test instance, closed in stop after every test, so no test sees another's
     * reports.
     */
    private final Site site = new Site();
    /**
     * MainActivity writes "room" to this "app" file (see WebShellTest); tests write "live", "room"
     * or "goneAt" before a start so the app reads them at launch.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app", 0);

    /**
     * Declared because the Site field initializer can throw a checked exception, and Java then
     * requires every constructor to declare it.
     */
    public CrashTest() throws Exception {
    }

    @After
    public void stop() {
        site.close();
    }

    /**
     * The "url" extra takes effect only because Run.start marks the install debuggable; StartTest
     * shows a release build ignores it.
     */
    private ActivityController<MainActivity> start(Intent in) {
        return Run.start(in.putExtra("url", site.url()));
    }

    /**
     * Blocks for up to 10 seconds for the next report body the site received, then parses it as
     * JSON.
     */
    private JSONObject report() throws Exception {
        return new JSONObject(site.reports.poll(10, SECONDS));
    }

    @Test
    public void aRunThatEndedInFrontIsReportedAndTheNextHasNoCore() throws Exception {
        // "live" left true with a stored room makes the start treat the last run as one that ended
        // in front; the report then carries that room, "/room/7".
        prefs.edit().putBoolean("live", true).putString("room", "/room/7").commit();
        ActivityController<MainActivity> run = start(Run.launcher());
        JSONObject r = report();
        assertEquals(List.of("app-crash", "/room/7", "1.0"),
                List.of(r.getString("kind"), r.getString("room"), r.getString("app")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("RalbeRo closed unexpectedly last time."));
        // After a crash report the run comes up without either core interface, only the page
        // shell.
        assertNull(shadowOf(Run.web(run.get())).getJavascriptInterface("RalbeRoDs"));
        assertNull(shadowOf(Run.web(run.get())).getJavascriptInterface("RalbeRoGba"));

        // Pausing ends this run normally, so the second start finds no unfinished run and sends
        // nothing, which the one-second poll at the end confirms.
        run.pause();
        // With "native" false the cores stay unregistered, but RalbeRoApp is still present.
        WebView web = Run.web(start(Run.launcher().putExtra("native", false)).get());
        assertNull(shadowOf(web).getJavascriptInterface("RalbeRoDs"));
        assertNull(shadowOf(web).getJavascriptInterface("RalbeRoGba"));
        assertNotNull(shadowOf(web).getJavascriptInterface("RalbeRoApp"));
        assertNull(site.reports.poll(1, SECONDS));
    }

    /** The renderer goes away; answers the report it made. */
    private JSONObject rendererGone(MainActivity app, boolean crashed) throws Exception {
        // Finishing a page first makes the report's room the path of that URL, for example
        // ".../room/3" gives "/room/3".
        WebView web = Run.web(app);
        shadowOf(web).getWebViewClient().onPageFinished(web, site.url() + "room/3");
        // The callback must return true to mark the loss as handled; the Android WebView ends the
        // app when it returns false.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return crashed; }
            public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_BOUND; }
        }));
        // The dead WebView has been taken out of the root layout, leaving it with no children.
        assertEquals(0, Run.root(app).getChildCount());
        JSONObject r = report();
        // The report echoes the detail object: didCrash as given and the priority
        // RENDERER_PRIORITY_BOUND.
        assertEquals(List.of("app-renderer-gone", "/room/3", crashed, WebView.RENDERER_PRIORITY_BOUND),
                List.of(r.getString("kind"), r.getString("room"), r.getBoolean("didCrash"), r.getInt("priority")));
        return r;
    }

    /** Whether the relaunch waits on the main looper, once the thread that queues it has ended. */
    private static boolean relaunchQueued() throws Exception {
        Run.join("Gone");
        // A non-idle main looper means the relaunch was posted; idling it here would run the
        // relaunch and end the process.
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    @Test
    public void rendererGoneInFrontRelaunches() throws Exception {
        // No earlier loss is recorded, so a loss while in front shows the restart toast and queues
        // a relaunch right away.
        assertTrue(rendererGone(start(Run.launcher()).get(), true).getBoolean("inFront"));
        assertEquals("The game's page closed. RalbeRo is starting again.", ShadowToast.getTextOfLatestToast());
        assertTrue(relaunchQueued());
    }

    @Test
    public void rendererGoneAgainWithinAMinuteAsks() throws Exception {
        // A previous loss stored 10 seconds ago, together with didCrash false, leads to the
        // message asking the user to reopen, yet a relaunch is still queued.
        prefs.edit().putLong("goneAt", System.currentTimeMillis() - 10_000).commit();
        rendererGone(start(Run.launcher()).get(), false);
        assertEquals("The game's page closed (the phone ran short of memory). Please reopen RalbeRo.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(relaunchQueued());
    }

    @Test
    public void rendererGoneBehindRelaunchesAtResume() throws Exception {
        // Paused before the loss, so the report says inFront false and no toast is shown.
        MainActivity app = start(Run.launcher()).pause().get();
        assertFalse(rendererGone(app, true).getBoolean("inFront"));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle(); // nothing to relaunch yet: a queued relaunch would end the run here
        app.onResume(); // as the system resumes it; the controller would idle the looper into the relaunch
        // The relaunch is queued only once the activity is resumed.
        assertTrue(relaunchQueued());
    }
}
