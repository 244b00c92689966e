/*
 * Stand-in for the native face and ID-card analysis engine (libface3d) behind the Java wrappers in
 * ai.icenter.face3d.native_lib (CardWrapper, Face3DWrapper, Face3DEncryption, Utils). The engine
 * itself is not available; this library implements the same JNI methods with plain image
 * statistics so that the app's flows run:
 *  - card checks: NO_CARD for a nearly uniform picture, CARD_BRIGHT for an over-bright one,
 *    CARD_VALID otherwise; flipping is done once the picture changes markedly from the last one;
 *  - face process: NO_FACE for a uniform frame, TOO_FAR / TOO_NEAR by the size of the region that
 *    differs from the frame's border colour, FIT otherwise, TIME_EXCEED once Face3DConfig.timeLimit
 *    seconds have passed since init; the 3D scan is a height grid sampled from the captured frames;
 *  - its own RSA-2048 public key (Base64 X.509), which wraps each report's AES key.
 * Bitmaps are read through Bitmap.getWidth/getHeight/getPixels, so this also works where the
 * Bitmap is a plain Java object (Robolectric).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <time.h>

enum {
	INVALID = -1, NO_FACE = 0, FIT = 1, TOO_FAR = 2, TOO_NEAR = 3, TIME_EXCEED = 4,
	CARD_VALID = 20, NO_CARD = 21, CARD_BRIGHT = 22, CARD_FLIPPING = 31, CARD_FLIPPING_DONE = 33
};

#define GRID 16         /* cells per side of the card comparison grid */
#define SCAN 8          /* cells per side of the face height grid */
#define MAX_CAPTURES 8

static const char *PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAriRcZ5VcjTzNe83/ENcqVEX44pjibOyfGueohrscmEB7d3a3Iq+obOta6bYOAGumNcXq3FG3fZiiCGFshBA1Fwxqx30VCA7nkZH68Aw4GQ4DGBCcSybX73wBbJDiEefKhkThYI7RJuYiIJ0qk8jPe7Tj4kb5ISgVnxsdR2RaR3377YRQ/Y5m1bh3kfdYZrjhhE/3W6Fs42nVOxYmq0qAdqc/zPz9ogF9UnKDFF0uxzylMO489zX9JnIz/OhYoVTGYf5NSa6tRRRYE0zol2L0WzulZicc+Vm3OjadvC8I+b4xH0h/sWruOdJqWT2OxyHEvRie7xVoYRJ1+5pr3t5oSQIDAQAB";

typedef struct { int w, h; jint *px; } frame_t;

typedef struct {
	pthread_mutex_t lock;
	int has_prev;
	float prev[GRID * GRID];
} card_t;

typedef struct {
	pthread_mutex_t lock;
	double start;
	int time_limit;
	int has_last;
	float last[SCAN * SCAN * 3];
	int captures;
	float scan[MAX_CAPTURES][SCAN * SCAN * 3];
} face_t;

static double now(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int luma(jint p)
{
	return (299 * ((p >> 16) & 255) + 587 * ((p >> 8) & 255) + 114 * (p & 255)) / 1000;
}

/* Copies the bitmap's ARGB pixels; 0 for a null or empty bitmap (or a pending Java exception). */
static int read_frame(JNIEnv *env, jobject bitmap, frame_t *f)
{
	f->px = NULL;
	if (bitmap == NULL) return 0;
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	f->w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	f->h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	if ((*env)->ExceptionCheck(env) || f->w <= 0 || f->h <= 0) return 0;
	jintArray array = (*env)->NewIntArray(env, f->w * f->h);
	if (array == NULL) return 0;
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
			array, 0, f->w, 0, 0, f->w, f->h);
	if ((*env)->ExceptionCheck(env)) return 0;
	f->px = malloc(sizeof(jint) * f->w * f->h);
	(*env)->GetIntArrayRegion(env, array, 0, f->w * f->h, f->px);
	(*env)->DeleteLocalRef(env, array);
	return 1;
}

/* Mean luminance of each of n x n cells of the rectangle (x0, y0, w, h), scaled to 0..1. */
static void cell_means(const frame_t *f, int x0, int y0, int w, int h, int n, float *out)
{
	for (int cy = 0; cy < n; cy++)
		for (int cx = 0; cx < n; cx++) {
			int xa = x0 + cx * w / n, xb = x0 + (cx + 1) * w / n;
			int ya = y0 + cy * h / n, yb = y0 + (cy + 1) * h / n;
			if (xb <= xa) xb = xa + 1;
			if (yb <= ya) yb = ya + 1;
			long sum = 0, count = 0;
			for (int y = ya; y < yb && y < f->h; y++)
				for (int x = xa; x < xb && x < f->w; x++, count++) sum += luma(f->px[y * f->w + x]);
			out[cy * n + cx] = count ? sum / (255.0f * count) : 0;
		}
}

