/*
 * Stand-in for the licensed IDX algorithm library (com.lanmelix.ISOANSI), which these machines
 * lack. Its licence check stays in force: zzInit always refuses, so every algorithm call answers
 * -2 (authorization needed).
 */
#include <jni.h>

#define REFUSED (-1)
#define NOT_AUTHORIZED (-2)

JNIEXPORT jint JNICALL Java_com_lanmelix_ISOANSI_zzInit(JNIEnv *env, jclass cls, jobject context, jstring keyPath) {
    return REFUSED;
}

JNIEXPORT jint JNICALL Java_com_lanmelix_ISOANSI_zzEnd(JNIEnv *env, jclass cls, jobject obj) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_lanmelix_ISOANSI_zzGetAlgVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "IDX stand-in 1.0 (unlicensed)");
}

JNIEXPORT jint JNICALL Java_com_lanmelix_ISOANSI_zzGetTz256x360_1ISO(JNIEnv *env, jclass cls, jbyteArray image, jbyteArray feature) {
    return NOT_AUTHORIZED;
}

JNIEXPORT jint JNICALL Java_com_lanmelix_ISOANSI_zzGetTz256x360_1ANSI(JNIEnv *env, jclass cls, jbyteArray image, jbyteArray feature) {
    return NOT_AUTHORIZED;
}

JNIEXPORT jint JNICALL Java_com_lanmelix_ISOANSI_zzVerifyFingerPrint_1ISO(JNIEnv *env, jclass cls, jbyteArray f1, jbyteArray f2, jint level) {
    return NOT_AUTHORIZED;
}

JNIEXPORT jint JNICALL Java_com_lanmelix_ISOANSI_zzVerifyFingerPrint_1ANSI(JNIEnv *env, jclass cls, jbyteArray f1, jbyteArray f2, jint level) {
    return NOT_AUTHORIZED;
}

JNIEXPORT jint JNICALL Java_com_lanmelix_ISOANSI_zzVerifyFingerPrintByScore_1ISO(JNIEnv *env, jclass cls, jbyteArray f1, jbyteArray f2, jint far) {
    return NOT_AUTHORIZED;
}

JNIEXPORT jint JNICALL Java_com_lanmelix_ISOANSI_zzVerifyFingerPrintByScore_1ANSI(JNIEnv *env, jclass cls, jbyteArray f1, jbyteArray f2, jint far) {
    return NOT_AUTHORIZED;
}

JNIEXPORT jint JNICALL Java_com_lanmelix_ISOANSI_zzMXSearch_1ISO(JNIEnv *env, jclass cls, jbyteArray templates, jint length, jbyteArray feature) {
    return NOT_AUTHORIZED;
}

JNIEXPORT jint JNICALL Java_com_lanmelix_ISOANSI_zzMXSearch_1ANSI(JNIEnv *env, jclass cls, jbyteArray templates, jint length, jbyteArray feature) {
    return NOT_AUTHORIZED;
}

JNIEXPORT jint JNICALL Java_com_lanmelix_ISOANSI_zzGetImageQuality(JNIEnv *env, jclass cls, jbyteArray image) {
    return NOT_AUTHORIZED;
}

JNIEXPORT jint JNICALL Java_com_lanmelix_ISOANSI_zzJudgeISO(JNIEnv *env, jclass cls, jbyteArray feature, jint length, jint type) {
    return NOT_AUTHORIZED;
}
