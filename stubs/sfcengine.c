/*
 * Stand-in for the native SNES core (library "sfcengine", JNI for com.dormevex.engine.SfcEngine).
 * A plain stand-in, not an emulator: it opens ROM files, keeps a small machine state (work RAM,
 * battery-save RAM, frame count, tone phase, last picture) and each frame computes a picture and a
 * tone from its input: the D-pad moves a marker (pad 2 a second one), the other buttons light
 * boxes, the background scrolls through the ROM's data, the work RAM (where the markers live and
 * the cheats write) and the battery-save RAM are drawn as cells.
 * Licence: no signature is accepted, so after 3600 frames in the process every frame call returns
 * SFC_FRAME_LICENSE_ERROR.
 */
#include <jni.h>
#include <ctype.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define W 256
#define H 224
#define MAX_W 512
#define MAX_H 478
#define RAM_SIZE 1024
#define SRAM_SIZE 256
#define MIN_ROM 32768
#define RATE 32000
#define FPS 60.098813897440515
#define SOUND_BUF_LEN 2560	/* sample frames: over 4x one frame (533) */
#define LICENSE_FRAMES 3600
#define MAX_CHEATS 64

#define FRAME_ERROR -1
#define FRAME_GRAPHIC 1
#define FRAME_SOUND 2
#define FRAME_LICENSE_ERROR -100

typedef struct {
	uint32_t frame, buttons, phase;
	uint8_t ram[RAM_SIZE];		/* 0..3: marker 1 x,y, marker 2 x,y */
	uint8_t sram[SRAM_SIZE];	/* 0..3: frames played with a button held, 4..27: presses per button */
	uint16_t pic[W * H];
} Machine;

typedef struct {
	char magic[8];
	uint32_t romCrc, size;
} StateHeader;

static const char MAGIC[8] = { 'S', 'F', 'C', 'S', 'T', 'U', 'B', '1' };

static Machine m;
static uint8_t *sRom;
static long sRomLen;
static uint32_t sRomCrc;
static char *sRomPath, *sSavePath;
static int sSoundEnabled, sLastWritten;
static long sLicenseFrames;
static struct { uint32_t addr; uint8_t val; } sCheats[MAX_CHEATS];
static int sCheatCount;

static uint32_t crc32buf(uint32_t crc, const void *p, size_t n)
{
	const uint8_t *b = p;
	int k;
	crc = ~crc;
	while (n--) {
		crc ^= *b++;
		for (k = 0; k < 8; k++)
			crc = (crc >> 1) ^ (0xEDB88320u & -(crc & 1));
	}
	return ~crc;
}