/* Card status of a frame from its brightness and contrast. */
static int card_status(const frame_t *f)
{
	double sum = 0, sq = 0;
	long n = (long) f->w * f->h;
	for (long i = 0; i < n; i++) {
		int l = luma(f->px[i]);
		sum += l;
		sq += (double) l * l;
	}
	double mean = sum / n, sd = sqrt(fmax(0, sq / n - mean * mean));
	if (sd < 12) return NO_CARD;
	if (mean > 220) return CARD_BRIGHT;
	return CARD_VALID;
}

static int card_check(JNIEnv *env, jobject bitmap)
{
	frame_t f;
	if (!read_frame(env, bitmap, &f)) return NO_CARD;
	int status = card_status(&f);
	free(f.px);
	return status;
}

JNIEXPORT jlong JNICALL Java_ai_icenter_face3d_native_1lib_CardWrapper_init(JNIEnv *env, jclass cls, jobject context)
{
	card_t *card = calloc(1, sizeof(card_t));
	pthread_mutex_init(&card->lock, NULL);
	return (jlong) (intptr_t) card;
}

JNIEXPORT void JNICALL Java_ai_icenter_face3d_native_1lib_CardWrapper_deInit(JNIEnv *env, jclass cls, jlong handle)
{
	card_t *card = (card_t *) (intptr_t) handle;
	if (card == NULL) return;
	pthread_mutex_destroy(&card->lock);
	free(card);
}

JNIEXPORT jint JNICALL Java_ai_icenter_face3d_native_1lib_CardWrapper_validateV2(JNIEnv *env, jclass cls, jlong handle,
		jobject bitmap, jobject config)
{
	return card_check(env, bitmap);
}

JNIEXPORT jboolean JNICALL Java_ai_icenter_face3d_native_1lib_CardWrapper_validate(JNIEnv *env, jclass cls, jlong handle,
		jobject bitmap, jobject config)
{
	return card_check(env, bitmap) == CARD_VALID ? JNI_TRUE : JNI_FALSE;
}

/* Compares the frame with the previous one: a marked change means the card was turned over. */
JNIEXPORT jint JNICALL Java_ai_icenter_face3d_native_1lib_CardWrapper_validateCardFlipping(JNIEnv *env, jclass cls,
		jlong handle, jobject bitmap)
{
	card_t *card = (card_t *) (intptr_t) handle;
	frame_t f;
	if (card == NULL) return INVALID;
	if (!read_frame(env, bitmap, &f)) return NO_CARD;
	int status = card_status(&f);
	float grid[GRID * GRID];
	cell_means(&f, 0, 0, f.w, f.h, GRID, grid);
	free(f.px);
	if (status == NO_CARD) return NO_CARD;

	pthread_mutex_lock(&card->lock);
	float diff = 0;
	for (int i = 0; i < GRID * GRID; i++) diff += fabsf(grid[i] - card->prev[i]);
	diff /= GRID * GRID;
	status = card->has_prev && diff > 0.15f ? CARD_FLIPPING_DONE : CARD_FLIPPING;
	memcpy(card->prev, grid, sizeof(grid));
	card->has_prev = 1;
	pthread_mutex_unlock(&card->lock);
	return status;
}

/* Key 0: a payload (hash of the data, hex), key 1: the data. */
JNIEXPORT jobject JNICALL Java_ai_icenter_face3d_native_1lib_CardWrapper_Validate(JNIEnv *env, jclass cls, jlong handle,
		jintArray data, jobject config)
{
	if (data == NULL) return NULL;
	jsize n = (*env)->GetArrayLength(env, data);
	jint *values = (*env)->GetIntArrayElements(env, data, NULL);
	uint64_t hash = 1469598103934665603ULL;
	for (jsize i = 0; i < n; i++) {
		hash ^= (uint32_t) values[i];
		hash *= 1099511628211ULL;
	}
	(*env)->ReleaseIntArrayElements(env, data, values, JNI_ABORT);
	char payload[17];
	snprintf(payload, sizeof(payload), "%016llx", (unsigned long long) hash);

	jclass map_class = (*env)->FindClass(env, "java/util/HashMap");
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	jmethodID value_of = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
	jmethodID put = (*env)->GetMethodID(env, map_class, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	jobject map = (*env)->NewObject(env, map_class, (*env)->GetMethodID(env, map_class, "<init>", "()V"));
	(*env)->CallObjectMethod(env, map, put, (*env)->CallStaticObjectMethod(env, integer, value_of, 0),
			(*env)->NewStringUTF(env, payload));
	(*env)->CallObjectMethod(env, map, put, (*env)->CallStaticObjectMethod(env, integer, value_of, 1), data);
	return map;
}

JNIEXPORT jlong JNICALL Java_ai_icenter_face3d_native_1lib_Face3DWrapper_init(JNIEnv *env, jclass cls, jobject context,
		jobject config)
{
	face_t *face = calloc(1, sizeof(face_t));
	pthread_mutex_init(&face->lock, NULL);
	face->start = now();
	face->time_limit = 10; /* Face3DConfig's default */
	if (config != NULL) {
		jfieldID limit = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, config), "timeLimit", "I");
		face->time_limit = (*env)->GetIntField(env, config, limit);
	}
	return (jlong) (intptr_t) face;
}

