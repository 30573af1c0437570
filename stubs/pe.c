/*
 * Stand-in for libgpkijni_pe-2.2 (GpkiPE): PKCS#7 EnvelopedData with RSA PKCS#1 v1.5 key
 * transport, built by hand around a content key that this code chose, on OpenSSL 3. Not the
 * real library.
 */
#include <string.h>
#include <openssl/rsa.h>
#include "gpki.h"
#include "com_briberex_sdk_pe_GpkiPE.h"
#define PE(ret, name) J(ret, pe_GpkiPE__1GPKI_1PE_1##name)

/* RSA PKCS#1 v1.5 with the key (enc 1 public, enc 0 private); NULL on failure */
static unsigned char *rsa15(EVP_PKEY *k, int enc, const unsigned char *in, size_t n, size_t *outn)
{
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(k, NULL);
    unsigned char *out = NULL;
    if ((enc ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) <= 0
        || EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) <= 0
        || (enc ? EVP_PKEY_encrypt(ctx, NULL, outn, in, n) : EVP_PKEY_decrypt(ctx, NULL, outn, in, n)) <= 0
        || (enc ? EVP_PKEY_encrypt(ctx, out = OPENSSL_malloc(*outn), outn, in, n)
                : EVP_PKEY_decrypt(ctx, out = OPENSSL_malloc(*outn), outn, in, n)) <= 0) {
        OPENSSL_free(out);
        out = NULL;
    }
    EVP_PKEY_CTX_free(ctx);
    return out;
}

static void set_key(JNIEnv *env, jobject o, const unsigned char *key, int kl, const unsigned char *iv, int il)
{
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "sessionkey", "[B"), gpki_bytes(env, key, kl));
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, "iv", "[B"), gpki_bytes(env, iv, il));
}

#define envelope_der(env, e) gpki_der(env, e, ASN1_ITEM_rptr(PKCS7_ENVELOPE))

/* EnvelopedData (no ContentInfo) of the message to every certificate; give_key sets sessionkey and iv */
static jbyteArray pe_encrypt(JNIEnv *env, jobject o, STACK_OF(X509) *to, const unsigned char *in, int n,
                             int cipher_id, int give_key)
{
    const EVP_CIPHER *c = gpki_cipher(cipher_id, 0);
    unsigned char key[32], iv[16];
    if (!to) return NULL;
    if (!c) { gpki_throw(env, "GPKI_PE_Encrypt", "unknown cipher_id"); return NULL; }
    if (!sk_X509_num(to)) { gpki_throw(env, "GPKI_PE_Encrypt", "no recipient"); return NULL; }
    int kl = EVP_CIPHER_get_key_length(c), il = EVP_CIPHER_get_iv_length(c), a = 0, b = 0;
    RAND_bytes(key, kl);
    RAND_bytes(iv, il);

    PKCS7_ENVELOPE *e = PKCS7_ENVELOPE_new();
    ASN1_INTEGER_set(e->version, 0);
    e->enc_data->content_type = OBJ_nid2obj(NID_pkcs7_data);
    X509_ALGOR_set0(e->enc_data->algorithm, OBJ_nid2obj(EVP_CIPHER_get_type(c)), V_ASN1_OCTET_STRING,
                    ASN1_OCTET_STRING_new());
    ASN1_OCTET_STRING_set(e->enc_data->algorithm->parameter->value.octet_string, iv, il);
    unsigned char *out = malloc(n + 32);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_EncryptInit_ex(ctx, c, NULL, key, iv);
    EVP_EncryptUpdate(ctx, out, &a, in, n);
    EVP_EncryptFinal_ex(ctx, out + a, &b);
    e->enc_data->enc_data = ASN1_OCTET_STRING_new();
    ASN1_OCTET_STRING_set(e->enc_data->enc_data, out, a + b);
    EVP_CIPHER_CTX_free(ctx);
    free(out);

    int ok = 1;
    for (int i = 0; ok && i < sk_X509_num(to); i++) {
        PKCS7_RECIP_INFO *ri = PKCS7_RECIP_INFO_new();
        size_t ekl;
        unsigned char *ek = NULL;
        ok = PKCS7_RECIP_INFO_set(ri, sk_X509_value(to, i))
             && (ek = rsa15(X509_get0_pubkey(sk_X509_value(to, i)), 1, key, kl, &ekl));
        if (ek) ASN1_STRING_set0(ri->enc_key, ek, ekl);
        sk_PKCS7_RECIP_INFO_push(e->recipientinfo, ri);
    }
    jbyteArray r = ok ? envelope_der(env, e) : NULL;
    if (!r) gpki_throw(env, "GPKI_PE_Encrypt", "a recipient's key can't take the content key");
    else if (give_key) set_key(env, o, key, kl, iv, il);
    PKCS7_ENVELOPE_free(e);
    OPENSSL_cleanse(key, sizeof key);
    return r;
}

