/*
 * Stand-in for libgpkijni_ka-2.2 (GpkiKACONTEXT): ECDH on P-256 and HKDF-SHA256 done by
 * OpenSSL 3. Not the real library.
 */
#include <openssl/kdf.h>
#include "gpki.h"
#include "com_briberex_sdk_ka_GpkiKACONTEXT.h"
#define KA(ret, name) J(ret, ka_GpkiKACONTEXT__1GPKI_1##name)

static void ka_clear(gpki_ka *k)
{
    EVP_PKEY_free(k->own);
    OPENSSL_clear_free(k->secret, k->n);
    k->own = NULL;
    k->secret = NULL;
    k->n = 0;
}

KA(jbyteArray, KACONTEXT_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_ka));
}

KA(void, KACONTEXT_1Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_ka *k = gpki_ptr(env, h);
    if (k) ka_clear(k);
}

/* A fresh P-256 key for this side; gives its SubjectPublicKeyInfo DER */
KA(jbyteArray, KA_1Initialize)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_ka *k = gpki_ptr(env, h);
    unsigned char *der = NULL;
    if (!k) return NULL;
    ka_clear(k);
    k->own = EVP_EC_gen("P-256");
    int n = k->own ? i2d_PUBKEY(k->own, &der) : -1;
    jbyteArray r = n > 0 ? gpki_bytes(env, der, n) : NULL;
    if (!r) FAIL("key generation failed");
    OPENSSL_free(der);
    return r;
}

KA(void, KA_1Finalize)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray peer, jint len)
{
    gpki_ka *k = gpki_ptr(env, h);
    int n;
    if (k && !k->own) FAIL("not initialized");
    if (!k || !k->own) return;
    unsigned char *p = gpki_copy(env, peer, &n);
    const unsigned char *q = p;
    EVP_PKEY *pk = d2i_PUBKEY(NULL, &q, len < n ? len : n);
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(k->own, NULL);
    OPENSSL_clear_free(k->secret, k->n);
    k->secret = NULL;
    if (!pk || EVP_PKEY_derive_init(ctx) <= 0 || EVP_PKEY_derive_set_peer(ctx, pk) <= 0
        || EVP_PKEY_derive(ctx, NULL, &k->n) <= 0
        || EVP_PKEY_derive(ctx, k->secret = OPENSSL_malloc(k->n), &k->n) <= 0)
        FAIL("not the peer's P-256 public key");
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pk);
    free(p);
}

KA(jbyteArray, KA_1GetSessionKey)(JNIEnv *env, jobject o, jint len, jbyteArray h)
{
    gpki_ka *k = gpki_ptr(env, h);
    if (k && !k->secret) FAIL("not finalized");
    if (!k || !k->secret) return NULL;
    if (len <= 0) { FAIL("length must be positive"); return NULL; }
    unsigned char *out = malloc(len);
    size_t n = len;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_id(EVP_PKEY_HKDF, NULL);
    jbyteArray r = NULL;
    if (EVP_PKEY_derive_init(ctx) > 0 && EVP_PKEY_CTX_set_hkdf_md(ctx, EVP_sha256()) > 0
        && EVP_PKEY_CTX_set1_hkdf_key(ctx, k->secret, k->n) > 0 && EVP_PKEY_derive(ctx, out, &n) > 0)
        r = gpki_bytes(env, out, n);
    else
        FAIL("key derivation failed");
    EVP_PKEY_CTX_free(ctx);
    OPENSSL_clear_free(out, len);
    return r;
}
