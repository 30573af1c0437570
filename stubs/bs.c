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

/* ---- GpkiCERTIFICATE ---- */
#include "com_briberex_sdk_bs_GpkiCERTIFICATE.h"
#define CERT(name) J(void, bs_GpkiCERTIFICATE__1GPKI_1CERTIFICATE_1##name)
#define CERT_(ret, name) J(ret, bs_GpkiCERTIFICATE__1GPKI_1CERTIFICATE_1##name)

static void cert_load(JNIEnv *env, jbyteArray h, const unsigned char *p, long n)
{
    gpki_cert *c = gpki_ptr(env, h);
    X509 *x = c ? gpki_der_x509(p, n) : NULL;
    if (c && !x) gpki_throw(env, "GPKI_CERTIFICATE_Read", "not a certificate");
    if (x) gpki_set_x509(c, x);
}

static jbyteArray cert_der(JNIEnv *env, jbyteArray h)
{
    X509 *x = gpki_x509(env, h);
    unsigned char *p = NULL;
    int n = x ? i2d_X509(x, &p) : -1;
    if (n < 0) return NULL;
    jbyteArray r = gpki_bytes(env, p, n);
    OPENSSL_free(p);
    return r;
}

CERT_(jbyteArray, Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_cert));
}

CERT(Read_1File)(JNIEnv *env, jobject o, jbyteArray h, jstring path)
{
    long n;
    unsigned char *p = gpki_slurp(env, path, &n);
    if (p) cert_load(env, h, p, n);
    free(p);
}

CERT(Read_1Memory)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray buf, jint len)
{
    int n;
    unsigned char *p = gpki_copy(env, buf, &n);
    cert_load(env, h, p, len < n ? len : n);
    free(p);
}

CERT(Write_1File)(JNIEnv *env, jobject o, jstring path, jbyteArray h)
{
    jbyteArray der = cert_der(env, h);
    if (der) gpki_spit(env, path, der);
}

CERT_(jbyteArray, Write_1Memory)(JNIEnv *env, jobject o, jbyteArray h)
{
    return cert_der(env, h);
}

CERT_(jbyteArray, GetUID)(JNIEnv *env, jobject o, jbyteArray h)
{
    X509 *x = gpki_x509(env, h);
    if (!x) return NULL;
    X509_NAME *name = X509_get_subject_name(x);
    int i = X509_NAME_get_index_by_NID(name, NID_userId, -1);
    unsigned char *u = NULL;
    if (i < 0 || ASN1_STRING_to_UTF8(&u, X509_NAME_ENTRY_get_data(X509_NAME_get_entry(name, i))) < 0)
        return gpki_text(env, "");
    jbyteArray r = gpki_text(env, (char *)u);
    OPENSSL_free(u);
    return r;
}

static jbyteArray name_text(JNIEnv *env, X509_NAME *n)
{
    char *s = gpki_name(n);
    jbyteArray r = gpki_text(env, s);
    free(s);
    return r;
}

CERT_(jbyteArray, GetSubjectName)(JNIEnv *env, jobject o, jbyteArray h)
{
    X509 *x = gpki_x509(env, h);
    return x ? name_text(env, X509_get_subject_name(x)) : NULL;
}

CERT_(jbyteArray, GetIssuerName)(JNIEnv *env, jobject o, jbyteArray h)
{
    X509 *x = gpki_x509(env, h);
    return x ? name_text(env, X509_get_issuer_name(x)) : NULL;
}

CERT_(jbyteArray, GetSerialNumber)(JNIEnv *env, jobject o, jbyteArray h)
{
    X509 *x = gpki_x509(env, h);
    if (!x) return NULL;
    BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
    char *s = BN_bn2hex(bn);
    jbyteArray r = gpki_text(env, s);
    OPENSSL_free(s);
    BN_free(bn);
    return r;
}

CERT_(jbyteArray, GetValidity)(JNIEnv *env, jobject o, jbyteArray h)
{
    X509 *x = gpki_x509(env, h);
    char from[32], to[32], s[80];
    if (!x) return NULL;
    gpki_time(X509_get0_notBefore(x), from);
    gpki_time(X509_get0_notAfter(x), to);
    snprintf(s, sizeof s, "%s ~ %s", from, to);
    return gpki_text(env, s);
}

CERT_(jbyteArray, GetNotBefore)(JNIEnv *env, jobject o, jbyteArray h)
{
    X509 *x = gpki_x509(env, h);
    char s[32];
    if (!x) return NULL;
    gpki_time(X509_get0_notBefore(x), s);
    return gpki_text(env, s);
}

