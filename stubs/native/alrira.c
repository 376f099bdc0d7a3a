/*
 * Stand-in for the app's native library "alrira" (libalrira.so), which can't be had here.
 * It provides the three JNI functions that com.alrira.alrira.utilities.Constants declares;
 * each returns an empty string (the real library's hidden keys are not reproduced).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_alrira_alrira_utilities_Constants_pacid(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_alrira_alrira_utilities_Constants_pask(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_alrira_alrira_utilities_Constants_crsk(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}
