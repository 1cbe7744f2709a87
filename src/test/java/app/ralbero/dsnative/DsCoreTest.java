/*
 * Drives the RalbeRoDs jobs the page uses, calling the registered MainActivity.Sync object
 * directly. Bulk data goes in as the page sends it: bulkBegin with a kind and length, 300-byte
 * posts to the "ralberoDs" listener from the site's origin, then bulkEnd. Replies are ISO-8859-1
 * strings whose bytes hold little-endian 32-bit words, read with word. Order matters: init, then a
 * kind-0 stream of the ROM, then loadROM with the same length, before any frame.
 */
package app.ralbero.dsnative;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.WebViewProvider.Page;

/** The page's RalbeRoDs jobs, through the interface and listener that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class DsCoreTest {
    /**
     * Posts from this page carry the site's origin, the only one the listener accepts (another
     * origin is refused below).
     */
    private final Page page = new Page(Run.SITE);
    private ActivityController<MainActivity> app;
    private WebView web;
    /**
     * The same object is cast to MainActivity.SyncAhead when a test uses the start/collect pair.
     */
    private MainActivity.Sync ds;

    private void start(Intent in) {
        if (app != null) app.pause(); // else the next start takes the last run for a crash
        app = Run.start(in);
        web = Run.web(app.get());
        ds = (MainActivity.Sync) shadowOf(web).getJavascriptInterface("RalbeRoDs");
    }

    /** Streams bytes in as the page does: bulkBegin, ArrayBuffer pieces, bulkEnd. */
    private boolean stream(int kind, byte[] b) throws Exception {
        // Kind 0 carries a ROM and kind 1 a saved state; a zero length is refused.
        assertTrue(ds.bulkBegin(kind, b.length));
        Run.send(page, web, "ralberoDs", b);
        // bulkEnd succeeds only when exactly the announced count arrived; 3 bytes posted against 2
        // announced makes it false.
        return ds.bulkEnd(b.length);
    }

    private byte[] loadRom(int n) throws Exception {
        byte[] rom = new byte[n];
        // Seeding with the size makes the ROM bytes the same on every run for a given n.
        new Random(n).nextBytes(rom);
        ds.init();
        assertTrue(stream(0, rom));
        // loadROM must be given the streamed length: 0 on a match, -2 when it differs by even one
        // byte (999 against 1000).
        assertEquals(0, ds.loadROM(n));
        return rom;
    }

    static int word(String reply, int i) {
        // ISO-8859-1 maps each char 0–255 to one byte, so the reply's bytes come back unchanged;
        // word i reads bytes 4i to 4i+3, so word(r, 1) is bytes 4–7.
        return ByteBuffer.wrap(reply.getBytes(ISO_8859_1)).order(ByteOrder.LITTLE_ENDIAN).getInt(4 * i);
    }

    @Test
    public void romStreamedInFromTheSiteOnly() throws Exception {
        start(Run.launcher());
        assertTrue(ds.init() >= 0);
        loadRom(1000);
        assertEquals(-2, ds.loadROM(999));
        assertFalse(new Page("https://other.example").post(web, "ralberoDs", new byte[1]));
        assertTrue(ds.bulkBegin(0, 2));
        page.post(web, "ralberoDs", new byte[3]);
        assertFalse(ds.bulkEnd(2));
        assertFalse(ds.bulkBegin(0, 0));
    }

    @Test
    public void framesAheadAndPicturesToThePage() throws Exception {
        start(Run.launcher());
        byte[] rom = loadRom(512);
        // Words 1–3 of the reply echo the first three frame arguments (0, 5, 6); word 0 is the
        // frame number.
        String r = ds.frame(0, 5, 6, 0, 0, "");
        assertEquals(Arrays.asList(0, 5, 6), Arrays.asList(word(r, 1), word(r, 2), word(r, 3)));
        // The text message "pictures" registers the page to receive frame images.
        page.post(web, "ralberoDs", "pictures");
        MainActivity.SyncAhead ahead = (MainActivity.SyncAhead) ds;
        // The frame run ahead by start and read by collect is numbered one past the last
        // synchronous frame; words 1 and 6 of its reply both carry start's first argument, 3.
        ahead.start(3, 0, 0, 0, 0, "mic");
        String c = ahead.collect();
        int frame = word(c, 0);
        assertEquals(word(r, 0) + 1, frame);
        assertEquals(Arrays.asList(3, 3), Arrays.asList(word(c, 1), word(c, 6)));
        // Pictures reach the page through the main looper, so it must be idled before counting
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.received.size());
        byte[] pic = (byte[]) page.received.get(0);
        // The expected size is 256 * 192 * 4 * 2 = 393216 bytes.
        assertEquals(256 * 192 * 4 * 2, pic.length);
        // Index 777 holds rom[777 % 512] = rom[265] plus the frame number, truncated to a byte.
        assertEquals((byte) (rom[777 % 512] + frame), pic[777]);

        page.received.clear();
        // With "pics" false no picture is sent even after the page registers.
        start(Run.launcher().putExtra("pics", false));
        page.post(web, "ralberoDs", "pictures");
        ds.frame(1, 0, 0, 0, 0, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.received.isEmpty());
    }

    @Test
    public void savesAndStates() throws Exception {
        start(Run.launcher().putExtra("ahead", false));
        loadRom(700);
        // This first call clears any earlier change, so the next reads reflect only this frame.
        ds.savUpdateChangeFlag();
        int frame = word(ds.frame(0x41, 0, 0, 0, 0, ""), 0);
        // The change shows once as 1 and reads 0 afterwards.
        assertEquals(1, ds.savUpdateChangeFlag());
        assertEquals(0, ds.savUpdateChangeFlag());
        byte[] sav = ds.savGet().getBytes(ISO_8859_1);
        assertEquals(ds.savGetSize(), sav.length);
        // The frame's first argument, 0x41, is found in the save at index frame % save size.
        assertEquals(0x41, sav[frame % sav.length]);

        // The state is taken before the 0x42 frame; streaming it back as kind 1 and loading it
        // restores the save bytes and the frame counter, so the next frame is frame + 1.
        byte[] state = ds.stateSave().getBytes(ISO_8859_1);
        ds.frame(0x42, 0, 0, 0, 0, "");
        assertTrue(stream(1, state));
        assertEquals(0, ds.stateLoad());
        assertArrayEquals(sav, ds.savGet().getBytes(ISO_8859_1));
        assertEquals(frame + 1, word(ds.frame(0, 0, 0, 0, 0, ""), 0));
        assertTrue(stream(1, new byte[10]));
        // Ten zero bytes are not a state: stateLoad returns -1.
        assertEquals(-1, ds.stateLoad());
    }

    @Test
    public void settingsReachTheCore() throws Exception {
        start(Run.launcher().putExtra("api", 3));
        assertEquals(3, ds.api());
        // Only lines that parse as codes are counted: 2 of the 3, skipping "not a code".
        assertEquals(2, ds.setCheats("0123ABCD 00000001\nnot a code\n11111111 22222222"));
        ds.emuSetOpt(5, 7);
        // emuSetOpt returns the option's previous value, so setting 0 after 7 returns 7.
        assertEquals(7, ds.emuSetOpt(5, 0));
        ds.setSampleRate(48000);
        ds.setSpuPitch(0.5);
        ds.setClockHours(-3);
        ds.setEdgeSmoothing(1, 4);
        // init runs after the settings; the frame below shows the clock setting, -3, in word 8.
        ds.init();
        // Writes 1234 at 0x100, then calls the ARM9 there with 6.
        ds.ops(new String(ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 1).putInt(0x100).putInt(1234).put((byte) 2).putInt(0x100).putInt(6).array(), ISO_8859_1));
        // The call waits until a frame runs it.
        assertEquals(1, ds.arm9CallPending());
        String r = ds.frame(0, 0, 0, 0, 0, "");
        assertEquals(Arrays.asList(400, -3, 0x104), Arrays.asList(word(r, 7), word(r, 8), word(r, 9)));
        assertEquals(0, ds.arm9CallPending());
        // 1240 = 1234 + 6.
        assertEquals(1240, ds.arm9CallResult());
    }

    @Test
    public void jitOffAtTheFirstInit() throws Exception {
        // A new process: the core is not yet started.
        java.lang.reflect.Field eramAt = MainActivity.class.getDeclaredField("eramAt");
        // eramAt is static, so setInt takes null; -1 makes the next init act as the first in the
        // process.
        eramAt.setAccessible(true);
        eramAt.setInt(null, -1);
        start(Run.launcher().putExtra("jit", false));
        ds.init();
        // emuSetOpt returns the old value, so 0 shows option 1 was off after an init with "jit"
        // false.
        assertEquals(0, ds.emuSetOpt(1, 1));
    }

    @Test
    public void backingOutEndsTheCoreThread() throws Exception {
        // Taking the thread set first picks out the DsCore thread this start created, not one left
        // by an earlier test.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start(Run.launcher());
        Thread core = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("DsCore") && !before.contains(t)).findFirst().get();
        // The full teardown must end the core thread; join waits at most 10 seconds.
        app.pause().stop().destroy();
        core.join(10_000);
        assertFalse(core.isAlive());
    }
}
