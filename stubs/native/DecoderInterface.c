/* Stands in for the app's native library DecoderInterface (VideoDecoder, AACDecoder): decodes through FFmpeg. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define FN(cls, name) Java_com_drarano_Mydlink_1View_1NVR_model_##cls##_##name
#define MAX_DECODERS 65536	/* the app never closes a channel's decoder, and each sign-in makes new channels */

typedef struct {
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *last;		/* latest decoded picture */
	AVFrame *tmp;
	int hasFrame;
	struct SwsContext *sws;
	uint32_t *rgb;
	int rgbSize;
} Decoder;

static Decoder *decoders[MAX_DECODERS];	/* handle = index + 1, since Java keeps an int */
static pthread_mutex_t tableLock = PTHREAD_MUTEX_INITIALIZER;

static Decoder *getDecoder(jint handle)
{
	return handle > 0 && handle <= MAX_DECODERS ? decoders[handle - 1] : NULL;
}

static void freeDecoder(Decoder *d)
{
	avcodec_free_context(&d->ctx);
	av_packet_free(&d->pkt);
	av_frame_free(&d->last);
	av_frame_free(&d->tmp);
	sws_freeContext(d->sws);
	free(d->rgb);
	free(d);
}

static AVCodecContext *openCodec(enum AVCodecID id)
{
	const AVCodec *codec = avcodec_find_decoder(id);
	AVCodecContext *ctx = codec ? avcodec_alloc_context3(codec) : NULL;
	if (!ctx)
		return NULL;
	ctx->thread_count = 1;
	ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	if (avcodec_open2(ctx, codec, NULL) < 0)
		avcodec_free_context(&ctx);
	return ctx;
}

/* Sends one packet; each frame that comes out goes through onFrame. Returns the number of frames, or -1. */
static int decodePacket(JNIEnv *env, AVCodecContext *ctx, AVPacket *pkt, AVFrame *frame, jbyteArray data, jint len,
		void (*onFrame)(AVFrame *, void *), void *arg)
{
	int count = 0;
	if (len > (*env)->GetArrayLength(env, data))
		len = (*env)->GetArrayLength(env, data);
	if (len <= 0 || av_new_packet(pkt, len) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) pkt->data);
	int ret = avcodec_send_packet(ctx, pkt);
	av_packet_unref(pkt);
	if (ret < 0 && ret != AVERROR(EAGAIN))
		return -1;
	while (avcodec_receive_frame(ctx, frame) == 0) {
		onFrame(frame, arg);
		count++;
	}
	return count;
}

/* ---- VideoDecoder: type 1 MJPEG, 2 MPEG-4, 3 H.264 (VideoType ordinals) ---- */

JNIEXPORT jstring JNICALL FN(VideoDecoder, hello)(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "DecoderInterface (FFmpeg)");
}

JNIEXPORT jint JNICALL FN(VideoDecoder, MediaDecoderOpen)(JNIEnv *env, jobject self, jint videoType)
{
	enum AVCodecID id = videoType == 1 ? AV_CODEC_ID_MJPEG : videoType == 2 ? AV_CODEC_ID_MPEG4
			: videoType == 3 ? AV_CODEC_ID_H264 : AV_CODEC_ID_NONE;
	Decoder *d;
	int i;

	if (id == AV_CODEC_ID_NONE)
		return 0;
	av_log_set_level(AV_LOG_QUIET);
	d = calloc(1, sizeof(Decoder));
	if (!d)
		return 0;
	d->ctx = openCodec(id);
	d->pkt = av_packet_alloc();
	d->last = av_frame_alloc();
	d->tmp = av_frame_alloc();
	if (!d->ctx || !d->pkt || !d->last || !d->tmp) {
		freeDecoder(d);
		return 0;
	}
	pthread_mutex_lock(&tableLock);
	for (i = 0; i < MAX_DECODERS && decoders[i]; i++)
		;
	if (i < MAX_DECODERS)
		decoders[i] = d;
	pthread_mutex_unlock(&tableLock);
	if (i == MAX_DECODERS) {
		freeDecoder(d);
		return 0;
	}
	return i + 1;
}

JNIEXPORT void JNICALL FN(VideoDecoder, MediaDecoderClose)(JNIEnv *env, jobject self, jint handle)
{
	Decoder *d;

	pthread_mutex_lock(&tableLock);
	d = getDecoder(handle);
	if (d)
		decoders[handle - 1] = NULL;
	pthread_mutex_unlock(&tableLock);
	if (!d)
		return;
	freeDecoder(d);
}

