/*
 * Stand-in for libgpkijni_se-2.2 (GpkiSECONTEXT): block ciphers and CMS EncryptedData done by
 * OpenSSL 3 (SEED from its legacy provider). Not the real library.
 */
#include <string.h>
#include "gpki.h"
#include "com_briberex_sdk_se_GpkiSECONTEXT.h"
#define SE(ret, name) J(ret, se_GpkiSECONTEXT__1GPKI_1##name)

static void se_set(JNIEnv *env, jbyteArray h, const unsigned char *key, int keylen,
                   const unsigned char *iv, int ivlen, int mode, int cipher_id)
{
    gpki_se *c = gpki_ptr(env, h);
    const EVP_CIPHER *cipher = gpki_cipher(cipher_id, mode);
    if (!c) return;
    if (!cipher) { gpki_throw(env, "GPKI_SECONTEXT_Set", "unknown cipher_id or mode"); return; }
    if (mode == 1) ivlen = 0;   /* ECB takes no IV */
    if (keylen != EVP_CIPHER_get_key_length(cipher) || (mode != 1 && ivlen != EVP_CIPHER_get_iv_length(cipher))) {
        gpki_throw(env, "GPKI_SECONTEXT_Set", "wrong key or IV length for the cipher");
        return;
    }
    c->set = 1;
    c->cipher = cipher_id;
    c->mode = mode;
    c->keylen = keylen;
    c->ivlen = ivlen;
    memcpy(c->key, key, keylen);
    memcpy(c->iv, iv, ivlen);
}

SE(jbyteArray, SECONTEXT_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_se));
}

SE(void, SECONTEXT_1Set)(JNIEnv *env, jobject o, jbyteArray h, jcharArray key, jint keylen,
                          jcharArray iv, jint ivlen, jint mode, jint cipher_id)
{
    unsigned char k[64] = { 0 }, v[64] = { 0 };
    jchar buf[64];
    if (keylen > 64 || ivlen > 64) { FAIL("key or IV too long"); return; }
    (*env)->GetCharArrayRegion(env, key, 0, keylen, buf);
    for (int i = 0; i < keylen; i++) k[i] = (unsigned char)buf[i];
    (*env)->GetCharArrayRegion(env, iv, 0, ivlen, buf);
    for (int i = 0; i < ivlen; i++) v[i] = (unsigned char)buf[i];
    if (!(*env)->ExceptionCheck(env)) se_set(env, h, k, keylen, v, ivlen, mode, cipher_id);
    OPENSSL_cleanse(k, sizeof k);
}

SE(void, SECONTEXT_1Set_1byte)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray key, jint keylen,
                                jbyteArray iv, jint ivlen, jint mode, jint cipher_id)
{
    int kn, vn;
    unsigned char *k = gpki_copy(env, key, &kn), *v = gpki_copy(env, iv, &vn);
    se_set(env, h, k, keylen < kn ? keylen : kn, v, ivlen < vn ? ivlen : vn, mode, cipher_id);
    OPENSSL_clear_free(k, kn);
    free(v);
}

SE(void, SECONTEXT_1Copy)(JNIEnv *env, jobject o, jbyteArray dst, jbyteArray src)
{
    gpki_se *d = gpki_ptr(env, dst), *s = d ? gpki_ptr(env, src) : NULL;
    if (s) *d = *s;
}

SE(void, SECONTEXT_1Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_se *c = gpki_ptr(env, h);
    if (c) OPENSSL_cleanse(c, sizeof *c);
}

J(jbyteArray, se_GpkiSECONTEXT_MakeRandom)(JNIEnv *env, jclass c, jint len)
{
    if (len < 0) { FAIL("negative length"); return NULL; }
    unsigned char *p = malloc(len + 1);
    jbyteArray r = RAND_bytes(p, len) == 1 ? gpki_bytes(env, p, len) : NULL;
    if (!r) FAIL("no random bytes");
    free(p);
    return r;
}

