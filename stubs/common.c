/*
 * Stand-in for the native gpkijni_*-2.2 libraries: shared helpers (handles, errors, conversions,
 * readers, path validation). Not the real library; the work is handed to OpenSSL 3.
 */
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/provider.h>
#include "gpki.h"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    /* SEED lives in the legacy provider; the default one must then be loaded by name too. */
    OSSL_PROVIDER_load(NULL, "legacy");
    OSSL_PROVIDER_load(NULL, "default");
    return JNI_VERSION_1_8;
}

int gpki_throw(JNIEnv *env, const char *call, const char *why)
{
    char msg[512], name[160];
    unsigned long e = ERR_get_error();
    const char *prefix = "Java_com_briberex_sdk_";
    int i = 0;

    if ((*env)->ExceptionCheck(env)) return 0;
    if (!strncmp(call, prefix, strlen(prefix))) call += strlen(prefix);
    for (; *call && i < (int)sizeof(name) - 1; call++) {   /* JNI's "_1" back to "_" */
        name[i++] = *call;
        if (call[0] == '_' && call[1] == '1') call++;
    }
    name[i] = 0;
    snprintf(msg, sizeof msg, "%s: %s%s%s", name, why, e ? ": " : "",
             e ? ERR_reason_error_string(e) ? ERR_reason_error_string(e) : "OpenSSL error" : "");
    ERR_clear_error();
    jclass cls = (*env)->FindClass(env, "com/briberex/sdk/bs/GpkiSDKException");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V");
    jobject ex = (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, msg), e ? (jint)ERR_GET_REASON(e) | 0x10000 : 1);
    (*env)->Throw(env, ex);
    return 0;
}

jbyteArray gpki_new(JNIEnv *env, size_t size)
{
    void *p = calloc(1, size);
    jbyteArray h = (*env)->NewByteArray(env, sizeof p);
    (*env)->SetByteArrayRegion(env, h, 0, sizeof p, (jbyte *)&p);
    return h;
}

void *gpki_ptr(JNIEnv *env, jbyteArray h)
{
    void *p = NULL;
    if (!h || (*env)->GetArrayLength(env, h) != sizeof p) {
        gpki_throw(env, "handle", "not a handle");
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, h, 0, sizeof p, (jbyte *)&p);
    return p;
}

X509 *gpki_x509(JNIEnv *env, jbyteArray h)
{
    gpki_cert *c = gpki_ptr(env, h);
    if (c && !c->x) gpki_throw(env, "certificate", "the handle holds no certificate");
    return c ? c->x : NULL;
}

STACK_OF(X509) *gpki_sk(JNIEnv *env, jbyteArray h)
{
    gpki_certs *c = gpki_ptr(env, h);
    if (c && !c->sk) c->sk = sk_X509_new_null();
    return c ? c->sk : NULL;
}

X509_CRL *gpki_crl_of(JNIEnv *env, jbyteArray h)
{
    gpki_crl *c = gpki_ptr(env, h);
    if (c && !c->crl) gpki_throw(env, "crl", "the handle holds no CRL");
    return c ? c->crl : NULL;
}

EVP_PKEY *gpki_pkey(JNIEnv *env, jbyteArray h)
{
    gpki_key *k = gpki_ptr(env, h);
    if (k && !k->pkey) gpki_throw(env, "key", "the handle holds no key");
    return k ? k->pkey : NULL;
}

void gpki_set_x509(gpki_cert *c, X509 *x)
{
    X509_free(c->x);
    c->x = x;
}

jbyteArray gpki_cert_handle(JNIEnv *env, X509 *x)
{
    jbyteArray h = gpki_new(env, sizeof(gpki_cert));
    ((gpki_cert *)gpki_ptr(env, h))->x = x;
    return h;
}

jbyteArray gpki_bytes(JNIEnv *env, const void *p, long n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
    return a;
}

jbyteArray gpki_text(JNIEnv *env, const char *s)
{
    return gpki_bytes(env, s, strlen(s));
}

unsigned char *gpki_copy(JNIEnv *env, jbyteArray a, int *n)
{
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    unsigned char *p = malloc(*n + 1);
    if (*n) (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *)p);
    p[*n] = 0;
    return p;
}

