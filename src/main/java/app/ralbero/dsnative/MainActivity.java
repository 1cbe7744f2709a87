/*
 * Hosts a web game page in a full-screen WebView and, when enabled, runs a native emulator core on
 * its own high-priority thread that the page drives through JavaScript interfaces. Page calls on
 * Sync or SyncAhead hand frame work to that thread through a single-slot job reference, and every
 * Core call is serialized on the Core class lock. Pictures go back to the page as ArrayBuffer web
 * messages drawn from a small pool of spare buffers, while large inputs stream in as ArrayBuffer
 * messages counted under bulkLock between bulkBegin and bulkEnd. The activity also blocks listed
 * ad hosts, sends off-site links to other apps, runs sign-in in the browser with a PKCE exchange,
 * and reports and recovers from renderer deaths and from runs that ended while in front.
 */
package app.ralbero.dsnative;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.PerformanceHintManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String TAG = "dsnative";

  private FrameLayout root;
  private WebView web, pop;
  /**
   * Set by the first renderer death, so the same callback from any other WebView is ignored
   * afterwards.
   */
  private boolean gone;
  /**
   * True between onResume and onPause. It decides whether a parked sign-in may finish now, and
   * whether a renderer death relaunches at once or waits for the next resume.
   */
  private boolean resumed;
  /**
   * Elapsed-realtime ms when a kind-0 bulk transfer began. It is written from the JavaScript
   * bridge thread and read in rendererGone, hence volatile.
   */
  private volatile long romLoadedAt;
  /**
   * Counters for the five-second frame log; runFrame resets them all together after each log line.
   */
  private long resumedAt, pausedAt, frames, nativeNs, waitNs, collected;
  private long lastLog = System.nanoTime();
  private boolean pics = true; // ship pictures to the page unless the intent turns it off
  /**
   * Value returned to the page by Sync.api(), taken from the intent's api extra.
   */
  private int api = 1;
  /**
   * Set when the renderer died in the background, so that onResume restarts the process instead of
   * resuming.
   */
  private boolean reopen;
  /**
   * The page's fullscreen view and, below it, the callback that must be told when that view goes
   * away.
   */
  private View full;
  private WebChromeClient.CustomViewCallback fullDone;
  /**
   * Pending file-chooser callback, answered once in onActivityResult.
   */
  private ValueCallback<Uri[]> picked;
  /**
   * Base URL. Its scheme and authority define the same-site checks, the origin allowed to send
   * messages, and where reports go.
   */
  private Uri site;
  private Updater updater;
  private SharedPreferences prefs;
  /**
   * 256 by 192 pixels at 4 bytes each is 196608 bytes per screen, doubled for two screens: 393216
   * bytes per buffer.
   */
  private static final int PIC = 256*192*4*2; // both screens
  /**
   * Pool of picture buffers, filled with four by the instance initializer. The core thread takes
   * one and the UI thread returns it after posting, so at most four pictures are in flight; a
   * frame that finds the pool empty goes without a picture.
   */
  private final java.util.concurrent.ArrayBlockingQueue<byte[]> spare =
      new java.util.concurrent.ArrayBlockingQueue<>(4);
  private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * bulkGot counts the bytes received so far in the current bulk transfer and bulkWant holds the
   * size announced by bulkBegin. Both are guarded by bulkLock, which bulkEnd waits on.
   */
  private final Object bulkLock = new Object();
  private int bulkGot, bulkWant;
  /**
   * Reply proxy of the page that registered for pictures. It is volatile because the message
   * listener writes it and the core thread reads it.
   */
  private volatile JavaScriptReplyProxy page;

  /** Runs one core frame and, when a page is listening, hands it a copy
   *  of the picture from the spare buffers. */
  private byte[] runFrame(int keys, int tx, int ty, int adsDelay, int spee, byte[] micPcm) {
    // t0 times only the native call, so nativeNs and the core average leave out the time spent
    // posting pictures.
    long t0 = System.nanoTime();
    byte[] r;
    byte[] pic = null;
    // All Core calls share the Core class lock, so a frame never overlaps a bridge call such as
    // ops or stateSave.
    synchronized (Core.class) {
      r = Core.frame(keys, tx, ty, adsDelay, spee, micPcm);
      long d = System.nanoTime() - t0;
      nativeNs += d;
      // Exponential average weighted one eighth. From a 16 ms average, a 24 ms frame adds
      // (24-16)/8 = 1 ms, giving 17 ms. The core thread reads this value to choose how long to
      // spin.
      coreEmaNs += (d - coreEmaNs) / 8;
      // A picture is taken only when keys is nonzero, a page is registered and pictures are on.
      // poll returns null when all four buffers are out, and then the frame skips its picture.
      if (keys != 0 && page != null && pics) pic = spare.poll();
      // The picture is filled inside the lock so it matches the frame that just ran.
      if (pic != null) Core.picture(pic);
    }
    if (pic != null) {
      final byte[] body = pic;
      // The buffer goes back to the pool on the UI thread whether or not a page is still
      // registered when the post runs.
      ui.post(() -> { JavaScriptReplyProxy p = page; if (p != null) p.postMessage(body); spare.offer(body); });
    }
    ++frames;
    // Every five seconds this logs the average core time per frame and the average wait per
    // collected run-ahead frame, then resets every counter. waitNs and collected are added by
    // SyncAhead.collect.
    if (System.nanoTime() - lastLog > 5_000_000_000L) {
      Log.i(TAG, String.format(
          "frames %d: core %.2f ms, run ahead %d (page waited %.2f ms each), reply %d B",
          frames, nativeNs / 1e6 / frames, collected,
          collected > 0 ? waitNs / 1e6 / collected : 0, r.length));
      collected = waitNs = nativeNs = frames = 0;
      lastLog = System.nanoTime();
    }
    return r;
  }

  /**
   * Frame queued by SyncAhead.start and awaited by the next collect.
   */
  private volatile FutureTask<byte[]> next;
  /**
   * job holds at most one pending task for the core thread; jobLock only carries the wake-up
   * notification.
   */
  private final AtomicReference<FutureTask<byte[]>> job = new AtomicReference<>();
  private final Object jobLock = new Object();
  /**
   * Average native frame time in ns, written by runFrame under the Core lock and read by the core
   * thread when it picks a spin budget.
   */
  private volatile long coreEmaNs;

  /** Starts a frame on the core thread and collects it on the next call. */
  public class SyncAhead extends Sync {
    /**
     * The mic string is decoded on the calling bridge thread, then the frame is queued. start and
     * collect are meant to alternate, so next holds one frame at a time.
     */
    @JavascriptInterface public void start(int keys, int tx, int ty, int adsDelay, int spee, String mic) {
      final byte[] micPcm = raw(mic);
      next = onCore(() -> runFrame(keys, tx, ty, adsDelay, spee, micPcm));
    }
    @JavascriptInterface public String collect() throws Exception {
      long w0 = System.nanoTime();
      // Blocks until the core thread has run the frame queued by the previous start. The time
      // spent here is what the log reports as the page's wait.
      final byte[] r = next.get();
      next = null;
      waitNs += System.nanoTime() - w0; ++collected;
      return toText(r);
    }
  }

  /** Hands work to the core thread; a job it hasn't taken yet is replaced. */
  private FutureTask<byte[]> onCore(Callable<byte[]> work) {
    FutureTask<byte[]> t = new FutureTask<>(work);
    job.set(t);
    // The notify under jobLock pairs with the core thread's wait loop, which rechecks job under
    // the same lock, so a task set just before the thread parks is not missed.
    synchronized (jobLock) { jobLock.notify(); }
    return t;
  }

  private Thread core;

  private void startCore() {
    // The ROM directory is set under the Core lock before the core thread starts.
    synchronized (Core.class) { Core.setRomDir(getCacheDir().getPath()); }
    core = new Thread(() -> {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
      // CPU pinning happens only when the pin extra gave a CPU index; the result of Core.pin is
      // only logged.
      if (pinCpu >= 0) Log.i(TAG, "pin to cpu " + pinCpu + ": " + Core.pin(pinCpu));
      // The hint session is created on this thread because hintSession registers the calling
      // thread's id.
      Object session = hints ? hintSession() : null;
      // ema tracks the interval between job starts, seeded at 16.7 ms, one 60 Hz frame. lastTarget
      // is the last work duration sent to the hint session.
      long ema = 16_700_000, prevStart = 0, lastTarget = 0;
      for (;;) {
        // getAndSet takes the task and empties the slot in one step, so each task is handed out
        // once.
        FutureTask<byte[]> g = job.getAndSet(null);
        if (g == null) {
          // Poll for a while before parking: longer when the core runs
          // slow, shorter when frames come fast, not at all otherwise.
          long budget = spinMs >= 0 ? spinMs * 1_000_000L
              : coreEmaNs > 8_000_000 ? 20_000_000
              : ema < 12_000_000 ? 10_000_000 : 0;
          // Budget examples: spin=3 gives 3,000,000 ns. With no spin extra, a 9 ms core average
          // gives 20 ms, a 5 ms core at 11 ms intervals gives 10 ms, and a 5 ms core at 16.7 ms
          // intervals gives none, so the thread parks at once.
          for (long until = System.nanoTime() + budget;
               g == null && System.nanoTime() < until; )
            g = job.getAndSet(null);
          // Parking rechecks the slot under jobLock before each wait, so a notify sent between the
          // spin and the wait is not lost. An interrupt from onDestroy ends the thread here.
          if (g == null) synchronized (jobLock) {
            while ((g = job.getAndSet(null)) == null) {
              try { jobLock.wait(); } catch (InterruptedException e) { return; }
            }
          }
        }
        long s = System.nanoTime();
        // Intervals are capped at 100 ms so a long pause cannot drag the average too far. From
        // 16.7 ms, a capped 100 ms gap adds (100-16.7)/8 ≈ 10.4 ms, giving about 27.1 ms.
        if (prevStart != 0) ema += (Math.min(s - prevStart, 100_000_000) - ema) / 8;
        // run() executes the frame and completes the FutureTask, which releases the page thread
        // waiting in get.
        g.run();
        if (session != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          PerformanceHintManager.Session h = (PerformanceHintManager.Session) session;
          // Target half the measured frame interval, kept within 1-8 ms.
          long d = Math.max(1_000_000, Math.min(ema / 2, 8_000_000));
          // The target is resent only when it moves by more than an eighth. From 8 ms, a new 7.2
          // ms is 0.8 ms away, under the 1 ms limit, and is skipped; 6.9 ms is sent. On the first
          // pass lastTarget is 0, so any value is sent.
          if (Math.abs(d - lastTarget) > lastTarget / 8) { h.updateTargetWorkDuration(d); lastTarget = d; }
          // The reported duration is clamped to at least 1 ns.
          h.reportActualWorkDuration(Math.max(System.nanoTime() - s, 1));
        }
        prevStart = s;
      }
    }, "DsCore");
    core.start();
  }

  /** A performance hint session for the calling thread, or null where
   *  the platform has none. */
  private Object hintSession() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
    try {
      PerformanceHintManager hm = getSystemService(PerformanceHintManager.class);
      // The session starts with an 8 ms target. A missing service or any exception yields null,
      // and the core thread then runs without hints.
      Object s = hm == null ? null : hm.createHintSession(new int[]{android.os.Process.myTid()}, 8_000_000);
      Log.i(TAG, "performance hints: " + (s != null));
      return s;
    } catch (Throwable t) {
      Log.w(TAG, "no performance hints: " + t);
      return null;
    }
  }

  /** Diagnostic: every ten seconds, logs the UI thread's most frequent
   *  top stack frames. */
  private void sampleUiThread() {
    final Thread ui = Looper.getMainLooper().getThread();
    new Thread(() -> {
      java.util.HashMap<String, Integer> hits = new java.util.HashMap<>();
      long nextReport = System.currentTimeMillis() + 10_000, n = 0;
      for (;;) {
        // The UI thread's stack is sampled about every 2 ms. Each sample is keyed by its top six
        // frames.
        StackTraceElement[] st = ui.getStackTrace();
        StringBuilder k = new StringBuilder();
        for (int i = 0; i < Math.min(6, st.length); ++i)
          k.append(st[i].getClassName().replaceAll("[^.]*[.]", ""))
           .append('.').append(st[i].getMethodName()).append(i < 5 ? " < " : "");
        hits.merge(k.toString(), 1, Integer::sum);
        ++n;
        if (System.currentTimeMillis() > nextReport) {
          nextReport = System.currentTimeMillis() + 10_000;
          // Percentages are shares of all samples in the ten-second window. The six most frequent
          // keys are logged, then the window starts over.
          final double norm = n;
          hits.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(6)
              .forEach(e -> Log.i(TAG, String.format("ui %4.1f%% %s", e.getValue() * 100 / norm, e.getKey())));
          hits.clear();
          n = 0;
        }
        try { Thread.sleep(2); } catch (InterruptedException e) { return; }
      }
    }, "UiSampler").start();
  }

  /**
   * Hosts whose requests are blocked; isAd matches each name exactly or as a dot-separated suffix.
   */
  private static final String[] ADS = { // host and subdomains
      "googlesyndication.com", "doubleclick.net", "googleadservices.com",
      "adservice.google.com", "adtrafficquality.google",
      "amazon-adsystem.com", "adnxs.com", "pubmatic.com", "rubiconproject.com",
      "criteo.com", "taboola.com", "outbrain.com", "media.net",
      "ezoic.net", "mediavine.com", "adthrive.com", "freestar.io",
      "nitropay.com", "playwire.com", "venatus.com", "venatusmedia.com",
      "adinplay.com", "snigelweb.com", "carbonads.com", "buysellads.com",
      "propellerads.com", "adsterra.com"
  };

  /**
   * Used for the seconds-of-uptime figure in renderer-death reports.
   */
  private final long createdAt = SystemClock.elapsedRealtime();

  /**
   * Returning null from shouldInterceptRequest lets the WebView load the request itself.
   */
  private static final WebResourceResponse NONE = null;

  /** Bytes travel through JavaScript strings one char per byte. */
  private static String toText(byte[] b) { return b == null ? "" : new String(b, java.nio.charset.StandardCharsets.ISO_8859_1); }
  /**
   * Null and empty strings both map to null, so ops returns early and a frame gets a null mic
   * buffer.
   */
  private static byte[] raw(String s) { return s == null || s.isEmpty() ? null : s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1); }

  /**
   * Bridge object added to the page as RalbeRoDs. Its methods run on the WebView's JavaScript
   * bridge thread, not the UI thread, so every Core call takes the Core class lock.
   */
  public class Sync {
    @JavascriptInterface public int init() {
      synchronized (Core.class) {
        // eramAt is static, so Core.init runs once per process even when the activity is
        // recreated; later calls just return the stored address.
        if (eramAt < 0) {
          eramAt = Core.init();
          if (!jit) Core.emuSetOpt(1, 0); // jit off
        }
        Log.i(TAG, "ERAM at 0x" + Integer.toHexString(eramAt));
        return eramAt;
      }
    }
    @JavascriptInterface public int api() { return api; }
    /** One frame, blocking, run on the core thread. */
    @JavascriptInterface public String frame(int keys, int tx, int ty, int adsDelay, int spee, String mic) throws Exception {
      final byte[] micPcm = raw(mic);
      // Blocks the page until the core thread has finished this frame, then returns the reply as
      // one char per byte.
      return toText(onCore(() -> runFrame(keys, tx, ty, adsDelay, spee, micPcm)).get());
    }
    @JavascriptInterface public void ops(String s) {
      byte[] b = raw(s);
      if (b == null) return;
      synchronized (Core.class) { Core.ops(b); }
    }

    /** Resets the bulk counters before the page streams a buffer in. */
    @JavascriptInterface public boolean bulkBegin(int kind, int bytes) {
      // The counters are reset before Core.bulkBegin, so pieces arriving afterwards count toward
      // this transfer.
      synchronized (bulkLock) { bulkGot = 0; bulkWant = bytes; }
      // Kind 0 stamps romLoadedAt, which renderer reports give as seconds since ROM.
      if (kind == 0) romLoadedAt = SystemClock.elapsedRealtime();
      synchronized (Core.class) { return Core.bulkBegin(bytes, kind); }
    }
    @JavascriptInterface public boolean bulkEnd(int bytes) throws InterruptedException {
      // Waits in one-second slices, up to 60 s in total, for the listener to count the bytes. Each
      // notifyAll wakes it to recheck. It returns false on timeout or when the count ends up
      // different from bytes.
      long deadline = System.currentTimeMillis() + 60_000;
      synchronized (bulkLock) {
        while (bulkGot < bytes && System.currentTimeMillis() < deadline) bulkLock.wait(1000);
        if (bulkGot != bytes) Log.e(TAG, "bulk: got " + bulkGot + " of " + bytes);
        return bulkGot == bytes;
      }
    }
    @JavascriptInterface public String savGet() {
      synchronized (Core.class) { return toText(Core.savGet()); }
    }
    @JavascriptInterface public String stateSave() {
      synchronized (Core.class) { return toText(Core.stateSave()); }
    }

    /**
     * Thin pass-throughs, each under the Core lock so none can run in the middle of a frame.
     */
    @JavascriptInterface public int setCheats(String s) { synchronized (Core.class) { return Core.setCheats(s); } }
    @JavascriptInterface public int loadROM(int size) { synchronized (Core.class) { return Core.loadROM(size); } }
    @JavascriptInterface public int savGetSize() { synchronized (Core.class) { return Core.savGetSize(); } }
    @JavascriptInterface public int savUpdateChangeFlag() {
      synchronized (Core.class) { return Core.savUpdateChangeFlag(); }
    }
    @JavascriptInterface public void setSampleRate(int r) { synchronized (Core.class) { Core.setSampleRate(r); } }
    @JavascriptInterface public int emuSetOpt(int type, int v) { synchronized (Core.class) { return Core.emuSetOpt(type, v); } }
    @JavascriptInterface public int stateLoad() { synchronized (Core.class) { return Core.stateLoad(); } }
    @JavascriptInterface public int arm9CallPending() { synchronized (Core.class) { return Core.arm9CallPending(); } }
    @JavascriptInterface public int arm9CallResult() { synchronized (Core.class) { return Core.arm9CallResult(); } }
    @JavascriptInterface public void setSpuPitch(double p) { synchronized (Core.class) { Core.setSpuPitch(p); } }
    @JavascriptInterface public void setEdgeSmoothing(int topOn, int topStrength) { synchronized (Core.class) { Core.setEdgeSmoothing(topOn, topStrength); } }
    @JavascriptInterface public void setClockHours(int h) { synchronized (Core.class) { Core.setClockHours(h); } }
  }
  { for (int i = 0; i < 4; i++) spare.add(new byte[PIC]); }

  @Override protected void onPause() {
    resumed = false;
    pausedAt = SystemClock.elapsedRealtime();
    // live=false is committed synchronously, so a process that dies right after a pause is not
    // taken for a crash in front at the next launch.
    prefs.edit().putBoolean("live", false).commit();
    super.onPause();
  }

  @Override protected void onDestroy() {
    // The interrupt only takes effect while the core thread is parked in jobLock.wait; the loop
    // ends there.
    if (core != null) core.interrupt(); // the core thread ends at its next wait for a job
    super.onDestroy();
  }

  /**
   * Static, so both survive activity recreation: eramAt limits Core.init to once per process, and
   * the core thread reads pinCpu when it starts.
   */
  private static int eramAt = -1, pinCpu = -1;
  private int spinMs = -1;

  private boolean hints = true, jit = true;

  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // A new intent may carry updater status, a sign-in redirect, or both; each is handled as in
    // onCreate.
    if (Updater.STATUS.equals(i.getAction()) && updater != null) updater.status(i);
    signedIn(i);
  }

  @Override protected void onResume() {
    super.onResume();
    // The renderer died while the app was in the background, so the process restarts and
    // relaunches instead of resuming.
    if (reopen) { reopen = false; restart(null, true); return; }
    resumed = true;
    resumedAt = SystemClock.elapsedRealtime();
    // Marked live while in front; onCreate treats a leftover true as a run that ended without
    // onPause.
    prefs.edit().putBoolean("live", true).commit();
    // A code parked by signedIn is redeemed only now that the activity is in front.
    finishSignIn();
  }

  /** Trade URL and return path of a sign-in, parked until the activity
   *  is in front. */
  private volatile String[] signedCode;
  private void finishSignIn() {
    final String[] f = signedCode;
    if (f == null || !resumed) return;
    // Cleared before redeeming, so a later resume cannot trade the same code again.
    signedCode = null;
    final java.util.concurrent.CompletableFuture<Boolean> done = new java.util.concurrent.CompletableFuture<>();
    redeem(f[0], done);
    done.thenAccept(ok -> ui.post(() -> {
      if (!ok) Toast.makeText(this, "That didn't work. Try again from RalbeRo.", Toast.LENGTH_LONG).show();
      // Back to where the sign-in started, same origin only.
      else if (f[1] != null && f[1].startsWith("/") && !f[1].startsWith("//")) web.loadUrl(origin() + f[1]);
    }));
  }

  /** Trades the code in a hidden WebView so the session lands in the
   *  WebView's cookies; completes with whether it worked. */
  private void redeem(String trade, java.util.concurrent.CompletableFuture<Boolean> done) {
    WebView probe = new WebView(this);
    probe.getSettings().setJavaScriptEnabled(true);
    probe.getSettings().setDomStorageEnabled(true);
    // failed is a one-element array so the callbacks can set it. Any HTTP or network error on the
    // main frame marks the trade as refused.
    boolean[] failed = { false };
    probe.setWebViewClient(new WebViewClient() {
      @Override public void onReceivedHttpError(WebView w, WebResourceRequest r, WebResourceResponse er) {
        if (r.isForMainFrame()) { failed[0] = true; Log.w(TAG, "sign-in: /auth/app " + er.getStatusCode()); }
      }
      @Override public void onReceivedError(WebView w, WebResourceRequest r, WebResourceError er) {
        if (r.isForMainFrame()) { failed[0] = true; Log.w(TAG, "sign-in: /auth/app " + er.getDescription()); }
      }
      @Override public void onPageFinished(WebView w, String url) {
        // onPageFinished can fire more than once, and the 50 s timeout may already have completed
        // done; only the first completion acts.
        if (done.isDone()) return;
        // Flushing writes the session cookies out before the main page navigates.
        CookieManager.getInstance().flush();
        ui.postDelayed(() -> { root.removeView(probe); probe.destroy(); }, 3000);
        Log.i(TAG, "sign-in: " + (failed[0] ? "refused" : "signed in"));
        done.complete(!failed[0]);
      }
      @Override public boolean onRenderProcessGone(WebView w, RenderProcessGoneDetail d) {
        return rendererGone(d);
      }
    });
    probe.setVisibility(View.INVISIBLE);
    // Attached as an invisible 1 by 1 view inside the layout.
    root.addView(probe, new FrameLayout.LayoutParams(1, 1));
    probe.loadUrl(trade);
    // Timeout: complete(false) returns true only if nothing completed first, and only then is the
    // probe torn down here.
    ui.postDelayed(() -> { if (done.complete(false)) { root.removeView(probe); probe.destroy(); } }, 50_000);
  }

  /**
   * Scheme and authority joined by ://, dropping path, query and fragment.
   */
  private String origin(){return site.getScheme()+"://"+site.getAuthority();}

  /**
   * Compares only authority and scheme. Any path on the site counts as same-site; another port, or
   * http against https, does not.
   */
  private boolean sameSite(Uri u){return Objects.equals(u.getAuthority(),site.getAuthority())&&Objects.equals(u.getScheme(),site.getScheme());}
  /**
   * Only the two sign-in paths on the site itself go to the browser sign-in.
   */
  private boolean isLogin(Uri u){return sameSite(u)&&("/auth/login".equals(u.getPath())||"/auth/patreon".equals(u.getPath()));}

  private void outside(Uri u) {
    // Hands the URL to whatever app handles it. When none does, the failure is only logged.
    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
    catch (Exception e) { Log.w(TAG, "no app for " + u); }
  }

  private WebChromeClient chrome() {
    return new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // Only one chooser callback is kept; onActivityResult answers it with the result of
        // request 1.
        picked = cb;
        try { startActivityForResult(p.createIntent(), 1); return true; }
        catch (Exception e) { picked = null; return false; }
      }
      @Override public void onShowCustomView(View v, CustomViewCallback cb) { showFull(v, cb); }
      @Override public void onHideCustomView() { hideFull(); }

      @Override public boolean onCreateWindow(WebView w, boolean dialog, boolean user, Message m) {
        // Every window the page opens gets a fresh WebView, and its first URL decides what happens
        // to it.
        final WebView p = new WebView(MainActivity.this);
        p.getSettings().setJavaScriptEnabled(true);
        p.getSettings().setDomStorageEnabled(true);
        boolean[] decided = { false };
        p.setWebViewClient(new WebViewClient() {
          /** First URL the popup sees: decide and never look again. */
          private boolean first(Uri u) {
            // Login URLs go to the browser sign-in, same-site URLs keep the popup and show it over
            // the page, and anything else leaves for another app. In the two leaving cases the
            // popup is destroyed on a later UI turn and the load is cancelled.
            if (decided[0]) return false;
            decided[0] = true;
            if (isLogin(u)) signInOutside(u);
            else if (sameSite(u)) { showPop(p); return false; }
            else outside(u);
            ui.post(p::destroy);
            return true;
          }
          @Override public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
            return first(r.getUrl());
          }
          @Override public void onPageStarted(WebView w, String url, Bitmap b) {
            // onPageStarted applies the same decision to a first URL that shouldOverrideUrlLoading
            // did not see, and stops the load when that decision says to leave.
            if (!decided[0] && first(Uri.parse(url))) w.stopLoading();
          }
          @Override public WebResourceResponse shouldInterceptRequest(WebView w, WebResourceRequest r) {
            return isAd(r.getUrl()) ? blocked() : NONE;
          }
          @Override public boolean onRenderProcessGone(WebView w, RenderProcessGoneDetail d) {
            return rendererGone(d);
          }
        });
        p.setWebChromeClient(new WebChromeClient() {
          /** The page's own window.close(). */
          @Override public void onCloseWindow(WebView w) { closePop(); }
        });
        ((WebView.WebViewTransport) m.obj).setWebView(p);
        // Sending the transport message with the new WebView attached completes window creation.
        m.sendToTarget();
        return true;
      }
    };
  }

  /**
   * Only one popup at a time: any previous one is destroyed before the new one is added full size.
   */
  private void showPop(WebView p) { closePop(); pop = p; root.addView(p, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); }
  private void closePop() {
    WebView p = pop; if (p == null) return;
    pop = null; root.removeView(p); p.destroy();
  }

  /** Fullscreen video from the page; only one at a time. */
  private void showFull(View v, WebChromeClient.CustomViewCallback cb) {
    // A second fullscreen request is refused by telling its callback the view is hidden.
    if (full != null) { cb.onCustomViewHidden(); return; }
    full = v; fullDone = cb;
    root.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    applyBars();
  }
  private void hideFull() {
    if (full == null) return;
    root.removeView(full); full = null; fullDone = null;
    applyBars();
  }
  /** System bars show only when nothing is fullscreen and the screen
   *  isn't landscape. */
  private void applyBars() {
    bars(full == null && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
  }
  @Override public void onConfigurationChanged(Configuration c) {
    super.onConfigurationChanged(c);
    applyBars();
  }
  private void bars(boolean showing) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // API 30 and later use the insets controller; older versions fall back to the sticky
      // immersive visibility flags.
      WindowInsetsController c = getWindow().getInsetsController();
      if (c == null) return;
      if (showing) c.show(WindowInsets.Type.systemBars());
      else {
        // A swipe shows the bars for a moment
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsets.Type.systemBars());
      }
    } else getWindow().getDecorView().setSystemUiVisibility(showing ? 0
        : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }
  /** The bars are applied again whenever focus comes back. */
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) applyBars();
  }

  private Thread report(String kind, String room){return report(kind,room,"");}

  /** Posts an event to the site's /client-error on its own thread;
   *  `more` is appended to the JSON object as is. */
  private Thread report(String kind, String room, String more){
    // The JSON is assembled by hand. kind goes in unescaped, while room, app version and device
    // are quoted. more must be empty or begin with a comma followed by whole members, as in
    // rendererGone. Example: kind app-crash, room /r/1 and no more gives
    // {"kind":"app-crash","room":"/r/1","native":true,...}.
    final String json = "{\"kind\":\"" + kind + "\",\"room\":" + JSONObject.quote(room == null ? "" : room)
        + more + ",\"native\":true,\"app\":" + JSONObject.quote(versionName()) + ",\"device\":"
        + JSONObject.quote(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE) + "}";
    Thread t = new Thread(() -> {
      try {
        // The Origin header is the site's own origin; the response code is read only to be logged.
        HttpURLConnection conn = (HttpURLConnection) new URL(origin() + "/client-error").openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Origin", origin());
        conn.setDoOutput(true);
        conn.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Log.i(TAG, "report " + kind + ": " + conn.getResponseCode());
        conn.disconnect();
      } catch (Exception e) { Log.w(TAG, "report: " + e); }
    }, "Report");
    t.start();
    // The started thread is returned so rendererGone can wait for the report before the process
    // ends.
    return t;
  }

  /** The page's renderer died: report it, drop every WebView, then
   *  relaunch or ask the user to. Only the first death is handled. */
  private boolean rendererGone(RenderProcessGoneDetail d) {
    if (gone) return true;
    gone = true;
    // prevGone is the time of the previous death, possibly from an earlier process; it is replaced
    // by now below.
    long prevGone = prefs.getLong("goneAt", 0), now = System.currentTimeMillis();
    long up = SystemClock.elapsedRealtime();
    // live=false and the death time are committed synchronously because the process ends soon
    // after.
    prefs.edit().putBoolean("live", false).putLong("goneAt", now).commit();
    android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
    android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    Log.w(TAG, "renderer gone: crashed " + d.didCrash() + ", priority " + d.rendererPriorityAtExit()
        + ", in front " + resumed);
    // Durations are whole seconds, or -1 when they don't apply. Memory figures are in MiB: byte
    // counts shifted by 20, and getPss, which is in KiB, shifted by 10.
    Thread t = report("app-renderer-gone", prefs.getString("room", ""),
        ",\"didCrash\":" + d.didCrash() + ",\"priority\":" + d.rendererPriorityAtExit()
        + ",\"inFront\":" + resumed
        + ",\"secsInFront\":" + (resumed ? (up - resumedAt) / 1000 : -1)
        + ",\"secsBehind\":" + (resumed ? -1 : (up - pausedAt) / 1000)
        + ",\"secsUp\":" + (up - createdAt) / 1000
        + ",\"secsSinceRom\":" + (romLoadedAt > 0 ? (up - romLoadedAt) / 1000 : -1)
        + ",\"memMb\":" + (mi.totalMem >> 20) + ",\"freeMb\":" + (mi.availMem >> 20)
        + ",\"lowMb\":" + (mi.threshold >> 20) + ",\"lowMemory\":" + mi.lowMemory
        + ",\"appMb\":" + (android.os.Debug.getPss() >> 10));
    // pop is cleared without closePop because the loop below destroys every WebView child,
    // including the popup and any sign-in probe.
    pop = null;
    // Iterating backwards keeps the remaining indices valid while children are removed.
    for (int i = root.getChildCount() - 1; i >= 0; --i) if (root.getChildAt(i) instanceof WebView) {
      WebView w0 = (WebView) root.getChildAt(i);
      root.removeViewAt(i);
      w0.destroy();
    }
    // In the background the restart is left to onResume.
    if (!resumed) { reopen = true; return true; } // relaunch at resume
    // Relaunch by itself only if the last death was over a minute ago.
    boolean again = now - prevGone > 60_000;
    Toast.makeText(this, "The game's page closed"
        + (d.didCrash() ? "" : " (the phone ran short of memory)")
        +  (again ? ". RalbeRo is starting again." : ". Please reopen RalbeRo."),
        Toast.LENGTH_LONG).show();
    restart(t, again);
    return true;
  }

  /** Waits up to four seconds for the report, then ends the process,
   *  launching the app again first if asked to. */
  private void restart(Thread out, boolean go) {
    new Thread(() -> {
      // join waits at most 4 s; a report still running then is abandoned when the process exits.
      if (out != null) try { out.join(4000); } catch (InterruptedException ignored) {}
      ui.post(() -> {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With go set, the launch intent opens in a fresh, cleared task before this task is
        // removed and the process exits. With go false, the app just closes.
        if (go && launch != null) startActivity(launch.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finishAndRemoveTask();
        Runtime.getRuntime().exit(0);
      });
    }, "Gone").start();
  }

  private String versionName() {
    try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
    catch (Exception e) { return "?"; }
  }

  @Override protected void onActivityResult(int code, int res, Intent data) {
    // parseResult turns the chooser's result code and data into the URI array. The callback is
    // cleared afterwards either way.
    if (picked != null) picked.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
    picked = null;
  }

  /** Back unwinds whatever is on screen, one layer at a time, and only
   *  at the bottom lets the OS have it. */
  @Override public void onBackPressed() {
    // Fullscreen video is hidden first, unless a popup is open. The callback is saved before
    // hideFull clears fullDone.
    if (full != null && pop == null) { WebChromeClient.CustomViewCallback cb = fullDone; hideFull(); cb.onCustomViewHidden(); return; }
    if (pop != null) { if (pop.canGoBack()) pop.goBack(); else closePop(); return; }
    if (web.canGoBack()) { web.goBack(); return; }
    super.onBackPressed();
  }

  private static boolean isAd(Uri u) {
    String h = u.getHost();
    if (h == null) return false;
    // The suffix match needs a dot before the name, so ads.x.net matches x.net but notx.net does
    // not.
    for (String a : ADS) if (h.equals(a) || h.endsWith("." + a)) return true;
    return false;
  }

  /** An empty 204 for blocked requests. */
  private static WebResourceResponse blocked() {
    return new WebResourceResponse("text/plain", "utf-8", 204, "No Content",
        java.util.Collections.<String, String>emptyMap(),
        new ByteArrayInputStream(new byte[0]));
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    prefs = getSharedPreferences("app", MODE_PRIVATE);
    final Intent in = getIntent();
    // Debug builds always allow WebView inspection; release builds allow it only with the debug
    // extra.
    final boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    WebView.setWebContentsDebuggingEnabled(debug || in.getBooleanExtra("debug", false));
    // Debug builds may point at another site.
    site = Uri.parse((debug ? in.getStringExtra("url") : null) != null
        ? in.getStringExtra("url") : "https://game.example/");
    updater = new Updater(this, site, prefs);
    // A status intent goes to the updater; any other launch starts it.
    if (Updater.STATUS.equals(in.getAction())) updater.status(in); else updater.start();
    // A launch through the sign-in redirect parks its code here until onResume.
    signedIn(in);
    // Still marked live from the last run: it ended in front without onPause.
    boolean live = prefs.getBoolean("live", false);
    root = new FrameLayout(this);
    web = new WebView(this);
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    applyBars();
    root.setBackgroundColor(0xFF0E0F13);
    // The root is padded by the system bar, cutout and keyboard insets, so the page stays clear of
    // them. Before API 30 the older system-window insets are used.
    root.setOnApplyWindowInsetsListener((v, wi) -> {
      final Insets m;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) m = wi.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
      else m = null;
      if (m != null) v.setPadding(m.left, m.top, m.right, m.bottom);
      else v.setPadding(wi.getSystemWindowInsetLeft(), wi.getSystemWindowInsetTop(),
          wi.getSystemWindowInsetRight(), wi.getSystemWindowInsetBottom());
      return wi;
    });
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setDatabaseEnabled(true);
    // Media may start playing without a tap.
    web.getSettings().setMediaPlaybackRequiresUserGesture(false);
    // Multiple windows are enabled so that window.open reaches onCreateWindow.
    web.getSettings().setSupportMultipleWindows(true);
    web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    web.setWebChromeClient(chrome());
    // Downloads leave for another app.
    web.setDownloadListener((u, ua, cd, mime, len) -> outside(Uri.parse(u)));
    // version() is exposed on every page, whether or not the native core runs.
    web.addJavascriptInterface(new Object() {
      @JavascriptInterface public String version() { return versionName(); }
    }, "RalbeRoApp");
    // The native core runs unless the native extra turns it off or the last run ended in front; in
    // those cases the page uses its own core.
    boolean native_ = in.getBooleanExtra("native", true) && !live;
    if (live) {
      Log.w(TAG, "the last run ended in front (a crash or a hang): this one on the site's core");
      report("app-crash", prefs.getString("room", ""));
      Toast.makeText(this, "RalbeRo closed unexpectedly last time. Until you restart the app,"
          + " DS games use the slower browser emulator and GBA games need a browser. A report was sent.",
          Toast.LENGTH_LONG).show();
    }
    // Tuning extras. Each one defaults to the normal behaviour when absent.
    pics = in.getBooleanExtra("pics", true);
    api = in.getIntExtra("api", 1);
    pinCpu = in.getIntExtra("pin", -1);
    spinMs = in.getIntExtra("spin", -1);
    hints = in.getBooleanExtra("hint", true);
    jit = in.getBooleanExtra("jit", true);
    // startCore comes after these reads because the core thread reads pinCpu, spinMs and hints
    // when it starts.
    if (native_) startCore();
    if (in.getBooleanExtra("sample", false)) sampleUiThread();
    if (native_) {
      // Pictures and bulk data travel as ArrayBuffer messages, so without both features the bridge
      // and listener are not installed.
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
          || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER))
        Log.e(TAG, "this WebView can't carry the native core (no ArrayBuffer messages):"
            + " the site's wasm core runs");
      else {
        // The ahead extra chooses the run-ahead bridge, which adds start and collect to every Sync
        // method, or the plain blocking one.
        web.addJavascriptInterface(in.getBooleanExtra("ahead", true) ? new SyncAhead() : new Sync(), "RalbeRoDs");
        // Messages only from the site's own origin.
        WebViewCompat.addWebMessageListener(web, "ralberoDs", java.util.Collections.singleton(origin()),
            (view, msg, src, main, reply) -> {
              // Any other message registers the page for pictures.
              if (msg.getType() != WebMessageCompat.TYPE_ARRAY_BUFFER) { MainActivity.this.page = reply; return; }
              // An ArrayBuffer is the next piece of a bulk transfer.
              final byte[] buf = msg.getArrayBuffer();
              final int at;
              // Each piece is written at the count so far, then the count grows by its length.
              // After two 65536-byte pieces, a third is written at offset 131072.
              synchronized (bulkLock) { at = bulkGot; }
              synchronized (Core.class) { Core.bulkPut(buf, at); }
              // notifyAll wakes bulkEnd so it rechecks the total.
              synchronized (bulkLock) { bulkGot += buf.length; bulkLock.notifyAll(); }
            });
        new GbaBridge().register(web, origin());
      }
    }
    web.setWebViewClient(new WebViewClient() {
      // The same routing as for popups, but applied to every navigation of the main page.
      @Override public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
        Uri u = r.getUrl();
        if (isLogin(u)) signInOutside(u);
        else if (sameSite(u)) return false;
        else outside(u);
        return true;
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView w, WebResourceRequest r) {
        return isAd(r.getUrl()) ? blocked() : NONE;
      }
      @Override public void onPageFinished(WebView w, String url) {
        // The page path is stored as the room named in later crash and renderer reports.
        prefs.edit().putString("room", Uri.parse(url).getPath()).apply();
      }
      @Override public boolean onRenderProcessGone(WebView w, RenderProcessGoneDetail d) {
        return rendererGone(d);
      }
    });
    web.loadUrl(site.toString());
  }

  /** Sign-in in the browser with a PKCE pair: the challenge goes out,
   *  the verifier stays in prefs for the code that comes back. */
  private void signInOutside(Uri u) {
    try {
      // 32 random bytes encode to a 43-character URL-safe verifier without padding. The challenge
      // is the SHA-256 of the verifier's ASCII bytes, encoded the same way.
      byte[] v = new byte[32];
      new SecureRandom().nextBytes(v);
      String verifier = Base64.encodeToString(v, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
      String challenge = Base64.encodeToString(
          MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(java.nio.charset.StandardCharsets.US_ASCII)),
          Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
      // The query is rebuilt without return, app and port, so those carry only the values set
      // here. return is kept aside as the path to come back to.
      Uri.Builder b = u.buildUpon().clearQuery();
      for (String k : u.getQueryParameterNames()) if (!k.equals("return") && !k.equals("app") && !k.equals("port"))
        b.appendQueryParameter(k, u.getQueryParameter(k));
      Uri outbound = b.appendQueryParameter("app", challenge)
          .appendQueryParameter("port", getPackageName().endsWith(".dsnative") ? "1" : "0").build();
      // Committed synchronously so the verifier is stored before the browser takes over. The trade
      // path depends on which of the two login paths started the sign-in.
      prefs.edit().putString("signVerifier", verifier)
          .putString("signTrade", "/auth/patreon".equals(u.getPath()) ? "/auth/patreon/app" : "/auth/app")
          .putString("signBack", u.getQueryParameter("return"))
          .commit();
      Log.i(TAG, "sign-in in the browser");

      try {
        // A custom tab is tried first; any failure falls back to a plain view intent.
        CustomTabsIntent tab = new CustomTabsIntent.Builder().setShowTitle(true).build();
        tab.launchUrl(this, outbound);
      } catch (Exception customTab) {
        // No custom tabs: a plain view intent.
        outside(outbound);
      }
    } catch (Exception e) { Log.e(TAG, "sign-in: " + e); }
  }

  /** Code from the sign-in redirect: parked with the verifier until the
   *  activity resumes. */
  private void signedIn(Intent in) {
    Uri d = in.getData();
    // Only data URIs whose host is signin carry a code. Unless there is both a code and a stored
    // verifier, nothing happens.
    String code = d != null && "signin".equals(d.getHost()) ? d.getQueryParameter("code") : null;
    String verifier = prefs.getString("signVerifier", null);
    if (code == null || verifier == null) return;
    // The verifier is removed at once, so each sign-in can be traded only once.
    prefs.edit().remove("signVerifier").commit();
    // The trade URL joins the origin, the stored trade path, the encoded code and the verifier.
    // The verifier is URL-safe base64, so it is appended without encoding.
    signedCode = new String[] { origin() + prefs.getString("signTrade", "/auth/app") + "?code=" + Uri.encode(code)
            + "&verifier=" + verifier,
        prefs.getString("signBack", null) };
  }
}
