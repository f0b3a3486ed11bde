/*
 * Stand-in for the game's native engine, not the engine: it holds only the native methods the
 * Java code declares, so GameActivity and ControlAtlasLoader run unchanged. It checks each control
 * icon's pixel array and prints one line per call; it runs no game.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_dalbenex_ffcollection_ControlAtlasLoader_nativeUploadControlIcon(
    JNIEnv *env, jclass cls, jint index, jint width, jint height, jbyteArray pixels) {
  jsize length = pixels == NULL ? 0 : (*env)->GetArrayLength(env, pixels);
  int ok = width > 0 && height > 0 && (long) length == (long) width * height * 4;
  printf("engine: icon slot %d %dx%d, %d bytes: %s\n", index, width, height, length,
         ok ? "uploaded" : "rejected, not width x height x 4 bytes");
  fflush(stdout);
}

static void print_arg(JNIEnv *env, const char *name, jstring value) {
  const char *text = value == NULL ? NULL : (*env)->GetStringUTFChars(env, value, NULL);
  printf("engine: %s=%s\n", name, text == NULL ? "(none)" : text);
  if (text != NULL) (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_com_dalbenex_ffcollection_GameActivity_nativeStart(
    JNIEnv *env, jclass cls, jstring game_id, jstring game_dir, jstring save_dir) {
  printf("engine: start\n");
  print_arg(env, "game", game_id);
  print_arg(env, "game_dir", game_dir);
  print_arg(env, "save_dir", save_dir);
  fflush(stdout);
}