CERT_(jbyteArray, GetNotAfter)(JNIEnv *env, jobject o, jbyteArray h)
{
    X509 *x = gpki_x509(env, h);
    char s[32];
    if (!x) return NULL;
    gpki_time(X509_get0_notAfter(x), s);
    return gpki_text(env, s);
}

CERT_(jbyteArray, GetAlgID)(JNIEnv *env, jobject o, jbyteArray h)
{
    X509 *x = gpki_x509(env, h);
    return x ? gpki_text(env, OBJ_nid2ln(X509_get_signature_nid(x))) : NULL;
}

/* An extension as OpenSSL prints it; empty when the certificate has none */
static jbyteArray ext_text(JNIEnv *env, jbyteArray h, int nid)
{
    X509 *x = gpki_x509(env, h);
    if (!x) return NULL;
    int i = X509_get_ext_by_NID(x, nid, -1);
    BIO *b = BIO_new(BIO_s_mem());
    if (i >= 0) X509V3_EXT_print(b, X509_get_ext(x, i), 0, 0);
    jbyteArray r = gpki_bio_bytes(env, b);
    BIO_free(b);
    return r;
}

CERT_(jbyteArray, GetKeyUsage)(JNIEnv *env, jobject o, jbyteArray h)
{
    return ext_text(env, h, NID_key_usage);
}

CERT_(jbyteArray, GetBasicConstraints)(JNIEnv *env, jobject o, jbyteArray h)
{
    return ext_text(env, h, NID_basic_constraints);
}

static jbyteArray uri_text(JNIEnv *env, STACK_OF(OPENSSL_STRING) *uris)
{
    BIO *b = BIO_new(BIO_s_mem());
    for (int i = 0; i < sk_OPENSSL_STRING_num(uris); i++)
        BIO_printf(b, "%s%s", i ? "\n" : "", sk_OPENSSL_STRING_value(uris, i));
    jbyteArray r = gpki_bio_bytes(env, b);
    BIO_free(b);
    X509_email_free(uris);
    return r;
}

CERT_(jbyteArray, GetAIAS)(JNIEnv *env, jobject o, jbyteArray h)
{
    X509 *x = gpki_x509(env, h);
    return x ? uri_text(env, gpki_aia_uris(x, NID_undef)) : NULL;
}

CERT_(jbyteArray, GetCDP)(JNIEnv *env, jobject o, jbyteArray h)
{
    X509 *x = gpki_x509(env, h);
    return x ? uri_text(env, gpki_cdp_uris(x)) : NULL;
}

CERT(Copy)(JNIEnv *env, jobject o, jbyteArray desc, jbyteArray src)
{
    gpki_cert *d = gpki_ptr(env, desc);
    X509 *x = gpki_x509(env, src);
    if (d && x) gpki_set_x509(d, X509_dup(x));
}

CERT_(jint, VerifyCert)(JNIEnv *env, jobject o, jbyteArray ca, jbyteArray cert)
{
    X509 *issuer = gpki_x509(env, ca), *x = issuer ? gpki_x509(env, cert) : NULL;
    if (!x) return -1;
    int ok = X509_verify(x, X509_get0_pubkey(issuer)) == 1;
    ERR_clear_error();
    return ok ? 0 : 1;
}

CERT_(jint, Verify)(JNIEnv *env, jobject o, jbyteArray paths, jbyteArray cert, jbyteArray trusted,
                    jbyteArray untrusted, jbyteArray policy, jbyteArray crl, jlong when, jint flags)
{
    X509 *x = gpki_x509(env, cert);
    STACK_OF(X509) *t = gpki_sk(env, trusted), *u = gpki_sk(env, untrusted), *chain = NULL;
    gpki_policy *pol = gpki_ptr(env, policy);
    gpki_crl *c = gpki_ptr(env, crl);
    gpki_paths *p = paths ? gpki_ptr(env, paths) : NULL;
    if ((*env)->ExceptionCheck(env)) return -1;
    int r = gpki_verify_path(x, t, u, pol->oids, c->crl, gpki_when(when), flags, &chain);
    if (chain && p) gpki_paths_add(p, chain);
    else sk_X509_pop_free(chain, X509_free);
    return r;
}

CERT(Read_1Certificates)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray list, jint i)
{
    gpki_cert *c = gpki_ptr(env, h);
    STACK_OF(X509) *sk = gpki_sk(env, list);
    if (!c || !sk) return;
    if (i < 0 || i >= sk_X509_num(sk)) { FAIL("index out of range"); return; }
    gpki_set_x509(c, X509_dup(sk_X509_value(sk, i)));
}

