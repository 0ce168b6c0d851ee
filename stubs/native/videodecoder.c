/*
 * Stand-in for the native library "videodecoder" (libvideodecoder.so): the JNI methods of
 * com.cybevel.ipcamera.audio.FFAudioDecoder that the app calls, handing on to Debian's libavcodec.
 * Only AAC (codec 0) is used (RtspAudioClient):
 *
 *   nativeInit(0, direct buffer: AudioSpecificConfig from the SDP; leading 0x00 bytes, such as
 *              BigInteger's sign byte, are dropped)  -> the int field cdata holds a handle
 *   decodeFrame(direct buffer, len)  one raw AAC access unit (no ADTS) from address 0
 *   isFrameReady()
 *   decodeFrameToDirectBuffer(direct buffer)  16-bit samples in native byte order, channels mixed
 *              down to mono (AudioPlayer plays mono); at most capacity/2; returns the SAMPLE count
 *   nativeDestroy()  from finalize()
 *
 * A pointer does not fit the Java int cdata, so cdata is 1 + an index into a table of decoders.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        stubs/native/videodecoder.c -o target/native/libvideodecoder.so -lavcodec -lavutil
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>

#include <libavcodec/avcodec.h>

#define MAX_DECODERS 256
#define MAX_SAMPLES 8192

typedef struct {
    AVCodecContext *ctx;
    AVPacket *pkt;
    AVFrame *frame;
    int16_t pcm[MAX_SAMPLES];
    int count;
    int ready;
} decoder_t;

static decoder_t *decoders[MAX_DECODERS];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID cdata_field(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "cdata", "I");
}

static decoder_t *get_decoder(JNIEnv *env, jobject self)
{
    jint handle = (*env)->GetIntField(env, self, cdata_field(env, self));
    if (handle < 1 || handle > MAX_DECODERS)
        return NULL;
    pthread_mutex_lock(&table_lock);
    decoder_t *d = decoders[handle - 1];
    pthread_mutex_unlock(&table_lock);
    return d;
}

static void free_decoder(decoder_t *d)
{
    if (d == NULL)
        return;
    avcodec_free_context(&d->ctx);
    av_packet_free(&d->pkt);
    av_frame_free(&d->frame);
    av_free(d);
}

JNIEXPORT void JNICALL
Java_com_cybevel_ipcamera_audio_FFAudioDecoder_nativeInit(JNIEnv *env, jobject self, jint codec_id, jobject extra)
{
    (*env)->SetIntField(env, self, cdata_field(env, self), 0);
    if (codec_id != 0)
        return; /* only CODEC_AAC is used */
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_AAC);
    decoder_t *d = codec ? av_mallocz(sizeof(decoder_t)) : NULL;
    if (d == NULL)
        return;
    d->ctx = avcodec_alloc_context3(codec);
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    if (d->ctx == NULL || d->pkt == NULL || d->frame == NULL) {
        free_decoder(d);
        return;
    }
    const uint8_t *asc = extra ? (*env)->GetDirectBufferAddress(env, extra) : NULL;
    jlong len = asc ? (*env)->GetDirectBufferCapacity(env, extra) : 0;
    while (len > 0 && asc[0] == 0) {
        asc++;
        len--;
    }
    if (len > 0) {
        d->ctx->extradata = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE);
        if (d->ctx->extradata != NULL) {
            memcpy(d->ctx->extradata, asc, len);
            d->ctx->extradata_size = (int) len;
        }
    }
    if (avcodec_open2(d->ctx, codec, NULL) < 0) {
        free_decoder(d);
        return;
    }
    pthread_mutex_lock(&table_lock);
    int slot = -1;
    for (int i = 0; i < MAX_DECODERS && slot < 0; i++)
        if (decoders[i] == NULL)
            slot = i;
    if (slot >= 0)
        decoders[slot] = d;
    pthread_mutex_unlock(&table_lock);
    if (slot < 0) {
        free_decoder(d);
        return;
    }
    (*env)->SetIntField(env, self, cdata_field(env, self), slot + 1);
}

