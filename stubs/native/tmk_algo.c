/*
 * Stand-in for the native library tmk_algo (its voice-activity detector, used through
 * co.rendania.speech.jni.AudioVadJni): an energy-threshold detector. A buffer's speech score grows
 * with its mean absolute amplitude up to VAD_REFERENCE_LEVEL (about -30 dBFS), where it is 1;
 * a buffer is voice when its score reaches the threshold given at creation.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define VAD_REFERENCE_LEVEL 1000.0

typedef struct {
    int sample_rate;
    float threshold;
} vad_t;

static jfieldID handle_field(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "mNativeVad", "J");
}

JNIEXPORT jlong JNICALL
Java_co_rendania_speech_jni_AudioVadJni_createVad(JNIEnv *env, jobject self, jint sample_rate, jfloat threshold) {
    vad_t *vad = malloc(sizeof(vad_t));
    if (vad == NULL) return 0;
    vad->sample_rate = sample_rate;
    vad->threshold = threshold;
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) vad);
    return (jlong) (intptr_t) vad;
}

JNIEXPORT jboolean JNICALL
Java_co_rendania_speech_jni_AudioVadJni_isVoise(JNIEnv *env, jobject self, jshortArray data, jlongArray state) {
    vad_t *vad = (vad_t *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
    jsize n = (*env)->GetArrayLength(env, data);
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    jlong energy = 0;
    for (jsize i = 0; i < n; i++) energy += samples[i] < 0 ? -(jlong) samples[i] : samples[i];
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
    if (state != NULL && (*env)->GetArrayLength(env, state) > 0) {
        (*env)->SetLongArrayRegion(env, state, 0, 1, &energy);
    }
    if (vad == NULL || n == 0) return JNI_FALSE;
    double score = ((double) energy / n) / VAD_REFERENCE_LEVEL;
    return score >= vad->threshold ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_co_rendania_speech_jni_AudioVadJni_destoryVad(JNIEnv *env, jobject self) {
    jfieldID field = handle_field(env, self);
    free((void *) (intptr_t) (*env)->GetLongField(env, self, field));
    (*env)->SetLongField(env, self, field, 0);
}
