/*
 * Stand-in for the native library video_decode, which can't be had: the natives of
 * com.welvaza.DecodeRegister (video decoding, handed on to Debian's libavcodec and libswscale)
 * and of com.welvaza.gmlocal.videotalk.ADPCMCodec (IMA ADPCM, written out).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

/* ---- video: one decoder for each DecodeRegister, kept in its field "handle" ---- */

typedef struct {
	AVCodecContext *ctx;
	AVCodecParserContext *parser;
	AVPacket *pkt;
	AVFrame *frame;
	struct SwsContext *sws;
	int keyed; /* a keyframe has been decoded */
} Decoder;

static jfieldID handle_field(JNIEnv *env, jobject self) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "handle", "J");
}

static Decoder *decoder_of(JNIEnv *env, jobject self) {
	return (Decoder *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

static void free_decoder(JNIEnv *env, jobject self) {
	Decoder *d = decoder_of(env, self);
	if (d == NULL) {
		return;
	}
	avcodec_free_context(&d->ctx);
	if (d->parser) {
		av_parser_close(d->parser);
	}
	av_packet_free(&d->pkt);
	av_frame_free(&d->frame);
	sws_freeContext(d->sws);
	free(d);
	(*env)->SetLongField(env, self, handle_field(env, self), 0);
}

/* codec 0 MJPEG, 1 MPEG-4 part 2, 2 H.264; 0 when open, -1 when it can't be */
JNIEXPORT jint JNICALL Java_com_welvaza_DecodeRegister_DecoderInit(JNIEnv *env, jobject self, jint codec) {
	static const enum AVCodecID ids[] = { AV_CODEC_ID_MJPEG, AV_CODEC_ID_MPEG4, AV_CODEC_ID_H264 };
	free_decoder(env, self);
	if (codec < 0 || codec > 2) {
		return -1;
	}
	const AVCodec *c = avcodec_find_decoder(ids[codec]);
	if (c == NULL) {
		return -1;
	}
	Decoder *d = calloc(1, sizeof(Decoder));
	(*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) d);
	d->ctx = avcodec_alloc_context3(c);
	d->parser = av_parser_init(c->id);
	d->pkt = av_packet_alloc();
	d->frame = av_frame_alloc();
	if (!d->ctx || !d->parser || !d->pkt || !d->frame || avcodec_open2(d->ctx, c, NULL) < 0) {
		free_decoder(env, self);
		return -1;
	}
	return 0;
}

/* the decoded frame as RGB565 into out; its length, or 0 when it doesn't fit */
static int to_rgb565(Decoder *d, uint8_t *out, int outlen) {
	int w = d->frame->width, h = d->frame->height;
	if (w <= 0 || h <= 0 || w * h * 2 > outlen) {
		return 0;
	}
	d->sws = sws_getCachedContext(d->sws, w, h, d->frame->format, w, h, AV_PIX_FMT_RGB565LE,
			SWS_BILINEAR, NULL, NULL, NULL);
	if (d->sws == NULL) {
		return 0;
	}
	uint8_t *dst[4] = { out };
	int stride[4] = { w * 2 };
	sws_scale(d->sws, (const uint8_t * const *) d->frame->data, d->frame->linesize, 0, h, dst, stride);
	return w * h * 2;
}

/* feeds len bytes of the stream; the last picture they complete goes into out */
JNIEXPORT jint JNICALL Java_com_welvaza_DecodeRegister_DecoderNal(JNIEnv *env, jobject self, jbyteArray in, jint len, jbyteArray out) {
	Decoder *d = decoder_of(env, self);
	if (d == NULL || len <= 0 || len > (*env)->GetArrayLength(env, in)) {
		return 0;
	}
	uint8_t *buf = malloc(len + AV_INPUT_BUFFER_PADDING_SIZE);
	(*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *) buf);
	memset(buf + len, 0, AV_INPUT_BUFFER_PADDING_SIZE);
	int outlen = (*env)->GetArrayLength(env, out);
	jbyte *pixels = (*env)->GetByteArrayElements(env, out, NULL);
	int result = 0;
	for (uint8_t *p = buf; p < buf + len;) {
		int used = av_parser_parse2(d->parser, d->ctx, &d->pkt->data, &d->pkt->size, p, buf + len - p,
				AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		if (used < 0 || (used == 0 && d->pkt->size == 0)) {
			break;
		}
		p += used;
		if (d->pkt->size > 0 && avcodec_send_packet(d->ctx, d->pkt) == 0) {
			while (avcodec_receive_frame(d->ctx, d->frame) == 0) {
				/* a picture only for what it decoded: from a keyframe on, none it found damaged */
				d->keyed |= d->frame->key_frame;
				if (!d->keyed || d->frame->decode_error_flags || (d->frame->flags & AV_FRAME_FLAG_CORRUPT)) {
					continue;
				}
				int n = to_rgb565(d, (uint8_t *) pixels, outlen);
				if (n > 0) {
					result = n;
				}
			}
		}
	}
	(*env)->ReleaseByteArrayElements(env, out, pixels, 0);
	free(buf);
	return result;
}

JNIEXPORT void JNICALL Java_com_welvaza_DecodeRegister_DecoderRelease(JNIEnv *env, jobject self) {
	free_decoder(env, self);
}

/* ---- audio: IMA ADPCM, 16-bit PCM to 4 bits a sample (low nibble first) and back ---- */

static const int index_table[16] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
static const int step_table[89] = {
	7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
	73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449,
	494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
	2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
	10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

typedef struct {
	int predicted;
	int index;
} AdpcmState;

static AdpcmState encoder, decoder;

/* the sample a code gives from state, which it then moves on */
static int step(AdpcmState *s, int code) {
	int st = step_table[s->index];
	int diff = st >> 3;
	if (code & 4) diff += st;
	if (code & 2) diff += st >> 1;
	if (code & 1) diff += st >> 2;
	s->predicted += (code & 8) ? -diff : diff;
	if (s->predicted > 32767) s->predicted = 32767;
	if (s->predicted < -32768) s->predicted = -32768;
	s->index += index_table[code];
	if (s->index < 0) s->index = 0;
	if (s->index > 88) s->index = 88;
	return s->predicted;
}

static int encode_sample(int sample) {
	int diff = sample - encoder.predicted, st = step_table[encoder.index], code = 0;
	if (diff < 0) {
		code = 8;
		diff = -diff;
	}
	if (diff >= st) { code |= 4; diff -= st; }
	st >>= 1;
	if (diff >= st) { code |= 2; diff -= st; }
	st >>= 1;
	if (diff >= st) { code |= 1; }
	step(&encoder, code);
	return code;
}

JNIEXPORT jint JNICALL Java_com_welvaza_gmlocal_videotalk_ADPCMCodec_encodeInit(JNIEnv *env, jobject self) {
	memset(&encoder, 0, sizeof encoder);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_welvaza_gmlocal_videotalk_ADPCMCodec_decodeInit(JNIEnv *env, jobject self) {
	memset(&decoder, 0, sizeof decoder);
	return 0;
}

/* inLen samples in; the number of bytes written, half of it */
JNIEXPORT jint JNICALL Java_com_welvaza_gmlocal_videotalk_ADPCMCodec_audioencode(JNIEnv *env, jobject self, jshortArray in, jint inLen, jbyteArray out) {
	int n = inLen;
	if (n > (*env)->GetArrayLength(env, in)) n = (*env)->GetArrayLength(env, in);
	if (n / 2 > (*env)->GetArrayLength(env, out)) n = (*env)->GetArrayLength(env, out) * 2;
	if (n <= 0) {
		return 0;
	}
	jshort *pcm = (*env)->GetShortArrayElements(env, in, NULL);
	jbyte *adpcm = (*env)->GetByteArrayElements(env, out, NULL);
	for (int i = 0; i + 1 < n; i += 2) {
		int low = encode_sample(pcm[i]);
		adpcm[i / 2] = (jbyte) (low | (encode_sample(pcm[i + 1]) << 4));
	}
	(*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, adpcm, 0);
	return n / 2;
}

/* inLen bytes in, two samples each; the number of PCM bytes written */
JNIEXPORT jint JNICALL Java_com_welvaza_gmlocal_videotalk_ADPCMCodec_audiodecode(JNIEnv *env, jobject self, jbyteArray in, jint inLen, jshortArray out) {
	int n = inLen;
	if (n > (*env)->GetArrayLength(env, in)) n = (*env)->GetArrayLength(env, in);
	if (n * 2 > (*env)->GetArrayLength(env, out)) n = (*env)->GetArrayLength(env, out) / 2;
	if (n <= 0) {
		return 0;
	}
	jbyte *adpcm = (*env)->GetByteArrayElements(env, in, NULL);
	jshort *pcm = (*env)->GetShortArrayElements(env, out, NULL);
	for (int i = 0; i < n; i++) {
		pcm[2 * i] = (jshort) step(&decoder, adpcm[i] & 0x0f);
		pcm[2 * i + 1] = (jshort) step(&decoder, (adpcm[i] >> 4) & 0x0f);
	}
	(*env)->ReleaseByteArrayElements(env, in, adpcm, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, out, pcm, 0);
	return n * 4;
}
