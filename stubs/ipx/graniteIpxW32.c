/*
 * IPX stand-in: the native library graniteIpxW32 of transportImpl.conduits.IpxWinSocket,
 * which on Windows talks IPX through Winsock.  There is no IPX here: isAvailable()
 * answers false, so discovery and the IPX code stay behind IpxWinSocket.init(),
 * and a socket the code would open anyway is invalid (-1) and never has data.
 *
 * Build it into the folder of the parameter directories.ipxSupport (default ".",
 * the working folder):
 *   gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o libgraniteIpxW32.so stubs/ipx/graniteIpxW32.c
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_transportImpl_conduits_IpxWinSocket_isAvailable(JNIEnv *env, jclass c)
{ return JNI_FALSE; }

JNIEXPORT void JNICALL Java_transportImpl_conduits_IpxWinSocket_initJNI(JNIEnv *env, jclass c)
{ }

JNIEXPORT void JNICALL Java_transportImpl_conduits_IpxWinSocket_cleanupJNI(JNIEnv *env, jclass c)
{ }

JNIEXPORT jint JNICALL Java_transportImpl_conduits_IpxWinSocket_jni_1open(JNIEnv *env, jobject o, jlong protocol, jint port)
{ return -1; }

JNIEXPORT jint JNICALL Java_transportImpl_conduits_IpxWinSocket_jni_1close(JNIEnv *env, jobject o, jlong s)
{ return 0; }

JNIEXPORT jint JNICALL Java_transportImpl_conduits_IpxWinSocket_jni_1recvfrom(JNIEnv *env, jobject o, jlong s, jbyteArray data, jbyteArray address)
{ return 0; }

JNIEXPORT jint JNICALL Java_transportImpl_conduits_IpxWinSocket_jni_1sendto(JNIEnv *env, jobject o, jlong s, jbyteArray data, jbyteArray address)
{ return -1; }

JNIEXPORT jboolean JNICALL Java_transportImpl_conduits_IpxWinSocket_jni_1select(JNIEnv *env, jobject o, jlong s, jlong seconds, jlong microseconds)
{ return JNI_FALSE; }