JNIEXPORT void JNICALL Java_ai_icenter_face3d_native_1lib_Face3DWrapper_deInit(JNIEnv *env, jclass cls, jlong handle)
{
	face_t *face = (face_t *) (intptr_t) handle;
	if (face == NULL) return;
	pthread_mutex_destroy(&face->lock);
	free(face);
}

/* The face is the box around the pixels that differ from the mean colour of the frame's border. */
JNIEXPORT jint JNICALL Java_ai_icenter_face3d_native_1lib_Face3DWrapper_process(JNIEnv *env, jclass cls, jlong handle,
		jobject bitmap)
{
	face_t *face = (face_t *) (intptr_t) handle;
	frame_t f;
	if (face == NULL) return NO_FACE;
	if (now() - face->start >= face->time_limit) return TIME_EXCEED;
	if (!read_frame(env, bitmap, &f)) return NO_FACE;

	long border = 0, rgb[3] = {0, 0, 0};
	for (int y = 0; y < f.h; y++)
		for (int x = 0; x < f.w; x++) {
			if (y != 0 && y != f.h - 1 && x != 0 && x != f.w - 1) continue;
			jint p = f.px[y * f.w + x];
			rgb[0] += (p >> 16) & 255, rgb[1] += (p >> 8) & 255, rgb[2] += p & 255, border++;
		}
	for (int i = 0; i < 3; i++) rgb[i] /= border;

	long count = 0;
	int left = f.w, top = f.h, right = -1, bottom = -1;
	for (int y = 0; y < f.h; y++)
		for (int x = 0; x < f.w; x++) {
			jint p = f.px[y * f.w + x];
			long d = labs(((p >> 16) & 255) - rgb[0]) + labs(((p >> 8) & 255) - rgb[1]) + labs((p & 255) - rgb[2]);
			if (d <= 60) continue;
			count++;
			if (x < left) left = x;
			if (x > right) right = x;
			if (y < top) top = y;
			if (y > bottom) bottom = y;
		}

	int status;
	if (count < (long) f.w * f.h / 50) {
		status = NO_FACE;
	} else {
		int bw = right - left + 1, bh = bottom - top + 1;
		float size = fmaxf((float) bw / f.w, (float) bh / f.h);
		status = size < 0.35f ? TOO_FAR : size > 0.9f ? TOO_NEAR : FIT;

		/* Height grid of the face box: x and y in frame units, z from the luminance. */
		float grid[SCAN * SCAN];
		cell_means(&f, left, top, bw, bh, SCAN, grid);
		pthread_mutex_lock(&face->lock);
		for (int i = 0; i < SCAN * SCAN; i++) {
			face->last[3 * i] = (left + (i % SCAN + 0.5f) * bw / SCAN) / f.w;
			face->last[3 * i + 1] = (top + (i / SCAN + 0.5f) * bh / SCAN) / f.h;
			face->last[3 * i + 2] = grid[i];
		}
		face->has_last = 1;
		pthread_mutex_unlock(&face->lock);
	}
	free(f.px);
	return status;
}

/* Keeps the last analysed face as one capture of the 3D scan. */
JNIEXPORT void JNICALL Java_ai_icenter_face3d_native_1lib_Face3DWrapper_notifyCapture(JNIEnv *env, jclass cls, jlong handle)
{
	face_t *face = (face_t *) (intptr_t) handle;
	if (face == NULL) return;
	pthread_mutex_lock(&face->lock);
	if (face->has_last && face->captures < MAX_CAPTURES)
		memcpy(face->scan[face->captures++], face->last, sizeof(face->last));
	pthread_mutex_unlock(&face->lock);
}

/* The captures' points, x y z each, in capture order. */
JNIEXPORT jfloatArray JNICALL Java_ai_icenter_face3d_native_1lib_Face3DWrapper_get3DScan(JNIEnv *env, jclass cls, jlong handle)
{
	face_t *face = (face_t *) (intptr_t) handle;
	int captures = face == NULL ? 0 : face->captures;
	jfloatArray result = (*env)->NewFloatArray(env, captures * SCAN * SCAN * 3);
	for (int i = 0; i < captures; i++)
		(*env)->SetFloatArrayRegion(env, result, i * SCAN * SCAN * 3, SCAN * SCAN * 3, face->scan[i]);
	return result;
}

JNIEXPORT jstring JNICALL Java_ai_icenter_face3d_native_1lib_Utils_getVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "face3d-stand-in-1.0");
}

JNIEXPORT jstring JNICALL Java_ai_icenter_face3d_native_1lib_Face3DEncryption_getPublicKey(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, PUBLIC_KEY);
}
