/*
 * Declares the entry points of the native "gba" library, which GbaBridge calls while holding this
 * class's monitor, so that its calls never overlap. The put methods form a staged upload:
 * putBegin, then putChunk at increasing offsets, then putEnd. picture fills a buffer that the
 * caller supplies.
 */
package app.ralbero.dsnative;

final class GbaCore {
    static {
        // Loaded in the static initializer, so initializing the class fails with
        // UnsatisfiedLinkError if the library is missing.
        System.loadLibrary("gba");
    }

    static native boolean putBegin(String path, int total);

    static native void putChunk(final byte[] chunk, int off);

    static native boolean putEnd();

    static native void putFile(String path, final byte[] data);

    static native byte[] getFile(String path);

    static native void dropFile(String path);

    static native int loadGame(String gamePath, final String savePath);

    static native void quitGame();

    static native void reset();

    static native int videoSize();

    static native byte[] blocks();

    static native byte[] frame(int keys, int micDg, int micOn, int packetDelay, int aspect, final byte[] mic);

    static native void setSampleRate(int rate);

    static native void setVolume(float volume);

    static native void setPsgSlow(double factor);

    static native void setAudioChannelGain(int ch, float gain);

    static native void setClockHours(int hours);

    static native void setOpposingDirections(boolean on);

    static native byte[] saveState(int slot);

    static native boolean loadState(final byte[] data, int slot);

    static native boolean setCheats(final byte[] blob);

    static native boolean netplayStart(String wsUrl, String base64Rom, int maxPlayers, double wantedLatencyMs, String name, boolean original);

    static native int netplayStateHash();

    static native void netplayStop();

    static native void netplayReplug();

    static native byte[] netplaySaveState();

    static native boolean netplayLoadState(final byte[] data);

    static native boolean netcablePlug(int port, int media);

    static native boolean netcablePush(final byte[] data);

    static native void netcableConfirm();

    static native byte[] netcableTake();

    static native int netcableStatus();

    /**
     * GbaBridge passes a pooled buffer of 256 by 224 pixels of 4 bytes each, filled under the same
     * lock as the frame call before it.
     */
    static native void picture(final byte[] out);
}
