/* Stand-in for the native engine's libxpromo, which is not rebuilt here: each native method that
   the Java side calls logs its name and arguments under the tag "xpromo" and answers as a live
   engine with no renderer and no store attached would. A handle of 0 is a destroyed window. */
#include "jnilog.h"

#define TAG "xpromo"

static jlong last_handle = 0;

JNIEXPORT jlong JNICALL Java_com_g5e_KDNativeContext_kdStartNative(JNIEnv *env, jclass cls, jobject activity)
{
    char *name = text(env, activity);
    jlong handle = ++last_handle;
    say(env, TAG, "kdStartNative %s %lld", name, (long long)handle);
    free(name);
    return handle;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_kdStopNative(JNIEnv *env, jclass cls, jlong handle)
{
    say(env, TAG, "kdStopNative %lld", (long long)handle);
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeContext_kdActivityResultNative(JNIEnv *env, jclass cls, jlong handle, jint requestCode, jint resultCode, jobject data)
{
    char *intent = text(env, data);
    say(env, TAG, "kdActivityResultNative %lld %d %d %s", (long long)handle, requestCode, resultCode, intent);
    free(intent);
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWindow_kdHandleSurfaceDestroyedNative(JNIEnv *env, jclass cls, jlong handle)
{
    say(env, TAG, "kdHandleSurfaceDestroyedNative %lld", (long long)handle);
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_kdHandlePointerEventNative(JNIEnv *env, jclass cls, jlong handle, jint id, jint type, jfloat x, jfloat y)
{
    say(env, TAG, "kdHandlePointerEventNative %lld %d %d %.1f %.1f", (long long)handle, id, type, x, y);
    return handle != 0;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_kdHandleKeyEventNative(JNIEnv *env, jclass cls, jlong handle, jint type, jint code)
{
    say(env, TAG, "kdHandleKeyEventNative %lld %d %d", (long long)handle, type, code);
    return handle != 0;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_kdHandleCharEventNative(JNIEnv *env, jclass cls, jlong handle, jint code)
{
    say(env, TAG, "kdHandleCharEventNative %lld 0x%02X", (long long)handle, code);
    return handle != 0;
}

/* No renderer: a live window counts as presented */
JNIEXPORT jint JNICALL Java_com_g5e_KDNativeWindow_kdGetSwapCountNative(JNIEnv *env, jclass cls, jlong handle)
{
    say(env, TAG, "kdGetSwapCountNative %lld", (long long)handle);
    return handle != 0 ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_onScriptResult(JNIEnv *env, jobject window, jlong handle, jstring result)
{
    char *value = text(env, result);
    say(env, TAG, "onScriptResult %lld %s", (long long)handle, value);
    free(value);
}

/* A plain placeholder for the close button: an opaque light square, 32 x dpunits pixels a side */
JNIEXPORT jobject JNICALL Java_com_g5e_KDNativeWebWindow_getClosePng(JNIEnv *env, jclass cls, jint dpunits)
{
    say(env, TAG, "getClosePng %d", dpunits);
    jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, config, (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jmethodID create = (*env)->GetStaticMethodID(env, bitmap, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jobject image = (*env)->CallStaticObjectMethod(env, bitmap, create, 32 * dpunits, 32 * dpunits, argb);
    (*env)->CallVoidMethod(env, image, (*env)->GetMethodID(env, bitmap, "eraseColor", "(I)V"), (jint)0xffe0e0e0);
    return image;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_handlePageStarted(JNIEnv *env, jclass cls, jlong handle)
{
    say(env, TAG, "handlePageStarted %lld", (long long)handle);
}

/* The engine takes its own ui: commands, such as ui:close; the web view loads the rest */
JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWebWindow_handleUrlLoad(JNIEnv *env, jclass cls, jlong handle, jstring url)
{
    char *value = text(env, url);
    jboolean taken = handle != 0 && strncmp(value, "ui:", 3) == 0;
    say(env, TAG, "handleUrlLoad %lld %s", (long long)handle, value);
    free(value);
    return taken;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_handlePageFinished(JNIEnv *env, jclass cls, jlong handle)
{
    say(env, TAG, "handlePageFinished %lld", (long long)handle);
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_handleReceivedError(JNIEnv *env, jclass cls, jlong handle)
{
    say(env, TAG, "handleReceivedError %lld", (long long)handle);
}

/* No store is attached, so there is no store title and no purchase to verify */
JNIEXPORT jstring JNICALL Java_com_g5e_xpromo_ReportContext_getKDStoreTitle(JNIEnv *env, jobject context)
{
    say(env, TAG, "getKDStoreTitle");
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_g5e_xpromo_ReportContext_getKDStoreRequestNativeHandle(JNIEnv *env, jobject context)
{
    say(env, TAG, "getKDStoreRequestNativeHandle");
    return NULL;
}

JNIEXPORT void JNICALL Java_com_g5e_xpromo_SwrveBloatware_onEvent(JNIEnv *env, jobject listener, jstring offerId, jstring action)
{
    char *offer = text(env, offerId), *name = text(env, action);
    say(env, TAG, "onEvent %s %s", offer, name);
    free(offer);
    free(name);
}