char *gpki_str(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

jbyteArray gpki_bio_bytes(JNIEnv *env, BIO *b)
{
    char *p;
    long n = BIO_get_mem_data(b, &p);
    return gpki_bytes(env, p, n);
}

char *gpki_bio_str(BIO *b)
{
    char *p;
    long n = BIO_get_mem_data(b, &p);
    char *s = malloc(n + 1);
    memcpy(s, p, n);
    s[n] = 0;
    return s;
}

int gpki_read_file(const char *path, unsigned char **buf, long *n)
{
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return 0;
    fseek(f, 0, SEEK_END);
    *n = ftell(f);
    rewind(f);
    *buf = *n >= 0 && *n < LONG_MAX ? malloc(*n + 1) : NULL;
    long got = *buf ? (long)fread(*buf, 1, *n, f) : 0;
    fclose(f);
    if (!*buf || got != *n) { free(*buf); return 0; }
    (*buf)[*n] = 0;
    return 1;
}

int gpki_write_file(const char *path, const void *buf, long n)
{
    FILE *f = path ? fopen(path, "wb") : NULL;
    if (!f) return 0;
    long put = fwrite(buf, 1, n, f);
    return (fclose(f) == 0) && put == n;
}

char *gpki_name(const X509_NAME *n)
{
    BIO *b = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(b, n, 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    char *s = gpki_bio_str(b);
    BIO_free(b);
    return s;
}

void gpki_time(const ASN1_TIME *t, char out[32])
{
    struct tm tm;
    if (!t || !ASN1_TIME_to_tm(t, &tm)) { strcpy(out, ""); return; }
    strftime(out, 32, "%Y-%m-%d %H:%M:%S", &tm);
}

time_t gpki_when(jlong t)
{
    return t ? (time_t)t : time(NULL);
}

/* DER first, then PEM */
#define DER_OR_PEM(type, d2i, pemread)                                  \
    static type *gpki_der_##type##_(const unsigned char *p, long n)     \
    {                                                                   \
        const unsigned char *q = p;                                     \
        type *r = d2i(NULL, &q, n);                                     \
        if (!r) {                                                       \
            BIO *b = BIO_new_mem_buf(p, n);                             \
            r = pemread(b, NULL, NULL, NULL);                           \
            BIO_free(b);                                                \
        }                                                               \
        if (r) ERR_clear_error();                                       \
        return r;                                                       \
    }
DER_OR_PEM(X509, d2i_X509, PEM_read_bio_X509)
DER_OR_PEM(X509_CRL, d2i_X509_CRL, PEM_read_bio_X509_CRL)
DER_OR_PEM(CMS_ContentInfo, d2i_CMS_ContentInfo, PEM_read_bio_CMS)

X509 *gpki_der_x509(const unsigned char *p, long n) { return gpki_der_X509_(p, n); }
X509_CRL *gpki_der_crl(const unsigned char *p, long n) { return gpki_der_X509_CRL_(p, n); }
CMS_ContentInfo *gpki_der_cms(const unsigned char *p, long n) { return gpki_der_CMS_ContentInfo_(p, n); }

X509 *gpki_file_x509(const char *path)
{
    unsigned char *buf;
    long n;
    if (!gpki_read_file(path, &buf, &n)) return NULL;
    X509 *x = gpki_der_x509(buf, n);
    free(buf);
    return x;
}

const EVP_MD *gpki_md(int id, int hmac)
{
    if (hmac && id >= 4) id++;      /* GpkiHMAC has no MD2: its 4 and 5 are GpkiHash's 5 and 6 */
    switch (id) {
    case 2: return EVP_sha1();
    case 3: return EVP_ripemd160();
    case 5: return EVP_md5();
    case 6: return EVP_sha256();
    default: return NULL;           /* HAS160, MD2 and unknown ids: served by no package here */
    }
}

int gpki_verify_path(X509 *leaf, STACK_OF(X509) *trusted, STACK_OF(X509) *untrusted,
                     STACK_OF(ASN1_OBJECT) *policies, X509_CRL *crl, time_t when, int flags,
                     STACK_OF(X509) **chain)
{
    X509_STORE *store = X509_STORE_new();
    X509_STORE_CTX *ctx = X509_STORE_CTX_new();
    STACK_OF(X509_CRL) *crls = sk_X509_CRL_new_null();
    int i, err;

    for (i = 0; trusted && i < sk_X509_num(trusted); i++)
        X509_STORE_add_cert(store, sk_X509_value(trusted, i));
    X509_STORE_CTX_init(ctx, store, leaf, untrusted);
    X509_VERIFY_PARAM *vp = X509_STORE_CTX_get0_param(ctx);
    if (crl && !(flags & 0x2)) {
        sk_X509_CRL_push(crls, crl);
        X509_STORE_CTX_set0_crls(ctx, crls);
        X509_VERIFY_PARAM_set_flags(vp, X509_V_FLAG_CRL_CHECK);
    }
    if (flags & 0x1)
        X509_VERIFY_PARAM_set_flags(vp, X509_V_FLAG_NO_CHECK_TIME);
    else if (when)
        X509_VERIFY_PARAM_set_time(vp, when);
    if (policies && sk_ASN1_OBJECT_num(policies) > 0) {
        X509_VERIFY_PARAM_set1_policies(vp, policies);
        X509_VERIFY_PARAM_set_flags(vp, X509_V_FLAG_EXPLICIT_POLICY);
    }
    if (X509_verify_cert(ctx) == 1) {
        err = 0;
        if (chain) *chain = X509_STORE_CTX_get1_chain(ctx);
    } else {
        err = X509_STORE_CTX_get_error(ctx);
        if (!err) err = X509_V_ERR_UNSPECIFIED;
    }
    X509_STORE_CTX_free(ctx);
    X509_STORE_free(store);
    sk_X509_CRL_free(crls);
    ERR_clear_error();
    return err;
}

void gpki_paths_add(gpki_paths *p, STACK_OF(X509) *chain)
{
    p->path = realloc(p->path, (p->n + 1) * sizeof *p->path);
    p->path[p->n++] = chain;
}

unsigned char *gpki_slurp(JNIEnv *env, jstring path, long *n)
{
    char *p = gpki_str(env, path);
    unsigned char *buf = NULL;
    if (!gpki_read_file(p, &buf, n)) gpki_throw(env, "file", "can't read the file");
    free(p);
    return buf;
}

void gpki_spit(JNIEnv *env, jstring path, jbyteArray data)
{
    int n;
    if (!data) return;
    char *p = gpki_str(env, path);
    unsigned char *buf = gpki_copy(env, data, &n);
    if (!gpki_write_file(p, buf, n)) gpki_throw(env, "file", "can't write the file");
    free(p);
    free(buf);
}

static void push_uri(STACK_OF(OPENSSL_STRING) *r, GENERAL_NAME *g)
{
    if (g->type == GEN_URI)
        sk_OPENSSL_STRING_push(r, OPENSSL_strdup((const char *)ASN1_STRING_get0_data(g->d.uniformResourceIdentifier)));
}

STACK_OF(OPENSSL_STRING) *gpki_aia_uris(X509 *x, int method)
{
    STACK_OF(OPENSSL_STRING) *r = sk_OPENSSL_STRING_new_null();
    AUTHORITY_INFO_ACCESS *aia = X509_get_ext_d2i(x, NID_info_access, NULL, NULL);
    for (int i = 0; i < sk_ACCESS_DESCRIPTION_num(aia); i++) {
        ACCESS_DESCRIPTION *ad = sk_ACCESS_DESCRIPTION_value(aia, i);
        if (method == NID_undef || OBJ_obj2nid(ad->method) == method) push_uri(r, ad->location);
    }
    AUTHORITY_INFO_ACCESS_free(aia);
    return r;
}

STACK_OF(OPENSSL_STRING) *gpki_cdp_uris(X509 *x)
{
    STACK_OF(OPENSSL_STRING) *r = sk_OPENSSL_STRING_new_null();
    STACK_OF(DIST_POINT) *cdp = X509_get_ext_d2i(x, NID_crl_distribution_points, NULL, NULL);
    for (int i = 0; i < sk_DIST_POINT_num(cdp); i++) {
        DIST_POINT *dp = sk_DIST_POINT_value(cdp, i);
        if (!dp->distpoint || dp->distpoint->type != 0) continue;
        for (int j = 0; j < sk_GENERAL_NAME_num(dp->distpoint->name.fullname); j++)
            push_uri(r, sk_GENERAL_NAME_value(dp->distpoint->name.fullname, j));
    }
    sk_DIST_POINT_pop_free(cdp, DIST_POINT_free);
    return r;
}

int gpki_ctl_lists(const gpki_ctl *ctl, X509 *x)
{
    unsigned char md[32];
    unsigned int n;
    if (!X509_digest(x, EVP_sha256(), md, &n)) return 0;
    for (int i = 0; i < sk_ASN1_TYPE_num(ctl->hashes); i++) {
        ASN1_TYPE *t = sk_ASN1_TYPE_value(ctl->hashes, i);
        if (t->type == V_ASN1_OCTET_STRING && ASN1_STRING_length(t->value.octet_string) == 32
            && !memcmp(ASN1_STRING_get0_data(t->value.octet_string), md, 32))
            return 1;
    }
    return 0;
}

const EVP_CIPHER *gpki_cipher(int id, int mode)
{
    static const char *names[] = { "SEED", "ARIA-128", "AES-128", "AES-256", "DES-EDE3" };
    static const char *modes[] = { "CBC", "ECB", "CFB", "OFB" };
    static EVP_CIPHER *cache[5][4];
    char name[32];
    if (id < 0 || id > 4 || mode < 0 || mode > 3) return NULL;
    if (!cache[id][mode]) {
        snprintf(name, sizeof name, "%s-%s", names[id], modes[mode]);
        cache[id][mode] = EVP_CIPHER_fetch(NULL, name, NULL);
    }
    return cache[id][mode];
}

int gpki_cms_signed_by(CMS_ContentInfo *cms, X509 *x)
{
    STACK_OF(X509) *certs = sk_X509_new_null();
    STACK_OF(CMS_SignerInfo) *si = CMS_get0_SignerInfos(cms);
    for (int i = 0; i < sk_CMS_SignerInfo_num(si); i++)    /* forget the signer an earlier call found */
        CMS_SignerInfo_set1_signer_cert(sk_CMS_SignerInfo_value(si, i), NULL);
    sk_X509_push(certs, x);
    int ok = CMS_verify(cms, certs, NULL, NULL, NULL, CMS_NOINTERN | CMS_NO_SIGNER_CERT_VERIFY | CMS_BINARY) == 1;
    sk_X509_free(certs);
    ERR_clear_error();
    return ok;
}

jbyteArray gpki_file_bytes(JNIEnv *env, jstring path)
{
    long n;
    unsigned char *p = gpki_slurp(env, path, &n);
    jbyteArray r = p ? gpki_bytes(env, p, n) : NULL;
    free(p);
    return r;
}

jbyteArray gpki_sign(JNIEnv *env, EVP_PKEY *k, X509 *x, const unsigned char *p, long n, time_t when)
{
    int flags = CMS_BINARY | CMS_PARTIAL | CMS_NOSMIMECAP;
    BIO *in = BIO_new_mem_buf(p, n);
    CMS_ContentInfo *cms = CMS_sign(NULL, NULL, NULL, NULL, flags);
    CMS_SignerInfo *si = cms ? CMS_add1_signer(cms, x, k, EVP_sha256(), flags) : NULL;
    ASN1_TIME *t = ASN1_TIME_set(NULL, when ? when : time(NULL));
    jbyteArray r = NULL;
    if (si && CMS_signed_add1_attr_by_NID(si, NID_pkcs9_signingTime, t->type, t, -1)
        && CMS_final(cms, in, NULL, flags))
        r = gpki_der(env, cms, ASN1_ITEM_rptr(CMS_ContentInfo));
    if (!r) gpki_throw(env, "sign", "the key and certificate can't sign");
    ASN1_TIME_free(t);
    CMS_ContentInfo_free(cms);
    BIO_free(in);
    return r;
}

CMS_ContentInfo *gpki_signed(JNIEnv *env, const unsigned char *p, long n)
{
    CMS_ContentInfo *cms = gpki_der_cms(p, n);
    if (cms && OBJ_obj2nid(CMS_get0_type(cms)) == NID_pkcs7_signed) return cms;
    CMS_ContentInfo_free(cms);
    gpki_throw(env, "signature", "not CMS SignedData");
    return NULL;
}

int gpki_signed_ok(CMS_ContentInfo *cms)
{
    int ok = CMS_verify(cms, NULL, NULL, NULL, NULL, CMS_NO_SIGNER_CERT_VERIFY | CMS_BINARY) == 1;
    ERR_clear_error();
    return ok;
}

X509 *gpki_signer(CMS_ContentInfo *cms)
{
    STACK_OF(X509) *certs = CMS_get1_certs(cms);
    STACK_OF(CMS_SignerInfo) *sis = CMS_get0_SignerInfos(cms);
    X509 *r = NULL;
    for (int i = 0; !r && sk_CMS_SignerInfo_num(sis) > 0 && i < sk_X509_num(certs); i++)
        if (!CMS_SignerInfo_cert_cmp(sk_CMS_SignerInfo_value(sis, 0), sk_X509_value(certs, i)))
            r = X509_dup(sk_X509_value(certs, i));
    sk_X509_pop_free(certs, X509_free);
    return r;
}

ASN1_OCTET_STRING *gpki_content(CMS_ContentInfo *cms)
{
    ASN1_OCTET_STRING **pos = CMS_get0_content(cms);
    return pos ? *pos : NULL;
}

void gpki_load_file(JNIEnv *env, jbyteArray h, jstring path, gpki_loader load)
{
    long n;
    unsigned char *p = gpki_slurp(env, path, &n);
    if (p) load(env, h, p, n);
    free(p);
}

void gpki_load_mem(JNIEnv *env, jbyteArray h, jbyteArray buf, jint len, gpki_loader load)
{
    int n;
    unsigned char *p = gpki_copy(env, buf, &n);
    load(env, h, p, len < n ? len : n);
    free(p);
}

jbyteArray gpki_der(JNIEnv *env, const void *obj, const ASN1_ITEM *it)
{
    unsigned char *der = NULL;
    int n = obj ? ASN1_item_i2d((const ASN1_VALUE *)obj, &der, it) : -1;
    jbyteArray r = n > 0 ? gpki_bytes(env, der, n) : NULL;
    OPENSSL_free(der);
    return r;
}
