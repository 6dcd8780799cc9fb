/*
 * Stand-in for the residual-print and liveness library (org.zz.jni.FingerResidualApi and
 * LiveFingerDetecion), which these machines lack. A residual print is faint: its ridge contrast is
 * low. A fake finger is flat: its ridges are (nearly) saturated black and white.
 */
#include "fingerprint_stub.h"

/* 0 (a clear print) to 100 (a faint residue): from the mean contrast of the blocks that hold ridges. */
static int residual_score(const unsigned char *img, int width, int height) {
    double total = 0;
    int blocks = 0;
    for (int y = 0; y + 16 <= height; y += 16)
        for (int x = 0; x + 16 <= width; x += 16) {
            double spread = block_spread(img, width, x, y, x + 16, y + 16);
            if (spread < 4) continue;
            total += spread;
            blocks++;
        }
    if (blocks == 0) return 100;
    double score = 100 - 2 * total / blocks;
    return score < 0 ? 0 : (int) score;
}

/* 0 (fake) to 100 (live): the share of ridge-block pixels that are not (nearly) saturated. */
static int live_score(const unsigned char *img, int width, int height) {
    int pixels = 0, saturated = 0;
    for (int y = 0; y + 16 <= height; y += 16)
        for (int x = 0; x + 16 <= width; x += 16) {
            if (block_spread(img, width, x, y, x + 16, y + 16) < 8) continue;
            for (int j = y; j < y + 16; j++)
                for (int i = x; i < x + 16; i++) {
                    unsigned char v = img[j * width + i];
                    if (v <= 8 || v >= 247) saturated++;
                    pixels++;
                }
        }
    return pixels == 0 ? 0 : 100 - saturated * 100 / pixels;
}

typedef int (*scorer)(const unsigned char *, int, int);

static int score(JNIEnv *env, jbyteArray image, int width, int height, scorer f, int *out) {
    if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, image) < width * height) return -1;
    jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
    *out = f((unsigned char *) pixels, width, height);
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    return 0;
}

static void put(JNIEnv *env, jintArray array, int value) {
    (*env)->SetIntArrayRegion(env, array, 0, 1, &value);
}

JNIEXPORT jint JNICALL Java_org_zz_jni_FingerResidualApi_initAlg(JNIEnv *env, jclass cls, jstring licPath) { return 0; }

JNIEXPORT jint JNICALL Java_org_zz_jni_FingerResidualApi_freeAlg(JNIEnv *env, jclass cls) { return 0; }

JNIEXPORT jint JNICALL Java_org_zz_jni_FingerResidualApi_fingerResidualWithScore(JNIEnv *env, jclass cls, jbyteArray image, jint width, jint height, jintArray result) {
    int value, ret = score(env, image, width, height, residual_score, &value);
    if (ret == 0) put(env, result, value);
    return ret;
}

/* result[0] is 1 (reject) when the residual score passes what the level (1 to 5, higher is stricter) allows. */
JNIEXPORT jint JNICALL Java_org_zz_jni_FingerResidualApi_fingerResidualWithLevel(JNIEnv *env, jclass cls, jbyteArray image, jint width, jint height, jint level, jintArray result) {
    int value, ret = score(env, image, width, height, residual_score, &value);
    if (ret == 0) put(env, result, value > 100 - 15 * level ? 1 : 0);
    return ret;
}

JNIEXPORT jint JNICALL Java_org_zz_jni_LiveFingerDetecion_initAlg(JNIEnv *env, jclass cls, jstring licPath) { return 0; }

JNIEXPORT jint JNICALL Java_org_zz_jni_LiveFingerDetecion_freeAlg(JNIEnv *env, jclass cls) { return 0; }

JNIEXPORT jint JNICALL Java_org_zz_jni_LiveFingerDetecion_fingerLiveWithScore(JNIEnv *env, jclass cls, jbyteArray image, jint width, jint height, jintArray result) {
    int value, ret = score(env, image, width, height, live_score, &value);
    if (ret == 0) put(env, result, value);
    return ret;
}

/* result[0] is 1 (reject) when the live score falls under what the level (1 to 5) asks. */
JNIEXPORT jint JNICALL Java_org_zz_jni_LiveFingerDetecion_fingerLiveWithLevelQuality(JNIEnv *env, jclass cls, jbyteArray image, jint width, jint height, jint level, jint qualitySense, jintArray result) {
    int value, ret = score(env, image, width, height, live_score, &value);
    if (ret == 0) put(env, result, value < 20 * level ? 1 : 0);
    return ret;
}