static char *dupStr(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (s == NULL || (c = (*env)->GetStringUTFChars(env, s, NULL)) == NULL)
		return NULL;
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static jstring newStr(JNIEnv *env, const char *s)
{
	return s != NULL ? (*env)->NewStringUTF(env, s) : NULL;
}

static const char *nameOf(const char *path)
{
	const char *slash = strrchr(path, '/');
	return slash != NULL ? slash + 1 : path;
}

/* the path less its extension (malloc'd) */
static char *saveBaseOf(const char *path)
{
	char *r = strdup(path), *dot;
	if (r != NULL && (dot = strrchr(r, '.')) != NULL && strchr(dot, '/') == NULL)
		*dot = 0;
	return r;
}

static uint8_t *readFile(const char *path, long *len)
{
	struct stat st;
	FILE *f;
	uint8_t *d;
	if (stat(path, &st) != 0 || !S_ISREG(st.st_mode) || (f = fopen(path, "rb")) == NULL)
		return NULL;
	d = malloc(st.st_size > 0 ? st.st_size : 1);
	if (d != NULL && fread(d, 1, st.st_size, f) != (size_t)st.st_size) {
		free(d);
		d = NULL;
	}
	fclose(f);
	*len = st.st_size;
	return d;
}

static void resetMachine(void)
{
	m.frame = m.buttons = m.phase = 0;
	memset(m.ram, 0, sizeof m.ram);
	memset(m.pic, 0, sizeof m.pic);
	m.ram[0] = 64;
	m.ram[1] = 108;
	m.ram[2] = 184;
	m.ram[3] = 108;
}

static void closeRom(void)
{
	free(sRom);
	free(sRomPath);
	free(sSavePath);
	sRom = NULL;
	sRomPath = sSavePath = NULL;
	sRomLen = 0;
	sRomCrc = 0;
	sCheatCount = 0;
}

/* 8-bit value to RGB565 (3-3-2) */
static uint16_t pal(uint8_t v)
{
	return (uint16_t)(((v >> 5) << 13) | (((v >> 2) & 7) << 8) | ((v & 3) << 3));
}

static void fill(int x, int y, int w, int h, uint16_t c)
{
	int i, j;
	for (j = y; j < y + h && j < H; j++)
		for (i = x; i < x + w && i < W; i++)
			m.pic[j * W + i] = c;
}

static void render(void)
{
	static const uint32_t keys[8] = { 0x1, 0x2, 0x400, 0x800, 0x100, 0x200, 0x8, 0x4 };	/* A B X Y L R START SELECT */
	int x, y, i, p;
	for (y = 0; y < H; y++)
		for (x = 0; x < W; x++) {
			uint32_t off = (((y + m.frame) & 0xFF) << 8 | ((x + (m.frame >> 2)) & 0xFF)) % sRomLen;
			m.pic[y * W + x] = (pal(sRom[off]) >> 1) & 0x7BEF;
		}
	for (p = 0; p < 2; p++)
		for (i = 0; i < 8; i++)
			fill(4 + i * 14, 4 + p * 12, 12, 8, (m.buttons & (keys[i] << (12 * p))) ? 0xFFFF : 0x2104);
	for (i = 0; i < RAM_SIZE; i++)
		fill(W - 68 + (i % 32) * 2, H - 72 + (i / 32) * 2, 2, 2, pal(m.ram[i]));
	for (i = 0; i < SRAM_SIZE; i++)
		fill(i, H - 4, 1, 4, pal(m.sram[i]));
	fill(m.ram[0], m.ram[1], 8, 8, 0xFFFF);
	fill(m.ram[2], m.ram[3], 8, 8, 0xFFE0);
}

/* D-pad bits (UP 0x10, DOWN 0x20, LEFT 0x40, RIGHT 0x80) move the marker at xy */
static void move(uint8_t *xy, uint32_t b)
{
	if (b & 0x10)
		xy[1] = xy[1] >= 2 ? xy[1] - 2 : 0;
	if (b & 0x20)
		xy[1] = xy[1] + 2 <= H - 8 ? xy[1] + 2 : H - 8;
	if (b & 0x40)
		xy[0] = xy[0] >= 2 ? xy[0] - 2 : 0;
	if (b & 0x80)
		xy[0] = xy[0] + 2 <= W - 8 ? xy[0] + 2 : W - 8;
}

static int runFrame(uint32_t b)
{
	uint32_t pressed, held;
	int i;
	if (sRom == NULL)
		return FRAME_ERROR;
	if (sLicenseFrames >= LICENSE_FRAMES)
		return FRAME_LICENSE_ERROR;
	sLicenseFrames++;

	b &= 0xFFFFFF;
	pressed = b & ~m.buttons;
	move(&m.ram[0], b);
	move(&m.ram[2], b >> 12);
	for (i = 0; i < 24; i++)
		if (pressed & (1u << i))
			m.sram[4 + i]++;
	if (b) {
		memcpy(&held, m.sram, 4);
		held++;
		memcpy(m.sram, &held, 4);
	}
	m.ram[64 + m.frame % (RAM_SIZE - 64)] = sRom[(m.frame * 97u) % sRomLen];
	for (i = 0; i < sCheatCount; i++)
		m.ram[sCheats[i].addr % RAM_SIZE] = sCheats[i].val;
	m.buttons = b;
	m.frame++;
	render();
	return 0;
}

static int putVideo(JNIEnv *env, jobject buf)
{
	uint16_t *tex;
	int y;
	if (buf == NULL || (tex = (*env)->GetDirectBufferAddress(env, buf)) == NULL
			|| (*env)->GetDirectBufferCapacity(env, buf) < (jlong)((H - 1) * MAX_W + W) * 2)
		return 0;
	for (y = 0; y < H; y++)
		memcpy(tex + y * MAX_W, m.pic + y * W, W * 2);
	return FRAME_GRAPHIC;
}

/* one frame of 16-bit stereo triangle tone, pitch from the buttons, panned by marker 1 */
static int makeSound(int16_t *out, int maxFrames)
{
	double f = m.frame - 1;
	int n = (int)((long long)((f + 1) * RATE / FPS) - (long long)(f * RATE / FPS));
	int hb = -1, amp = m.buttons ? 8192 : 2048, pan = m.ram[0], i;
	uint32_t b = m.buttons, step;
	while (b) {
		hb++;
		b >>= 1;
	}
	step = (uint32_t)((220.0 + 40.0 * (hb + 1)) * 4294967296.0 / RATE);
	if (n > maxFrames)
		n = maxFrames;
	for (i = 0; i < n; i++) {
		int t = m.phase >> 16;
		int s = (t < 32768 ? 2 * t - 32768 : 2 * (65535 - t) - 32768) * amp / 32768;
		out[2 * i] = (int16_t)(s * (255 - pan) / 255);
		out[2 * i + 1] = (int16_t)(s * pan / 255);
		m.phase += step;
	}
	return n;
}

static int hexv(int c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	c = toupper(c);
	return c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

/* Game Genie XXXX-XXXX, Pro Action Replay AAAAAAVV or AAAAAA:VV */
static int parseCheat(const char *s, uint32_t *addr, uint8_t *val)
{
	static const char GG[] = "DF4709156BC8A23E";
	static const char PERM[] = "ijklqrstopabcduvwxefghmn";
	size_t n = strlen(s);
	uint32_t v = 0, sc, a = 0;
	int i, h;
	if (n == 9 && s[4] == '-') {
		for (i = 0; i < 9; i++) {
			const char *p;
			if (i == 4)
				continue;
			if ((p = strchr(GG, toupper((unsigned char)s[i]))) == NULL)
				return 0;
			v = v << 4 | (uint32_t)(p - GG);
		}
		sc = v & 0xFFFFFF;
		for (i = 0; i < 24; i++)
			if ((sc >> (23 - i)) & 1)
				a |= 1u << (23 - (PERM[i] - 'a'));
		*addr = a;
		*val = (uint8_t)(v >> 24);
		return 1;
	}
	if (n == 8 || (n == 9 && s[6] == ':')) {
		for (i = 0; i < (int)n; i++) {
			if (n == 9 && i == 6)
				continue;
			if ((h = hexv((unsigned char)s[i])) < 0)
				return 0;
			v = v << 4 | (uint32_t)h;
		}
		*addr = v >> 8;
		*val = (uint8_t)v;
		return 1;
	}
	return 0;
}

static int readState(JNIEnv *env, jstring jpath, Machine *out, uint32_t *romCrc)
{
	char *path = dupStr(env, jpath);
	long len = 0;
	uint8_t *d = path != NULL ? readFile(path, &len) : NULL;
	StateHeader h;
	uint32_t check;
	int ok = 0;
	if (d != NULL && len == (long)(sizeof h + sizeof *out + 4)) {
		memcpy(&h, d, sizeof h);
		memcpy(&check, d + len - 4, 4);
		if (memcmp(h.magic, MAGIC, 8) == 0 && h.size == sizeof *out && crc32buf(0, d, len - 4) == check) {
			memcpy(out, d + sizeof h, sizeof *out);
			*romCrc = h.romCrc;
			ok = 1;
		}
	}
	free(d);
	free(path);
	return ok;
}

/* copy a 256x224 RGB565 area into the Bitmap through its Java setPixels(int[] ARGB) */
static jboolean toBitmap(JNIEnv *env, jobject bitmap, const uint16_t *src, int stride)
{
	jclass cls;
	jmethodID getW, getH, setPixels;
	jintArray arr;
	jint *px;
	int w, h, x, y;
	if (bitmap == NULL)
		return JNI_FALSE;
	cls = (*env)->GetObjectClass(env, bitmap);
	getW = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	getH = (*env)->GetMethodID(env, cls, "getHeight", "()I");
	setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
	if (getW == NULL || getH == NULL || setPixels == NULL) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	w = (*env)->CallIntMethod(env, bitmap, getW);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	h = (*env)->CallIntMethod(env, bitmap, getH);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	w = w < W ? w : W;
	h = h < H ? h : H;
	if (w <= 0 || h <= 0 || (px = malloc(sizeof(jint) * w * h)) == NULL)
		return JNI_FALSE;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			uint16_t c = src[y * stride + x];
			int r = c >> 11, g = (c >> 5) & 63, b = c & 31;
			px[y * w + x] = (jint)(0xFF000000u | (uint32_t)(r << 3 | r >> 2) << 16 | (uint32_t)(g << 2 | g >> 4) << 8 | (uint32_t)(b << 3 | b >> 2));
		}
	arr = (*env)->NewIntArray(env, w * h);
	if (arr != NULL) {
		(*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
		(*env)->CallVoidMethod(env, bitmap, setPixels, arr, 0, w, 0, 0, w, h);
		(*env)->DeleteLocalRef(env, arr);
	}
	free(px);
	if (arr == NULL || (*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_dormevex_engine_SfcEngine_##name

FN(jboolean, initEngine)(JNIEnv *env, jclass cls, jbyteArray signature, jlong certSize)
{
	return JNI_FALSE;	/* no signature is accepted */
}

FN(void, uninitEngine)(JNIEnv *env, jclass cls)
{
}

FN(void, setEmulationThread)(JNIEnv *env, jclass cls)
{
}

FN(jboolean, openROM)(JNIEnv *env, jclass cls, jstring jpath, jstring jsaveDir)
{
	char *path = dupStr(env, jpath), *saveDir = dupStr(env, jsaveDir), *base;
	long len = 0, skip;
	uint8_t *data = path != NULL ? readFile(path, &len) : NULL;
	FILE *f;
	if (data == NULL || len < MIN_ROM) {
		free(data);
		free(path);
		free(saveDir);
		return JNI_FALSE;
	}
	closeRom();
	skip = len % 1024 == 512 ? 512 : 0;
	memmove(data, data + skip, len - skip);
	sRom = data;
	sRomLen = len - skip;
	sRomCrc = crc32buf(0, sRom, sRomLen);
	sRomPath = path;
	/* exactly SaveFileName.getSaveFilePath: saveDir + name + ".sav", or base path + ".sav" */
	base = saveBaseOf(path);
	sSavePath = malloc(strlen(base) + (saveDir != NULL ? strlen(saveDir) : 0) + 5);
	sprintf(sSavePath, "%s%s.sav", saveDir != NULL ? saveDir : "", saveDir != NULL ? nameOf(base) : base);
	free(base);
	free(saveDir);
	resetMachine();
	memset(m.sram, 0, sizeof m.sram);
	if ((f = fopen(sSavePath, "rb")) != NULL) {
		if (fread(m.sram, 1, SRAM_SIZE, f) == 0)
			memset(m.sram, 0, sizeof m.sram);
		fclose(f);
	}
	return JNI_TRUE;
}

FN(void, closeROM)(JNIEnv *env, jclass cls)
{
	closeRom();
}

FN(void, flushSaveRAM)(JNIEnv *env, jclass cls)
{
	FILE *f;
	if (sSavePath == NULL || (f = fopen(sSavePath, "wb")) == NULL)
		return;
	fwrite(m.sram, 1, SRAM_SIZE, f);
	fclose(f);
}

FN(jstring, getROMPath)(JNIEnv *env, jclass cls)
{
	char *dir;
	jstring r;
	if (sRomPath == NULL)
		return NULL;
	if (strchr(sRomPath, '/') == NULL)
		return newStr(env, "./");
	dir = strdup(sRomPath);
	dir[nameOf(sRomPath) - sRomPath] = 0;
	r = newStr(env, dir);
	free(dir);
	return r;
}

FN(jstring, getROMSaveBasePath)(JNIEnv *env, jclass cls, jstring jpath)
{
	char *path = dupStr(env, jpath), *base;
	jstring r;
	if (path == NULL)
		return NULL;
	base = saveBaseOf(path);
	r = newStr(env, base);
	free(base);
	free(path);
	return r;
}

FN(jstring, getROMName)(JNIEnv *env, jclass cls)
{
	char *base;
	jstring r;
	if (sRomPath == NULL)
		return NULL;
	base = saveBaseOf(sRomPath);
	r = newStr(env, nameOf(base));
	free(base);
	return r;
}

FN(jstring, getROMNameExt)(JNIEnv *env, jclass cls)
{
	return sRomPath != NULL ? newStr(env, nameOf(sRomPath)) : NULL;
}

FN(jint, getROMSize)(JNIEnv *env, jclass cls, jstring jpath)
{
	char *path = dupStr(env, jpath);
	struct stat st;
	jint size = -1;
	if (path != NULL && stat(path, &st) == 0 && S_ISREG(st.st_mode) && access(path, R_OK) == 0)
		size = (jint)(st.st_size % 1024 == 512 ? st.st_size - 512 : st.st_size);
	free(path);
	return size;
}

FN(jint, getROMCRC)(JNIEnv *env, jclass cls)
{
	return (jint)sRomCrc;
}

FN(jboolean, isROM)(JNIEnv *env, jclass cls, jstring jname)
{
	static const char *EXTS[] = { ".smc", ".sfc", ".swc", ".fig" };
	char *name = dupStr(env, jname);
	const char *ext = name != NULL ? strrchr(name, '.') : NULL;
	jboolean r = JNI_FALSE;
	int i;
	for (i = 0; ext != NULL && i < 4; i++)
		if (strcasecmp(ext, EXTS[i]) == 0)
			r = JNI_TRUE;
	free(name);
	return r;
}

FN(jboolean, isOpened)(JNIEnv *env, jclass cls)
{
	return sRom != NULL;
}

FN(jfloat, getFrameRate)(JNIEnv *env, jclass cls)
{
	return (jfloat)FPS;
}

FN(void, reset)(JNIEnv *env, jclass cls)
{
	if (sRom != NULL)
		resetMachine();
}

FN(jint, doFrameDirect2)(JNIEnv *env, jclass cls, jint buttons, jobject video, jobject sound, jint len)
{
	int r = runFrame((uint32_t)buttons), n;
	int16_t *out;
	if (r < 0)
		return r;
	r = putVideo(env, video);
	sLastWritten = 0;
	if (sSoundEnabled && sound != NULL && (out = (*env)->GetDirectBufferAddress(env, sound)) != NULL) {
		jlong cap = (*env)->GetDirectBufferCapacity(env, sound) / 4;
		n = makeSound(out, (int)(cap < len ? cap : len));
		sLastWritten = n * 4;
		r |= FRAME_SOUND;
	}
	return r;
}

FN(jint, doFrameDirect)(JNIEnv *env, jclass cls, jint buttons, jobject video, jbyteArray sound, jint len)
{
	static int16_t tmp[2 * SOUND_BUF_LEN];
	int r = runFrame((uint32_t)buttons), n, max;
	if (r < 0)
		return r;
	r = putVideo(env, video);
	sLastWritten = 0;
	if (sSoundEnabled && sound != NULL) {
		max = (*env)->GetArrayLength(env, sound) / 4;
		max = max < len ? max : len;
		n = makeSound(tmp, max < SOUND_BUF_LEN ? max : SOUND_BUF_LEN);
		(*env)->SetByteArrayRegion(env, sound, 0, n * 4, (const jbyte *)tmp);
		sLastWritten = n * 4;
		r |= FRAME_SOUND;
	}
	return r;
}

FN(jboolean, saveState)(JNIEnv *env, jclass cls, jstring jpath)
{
	StateHeader h;
	uint32_t check;
	char *path;
	FILE *f;
	int ok;
	if (sRom == NULL || (path = dupStr(env, jpath)) == NULL)
		return JNI_FALSE;
	memcpy(h.magic, MAGIC, 8);
	h.romCrc = sRomCrc;
	h.size = sizeof m;
	check = crc32buf(crc32buf(0, &h, sizeof h), &m, sizeof m);
	f = fopen(path, "wb");
	free(path);
	if (f == NULL)
		return JNI_FALSE;
	ok = fwrite(&h, sizeof h, 1, f) == 1 && fwrite(&m, sizeof m, 1, f) == 1 && fwrite(&check, 4, 1, f) == 1;
	return fclose(f) == 0 && ok;
}

FN(jboolean, loadState)(JNIEnv *env, jclass cls, jstring jpath)
{
	Machine *t = malloc(sizeof *t);
	uint32_t crc;
	int ok = t != NULL && sRom != NULL && readState(env, jpath, t, &crc) && crc == sRomCrc;
	if (ok)
		m = *t;
	free(t);
	return ok;
}

FN(void, setSoundEnabled)(JNIEnv *env, jclass cls, jboolean enable)
{
	sSoundEnabled = enable;
	sLastWritten = 0;
}

FN(jint, getSoundSampleRate)(JNIEnv *env, jclass cls)
{
	return RATE;
}

FN(jint, getSoundChannels)(JNIEnv *env, jclass cls)
{
	return 2;
}

FN(jint, getSoundBufferLength)(JNIEnv *env, jclass cls)
{
	return SOUND_BUF_LEN;
}

FN(jint, getSoundLastWrittenSize)(JNIEnv *env, jclass cls)
{
	return sLastWritten;
}

FN(jboolean, isValidCheatCode)(JNIEnv *env, jclass cls, jstring jcode)
{
	char *code = dupStr(env, jcode);
	uint32_t addr;
	uint8_t val;
	jboolean r = code != NULL && parseCheat(code, &addr, &val);
	free(code);
	return r;
}

FN(jboolean, addCheatCode)(JNIEnv *env, jclass cls, jstring jcode)
{
	char *code = dupStr(env, jcode);
	jboolean r = code != NULL && sCheatCount < MAX_CHEATS
		&& parseCheat(code, &sCheats[sCheatCount].addr, &sCheats[sCheatCount].val);
	if (r)
		sCheatCount++;
	free(code);
	return r;
}

FN(void, clearCheatCode)(JNIEnv *env, jclass cls)
{
	sCheatCount = 0;
}

FN(jboolean, convertTexBufToBitmap)(JNIEnv *env, jclass cls, jobject texbuf, jobject bitmap)
{
	uint16_t *tex = texbuf != NULL ? (*env)->GetDirectBufferAddress(env, texbuf) : NULL;
	if (tex == NULL || (*env)->GetDirectBufferCapacity(env, texbuf) < (jlong)((H - 1) * MAX_W + W) * 2)
		return JNI_FALSE;
	return toBitmap(env, bitmap, tex, MAX_W);
}

FN(jint, getBitmapWidth)(JNIEnv *env, jclass cls, jint type)
{
	return type == 3 ? MAX_W : W;
}

FN(jint, getBitmapHeight)(JNIEnv *env, jclass cls, jint type)
{
	return type == 3 ? MAX_H : H;
}
