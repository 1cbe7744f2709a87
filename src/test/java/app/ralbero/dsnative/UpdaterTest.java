/*
 * Tests self-update end to end. offer writes android.json and /app.apk to the site, and start
 * launches MainActivity against it, then waits for the "update" thread. A newer build is
 * downloaded to update.apk on one start and handed to the package installer at the next. Installer
 * status intents, sent with action Updater.STATUS, decide whether a confirm screen opens, the file
 * is kept, or it is deleted.
 */
package app.ralbero.dsnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.Site;

/** Self-update from the site stand-in, through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    final Site site;
    /**
     * The download target in the app's files directory; update.part sits beside it and must be
     * gone once the download is complete.
     */
    final File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update.apk");

    public UpdaterTest() throws Exception {
        site = new Site();
    }

    @After
    public void stop() {
        site.close();
    }

    /** android.json names a build with this versionCode at the link; the site serves the file as /app.apk. */
    void offer(int versionCode, String link, String file) throws Exception {
        // offer(2, "app.apk", ...) writes {"app.ralbero.dsnative": {"versionCode": 2, "apk":
        // "app.apk"}}, a link relative to the site.
        site.files.put("/android.json", ("{\"app.ralbero.dsnative\": {\"versionCode\": " + versionCode
                + ", \"apk\": \"" + link + "\"}}").getBytes());
        // Reads the prepared archive from the target directory.
        site.files.put("/app.apk", Files.readAllBytes(Path.of("target", file)));
    }

    ActivityController<MainActivity> start(Intent in) throws Exception {
        ActivityController<MainActivity> run = Run.start(in.putExtra("url", site.url()));
        Run.join("update");
        return run;
    }

    private static List<PackageInstaller.SessionInfo> sessions() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions();
    }

    @Test
    public void aNewerBuildIsDownloadedThenInstalledAtTheNextStart() throws Exception {
        offer(2, "app.apk", "app-2.apk");
        // Pausing ends the first run normally, so the next start is not taken as a crash.
        start(Run.launcher()).pause();
        assertTrue(apk.exists());
        assertFalse(new File(apk.getParent(), "update.part").exists());
        // The second start finds the downloaded file and opens an installer session for this
        // package.
        MainActivity next = start(Run.launcher()).get();
        assertEquals("app.ralbero.dsnative", sessions().get(0).getAppPackageName());
        // Making the session fail has the installer deliver its status to MainActivity.
        shadowOf(next.getPackageManager().getPackageInstaller()).setSessionFails(sessions().get(0).getSessionId());
        Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Updater.STATUS, status.getAction());
        assertEquals(new ComponentName(next, MainActivity.class), status.getComponent());
    }

    private static Intent status(int code) {
        return new Intent(Updater.STATUS).putExtra(PackageInstaller.EXTRA_STATUS, code);
    }

    @Test
    public void installerStatus() throws Exception {
        ActivityController<MainActivity> run = start(Run.launcher());
        MainActivity app = run.get();
        Files.copy(Path.of("target", "app-2.apk"), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // A system package that handles CONFIRM_INSTALL, so the installer's confirm intent
        // resolves to a system app.
        PackageInfo installer = new PackageInfo();
        installer.packageName = "com.android.packageinstaller";
        installer.applicationInfo = new ApplicationInfo();
        installer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        pm.installPackage(installer);
        ComponentName confirmUi = new ComponentName(installer.packageName, installer.packageName + ".Confirm");
        pm.addActivityIfNotPresent(confirmUi);
        IntentFilter filter = new IntentFilter("android.content.pm.action.CONFIRM_INSTALL");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(confirmUi, filter);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        run.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The confirm screen is started with its grant flags removed.
        assertEquals(0, started.getFlags());
        Intent mine = new Intent(Intent.ACTION_VIEW, Uri.parse("app.ralbero.dsnative://signin?code=1"));
        // A pending-action intent that points back at this app's own scheme is not started.
        run.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, mine));
        assertNull(shadowOf(app).getNextStartedActivity());

        run.newIntent(status(PackageInstaller.STATUS_FAILURE_ABORTED));
        // An aborted install keeps the file for a later try.
        assertTrue(apk.exists());
        run.pause();
        ActivityController<MainActivity> next = start(Run.launcher());
        assertTrue(sessions().isEmpty()); // not again within a day
        next.newIntent(status(PackageInstaller.STATUS_FAILURE_INVALID));
        // An invalid-package status deletes the downloaded file.
        assertFalse(apk.exists());
    }
}