CERT(Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_cert *c = gpki_ptr(env, h);
    if (c) gpki_set_x509(c, NULL);
}

/* ---- GpkiCERTIFICATES, GpkiPATHS, GpkiPOLICYCONTEXT ---- */
#include "com_briberex_sdk_bs_GpkiCERTIFICATES.h"
#include "com_briberex_sdk_bs_GpkiPATHS.h"
#include "com_briberex_sdk_bs_GpkiPOLICYCONTEXT.h"

J(jbyteArray, bs_GpkiCERTIFICATES__1GPKI_1CERTIFICATES_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_certs));
}

J(void, bs_GpkiCERTIFICATES__1GPKI_1CERTIFICATES_1AddCertificate)(JNIEnv *env, jobject o, jbyteArray base, jbyteArray add)
{
    STACK_OF(X509) *sk = gpki_sk(env, base);
    X509 *x = sk ? gpki_x509(env, add) : NULL;
    if (x) sk_X509_push(sk, X509_dup(x));
}

J(void, bs_GpkiCERTIFICATES__1GPKI_1CERTIFICATES_1Delete)(JNIEnv *env, jobject o, jbyteArray base)
{
    gpki_certs *c = gpki_ptr(env, base);
    if (!c) return;
    sk_X509_pop_free(c->sk, X509_free);
    c->sk = NULL;
}

J(void, bs_GpkiCERTIFICATES__1GPKI_1CERTIFICATES_1AddCertificateFromCertificates)(JNIEnv *env, jobject o, jbyteArray desc, jbyteArray src, jint i)
{
    STACK_OF(X509) *d = gpki_sk(env, desc), *s = gpki_sk(env, src);
    if (!d || !s) return;
    if (i < 0 || i >= sk_X509_num(s)) { FAIL("index out of range"); return; }
    sk_X509_push(d, X509_dup(sk_X509_value(s, i)));
}

J(jint, bs_GpkiCERTIFICATES__1GPKI_1CERTIFICATES_1GetCount)(JNIEnv *env, jobject o, jbyteArray base)
{
    STACK_OF(X509) *sk = gpki_sk(env, base);
    return sk ? sk_X509_num(sk) : -1;
}

J(void, bs_GpkiCERTIFICATES__1GPKI_1CERTIFICATES_1GetPathFromPaths)(JNIEnv *env, jobject o, jbyteArray desc, jbyteArray src, jint i)
{
    gpki_certs *d = gpki_ptr(env, desc);
    gpki_paths *p = d ? gpki_ptr(env, src) : NULL;
    if (!p) return;
    if (i < 0 || i >= p->n) { FAIL("index out of range"); return; }
    sk_X509_pop_free(d->sk, X509_free);
    d->sk = X509_chain_up_ref(p->path[i]);
}

J(jbyteArray, bs_GpkiPATHS__1GPKI_1PATHS_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_paths));
}

J(void, bs_GpkiPATHS__1GPKI_1PATHS_1AddCertificates)(JNIEnv *env, jobject o, jbyteArray paths, jbyteArray certs)
{
    gpki_paths *p = gpki_ptr(env, paths);
    STACK_OF(X509) *sk = p ? gpki_sk(env, certs) : NULL;
    if (sk) gpki_paths_add(p, X509_chain_up_ref(sk));
}

J(jint, bs_GpkiPATHS__1GPKI_1PATHS_1GetCount)(JNIEnv *env, jobject o, jbyteArray paths)
{
    gpki_paths *p = gpki_ptr(env, paths);
    return p ? p->n : -1;
}

J(void, bs_GpkiPATHS__1GPKI_1PATHS_1Delete)(JNIEnv *env, jobject o, jbyteArray paths)
{
    gpki_paths *p = gpki_ptr(env, paths);
    if (!p) return;
    while (p->n > 0) sk_X509_pop_free(p->path[--p->n], X509_free);
    free(p->path);
    p->path = NULL;
}

J(jbyteArray, bs_GpkiPOLICYCONTEXT__1GPKI_1POLICYCONTEXT_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_policy));
}

J(void, bs_GpkiPOLICYCONTEXT__1GPKI_1POLICYCONTEXT_1AddPolicy)(JNIEnv *env, jobject o, jbyteArray policy, jstring oid)
{
    gpki_policy *p = gpki_ptr(env, policy);
    char *s = gpki_str(env, oid);
    ASN1_OBJECT *obj = p && s ? OBJ_txt2obj(s, 1) : NULL;
    if (p && !obj) FAIL("not a dotted OID");
    if (obj) {
        if (!p->oids) p->oids = sk_ASN1_OBJECT_new_null();
        sk_ASN1_OBJECT_push(p->oids, obj);
    }
    free(s);
}

