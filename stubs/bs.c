/*
 * Stand-in for libgpkijni_bs-2.2: Base64, certificates, lists, paths, policies, CRLs, keys and
 * trust lists, done by OpenSSL 3. Not the real library.
 */
#include <string.h>
#include "gpki.h"
#include "com_briberex_sdk_bs_GpkiBASE64.h"

J(jstring, bs_GpkiBASE64__1GPKI_1BASE64_1Encode)(JNIEnv *env, jobject o, jbyteArray src, jint len)
{
    int n;
    unsigned char *p = gpki_copy(env, src, &n);
    if (len < n) n = len < 0 ? 0 : len;
    char *out = malloc(4 * ((n + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *)out, p, n);
    jstring s = (*env)->NewStringUTF(env, out);
    free(p);
    free(out);
    return s;
}

J(jbyteArray, bs_GpkiBASE64__1GPKI_1BASE64_1Decode)(JNIEnv *env, jobject o, jstring str)
{
    char *in = gpki_str(env, str);
    int n = strlen(in), out_n = 0, fin = 0;
    unsigned char *out = malloc(n + 4);
    EVP_ENCODE_CTX *ctx = EVP_ENCODE_CTX_new();
    jbyteArray r = NULL;

    EVP_DecodeInit(ctx);
    if (EVP_DecodeUpdate(ctx, out, &out_n, (unsigned char *)in, n) < 0
        || EVP_DecodeFinal(ctx, out + out_n, &fin) < 0)
        FAIL("not Base64");
    else
        r = gpki_bytes(env, out, out_n + fin);
    EVP_ENCODE_CTX_free(ctx);
    free(in);
    free(out);
    return r;
}
