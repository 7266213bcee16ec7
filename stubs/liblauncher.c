/*
 * Stand-in for Apple's private liblauncher.jnilib: the natives that apple.launcher calls.
 * Debian's libplist does CoreFoundation's part; a ref is an index into a table of libplist
 * nodes, 0 meaning none.
 */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <plist/plist.h>

static plist_t *gRefs = NULL;
static int gRefCount = 1;  /* ref 0 is none */
static char gBundlePath[PATH_MAX];

static jint newRef(plist_t node) {
    if (node == NULL)
        return 0;
    gRefs = realloc(gRefs, (gRefCount + 1) * sizeof(plist_t));
    gRefs[gRefCount] = node;
    return gRefCount++;
}

/* A string as a String, an array as a CFArray, any other value (a dictionary among them) as a CFDictionary. */
static jobject toJava(JNIEnv *env, plist_t node) {
    char *s = NULL;
    const char *className = "apple/launcher/LaunchPList$CFDictionary";
    if (node == NULL)
        return NULL;
    if (plist_get_node_type(node) == PLIST_STRING) {
        plist_get_string_val(node, &s);
        jstring result = (*env)->NewStringUTF(env, s);
        free(s);
        return result;
    }
    if (plist_get_node_type(node) == PLIST_ARRAY)
        className = "apple/launcher/LaunchPList$CFArray";
    jclass c = (*env)->FindClass(env, className);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(I)V"), newRef(node));
}

JNIEXPORT jobject JNICALL Java_apple_launcher_LaunchPList_00024CFDictionary_nativeGet(JNIEnv *env, jobject self, jint ref, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    jobject result = toJava(env, ref ? plist_dict_get_item(gRefs[ref], k) : NULL);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return result;
}

JNIEXPORT jint JNICALL Java_apple_launcher_LaunchPList_00024CFArray_nativeCount(JNIEnv *env, jobject self, jint ref) {
    return ref ? plist_array_get_size(gRefs[ref]) : 0;
}

JNIEXPORT jobject JNICALL Java_apple_launcher_LaunchPList_00024CFArray_nativeGet(JNIEnv *env, jobject self, jint ref, jint index) {
    return toJava(env, ref ? plist_array_get_item(gRefs[ref], index) : NULL);
}

JNIEXPORT jstring JNICALL Java_apple_launcher_LaunchPList_nativeGetBundleAsPath(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, gBundlePath);
}

/* Calls the static method without Java's access checks; an exception it throws stays pending. */
JNIEXPORT void JNICALL Java_apple_launcher_LaunchRunner_invokeNonPublic(JNIEnv *env, jclass cls, jclass clazz, jobject method, jobjectArray argv) {
    (*env)->CallStaticVoidMethod(env, clazz, (*env)->FromReflectedMethod(env, method), argv);
}

/* Headless failure alert: one line on stderr, then the app quits. */
JNIEXPORT void JNICALL Java_apple_launcher_LaunchRunner_runJavaFailureAlert(JNIEnv *env, jclass cls, jint errorCode, jstring arg) {
    const char *a = (*env)->GetStringUTFChars(env, arg, NULL);
    fprintf(stderr, "[LaunchRunner Alert] failure %d: %s\n", (int)errorCode, a);
    (*env)->ReleaseStringUTFChars(env, arg, a);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    (*env)->CallStaticVoidMethod(env, system, (*env)->GetStaticMethodID(env, system, "exit", "(I)V"), 1);
}

/* Host stand-in: reads <bundle>/Contents/Info.plist (XML or binary); returns the ref of its Java dictionary, or 0. */
JNIEXPORT jint JNICALL Java_apple_launcher_JavaApplicationStub_nativeOpenBundle(JNIEnv *env, jclass cls, jstring bundle) {
    const char *b = (*env)->GetStringUTFChars(env, bundle, NULL);
    char infoPath[PATH_MAX + 32];
    plist_t root = NULL;
    if (realpath(b, gBundlePath) == NULL)
        snprintf(gBundlePath, sizeof(gBundlePath), "%s", b);
    (*env)->ReleaseStringUTFChars(env, bundle, b);
    snprintf(infoPath, sizeof(infoPath), "%s/Contents/Info.plist", gBundlePath);
    FILE *f = fopen(infoPath, "rb");
    if (f == NULL)
        return 0;
    fseek(f, 0, SEEK_END);
    long length = ftell(f);
    char *data = malloc(length);
    rewind(f);
    if (fread(data, 1, length, f) == (size_t)length)
        plist_from_memory(data, length, &root);
    fclose(f);
    free(data);
    return root ? newRef(plist_dict_get_item(root, "Java")) : 0;
}

/* Host stand-in: the command-line arguments as an array ref. */
JNIEXPORT jint JNICALL Java_apple_launcher_JavaApplicationStub_nativeNewArray(JNIEnv *env, jclass cls, jobjectArray strings) {
    plist_t array = plist_new_array();
    jsize count = (*env)->GetArrayLength(env, strings);
    for (jsize i = 0; i < count; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, strings, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        plist_array_append_item(array, plist_new_string(c));
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return newRef(array);
}