static void keepFrame(AVFrame *frame, void *arg)
{
	Decoder *d = arg;
	av_frame_unref(d->last);
	av_frame_move_ref(d->last, frame);
	d->hasFrame = 1;
}

/* Returns 0 on a decoding error (the caller then closes the handle), else 1. */
JNIEXPORT jint JNICALL FN(VideoDecoder, MediaDecoderDecodeData)(JNIEnv *env, jobject self, jint handle, jbyteArray data,
		jint len)
{
	Decoder *d = getDecoder(handle);
	return d && decodePacket(env, d->ctx, d->pkt, d->tmp, data, len, keepFrame, d) >= 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(VideoDecoder, MediaDecoderGetLastVideoWidth)(JNIEnv *env, jobject self, jint handle)
{
	Decoder *d = getDecoder(handle);
	return d && d->hasFrame ? d->last->width : 0;
}

JNIEXPORT jint JNICALL FN(VideoDecoder, MediaDecoderGetLastVideoHeight)(JNIEnv *env, jobject self, jint handle)
{
	Decoder *d = getDecoder(handle);
	return d && d->hasFrame ? d->last->height : 0;
}

/* Scales the last picture to the bitmap's size and hands it over with Bitmap.setPixels. */
JNIEXPORT void JNICALL FN(VideoDecoder, MediaDecoderGetLastDecodedFrame)(JNIEnv *env, jobject self, jint handle,
		jobject bitmap)
{
	Decoder *d = getDecoder(handle);
	AVFrame *f;
	jclass cls;
	jint w, h;
	jintArray pixels;
	enum AVPixelFormat fmt;
	int full, i, stride;
	struct SwsContext *sws;
	uint8_t *dst[4];
	int dstStride[4] = { 0 };

	if (!d || !d->hasFrame || !bitmap)
		return;
	f = d->last;
	cls = (*env)->GetObjectClass(env, bitmap);
	w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0)
		return;

	/* JPEG's full-range formats: the plain format plus full range */
	fmt = f->format;
	full = f->color_range == AVCOL_RANGE_JPEG;
	switch (fmt) {
	case AV_PIX_FMT_YUVJ420P: fmt = AV_PIX_FMT_YUV420P; full = 1; break;
	case AV_PIX_FMT_YUVJ422P: fmt = AV_PIX_FMT_YUV422P; full = 1; break;
	case AV_PIX_FMT_YUVJ444P: fmt = AV_PIX_FMT_YUV444P; full = 1; break;
	case AV_PIX_FMT_YUVJ440P: fmt = AV_PIX_FMT_YUV440P; full = 1; break;
	default: break;
	}
	sws = sws_getCachedContext(d->sws, f->width, f->height, fmt, w, h, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL,
			NULL);
	if (!sws)
		return;
	if (sws != d->sws)
		sws_setColorspaceDetails(sws, sws_getCoefficients(SWS_CS_DEFAULT), full,
				sws_getCoefficients(SWS_CS_DEFAULT), 1, 0, 1 << 16, 1 << 16);
	d->sws = sws;
	if (d->rgbSize < w * h) {
		free(d->rgb);
		d->rgb = malloc((size_t) w * h * 4);
		d->rgbSize = d->rgb ? w * h : 0;
		if (!d->rgb)
			return;
	}
	stride = w * 4;
	dst[0] = (uint8_t *) d->rgb;
	dstStride[0] = stride;
	sws_scale(sws, (const uint8_t * const *) f->data, f->linesize, 0, f->height, dst, dstStride);
	for (i = 0; i < w * h; i++)
		d->rgb[i] |= 0xff000000u;	/* RGB32 is 0xAARRGGBB, as Java's int colour */

	pixels = (*env)->NewIntArray(env, w * h);
	if (!pixels)
		return;
	(*env)->SetIntArrayRegion(env, pixels, 0, w * h, (const jint *) d->rgb);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0,
			w, h);
	(*env)->DeleteLocalRef(env, pixels);
}

JNIEXPORT void JNICALL FN(VideoDecoder, MediaDecoderDecodeFrame)(JNIEnv *env, jobject self, jint handle,
		jbyteArray data, jint len, jobject frame)
{
	if (FN(VideoDecoder, MediaDecoderDecodeData)(env, self, handle, data, len))
		FN(VideoDecoder, MediaDecoderGetLastDecodedFrame)(env, self, handle, frame);
}