J(void, bs_GpkiPOLICYCONTEXT__1GPKI_1POLICYCONTEXT_1Delete)(JNIEnv *env, jobject o, jbyteArray policy)
{
    gpki_policy *p = gpki_ptr(env, policy);
    if (!p) return;
    sk_ASN1_OBJECT_pop_free(p->oids, ASN1_OBJECT_free);
    p->oids = NULL;
}

/* ---- GpkiCRL ---- */
#include "com_briberex_sdk_bs_GpkiCRL.h"
#define CRL(ret, name) J(ret, bs_GpkiCRL__1GPKI_1CERTIFICATEREVLIST_1##name)

void gpki_crl_load(JNIEnv *env, jbyteArray h, const unsigned char *p, long n)
{
    gpki_crl *c = gpki_ptr(env, h);
    X509_CRL *crl = c ? gpki_der_crl(p, n) : NULL;
    if (c && !crl) gpki_throw(env, "GPKI_CERTIFICATEREVLIST_Read", "not a CRL");
    if (!crl) return;
    X509_CRL_free(c->crl);
    c->crl = crl;
}

static jbyteArray crl_der(JNIEnv *env, jbyteArray h)
{
    X509_CRL *crl = gpki_crl_of(env, h);
    unsigned char *p = NULL;
    int n = crl ? i2d_X509_CRL(crl, &p) : -1;
    if (n < 0) return NULL;
    jbyteArray r = gpki_bytes(env, p, n);
    OPENSSL_free(p);
    return r;
}

CRL(jbyteArray, Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_crl));
}

CRL(void, Read_1File)(JNIEnv *env, jobject o, jbyteArray h, jstring path)
{
    long n;
    unsigned char *p = gpki_slurp(env, path, &n);
    if (p) gpki_crl_load(env, h, p, n);
    free(p);
}

CRL(void, Write_1File)(JNIEnv *env, jobject o, jstring path, jbyteArray h)
{
    jbyteArray der = crl_der(env, h);
    if (der) gpki_spit(env, path, der);
}

CRL(void, Read_1Memory)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray buf, jint len)
{
    int n;
    unsigned char *p = gpki_copy(env, buf, &n);
    gpki_crl_load(env, h, p, len < n ? len : n);
    free(p);
}

CRL(jbyteArray, Write_1Memory)(JNIEnv *env, jobject o, jbyteArray h)
{
    return crl_der(env, h);
}

CRL(jint, Verify)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray cert)
{
    X509_CRL *crl = gpki_crl_of(env, h);
    X509 *x = crl ? gpki_x509(env, cert) : NULL;
    if (!x) return -1;
    int ok = X509_CRL_verify(crl, X509_get0_pubkey(x)) == 1;
    ERR_clear_error();
    return ok ? 0 : 1;
}

static jint crl_number(JNIEnv *env, jbyteArray h, int nid)
{
    X509_CRL *crl = gpki_crl_of(env, h);
    ASN1_INTEGER *i = crl ? X509_CRL_get_ext_d2i(crl, nid, NULL, NULL) : NULL;
    jint r = i ? (jint)ASN1_INTEGER_get(i) : -1;
    ASN1_INTEGER_free(i);
    return r;
}

CRL(jint, GetCRLNumber)(JNIEnv *env, jobject o, jbyteArray h)
{
    return crl_number(env, h, NID_crl_number);
}

CRL(jint, GetDeltaCRLIndicator)(JNIEnv *env, jobject o, jbyteArray h)
{
    return crl_number(env, h, NID_delta_crl);
}

CRL(jint, CheckCertificateStatus)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray h)
{
    X509 *x = gpki_x509(env, cert);
    X509_CRL *crl = x ? gpki_crl_of(env, h) : NULL;
    X509_REVOKED *rev = NULL;
    if (!crl) return -1;
    return X509_CRL_get0_by_cert(crl, &rev, x) == 1 ? 1 : 0;
}

CRL(void, Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_crl *c = gpki_ptr(env, h);
    if (!c) return;
    X509_CRL_free(c->crl);
    c->crl = NULL;
}

CRL(jbyteArray, GetNextUpdate)(JNIEnv *env, jobject o, jbyteArray h)
{
    X509_CRL *crl = gpki_crl_of(env, h);
    char s[32];
    if (!crl) return NULL;
    gpki_time(X509_CRL_get0_nextUpdate(crl), s);
    return gpki_text(env, s);
}
