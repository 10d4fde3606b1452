/*
 * Stand-in for the native library "mitsuffmpeg" (libmitsuffmpeg.so) behind
 * com.galratix.galratixLib.ffmpeg.Controller, which cannot be had. Built from this file by build/native.sh.
 * naRun runs Debian's ffmpeg program with the given arguments (args[0] is the program, "ffmpeg") and hands
 * each line that it prints to the Controller given to naInit, through callbackJni2Java(String).
 */
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/wait.h>

extern char **environ;

static jobject controller;

JNIEXPORT void JNICALL Java_com_galratix_galratixLib_ffmpeg_Controller_naInit(JNIEnv *env, jobject self) {
    if (controller != NULL) (*env)->DeleteGlobalRef(env, controller);
    controller = (*env)->NewGlobalRef(env, self);
}

static void report(JNIEnv *env, const char *line) {
    if (controller == NULL || line[0] == '\0' || (*env)->ExceptionCheck(env)) return;
    jclass cls = (*env)->GetObjectClass(env, controller);
    jmethodID callback = (*env)->GetMethodID(env, cls, "callbackJni2Java", "(Ljava/lang/String;)V");
    jstring message = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, controller, callback, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_com_galratix_galratixLib_ffmpeg_Controller_naRun(JNIEnv *env, jclass cls, jobjectArray args) {
    int argc = (*env)->GetArrayLength(env, args);
    if (argc == 0) return;
    char **argv = calloc(argc + 1, sizeof(char *));
    for (int i = 0; i < argc; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, args, i);
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
        (*env)->DeleteLocalRef(env, s);
    }
    int out[2];
    if (pipe(out) != 0) goto done;
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&actions, out[1], 1);
    posix_spawn_file_actions_adddup2(&actions, out[1], 2);
    posix_spawn_file_actions_addclose(&actions, out[0]);
    posix_spawn_file_actions_addclose(&actions, out[1]);
    pid_t pid;
    int failed = posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(out[1]);
    if (failed) {
        report(env, "ffmpeg could not be started");
    } else {
        /* ffmpeg ends its progress lines with '\r', its other lines with '\n' */
        char line[4096], buf[1024];
        size_t len = 0;
        ssize_t n;
        while ((n = read(out[0], buf, sizeof buf)) > 0) {
            for (ssize_t i = 0; i < n; i++) {
                if (buf[i] == '\n' || buf[i] == '\r' || len == sizeof line - 1) {
                    line[len] = '\0';
                    report(env, line);
                    len = 0;
                    if (buf[i] == '\n' || buf[i] == '\r') continue;
                }
                line[len++] = buf[i];
            }
        }
        line[len] = '\0';
        report(env, line);
        int status;
        waitpid(pid, &status, 0);
    }
    close(out[0]);
done:
    for (int i = 0; i < argc; i++) free(argv[i]);
    free(argv);
}
