/* Stand-in helpers for the native engine's libraries, which are not rebuilt here: each native
   method writes one line with its name and arguments to android.util.Log through JNI. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The object as text (String.valueOf); the caller frees it */
static char *text(JNIEnv *env, jobject object)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, string, valueOf, object);
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return result;
}

static void say(JNIEnv *env, const char *tag, const char *format, ...)
{
    va_list args;
    va_start(args, format);
    int size = vsnprintf(NULL, 0, format, args);
    va_end(args);
    char *message = malloc(size + 1);
    va_start(args, format);
    vsnprintf(message, size + 1, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, tag), (*env)->NewStringUTF(env, message));
    free(message);
}
