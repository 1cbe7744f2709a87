/*
 * Stand-in for the "ds" library, the DS emulator core that no registry serves. It emulates no DS:
 * it keeps the state that Core.java's natives hand it and answers from that state.
 * - bulk: kind 0 is a ROM, kind 1 a state; bulkBegin starts a buffer, bulkPut writes at an offset.
 * - ops: records of 9 bytes, code, address and value (little endian): code 1 writes the 32-bit value
 *   into external RAM, code 2 queues an ARM9 call that the next frame runs; it answers the word at
 *   the address plus the value.
 * - frame: advances the frame count, writes its keys into the save memory and answers 32-bit words:
 *   frame, keys, tx, ty, adsDelay, spee, mic bytes, audio samples, clock hours, edge smoothing.
 * - picture: both screens, each byte from the ROM and the frame count.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <sched.h>
#include <stdlib.h>
#include <string.h>

#define ERAM_SIZE 0x10000
#define SAV_SIZE 0x2000
#define KINDS 2

static unsigned char *eram, sav[SAV_SIZE], *bulk[KINDS];
static int bulkSize[KINDS], bulkKind = -1, romSize, savChanged, frameCount, hours, edge, sampleRate = 44100;
static int opts[16] = {0, 1}; /* option 1 is the JIT, on until turned off */
static int callPending, callAddr, callArg, callResult;
static double pitch = 1;
static char romDir[4096];

#define FN(ret, name) JNIEXPORT ret JNICALL Java_app_ralbero_dsnative_Core_##name

static int word(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24; }
static void put(unsigned char *p, int v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

FN(jint, init)(JNIEnv *env, jclass c) {
    if (!eram) eram = calloc(ERAM_SIZE, 1);
    return (jint) ((size_t) eram & 0x7ffffff0); /* where external RAM begins */
}

FN(jboolean, bulkBegin)(JNIEnv *env, jclass c, jint size, jint kind) {
    if (size < 1 || kind < 0 || kind >= KINDS) return JNI_FALSE;
    free(bulk[kind]);
    bulk[kind] = calloc(size, 1);
    bulkSize[kind] = size;
    bulkKind = kind;
    return JNI_TRUE;
}

FN(void, bulkPut)(JNIEnv *env, jclass c, jbyteArray chunk, jint off) {
    int n = (*env)->GetArrayLength(env, chunk);
    if (bulkKind < 0 || off < 0 || off + n > bulkSize[bulkKind]) return;
    (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) bulk[bulkKind] + off);
}

/* 0 once the ROM is loaded, -1 when no ROM arrived, -2 when its size differs. */
FN(jint, loadROM)(JNIEnv *env, jclass c, jint size) {
    if (!bulk[0]) return -1;
    if (size != bulkSize[0]) return -2;
    romSize = size;
    frameCount = 0;
    memset(sav, 0xff, SAV_SIZE);
    return 0;
}

FN(jbyteArray, frame)(JNIEnv *env, jclass c, jint keys, jint tx, jint ty, jint adsDelay, jint spee,
                      jbyteArray micPcm) {
    ++frameCount;
    if (callPending && eram) {
        callResult = word(eram + (callAddr & (ERAM_SIZE - 4))) + callArg;
        callPending = 0;
    }
    unsigned char *s = sav + frameCount % SAV_SIZE;
    if (*s != (unsigned char) keys) { *s = keys; savChanged = 1; }
    int w[] = {frameCount, keys, tx, ty, adsDelay, spee, micPcm ? (*env)->GetArrayLength(env, micPcm) : 0,
               (int) (sampleRate * pitch / 60), hours, edge};
    unsigned char out[sizeof w];
    for (int i = 0; i < 10; i++) put(out + 4 * i, w[i]);
    jbyteArray r = (*env)->NewByteArray(env, sizeof out);
    (*env)->SetByteArrayRegion(env, r, 0, sizeof out, (jbyte *) out);
    return r;
}

FN(void, picture)(JNIEnv *env, jclass c, jbyteArray out) {
    int n = (*env)->GetArrayLength(env, out);
    jbyte *p = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    for (int i = 0; i < n; i++) p[i] = (romSize ? bulk[0][i % romSize] : 0) + frameCount;
    (*env)->ReleasePrimitiveArrayCritical(env, out, p, 0);
}

static jbyteArray bytes(JNIEnv *env, const void *p, int n) {
    jbyteArray r = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, r, 0, n, p);
    return r;
}

