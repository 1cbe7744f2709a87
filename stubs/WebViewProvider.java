package stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider, which Robolectric lacks: Robolectric shadows (named in
 * robolectric.properties) of WebViewFeature and WebViewCompat, which carry web messages between a
 * WebView's listeners and a Page, the site's side, and of FileChooserParams, which reads a picker's
 * result.
 */
public final class WebViewProvider {
    private record Listener(Set<String> origins, WebViewCompat.WebMessageListener listener) {
    }

    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();

    private WebViewProvider() {
    }

    @Implements(WebViewFeature.class)
    public static final class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Every other feature reports false here, whereas the library asks the installed
            // WebView provider.
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                    || WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static final class Compat {
        @Implementation
        public static void addWebMessageListener(WebView webView, String name, Set<String> allowedOrigins,
                WebViewCompat.WebMessageListener listener) {
            synchronized (LISTENERS) {
                // Stores the listener without checking the origin rules, which the library rejects
                // with an IllegalArgumentException when one is invalid.
                LISTENERS.computeIfAbsent(webView, w -> new HashMap<>()).put(name, new Listener(allowedOrigins, listener));
            }
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static final class Chooser {
        /** The picked file of a picker's result; null for a cancel. */
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null
                    : new Uri[] {data.getData()};
        }
    }

    /** The site's page at an origin: posts messages to a WebView's listeners and keeps what comes back. */
    public static final class Page extends JavaScriptReplyProxy {
        public final List<Object> received = new CopyOnWriteArrayList<>();
        private final String origin;

        public Page(String origin) {
            this.origin = origin;
        }

        /** Posts a String or an ArrayBuffer (byte[]); false when no listener by that name takes this origin. */
        public boolean post(WebView webView, String name, Object message) {
            Listener l;
            synchronized (LISTENERS) {
                l = LISTENERS.getOrDefault(webView, Map.of()).get(name);
            }
            if (l == null || !l.origins.contains(origin)) return false;
            // The message is always reported as coming from the main frame, and origins match only
            // as exact strings, not as rules with wildcards.
            l.listener.onPostMessage(webView, message instanceof byte[] b ? new WebMessageCompat(b)
                    : new WebMessageCompat((String) message), Uri.parse(origin), true, this);
            return true;
        }

        @Override
        public void postMessage(String message) {
            // Replies are only recorded in received; unlike the library's proxy, nothing reaches a
            // page's script.
            received.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            received.add(message);
        }
    }
}
