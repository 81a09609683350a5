/*
 * Stand-in for the MPlayerDroid engine (MPlayer for Android, a media engine and renderer that
 * cannot be had here). It is a real JNI library with the natives MPlayerController declares and
 * runs a main loop like the engine's, but it decodes nothing: event 13 checks the file name, opens
 * the audio environment, hands it one buffer of silence and reports playing; 3 toggles pause;
 * 2 stops; 1000 ends the loop. The reports tell what it did with the file.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_ENGINES 64
#define QUEUE_SIZE 64
#define EVENT_STOP 2
#define EVENT_PAUSE 3
#define EVENT_PLAY 13
#define EVENT_QUIT 1000

typedef struct {
	jobject controller;      /* global ref; NULL when the slot is free */
	int events[QUEUE_SIZE];
	int head, count;
	char filename[2048];
	int playing, paused, visible, glDisabled, scenes;
	int tries;               /* play events for the current file */
	long bytes;              /* audio bytes handed to the audio environment */
	time_t playStart;
	char lastError[64];
} Engine;

static Engine engines[MAX_ENGINES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static int sdkVersion;

/* Finds the engine of this controller, or takes a free slot for it. Called with lock held. */
static Engine *engine_for(JNIEnv *env, jobject thiz) {
	Engine *free_slot = NULL;
	for (int i = 0; i < MAX_ENGINES; i++) {
		if (engines[i].controller == NULL) {
			if (free_slot == NULL) free_slot = &engines[i];
		} else if ((*env)->IsSameObject(env, engines[i].controller, thiz)) {
			return &engines[i];
		}
	}
	if (free_slot != NULL) {
		memset(free_slot, 0, sizeof(Engine));
		free_slot->controller = (*env)->NewGlobalRef(env, thiz);
		free_slot->visible = 1;
	}
	return free_slot;
}

static jint call_static(JNIEnv *env, jclass cls, const char *name, const char *sig, ...) {
	jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
	if (m == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	va_list args;
	va_start(args, sig);
	jint r = (*env)->CallStaticIntMethodV(env, cls, m, args);
	va_end(args);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	return r;
}

static void message(JNIEnv *env, jclass cls, const char *text) {
	jstring s = (*env)->NewStringUTF(env, text);
	call_static(env, cls, "fromjniOnMessage", "(Ljava/lang/String;)I", s);
	(*env)->DeleteLocalRef(env, s);
}

/* A URL: a scheme of letters, digits, '+', '-' or '.', then "://" and something after it. */
static int is_url(const char *name) {
	const char *sep = strstr(name, "://");
	if (sep == NULL || sep == name || sep[3] == '\0') return 0;
	for (const char *p = name; p < sep; p++) {
		char c = *p;
		if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'))
			return 0;
	}
	return 1;
}

static void stop_playing(JNIEnv *env, jclass cls, Engine *e) {
	if (!e->playing) return;
	e->playing = 0;
	e->paused = 0;
	call_static(env, cls, "fromjniEndAudioEnvironment", "()I");
	call_static(env, cls, "fromjniSetPlayingState", "(I)I", 0);
}

static void play(JNIEnv *env, jclass cls, Engine *e, const char *file) {
	char text[2100];
	stop_playing(env, cls, e);
	e->tries++;
	snprintf(text, sizeof text, "Connecting to %s", file);
	message(env, cls, text);
	if (!is_url(file)) {
		snprintf(e->lastError, sizeof e->lastError, "%s", file[0] ? "not_a_url" : "no_file");
		call_static(env, cls, "fromjniSetPlayingState", "(I)I", 0);
		return;
	}
	/* 44.1 kHz, stereo, 16 bits; one 4096-byte buffer of silence */
	const int size = 4096;
	if (call_static(env, cls, "fromjniRequestAudioEnvironment", "(IIII)I", 44100, 2, 16, size) == 0) {
		snprintf(e->lastError, sizeof e->lastError, "no_audio");
		call_static(env, cls, "fromjniSetPlayingState", "(I)I", 0);
		return;
	}
	jbyteArray silence = (*env)->NewByteArray(env, size);
	jint taken = call_static(env, cls, "fromjniNewBufferAvailable", "([B)I", silence);
	(*env)->DeleteLocalRef(env, silence);
	if (taken > 0) e->bytes += taken;
	e->lastError[0] = '\0';
	e->playing = 1;
	e->playStart = time(NULL);
	message(env, cls, "Playing");
	call_static(env, cls, "fromjniSetPlayingState", "(I)I", 1);
}

JNIEXPORT void JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniSetVersion(JNIEnv *env, jobject thiz, jint version) {
	sdkVersion = version;
}

JNIEXPORT void JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniCallMPlayerMain(JNIEnv *env, jobject thiz, jobjectArray args) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	pthread_mutex_lock(&lock);
	Engine *e = engine_for(env, thiz);
	pthread_mutex_unlock(&lock);
	if (e == NULL) return;
	for (;;) {
		char file[sizeof e->filename];
		pthread_mutex_lock(&lock);
		while (e->count == 0) pthread_cond_wait(&changed, &lock);
		int event = e->events[e->head];
		e->head = (e->head + 1) % QUEUE_SIZE;
		e->count--;
		memcpy(file, e->filename, sizeof file);
		pthread_mutex_unlock(&lock);

		if (event == EVENT_QUIT) {
			stop_playing(env, cls, e);
			break;
		} else if (event == EVENT_PLAY) {
			play(env, cls, e, file);
		} else if (event == EVENT_STOP) {
			stop_playing(env, cls, e);
		} else if (event == EVENT_PAUSE && e->playing) {
			e->paused = !e->paused;
			call_static(env, cls, "fromjniPauseAudioEnvironment", "(I)I", e->paused);
			call_static(env, cls, "fromjniSetPlayingState", "(I)I", e->paused ? 2 : 1);
		}
	}
	pthread_mutex_lock(&lock);
	(*env)->DeleteGlobalRef(env, e->controller);
	e->controller = NULL;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniGuiSetEvent(JNIEnv *env, jobject thiz, jint event) {
	pthread_mutex_lock(&lock);
	Engine *e = engine_for(env, thiz);
	int queued = 0;
	if (e != NULL && e->count < QUEUE_SIZE) {
		e->events[(e->head + e->count) % QUEUE_SIZE] = event;
		e->count++;
		queued = 1;
		pthread_cond_broadcast(&changed);
	}
	pthread_mutex_unlock(&lock);
	return queued ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniMplSetFilename(JNIEnv *env, jobject thiz, jstring filename) {
	const char *name = filename ? (*env)->GetStringUTFChars(env, filename, NULL) : NULL;
	pthread_mutex_lock(&lock);
	Engine *e = engine_for(env, thiz);
	if (e != NULL) {
		if (strcmp(e->filename, name ? name : "") != 0) {
			e->tries = 0;
			e->bytes = 0;
		}
		snprintf(e->filename, sizeof e->filename, "%s", name ? name : "");
	}
	pthread_mutex_unlock(&lock);
	if (name) (*env)->ReleaseStringUTFChars(env, filename, name);
}

JNIEXPORT void JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniGlIsDisabled(JNIEnv *env, jobject thiz, jint data) {
	pthread_mutex_lock(&lock);
	Engine *e = engine_for(env, thiz);
	if (e) e->glDisabled = data;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniIsPlaying(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	Engine *e = engine_for(env, thiz);
	int playing = e ? e->playing : 0;
	pthread_mutex_unlock(&lock);
	return playing;
}

JNIEXPORT jint JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniGuiIsVisible(JNIEnv *env, jobject thiz, jint data) {
	pthread_mutex_lock(&lock);
	Engine *e = engine_for(env, thiz);
	if (e) e->visible = data;
	pthread_mutex_unlock(&lock);
	return data;
}

JNIEXPORT void JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniSceneChanged(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	Engine *e = engine_for(env, thiz);
	if (e) e->scenes++;
	pthread_mutex_unlock(&lock);
}

/* Percent-encodes everything but letters, digits and "-_.~". */
static void url_encode(const char *in, char *out, size_t size) {
	size_t n = 0;
	for (; *in && n + 4 < size; in++) {
		unsigned char c = (unsigned char) *in;
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("-_.~", c))
			out[n++] = c;
		else
			n += snprintf(out + n, size - n, "%%%02X", c);
	}
	out[n] = '\0';
}

/* Key/value pairs joined by the markers the app turns into '=' and '&' after URL-encoding it. */
JNIEXPORT jstring JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniGetErrorReport(JNIEnv *env, jobject thiz) {
	char report[2400];
	pthread_mutex_lock(&lock);
	Engine *e = engine_for(env, thiz);
	snprintf(report, sizeof report, "errorCHANNEQUALTO%sCHANNERRPARAMtriesCHANNEQUALTO%dCHANNERRPARAMfileCHANNEQUALTO%s",
			e && e->lastError[0] ? e->lastError : "none", e ? e->tries : 0, e ? e->filename : "");
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, report);
}

/* A query string: the file, the tries, the audio bytes handed on and the seconds played. */
JNIEXPORT jstring JNICALL Java_com_calladex_mplayerdroid_MPlayerController_jniGetPlaybackReport(JNIEnv *env, jobject thiz) {
	char file[6200], report[6400];
	pthread_mutex_lock(&lock);
	Engine *e = engine_for(env, thiz);
	url_encode(e ? e->filename : "", file, sizeof file);
	long seconds = (e && e->playing) ? (long) (time(NULL) - e->playStart) : 0;
	snprintf(report, sizeof report, "file=%s&tries=%d&bytes=%ld&seconds=%ld", file, e ? e->tries : 0, e ? e->bytes : 0L, seconds);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, report);
}
