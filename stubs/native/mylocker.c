/*
 * Stand-in for libmylocker, the native half of net.quarino.kream.mylocker.LKJniFunctions.
 * The real library can't be had. getAKey derives a key string from its second argument
 * (16 hex digits of an FNV-1a hash): the callers pass the APK's path first, which differs from
 * one install or checkout to the next, so it is left out and every install reads the same files.
 * getPKey, the answer expected from the pro unlocker, always refuses: it returns null,
 * which no reply can equal.
 */
#include <jni.h>
#include <stdio.h>

static unsigned long long fnv1a(unsigned long long h, unsigned char c)
{
	return (h ^ c) * 1099511628211ULL;
}

JNIEXPORT jstring JNICALL
Java_net_quarino_kream_mylocker_LKJniFunctions_getAKey(JNIEnv *env, jclass cls, jstring packageName, jlong value)
{
	unsigned long long h = 14695981039346656037ULL;
	char buf[17];
	int i;

	for (i = 0; i < 8; i++)
		h = fnv1a(h, (unsigned char) (((unsigned long long) value >> (8 * i)) & 0xff));
	snprintf(buf, sizeof buf, "%016llx", h);
	return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_net_quarino_kream_mylocker_LKJniFunctions_getPKey(JNIEnv *env, jclass cls, jstring key, jstring packageName)
{
	return NULL;
}
