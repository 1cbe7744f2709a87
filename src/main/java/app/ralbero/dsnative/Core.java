/*
 * Declares the entry points of the native "ds" library; each method is a static native whose work
 * is done in that library, which is loaded once, when the class is first initialized.
 */
package app.ralbero.dsnative;

/**
 * Natives of the DS core, loaded from the "ds" library.
 */
final class Core {
    static {
        // Runs before any native below can be called; if the library cannot be found, initializing
        // the class fails with an UnsatisfiedLinkError.
        System.loadLibrary("ds");
    }

    static native int init();

    static native int loadROM(final int size);

    static native void picture(final byte[] out);

    static native byte[] frame(int keys, int tx, int ty, int adsDelay, int spee, final byte[] micPcm);

    static native int setCheats(final String s);

    static native byte[] stateSave();

    static native int stateLoad();

    static native boolean bulkBegin(int size, int kind);

    static native void bulkPut(final byte[] chunk, int off);

    static native byte[] savGet();

    static native int savUpdateChangeFlag();

    static native int savGetSize();

    static native int arm9CallPending();

    static native int arm9CallResult();

    static native void ops(byte[] ops);

    static native int emuSetOpt(int key, int val);

    static native int pin(int bit);

    static native void setRomDir(final String romDir);

    static native void setClockHours(int hours);

    static native void setSampleRate(int sampleRate);

    static native void setSpuPitch(double factor);

    static native void setEdgeSmoothing(int topOn, int topStrength);
}
