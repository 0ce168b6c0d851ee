/*
 * Stand-in for the native library "G726Codec" (libG726Codec.so): the JNI methods of
 * com.cybevel.ipcamera.audio.G726Codec that the app calls, handing on to Debian's libspandsp
 * (G.711, G.726, IMA ADPCM) and, for Microsoft ADPCM, which spandsp lacks, to Debian's libavcodec.
 * G726Codec is a singleton, so the codec state is global.
 *
 *   decode711(in, out, law)    law 1 = A-law, 2 = u-law; min(in, out) samples
 *   decode2 / decode(in, out, rate)  G.726 at rate/8000 bits a sample (16000..40000), first code
 *                              in the high bits of a byte; clamped to out.length; state kept
 *                              across calls; returns the samples written
 *   initAdpcm(id, rate, ch)    id 4 = IMA_WS (headerless IMA, high nibble first, state kept),
 *                              id 6 = MS (each decodeAdpcm input is one mono MS ADPCM block);
 *                              8 kHz mono whatever rate/ch say
 *   decodeAdpcm(in, out)       clamped to out.length; returns a BYTE count (2 per sample)
 *   adpcm2EncodeInit(pred, idx) IMA encoder state, idx clamped to 0..88
 *   encodeAdpcm2(in, out)      16-bit LE PCM -> 4-bit IMA, 2 samples a byte, high nibble first;
 *                              at most 2 * out.length samples; returns the bytes written
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        stubs/native/G726Codec.c -o target/native/libG726Codec.so -lspandsp -lavcodec -lavutil
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <spandsp.h>
#include <spandsp/private/ima_adpcm.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>

#define ADPCM_IMA_WS 4
#define ADPCM_MS 6

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static g726_state_t *g726;
static int g726_rate;

static int adpcm_id = -1;
static ima_adpcm_state_t *ima_dec;
static ima_adpcm_state_t *ima_enc;
static AVCodecContext *ms_ctx;
static AVPacket *ms_pkt;
static AVFrame *ms_frame;

JNIEXPORT jint JNICALL
Java_com_cybevel_ipcamera_audio_G726Codec_decode711(JNIEnv *env, jobject self, jbyteArray in, jshortArray out, jint law)
{
    jsize n = (*env)->GetArrayLength(env, in);
    jsize m = (*env)->GetArrayLength(env, out);
    if (m < n)
        n = m;
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jshort *dst = (*env)->GetShortArrayElements(env, out, NULL);
    for (jsize i = 0; i < n; i++) {
        uint8_t code = (uint8_t) src[i];
        dst[i] = law == 1 ? alaw_to_linear(code) : ulaw_to_linear(code);
    }
    (*env)->ReleaseShortArrayElements(env, out, dst, 0);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    return n;
}

static jint g726_decode_java(JNIEnv *env, jbyteArray in, jshortArray out, jint rate)
{
    if (rate != 16000 && rate != 24000 && rate != 32000 && rate != 40000)
        return 0;
    int bits = rate / 8000;
    jsize bytes = (*env)->GetArrayLength(env, in);
    jsize samples = (*env)->GetArrayLength(env, out);
    if ((int64_t) bytes * 8 / bits > samples)
        bytes = (jsize) ((int64_t) samples * bits / 8);
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jshort *dst = (*env)->GetShortArrayElements(env, out, NULL);
    pthread_mutex_lock(&lock);
    if (g726 == NULL || g726_rate != rate) {
        if (g726 != NULL)
            g726_free(g726);
        g726 = g726_init(NULL, rate, G726_ENCODING_LINEAR, G726_PACKING_LEFT);
        g726_rate = rate;
    }
    int n = g726 ? g726_decode(g726, dst, (const uint8_t *) src, bytes) : 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, out, dst, 0);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_cybevel_ipcamera_audio_G726Codec_decode2(JNIEnv *env, jobject self, jbyteArray in, jshortArray out, jint rate)
{
    return g726_decode_java(env, in, out, rate);
}

JNIEXPORT jint JNICALL
Java_com_cybevel_ipcamera_audio_G726Codec_decode(JNIEnv *env, jobject self, jbyteArray in, jshortArray out, jint rate)
{
    return g726_decode_java(env, in, out, rate);
}

static void ms_close(void)
{
    avcodec_free_context(&ms_ctx);
}

/* (Re)opens libavcodec's MS ADPCM decoder for mono blocks of block_align bytes. */
static int ms_open(int block_align)
{
    ms_close();
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_ADPCM_MS);
    if (codec == NULL || (ms_ctx = avcodec_alloc_context3(codec)) == NULL)
        return -1;
    ms_ctx->sample_rate = 8000;
    av_channel_layout_default(&ms_ctx->ch_layout, 1);
    ms_ctx->block_align = block_align;
    if (avcodec_open2(ms_ctx, codec, NULL) < 0) {
        ms_close();
        return -1;
    }
    if (ms_pkt == NULL)
        ms_pkt = av_packet_alloc();
    if (ms_frame == NULL)
        ms_frame = av_frame_alloc();
    return ms_pkt && ms_frame ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_cybevel_ipcamera_audio_G726Codec_initAdpcm(JNIEnv *env, jobject self, jint id, jint rate, jint channels)
{
    pthread_mutex_lock(&lock);
    int ret = 0;
    adpcm_id = id;
    if (id == ADPCM_IMA_WS) {
        /* a chunk this long never ends: no block headers, the state runs on */
        ima_dec = ima_adpcm_init(ima_dec, IMA_ADPCM_DVI4, INT_MAX);
        ret = ima_dec ? 0 : -1;
    } else if (id == ADPCM_MS) {
        ms_close(); /* opened on the first block, whose length is the block size */
    } else {
        adpcm_id = -1;
        ret = -1;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* One MS ADPCM block of n bytes -> at most max samples. */
static int ms_decode(const uint8_t *src, int n, int16_t *dst, int max)
{
    if (n <= 0 || ((ms_ctx == NULL || ms_ctx->block_align != n) && ms_open(n) < 0))
        return 0;
    uint8_t *data = av_malloc(n + AV_INPUT_BUFFER_PADDING_SIZE);
    if (data == NULL)
        return 0;
    memcpy(data, src, n);
    memset(data + n, 0, AV_INPUT_BUFFER_PADDING_SIZE);
    av_packet_unref(ms_pkt);
    if (av_packet_from_data(ms_pkt, data, n) < 0) {
        av_free(data);
        return 0;
    }
    int written = 0;
    if (avcodec_send_packet(ms_ctx, ms_pkt) == 0) {
        while (avcodec_receive_frame(ms_ctx, ms_frame) == 0) {
            int count = ms_frame->nb_samples;
            if (count > max - written)
                count = max - written;
            /* mono: S16 and S16P have the samples in data[0] alike */
            if (count > 0 && (ms_frame->format == AV_SAMPLE_FMT_S16 || ms_frame->format == AV_SAMPLE_FMT_S16P)) {
                memcpy(dst + written, ms_frame->data[0], count * sizeof(int16_t));
                written += count;
            }
            av_frame_unref(ms_frame);
        }
    }
    av_packet_unref(ms_pkt);
    return written;
}

JNIEXPORT jint JNICALL
Java_com_cybevel_ipcamera_audio_G726Codec_decodeAdpcm(JNIEnv *env, jobject self, jbyteArray in, jshortArray out)
{
    jsize bytes = (*env)->GetArrayLength(env, in);
    jsize max = (*env)->GetArrayLength(env, out);
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jshort *dst = (*env)->GetShortArrayElements(env, out, NULL);
    int n = 0;
    pthread_mutex_lock(&lock);
    if (adpcm_id == ADPCM_IMA_WS && ima_dec != NULL) {
        if (bytes > max / 2)
            bytes = max / 2;
        n = ima_adpcm_decode(ima_dec, dst, (const uint8_t *) src, bytes);
    } else if (adpcm_id == ADPCM_MS) {
        n = ms_decode((const uint8_t *) src, bytes, dst, max);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, out, dst, 0);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    return n * 2;
}

JNIEXPORT jint JNICALL
Java_com_cybevel_ipcamera_audio_G726Codec_adpcm2EncodeInit(JNIEnv *env, jobject self, jshort predictor, jshort step_index)
{
    pthread_mutex_lock(&lock);
    ima_enc = ima_adpcm_init(ima_enc, IMA_ADPCM_DVI4, INT_MAX);
    if (ima_enc != NULL) {
        ima_enc->last = predictor;
        ima_enc->step_index = step_index < 0 ? 0 : (step_index > 88 ? 88 : step_index);
    }
    pthread_mutex_unlock(&lock);
    return ima_enc ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_cybevel_ipcamera_audio_G726Codec_encodeAdpcm2(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out)
{
    jsize in_bytes = (*env)->GetArrayLength(env, in);
    jsize out_bytes = (*env)->GetArrayLength(env, out);
    int samples = in_bytes / 2;
    if (samples > out_bytes * 2)
        samples = out_bytes * 2;
    samples &= ~1; /* whole bytes only */
    int16_t *pcm = malloc((samples > 0 ? samples : 1) * sizeof(int16_t));
    if (pcm == NULL)
        return 0;
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    for (int i = 0; i < samples; i++)
        pcm[i] = (int16_t) (((uint8_t) src[2 * i]) | ((uint8_t) src[2 * i + 1] << 8));
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    int n = 0;
    pthread_mutex_lock(&lock);
    if (ima_enc == NULL)
        ima_enc = ima_adpcm_init(NULL, IMA_ADPCM_DVI4, INT_MAX);
    if (ima_enc != NULL)
        n = ima_adpcm_encode(ima_enc, (uint8_t *) dst, pcm, samples);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    free(pcm);
    return n;
}
