/*
 * Stand-in for the emulator core: the native library "gbaengine" behind the native methods of
 * com.dormevex.engine.GbaEngine. No core is available, so this plain stand-in is used instead.
 * It emulates no CPU: pictures, sound, SRAM and states are computed from the ROM header, the
 * frame count and the keys held. The integrity check always refuses (initEngine answers false)
 * and frames return GBA_FRAME_LICENSE_ERROR from 60 s after the refusal.
 *
 * Files: save = (saveDir when given, else the ROM's folder) + ROM name + ".sav", SRAM_SIZE bytes.
 * State = "GSTB", frame count (u32 LE), keys (u32 LE), SRAM, picture (240x160 RGB565 LE).
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <time.h>
#include <sys/stat.h>

#define WIDTH 240
#define HEIGHT 160
#define PIXELS (WIDTH * HEIGHT)
#define FRAME_RATE (16777216.0f / 280896.0f)
#define HEADER_SIZE 0xC0
#define SRAM_SIZE 0x8000
#define MAX_CHEATS 256
#define LICENSE_DELAY 60.0
#define STATE_MAGIC "GSTB"
#define STATE_SIZE (4 + 4 + 4 + SRAM_SIZE + PIXELS * 2)

typedef struct {
	int raw;
	uint32_t addr;
	uint32_t value;
	int bytes;
} Cheat;

static double mRefusedAt = -1.0;
static int mOpened = 0;
static char *mRomPath, *mRomName, *mRomNameExt, *mSavePath;
static uint8_t mHeader[HEADER_SIZE];
static uint32_t mFrame, mKeys;
static uint8_t mSram[SRAM_SIZE];
static uint16_t mPic[PIXELS];
static Cheat mCheats[MAX_CHEATS];
static int mCheatCount = 0;
static int mSoundOn = 0, mSoundRate = 0;
static uint32_t mPhase = 0;
static int mPitchOpen = 0, mPitchChannels = 0, mPitchRate = 0, mPitchBits = 0;
static float mPitch = 1.0f;

static double now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

static char *dupn(const char *s, size_t n) {
	char *r = malloc(n + 1);
	memcpy(r, s, n);
	r[n] = 0;
	return r;
}

static char *join3(const char *a, const char *b, const char *c) {
	size_t la = strlen(a), lb = strlen(b), lc = strlen(c);
	char *r = malloc(la + lb + lc + 1);
	memcpy(r, a, la);
	memcpy(r + la, b, lb);
	memcpy(r + la + lb, c, lc + 1);
	return r;
}

/* Offset of the extension's '.' in the file name part, or -1. */
static long ext_pos(const char *path) {
	const char *slash = strrchr(path, '/');
	const char *dot = strrchr(slash ? slash + 1 : path, '.');
	return dot ? (long) (dot - path) : -1;
}

static int read_header(const char *path, uint8_t *header) {
	struct stat st;
	size_t n, len = strlen(path);
	FILE *f;
	char ext[5];
	int i;

	if (len < 4 || stat(path, &st) != 0 || !S_ISREG(st.st_mode))
		return 0;
	for (i = 0; i < 4; i++)
		ext[i] = (char) tolower((unsigned char) path[len - 4 + i]);
	ext[4] = 0;
	if (strcmp(ext, ".gba") != 0 && strcmp(ext, ".agb") != 0 && strcmp(ext, ".bin") != 0)
		return 0;
	if ((f = fopen(path, "rb")) == NULL)
		return 0;
	memset(header, 0, HEADER_SIZE);
	n = fread(header, 1, HEADER_SIZE, f);
	fclose(f);
	return n > 0xB2 && header[0xB2] == 0x96;
}

