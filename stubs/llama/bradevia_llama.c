/*
 * Stand-in for bradevia_llama, the on-device language engine behind LlamaBridge, which cannot be
 * had here. It is not a language model: it keeps the five JNI functions of LlamaBridge working on
 * real inputs. load and attachVision accept only GGUF files (by their first four bytes); chat
 * answers from the last user message and the number of turns; see answers with the image's byte
 * count and the prompt; both are cut to maxTokens words. Built by build/android.sh with gcc.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int threads, ctx, vision; } Model;

static int is_gguf(JNIEnv *env, jstring path) {
    if (!path) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    char magic[4] = {0};
    int ok = f && fread(magic, 1, 4, f) == 4 && memcmp(magic, "GGUF", 4) == 0;
    if (f) fclose(f);
    return ok;
}

/* Keeps the first max words of text (max <= 0 keeps all) and hands it to Java. */
static jstring answer(JNIEnv *env, char *text, int max) {
    int words = 0, in = 0;
    for (char *c = text; *c; c++) {
        int space = *c == ' ' || *c == '\n' || *c == '\t';
        if (!space && !in && max > 0 && ++words > max) { while (c > text && c[-1] == ' ') c--; *c = 0; break; }
        in = !space;
    }
    jstring s = (*env)->NewStringUTF(env, text);
    free(text);
    return s;
}

JNIEXPORT jlong JNICALL Java_com_bradevia_app_LlamaBridge_load(JNIEnv *env, jclass k, jstring path, jint threads, jint ctx) {
    if (!is_gguf(env, path)) return 0;
    Model *m = calloc(1, sizeof(Model));
    m->threads = threads; m->ctx = ctx;
    return (jlong)(intptr_t) m;
}

JNIEXPORT jboolean JNICALL Java_com_bradevia_app_LlamaBridge_attachVision(JNIEnv *env, jclass k, jlong h, jstring path, jint threads) {
    Model *m = (Model *)(intptr_t) h;
    if (!m || !is_gguf(env, path)) return JNI_FALSE;
    m->vision = 1;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_bradevia_app_LlamaBridge_chat(JNIEnv *env, jclass k, jlong h, jobjectArray roles,
        jobjectArray contents, jint max, jfloat temperature) {
    if (!h) return NULL;
    jsize n = (*env)->GetArrayLength(env, contents);
    const char *last = "";
    jstring lastS = NULL;
    for (jsize i = n - 1; i >= 0 && !lastS; i--) {
        jstring r = (jstring)(*env)->GetObjectArrayElement(env, roles, i);
        const char *rc = r ? (*env)->GetStringUTFChars(env, r, NULL) : "";
        if (strcmp(rc, "user") == 0) lastS = (jstring)(*env)->GetObjectArrayElement(env, contents, i);
        if (r) (*env)->ReleaseStringUTFChars(env, r, rc);
    }
    if (lastS) last = (*env)->GetStringUTFChars(env, lastS, NULL);
    size_t len = strlen(last) + 64;
    char *out = malloc(len);
    snprintf(out, len, "Turno %d: me dijiste %s", (int) n, last);
    if (lastS) (*env)->ReleaseStringUTFChars(env, lastS, last);
    return answer(env, out, max);
}

JNIEXPORT jstring JNICALL Java_com_bradevia_app_LlamaBridge_see(JNIEnv *env, jclass k, jlong h, jbyteArray image,
        jstring prompt, jint max) {
    if (!h) return NULL;
    jsize bytes = image ? (*env)->GetArrayLength(env, image) : 0;
    const char *p = prompt ? (*env)->GetStringUTFChars(env, prompt, NULL) : "";
    size_t len = strlen(p) + 64;
    char *out = malloc(len);
    snprintf(out, len, "Imagen de %d bytes. %s", (int) bytes, p);
    if (prompt) (*env)->ReleaseStringUTFChars(env, prompt, p);
    return answer(env, out, max);
}

JNIEXPORT void JNICALL Java_com_bradevia_app_LlamaBridge_free(JNIEnv *env, jclass k, jlong h) {
    free((Model *)(intptr_t) h);
}
