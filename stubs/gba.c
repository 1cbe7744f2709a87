/*
 * Stand-in for the "gba" library, the GBA emulator core that no registry serves, and for its netplay
 * server, which is not rebuilt either. It emulates no GBA: it keeps the state that GbaCore.java's
 * natives hand it and answers from that state.
 * - files: a store by path; a game is loaded from it, and quitGame writes the save memory back.
 * - frame: advances the frame count, writes its keys into the save memory, carries the link cable
 *   and answers 32-bit words (frame, keys as taken, samples, clock hours, mic bytes) then the frame's
 *   audio, 16-bit: four square-wave channels at their gains, times the volume.
 * - netplay: a session started on a ws:// or wss:// URL and a ROM; its hash covers the running state.
 * - link cable: bytes pushed from the network are taken in by the next frame, which sends out the
 *   port, its keys and how many bytes it took, until they are confirmed.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct File { char *path; unsigned char *data; int len; struct File *next; } File;

#define SAV_SIZE 0x8000
#define KEY_RIGHT 0x10
#define KEY_LEFT 0x20
#define KEY_UP 0x40
#define KEY_DOWN 0x80

static File *files;
static char *upPath, *savePath;
static unsigned char *up, sav[SAV_SIZE], *cheats, in[256], cableOut[4];
static int upTotal, upActive, inLen, outLen, cablePort = -1;
static File *game;
static int frameCount, sampleRate = 32768, hours, opposing = 1, netplay, replugs, players;
static float volume = 1, gain[4] = {1, 1, 1, 1};
static double psgSlow = 1;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_app_ralbero_dsnative_GbaCore_##name

static File *find(const char *path) {
    for (File *f = files; f; f = f->next) if (!strcmp(f->path, path)) return f;
    return NULL;
}

static void drop(const char *path) {
    for (File **p = &files; *p; p = &(*p)->next) {
        File *f = *p;
        if (strcmp(f->path, path)) continue;
        if (f == game) game = NULL;
        *p = f->next;
        free(f->path);
        free(f->data);
        free(f);
        return;
    }
}

/* Stores a copy of the data under the path, in place of any file there. */
static void store(const char *path, const void *data, int len) {
    drop(path);
    File *f = malloc(sizeof *f);
    f->path = strdup(path);
    f->data = malloc(len ? len : 1);
    memcpy(f->data, data, len);
    f->len = len;
    f->next = files;
    files = f;
}

static jbyteArray bytes(JNIEnv *env, const void *p, int n) {
    jbyteArray r = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, r, 0, n, p);
    return r;
}

static unsigned char *copy(JNIEnv *env, jbyteArray a, int *len) {
    *len = a ? (*env)->GetArrayLength(env, a) : 0;
    unsigned char *b = malloc(*len + 1);
    if (a) (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) b);
    return b;
}