/* EnvelopedData, with or without its ContentInfo */
static PKCS7_ENVELOPE *read_envelope(const unsigned char *p, long n)
{
    const unsigned char *q = p;
    PKCS7 *p7 = d2i_PKCS7(NULL, &q, n);
    PKCS7_ENVELOPE *e = NULL;
    if (p7 && PKCS7_type_is_enveloped(p7)) {
        e = p7->d.enveloped;
        p7->d.enveloped = NULL;
    }
    PKCS7_free(p7);
    q = p;
    if (!e) e = d2i_PKCS7_ENVELOPE(NULL, &q, n);
    ERR_clear_error();
    return e;
}

/* Opens the envelope with the key (for the recipient named by cert, when given): the plaintext,
 * or with key_only the content key; o, when given, gets sessionkey and iv */
static unsigned char *pe_decrypt(JNIEnv *env, jobject o, const unsigned char *p, long n, X509 *cert,
                                 EVP_PKEY *k, int key_only, int *outn)
{
    PKCS7_ENVELOPE *e = read_envelope(p, n);
    unsigned char *key = NULL, *out = NULL;
    size_t kl = 0;
    if (!e) { gpki_throw(env, "GPKI_PE_Decrypt", "not EnvelopedData"); return NULL; }
    for (int i = 0; !key && i < sk_PKCS7_RECIP_INFO_num(e->recipientinfo); i++) {
        PKCS7_RECIP_INFO *ri = sk_PKCS7_RECIP_INFO_value(e->recipientinfo, i);
        if (cert && (X509_NAME_cmp(ri->issuer_and_serial->issuer, X509_get_issuer_name(cert))
                     || ASN1_INTEGER_cmp(ri->issuer_and_serial->serial, X509_get0_serialNumber(cert))))
            continue;
        key = rsa15(k, 0, ASN1_STRING_get0_data(ri->enc_key), ASN1_STRING_length(ri->enc_key), &kl);
    }
    X509_ALGOR *alg = e->enc_data->algorithm;
    EVP_CIPHER *c = EVP_CIPHER_fetch(NULL, OBJ_nid2sn(OBJ_obj2nid(alg->algorithm)), NULL);
    ASN1_OCTET_STRING *iv = alg->parameter && alg->parameter->type == V_ASN1_OCTET_STRING
                            ? alg->parameter->value.octet_string : NULL;
    ERR_clear_error();
    if (!key) gpki_throw(env, "GPKI_PE_Decrypt", "the key is no recipient's");
    else if (!c || !iv || !e->enc_data->enc_data) gpki_throw(env, "GPKI_PE_Decrypt", "unknown content cipher");
    else if (key_only) {
        out = OPENSSL_memdup(key, kl);
        *outn = kl;
    } else {
        EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
        int a = 0, b = 0, cn = ASN1_STRING_length(e->enc_data->enc_data);
        out = OPENSSL_malloc(cn + 32);
        if (!EVP_DecryptInit_ex(ctx, c, NULL, key, ASN1_STRING_get0_data(iv))
            || !EVP_DecryptUpdate(ctx, out, &a, ASN1_STRING_get0_data(e->enc_data->enc_data), cn)
            || !EVP_DecryptFinal_ex(ctx, out + a, &b)) {
            gpki_throw(env, "GPKI_PE_Decrypt", "the content does not decrypt");
            OPENSSL_free(out);
            out = NULL;
        }
        *outn = a + b;
        EVP_CIPHER_CTX_free(ctx);
    }
    if (out && o) set_key(env, o, key, kl, ASN1_STRING_get0_data(iv), ASN1_STRING_length(iv));
    OPENSSL_clear_free(key, kl);
    EVP_CIPHER_free(c);
    PKCS7_ENVELOPE_free(e);
    return out;
}

