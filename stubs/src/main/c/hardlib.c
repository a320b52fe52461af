/*
 * Stand-in for the native libraries of the hardware security modules behind
 * com.lorvatix.util.pki.cipher.lib.JHARDLib (library "HardLib"), PBOCHardLib and
 * PBOCHardLibForRacal (library named by pkibase.ini JNILibFile): one JNI function for each native
 * method those classes call, each forwarding to the static method of the same name and signature
 * in the Java emulator stubs.hsm.HardLibDevice, PbocDevice or RacalDevice, which answers as the
 * device does. Built as libHardLib.so by the stubs module (gcc and the JDK's headers).
 */
#include <jni.h>

#define HARD  "stubs/hsm/HardLibDevice"
#define PBOC  "stubs/hsm/PbocDevice"
#define RACAL "stubs/hsm/RacalDevice"

static jmethodID find(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *k)
{
    *k = (*env)->FindClass(env, cls);
    return *k == NULL ? NULL : (*env)->GetStaticMethodID(env, *k, name, sig);
}

/* A failed look-up leaves its Java exception pending; it is thrown when the native returns. */
#define BYTES(cls, name, sig, ...) { jclass k; jmethodID m = find(env, cls, name, sig, &k); \
    return m == NULL ? NULL : (jbyteArray) (*env)->CallStaticObjectMethod(env, k, m, ##__VA_ARGS__); }
#define INT(cls, name, sig, ...) { jclass k; jmethodID m = find(env, cls, name, sig, &k); \
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, k, m, ##__VA_ARGS__); }
#define FN(ret, lib, name) JNIEXPORT ret JNICALL Java_com_lorvatix_util_pki_cipher_lib_##lib##_##name
#define ARGS JNIEnv *env, jobject self
typedef jbyteArray B;

/* ---- JHARDLib ---- */
FN(jint, JHARDLib, p11Initialize)(ARGS, B lib) INT(HARD, "p11Initialize", "([B)I", lib)
FN(jint, JHARDLib, p11Finalize)(ARGS) INT(HARD, "p11Finalize", "()I")
FN(B, JHARDLib, getVersion)(ARGS) BYTES(HARD, "getVersion", "()[B")
FN(B, JHARDLib, generateKey)(ARGS, jlong mech, jint len) BYTES(HARD, "generateKey", "(JI)[B", mech, len)
FN(B, JHARDLib, generateKeyPair)(ARGS, jlong mech, jint bits, jboolean exp, jboolean gen, jint e, B pub, B pri)
    BYTES(HARD, "generateKeyPair", "(JIZZI[B[B)[B", mech, bits, exp, gen, e, pub, pri)
FN(jint, JHARDLib, destroyKeyPair)(ARGS, jlong mech, jint type, B pub, B pri)
    INT(HARD, "destroyKeyPair", "(JI[B[B)I", mech, type, pub, pri)
FN(B, JHARDLib, sign)(ARGS, jlong mech, jint type, B key, B data, B param)
    BYTES(HARD, "sign", "(JI[B[B[B)[B", mech, type, key, data, param)
FN(B, JHARDLib, verifySign)(ARGS, jlong mech, jint type, B key, B data, B sig)
    BYTES(HARD, "verifySign", "(JI[B[B[B)[B", mech, type, key, data, sig)
FN(B, JHARDLib, encrypt)(ARGS, jlong mech, jint type, B key, B data) BYTES(HARD, "encrypt", "(JI[B[B)[B", mech, type, key, data)
FN(B, JHARDLib, decrypt)(ARGS, jlong mech, jint type, B key, B data) BYTES(HARD, "decrypt", "(JI[B[B)[B", mech, type, key, data)
FN(B, JHARDLib, masterEncrypt)(ARGS, jlong mech, jint type, B key, B data)
    BYTES(HARD, "masterEncrypt", "(JI[B[B)[B", mech, type, key, data)
FN(B, JHARDLib, masterDecrypt)(ARGS, jlong mech, jint type, B key, B data)
    BYTES(HARD, "masterDecrypt", "(JI[B[B)[B", mech, type, key, data)
FN(B, JHARDLib, importCert)(ARGS, B dn, B cert, B id) BYTES(HARD, "importCert", "([B[B[B)[B", dn, cert, id)
FN(B, JHARDLib, getCert)(ARGS, B id) BYTES(HARD, "getCert", "([B)[B", id)
FN(B, JHARDLib, destroyCert)(ARGS, B dn, B id) BYTES(HARD, "destroyCert", "([B[B)[B", dn, id)
FN(B, JHARDLib, destroyCerts)(ARGS, B id) BYTES(HARD, "destroyCerts", "([B)[B", id)
FN(B, JHARDLib, digest)(ARGS, jlong mech, B data) BYTES(HARD, "digest", "(J[B)[B", mech, data)
FN(B, JHARDLib, generateRandom)(ARGS, jint len) BYTES(HARD, "generateRandom", "(I)[B", len)

/* ---- PBOCHardLib ---- */
FN(jint, PBOCHardLib, initializeLib)(ARGS, B lib) INT(PBOC, "initializeLib", "([B)I", lib)
FN(jint, PBOCHardLib, p11Finalize)(ARGS) INT(PBOC, "p11Finalize", "()I")
FN(B, PBOCHardLib, getVersion)(ARGS) BYTES(PBOC, "getVersion", "()[B")
FN(B, PBOCHardLib, getKeyInfoByIndex)(ARGS, jint type, jint id) BYTES(PBOC, "getKeyInfoByIndex", "(II)[B", type, id)
FN(B, PBOCHardLib, generateKeyPair)(ARGS, jlong mech, jint bits, jint e, jboolean exp, jboolean gen, jboolean enc,
    B pub, B pri) BYTES(PBOC, "generateKeyPair", "(JIIZZZ[B[B)[B", mech, bits, e, exp, gen, enc, pub, pri)
FN(jint, PBOCHardLib, destroyKeyPair)(ARGS, jint type, B pub, B pri) INT(PBOC, "destroyKeyPair", "(I[B[B)I", type, pub, pri)
FN(B, PBOCHardLib, encrypt)(ARGS, jlong mech, jint type, jint id, B data) BYTES(PBOC, "encrypt", "(JII[B)[B", mech, type, id, data)
FN(B, PBOCHardLib, decrypt)(ARGS, jlong mech, jint type, jint id, B data) BYTES(PBOC, "decrypt", "(JII[B)[B", mech, type, id, data)
FN(B, PBOCHardLib, keyDiv)(ARGS, jlong mech, jint work, jint type, jint trans, B data)
    BYTES(PBOC, "keyDiv", "(JIII[B)[B", mech, work, type, trans, data)
FN(B, PBOCHardLib, symmetricLMK2KeyEnc)(ARGS, jlong mech, jint trans, B data)
    BYTES(PBOC, "symmetricLMK2KeyEnc", "(JI[B)[B", mech, trans, data)
FN(B, PBOCHardLib, symmetricKey2LMKEnc)(ARGS, jlong mech, jint trans, B data)
    BYTES(PBOC, "symmetricKey2LMKEnc", "(JI[B)[B", mech, trans, data)
FN(B, PBOCHardLib, symmetricEncrypt)(ARGS, jlong mech, jint type, jint id, B data)
    BYTES(PBOC, "symmetricEncrypt", "(JII[B)[B", mech, type, id, data)
FN(B, PBOCHardLib, symmetricDecrypt)(ARGS, jlong mech, jint type, jint id, B data)
    BYTES(PBOC, "symmetricDecrypt", "(JII[B)[B", mech, type, id, data)
FN(B, PBOCHardLib, generateMac)(ARGS, jlong mech, jint id, B data) BYTES(PBOC, "generateMac", "(JI[B)[B", mech, id, data)
FN(B, PBOCHardLib, generateRandom)(ARGS, jint len) BYTES(PBOC, "generateRandom", "(I)[B", len)

/* ---- PBOCHardLibForRacal ---- */
FN(jint, PBOCHardLibForRacal, initializeLib)(ARGS, B lib) INT(RACAL, "initializeLib", "([B)I", lib)
FN(jint, PBOCHardLibForRacal, p11Finalize)(ARGS) INT(RACAL, "p11Finalize", "()I")
FN(B, PBOCHardLibForRacal, getKeyInfoByIndex)(ARGS, jint type, jint id)
    BYTES(RACAL, "getKeyInfoByIndex", "(II)[B", type, id)
FN(B, PBOCHardLibForRacal, generateKeyPair)(ARGS, jlong mech, jint bits, jint e, jboolean enc)
    BYTES(RACAL, "generateKeyPair", "(JIIZ)[B", mech, bits, e, enc)
FN(B, PBOCHardLibForRacal, encrypt)(ARGS, jlong mech, jint type, B key, B data)
    BYTES(RACAL, "encrypt", "(JI[B[B)[B", mech, type, key, data)
FN(B, PBOCHardLibForRacal, decrypt)(ARGS, jlong mech, jint type, B key, B data)
    BYTES(RACAL, "decrypt", "(JI[B[B)[B", mech, type, key, data)
FN(B, PBOCHardLibForRacal, keyDiv)(ARGS, jlong mech, B work, jint type, B trans, B data)
    BYTES(RACAL, "keyDiv", "(J[BI[B[B)[B", mech, work, type, trans, data)
FN(B, PBOCHardLibForRacal, symmetricKey2LMKEnc)(ARGS, jlong mech, B trans, B data)
    BYTES(RACAL, "symmetricKey2LMKEnc", "(J[B[B)[B", mech, trans, data)
FN(B, PBOCHardLibForRacal, symmetricLMK2KeyEnc)(ARGS, jlong mech, B trans, B data)
    BYTES(RACAL, "symmetricLMK2KeyEnc", "(J[B[B)[B", mech, trans, data)
FN(B, PBOCHardLibForRacal, symmetricEncrypt)(ARGS, jlong mech, jint type, B key, B data)
    BYTES(RACAL, "symmetricEncrypt", "(JI[B[B)[B", mech, type, key, data)
FN(B, PBOCHardLibForRacal, symmetricDecrypt)(ARGS, jlong mech, jint type, B key, B data)
    BYTES(RACAL, "symmetricDecrypt", "(JI[B[B)[B", mech, type, key, data)
FN(B, PBOCHardLibForRacal, generateMac)(ARGS, jlong mech, B key, B data)
    BYTES(RACAL, "generateMac", "(J[B[B)[B", mech, key, data)
FN(B, PBOCHardLibForRacal, digest)(ARGS, jlong mech, B data) BYTES(RACAL, "digest", "(J[B)[B", mech, data)
FN(B, PBOCHardLibForRacal, generateRandom)(ARGS, jint len) BYTES(RACAL, "generateRandom", "(I)[B", len)
