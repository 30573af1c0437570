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
    return gpki_der(env, gpki_x509(env, h), ASN1_ITEM_rptr(X509));
}

CERT_(jbyteArray, Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_cert));
}

CERT(Read_1File)(JNIEnv *env, jobject o, jbyteArray h, jstring path)
{
    gpki_load_file(env, h, path, cert_load);
}

CERT(Read_1Memory)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray buf, jint len)
{
    gpki_load_mem(env, h, buf, len, cert_load);
}

CERT(Write_1File)(JNIEnv *env, jobject o, jstring path, jbyteArray h)
{
    gpki_spit(env, path, cert_der(env, h));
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
    return gpki_der(env, gpki_crl_of(env, h), ASN1_ITEM_rptr(X509_CRL));
}

CRL(jbyteArray, Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_crl));
}

CRL(void, Read_1File)(JNIEnv *env, jobject o, jbyteArray h, jstring path)
{
    gpki_load_file(env, h, path, gpki_crl_load);
}

CRL(void, Write_1File)(JNIEnv *env, jobject o, jstring path, jbyteArray h)
{
    gpki_spit(env, path, crl_der(env, h));
}

CRL(void, Read_1Memory)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray buf, jint len)
{
    gpki_load_mem(env, h, buf, len, gpki_crl_load);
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

/* ---- GpkiPRIVATEKEY: PKCS#8 encrypted under the PIN, with randomNum kept as an attribute ---- */
#include "com_briberex_sdk_bs_GpkiPRIVATEKEY.h"
#include "com_briberex_sdk_bs_GpkiPUBLICKEY.h"
#define PRIV(ret, name) J(ret, bs_GpkiPRIVATEKEY__1GPKI_1PRIVATEKEY_1##name)
#define PUB(ret, name) J(ret, bs_GpkiPUBLICKEY__1GPKI_1PUBLICKEY_1##name)
#define RANDOM_NUM_OID "1.2.410.200004.10.1.1.3"

static void key_set(gpki_key *k, EVP_PKEY *pkey, ASN1_BIT_STRING *random)
{
    EVP_PKEY_free(k->pkey);
    ASN1_BIT_STRING_free(k->random);
    k->pkey = pkey;
    k->random = random;
}

/* Decrypts (DER or PEM) PKCS#8 under the PIN into the handle; unencrypted PKCS#8 is taken too */
static void key_load(JNIEnv *env, jbyteArray h, const unsigned char *p, long n, const char *pin)
{
    gpki_key *k = gpki_ptr(env, h);
    const unsigned char *q = p;
    PKCS8_PRIV_KEY_INFO *p8 = NULL;
    X509_SIG *sig = d2i_X509_SIG(NULL, &q, n);
    BIO *b = BIO_new_mem_buf(p, n);
    if (!k) goto done;
    if (!sig) sig = PEM_read_bio_PKCS8(b, NULL, NULL, NULL);
    if (sig) {
        p8 = PKCS8_decrypt(sig, pin, strlen(pin));
        if (!p8) { gpki_throw(env, "GPKI_PRIVATEKEY_Read", "wrong PIN or damaged key"); goto done; }
    } else {
        q = p;
        p8 = d2i_PKCS8_PRIV_KEY_INFO(NULL, &q, n);
        BIO_reset(b);
        if (!p8) p8 = PEM_read_bio_PKCS8_PRIV_KEY_INFO(b, NULL, NULL, NULL);
    }
    EVP_PKEY *pkey = p8 ? EVP_PKCS82PKEY(p8) : NULL;
    if (!pkey) { gpki_throw(env, "GPKI_PRIVATEKEY_Read", "not a PKCS#8 private key"); goto done; }
    ASN1_OBJECT *oid = OBJ_txt2obj(RANDOM_NUM_OID, 1);
    const STACK_OF(X509_ATTRIBUTE) *attrs = PKCS8_pkey_get0_attrs(p8);
    int i = X509at_get_attr_by_OBJ(attrs, oid, -1);
    ASN1_TYPE *t = i >= 0 ? X509_ATTRIBUTE_get0_type(X509at_get_attr(attrs, i), 0) : NULL;
    key_set(k, pkey, t && t->type == V_ASN1_BIT_STRING ? ASN1_STRING_dup(t->value.bit_string) : NULL);
    ASN1_OBJECT_free(oid);
    ERR_clear_error();
done:
    X509_SIG_free(sig);
    PKCS8_PRIV_KEY_INFO_free(p8);
    BIO_free(b);
}

static jbyteArray key_der(JNIEnv *env, jbyteArray h, const char *pin, int cipher_id)
{
    gpki_key *k = gpki_ptr(env, h);
    const EVP_CIPHER *cipher = gpki_cipher(cipher_id, 0);
    if (!k || !gpki_pkey(env, h)) return NULL;
    if (!cipher) { gpki_throw(env, "GPKI_PRIVATEKEY_Write", "unknown cipher_id"); return NULL; }
    PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(k->pkey);
    if (k->random) {
        ASN1_OBJECT *oid = OBJ_txt2obj(RANDOM_NUM_OID, 1);
        X509_ATTRIBUTE *a = X509_ATTRIBUTE_create_by_OBJ(NULL, oid, V_ASN1_BIT_STRING, k->random, -1);
        PKCS8_pkey_add1_attr(p8, a);
        X509_ATTRIBUTE_free(a);
        ASN1_OBJECT_free(oid);
    }
    X509_SIG *sig = PKCS8_encrypt(-1, cipher, pin, strlen(pin), NULL, 0, 2048, p8);
    jbyteArray r = gpki_der(env, sig, ASN1_ITEM_rptr(X509_SIG));
    if (!r) gpki_throw(env, "GPKI_PRIVATEKEY_Write", "encryption failed");
    X509_SIG_free(sig);
    PKCS8_PRIV_KEY_INFO_free(p8);
    return r;
}

PRIV(jbyteArray, Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_key));
}

