/*
 * Exposes the GBA core to a web page through two channels: JavaScript interface calls, which carry
 * byte arrays as Latin-1 strings, and web messages, which carry upload chunks in and pictures out.
 * Every native call is made while holding the GbaCore class monitor, so calls from the interface
 * and from the message listener never overlap inside the core. A large file is uploaded by calling
 * putBegin, posting its chunks as array-buffer messages, then calling putEnd, which waits until
 * the received byte count reaches the total. Pictures are copied into one of four pooled buffers
 * and posted to the page from the main thread.
 */
package app.ralbero.dsnative;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * JavaScript interface to the GBA core. Byte arrays cross as ISO-8859-1 strings, one byte per char;
 * bulk uploads and pictures travel as web messages instead.
 */
final class GbaBridge {
    private static final String TAG = "gbanative";

    /** Version of this interface, reported by api(). */
    static final int API = 1;

    /**
     * Main-thread handler; pictures are posted to the page from it, and each buffer goes back to
     * the pool there.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** the page's reply channel, set by its first non-binary message; pictures are posted through it */
    private volatile JavaScriptReplyProxy page;

    /** Bytes of one picture: 256 by 224 pixels of 4 bytes. */
    private static final int PIC = 256 * 224 * 4;
    /**
     * frame takes a buffer and the main thread returns it after posting, so at most four pictures
     * are in flight, and a frame that finds the pool empty sends none.
     */
    private final ArrayBlockingQueue<byte[]> spare = new ArrayBlockingQueue<>(4);
    /**
     * Guards bulkGot and is what putEnd waits on; it is separate from the GbaCore lock, so writing
     * a chunk into the core never holds the lock putEnd waits on.
     */
    private final Object bulkLock;
    /**
     * Bytes received since the last putBegin; it is both the offset of the next chunk and the
     * count that putEnd compares with the total.
     */
    private int bulkGot;

    private long frames;
    private long lastLog;
    /**
     * Core time summed since the last timing line and reset after each one, while frames keeps
     * counting every call.
     */
    private long nativeNs;

    GbaBridge() {
        for (int i = 0; i < 4; i++) spare.add(new byte[PIC]);
        bulkLock = new Object();
        lastLog = System.nanoTime();
    }

    /**
     * Messages are accepted only from the given origin; any message that is not an array buffer
     * just records its sender's reply proxy, replacing the one before.
     */
    void register(WebView webView, String origin) {
        webView.addJavascriptInterface(this, "RalbeRoGba");
        WebViewCompat.addWebMessageListener(webView, "ralberoGba",
                Collections.singleton(origin), (view, message, source, main, replyProxy) -> {
                    if (message.getType() != WebMessageCompat.TYPE_ARRAY_BUFFER) {
                        page = replyProxy;
                        return;
                    }
                    byte[] chunk = message.getArrayBuffer();
                    int offset;
                    // The offset is read before the write and the count advanced after it, so
                    // chunks land back to back in arrival order; after two chunks of 65536 bytes,
                    // the next one goes to offset 131072.
                    synchronized (bulkLock) { offset = bulkGot; }
                    synchronized (GbaCore.class) { GbaCore.putChunk(chunk, offset); }
                    // notifyAll wakes a putEnd that is waiting for the count to reach its total.
                    synchronized (bulkLock) { bulkGot += chunk.length; bulkLock.notifyAll(); }
                });
    }

    private static String toLatin1(byte[] b) {
        // ISO-8859-1 maps each byte value from 0 to 255 to the char of the same value, so the
        // round trip through a JavaScript string loses nothing; null stays null.
        return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
    }

