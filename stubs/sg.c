/*
 * Stand-in for libgpkijni_sg-2.2 (GpkiSG): CMS SignedData and bare RSA signatures done by
 * OpenSSL 3. Not the real library.
 */
#include <string.h>
#include "gpki.h"
#include "com_briberex_sdk_sg_GpkiSG.h"
#define SG(ret, name) J(ret, sg_GpkiSG__1GPKI_1SG_1##name)
#define SG_CALL(name) Java_com_briberex_sdk_sg_GpkiSG__1GPKI_1SG_1##name

/* GpkiSG's year..sec, as java.util.Date takes them (local time), from the signing time */
static void set_time(JNIEnv *env, jobject o, CMS_ContentInfo *cms)
{
    CMS_SignerInfo *si = sk_CMS_SignerInfo_value(CMS_get0_SignerInfos(cms), 0);
    int i = si ? CMS_signed_get_attr_by_NID(si, NID_pkcs9_signingTime, -1) : -1;
    ASN1_TYPE *t = i >= 0 ? X509_ATTRIBUTE_get0_type(CMS_signed_get_attr(si, i), 0) : NULL;
    struct tm tm;
    if (!o || !t || !ASN1_TIME_to_tm((ASN1_TIME *)t->value.asn1_string, &tm)) return;
    time_t when = timegm(&tm);
    localtime_r(&when, &tm);
    jclass c = (*env)->GetObjectClass(env, o);
    const char *names[] = { "year", "mon", "mday", "hour", "min", "sec" };
    int values[] = { tm.tm_year, tm.tm_mon, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec };
    for (int k = 0; k < 6; k++) (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, names[k], "I"), values[k]);
}

/* Bare RSA PKCS#1 v1.5 SHA-256 signature (sign 1) or its check (0: verified, 1: not) */
static jbyteArray core_sign(JNIEnv *env, EVP_PKEY *k, const unsigned char *p, long n)
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    size_t sn = 0;
    unsigned char *sig = NULL;
    jbyteArray r = NULL;
    if (EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, k) == 1 && EVP_DigestSign(ctx, NULL, &sn, p, n) == 1
        && EVP_DigestSign(ctx, sig = OPENSSL_malloc(sn), &sn, p, n) == 1)
        r = gpki_bytes(env, sig, sn);
    else
        gpki_throw(env, "GPKI_SG_Sign", "the key can't sign");
    OPENSSL_free(sig);
    EVP_MD_CTX_free(ctx);
    return r;
}

static int core_verify(EVP_PKEY *k, const unsigned char *sig, long sn, const unsigned char *p, long n)
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = EVP_DigestVerifyInit(ctx, NULL, EVP_sha256(), NULL, k) == 1 && EVP_DigestVerify(ctx, sig, sn, p, n) == 1;
    EVP_MD_CTX_free(ctx);
    ERR_clear_error();
    return ok ? 0 : 1;
}

static jbyteArray make(JNIEnv *env, jobject o, jbyteArray msg, jint len, jbyteArray priv, jbyteArray cert, jlong date, int core)
{
    EVP_PKEY *k = gpki_pkey(env, priv);
    X509 *x = k ? gpki_x509(env, cert) : NULL;
    int n;
    if (!x) return NULL;
    unsigned char *p = gpki_copy(env, msg, &n);
    jbyteArray r = core ? core_sign(env, k, p, len < n ? len : n) : gpki_sign(env, k, x, p, len < n ? len : n, date);
    free(p);
    if (r && !core) {
        int dn;
        unsigned char *d = gpki_copy(env, r, &dn);
        CMS_ContentInfo *cms = gpki_der_cms(d, dn);
        set_time(env, o, cms);
        CMS_ContentInfo_free(cms);
        free(d);
    }
    return r;
}

SG(jbyteArray, MakeSignature)(JNIEnv *env, jobject o, jbyteArray msg, jint len, jbyteArray priv, jbyteArray cert, jlong date)
{
    return make(env, o, msg, len, priv, cert, date, 0);
}

SG(jbyteArray, MakeSignature_1Core)(JNIEnv *env, jobject o, jbyteArray msg, jint len, jbyteArray priv, jbyteArray cert, jlong date)
{
    return make(env, o, msg, len, priv, cert, date, 1);
}

/* The SignedData in sig, or NULL (thrown) */
static CMS_ContentInfo *read_signed(JNIEnv *env, jbyteArray sig, jint len)
{
    int n;
    unsigned char *p = gpki_copy(env, sig, &n);
    CMS_ContentInfo *cms = gpki_signed(env, p, len < n ? len : n);
    free(p);
    return cms;
}

