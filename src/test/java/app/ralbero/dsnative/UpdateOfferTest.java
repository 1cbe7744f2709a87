/*
 * Parameterized: each row gives the versionCode offered in android.json, the link it names, and
 * the file under target served as /app.apk. Each case drives UpdaterTest's offer and start helpers
 * and expects the start to leave no update.apk behind.
 */
package app.ralbero.dsnative;

import static org.junit.Assert.assertFalse;

import android.net.Uri;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * Offers that leave no update.apk, one test each: Robolectric keeps the first archive that it read
 * at a path for the rest of the run, and each test has its own files.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UpdateOfferTest {
    /**
     * Used as a helper object; its constructor starts a Site, which stop closes after each case.
     */
    private final UpdaterTest updates = new UpdaterTest();
    private final int versionCode;
    private final String link;
    private final String file;

    public UpdateOfferTest(int versionCode, String link, String file) throws Exception {
        this.versionCode = versionCode;
        this.link = link;
        this.file = file;
    }

    @Parameters(name = "{2} as {0} from {1}")
    public static List<Object[]> offers() {
        return List.of(new Object[] {1, "app.apk", "app-2.apk"}, new Object[] {2, "app.apk", "app.apk"},
                new Object[] {2, "app.apk", "other-2.apk"}, new Object[] {2, "http://localhost:PORT/app.apk", "app-2.apk"});
    }

    @After
    public void stop() {
        updates.stop();
    }

    @Test
    public void leavesNoUpdate() throws Exception {
        updates.offer(versionCode, link.replace("PORT", "" + Uri.parse(updates.site.url()).getPort()), file);
        // start returns only after the "update" thread has ended, so the check sees the final
        // state.
        updates.start(Run.launcher());
        assertFalse(updates.apk.exists());
    }
}
