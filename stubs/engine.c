/*
 * Stand-in for the app's native engine and renderer, which are not in this project. It exports
 * each native method of the Java side, keeps a table of windows, and reports every call with its
 * arguments through android.util.Log under the tag "engine", as an engine on a device logs.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define MAX_WINDOWS 256

static jlong windows[MAX_WINDOWS];
static jlong lastWindowId = 0;

static void report(JNIEnv *env, const char *format, ...)
{
	char message[512];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "engine");
	jstring text = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticIntMethod(env, log, info, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

JNIEXPORT jlong JNICALL Java_com_dalmelia_android_AndroidOpenGLDevice_jniNewWindow(JNIEnv *env, jclass c,
		jint x, jint y, jint xppi, jint yppi, jint backgroundColor, jboolean opaque, jboolean depthBufferEnabled)
{
	jlong id = 0;
	for (int i = 0; i < MAX_WINDOWS; i++)
		if (windows[i] == 0)
		{
			id = windows[i] = ++lastWindowId;
			break;
		}
	report(env, "newWindow %lld %d %d %d %d %d %d %d", (long long) id, x, y, xppi, yppi, backgroundColor, opaque, depthBufferEnabled);
	return id;
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidOpenGLDevice_jniRemoveWindow(JNIEnv *env, jclass c, jlong id)
{
	int found = 0;
	for (int i = 0; i < MAX_WINDOWS; i++)
		if (id != 0 && windows[i] == id)
		{
			windows[i] = 0;
			found = 1;
		}
	report(env, found ? "removeWindow %lld" : "removeWindow %lld unknown", (long long) id);
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidOpenGLDriver_jniTouchEvent(JNIEnv *env, jclass c,
		jlong id, jint action, jfloat x, jfloat y, jfloat prevX, jfloat prevY)
{
	report(env, "touchEvent %lld %d %g %g %g %g", (long long) id, action, x, y, prevX, prevY);
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidOpenGLDriverRenderer_jniUpdateWindow(JNIEnv *env, jclass c,
		jlong id, jint width, jint height, jint orientation)
{
	report(env, "updateWindow %lld %d %d %d", (long long) id, width, height, orientation);
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidOpenGLDriverRenderer_jniDrawFrame(JNIEnv *env, jclass c, jlong id)
{
	report(env, "drawFrame %lld", (long long) id);
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidOpenGLDriverRenderer_jniSurfaceCreated(JNIEnv *env, jclass c, jlong id)
{
	report(env, "surfaceCreated %lld", (long long) id);
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidSensorDriver_jniEnableDriver(JNIEnv *env, jclass c, jint mask)
{
	report(env, "enableSensorDriver %d", mask);
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidSensorDriver_jniDisableDriver(JNIEnv *env, jclass c)
{
	report(env, "disableSensorDriver");
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidSensorDriver_jniUpdateMagneticFieldSensorValue(JNIEnv *env, jclass c,
		jfloat x, jfloat y, jfloat z, jfloat biasX, jfloat biasY, jfloat biasZ)
{
	report(env, "magneticField %g %g %g %g %g %g", x, y, z, biasX, biasY, biasZ);
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidSensorDriver_jniUpdateAccelerometerSensorValue(JNIEnv *env, jclass c,
		jfloat x, jfloat y, jfloat z)
{
	report(env, "accelerometer %g %g %g", x, y, z);
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidSensorDriver_jniUpdateGyroscopeSensorValue(JNIEnv *env, jclass c,
		jfloat x, jfloat y, jfloat z)
{
	report(env, "gyroscope %g %g %g", x, y, z);
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidSoundDriver_jniSoundDeviceSystemSoundCompletionProc(JNIEnv *env, jclass c, jlong playId)
{
	report(env, "soundCompleted %lld", (long long) playId);
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidApplication_jniStartApplication(JNIEnv *env, jclass c,
		jlong windowId, jint applicationIndex)
{
	report(env, "startApplication %lld %d", (long long) windowId, applicationIndex);
}

JNIEXPORT void JNICALL Java_com_dalmelia_android_AndroidApplication_jniStopApplication(JNIEnv *env, jclass c, jlong windowId)
{
	report(env, "stopApplication %lld", (long long) windowId);
}