/* ---- AACDecoder: one shared decoder for ADTS frames, 16-bit interleaved PCM out ---- */

static struct {
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
	short *out;
	int outLen, size, sampleRate, channels;
} aac;
static pthread_mutex_t aacLock = PTHREAD_MUTEX_INITIALIZER;

static int aacOpen(void)
{
	if (aac.ctx)
		return 1;
	av_log_set_level(AV_LOG_QUIET);
	aac.pkt = aac.pkt ? aac.pkt : av_packet_alloc();
	aac.frame = aac.frame ? aac.frame : av_frame_alloc();
	if (aac.pkt && aac.frame)
		aac.ctx = openCodec(AV_CODEC_ID_AAC);
	return aac.ctx != NULL;
}

JNIEXPORT void JNICALL FN(AACDecoder, init)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&aacLock);
	aacOpen();
	pthread_mutex_unlock(&aacLock);
}

/* Sizes of the ADTS packets in data, in order (as many as fit in sizes); returns how many there are. */
JNIEXPORT jint JNICALL FN(AACDecoder, peek)(JNIEnv *env, jclass cls, jbyteArray data, jint len, jshortArray sizes)
{
	jint count = 0, pos = 0, max = (*env)->GetArrayLength(env, sizes);
	jbyte *b;

	if (len > (*env)->GetArrayLength(env, data))
		len = (*env)->GetArrayLength(env, data);
	b = (*env)->GetByteArrayElements(env, data, NULL);
	if (!b)
		return 0;
	while (pos + 7 <= len) {
		const unsigned char *p = (const unsigned char *) b + pos;
		int frameLen = ((p[3] & 3) << 11) | (p[4] << 3) | (p[5] >> 5);
		if (p[0] != 0xff || (p[1] & 0xf6) != 0xf0 || frameLen < 7 || pos + frameLen > len)
			break;
		if (count < max) {
			jshort s = (jshort) frameLen;
			(*env)->SetShortArrayRegion(env, sizes, count, 1, &s);
		}
		count++;
		pos += frameLen;
	}
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	return count;
}

static void appendPcm(AVFrame *f, void *arg)
{
	int ch = f->ch_layout.nb_channels, i, c;
	if (ch <= 0 || (f->format != AV_SAMPLE_FMT_FLTP && f->format != AV_SAMPLE_FMT_FLT))
		return;
	aac.sampleRate = f->sample_rate;
	aac.channels = ch;
	for (i = 0; i < f->nb_samples && aac.size + ch <= aac.outLen; i++)
		for (c = 0; c < ch; c++) {
			float v = f->format == AV_SAMPLE_FMT_FLTP ? ((float *) f->extended_data[c])[i]
					: ((float *) f->data[0])[i * ch + c];
			int s = (int) (v * 32767.0f);
			aac.out[aac.size++] = s > 32767 ? 32767 : s < -32768 ? -32768 : s;
		}
}

/* Decodes one ADTS packet into pcm; returns 0 when samples came out, else -1. */
JNIEXPORT jint JNICALL FN(AACDecoder, decode)(JNIEnv *env, jclass cls, jbyteArray data, jint len, jshortArray pcm)
{
	jint result = -1;

	pthread_mutex_lock(&aacLock);
	aac.size = 0;
	if (aacOpen()) {
		aac.outLen = (*env)->GetArrayLength(env, pcm);
		aac.out = (*env)->GetShortArrayElements(env, pcm, NULL);
		if (aac.out) {
			decodePacket(env, aac.ctx, aac.pkt, aac.frame, data, len, appendPcm, NULL);
			(*env)->ReleaseShortArrayElements(env, pcm, aac.out, 0);
			aac.out = NULL;
			result = aac.size > 0 ? 0 : -1;
		}
	}
	pthread_mutex_unlock(&aacLock);
	return result;
}

/* Number of shorts the last decode wrote. */
JNIEXPORT jint JNICALL FN(AACDecoder, getDecodedSize)(JNIEnv *env, jclass cls)
{
	return aac.size;
}

JNIEXPORT jint JNICALL FN(AACDecoder, getSampleRate)(JNIEnv *env, jclass cls)
{
	return aac.sampleRate;
}

/* Bits per sample (the caller passes it as such). */
JNIEXPORT jint JNICALL FN(AACDecoder, getSamples)(JNIEnv *env, jclass cls)
{
	return 16;
}

JNIEXPORT jint JNICALL FN(AACDecoder, getChannels)(JNIEnv *env, jclass cls)
{
	return aac.channels;
}