PRIV(void, Read_1File)(JNIEnv *env, jobject o, jbyteArray h, jstring path, jstring pin)
{
    long n;
    char *s = gpki_str(env, pin);
    unsigned char *p = gpki_slurp(env, path, &n);
    if (p) key_load(env, h, p, n, s);
    free(p);
    free(s);
}

PRIV(void, Write_1File)(JNIEnv *env, jobject o, jstring path, jbyteArray h, jstring pin, jint cipher_id)
{
    char *s = gpki_str(env, pin);
    jbyteArray der = key_der(env, h, s, cipher_id);
    if (der) gpki_spit(env, path, der);
    free(s);
}

PRIV(void, Read_1Memory)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray buf, jint len, jstring pin)
{
    int n;
    char *s = gpki_str(env, pin);
    unsigned char *p = gpki_copy(env, buf, &n);
    key_load(env, h, p, len < n ? len : n, s);
    free(p);
    free(s);
}

PRIV(jbyteArray, Write_1Memory)(JNIEnv *env, jobject o, jbyteArray h, jstring pin, jint cipher_id)
{
    char *s = gpki_str(env, pin);
    jbyteArray r = key_der(env, h, s, cipher_id);
    free(s);
    return r;
}

/* i2d_PrivateKey / i2d_PublicKey give PKCS#1 for RSA keys */
static jbyteArray rsa_der(JNIEnv *env, EVP_PKEY *k, int priv)
{
    unsigned char *der = NULL;
    if (!k) return NULL;
    if (EVP_PKEY_get_base_id(k) != EVP_PKEY_RSA) { FAIL("not an RSA key"); return NULL; }
    int n = priv ? i2d_PrivateKey(k, &der) : i2d_PublicKey(k, &der);
    jbyteArray r = n > 0 ? gpki_bytes(env, der, n) : NULL;
    OPENSSL_free(der);
    return r;
}

PRIV(jbyteArray, Write_1Memory_1As_1RSAPrivateKey)(JNIEnv *env, jobject o, jbyteArray h)
{
    return rsa_der(env, gpki_pkey(env, h), 1);
}

PRIV(jint, CheckPair)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray cert)
{
    EVP_PKEY *k = gpki_pkey(env, h);
    X509 *x = k ? gpki_x509(env, cert) : NULL;
    if (!x) return -1;
    int ok = X509_check_private_key(x, k) == 1;
    ERR_clear_error();
    return ok ? 0 : 1;
}

PRIV(void, ChangePIN_1File)(JNIEnv *env, jobject o, jstring path, jstring oldpin, jstring newpin, jint cipher_id)
{
    jbyteArray h = gpki_new(env, sizeof(gpki_key));
    Java_com_briberex_sdk_bs_GpkiPRIVATEKEY__1GPKI_1PRIVATEKEY_1Read_1File(env, o, h, path, oldpin);
    if (!(*env)->ExceptionCheck(env))
        Java_com_briberex_sdk_bs_GpkiPRIVATEKEY__1GPKI_1PRIVATEKEY_1Write_1File(env, o, path, h, newpin, cipher_id);
    key_set(gpki_ptr(env, h), NULL, NULL);
    free(gpki_ptr(env, h));
}

static void key_copy(JNIEnv *env, jbyteArray dst, jbyteArray src)
{
    gpki_key *d = gpki_ptr(env, dst), *s = gpki_ptr(env, src);
    if (!d || !s || !gpki_pkey(env, src)) return;
    EVP_PKEY_up_ref(s->pkey);
    key_set(d, s->pkey, s->random ? ASN1_STRING_dup(s->random) : NULL);
}

PRIV(void, Copy)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray src)
{
    key_copy(env, h, src);
}

