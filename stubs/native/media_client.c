/*
 * Stand-in for the native media client libVNMediaClient-jni (a network client and decoder,
 * which can't be had here). It implements the natives of com.alvotro.mplayer.MediaPlayer:
 * each session delivers a generated test stream, a 320x240 picture with a bar that moves with
 * the stream time and its object metadata, or a tone, through the player's own callbacks, from
 * a delivery thread of its own. Stream time starts at the URL's start= epoch seconds (archive),
 * else now (live).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define STATUS_PLAY_SERVER 1
#define STATUS_STOP 3
#define WIDTH 320
#define HEIGHT 240
#define BAR 16
#define AUDIO_RATE 8000
#define AUDIO_BLOCK 800 /* samples: 100 ms */
#define METADATA_TAGID 0xFFFF

typedef struct Session {
	jlong id;
	int audio;
	int archive;
	int stopped;
	int paused;
	int direction;
	int stepMode;
	float speed;
	long long time; /* stream time, microseconds */
	long long jump; /* epoch microseconds to go on from, or -1 */
	int interval;   /* microseconds between frames */
	jobject player;
	struct Session *next;
} Session;

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Session *sessions;
static jlong lastId;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	return JNI_VERSION_1_6;
}

/* locks the sessions and gives the one with that id, or NULL; the caller unlocks */
static Session *lockSession(jlong id)
{
	Session *s;
	pthread_mutex_lock(&lock);
	for (s = sessions; s != NULL && s->id != id; s = s->next)
		;
	return s;
}

static void check(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static jmethodID method(JNIEnv *env, jobject player, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, player);
	jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	return m;
}

static void callVoid(JNIEnv *env, jobject player, const char *name, const char *sig, ...)
{
	va_list args;
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, player, method(env, player, name, sig), args);
	va_end(args);
	check(env);
}

static void callString(JNIEnv *env, jobject player, const char *name, const char *value)
{
	jstring str = (*env)->NewStringUTF(env, value);
	callVoid(env, player, name, "(Ljava/lang/String;)V", str);
	(*env)->DeleteLocalRef(env, str);
}

static long long now(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return tv.tv_sec * 1000000LL + tv.tv_usec;
}

static int put16(unsigned char *p, int code, int value)
{
	p[0] = code;
	p[1] = value >> 8;
	p[2] = value;
	return 3;
}

static int put32(unsigned char *p, int code, int value)
{
	p[0] = code;
	p[1] = value >> 24;
	p[2] = value >> 16;
	p[3] = value >> 8;
	p[4] = value;
	return 5;
}

/* Object metadata in the player's format: a box around the bar, and the stream time as
 * the text of metadata tag 1. */
static int metadata(unsigned char *p, int bar, long long t)
{
	char text[32];
	time_t secs = t / 1000000;
	int n = 0, len;
	strftime(text, sizeof text, "%Y-%m-%d %H:%M:%S", gmtime(&secs));
	len = strlen(text);
	n += put16(p + n, 0x01, 1);
	p[n++] = 0x02; p[n++] = 1; /* box */
	n += put16(p + n, 0x03, bar + BAR / 2);
	n += put16(p + n, 0x04, HEIGHT / 2);
	n += put16(p + n, 0x06, BAR + 8);
	n += put16(p + n, 0x05, HEIGHT - 20);
	n += put32(p + n, 0x07, 0x00FF00);
	p[n++] = 0x08; p[n++] = 2;
	n += put16(p + n, 0x01, METADATA_TAGID);
	p[n++] = 0x02; p[n++] = 3; /* text */
	n += put16(p + n, 0x03, 0);
	n += put16(p + n, 0x04, 1); /* the metadata tag */
	n += put16(p + n, 0x05, 10);
	n += put32(p + n, 0x07, 0xFFFF00);
	p[n++] = 0x09; p[n++] = len;
	memcpy(p + n, text, len);
	n += len;
	p[n++] = 0x7F;
	memset(p + n, 0, 8);
	return n + 8;
}

