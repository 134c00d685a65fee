/*
 * Stand-in for libpermission_manager, the game's native side of PermissionManager (the game's
 * native code can't be had): it prints, through Java's System.out, each result it receives.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static void printResult(JNIEnv *env, const char *what, jint reqCode, jstring permission, jint result) {
    const char *name = permission ? (*env)->GetStringUTFChars(env, permission, NULL) : NULL;
    char line[512];
    snprintf(line, sizeof line, "permission_manager: %s reqCode=%d permission=%s result=%d",
             what, (int) reqCode, name ? name : "null", (int) result);
    if (name) {
        (*env)->ReleaseStringUTFChars(env, permission, name);
    }
    print(env, line);
}

JNIEXPORT void JNICALL
Java_com_tencent_gcloud_permissionmanager_PermissionManager_nativeCreate(JNIEnv *env, jobject self) {
    print(env, "permission_manager: created");
}

JNIEXPORT void JNICALL
Java_com_tencent_gcloud_permissionmanager_PermissionManager_nativeCheckPermissionsResult(
        JNIEnv *env, jobject self, jint reqCode, jstring permission, jint result) {
    printResult(env, "check", reqCode, permission, result);
}

JNIEXPORT void JNICALL
Java_com_tencent_gcloud_permissionmanager_PermissionManager_nativeRequestPermissionsResult(
        JNIEnv *env, jobject self, jint reqCode, jstring permission, jint grantResult) {
    printResult(env, "request", reqCode, permission, grantResult);
}