JNIEXPORT void JNICALL
Java_com_cybevel_ipcamera_audio_FFAudioDecoder_nativeDestroy(JNIEnv *env, jobject self)
{
    jfieldID field = cdata_field(env, self);
    jint handle = (*env)->GetIntField(env, self, field);
    if (handle < 1 || handle > MAX_DECODERS)
        return;
    pthread_mutex_lock(&table_lock);
    decoder_t *d = decoders[handle - 1];
    decoders[handle - 1] = NULL;
    pthread_mutex_unlock(&table_lock);
    (*env)->SetIntField(env, self, field, 0);
    free_decoder(d);
}

static int16_t to_s16(float v)
{
    v *= 32768.0f;
    if (v > 32767.0f)
        return 32767;
    if (v < -32768.0f)
        return -32768;
    return (int16_t) v;
}

/* One sample of channel ch at index i, as a 16-bit value, whatever the frame's sample format. */
static int sample_at(const AVFrame *f, int ch, int i, int channels)
{
    switch (f->format) {
    case AV_SAMPLE_FMT_FLTP: return to_s16(((const float *) f->extended_data[ch])[i]);
    case AV_SAMPLE_FMT_FLT:  return to_s16(((const float *) f->extended_data[0])[i * channels + ch]);
    case AV_SAMPLE_FMT_S16P: return ((const int16_t *) f->extended_data[ch])[i];
    case AV_SAMPLE_FMT_S16:  return ((const int16_t *) f->extended_data[0])[i * channels + ch];
    case AV_SAMPLE_FMT_S32P: return ((const int32_t *) f->extended_data[ch])[i] >> 16;
    case AV_SAMPLE_FMT_S32:  return ((const int32_t *) f->extended_data[0])[i * channels + ch] >> 16;
    default: return 0;
    }
}

JNIEXPORT jint JNICALL
Java_com_cybevel_ipcamera_audio_FFAudioDecoder_decodeFrame(JNIEnv *env, jobject self, jobject encoded, jint len)
{
    decoder_t *d = get_decoder(env, self);
    const uint8_t *src = encoded ? (*env)->GetDirectBufferAddress(env, encoded) : NULL;
    if (d == NULL || src == NULL || len <= 0)
        return -1;
    jlong cap = (*env)->GetDirectBufferCapacity(env, encoded);
    if (len > cap)
        len = (jint) cap;
    uint8_t *data = av_malloc(len + AV_INPUT_BUFFER_PADDING_SIZE);
    if (data == NULL)
        return -1;
    memcpy(data, src, len);
    memset(data + len, 0, AV_INPUT_BUFFER_PADDING_SIZE);
    av_packet_unref(d->pkt);
    if (av_packet_from_data(d->pkt, data, len) < 0) {
        av_free(data);
        return -1;
    }
    int ret = avcodec_send_packet(d->ctx, d->pkt);
    av_packet_unref(d->pkt);
    if (ret < 0)
        return -1;
    while (avcodec_receive_frame(d->ctx, d->frame) == 0) {
        int channels = d->frame->ch_layout.nb_channels > 0 ? d->frame->ch_layout.nb_channels : 1;
        int n = d->frame->nb_samples;
        if (n > MAX_SAMPLES)
            n = MAX_SAMPLES;
        for (int i = 0; i < n; i++) {
            int sum = 0;
            for (int ch = 0; ch < channels; ch++)
                sum += sample_at(d->frame, ch, i, channels);
            d->pcm[i] = (int16_t) (sum / channels);
        }
        d->count = n;
        d->ready = 1;
        av_frame_unref(d->frame);
    }
    return len;
}

JNIEXPORT jboolean JNICALL
Java_com_cybevel_ipcamera_audio_FFAudioDecoder_isFrameReady(JNIEnv *env, jobject self)
{
    decoder_t *d = get_decoder(env, self);
    return d != NULL && d->ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_cybevel_ipcamera_audio_FFAudioDecoder_decodeFrameToDirectBuffer(JNIEnv *env, jobject self, jobject out)
{
    decoder_t *d = get_decoder(env, self);
    int16_t *dst = out ? (*env)->GetDirectBufferAddress(env, out) : NULL;
    if (d == NULL || dst == NULL || !d->ready)
        return 0;
    jlong cap = (*env)->GetDirectBufferCapacity(env, out) / 2;
    int n = d->count < cap ? d->count : (int) cap;
    memcpy(dst, d->pcm, n * sizeof(int16_t));
    d->ready = 0;
    return n;
}
