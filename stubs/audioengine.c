/*
 * Stand-in for the native audio module (library "audioengine", JNI for
 * com.dormevex.audioengine.AudioEngine). A plain stand-in, not a sound driver: the output
 * has no device behind it. It queues the written buffers and "plays" them out in real time
 * at the opened rate, so getBufferingCount falls as time passes, write waits while
 * bufferCount buffers are queued, flush drops the queue and pause stops the drain.
 * The stretch functions really stretch 16-bit PCM by the set ratio (linear resampling).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_QUEUE 64

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static int sOpened, sPlaying, sRate, sChannels, sBufferCount;
static int sQueue[MAX_QUEUE];	/* queued buffer lengths in sample frames */
static int sHead, sCount;
static double sHeadLeft;		/* frames of the head buffer not yet played */
static long long sLastTime;

static float sStretch = 1.0f;

static long long nowNs(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* drain the queue by the time gone since the last call (lock held) */
static void update(void)
{
	long long now = nowNs();
	double budget = sPlaying ? (double)(now - sLastTime) * sRate / 1e9 : 0;
	sLastTime = now;
	while (sCount > 0 && budget > 0) {
		double take = budget < sHeadLeft ? budget : sHeadLeft;
		sHeadLeft -= take;
		budget -= take;
		if (sHeadLeft <= 0) {
			sHead = (sHead + 1) % MAX_QUEUE;
			sCount--;
			sHeadLeft = sCount > 0 ? sQueue[sHead] : 0;
		}
	}
}

static void clearQueue(void)
{
	sHead = sCount = 0;
	sHeadLeft = 0;
}

JNIEXPORT jboolean JNICALL Java_com_dormevex_audioengine_AudioEngine_openOutput(JNIEnv *env, jclass cls, jint rate, jint channels, jint bufferCount)
{
	if (rate <= 0 || channels < 1 || channels > 2 || bufferCount < 1 || bufferCount > MAX_QUEUE)
		return JNI_FALSE;
	pthread_mutex_lock(&sLock);
	sRate = rate;
	sChannels = channels;
	sBufferCount = bufferCount;
	sPlaying = 0;
	clearQueue();
	sLastTime = nowNs();
	sOpened = 1;
	pthread_mutex_unlock(&sLock);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dormevex_audioengine_AudioEngine_closeOutput(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&sLock);
	sOpened = sPlaying = 0;
	clearQueue();
	pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL Java_com_dormevex_audioengine_AudioEngine_play(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&sLock);
	if (sOpened && !sPlaying) {
		sLastTime = nowNs();
		sPlaying = 1;
	}
	pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL Java_com_dormevex_audioengine_AudioEngine_pause(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&sLock);
	update();
	sPlaying = 0;
	pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL Java_com_dormevex_audioengine_AudioEngine_stop(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&sLock);
	sPlaying = 0;
	clearQueue();
	pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL Java_com_dormevex_audioengine_AudioEngine_flush(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&sLock);
	update();
	clearQueue();
	pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL Java_com_dormevex_audioengine_AudioEngine_setVolume(JNIEnv *env, jclass cls, jint volume)
{
	/* no device: the volume changes nothing that can be heard */
}

JNIEXPORT void JNICALL Java_com_dormevex_audioengine_AudioEngine_write(JNIEnv *env, jclass cls, jobject buffer, jint length)
{
	pthread_mutex_lock(&sLock);
	if (!sOpened || buffer == NULL || length <= 0) {
		pthread_mutex_unlock(&sLock);
		return;
	}
	update();
	/* wait while the queue is full and draining */
	while (sOpened && sPlaying && sCount >= sBufferCount) {
		long long ns = (long long)(sHeadLeft * 1e9 / sRate) + 1000000;
		struct timespec ts = { ns / 1000000000LL, ns % 1000000000LL };
		pthread_mutex_unlock(&sLock);
		nanosleep(&ts, NULL);
		pthread_mutex_lock(&sLock);
		update();
	}
	/* paused with a full queue: the buffer is dropped */
	if (sOpened && sCount < sBufferCount) {
		int frames = length / (2 * sChannels);
		sQueue[(sHead + sCount) % MAX_QUEUE] = frames;
		if (sCount++ == 0)
			sHeadLeft = frames;
	}
	pthread_mutex_unlock(&sLock);
}

JNIEXPORT jint JNICALL Java_com_dormevex_audioengine_AudioEngine_getBufferingCount(JNIEnv *env, jclass cls)
{
	int count;
	pthread_mutex_lock(&sLock);
	update();
	count = sCount;
	pthread_mutex_unlock(&sLock);
	return count;
}

JNIEXPORT void JNICALL Java_com_dormevex_audioengine_AudioEngine_audioStretchOpen(JNIEnv *env, jclass cls, jint channels, jint rate)
{
	sStretch = 1.0f;
}

JNIEXPORT void JNICALL Java_com_dormevex_audioengine_AudioEngine_audioStretchSetStretch(JNIEnv *env, jclass cls, jfloat stretch)
{
	sStretch = stretch > 0 ? stretch : 1.0f;
}

JNIEXPORT void JNICALL Java_com_dormevex_audioengine_AudioEngine_audioStretchClose(JNIEnv *env, jclass cls)
{
	sStretch = 1.0f;
}

/* stretch length bytes of 16-bit PCM in place; capacity bytes available; returns new length */
static int stretch(short *pcm, int channels, int length, int capacity)
{
	int in, out, i, c;
	short *src;
	if (length > capacity)
		length = capacity;
	if (channels < 1 || length <= 0)
		return length < 0 ? 0 : length;
	in = length / (2 * channels);
	out = (int)(in * sStretch + 0.5f);
	if (out > capacity / (2 * channels))
		out = capacity / (2 * channels);
	if (in < 2 || out <= 0)
		return in * 2 * channels;
	src = malloc((size_t)in * 2 * channels);
	if (src == NULL)
		return length;
	memcpy(src, pcm, (size_t)in * 2 * channels);
	for (i = 0; i < out; i++) {
		double pos = (double)i * (in - 1) / (out > 1 ? out - 1 : 1);
		int i0 = (int)pos;
		int i1 = i0 + 1 < in ? i0 + 1 : in - 1;
		double f = pos - i0;
		for (c = 0; c < channels; c++)
			pcm[i * channels + c] = (short)(src[i0 * channels + c] * (1 - f) + src[i1 * channels + c] * f);
	}
	free(src);
	return out * 2 * channels;
}

JNIEXPORT jint JNICALL Java_com_dormevex_audioengine_AudioEngine_audioStretchProcess(JNIEnv *env, jclass cls, jint channels, jbyteArray buffer, jint length)
{
	jbyte *pcm;
	int result;
	if (buffer == NULL)
		return 0;
	pcm = (*env)->GetByteArrayElements(env, buffer, NULL);
	if (pcm == NULL)
		return 0;
	result = stretch((short *)pcm, channels, length, (*env)->GetArrayLength(env, buffer));
	(*env)->ReleaseByteArrayElements(env, buffer, pcm, 0);
	return result;
}

JNIEXPORT jint JNICALL Java_com_dormevex_audioengine_AudioEngine_audioStretchProcessDirect(JNIEnv *env, jclass cls, jint channels, jobject buffer, jint length)
{
	void *pcm = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
	if (pcm == NULL)
		return 0;
	return stretch(pcm, channels, length, (int)(*env)->GetDirectBufferCapacity(env, buffer));
}
