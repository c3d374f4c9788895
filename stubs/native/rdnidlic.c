/*
 * Stand-in for the native rdnidlic library (not the real one): its licence check on a reader's
 * address and key. This stand-in always refuses, answering -1, which maps to no reader model code.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_rd_nalib_z_a(JNIEnv *env, jclass cls, jstring appId, jstring pubKeyPem) {
    return -1;
}
