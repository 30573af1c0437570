/*
 * Stand-in for libgpkijni_md-2.2 (GpkiHash) and libgpkijni_hmac-2.2 (GpkiHMAC): digests and
 * HMACs done by OpenSSL 3. Not the real library.
 */
#include "gpki.h"
#include <openssl/core_names.h>
#include "com_briberex_sdk_hash_GpkiHash.h"
#include "com_briberex_sdk_hmac_GpkiHMAC.h"

J(jbyteArray, hash_GpkiHash_GPKI_1HASH_1CONTEXT_1Create_1)(JNIEnv *env, jclass c)
{
    return gpki_new(env, sizeof(gpki_hash));
}

J(void, hash_GpkiHash_GPKI_1HASH_1CONTEXT_1Delete_1)(JNIEnv *env, jclass c, jbyteArray h)
{
    gpki_hash *ctx = gpki_ptr(env, h);
    if (!ctx) return;
    EVP_MD_CTX_free(ctx->ctx);
    ctx->ctx = NULL;
}

J(void, hash_GpkiHash_GPKI_1HASH_1Initialize_1)(JNIEnv *env, jclass c, jbyteArray h, jint alg)
{
    gpki_hash *ctx = gpki_ptr(env, h);
    const EVP_MD *md = gpki_md(alg, 0);
    if (!ctx) return;
    if (!md) { FAIL("hash algorithm not supported"); return; }
    if (!ctx->ctx) ctx->ctx = EVP_MD_CTX_new();
    if (!EVP_DigestInit_ex(ctx->ctx, md, NULL)) FAIL("init failed");
}

J(void, hash_GpkiHash_GPKI_1HASH_1Update_1)(JNIEnv *env, jclass c, jbyteArray h, jbyteArray msg)
{
    gpki_hash *ctx = gpki_ptr(env, h);
    int n;
    if (!ctx) return;
    if (!ctx->ctx || !msg) { FAIL(msg ? "not initialized" : "message is null"); return; }
    unsigned char *p = gpki_copy(env, msg, &n);
    if (!EVP_DigestUpdate(ctx->ctx, p, n)) FAIL("update failed");
    free(p);
}

J(jbyteArray, hash_GpkiHash_GPKI_1HASH_1Finalize_1)(JNIEnv *env, jclass c, jbyteArray h)
{
    gpki_hash *ctx = gpki_ptr(env, h);
    unsigned char out[EVP_MAX_MD_SIZE];
    unsigned int n;
    if (!ctx) return NULL;
    if (!ctx->ctx || !EVP_DigestFinal_ex(ctx->ctx, out, &n)) { FAIL("not initialized"); return NULL; }
    return gpki_bytes(env, out, n);
}

J(jbyteArray, hmac_GpkiHMAC_GPKI_1HMAC_1CONTEXT_1Create_1)(JNIEnv *env, jclass c)
{
    return gpki_new(env, sizeof(gpki_hmac));
}

J(void, hmac_GpkiHMAC_GPKI_1HMAC_1CONTEXT_1Delete_1)(JNIEnv *env, jclass c, jbyteArray h)
{
    gpki_hmac *ctx = gpki_ptr(env, h);
    if (!ctx) return;
    EVP_MAC_CTX_free(ctx->ctx);
    ctx->ctx = NULL;
}

J(void, hmac_GpkiHMAC_GPKI_1HMAC_1Initialize_1)(JNIEnv *env, jclass c, jbyteArray h, jbyteArray key, jint alg)
{
    gpki_hmac *ctx = gpki_ptr(env, h);
    const EVP_MD *md = gpki_md(alg, 1);
    int n;
    if (!ctx) return;
    if (!md) { FAIL("hash algorithm not supported"); return; }
    if (!key || !(*env)->GetArrayLength(env, key)) { FAIL("key is empty"); return; }
    if (!ctx->ctx) {
        EVP_MAC *mac = EVP_MAC_fetch(NULL, "HMAC", NULL);
        ctx->ctx = EVP_MAC_CTX_new(mac);
        EVP_MAC_free(mac);
    }
    OSSL_PARAM params[] = {
        OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST, (char *)EVP_MD_get0_name(md), 0),
        OSSL_PARAM_construct_end()
    };
    unsigned char *k = gpki_copy(env, key, &n);
    if (!EVP_MAC_init(ctx->ctx, k, n, params)) FAIL("init failed");
    OPENSSL_clear_free(k, n);
}

J(void, hmac_GpkiHMAC_GPKI_1HMAC_1Update_1)(JNIEnv *env, jclass c, jbyteArray h, jbyteArray msg)
{
    gpki_hmac *ctx = gpki_ptr(env, h);
    int n;
    if (!ctx) return;
    if (!ctx->ctx || !msg) { FAIL(msg ? "not initialized" : "message is null"); return; }
    unsigned char *p = gpki_copy(env, msg, &n);
    if (!EVP_MAC_update(ctx->ctx, p, n)) FAIL("update failed");
    free(p);
}

J(jbyteArray, hmac_GpkiHMAC_GPKI_1HMAC_1Finalize_1)(JNIEnv *env, jclass c, jbyteArray h)
{
    gpki_hmac *ctx = gpki_ptr(env, h);
    unsigned char out[EVP_MAX_MD_SIZE];
    size_t n;
    if (!ctx) return NULL;
    if (!ctx->ctx || !EVP_MAC_final(ctx->ctx, out, &n, sizeof out)) { FAIL("not initialized"); return NULL; }
    return gpki_bytes(env, out, n);
}