static jbyteArray encrypt_to(JNIEnv *env, jobject o, jbyteArray in, jint len, STACK_OF(X509) *to, jint cipher_id, int give_key)
{
    int n;
    unsigned char *p = gpki_copy(env, in, &n);
    jbyteArray r = pe_encrypt(env, o, to, p, len < n ? len : n, cipher_id, give_key);
    free(p);
    return r;
}

static STACK_OF(X509) *one(JNIEnv *env, jbyteArray cert)
{
    X509 *x = gpki_x509(env, cert);
    STACK_OF(X509) *sk = x ? sk_X509_new_null() : NULL;
    if (sk) sk_X509_push(sk, x);
    return sk;
}

PE(jbyteArray, Encrypt)(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray cert, jint cipher_id)
{
    STACK_OF(X509) *to = one(env, cert);
    jbyteArray r = encrypt_to(env, o, in, len, to, cipher_id, 0);
    sk_X509_free(to);
    return r;
}

PE(jbyteArray, EncryptEx)(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray certs, jint cipher_id)
{
    return encrypt_to(env, o, in, len, gpki_sk(env, certs), cipher_id, 0);
}

PE(jbyteArray, EncryptExGetKey)(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray certs, jint cipher_id)
{
    return encrypt_to(env, o, in, len, gpki_sk(env, certs), cipher_id, 1);
}

static jbyteArray decrypt_with(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray cert, jbyteArray priv, int key_only)
{
    X509 *x = cert ? gpki_x509(env, cert) : NULL;
    EVP_PKEY *k = (*env)->ExceptionCheck(env) ? NULL : gpki_pkey(env, priv);
    int n, outn;
    if (!k) return NULL;
    unsigned char *p = gpki_copy(env, in, &n);
    unsigned char *out = pe_decrypt(env, o, p, len < n ? len : n, x, k, key_only, &outn);
    jbyteArray r = out ? gpki_bytes(env, out, outn) : NULL;
    OPENSSL_clear_free(out, out ? outn : 0);
    free(p);
    return r;
}

PE(jbyteArray, Decrypt)(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray priv)
{
    return decrypt_with(env, NULL, in, len, NULL, priv, 0);
}

PE(jbyteArray, DecryptEx)(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray cert, jbyteArray priv)
{
    return decrypt_with(env, NULL, in, len, cert, priv, 0);
}

PE(jbyteArray, GetSessionKey)(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray cert, jbyteArray priv)
{
    return decrypt_with(env, o, in, len, cert, priv, 1);
}

#define PE_CALL(name) Java_com_briberex_sdk_pe_GpkiPE__1GPKI_1PE_1##name

PE(void, Encrypt_1File)(JNIEnv *env, jobject o, jstring cfile, jstring pfile, jbyteArray cert, jint cipher_id)
{
    jbyteArray in = gpki_file_bytes(env, pfile);
    jbyteArray out = in ? PE_CALL(Encrypt)(env, o, in, (*env)->GetArrayLength(env, in), cert, cipher_id) : NULL;
    if (out) gpki_spit(env, cfile, out);
}

