/*
 * Stand-in for the JHDY algorithm library (com.lanmelix.fingerprintAPI), which these machines lack.
 * A 520-byte feature: "MX52", the ridge-cell count, three spare bytes, the 16x16 orientation field
 * and its coherence.
 */
#include "fingerprint_stub.h"

#define HEADER 8

static void fill_header(unsigned char *feature, int cells) {
    memcpy(feature, "MX52", 4);
    feature[4] = (unsigned char) (cells > 255 ? 255 : cells);
    feature[5] = feature[6] = feature[7] = 0;
}

JNIEXPORT jstring JNICALL Java_com_lanmelix_fingerprintAPI_mxGetVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "JHDY-520 stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_com_lanmelix_fingerprintAPI_mxGetTz520(JNIEnv *env, jclass cls, jbyteArray image, jbyteArray feature) {
    int length = (*env)->GetArrayLength(env, image), width, height;
    image_size(length, &width, &height);
    jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
    unsigned char out[520];
    int cells = orientation_field((unsigned char *) pixels, width, height, out + HEADER, out + HEADER + CELLS);
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    if (cells < 10) return 0;
    fill_header(out, cells);
    (*env)->SetByteArrayRegion(env, feature, 0, 520, (jbyte *) out);
    return 1;
}

static int score520(JNIEnv *env, jbyteArray a, jbyteArray b) {
    unsigned char fa[CELLS], fb[CELLS];
    (*env)->GetByteArrayRegion(env, a, HEADER, CELLS, (jbyte *) fa);
    (*env)->GetByteArrayRegion(env, b, HEADER, CELLS, (jbyte *) fb);
    return orientation_score(fa, fb);
}

JNIEXPORT jint JNICALL Java_com_lanmelix_fingerprintAPI_mxFingerMatch520(JNIEnv *env, jclass cls, jbyteArray f1, jbyteArray f2, jint level) {
    return score520(env, f1, f2) >= match_threshold(level) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_lanmelix_fingerprintAPI_mxGetMB520(JNIEnv *env, jclass cls, jbyteArray f1, jbyteArray f2, jbyteArray f3, jbyteArray mb) {
    int threshold = match_threshold(1);
    if (score520(env, f1, f2) < threshold || score520(env, f1, f3) < threshold || score520(env, f2, f3) < threshold) return 0;
    unsigned char a[CELLS], b[CELLS], c[CELLS], out[520];
    (*env)->GetByteArrayRegion(env, f1, HEADER, CELLS, (jbyte *) a);
    (*env)->GetByteArrayRegion(env, f2, HEADER, CELLS, (jbyte *) b);
    (*env)->GetByteArrayRegion(env, f3, HEADER, CELLS, (jbyte *) c);
    merge_fields(a, b, c, out + HEADER);
    int cells = 0;
    for (int i = 0; i < CELLS; i++) {
        out[HEADER + CELLS + i] = out[HEADER + i] == BACKGROUND ? BACKGROUND : 50;
        if (out[HEADER + i] != BACKGROUND) cells++;
    }
    fill_header(out, cells);
    (*env)->SetByteArrayRegion(env, mb, 0, 520, (jbyte *) out);
    return 1;
}

/* A 256-byte feature is the orientation field alone; its coherence is unknown, so it is set to 50. */
JNIEXPORT void JNICALL Java_com_lanmelix_fingerprintAPI_mx256TzTo520Tz(JNIEnv *env, jclass cls, jbyteArray tz256, jbyteArray tz520) {
    unsigned char out[520];
    int cells = 0;
    (*env)->GetByteArrayRegion(env, tz256, 0, CELLS, (jbyte *) (out + HEADER));
    for (int i = 0; i < CELLS; i++) {
        out[HEADER + CELLS + i] = out[HEADER + i] == BACKGROUND ? BACKGROUND : 50;
        if (out[HEADER + i] != BACKGROUND) cells++;
    }
    fill_header(out, cells);
    (*env)->SetByteArrayRegion(env, tz520, 0, 520, (jbyte *) out);
}

JNIEXPORT void JNICALL Java_com_lanmelix_fingerprintAPI_DpiChg500T363_1256X288T152X200(JNIEnv *env, jclass cls, jbyteArray dpi500, jbyteArray dpi363) {
    jbyte *src = (*env)->GetByteArrayElements(env, dpi500, NULL);
    unsigned char out[152 * 200];
    resample((unsigned char *) src, 256, 288, out, 152, 200);
    (*env)->ReleaseByteArrayElements(env, dpi500, src, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, dpi363, 0, sizeof(out), (jbyte *) out);
}
