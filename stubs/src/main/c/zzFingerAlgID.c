/*
 * Stand-in for the ID algorithm library (org.zz.jni.zzFingerAlgID), which these machines lack.
 * A 512-byte feature: the 16x16 orientation field, then its coherence. Matches answer 0.
 */
#include "fingerprint_stub.h"

JNIEXPORT jint JNICALL Java_org_zz_jni_zzFingerAlgID_mxGetVersion(JNIEnv *env, jobject self, jbyteArray version) {
    static const char text[] = "ID-512 stand-in 1.0";
    (*env)->SetByteArrayRegion(env, version, 0, sizeof(text), (const jbyte *) text);
    return 0;
}

JNIEXPORT jint JNICALL Java_org_zz_jni_zzFingerAlgID_mxGetTz512(JNIEnv *env, jobject self, jbyteArray image, jbyteArray feature) {
    int length = (*env)->GetArrayLength(env, image), width, height;
    image_size(length, &width, &height);
    jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
    unsigned char out[2 * CELLS];
    int cells = orientation_field((unsigned char *) pixels, width, height, out, out + CELLS);
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    if (cells < 10) return 0;
    (*env)->SetByteArrayRegion(env, feature, 0, sizeof(out), (jbyte *) out);
    return 1;
}

static int score512(JNIEnv *env, jbyteArray a, int offset_a, jbyteArray b) {
    unsigned char fa[CELLS], fb[CELLS];
    (*env)->GetByteArrayRegion(env, a, offset_a, CELLS, (jbyte *) fa);
    (*env)->GetByteArrayRegion(env, b, 0, CELLS, (jbyte *) fb);
    return orientation_score(fa, fb);
}

JNIEXPORT jint JNICALL Java_org_zz_jni_zzFingerAlgID_mxFingerMatch512(JNIEnv *env, jobject self, jbyteArray template, jbyteArray feature, jint level) {
    return score512(env, template, 0, feature) >= match_threshold(level) ? 0 : -1;
}

/* The index of the best matching template among count 512-byte templates, or -1. */
JNIEXPORT jint JNICALL Java_org_zz_jni_zzFingerAlgID_mxFingerUsersMatch512(JNIEnv *env, jobject self, jbyteArray templates, jint count, jbyteArray feature, jint level) {
    int best = -1, best_score = match_threshold(level) - 1;
    int available = (*env)->GetArrayLength(env, templates) / 512;
    for (int i = 0; i < count && i < available; i++) {
        int score = score512(env, templates, i * 512, feature);
        if (score > best_score) {
            best_score = score;
            best = i;
        }
    }
    return best;
}

JNIEXPORT jint JNICALL Java_org_zz_jni_zzFingerAlgID_mxGetMB512(JNIEnv *env, jobject self, jbyteArray f0, jbyteArray f1, jbyteArray f2, jbyteArray template) {
    int threshold = match_threshold(1);
    if (score512(env, f0, 0, f1) < threshold || score512(env, f0, 0, f2) < threshold || score512(env, f1, 0, f2) < threshold) return 0;
    unsigned char a[CELLS], b[CELLS], c[CELLS], out[2 * CELLS];
    (*env)->GetByteArrayRegion(env, f0, 0, CELLS, (jbyte *) a);
    (*env)->GetByteArrayRegion(env, f1, 0, CELLS, (jbyte *) b);
    (*env)->GetByteArrayRegion(env, f2, 0, CELLS, (jbyte *) c);
    merge_fields(a, b, c, out);
    for (int i = 0; i < CELLS; i++) out[CELLS + i] = out[i] == BACKGROUND ? BACKGROUND : 50;
    (*env)->SetByteArrayRegion(env, template, 0, sizeof(out), (jbyte *) out);
    return 1;
}
