/*
 * Stand-in for the SM92M image library (com.mx.garvarel.utils.SM92MImageUtils), which these
 * machines lack: resampling of the captured frame and the finger area.
 */
#include "fingerprint_stub.h"
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_com_mx_garvarel_utils_SM92MImageUtils_version(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "mx_drivers stand-in 1.0");
}

/*
 * Resamples the centred src_w x src_h part of the cut_w x cut_h frame to wPixelSize x wLineCount,
 * in place. 0 on success, -1 when the sizes do not fit the buffer.
 */
JNIEXPORT jint JNICALL Java_com_mx_garvarel_utils_SM92MImageUtils_convertImage(JNIEnv *env, jclass cls, jbyteArray cut, jint cut_w, jint cut_h,
        jint wPixelSize, jint wLineCount, jint src_w, jint src_h, jint mode) {
    int length = (*env)->GetArrayLength(env, cut);
    if (cut_w <= 0 || cut_h <= 0 || wPixelSize <= 0 || wLineCount <= 0 || cut_w * cut_h > length || wPixelSize * wLineCount > length) return -1;
    if (src_w <= 0 || src_w > cut_w) src_w = cut_w;
    if (src_h <= 0 || src_h > cut_h) src_h = cut_h;
    jbyte *frame = (*env)->GetByteArrayElements(env, cut, NULL);
    unsigned char *part = malloc((size_t) src_w * src_h);
    int x0 = (cut_w - src_w) / 2, y0 = (cut_h - src_h) / 2;
    for (int y = 0; y < src_h; y++) memcpy(part + y * src_w, frame + (y0 + y) * cut_w + x0, src_w);
    resample(part, src_w, src_h, (unsigned char *) frame, wPixelSize, wLineCount);
    free(part);
    (*env)->ReleaseByteArrayElements(env, cut, frame, 0);
    return 0;
}

/* 0 to 100: the share of 16x16 blocks with ridge contrast. */
JNIEXPORT jint JNICALL Java_com_mx_garvarel_utils_SM92MImageUtils_imageArea(JNIEnv *env, jclass cls, jbyteArray image, jint width, jint height) {
    if ((*env)->GetArrayLength(env, image) < width * height) return 0;
    jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
    int area = covered_percent((unsigned char *) pixels, width, height, 8);
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    return area;
}