PE(void, EncryptEx_1File)(JNIEnv *env, jobject o, jstring cfile, jstring pfile, jbyteArray certs, jint cipher_id)
{
    jbyteArray in = gpki_file_bytes(env, pfile);
    jbyteArray out = in ? PE_CALL(EncryptEx)(env, o, in, (*env)->GetArrayLength(env, in), certs, cipher_id) : NULL;
    if (out) gpki_spit(env, cfile, out);
}

PE(void, Decrypt_1File)(JNIEnv *env, jobject o, jstring cfile, jstring pfile, jbyteArray priv)
{
    jbyteArray in = gpki_file_bytes(env, cfile);
    jbyteArray out = in ? PE_CALL(Decrypt)(env, o, in, (*env)->GetArrayLength(env, in), priv) : NULL;
    if (out) gpki_spit(env, pfile, out);
}

PE(void, DecryptEx_1File)(JNIEnv *env, jobject o, jstring cfile, jstring pfile, jbyteArray cert, jbyteArray priv)
{
    jbyteArray in = gpki_file_bytes(env, cfile);
    jbyteArray out = in ? PE_CALL(DecryptEx)(env, o, in, (*env)->GetArrayLength(env, in), cert, priv) : NULL;
    if (out) gpki_spit(env, pfile, out);
}

PE(jbyteArray, AppendHeader)(JNIEnv *env, jobject o, jbyteArray in, jint len)
{
    int n;
    unsigned char *p = gpki_copy(env, in, &n), *der = NULL;
    const unsigned char *q = p;
    PKCS7_ENVELOPE *e = d2i_PKCS7_ENVELOPE(NULL, &q, len < n ? len : n);
    PKCS7 *p7 = PKCS7_new();
    jbyteArray r = NULL;
    if (e) {
        p7->type = OBJ_nid2obj(NID_pkcs7_enveloped);
        p7->d.enveloped = e;
        n = i2d_PKCS7(p7, &der);
        r = n > 0 ? gpki_bytes(env, der, n) : NULL;
    }
    if (!r) FAIL("not EnvelopedData");
    OPENSSL_free(der);
    PKCS7_free(p7);
    free(p);
    return r;
}

PE(jbyteArray, RemoveHeader)(JNIEnv *env, jobject o, jbyteArray in)
{
    int n;
    unsigned char *p = gpki_copy(env, in, &n);
    const unsigned char *q = p;
    PKCS7 *p7 = d2i_PKCS7(NULL, &q, n);
    jbyteArray r = p7 && PKCS7_type_is_enveloped(p7) ? envelope_der(env, p7->d.enveloped) : NULL;
    if (!r) FAIL("not a ContentInfo of EnvelopedData");
    PKCS7_free(p7);
    free(p);
    return r;
}

static jbyteArray raw(JNIEnv *env, jbyteArray in, jint len, jbyteArray key, int enc)
{
    EVP_PKEY *k = gpki_pkey(env, key);
    int n;
    size_t outn;
    if (!k) return NULL;
    unsigned char *p = gpki_copy(env, in, &n);
    unsigned char *out = rsa15(k, enc, p, len < n ? len : n, &outn);
    jbyteArray r = out ? gpki_bytes(env, out, outn) : NULL;
    if (!r) gpki_throw(env, enc ? "GPKI_PE_RSA15EncryptRawBytes" : "GPKI_PE_RSA15DecryptRawBytes", "RSA failed");
    OPENSSL_clear_free(out, out ? outn : 0);
    free(p);
    return r;
}

PE(jbyteArray, RSA15EncryptRawBytes)(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray pub)
{
    return raw(env, in, len, pub, 1);
}

PE(jbyteArray, RSA15DecryptRawBytes)(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray priv)
{
    return raw(env, in, len, priv, 0);
}
