/*
 * Stand-in for the native game engine libicewcc: implements the JNI methods of
 * com.pririvan.cricketworldcup.ICE3DAndroidFramework and IGGLSurfaceView.nativePause.
 * It renders nothing; it hands out instance handles, answers 0 and prints every call
 * except the loop tick.
 */
#include <jni.h>
#include <stdio.h>

/* Next instance handle; 0 means "no instance" on the Java side */
static jint iNextId = 1;

JNIEXPORT jint JNICALL
Java_com_pririvan_cricketworldcup_ICE3DAndroidFramework_nativeCreateInstance(JNIEnv *env, jobject thiz)
{
	jint id = iNextId++;
	printf("icewcc: nativeCreateInstance() = %d\n", (int)id);
	fflush(stdout);
	return id;
}

JNIEXPORT jint JNICALL
Java_com_pririvan_cricketworldcup_ICE3DAndroidFramework_nativeInit(JNIEnv *env, jobject thiz, jint id)
{
	printf("icewcc: nativeInit(id=%d)\n", (int)id);
	fflush(stdout);
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_pririvan_cricketworldcup_ICE3DAndroidFramework_nativeLoop(JNIEnv *env, jobject thiz, jint id, jlong currentTime)
{
	/* Called every frame, so not printed */
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_pririvan_cricketworldcup_ICE3DAndroidFramework_nativeHandleEvent(JNIEnv *env, jobject thiz, jint id,
		jint eventType, jint wparam, jint lparam)
{
	printf("icewcc: nativeHandleEvent(id=%d, event=%d, w=%d, l=%d)\n", (int)id, (int)eventType, (int)wparam, (int)lparam);
	fflush(stdout);
	return 0;
}

JNIEXPORT void JNICALL
Java_com_pririvan_cricketworldcup_ICE3DAndroidFramework_nativeFree(JNIEnv *env, jobject thiz, jint id)
{
	printf("icewcc: nativeFree(id=%d)\n", (int)id);
	fflush(stdout);
}

JNIEXPORT jint JNICALL
Java_com_pririvan_cricketworldcup_ICE3DAndroidFramework_nativeOnDraw(JNIEnv *env, jobject thiz, jint id)
{
	printf("icewcc: nativeOnDraw(id=%d)\n", (int)id);
	fflush(stdout);
	return 0;
}

JNIEXPORT void JNICALL
Java_com_pririvan_cricketworldcup_IGGLSurfaceView_nativePause(JNIEnv *env, jclass clazz)
{
	printf("icewcc: nativePause()\n");
	fflush(stdout);
}