PRIV(void, Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_key *k = gpki_ptr(env, h);
    if (k) key_set(k, NULL, NULL);
}

/* ---- GpkiPUBLICKEY: SubjectPublicKeyInfo DER ---- */
PUB(jbyteArray, Create)(JNIEnv *env, jclass c)
{
    return gpki_new(env, sizeof(gpki_key));
}

PUB(void, Delete)(JNIEnv *env, jclass c, jbyteArray h)
{
    gpki_key *k = gpki_ptr(env, h);
    if (k) key_set(k, NULL, NULL);
}

PUB(void, Read_1Memory)(JNIEnv *env, jclass c, jbyteArray h, jbyteArray buf, jint len)
{
    gpki_key *k = gpki_ptr(env, h);
    int n;
    unsigned char *p = gpki_copy(env, buf, &n);
    const unsigned char *q = p;
    if (len < n) n = len;
    EVP_PKEY *pkey = d2i_PUBKEY(NULL, &q, n);
    if (!pkey) {
        BIO *b = BIO_new_mem_buf(p, n);
        pkey = PEM_read_bio_PUBKEY(b, NULL, NULL, NULL);
        BIO_free(b);
    }
    if (k && !pkey) FAIL("not a public key");
    else if (k) key_set(k, pkey, NULL);
    free(p);
}

PUB(jbyteArray, Write_1Memory)(JNIEnv *env, jclass c, jbyteArray h)
{
    EVP_PKEY *k = gpki_pkey(env, h);
    unsigned char *der = NULL;
    int n = k ? i2d_PUBKEY(k, &der) : -1;
    jbyteArray r = n > 0 ? gpki_bytes(env, der, n) : NULL;
    OPENSSL_free(der);
    return r;
}

PUB(jbyteArray, Write_1Memory_1As_1RSAPublicKey)(JNIEnv *env, jclass c, jbyteArray h)
{
    return rsa_der(env, gpki_pkey(env, h), 0);
}

PUB(void, ReadFromCertificate)(JNIEnv *env, jclass c, jbyteArray h, jbyteArray cert)
{
    gpki_key *k = gpki_ptr(env, h);
    X509 *x = k ? gpki_x509(env, cert) : NULL;
    if (x) key_set(k, X509_get_pubkey(x), NULL);
}

PUB(void, Copy)(JNIEnv *env, jclass c, jbyteArray h, jbyteArray src)
{
    key_copy(env, h, src);
}

PUB(void, GenerateKeyPair)(JNIEnv *env, jclass c, jbyteArray pub, jbyteArray priv, jint bits)
{
    gpki_key *pk = gpki_ptr(env, pub), *sk = pk ? gpki_ptr(env, priv) : NULL;
    EVP_PKEY *k = sk ? EVP_RSA_gen(bits) : NULL;
    if (sk && !k) { FAIL("key generation failed"); return; }
    if (!k) return;
    unsigned char *der = NULL;
    int n = i2d_PUBKEY(k, &der);
    const unsigned char *q = der;
    key_set(pk, d2i_PUBKEY(NULL, &q, n), NULL);
    key_set(sk, k, NULL);
    OPENSSL_free(der);
}

PUB(void, CheckPair)(JNIEnv *env, jclass c, jbyteArray pub, jbyteArray priv)
{
    EVP_PKEY *p = gpki_pkey(env, pub), *s = p ? gpki_pkey(env, priv) : NULL;
    if (s && EVP_PKEY_eq(p, s) != 1) FAIL("the keys don't match");
    ERR_clear_error();
}