/* A state: "DSST", the frame count, external RAM, then the save memory. */
#define STATE_SIZE (8 + ERAM_SIZE + SAV_SIZE)

FN(jbyteArray, stateSave)(JNIEnv *env, jclass c) {
    if (!eram) return NULL;
    unsigned char *st = malloc(STATE_SIZE);
    memcpy(st, "DSST", 4);
    put(st + 4, frameCount);
    memcpy(st + 8, eram, ERAM_SIZE);
    memcpy(st + 8 + ERAM_SIZE, sav, SAV_SIZE);
    jbyteArray r = bytes(env, st, STATE_SIZE);
    free(st);
    return r;
}

/* 0 once the state of the bulk is restored, -1 when the bulk holds no state. */
FN(jint, stateLoad)(JNIEnv *env, jclass c) {
    unsigned char *st = bulk[1];
    if (!st || !eram || bulkSize[1] != STATE_SIZE || memcmp(st, "DSST", 4)) return -1;
    frameCount = word(st + 4);
    memcpy(eram, st + 8, ERAM_SIZE);
    memcpy(sav, st + 8 + ERAM_SIZE, SAV_SIZE);
    savChanged = 1;
    return 0;
}

FN(jbyteArray, savGet)(JNIEnv *env, jclass c) { return romSize ? bytes(env, sav, SAV_SIZE) : NULL; }

FN(jint, savGetSize)(JNIEnv *env, jclass c) { return romSize ? SAV_SIZE : 0; }

FN(jint, savUpdateChangeFlag)(JNIEnv *env, jclass c) {
    int changed = savChanged;
    savChanged = 0;
    return changed;
}

FN(void, ops)(JNIEnv *env, jclass c, jbyteArray ops) {
    int n = (*env)->GetArrayLength(env, ops);
    unsigned char *b = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, ops, 0, n, (jbyte *) b);
    for (int i = 0; eram && i + 9 <= n; i += 9) {
        int addr = word(b + i + 1), v = word(b + i + 5);
        if (b[i] == 1) put(eram + (addr & (ERAM_SIZE - 4)), v);
        else if (b[i] == 2) { callPending = 1; callAddr = addr; callArg = v; }
    }
    free(b);
}

FN(jint, arm9CallPending)(JNIEnv *env, jclass c) { return callPending; }

FN(jint, arm9CallResult)(JNIEnv *env, jclass c) { return callResult; }

/* Action Replay codes, two words of eight hex digits a line: answers how many it took. */
FN(jint, setCheats)(JNIEnv *env, jclass c, jstring s) {
    const char *t = (*env)->GetStringUTFChars(env, s, NULL);
    int codes = 0;
    for (const char *l = t; *l; ) {
        size_t len = strcspn(l, "\n");
        int hex = 0;
        for (size_t i = 0; i < len; i++)
            if ((l[i] >= '0' && l[i] <= '9') || ((l[i] | 32) >= 'a' && (l[i] | 32) <= 'f')) hex++;
        if (len == 17 && hex == 16 && l[8] == ' ') codes++;
        l += len + (l[len] != 0);
    }
    (*env)->ReleaseStringUTFChars(env, s, t);
    return codes;
}

/* Answers the option's value before this call. */
FN(jint, emuSetOpt)(JNIEnv *env, jclass c, jint key, jint val) {
    if (key < 0 || key >= 16) return -1;
    int was = opts[key];
    opts[key] = val;
    return was;
}

FN(jint, pin)(JNIEnv *env, jclass c, jint bit) {
    cpu_set_t set;
    CPU_ZERO(&set);
    CPU_SET(bit, &set);
    return sched_setaffinity(0, sizeof set, &set);
}

FN(void, setRomDir)(JNIEnv *env, jclass c, jstring dir) {
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    strncpy(romDir, d, sizeof romDir - 1);
    (*env)->ReleaseStringUTFChars(env, dir, d);
}

FN(void, setClockHours)(JNIEnv *env, jclass c, jint h) { hours = h; }

FN(void, setSampleRate)(JNIEnv *env, jclass c, jint rate) { sampleRate = rate; }

FN(void, setSpuPitch)(JNIEnv *env, jclass c, jdouble factor) { pitch = factor; }

FN(void, setEdgeSmoothing)(JNIEnv *env, jclass c, jint topOn, jint topStrength) { edge = topOn << 8 | topStrength; }