static jstring jstr(JNIEnv *env, const char *s) {
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static void close_rom(void) {
	free(mRomPath);
	free(mRomName);
	free(mRomNameExt);
	free(mSavePath);
	mRomPath = mRomName = mRomNameExt = mSavePath = NULL;
	mOpened = 0;
	mCheatCount = 0;
}

/* The picture: colours from the header, a band moving with the frame count, one box per key. */
static void render(void) {
	uint32_t h = 2166136261u;
	int x, y, i;

	for (i = 0; i < HEADER_SIZE; i++)
		h = (h ^ mHeader[i]) * 16777619u;
	for (y = 0; y < HEIGHT; y++) {
		for (x = 0; x < WIDTH; x++) {
			unsigned r = ((h & 31) + x / 8) & 31;
			unsigned g = (((h >> 5) & 63) + y / 3 + mFrame) & 63;
			unsigned b = (h >> 11) & 31;
			if ((unsigned) x == mFrame % WIDTH)
				r = g = b = 0;
			mPic[y * WIDTH + x] = (uint16_t) (r << 11 | g << 5 | b);
		}
	}
	for (i = 0; i < 10; i++) {
		uint16_t c = (mKeys & (1u << i)) ? 0xFFFF : 0x0000;
		for (y = 136; y < 152; y++)
			for (x = 8 + i * 23; x < 8 + i * 23 + 18; x++)
				mPic[y * WIDTH + x] = c;
	}
}

static uint32_t argb(uint16_t p) {
	uint32_t r = p >> 11, g = (p >> 5) & 63, b = p & 31;
	return 0xFF000000u | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
}

/* Puts a 240x160 RGB565 picture into a Bitmap through Bitmap.setPixels. */
static int put_bitmap(JNIEnv *env, jobject bmp, const uint16_t *pic) {
	jclass cls = (*env)->GetObjectClass(env, bmp);
	jmethodID getW = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	jmethodID getH = (*env)->GetMethodID(env, cls, "getHeight", "()I");
	jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
	jint w, h, x, y, *buf;
	jintArray arr;

	if (!getW || !getH || !setPixels) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	w = (*env)->CallIntMethod(env, bmp, getW);
	h = (*env)->CallIntMethod(env, bmp, getH);
	if (w > WIDTH)
		w = WIDTH;
	if (h > HEIGHT)
		h = HEIGHT;
	if (w <= 0 || h <= 0 || (arr = (*env)->NewIntArray(env, w * h)) == NULL)
		return 0;
	buf = (*env)->GetIntArrayElements(env, arr, NULL);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			buf[y * w + x] = (jint) argb(pic[y * WIDTH + x]);
	(*env)->ReleaseIntArrayElements(env, arr, buf, 0);
	(*env)->CallVoidMethod(env, bmp, setPixels, arr, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, arr);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	return 1;
}

static int is_hex(const char *s, int n) {
	int i;
	for (i = 0; i < n; i++)
		if (!isxdigit((unsigned char) s[i]))
			return 0;
	return 1;
}

/* 0 invalid, 1 RAW (8 hex ':' 2/4/8 hex), 2 GS (16 hex), 3 GS3 (8 hex ' ' 8 hex), 4 CB (8 hex ' ' 4 hex). */
static int cheat_type(const char *s) {
	int len = (int) strlen(s);
	if ((len == 11 || len == 13 || len == 17) && s[8] == ':' && is_hex(s, 8) && is_hex(s + 9, len - 9))
		return 1;
	if (len == 16 && is_hex(s, 16))
		return 2;
	if ((len == 17 || len == 13) && s[8] == ' ' && is_hex(s, 8) && is_hex(s + 9, len - 9))
		return len == 17 ? 3 : 4;
	return 0;
}

static int sound_length(void) {
	return mSoundOn ? (int) (mSoundRate / FRAME_RATE + 0.5f) * 4 : -1;
}

static int frame(JNIEnv *env, jint keys, jobject bitmap, jobject buffer, jbyteArray sound, jint size) {
	int i, ret = 0;

	if (!mOpened)
		return -1;
	if (mRefusedAt >= 0 && now() - mRefusedAt >= LICENSE_DELAY)
		return -100;
	mFrame++;
	mKeys = (uint32_t) keys;
	for (i = 0; i < 4; i++)
		mSram[i] = (uint8_t) (mFrame >> (8 * i));
	mSram[4] = (uint8_t) mKeys;
	mSram[5] = (uint8_t) (mKeys >> 8);
	for (i = 0; i < mCheatCount; i++) {
		int j;
		if (!mCheats[i].raw)
			continue;
		for (j = 0; j < mCheats[i].bytes; j++)
			mSram[(mCheats[i].addr + j) % SRAM_SIZE] = (uint8_t) (mCheats[i].value >> (8 * j));
	}
	render();

	if (buffer) {
		uint16_t *dst = (*env)->GetDirectBufferAddress(env, buffer);
		jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
		if (dst && cap > 0) {
			memcpy(dst, mPic, (size_t) (cap / 2 < PIXELS ? cap / 2 : PIXELS) * 2);
			ret |= 1;
		}
	} else if (bitmap && put_bitmap(env, bitmap, mPic)) {
		ret |= 1;
	}

	if (sound && mSoundOn) {
		int n = sound_length(), len = (*env)->GetArrayLength(env, sound);
		if (size < n)
			n = size;
		if (len < n)
			n = len;
		n &= ~3;
		if (n > 0) {
			jbyte *b = (*env)->GetByteArrayElements(env, sound, NULL);
			uint32_t step = (uint32_t) (440.0 * 4294967296.0 / mSoundRate);
			for (i = 0; i < n; i += 4) {
				int16_t v = mKeys ? ((mPhase & 0x80000000u) ? 2000 : -2000) : 0;
				b[i] = b[i + 2] = (jbyte) (v & 0xFF);
				b[i + 1] = b[i + 3] = (jbyte) ((v >> 8) & 0xFF);
				mPhase += step;
			}
			(*env)->ReleaseByteArrayElements(env, sound, b, 0);
			ret |= 2;
		}
	}
	return ret;
}

/* Reads a whole state file into buf; 0 when missing, short or without the magic. */
static int read_state(JNIEnv *env, jstring file, uint8_t *buf) {
	const char *path;
	FILE *f;
	size_t n = 0;

	if (!file)
		return 0;
	path = (*env)->GetStringUTFChars(env, file, NULL);
	if ((f = fopen(path, "rb")) != NULL) {
		n = fread(buf, 1, STATE_SIZE, f);
		fclose(f);
	}
	(*env)->ReleaseStringUTFChars(env, file, path);
	return n == STATE_SIZE && memcmp(buf, STATE_MAGIC, 4) == 0;
}

static uint32_t get32(const uint8_t *p) {
	return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

static void put32(uint8_t *p, uint32_t v) {
	p[0] = (uint8_t) v;
	p[1] = (uint8_t) (v >> 8);
	p[2] = (uint8_t) (v >> 16);
	p[3] = (uint8_t) (v >> 24);
}

static void state_pic(const uint8_t *buf, uint16_t *pic) {
	const uint8_t *p = buf + 12 + SRAM_SIZE;
	int i;
	for (i = 0; i < PIXELS; i++)
		pic[i] = (uint16_t) (p[2 * i] | p[2 * i + 1] << 8);
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_dormevex_engine_GbaEngine_##name

JNI(jboolean, initEngine)(JNIEnv *env, jclass cls, jbyteArray signature, jlong certSize) {
	/* The package cannot be verified here, so the check is refused; frames stop a minute later. */
	mRefusedAt = now();
	return JNI_FALSE;
}

JNI(void, uninitEngine)(JNIEnv *env, jclass cls) {
	close_rom();
}

JNI(jboolean, isROM)(JNIEnv *env, jclass cls, jstring path) {
	uint8_t header[HEADER_SIZE];
	const char *p;
	int ok;

	if (!path)
		return JNI_FALSE;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	ok = read_header(p, header);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, openROM)(JNIEnv *env, jclass cls, jstring path, jstring saveDir) {
	const char *p, *name, *slash;
	long dot;
	FILE *f;

	close_rom();
	if (!path)
		return JNI_FALSE;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (!read_header(p, mHeader)) {
		(*env)->ReleaseStringUTFChars(env, path, p);
		return JNI_FALSE;
	}
	slash = strrchr(p, '/');
	name = slash ? slash + 1 : p;
	dot = ext_pos(p);
	mRomPath = dupn(p, (size_t) (name - p));
	mRomNameExt = dupn(name, strlen(name));
	mRomName = dupn(name, (size_t) (dot - (name - p)));
	(*env)->ReleaseStringUTFChars(env, path, p);

	if (saveDir && (*env)->GetStringUTFLength(env, saveDir) > 0) {
		const char *d = (*env)->GetStringUTFChars(env, saveDir, NULL);
		char *dir = join3(d, d[strlen(d) - 1] == '/' ? "" : "/", "");
		mSavePath = join3(dir, mRomName, ".sav");
		free(dir);
		(*env)->ReleaseStringUTFChars(env, saveDir, d);
	} else {
		mSavePath = join3(mRomPath, mRomName, ".sav");
	}

	memset(mSram, 0, SRAM_SIZE);
	if ((f = fopen(mSavePath, "rb")) != NULL) {
		if (fread(mSram, 1, SRAM_SIZE, f) == 0)
			memset(mSram, 0, SRAM_SIZE);
		fclose(f);
	}
	/* Opened without a check: that counts as refused too. */
	if (mRefusedAt < 0)
		mRefusedAt = now();
	mFrame = 0;
	mKeys = 0;
	render();
	mOpened = 1;
	return JNI_TRUE;
}

JNI(void, closeROM)(JNIEnv *env, jclass cls) {
	close_rom();
}

JNI(void, flushSaveRAM)(JNIEnv *env, jclass cls) {
	FILE *f;
	if (mOpened && (f = fopen(mSavePath, "wb")) != NULL) {
		fwrite(mSram, 1, SRAM_SIZE, f);
		fclose(f);
	}
}

JNI(void, reset)(JNIEnv *env, jclass cls) {
	mFrame = 0;
	mKeys = 0;
}

JNI(jint, doFrame)(JNIEnv *env, jclass cls, jint keys, jobject bitmap, jbyteArray sound, jint size) {
	return frame(env, keys, bitmap, NULL, sound, size);
}

JNI(jint, doFrameDirect)(JNIEnv *env, jclass cls, jint keys, jobject buffer, jbyteArray sound, jint size) {
	return frame(env, keys, NULL, buffer, sound, size);
}

JNI(jboolean, convertTexBufToBitmap)(JNIEnv *env, jclass cls, jobject buffer, jobject bitmap) {
	static uint16_t pic[PIXELS];
	const uint16_t *src;
	jlong cap;

	if (!buffer || !bitmap || (src = (*env)->GetDirectBufferAddress(env, buffer)) == NULL)
		return JNI_FALSE;
	cap = (*env)->GetDirectBufferCapacity(env, buffer) / 2;
	memset(pic, 0, sizeof(pic));
	memcpy(pic, src, (size_t) (cap < PIXELS ? cap : PIXELS) * 2);
	return put_bitmap(env, bitmap, pic) ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, isOpened)(JNIEnv *env, jclass cls) {
	return mOpened ? JNI_TRUE : JNI_FALSE;
}

JNI(jstring, getROMName)(JNIEnv *env, jclass cls) {
	return jstr(env, mRomName);
}

JNI(jstring, getROMNameExt)(JNIEnv *env, jclass cls) {
	return jstr(env, mRomNameExt);
}

JNI(jstring, getROMPath)(JNIEnv *env, jclass cls) {
	return jstr(env, mRomPath);
}

JNI(jstring, getROMSaveBasePath)(JNIEnv *env, jclass cls, jstring fullPath) {
	const char *p;
	char *base;
	long dot;
	jstring ret;

	if (!fullPath)
		return NULL;
	p = (*env)->GetStringUTFChars(env, fullPath, NULL);
	dot = ext_pos(p);
	base = dupn(p, dot < 0 ? strlen(p) : (size_t) dot);
	(*env)->ReleaseStringUTFChars(env, fullPath, p);
	ret = jstr(env, base);
	free(base);
	return ret;
}

JNI(jint, getBitmapWidth)(JNIEnv *env, jclass cls) {
	return WIDTH;
}

JNI(jint, getBitmapHeight)(JNIEnv *env, jclass cls) {
	return HEIGHT;
}

JNI(jfloat, getFrameRate)(JNIEnv *env, jclass cls) {
	return FRAME_RATE;
}

JNI(jboolean, saveState)(JNIEnv *env, jclass cls, jstring file) {
	uint8_t *buf;
	const char *path;
	FILE *f;
	int i, ok = 0;

	if (!mOpened || !file)
		return JNI_FALSE;
	buf = malloc(STATE_SIZE);
	memcpy(buf, STATE_MAGIC, 4);
	put32(buf + 4, mFrame);
	put32(buf + 8, mKeys);
	memcpy(buf + 12, mSram, SRAM_SIZE);
	for (i = 0; i < PIXELS; i++) {
		buf[12 + SRAM_SIZE + 2 * i] = (uint8_t) mPic[i];
		buf[12 + SRAM_SIZE + 2 * i + 1] = (uint8_t) (mPic[i] >> 8);
	}
	path = (*env)->GetStringUTFChars(env, file, NULL);
	if ((f = fopen(path, "wb")) != NULL) {
		ok = fwrite(buf, 1, STATE_SIZE, f) == STATE_SIZE;
		ok = (fclose(f) == 0) && ok;
	}
	(*env)->ReleaseStringUTFChars(env, file, path);
	free(buf);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, loadState)(JNIEnv *env, jclass cls, jstring file) {
	uint8_t *buf;
	int ok;

	if (!mOpened)
		return JNI_FALSE;
	buf = malloc(STATE_SIZE);
	if ((ok = read_state(env, file, buf)) != 0) {
		mFrame = get32(buf + 4);
		mKeys = get32(buf + 8);
		memcpy(mSram, buf + 12, SRAM_SIZE);
		state_pic(buf, mPic);
	}
	free(buf);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, getStateBitmap)(JNIEnv *env, jclass cls, jstring file, jobject bmp) {
	uint8_t *buf;
	uint16_t *pic;
	int ok = 0;

	if (!bmp)
		return JNI_FALSE;
	buf = malloc(STATE_SIZE);
	pic = malloc(PIXELS * 2);
	if (read_state(env, file, buf)) {
		state_pic(buf, pic);
		ok = put_bitmap(env, bmp, pic);
	}
	free(pic);
	free(buf);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, isValidCheatCode)(JNIEnv *env, jclass cls, jstring code) {
	const char *s;
	int type;

	if (!code)
		return JNI_FALSE;
	s = (*env)->GetStringUTFChars(env, code, NULL);
	type = cheat_type(s);
	(*env)->ReleaseStringUTFChars(env, code, s);
	return type ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, addCheatCode)(JNIEnv *env, jclass cls, jstring code) {
	const char *s;
	int type;

	if (!code || mCheatCount >= MAX_CHEATS)
		return JNI_FALSE;
	s = (*env)->GetStringUTFChars(env, code, NULL);
	if ((type = cheat_type(s)) != 0) {
		Cheat *c = &mCheats[mCheatCount++];
		c->raw = (type == 1);
		if (c->raw) {
			c->addr = (uint32_t) strtoul(s, NULL, 16);
			c->value = (uint32_t) strtoul(s + 9, NULL, 16);
			c->bytes = ((int) strlen(s) - 9) / 2;
		}
	}
	(*env)->ReleaseStringUTFChars(env, code, s);
	return type ? JNI_TRUE : JNI_FALSE;
}

JNI(void, clearCheatCode)(JNIEnv *env, jclass cls) {
	mCheatCount = 0;
}

JNI(void, setSoundSettings)(JNIEnv *env, jclass cls, jboolean enabled, jint rate) {
	mSoundOn = enabled && rate > 0;
	mSoundRate = mSoundOn ? rate : 0;
	mPhase = 0;
}

JNI(jint, getSoundBufferLength)(JNIEnv *env, jclass cls) {
	return sound_length();
}

JNI(jboolean, audioPitchOpen)(JNIEnv *env, jclass cls, jint channel, jint rate, jint bits) {
	mPitchOpen = (channel == 1 || channel == 2) && rate > 0 && (bits == 8 || bits == 16);
	mPitchChannels = channel;
	mPitchRate = rate;
	mPitchBits = bits;
	mPitch = 1.0f;
	return mPitchOpen ? JNI_TRUE : JNI_FALSE;
}

JNI(void, audioPitchSetPitch)(JNIEnv *env, jclass cls, jfloat factor) {
	mPitch = factor;
}

JNI(void, audioPitchProcess)(JNIEnv *env, jclass cls, jbyteArray buffer, jint length) {
	/* The buffer is left as it is: the stand-in does not shift pitch. */
}

JNI(void, audioPitchClose)(JNIEnv *env, jclass cls) {
	mPitchOpen = 0;
}
