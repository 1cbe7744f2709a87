package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.ralbero.dsnative.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the device's launcher: under Robolectric, starts MainActivity with the launcher
 * intent, its extras from -D properties (true and false as booleans, numbers as ints), brings it to
 * resumed, prints the URL that the WebView loaded and the JavaScript interfaces that it registered,
 * then pauses and destroys it. The app is installed as a development build, debuggable. With
 * -Dsite=DIR it first starts the site stand-in, serving DIR's files, and points url at it.
 * Run: mvn test -Dtest=Launcher [-Durl=...] [-Dsite=DIR] [-Dnative=false] ...
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String[] EXTRAS = {"url", "debug", "native", "pics", "api", "ahead", "jit", "pin", "spin",
            "hint", "sample"};

    @Test
    public void launch() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A device's launcher sends this main intent without extras; here each property named in
        // EXTRAS becomes one, so -Dpin=4 puts the int 4 and -Ddebug=true the boolean true.
        for (String k : EXTRAS) {
            String v = System.getProperty(k);
            if (v == null) continue;
            if (v.equals("true") || v.equals("false")) in.putExtra(k, Boolean.parseBoolean(v));
            else if (v.matches("-?\\d+")) in.putExtra(k, Integer.parseInt(v));
            else in.putExtra(k, v);
        }
        try (Site site = new Site()) {
            String dir = System.getProperty("site");
            if (dir != null) {
                try (Stream<Path> all = Files.walk(Path.of(dir))) {
                    for (Path p : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator)
                        site.files.put("/" + Path.of(dir).relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
                }
                in.putExtra("url", site.url());
            }
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, in).setup();
            ViewGroup root = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
            WebView web = (WebView) root.getChildAt(0);
            System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());
            for (String name : new String[] {"RalbeRoApp", "RalbeRoDs", "RalbeRoGba"})
                if (shadowOf(web).getJavascriptInterface(name) != null) System.out.println("interface " + name);
            // A launcher leaves the activity running; here it is driven through pause, stop and
            // destroy, so teardown runs too.
            app.pause().stop().destroy();
        }
    }
}