static void showFrame(JNIEnv *env, jobject player, jbyteArray *image, unsigned char *pixels,
		long long t, long long bs, long long be)
{
	unsigned char objs[128];
	int bar = (int)(t / 100000 % (WIDTH - BAR)); /* 10 pixels a second */
	int x, y, n;
	jbyteArray objsData;
	if ((*env)->CallIntMethod(env, player, method(env, player, "isDisplayReady", "()I")) == 0) {
		check(env);
		return;
	}
	if (*image == NULL) {
		jobject local = (*env)->CallObjectMethod(env, player,
				method(env, player, "createRGB24Image", "(IIF)[B"), WIDTH, HEIGHT, 1.0f);
		check(env);
		if (local == NULL)
			return;
		*image = (*env)->NewGlobalRef(env, local);
	}
	for (y = 0; y < HEIGHT; y++) {
		for (x = 0; x < WIDTH; x++) {
			unsigned char *px = pixels + (y * WIDTH + x) * 3; /* BGR */
			int lit = x >= bar && x < bar + BAR;
			px[0] = lit ? 255 : 96 + y / 4;
			px[1] = lit ? 255 : 48;
			px[2] = lit ? 255 : 16;
		}
	}
	(*env)->SetByteArrayRegion(env, *image, 0, WIDTH * HEIGHT * 3, (jbyte *)pixels);
	n = metadata(objs, bar, t);
	objsData = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, objsData, 0, n, (jbyte *)objs);
	callVoid(env, player, "displayFrame", "(IIIIIII[B)V",
			(jint)(t / 1000000), (jint)(t % 1000000), (jint)(bs / 1000000), (jint)(bs % 1000000),
			(jint)(be / 1000000), (jint)(be % 1000000), WIDTH * HEIGHT * 3, objsData);
}

static void playTone(JNIEnv *env, jobject player, double *phase, long long t, long long bs, long long be)
{
	short samples[AUDIO_BLOCK];
	jbyteArray pcm = (*env)->NewByteArray(env, sizeof samples);
	int i;
	for (i = 0; i < AUDIO_BLOCK; i++) {
		samples[i] = (short)(8000 * sin(*phase));
		*phase += 2 * M_PI * 440 / AUDIO_RATE;
	}
	(*env)->SetByteArrayRegion(env, pcm, 0, sizeof samples, (jbyte *)samples);
	callVoid(env, player, "playPCMFrame", "([BIIIIIIII)V", pcm, (jint)sizeof samples,
			(jint)(t / 1000000), (jint)(t % 1000000), (jint)(bs / 1000000), (jint)(bs % 1000000),
			(jint)(be / 1000000), (jint)(be % 1000000), 0);
}

static void *deliver(void *arg)
{
	Session *s = arg, **p;
	JNIEnv *env;
	jbyteArray image = NULL;
	unsigned char *pixels = malloc(WIDTH * HEIGHT * 3);
	long long bufferStart = s->time, bufferEnd = s->time, t;
	double phase = 0;
	int playing = 0, interval;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	callString(env, s->player, "setStreamType", s->archive ? "archive" : "live");
	if (s->audio)
		callVoid(env, s->player, "configureAudioDevice", "(III)V", AUDIO_RATE, 16, 1);
	for (;;) {
		pthread_mutex_lock(&lock);
		if (s->stopped) {
			pthread_mutex_unlock(&lock);
			break;
		}
		if (s->paused) {
			playing = 0;
			pthread_mutex_unlock(&lock);
			usleep(20000);
			continue;
		}
		if (s->jump >= 0) {
			s->time = bufferStart = bufferEnd = s->jump;
			s->jump = -1;
		}
		t = s->time;
		s->time += (long long)(s->interval * s->speed) * s->direction;
		interval = s->interval;
		pthread_mutex_unlock(&lock);

		(*env)->PushLocalFrame(env, 16);
		if (!playing) {
			callVoid(env, s->player, "changeStatus", "(I)V", STATUS_PLAY_SERVER);
			playing = 1;
		}
		if (t > bufferEnd || t < bufferStart) {
			if (t > bufferEnd)
				bufferEnd = t;
			else
				bufferStart = t;
			callVoid(env, s->player, "bufferChanged", "(IIII)V",
					(jint)(bufferStart / 1000000), (jint)(bufferStart % 1000000),
					(jint)(bufferEnd / 1000000), (jint)(bufferEnd % 1000000));
		}
		if (s->audio)
			playTone(env, s->player, &phase, t, bufferStart, bufferEnd);
		else
			showFrame(env, s->player, &image, pixels, t, bufferStart, bufferEnd);
		(*env)->PopLocalFrame(env, NULL);
		usleep(interval);
	}
	pthread_mutex_lock(&lock);
	for (p = &sessions; *p != s; p = &(*p)->next)
		;
	*p = s->next;
	pthread_mutex_unlock(&lock);
	if (image != NULL)
		(*env)->DeleteGlobalRef(env, image);
	(*env)->DeleteGlobalRef(env, s->player);
	(*jvm)->DetachCurrentThread(jvm);
	free(pixels);
	free(s);
	return NULL;
}

