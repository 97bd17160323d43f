/*
 * Stand-in for the licence dongle libraries swt-epdog-3448 (LocalReg) and sentineldog (NetworkReg).
 * The dongle is a device that cannot be had here, so every question is refused: no licence, no dongle.
 * The build compiles this one file into target/native under both library names.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_zenremex_ep_LocalReg_checklicense(JNIEnv *env, jclass cls, jint id, jstring product, jstring key)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zenremex_ep_NetworkReg_checklicense(JNIEnv *env, jclass cls, jlong id, jstring product, jbyteArray key)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zenremex_ep_NetworkReg_getdoginfo(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zenremex_ep_NetworkReg_releaselicense(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}
