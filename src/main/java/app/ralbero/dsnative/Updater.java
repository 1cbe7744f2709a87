/*
 * Keeps a file, update.apk, in the app's files directory and installs it when it is a newer build
 * of the same package. start runs on its own thread. It installs a waiting download unless an
 * install was refused within the last day. Only when no download is waiting does it read the
 * site's /android.json and download the build named there, which is installed on a later start.
 * status takes the installer's result and either starts the system confirmation, records a refusal
 * in the preferences, or deletes the download.
 */
package app.ralbero.dsnative;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads newer builds of this app from the site and installs them in place. A refused install
 * is not offered again for a day.
 */
final class Updater {
    private static final String TAG = "update";
    static final String STATUS = "app.ralbero.UPDATE_STATUS";
    /** One day. */
    private static final long LATER_MS = 24L * 3_600_000;

    private final Activity activity;
    private final Uri site;
    private final SharedPreferences prefs;

    Updater(Activity activity, Uri site, SharedPreferences prefs) {
        this.activity = activity;
        this.site = site;
        this.prefs = prefs;
    }

    private File apk() {
        return new File(activity.getFilesDir(), "update.apk");
    }

    private static long code(PackageInfo info) {
        // Android 9 and up use the long version code; older releases have only the int versionCode
        // field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private long mine() {
        try {
            return code(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
        } catch (Exception e) {
            // If this app's own version can't be read, no build counts as newer, so nothing is
            // installed or downloaded.
            return Long.MAX_VALUE;
        }
    }

    /** The downloaded file if it is a newer build of this app, or null (and the file removed). */
    private PackageInfo ready() {
        File file = apk();
        if (!file.exists()) return null;
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
        // A file that can't be parsed, belongs to another package or is not newer, such as code 41
        // against an installed 42, is deleted so it is not checked again.
        if (info == null || !activity.getPackageName().equals(info.packageName) || code(info) <= mine()) {
            file.delete();
            return null;
        }
        return info;
    }

    void start() {
        new Thread(() -> {
            try {
                PackageInfo got = ready();
                // updateLater defaults to 0, so a build that was never refused installs at once;
                // if a ready build is still inside the day, nothing happens and no download is
                // made.
                if (got != null && System.currentTimeMillis() - prefs.getLong("updateLater", 0) > LATER_MS) {
                    install(apk(), got.versionName);
                } else if (got == null) {
                    // A fresh download is not installed here; it waits for the next start.
                    fetch();
                }
            } catch (Exception e) {
                Log.w(TAG, "update failed", e);
            }
        }, "update").start();
    }

    private void fetch() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // a local site is checked even on metered networks
        if (!"127.0.0.1".equals(site.getHost()) && (cm == null || cm.isActiveNetworkMetered())) return;

        // path replaces any path of the site URI, so the index is always read from the site root;
        // the entry keyed by this package name supplies versionCode and apk.
        JSONObject info = new JSONObject(new String(get(new URL(site.buildUpon().path("/android.json")
                .build().toString())), "UTF-8")).optJSONObject(activity.getPackageName());
        if (info == null || info.getLong("versionCode") <= mine()) return;

        // apk is resolved against the site URL, so a relative value points to the site's own host.
        URL next = new URL(new URL(site.toString()), info.getString("apk"));
        if (!"https".equals(next.getProtocol()) && !"127.0.0.1".equals(next.getHost())) return;

        // The download is written under a separate name and renamed only once complete, so ready
        // never sees a partial file.
        File part = new File(activity.getFilesDir(), "update.part");
        HttpURLConnection http = (HttpURLConnection) next.openConnection();
        http.setConnectTimeout(15000);
        http.setReadTimeout(30000);
        try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            if (http.getResponseCode() != 200) throw new IOException("HTTP " + http.getResponseCode());
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            http.disconnect();
        }
        if (!part.renameTo(apk())) part.delete();
        // The new file is checked like any other, so a build that is not newer or is for another
        // package is deleted here.
        PackageInfo got = ready();
        Log.i(TAG, got != null ? "downloaded " + got.versionName + ": installs when the app next opens"
                : "the download isn't a newer build of this app");
    }

    /**
     * Reads the whole body into memory with caching off and fails on any status other than 200.
     */
    private static byte[] get(URL url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setConnectTimeout(15000);
        http.setReadTimeout(15000);
        http.setUseCaches(false);
        try (InputStream in = http.getInputStream()) {
            if (http.getResponseCode() != 200) throw new IOException("HTTP " + http.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            http.disconnect();
        }
    }

    /** Installs the file through a PackageInstaller session; the result comes back to MainActivity as STATUS. */
    private void install(File file, String got) throws Exception {
        Log.i(TAG, "installing " + got);
        // install runs on the update thread, so the toast is shown through the UI thread.
        activity.runOnUiThread(() -> Toast.makeText(activity,
                "Updating RalbeRo to " + got + "…", Toast.LENGTH_LONG).show());

        PackageInstaller inst = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        // ask to skip the confirmation; where the system refuses, it asks the user instead
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int id = inst.createSession(params);
        try (PackageInstaller.Session session = inst.openSession(id)) {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                session.fsync(out);
            }
            Intent back = new Intent(activity, MainActivity.class).setAction(STATUS);
            // On Android 12 and up, FLAG_MUTABLE lets the installer add its status extras to the
            // intent; FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same
            // request code, here the session id.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            Bundle opts = null;
            // On Android 14 and up, the pending intent carries the app's own permission to start
            // activities from the background, so the result can still reach the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                opts = ActivityOptions.makeBasic()
                        .setPendingIntentCreatorBackgroundActivityStartMode(
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                        .toBundle();
            }
            // the installer fills in the status, and the confirmation intent when one is needed
            session.commit(PendingIntent.getActivity(activity, id, back, flags, opts).getIntentSender());
        }
    }

    /** Handles the installer's result: starts a requested confirmation, remembers an aborted install
     *  so it is not offered again for a day, and drops the download after any other failure. */
    void status(Intent result) {
        // A result with no status counts as a failure, and the download is then deleted below.
        int code = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (code == PackageInstaller.STATUS_SUCCESS) return;
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = result.getParcelableExtra(Intent.EXTRA_INTENT);
            // The confirmation is started only when it resolves to a system app other than this
            // one, and it is started without any URI grant flags it carries.
            if (confirm != null && opensSystemApp(confirm)) {
                confirm.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                activity.startActivity(confirm);
            }
            return;
        }
        Log.w(TAG, "install ended " + code + ": " + result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        if (code == PackageInstaller.STATUS_FAILURE_ABORTED) {
            // The file is kept, and start installs it again once a day has passed.
            prefs.edit().putLong("updateLater", System.currentTimeMillis()).apply();
        } else {
            apk().delete(); // a failed download is not offered again
        }
    }

    /** Whether the intent opens an activity of a system app, as the installer's confirmation does. */
    private boolean opensSystemApp(Intent intent) {
        PackageManager pm = activity.getPackageManager();
        ComponentName target = intent.resolveActivity(pm);
        // An intent that resolves to nothing, or to this app itself, is refused.
        if (target == null || activity.getPackageName().equals(target.getPackageName())) return false;
        try {
            ApplicationInfo app = pm.getApplicationInfo(target.getPackageName(), 0);
            return (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