    private static byte[] fromLatin1(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @JavascriptInterface
    public void putFile(String path, String blob) {
        byte[] data = fromLatin1(blob);
        synchronized (GbaCore.class) { GbaCore.putFile(path, data); }
    }

    @JavascriptInterface
    public boolean putBegin(String path, int total) {
        // The count is reset before the core starts the new upload, so chunks posted after this
        // call start again at offset 0.
        synchronized (bulkLock) { bulkGot = 0; }
        synchronized (GbaCore.class) { return GbaCore.putBegin(path, total); }
    }

    @JavascriptInterface
    public boolean putEnd(int total) throws InterruptedException {
        // the chunks are posted separately and may still be arriving: wait up to a minute for all of them
        long deadline = System.currentTimeMillis() + 60000;
        synchronized (bulkLock) {
            while (bulkGot < total && System.currentTimeMillis() < deadline) bulkLock.wait(1000);
            if (bulkGot != total) {
                Log.e(TAG, "bulk: got " + bulkGot + " of " + total);
                return false;
            }
        }
        synchronized (GbaCore.class) { return GbaCore.putEnd(); }
    }

    @JavascriptInterface
    public String getFile(String path) {
        synchronized (GbaCore.class) { return toLatin1(GbaCore.getFile(path)); }
    }

    @JavascriptInterface
    public void dropFile(String path) {
        synchronized (GbaCore.class) { GbaCore.dropFile(path); }
    }

    @JavascriptInterface
    public int loadGame(String gamePath, String savePath) {
        synchronized (GbaCore.class) { return GbaCore.loadGame(gamePath, savePath); }
    }

    @JavascriptInterface
    public void quitGame() {
        synchronized (GbaCore.class) { GbaCore.quitGame(); }
    }

    @JavascriptInterface
    public void reset() {
        synchronized (GbaCore.class) { GbaCore.reset(); }
    }

    @JavascriptInterface
    public int videoSize() {
        synchronized (GbaCore.class) { return GbaCore.videoSize(); }
    }

    @JavascriptInterface
    public String blocks() {
        synchronized (GbaCore.class) { return toLatin1(GbaCore.blocks()); }
    }

    @JavascriptInterface
    public String frame(int keys, int micDg, int micOn, int packetDelay, int aspect, String mic, boolean wantPicture) {
        // An empty or missing mic string means no clip, which the core receives as null.
        byte[] micClip = (mic == null || mic.isEmpty()) ? null : fromLatin1(mic);
        long t0 = System.nanoTime();
        byte[] out;
        byte[] pic = null;
        synchronized (GbaCore.class) {
            out = GbaCore.frame(keys, micDg, micOn, packetDelay, aspect, micClip);
            // the picture is taken under the same lock as the frame it belongs to
            if (wantPicture && page != null) {
                // If all four buffers are still waiting to be posted, this frame sends no picture
                // rather than allocating a new buffer.
                pic = spare.poll();
                if (pic != null) GbaCore.picture(pic);
            }
        }
        // The measured time includes the picture copy, since both run under the lock.
        nativeNs += System.nanoTime() - t0;
        if (pic != null) {
            final byte[] buf = pic;
            ui.post(() -> {
                // The proxy is read again on the main thread because the page may have replaced it
                // since the frame; the buffer goes back to the pool either way.
                JavaScriptReplyProxy p = page;
                if (p != null) p.postMessage(buf);
                spare.offer(buf);
            });
        }
        // Every 600 frames, the average core time per frame.
        if (++frames % 600 == 0) {
            // For example, 3,000,000,000 ns summed over 600 frames logs 3e9 / 1e6 / 600 = 5.00 ms
            // each; the reply size shown is that of the latest frame only.
            Log.i(TAG, String.format("frames %d: core %.2f ms each, reply %d B",
                    frames, nativeNs / 1e6 / 600, out.length));
            nativeNs = 0;
        }
        return toLatin1(out);
    }

    @JavascriptInterface
    public void setSampleRate(int rate) {
        synchronized (GbaCore.class) { GbaCore.setSampleRate(rate); }
    }

    @JavascriptInterface
    public void setVolume(float volume) {
        synchronized (GbaCore.class) { GbaCore.setVolume(volume); }
    }

    @JavascriptInterface
    public void setPsgSlow(double factor) {
        synchronized (GbaCore.class) { GbaCore.setPsgSlow(factor); }
    }

    @JavascriptInterface
    public void setAudioChannelGain(int ch, float gain) {
        synchronized (GbaCore.class) { GbaCore.setAudioChannelGain(ch, gain); }
    }

    @JavascriptInterface
    public void setClockHours(int hours) {
        synchronized (GbaCore.class) { GbaCore.setClockHours(hours); }
    }

    @JavascriptInterface
    public void setOpposingDirections(boolean on) {
        synchronized (GbaCore.class) { GbaCore.setOpposingDirections(on); }
    }

    @JavascriptInterface
    public String saveState(int slot) {
        synchronized (GbaCore.class) { return toLatin1(GbaCore.saveState(slot)); }
    }

    @JavascriptInterface
    public boolean loadState(String blob, int slot) {
        byte[] data = fromLatin1(blob);
        synchronized (GbaCore.class) { return GbaCore.loadState(data, slot); }
    }

    @JavascriptInterface
    public boolean setCheats(String blob) {
        byte[] data = fromLatin1(blob);
        synchronized (GbaCore.class) { return GbaCore.setCheats(data); }
    }

    // ---- netplay ----

    @JavascriptInterface
    public boolean netplayStart(String wsUrl, String base64Rom, int maxPlayers, double wantedLatencyMs, String name, boolean original) {
        synchronized (GbaCore.class) { return GbaCore.netplayStart(wsUrl, base64Rom, maxPlayers, wantedLatencyMs, name, original); }
    }

    @JavascriptInterface
    public int netplayStateHash() {
        synchronized (GbaCore.class) { return GbaCore.netplayStateHash(); }
    }

    @JavascriptInterface
    public void netplayStop() {
        synchronized (GbaCore.class) { GbaCore.netplayStop(); }
    }

    @JavascriptInterface
    public void netplayReplug() {
        synchronized (GbaCore.class) { GbaCore.netplayReplug(); }
    }

    @JavascriptInterface
    public String netplaySaveState() {
        synchronized (GbaCore.class) { return toLatin1(GbaCore.netplaySaveState()); }
    }

    @JavascriptInterface
    public boolean netplayLoadState(String blob) {
        byte[] data = fromLatin1(blob);
        synchronized (GbaCore.class) { return GbaCore.netplayLoadState(data); }
    }

    // ---- link cable over the network: the core drives it, the page carries the bytes ----

    @JavascriptInterface
    public boolean netcablePlug(int port, int media) {
        synchronized (GbaCore.class) { return GbaCore.netcablePlug(port, media); }
    }

    @JavascriptInterface
    public boolean netcablePush(String blob) {
        byte[] data = fromLatin1(blob);
        synchronized (GbaCore.class) { return GbaCore.netcablePush(data); }
    }

    @JavascriptInterface
    public void netcableConfirm() {
        synchronized (GbaCore.class) { GbaCore.netcableConfirm(); }
    }

    @JavascriptInterface
    public String netcableTake() {
        synchronized (GbaCore.class) { return toLatin1(GbaCore.netcableTake()); }
    }

    @JavascriptInterface
    public int netcableStatus() {
        synchronized (GbaCore.class) { return GbaCore.netcableStatus(); }
    }

    @JavascriptInterface
    public int api() {
        return API;
    }
}
