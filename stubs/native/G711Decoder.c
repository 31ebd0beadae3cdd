/* Stands in for the app's native library G711Decoder: G.711 A-law and u-law expansion to 16-bit PCM. */
#include <jni.h>

#define FN(name) Java_com_drarano_Mydlink_1View_1NVR_model_G711Decoder_##name

static int alaw(unsigned char a)
{
	int t, seg;

	a ^= 0x55;
	t = (a & 0x0f) << 4;
	seg = (a & 0x70) >> 4;
	if (seg == 0)
		t += 8;
	else
		t = (t + 0x108) << (seg - 1);
	return (a & 0x80) ? t : -t;
}

static int ulaw(unsigned char u)
{
	int t;

	u = ~u;
	t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
	return (u & 0x80) ? (0x84 - t) : (t - 0x84);
}

/* One sample per input byte, as many as fit; returns the sample count. */
static jshort expand(JNIEnv *env, jshortArray pcm, jbyteArray frame, jint size, int (*law)(unsigned char))
{
	jshort *out;
	jbyte *in;
	jint i;

	if (size > (*env)->GetArrayLength(env, frame))
		size = (*env)->GetArrayLength(env, frame);
	if (size > (*env)->GetArrayLength(env, pcm))
		size = (*env)->GetArrayLength(env, pcm);
	if (size > 32767)
		size = 32767;
	if (size <= 0)
		return 0;
	in = (*env)->GetByteArrayElements(env, frame, NULL);
	out = (*env)->GetShortArrayElements(env, pcm, NULL);
	if (in && out)
		for (i = 0; i < size; i++)
			out[i] = (jshort) law((unsigned char) in[i]);
	if (out)
		(*env)->ReleaseShortArrayElements(env, pcm, out, 0);
	if (in)
		(*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
	return in && out ? (jshort) size : 0;
}

JNIEXPORT jshort JNICALL FN(Decode711a)(JNIEnv *env, jclass cls, jshortArray pcm, jbyteArray frame, jint size)
{
	return expand(env, pcm, frame, size, alaw);
}

JNIEXPORT jshort JNICALL FN(Decode711u)(JNIEnv *env, jclass cls, jshortArray pcm, jbyteArray frame, jint size)
{
	return expand(env, pcm, frame, size, ulaw);
}

/* u-law to 16-bit little-endian bytes; returns the byte count (even, at most 32766). */
JNIEXPORT jshort JNICALL FN(Decode711u2)(JNIEnv *env, jclass cls, jbyteArray pcm, jbyteArray frame, jint size)
{
	jbyte *out, *in;
	jint i;

	if (size > (*env)->GetArrayLength(env, frame))
		size = (*env)->GetArrayLength(env, frame);
	if (size > (*env)->GetArrayLength(env, pcm) / 2)
		size = (*env)->GetArrayLength(env, pcm) / 2;
	if (size > 16383)
		size = 16383;
	if (size <= 0)
		return 0;
	in = (*env)->GetByteArrayElements(env, frame, NULL);
	out = (*env)->GetByteArrayElements(env, pcm, NULL);
	if (in && out)
		for (i = 0; i < size; i++) {
			int s = ulaw((unsigned char) in[i]);
			out[2 * i] = (jbyte) (s & 0xff);
			out[2 * i + 1] = (jbyte) ((s >> 8) & 0xff);
		}
	if (out)
		(*env)->ReleaseByteArrayElements(env, pcm, out, 0);
	if (in)
		(*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
	return in && out ? (jshort) (size * 2) : 0;
}
