/*
 * Stand-in for libhnkutil, the native half of net.quarino.kream.common.HNKJniUtils.
 * The real library can't be had. This one hides nothing and reveals nothing:
 * getMCryptParams(n) gives an opaque placeholder for each index, the two message calls
 * pass the text through unchanged, and init does nothing. The account server's address is
 * one of the placeholders, so no account call reaches a server.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_net_quarino_kream_common_HNKJniUtils_getMCryptParams(JNIEnv *env, jclass cls, jint index)
{
	char buf[32];

	snprintf(buf, sizeof buf, "hnkparam%02d", (int) index);
	return (*env)->NewStringUTF(env, buf);
}

/* The callers pass the key first and the text second. */
JNIEXPORT jbyteArray JNICALL
Java_net_quarino_kream_common_HNKJniUtils_decryptMessage(JNIEnv *env, jclass cls, jstring key, jstring text)
{
	jbyteArray out;
	const char *chars;
	jsize len;

	if (text == NULL)
		return NULL;
	len = (*env)->GetStringUTFLength(env, text);
	chars = (*env)->GetStringUTFChars(env, text, NULL);
	if (chars == NULL)
		return NULL;
	out = (*env)->NewByteArray(env, len);
	if (out != NULL)
		(*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	return out;
}

JNIEXPORT jstring JNICALL
Java_net_quarino_kream_common_HNKJniUtils_encryptMessage(JNIEnv *env, jclass cls, jstring key, jstring text)
{
	return text;
}

JNIEXPORT void JNICALL
Java_net_quarino_kream_common_HNKJniUtils_init(JNIEnv *env, jclass cls, jstring key)
{
}