JNIEXPORT void JNICALL Java_com_alvotro_mplayer_MediaPlayer_play(JNIEnv *env, jobject player,
		jstring url, jint streamOverTCP, jint streamOverHTTP, jint audioFlag, jint maxHWFrameRate)
{
	const char *u = (*env)->GetStringUTFChars(env, url, NULL);
	const char *start = strstr(u, "start=");
	jclass cls = (*env)->GetObjectClass(env, player);
	Session *s;
	pthread_t thread;
	jlong id;
	pthread_mutex_lock(&lock);
	id = ++lastId;
	pthread_mutex_unlock(&lock);
	(*env)->SetLongField(env, player,
			(*env)->GetFieldID(env, cls, audioFlag ? "mpAudioID" : "mpVideoID", "J"), id);
	(*env)->DeleteLocalRef(env, cls);
	if ((strncmp(u, "rtsp://", 7) != 0 && strncmp(u, "http://", 7) != 0) || strchr("/:?", u[7]) != NULL) {
		char msg[512];
		snprintf(msg, sizeof msg, "Invalid URL \"%s\": rtsp:// or http:// and a host expected", u);
		(*env)->ReleaseStringUTFChars(env, url, u);
		callVoid(env, player, "setResultCode", "(I)V", 400);
		callString(env, player, "setResultMsg", msg);
		callVoid(env, player, "changeStatus", "(I)V", STATUS_STOP);
		return;
	}
	s = calloc(1, sizeof *s);
	s->id = id;
	s->audio = audioFlag;
	s->archive = start != NULL;
	s->time = start != NULL ? atoll(start + 6) * 1000000LL : now();
	s->jump = -1;
	s->direction = 1;
	s->speed = 1;
	s->interval = audioFlag ? 1000000LL * AUDIO_BLOCK / AUDIO_RATE : 1000000 / (maxHWFrameRate < 10 ? maxHWFrameRate : 10);
	s->player = (*env)->NewGlobalRef(env, player);
	(*env)->ReleaseStringUTFChars(env, url, u);
	pthread_mutex_lock(&lock);
	s->next = sessions;
	sessions = s;
	pthread_mutex_unlock(&lock);
	pthread_create(&thread, NULL, deliver, s);
	pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_alvotro_mplayer_MediaPlayer_stop(JNIEnv *env, jobject player, jlong id)
{
	Session *s = lockSession(id);
	if (s != NULL)
		s->stopped = 1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alvotro_mplayer_MediaPlayer_pause(JNIEnv *env, jobject player, jlong id)
{
	Session *s = lockSession(id);
	if (s != NULL)
		s->paused = 1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alvotro_mplayer_MediaPlayer_resume(JNIEnv *env, jobject player, jlong id, jint direction)
{
	Session *s = lockSession(id);
	if (s != NULL) {
		s->paused = 0;
		s->direction = direction < 0 ? -1 : 1;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alvotro_mplayer_MediaPlayer_speed(JNIEnv *env, jobject player, jlong id, jfloat speed)
{
	Session *s = lockSession(id);
	if (s != NULL)
		s->speed = speed;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alvotro_mplayer_MediaPlayer_stepMode(JNIEnv *env, jobject player, jlong id, jint stepMode)
{
	Session *s = lockSession(id);
	if (s != NULL)
		s->stepMode = stepMode;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alvotro_mplayer_MediaPlayer_jumpToTimestamp(JNIEnv *env, jobject player, jlong id, jint seconds)
{
	Session *s = lockSession(id);
	if (s != NULL)
		s->jump = seconds * 1000000LL;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alvotro_mplayer_MediaPlayer_setBandwidth(JNIEnv *env, jobject player, jlong id, jint bandwidth)
{
	char msg[128];
	snprintf(msg, sizeof msg, "Session %lld: bandwidth %d", (long long)id, bandwidth);
	callString(env, player, "log", msg);
}

JNIEXPORT void JNICALL Java_com_alvotro_mplayer_MediaPlayer_setAnalyticsKeysVisualisation(JNIEnv *env, jobject player,
		jlong id, jstring keys)
{
	const char *k = (*env)->GetStringUTFChars(env, keys, NULL);
	char msg[512];
	snprintf(msg, sizeof msg, "Session %lld: analytics keys visualisation %s", (long long)id, k);
	(*env)->ReleaseStringUTFChars(env, keys, k);
	callString(env, player, "log", msg);
}

JNIEXPORT void JNICALL Java_com_alvotro_mplayer_MediaPlayer_saveCurrentVideoFrame(JNIEnv *env, jobject player,
		jstring fileName, jbyteArray screenShot)
{
	const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
	jsize len = (*env)->GetArrayLength(env, screenShot);
	jbyte *bytes = (*env)->GetByteArrayElements(env, screenShot, NULL);
	FILE *f = fopen(name, "wb");
	if (f == NULL || fwrite(bytes, 1, len, f) != (size_t)len) {
		char msg[512];
		snprintf(msg, sizeof msg, "Failed to save snapshot to %s", name);
		callString(env, player, "log", msg);
	}
	if (f != NULL)
		fclose(f);
	(*env)->ReleaseByteArrayElements(env, screenShot, bytes, JNI_ABORT);
	(*env)->ReleaseStringUTFChars(env, fileName, name);
}