static void put(unsigned char *p, int v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

static unsigned hash(const unsigned char *p, int n, unsigned h) {
    while (n--) h = (h ^ *p++) * 16777619u;
    return h;
}

FN(void, putFile)(JNIEnv *env, jclass c, jstring path, jbyteArray data) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int len;
    unsigned char *b = copy(env, data, &len);
    store(p, b, len);
    free(b);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

FN(jbyteArray, getFile)(JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    File *f = find(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return f ? bytes(env, f->data, f->len) : NULL;
}

FN(void, dropFile)(JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    drop(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

FN(jboolean, putBegin)(JNIEnv *env, jclass c, jstring path, jint total) {
    if (total < 0) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    free(upPath);
    upPath = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    free(up);
    up = calloc(total + 1, 1);
    upTotal = total;
    upActive = 1;
    return JNI_TRUE;
}

FN(void, putChunk)(JNIEnv *env, jclass c, jbyteArray chunk, jint off) {
    int n = (*env)->GetArrayLength(env, chunk);
    if (upActive && off >= 0 && off + n <= upTotal) (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) up + off);
}

FN(jboolean, putEnd)(JNIEnv *env, jclass c) {
    if (!upActive) return JNI_FALSE;
    store(upPath, up, upTotal);
    upActive = 0;
    return JNI_TRUE;
}

/* 0 once the game is loaded, -1 when there is no such file. */
FN(jint, loadGame)(JNIEnv *env, jclass c, jstring gamePath, jstring save) {
    const char *g = (*env)->GetStringUTFChars(env, gamePath, NULL);
    game = find(g);
    (*env)->ReleaseStringUTFChars(env, gamePath, g);
    if (!game) return -1;
    free(savePath);
    savePath = NULL;
    memset(sav, 0xff, SAV_SIZE);
    if (save) {
        const char *s = (*env)->GetStringUTFChars(env, save, NULL);
        savePath = strdup(s);
        (*env)->ReleaseStringUTFChars(env, save, s);
        File *f = find(savePath);
        if (f) memcpy(sav, f->data, f->len < SAV_SIZE ? f->len : SAV_SIZE);
    }
    frameCount = 0;
    return 0;
}

FN(void, quitGame)(JNIEnv *env, jclass c) {
    if (game && savePath) store(savePath, sav, SAV_SIZE);
    game = NULL;
}

FN(void, reset)(JNIEnv *env, jclass c) { frameCount = 0; }

/* Width and height: a GBA game (.gba) shows 240 by 160, a Game Boy game 160 by 144. */
FN(jint, videoSize)(JNIEnv *env, jclass c) {
    if (!game) return 0;
    size_t n = strlen(game->path);
    return n > 4 && !strcmp(game->path + n - 4, ".gba") ? 240 << 16 | 160 : 160 << 16 | 144;
}

/* The memory blocks, start and size each: EWRAM, IWRAM and the game's ROM. */
FN(jbyteArray, blocks)(JNIEnv *env, jclass c) {
    if (!game) return NULL;
    unsigned char b[24];
    int w[] = {0x02000000, 0x40000, 0x03000000, 0x8000, 0x08000000, game->len};
    for (int i = 0; i < 6; i++) put(b + 4 * i, w[i]);
    return bytes(env, b, sizeof b);
}

FN(jbyteArray, frame)(JNIEnv *env, jclass c, jint keys, jint micDg, jint micOn, jint packetDelay, jint aspect,
                      jbyteArray mic) {
    ++frameCount;
    if (!opposing) {
        if ((keys & (KEY_LEFT | KEY_RIGHT)) == (KEY_LEFT | KEY_RIGHT)) keys &= ~(KEY_LEFT | KEY_RIGHT);
        if ((keys & (KEY_UP | KEY_DOWN)) == (KEY_UP | KEY_DOWN)) keys &= ~(KEY_UP | KEY_DOWN);
    }
    sav[frameCount % SAV_SIZE] = keys;
    if (cablePort >= 0 && inLen) {
        cableOut[0] = cablePort; cableOut[1] = keys; cableOut[2] = keys >> 8; cableOut[3] = inLen;
        outLen = 4;
        inLen = 0;
    }
    int n = sampleRate / 60, len = 20 + 4 * n;
    unsigned char *r = malloc(len);
    int w[] = {frameCount, keys, n, hours, mic ? (*env)->GetArrayLength(env, mic) : 0};
    for (int i = 0; i < 5; i++) put(r + 4 * i, w[i]);
    for (int i = 0; i < n; i++) {
        long t = (long) frameCount * n + i;
        float s = 0;
        for (int ch = 0; ch < 4; ch++) {
            long period = (long) ((64 << ch) * psgSlow);
            s += gain[ch] * (t % period < period / 2 ? 1 : -1);
        }
        short v = (short) (s * volume * 2048);
        unsigned char *p = r + 20 + 4 * i;
        p[0] = p[2] = v;
        p[1] = p[3] = v >> 8;
    }
    jbyteArray a = bytes(env, r, len);
    free(r);
    return a;
}

FN(void, picture)(JNIEnv *env, jclass c, jbyteArray out) {
    int n = (*env)->GetArrayLength(env, out);
    jbyte *p = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    for (int i = 0; i < n; i++) p[i] = (game && game->len ? game->data[i % game->len] : 0) + frameCount;
    (*env)->ReleasePrimitiveArrayCritical(env, out, p, 0);
}

FN(void, setSampleRate)(JNIEnv *env, jclass c, jint rate) { sampleRate = rate; }

FN(void, setVolume)(JNIEnv *env, jclass c, jfloat v) { volume = v; }

FN(void, setPsgSlow)(JNIEnv *env, jclass c, jdouble factor) { psgSlow = factor; }

FN(void, setAudioChannelGain)(JNIEnv *env, jclass c, jint ch, jfloat g) { if (ch >= 0 && ch < 4) gain[ch] = g; }

FN(void, setClockHours)(JNIEnv *env, jclass c, jint h) { hours = h; }

FN(void, setOpposingDirections)(JNIEnv *env, jclass c, jboolean on) { opposing = on; }

/* A state: "GBST", the slot, the frame count, then the save memory. */
#define STATE_SIZE (12 + SAV_SIZE)

static jbyteArray state(JNIEnv *env, int slot) {
    unsigned char *st = malloc(STATE_SIZE);
    memcpy(st, "GBST", 4);
    put(st + 4, slot);
    put(st + 8, frameCount);
    memcpy(st + 12, sav, SAV_SIZE);
    jbyteArray r = bytes(env, st, STATE_SIZE);
    free(st);
    return r;
}

static jboolean restore(JNIEnv *env, jbyteArray data) {
    int len;
    unsigned char *st = copy(env, data, &len);
    jboolean ok = len == STATE_SIZE && !memcmp(st, "GBST", 4);
    if (ok) {
        frameCount = st[8] | st[9] << 8 | st[10] << 16 | st[11] << 24;
        memcpy(sav, st + 12, SAV_SIZE);
    }
    free(st);
    return ok;
}

FN(jbyteArray, saveState)(JNIEnv *env, jclass c, jint slot) { return game ? state(env, slot) : NULL; }

FN(jboolean, loadState)(JNIEnv *env, jclass c, jbyteArray data, jint slot) { return game && restore(env, data); }

/* GameShark codes, two words of eight hex digits a line: taken only when every line is one. */
FN(jboolean, setCheats)(JNIEnv *env, jclass c, jbyteArray blob) {
    int len;
    unsigned char *b = copy(env, blob, &len);
    int ok = len > 0;
    for (int at = 0; ok && at < len; ) {
        int l = 0, hex = 0;
        while (at + l < len && b[at + l] != '\n') {
            unsigned char ch = b[at + l++];
            hex += (ch >= '0' && ch <= '9') || ((ch | 32) >= 'a' && (ch | 32) <= 'f');
        }
        ok = l == 17 && hex == 16 && b[at + 8] == ' ';
        at += l + 1;
    }
    if (ok) { free(cheats); cheats = b; } else free(b);
    return ok;
}

FN(jboolean, netplayStart)(JNIEnv *env, jclass c, jstring wsUrl, jstring base64Rom, jint maxPlayers,
                           jdouble wantedLatencyMs, jstring name, jboolean original) {
    const char *u = (*env)->GetStringUTFChars(env, wsUrl, NULL);
    int ws = !strncmp(u, "ws://", 5) || !strncmp(u, "wss://", 6);
    (*env)->ReleaseStringUTFChars(env, wsUrl, u);
    if (!ws || !base64Rom || !(*env)->GetStringLength(env, base64Rom) || maxPlayers < 2) return JNI_FALSE;
    netplay = 1;
    players = maxPlayers;
    replugs = 0;
    return JNI_TRUE;
}

FN(jint, netplayStateHash)(JNIEnv *env, jclass c) {
    if (!netplay) return 0;
    unsigned char h[12];
    put(h, frameCount); put(h + 4, players); put(h + 8, replugs);
    return hash(sav, SAV_SIZE, hash(h, sizeof h, 2166136261u));
}

FN(void, netplayStop)(JNIEnv *env, jclass c) { netplay = 0; }

FN(void, netplayReplug)(JNIEnv *env, jclass c) { if (netplay) replugs++; }

FN(jbyteArray, netplaySaveState)(JNIEnv *env, jclass c) { return netplay ? state(env, 0) : NULL; }

FN(jboolean, netplayLoadState)(JNIEnv *env, jclass c, jbyteArray data) { return netplay && restore(env, data); }

FN(jboolean, netcablePlug)(JNIEnv *env, jclass c, jint port, jint media) {
    if (port < 0 || port > 3) return JNI_FALSE;
    cablePort = port;
    inLen = outLen = 0;
    return JNI_TRUE;
}

FN(jboolean, netcablePush)(JNIEnv *env, jclass c, jbyteArray data) {
    int n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (cablePort < 0 || inLen + n > (int) sizeof in) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) in + inLen);
    inLen += n;
    return JNI_TRUE;
}

FN(void, netcableConfirm)(JNIEnv *env, jclass c) { outLen = 0; }

FN(jbyteArray, netcableTake)(JNIEnv *env, jclass c) { return bytes(env, cableOut, outLen); }

/* Bit 0: plugged; bit 1: bytes out wait for confirmation; bit 2: bytes in wait for a frame. */
FN(jint, netcableStatus)(JNIEnv *env, jclass c) { return (cablePort >= 0) | (outLen > 0) << 1 | (inLen > 0) << 2; }