/* Encrypts (enc 1) or decrypts (enc 0) under the context's key; NULL (thrown) on failure */
static unsigned char *se_run(JNIEnv *env, jbyteArray h, int enc, const unsigned char *in, int n, int *outn)
{
    gpki_se *c = gpki_ptr(env, h);
    if (c && !c->set) gpki_throw(env, "GPKI_SE", "no key set");
    if (!c || !c->set) return NULL;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    unsigned char *out = malloc(n + 32);
    int a = 0, b = 0;
    if (!EVP_CipherInit_ex(ctx, gpki_cipher(c->cipher, c->mode), NULL, c->key, c->ivlen ? c->iv : NULL, enc)
        || !EVP_CipherUpdate(ctx, out, &a, in, n) || !EVP_CipherFinal_ex(ctx, out + a, &b)) {
        gpki_throw(env, enc ? "GPKI_SE_Encrypt" : "GPKI_SE_Decrypt", "cipher failed");
        free(out);
        out = NULL;
    }
    *outn = a + b;
    EVP_CIPHER_CTX_free(ctx);
    return out;
}

static jbyteArray se_bytes(JNIEnv *env, jbyteArray h, int enc, jbyteArray in, jint len)
{
    int n, outn;
    unsigned char *p = gpki_copy(env, in, &n);
    unsigned char *out = se_run(env, h, enc, p, len < n ? len : n, &outn);
    jbyteArray r = out ? gpki_bytes(env, out, outn) : NULL;
    free(p);
    free(out);
    return r;
}

static void se_file(JNIEnv *env, jbyteArray h, int enc, jstring from, jstring to)
{
    long n;
    int outn;
    unsigned char *p = gpki_slurp(env, from, &n);
    unsigned char *out = p ? se_run(env, h, enc, p, n, &outn) : NULL;
    if (out) gpki_spit(env, to, gpki_bytes(env, out, outn));
    free(p);
    free(out);
}

SE(jbyteArray, SE_1Encrypt)(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray h)
{
    return se_bytes(env, h, 1, in, len);
}

SE(jbyteArray, SE_1Decrypt)(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray h)
{
    return se_bytes(env, h, 0, in, len);
}

SE(void, SE_1Encrypt_1File)(JNIEnv *env, jobject o, jstring message_file, jstring encrypted_file, jbyteArray h)
{
    se_file(env, h, 1, message_file, encrypted_file);
}

SE(void, SE_1Decrypt_1File)(JNIEnv *env, jobject o, jstring message_file, jstring encrypted_file, jbyteArray h)
{
    se_file(env, h, 0, encrypted_file, message_file);
}

/* CMS EncryptedData under the context's key, with the cipher in CBC mode and a fresh IV */
SE(jbyteArray, SE_1Encrypt_1CMS)(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray h)
{
    gpki_se *c = gpki_ptr(env, h);
    int n;
    if (c && !c->set) FAIL("no key set");
    if (!c || !c->set) return NULL;
    unsigned char *p = gpki_copy(env, in, &n);
    BIO *b = BIO_new_mem_buf(p, len < n ? len : n);
    CMS_ContentInfo *cms = CMS_EncryptedData_encrypt(b, gpki_cipher(c->cipher, 0), c->key, c->keylen, CMS_BINARY);
    jbyteArray r = gpki_der(env, cms, ASN1_ITEM_rptr(CMS_ContentInfo));
    if (!r) FAIL("encryption failed");
    CMS_ContentInfo_free(cms);
    BIO_free(b);
    free(p);
    return r;
}

SE(jbyteArray, SE_1Decrypt_1CMS)(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray h)
{
    gpki_se *c = gpki_ptr(env, h);
    int n;
    if (c && !c->set) FAIL("no key set");
    if (!c || !c->set) return NULL;
    unsigned char *p = gpki_copy(env, in, &n);
    CMS_ContentInfo *cms = gpki_der_cms(p, len < n ? len : n);
    BIO *out = BIO_new(BIO_s_mem());
    jbyteArray r = NULL;
    if (cms && CMS_EncryptedData_decrypt(cms, c->key, c->keylen, NULL, out, CMS_BINARY) == 1)
        r = gpki_bio_bytes(env, out);
    else
        FAIL("not CMS EncryptedData, or another key");
    CMS_ContentInfo_free(cms);
    BIO_free(out);
    free(p);
    return r;
}
