/* Stand-in for the native game's libgame, which is not rebuilt here: each Facebook callback that
   the Java side calls logs its name and arguments under the tag "game". */
#include "jnilog.h"

#define TAG "game"
#define BOOL(b) ((b) ? "true" : "false")

static void say_text(JNIEnv *env, const char *name, jstring value)
{
    char *chars = text(env, value);
    say(env, TAG, "%s %s", name, chars);
    free(chars);
}

JNIEXPORT void JNICALL Java_org_torletor_integrations_FacebookIntegration_facebookDidLogin(JNIEnv *env, jclass cls, jstring token)
{
    say_text(env, "facebookDidLogin", token);
}

JNIEXPORT void JNICALL Java_org_torletor_integrations_FacebookIntegration_facebookDidLogout(JNIEnv *env, jclass cls)
{
    say(env, TAG, "facebookDidLogout");
}

JNIEXPORT void JNICALL Java_org_torletor_integrations_FacebookIntegration_facebookDidNotLogin(JNIEnv *env, jclass cls, jboolean cancelled)
{
    say(env, TAG, "facebookDidNotLogin %s", BOOL(cancelled));
}

JNIEXPORT void JNICALL Java_org_torletor_integrations_FacebookIntegration_facebookSendCompleteHappens(JNIEnv *env, jclass cls, jboolean sent)
{
    say(env, TAG, "facebookSendCompleteHappens %s", BOOL(sent));
}

JNIEXPORT void JNICALL Java_org_torletor_integrations_FacebookIntegration_facebookInternetErrorHappens(JNIEnv *env, jclass cls)
{
    say(env, TAG, "facebookInternetErrorHappens");
}

JNIEXPORT void JNICALL Java_org_torletor_integrations_FacebookIntegration_facebookSetPlayerId(JNIEnv *env, jclass cls, jstring id)
{
    say_text(env, "facebookSetPlayerId", id);
}

JNIEXPORT void JNICALL Java_org_torletor_integrations_FacebookIntegration_facebookRequestLoggedInUserFriendsResponse(JNIEnv *env, jclass cls, jstring response, jboolean error)
{
    char *body = text(env, response);
    say(env, TAG, "facebookRequestLoggedInUserFriendsResponse %s %s", body, BOOL(error));
    free(body);
}

JNIEXPORT void JNICALL Java_org_torletor_integrations_FacebookIntegration_facebookRequestLoggedInUserInfoResponse(JNIEnv *env, jclass cls, jstring user, jstring response, jboolean error)
{
    char *name = text(env, user), *body = text(env, response);
    say(env, TAG, "facebookRequestLoggedInUserInfoResponse %s %s %s", name, body, BOOL(error));
    free(name);
    free(body);
}

JNIEXPORT void JNICALL Java_org_torletor_integrations_FacebookIntegration_facebookRequestSent(JNIEnv *env, jclass cls)
{
    say(env, TAG, "facebookRequestSent");
}