/* ---- PKCS#12 ---- */
CERT_(jint, Read_1From_1Memory_1InPKCS12)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray priv,
                                         jbyteArray buf, jint len, jstring pwd)
{
    gpki_cert *c = gpki_ptr(env, cert);
    gpki_key *k = c ? gpki_ptr(env, priv) : NULL;
    int n;
    unsigned char *p = gpki_copy(env, buf, &n);
    const unsigned char *q = p;
    char *s = gpki_str(env, pwd);
    PKCS12 *p12 = d2i_PKCS12(NULL, &q, len < n ? len : n);
    EVP_PKEY *pkey = NULL;
    X509 *x = NULL;
    if (p12 && !PKCS12_mac_present(p12)) {     /* written without a password */
        free(s);
        s = NULL;
    }
    if (k && (!p12 || !PKCS12_parse(p12, s, &pkey, &x, NULL) || !pkey || !x)) {
        FAIL("not PKCS#12, or a wrong password");
        EVP_PKEY_free(pkey);
        X509_free(x);
    } else if (k) {
        gpki_set_x509(c, x);
        key_set(k, pkey, NULL);
    }
    PKCS12_free(p12);
    free(p);
    free(s);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

CERT_(jbyteArray, Write_1To_1Memory_1InPKCS12)(JNIEnv *env, jobject o, jint protect, jbyteArray cert,
                                              jbyteArray priv, jstring pwd)
{
    X509 *x = gpki_x509(env, cert);
    EVP_PKEY *k = x ? gpki_pkey(env, priv) : NULL;
    char *s = protect ? gpki_str(env, pwd) : NULL;
    if (!k) return NULL;
    PKCS12 *p12 = protect ? PKCS12_create(s, NULL, k, x, NULL, 0, 0, 0, 0, 0)
                          : PKCS12_create(NULL, NULL, k, x, NULL, -1, -1, 0, -1, 0);
    jbyteArray r = gpki_der(env, p12, ASN1_ITEM_rptr(PKCS12));
    if (!r) FAIL("PKCS#12 creation failed");
    PKCS12_free(p12);
    free(s);
    return r;
}

/* ---- GpkiCTL: CMS SignedData over a SEQUENCE OF OCTET STRING (SHA-256 of each trusted certificate) ---- */
#include "com_briberex_sdk_bs_GpkiCTL.h"
#define CTL(ret, name) J(ret, bs_GpkiCTL__1GPKI_1CERTIFICATETRUSTLIST_1##name)

void gpki_ctl_free(gpki_ctl *c)
{
    CMS_ContentInfo_free(c->cms);
    sk_ASN1_TYPE_pop_free(c->hashes, ASN1_TYPE_free);
    c->cms = NULL;
    c->hashes = NULL;
}

void gpki_ctl_load(JNIEnv *env, jbyteArray h, const unsigned char *p, long n)
{
    gpki_ctl *c = gpki_ptr(env, h);
    CMS_ContentInfo *cms = c ? gpki_der_cms(p, n) : NULL;
    ASN1_OCTET_STRING **content = cms ? CMS_get0_content(cms) : NULL;
    const unsigned char *q = content && *content ? ASN1_STRING_get0_data(*content) : NULL;
    STACK_OF(ASN1_TYPE) *list = q ? d2i_ASN1_SEQUENCE_ANY(NULL, &q, ASN1_STRING_length(*content)) : NULL;
    if (c && !list) {
        gpki_throw(env, "GPKI_CERTIFICATETRUSTLIST_Read", "not a trust list");
        CMS_ContentInfo_free(cms);
        return;
    }
    if (!c) return;
    gpki_ctl_free(c);
    c->cms = cms;
    c->hashes = list;
}

static gpki_ctl *ctl_of(JNIEnv *env, jbyteArray h)
{
    gpki_ctl *c = gpki_ptr(env, h);
    if (c && !c->cms) gpki_throw(env, "trust list", "the handle holds no trust list");
    return c && c->cms ? c : NULL;
}

static jbyteArray ctl_der(JNIEnv *env, jbyteArray h)
{
    gpki_ctl *c = ctl_of(env, h);
    return c ? gpki_der(env, c->cms, ASN1_ITEM_rptr(CMS_ContentInfo)) : NULL;
}

CTL(jbyteArray, Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_ctl));
}

CTL(void, Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_ctl *c = gpki_ptr(env, h);
    if (c) gpki_ctl_free(c);
}

CTL(void, Read_1File)(JNIEnv *env, jobject o, jbyteArray h, jstring path)
{
    gpki_load_file(env, h, path, gpki_ctl_load);
}

CTL(void, Write_1File)(JNIEnv *env, jobject o, jstring path, jbyteArray h)
{
    gpki_spit(env, path, ctl_der(env, h));
}

CTL(void, Read_1Memory)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray buf, jint len)
{
    gpki_load_mem(env, h, buf, len, gpki_ctl_load);
}

CTL(jbyteArray, Write_1Memory)(JNIEnv *env, jobject o, jbyteArray h)
{
    return ctl_der(env, h);
}

CTL(jint, Verify)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray cert)
{
    gpki_ctl *c = ctl_of(env, h);
    X509 *x = c ? gpki_x509(env, cert) : NULL;
    if (!x) return -1;
    return gpki_cms_signed_by(c->cms, x) ? 0 : 1;
}

CTL(jint, IsCertificateTrusted)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray cert)
{
    gpki_ctl *c = ctl_of(env, h);
    X509 *x = c ? gpki_x509(env, cert) : NULL;
    if (!x) return -1;
    return gpki_ctl_lists(c, x) ? 0 : 1;
}

CTL(jint, IsCertificateFromCertificatesTrusted)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray certs, jint i)
{
    gpki_ctl *c = ctl_of(env, h);
    STACK_OF(X509) *sk = c ? gpki_sk(env, certs) : NULL;
    if (!sk) return -1;
    if (i < 0 || i >= sk_X509_num(sk)) { FAIL("index out of range"); return -1; }
    return gpki_ctl_lists(c, sk_X509_value(sk, i)) ? 0 : 1;
}