SG(jint, VerifySignature)(JNIEnv *env, jobject o, jbyteArray sig, jint len)
{
    CMS_ContentInfo *cms = read_signed(env, sig, len);
    if (!cms) return -1;
    int r = gpki_signed_ok(cms) ? 0 : 1;
    set_time(env, o, cms);
    CMS_ContentInfo_free(cms);
    return r;
}

static jint verify_core(JNIEnv *env, jbyteArray sig, jint slen, const unsigned char *p, long n, jbyteArray cert, jlong date)
{
    X509 *x = gpki_x509(env, cert);
    int sn;
    if (!x) return -1;
    time_t t = gpki_when(date);
    if (X509_cmp_time(X509_get0_notBefore(x), &t) > 0) return X509_V_ERR_CERT_NOT_YET_VALID;
    if (X509_cmp_time(X509_get0_notAfter(x), &t) < 0) return X509_V_ERR_CERT_HAS_EXPIRED;
    unsigned char *s = gpki_copy(env, sig, &sn);
    int r = core_verify(X509_get0_pubkey(x), s, slen < sn ? slen : sn, p, n);
    free(s);
    return r;
}

SG(jint, VerifySignature_1Core)(JNIEnv *env, jobject o, jbyteArray sig, jint slen, jbyteArray msg, jint mlen, jbyteArray cert, jlong date)
{
    int n;
    unsigned char *p = gpki_copy(env, msg, &n);
    jint r = verify_core(env, sig, slen, p, mlen < n ? mlen : n, cert, date);
    free(p);
    return r;
}

SG(jbyteArray, GetSignatureValue)(JNIEnv *env, jobject o, jbyteArray sig, jint len)
{
    CMS_ContentInfo *cms = read_signed(env, sig, len);
    CMS_SignerInfo *si = cms ? sk_CMS_SignerInfo_value(CMS_get0_SignerInfos(cms), 0) : NULL;
    ASN1_OCTET_STRING *v = si ? CMS_SignerInfo_get0_signature(si) : NULL;
    jbyteArray r = v ? gpki_bytes(env, ASN1_STRING_get0_data(v), ASN1_STRING_length(v)) : NULL;
    if (cms && !r) FAIL("no signer");
    CMS_ContentInfo_free(cms);
    return r;
}

/* The signature (1 when it doesn't verify), then the signer's certificate through path validation */
static jint verify_both(JNIEnv *env, jobject o, jbyteArray sig, jint len, jbyteArray certs, jbyteArray others,
                        jbyteArray policy, jbyteArray crl, jlong date, jint option)
{
    STACK_OF(X509) *t = gpki_sk(env, certs), *u = others ? gpki_sk(env, others) : NULL;
    gpki_policy *pol = gpki_ptr(env, policy);
    gpki_crl *c = gpki_ptr(env, crl);
    CMS_ContentInfo *cms = (*env)->ExceptionCheck(env) ? NULL : read_signed(env, sig, len);
    if (!cms) return -1;
    int r = gpki_signed_ok(cms) ? 0 : 1;
    set_time(env, o, cms);
    X509 *x = gpki_signer(cms);
    STACK_OF(X509) *carried = CMS_get1_certs(cms);
    for (int i = 0; u && i < sk_X509_num(u); i++) sk_X509_push(carried, X509_dup(sk_X509_value(u, i)));
    if (!r) r = x ? gpki_verify_path(x, t, carried, pol->oids, c->crl, gpki_when(date), option, NULL) : 1;
    sk_X509_pop_free(carried, X509_free);
    X509_free(x);
    CMS_ContentInfo_free(cms);
    return r;
}

SG(jint, VerifySignatureAndCertificate)(JNIEnv *env, jobject o, jbyteArray sig, jint len, jbyteArray certs,
                                        jbyteArray others, jbyteArray policy, jbyteArray crl, jlong date, jint option)
{
    return verify_both(env, o, sig, len, certs, others, policy, crl, date, option);
}

SG(jbyteArray, GetOriginalMessage)(JNIEnv *env, jobject o, jbyteArray sig, jint len)
{
    CMS_ContentInfo *cms = read_signed(env, sig, len);
    ASN1_OCTET_STRING *m = cms ? gpki_content(cms) : NULL;
    jbyteArray r = m ? gpki_bytes(env, ASN1_STRING_get0_data(m), ASN1_STRING_length(m)) : NULL;
    if (cms && !m) FAIL("no content");
    CMS_ContentInfo_free(cms);
    return r;
}

