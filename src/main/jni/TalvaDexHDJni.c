/* Native side of com.talvadex.jni.PhoneGapAPI: the app's link to a remote peer,
 * one-line JSON messages over TCP, one message a line. */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define ERR_NO_DEVICE_ID "1"

static JavaVM *vm;
static jclass api;
static char *ext, *uuid, *out;
static int sock = -1, signingOut;
static size_t outLen;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void call(JNIEnv *env, const char *name, const char *sig, jstring arg) {
	(*env)->CallStaticVoidMethod(env, api, (*env)->GetStaticMethodID(env, api, name, sig), arg);
	if (arg) (*env)->DeleteLocalRef(env, arg);
}

/* The unescaped string value of "key" in a one-line JSON object, or NULL. */
static char *field(const char *json, const char *key) {
	size_t n = strlen(key);
	for (const char *p = json; (p = strchr(p, '"')); p++) {
		if (strncmp(p + 1, key, n) || p[n + 1] != '"') continue;
		const char *s = p + n + 2 + strspn(p + n + 2, " ");
		if (*s++ != ':') continue;
		s += strspn(s, " ");
		if (*s++ != '"') return NULL;
		char *v = malloc(strlen(s) + 1), *d = v;
		unsigned c;
		int k;
		for (; *s && *s != '"'; s++) {
			if (*s != '\\') { *d++ = *s; continue; }
			const char *e = strchr("b\bf\fn\nr\rt\t", *++s);
			if (*s == 'u' && sscanf(s + 1, "%4x%n", &c, &k) == 1) {
				s += k;
				if (c < 0x80) *d++ = c;
				else if (c < 0x800) { *d++ = 0xC0 | c >> 6; *d++ = 0x80 | (c & 0x3F); }
				else { *d++ = 0xE0 | c >> 12; *d++ = 0x80 | (c >> 6 & 0x3F); *d++ = 0x80 | (c & 0x3F); }
			} else if (*s) *d++ = e ? e[1] : *s;
			else s--;
		}
		*d = 0;
		return v;
	}
	return NULL;
}

static int isType(const char *json, const char *type) {
	char *t = field(json, "type");
	int r = t && !strcmp(t, type);
	free(t);
	return r;
}

static void received(JNIEnv *env, char *line) {
	call(env, "OnReceive", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, line));
	char *name = field(line, "name"), *text = field(line, "text"), path[4096];
	FILE *f = NULL;
	if (isType(line, "File") && name && text && snprintf(path, sizeof path, "%s/%s", ext, name) > 0)
		f = fopen(path, "w");
	if (f) {
		fputs(text, f);
		fclose(f);
		call(env, "OpenFile", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, path));
	}
	free(name);
	free(text);
}

static void *reader(void *arg) {
	int fd = (int) (long) arg;
	JNIEnv *env;
	(*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
	size_t cap = 4096, len = 0;
	char *buf = malloc(cap), *nl;
	ssize_t n;
	while ((n = recv(fd, buf + len, cap - len - 1, 0)) > 0) {
		buf[len += n] = 0;
		while ((nl = strchr(buf, '\n'))) {
			*nl = 0;
			received(env, buf);
			len -= nl + 1 - buf;
			memmove(buf, nl + 1, len + 1);
		}
		if (len + 1 == cap) buf = realloc(buf, cap *= 2);
	}
	free(buf);
	pthread_mutex_lock(&lock);
	if (sock == fd) sock = -1;
	pthread_mutex_unlock(&lock);
	close(fd);
	call(env, "OnClose", "()V", NULL);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* A connected socket to "host:port", or -1. */
static int connectTo(const char *server) {
	char *host = strdup(server), *port = strrchr(host, ':');
	struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *res, *a;
	int fd = -1;
	if (port) *port++ = 0;
	if (port && !getaddrinfo(host, port, &hints, &res)) {
		for (a = res; a && fd < 0; a = a->ai_next) {
			fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
			if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen)) { close(fd); fd = -1; }
		}
		freeaddrinfo(res);
	}
	free(host);
	return fd;
}

static void queue(const char *text) {
	size_t n = strlen(text);
	out = realloc(out, outLen + n);
	memcpy(out + outLen, text, n);
	outLen += n;
}

JNIEXPORT void JNICALL Java_com_talvadex_jni_PhoneGapAPI_Initialize(JNIEnv *env, jclass cls,
		jstring path, jstring extPath, jstring id) {
	const char *s = id ? (*env)->GetStringUTFChars(env, id, NULL) : NULL;
	if (s && *s) uuid = strdup(s);
	if (s) (*env)->ReleaseStringUTFChars(env, id, s);
	if (!uuid) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "com/talvadex/jni/PhoneGapAPIException"), ERR_NO_DEVICE_ID);
		return;
	}
	s = (*env)->GetStringUTFChars(env, extPath, NULL);
	ext = strdup(s);
	(*env)->ReleaseStringUTFChars(env, extPath, s);
	(*env)->GetJavaVM(env, &vm);
	api = (*env)->NewGlobalRef(env, cls);
}

JNIEXPORT void JNICALL Java_com_talvadex_jni_PhoneGapAPI_SendMessage(JNIEnv *env, jclass cls, jstring message) {
	const char *msg = (*env)->GetStringUTFChars(env, message, NULL), *brace = strchr(msg, '{');
	int signIn = uuid && isType(msg, "SignIn"); /* not initialised: no connection */
	pthread_mutex_lock(&lock);
	if (signIn) {
		char *server = field(msg, "server");
		pthread_t t;
		if (sock >= 0) shutdown(sock, SHUT_RDWR);
		sock = server ? connectTo(server) : -1;
		free(server);
		if (sock < 0) call(env, "OnClose", "()V", NULL);
		else if (!pthread_create(&t, NULL, reader, (void *) (long) sock)) pthread_detach(t);
	}
	if (sock >= 0) {
		if (signIn && brace) {
			queue("{\"uuid\":\"");
			queue(uuid);
			queue("\",");
		}
		queue(signIn && brace ? brace + 1 : msg);
		queue("\n");
		signingOut |= isType(msg, "SignOut");
		call(env, "OnMessageQueued", "()V", NULL);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, message, msg);
}

JNIEXPORT void JNICALL Java_com_talvadex_jni_PhoneGapAPI_HandleQueuedMessages(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	if (sock >= 0) send(sock, out, outLen, MSG_NOSIGNAL);
	if (sock >= 0 && signingOut) shutdown(sock, SHUT_RDWR);
	if (signingOut) sock = -1;
	outLen = signingOut = 0;
	pthread_mutex_unlock(&lock);
}
