/*
 * Drives the RalbeRoGba jobs through the GbaBridge the activity registers. loadAGame runs before
 * each test: it uploads 4096 seeded random bytes as /games/g.gba and loads them with the save path
 * /saves/g.sav, so every test starts with a game running. Files cross the bridge as ISO-8859-1
 * strings, one char per byte. Uploads go through putBegin, 300-byte posts to "ralberoGba" and
 * putEnd. Frame replies are decoded with DsCoreTest.word.
 */
package app.ralbero.dsnative;

import static app.ralbero.dsnative.DsCoreTest.word;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WebViewProvider.Page;

/** The page's RalbeRoGba jobs, through the GbaBridge that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class GbaCoreTest {
    private final Page page = new Page(Run.SITE);
    /**
     * Filled from Random(1), so the game bytes are fixed across runs.
     */
    private final byte[] game = new byte[4096];
    private WebView web;
    private GbaBridge gba;

    /** Uploads as the page does: putBegin, ArrayBuffer chunks, putEnd. */
    private boolean upload(String path, byte[] b, int total) throws Exception {
        assertTrue(gba.putBegin(path, total));
        Run.send(page, web, "ralberoGba", b);
        // putEnd checks the received count against total; claiming one byte less than was sent
        // makes it false and leaves no file.
        return gba.putEnd(total);
    }

    private String frame(int keys, boolean picture) {
        // Fills the other frame arguments with zeros and an empty string; only keys and the
        // picture flag vary.
        return gba.frame(keys, 0, 0, 0, 0, "", picture);
    }

    @Before
    public void loadAGame() throws Exception {
        web = Run.web(Run.start(Run.launcher()).get());
        gba = (GbaBridge) shadowOf(web).getJavascriptInterface("RalbeRoGba");
        new Random(1).nextBytes(game);
        assertTrue(upload("/games/g.gba", game, game.length));
        assertEquals(0, gba.loadGame("/games/g.gba", "/saves/g.sav"));
    }

    @Test
    public void filesKeepEveryByte() throws Exception {
        assertEquals(new String(game, ISO_8859_1), gba.getFile("/games/g.gba"));
        byte[] all = new byte[256];
        // All 256 byte values show that the string round trip leaves no byte changed.
        for (int i = 0; i < 256; i++) all[i] = (byte) i;
        gba.putFile("/all.bin", new String(all, ISO_8859_1));
        assertEquals(new String(all, ISO_8859_1), gba.getFile("/all.bin"));
        gba.dropFile("/all.bin");
        assertNull(gba.getFile("/all.bin"));
        assertFalse(upload("/short.bin", game, game.length - 1));
        assertNull(gba.getFile("/short.bin"));
        assertFalse(new Page("https://other.example").post(web, "ralberoGba", new byte[1]));
    }

    @Test
    public void gameFramesAndPictures() throws Exception {
        // A missing game path returns -1, and the good game can be loaded again afterwards.
        assertEquals(-1, gba.loadGame("/games/missing.gba", null));
        assertEquals(0, gba.loadGame("/games/g.gba", "/saves/g.sav"));
        // The packed value is 240 << 16 | 160 = 15728800.
        assertEquals(240 << 16 | 160, gba.videoSize());
        // Word 5 of the blocks reply equals the game size, 4096.
        assertEquals(game.length, word(gba.blocks(), 5));
        String r = frame(1, true); // the page hasn't registered: no picture
        // Word 0 is the frame count, 1, and word 1 echoes the keys, 1.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(word(r, 0), word(r, 1)));
        page.post(web, "ralberoGba", "pictures");
        // Only frames asked for with picture true send one, so of frames 2 and 3 only frame 3
        // sends.
        frame(2, false);
        frame(3, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.received.size());
        byte[] pic = (byte[]) page.received.get(0);
        // The expected size is 256 * 224 * 4 = 229376 bytes.
        assertEquals(256 * 224 * 4, pic.length);
        // Index 5000 holds game[5000 % 4096] = game[904] plus frame 3.
        assertEquals((byte) (game[5000 % game.length] + 3), pic[5000]);
        gba.reset();
        // After reset the count starts over, so the next frame is 1.
        assertEquals(1, word(frame(0, false), 0));
        gba.quitGame();
        assertEquals(0, gba.videoSize());
        // The save file at /saves/g.sav exists after quitGame; its char at index 3 reads 3.
        assertEquals(3, gba.getFile("/saves/g.sav").charAt(3));
    }

    @Test
    public void statesAndCheats() {
        frame(1, false);
        // The state is taken after frame 1, so once it is loaded back the next frame is numbered
        // 2.
        String state = gba.saveState(1);
        frame(2, false);
        assertTrue(gba.loadState(state, 1));
        assertEquals(2, word(frame(0, false), 0));
        assertFalse(gba.loadState("no state", 1));
        assertTrue(gba.setCheats("01234567 89ABCDEF\n"));
        assertFalse(gba.setCheats("not a code"));
    }

    private static short[] audio(String reply) {
        // Word 2 gives the number of sample pairs; samples start at byte 20 as little-endian
        // 16-bit values built from two chars.
        short[] s = new short[word(reply, 2) * 2];
        for (int i = 0; i < s.length; i++) s[i] = (short) (reply.charAt(20 + 2 * i) | reply.charAt(21 + 2 * i) << 8);
        return s;
    }

    private static int signChanges(short[] s) {
        int n = 0;
        // Counts the even-indexed samples that differ from the even-indexed one before them.
        for (int i = 2; i < s.length; i += 2) if (s[i] != s[i - 2]) n++;
        return n;
    }

    @Test
    public void audioAndInputSettingsTakeEffect() {
        gba.setSampleRate(48000);
        gba.setClockHours(5);
        gba.setOpposingDirections(false);
        String r = frame(0x31, false); // left, right and A
        // With opposing directions off, 0x31 comes back as 1; word 2 is 800 and word 3 echoes the
        // clock setting, 5.
        assertEquals(Arrays.asList(1, 800, 5), Arrays.asList(word(r, 1), word(r, 2), word(r, 3)));
        gba.setOpposingDirections(true);
        // Allowing opposing directions passes 0x31 through unchanged.
        assertEquals(0x31, word(frame(0x31, false), 1));
        // Channels 1–3 are muted and channel 0 is at half gain, so the first sample's size is
        // 1024.
        for (int ch = 1; ch < 4; ch++) gba.setAudioChannelGain(ch, 0);
        gba.setAudioChannelGain(0, 0.5f);
        short[] tone = audio(frame(0, false));
        assertEquals(1024, Math.abs(tone[0]));
        gba.setPsgSlow(2);
        // setPsgSlow(2) lowers the count of changing samples compared with the plain tone.
        assertTrue(signChanges(audio(frame(0, false))) < signChanges(tone));
        gba.setVolume(0);
        for (short s : audio(frame(0, false))) assertEquals(0, s);
        // Volume goes back to 1 after the silence check.
        gba.setVolume(1);
    }

    @Test
    public void netplaySession() {
        String rom = Base64.getEncoder().encodeToString(game);
        // The https address is refused and the wss one accepted; the ROM goes in as Base64.
        assertFalse(gba.netplayStart("https://play.example/", rom, 2, 50, "me", false));
        assertTrue(gba.netplayStart("wss://play.example/room", rom, 2, 50, "me", false));
        int hash = gba.netplayStateHash();
        String state = gba.netplaySaveState();
        frame(7, false);
        // One frame changes the state hash, loading the saved state brings it back, and replug
        // changes it again.
        assertNotEquals(hash, gba.netplayStateHash());
        assertTrue(gba.netplayLoadState(state));
        assertEquals(hash, gba.netplayStateHash());
        gba.netplayReplug();
        assertNotEquals(hash, gba.netplayStateHash());
        gba.netplayStop();
        // After netplayStop there is no state to save.
        assertNull(gba.netplaySaveState());
    }

    @Test
    public void linkCable() {
        // Plugging with 9 is refused and with 1 accepted; the status then runs 1, 5 after a push,
        // 3 after a frame and take, and 1 after confirm.
        assertFalse(gba.netcablePlug(9, 0));
        assertTrue(gba.netcablePlug(1, 0));
        assertEquals(1, gba.netcableStatus());
        assertTrue(gba.netcablePush("ab"));
        assertEquals(5, gba.netcableStatus());
        frame(0x203, false);
        assertEquals("\1\3\2\2", gba.netcableTake());
        assertEquals(3, gba.netcableStatus());
        gba.netcableConfirm();
        assertEquals(1, gba.netcableStatus());
    }
}