SG(void, GetSignerCertificate)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray sig, jint len)
{
    gpki_cert *c = gpki_ptr(env, cert);
    CMS_ContentInfo *cms = c ? read_signed(env, sig, len) : NULL;
    X509 *x = cms ? gpki_signer(cms) : NULL;
    if (cms && !x) FAIL("the signer's certificate is not in the signature");
    if (x) gpki_set_x509(c, x);
    CMS_ContentInfo_free(cms);
}

SG(void, MakeSignature_1File)(JNIEnv *env, jobject o, jstring mfile, jstring sfile, jbyteArray priv, jbyteArray cert, jlong date)
{
    jbyteArray m = gpki_file_bytes(env, mfile);
    jbyteArray s = m ? make(env, o, m, (*env)->GetArrayLength(env, m), priv, cert, date, 0) : NULL;
    if (s) gpki_spit(env, sfile, s);
}

SG(jbyteArray, MakeSignature_1Core_1File)(JNIEnv *env, jobject o, jstring mfile, jbyteArray priv, jbyteArray cert)
{
    jbyteArray m = gpki_file_bytes(env, mfile);
    return m ? make(env, o, m, (*env)->GetArrayLength(env, m), priv, cert, 0, 1) : NULL;
}

SG(jint, VerifySignature_1File)(JNIEnv *env, jobject o, jstring sfile)
{
    jbyteArray s = gpki_file_bytes(env, sfile);
    return s ? SG_CALL(VerifySignature)(env, o, s, (*env)->GetArrayLength(env, s)) : -1;
}

SG(jint, VerifySignature_1Core_1File)(JNIEnv *env, jobject o, jbyteArray sig, jint slen, jstring mfile, jbyteArray cert)
{
    jbyteArray m = gpki_file_bytes(env, mfile);
    return m ? SG_CALL(VerifySignature_1Core)(env, o, sig, slen, m, (*env)->GetArrayLength(env, m), cert, 0) : -1;
}

SG(jint, VerifySignatureAndCertificate_1File)(JNIEnv *env, jobject o, jstring sfile, jbyteArray certs,
                                              jbyteArray policy, jbyteArray crl, jlong date)
{
    jbyteArray s = gpki_file_bytes(env, sfile);
    return s ? verify_both(env, o, s, (*env)->GetArrayLength(env, s), certs, NULL, policy, crl, date, 0) : -1;
}

SG(void, GetOriginalMessage_1File)(JNIEnv *env, jobject o, jstring sfile, jstring mfile)
{
    jbyteArray s = gpki_file_bytes(env, sfile);
    jbyteArray m = s ? SG_CALL(GetOriginalMessage)(env, o, s, (*env)->GetArrayLength(env, s)) : NULL;
    if (m) gpki_spit(env, mfile, m);
}

SG(void, GetSignerCertificate_1File)(JNIEnv *env, jobject o, jbyteArray cert, jstring sfile)
{
    jbyteArray s = gpki_file_bytes(env, sfile);
    if (s) SG_CALL(GetSignerCertificate)(env, o, cert, s, (*env)->GetArrayLength(env, s));
}

SG(jbyteArray, SignRawByte)(JNIEnv *env, jclass c, jbyteArray msg, jint len, jbyteArray priv, jbyteArray pub)
{
    EVP_PKEY *k = gpki_pkey(env, priv), *p = k ? gpki_pkey(env, pub) : NULL;
    int n;
    if (!p) return NULL;
    if (EVP_PKEY_eq(p, k) != 1) { ERR_clear_error(); FAIL("the public key is not the private key's"); return NULL; }
    unsigned char *m = gpki_copy(env, msg, &n);
    jbyteArray r = core_sign(env, k, m, len < n ? len : n);
    free(m);
    return r;
}

SG(jint, VerifySignRawByte)(JNIEnv *env, jclass c, jbyteArray msg, jint mlen, jbyteArray sig, jint slen, jbyteArray pub)
{
    EVP_PKEY *p = gpki_pkey(env, pub);
    int n, sn;
    if (!p) return -1;
    unsigned char *m = gpki_copy(env, msg, &n), *s = gpki_copy(env, sig, &sn);
    jint r = core_verify(p, s, slen < sn ? slen : sn, m, mlen < n ? mlen : n);
    free(m);
    free(s);
    return r;
}
