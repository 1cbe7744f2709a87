/*
 * Checks that a launcher start loads the site root with all three page interfaces registered, and
 * that the "url" extra is honored only on a debuggable install.
 */
package app.ralbero.dsnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheSiteWithBothCores() throws Exception {
        ShadowWebView web = shadowOf(Run.web(Run.start(Run.launcher()).get()));
        assertEquals(Run.SITE + "/", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("RalbeRoDs"));
        assertNotNull(web.getJavascriptInterface("RalbeRoGba"));
        Object app = web.getJavascriptInterface("RalbeRoApp");
        // Reflection calls version() without naming the class of the RalbeRoApp object.
        assertEquals("1.0", app.getClass().getMethod("version").invoke(app));
    }

    @Test
    public void onlyADebuggableBuildTakesAnotherSite() {
        String local = "http://127.0.0.1:9/";
        // Built directly rather than through Run.start, so the debuggable flag is not yet set and
        // the extra must be ignored; this has to come first because Run.start leaves the flag set.
        MainActivity release = Robolectric.buildActivity(MainActivity.class, Run.launcher().putExtra("url", local))
                .setup().get();
        assertEquals(Run.SITE + "/", shadowOf(Run.web(release)).getLastLoadedUrl());
        assertEquals(local, shadowOf(Run.web(Run.start(Run.launcher().putExtra("url", local)).get())).getLastLoadedUrl());
    }
}
