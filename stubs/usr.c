/*
 * Stand-in for libgpkijni_usr-2.2 (the user module): key info in a storage stand-in (a
 * directory holding each identifier's key and certificate as a PKCS#12 file under its
 * password), date checks, path checks, trust lists, on OpenSSL 3. Not the real library.
 */
#define _GNU_SOURCE
#include <stdio.h>
#include <string.h>
#include <dirent.h>
#include <sys/stat.h>
#include <unistd.h>
#include "gpki.h"
#include "com_briberex_sdk_usr_GpkiUSR.h"
#include "com_briberex_sdk_usr_GpkiUSRSTORAGE.h"
#include "com_briberex_sdk_usr_GpkiPKIINFO.h"
#define USR(ret, name) J(ret, usr_GpkiUSR__1GPKI_1USR_1##name)

J(jbyteArray, usr_GpkiUSRSTORAGE__1GPKI_1USR_1LoadStorage)(JNIEnv *env, jobject o, jstring path)
{
    char *dir = gpki_str(env, path);
    struct stat st;
    if (!dir || (mkdir(dir, 0700) && (stat(dir, &st) || !S_ISDIR(st.st_mode)))) {
        FAIL("the storage is no directory");
        free(dir);
        return NULL;
    }
    jbyteArray h = gpki_new(env, sizeof(gpki_storage));
    ((gpki_storage *)gpki_ptr(env, h))->dir = dir;
    return h;
}

J(void, usr_GpkiUSRSTORAGE__1GPKI_1USR_1UnloadStorage)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_storage *s = gpki_ptr(env, h);
    if (!s) return;
    free(s->dir);
    s->dir = NULL;
}

/* The identifier's file in the storage; NULL (thrown) */
static char *stored(JNIEnv *env, jbyteArray stor, jstring id)
{
    gpki_storage *s = gpki_ptr(env, stor);
    char *i = gpki_str(env, id), *path = NULL;
    if (s && !s->dir) FAIL("the storage is unloaded");
    else if (s && (!i || strchr(i, '/'))) FAIL("not an identifier");
    else if (s && asprintf(&path, "%s/%s.p12", s->dir, i) < 0) path = NULL;
    free(i);
    return path;
}

/* The key and certificate in the identifier's file under the password; 0 (thrown) on failure */
static int read_p12(JNIEnv *env, jbyteArray stor, jstring id, jstring pw, EVP_PKEY **k, X509 **x)
{
    char *path = stored(env, stor, id), *p = gpki_str(env, pw);
    unsigned char *buf = NULL;
    long n;
    PKCS12 *p12 = NULL;
    int ok = 0;
    if (path && gpki_read_file(path, &buf, &n)) {
        const unsigned char *q = buf;
        p12 = d2i_PKCS12(NULL, &q, n);
        ok = p12 && PKCS12_parse(p12, p ? p : "", k, x, NULL) && *k && *x;
        if (!ok) FAIL("wrong password, or no key info");
    } else if (path) {
        FAIL("no key info under that identifier");
    }
    PKCS12_free(p12);
    free(buf);
    free(path);
    free(p);
    return ok;
}

J(jbyteArray, usr_GpkiPKIINFO__1GPKI_1PKIINFO_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_pkiinfo));
}

static void info_set(gpki_pkiinfo *i, EVP_PKEY *k, X509 *x)
{
    EVP_PKEY_free(i->pkey);
    X509_free(i->x);
    i->pkey = k;
    i->x = x;
}

J(void, usr_GpkiPKIINFO__1GPKI_1PKIINFO_1Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_pkiinfo *i = gpki_ptr(env, h);
    if (i) info_set(i, NULL, NULL);
}

J(void, usr_GpkiPKIINFO__1GPKI_1PKIINFO_1Set)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray priv, jbyteArray cert)
{
    gpki_pkiinfo *i = gpki_ptr(env, h);
    EVP_PKEY *k = i ? gpki_pkey(env, priv) : NULL;
    X509 *x = k ? gpki_x509(env, cert) : NULL;
    if (!x) return;
    EVP_PKEY_up_ref(k);
    info_set(i, k, X509_dup(x));
}

J(void, usr_GpkiPKIINFO__1GPKI_1USR_1ReadPKIInfo)(JNIEnv *env, jobject o, jbyteArray h, jstring id, jstring pw, jbyteArray stor)
{
    gpki_pkiinfo *i = gpki_ptr(env, h);
    EVP_PKEY *k = NULL;
    X509 *x = NULL;
    if (i && read_p12(env, stor, id, pw, &k, &x)) info_set(i, k, x);
}

J(void, usr_GpkiPKIINFO__1GPKI_1USR_1WritePKIInfo)(JNIEnv *env, jobject o, jbyteArray h, jstring id, jstring pw, jbyteArray stor)
{
    gpki_pkiinfo *i = gpki_ptr(env, h);
    char *path = i ? stored(env, stor, id) : NULL, *p = gpki_str(env, pw);
    unsigned char *der = NULL;
    if (path && !i->x) FAIL("the key info is empty");
    else if (path) {
        PKCS12 *p12 = PKCS12_create(p ? p : "", NULL, i->pkey, i->x, NULL, 0, 0, 0, 0, 0);
        int n = p12 ? i2d_PKCS12(p12, &der) : -1;
        if (n <= 0 || !gpki_write_file(path, der, n)) FAIL("can't write the key info");
        PKCS12_free(p12);
    }
    OPENSSL_free(der);
    free(path);
    free(p);
}

USR(void, DeletePKIInfo)(JNIEnv *env, jobject o, jstring id, jstring pw, jbyteArray stor)
{
    EVP_PKEY *k = NULL;
    X509 *x = NULL;
    char *path = read_p12(env, stor, id, pw, &k, &x) ? stored(env, stor, id) : NULL;
    if (path && unlink(path)) FAIL("can't remove the key info");
    EVP_PKEY_free(k);
    X509_free(x);
    free(path);
}

/* 0 valid with over 100 days left, 1 valid with 100 or fewer, 2 not yet valid, 3 expired; days left */
static int date100(X509 *x, int *days)
{
    int secs;
    time_t now = time(NULL);
    if (X509_cmp_time(X509_get0_notBefore(x), &now) > 0) return 2;
    if (X509_cmp_time(X509_get0_notAfter(x), &now) < 0) return 3;
    ASN1_TIME_diff(days, &secs, NULL, X509_get0_notAfter(x));
    return *days > 100 ? 0 : 1;
}

USR(jint, CheckDate100)(JNIEnv *env, jobject o, jbyteArray cert)
{
    X509 *x = gpki_x509(env, cert);
    int days;
    return x ? date100(x, &days) : -1;
}

USR(jbyteArray, CheckDateMessage)(JNIEnv *env, jobject o, jbyteArray cert)
{
    X509 *x = gpki_x509(env, cert);
    int days = 0, r = x ? date100(x, &days) : 0;
    char s[160];
    if (r == 0) return NULL;
    if (r == 1) snprintf(s, sizeof s, "The certificate expires in %d days.", days);
    else snprintf(s, sizeof s, r == 2 ? "The certificate is not valid yet." : "The certificate has expired.");
    return gpki_text(env, s);
}

USR(jint, CertificateVerify)(JNIEnv *env, jobject o, jbyteArray paths, jbyteArray cert, jbyteArray ca, jbyteArray trusted,
                             jbyteArray ctl, jbyteArray policy, jlong when, jint flags)
{
    gpki_paths *p = gpki_ptr(env, paths);
    X509 *x = gpki_x509(env, cert);
    STACK_OF(X509) *u = gpki_sk(env, ca), *t = gpki_sk(env, trusted), *chain = NULL;
    gpki_policy *pol = gpki_ptr(env, policy);
    gpki_ctl *c = ctl ? gpki_ptr(env, ctl) : NULL;
    if ((*env)->ExceptionCheck(env)) return -1;
    int r = gpki_verify_path(x, t, u, pol->oids, NULL, gpki_when(when), flags, &chain);
    if (!r && c && c->cms && !gpki_ctl_lists(c, sk_X509_value(chain, sk_X509_num(chain) - 1)))
        r = X509_V_ERR_CERT_UNTRUSTED;
    if (!r) gpki_paths_add(p, chain);
    else sk_X509_pop_free(chain, X509_free);
    return r;
}

/* 0 when the CTL file verifies with the root and lists every certificate of the path, else 1 */
USR(jint, CTLCheckPath)(JNIEnv *env, jobject o, jstring path, jbyteArray root, jbyteArray certs)
{
    X509 *r = gpki_x509(env, root);
    STACK_OF(X509) *sk = r ? gpki_sk(env, certs) : NULL;
    jbyteArray h = sk ? gpki_new(env, sizeof(gpki_ctl)) : NULL;
    gpki_ctl *c = h ? gpki_ptr(env, h) : NULL;
    int result = -1;
    if (c) gpki_load_file(env, h, path, gpki_ctl_load);
    if (c && c->cms) {
        result = gpki_cms_signed_by(c->cms, r) ? 0 : 1;
        for (int i = 0; !result && i < sk_X509_num(sk); i++)
            if (!gpki_ctl_lists(c, sk_X509_value(sk, i))) result = 1;
    }
    if (c) gpki_ctl_free(c), free(c);
    return result;
}

/* The self-signed root above the certificate, among the certificates in the directory */
USR(void, GetTopCert)(JNIEnv *env, jobject o, jbyteArray top, jbyteArray cert, jstring dir)
{
    gpki_cert *t = gpki_ptr(env, top);
    X509 *x = t ? gpki_x509(env, cert) : NULL, *cur = x;
    char *d = gpki_str(env, dir), path[4096];
    DIR *dp = x && d ? opendir(d) : NULL;
    STACK_OF(X509) *pool = sk_X509_new_null();
    struct dirent *de;
    if (x && !dp) FAIL("can't read the directory");
    while (dp && (de = readdir(dp))) {
        snprintf(path, sizeof path, "%s/%s", d, de->d_name);
        X509 *c = de->d_name[0] != '.' ? gpki_file_x509(path) : NULL;
        if (c) sk_X509_push(pool, c);
    }
    for (int hops = 0; cur && hops < 16 && X509_check_issued(cur, cur) != X509_V_OK; hops++) {
        X509 *next = NULL;
        for (int i = 0; !next && i < sk_X509_num(pool); i++)
            if (X509_check_issued(sk_X509_value(pool, i), cur) == X509_V_OK) next = sk_X509_value(pool, i);
        cur = next;
    }
    if (cur && cur != x) gpki_set_x509(t, X509_dup(cur));
    else if (dp) FAIL("no root above the certificate in the directory");
    if (dp) closedir(dp);
    sk_X509_pop_free(pool, X509_free);
    free(d);
}

/* ---- network part: path building, revocation by OCSP or CRL, the certificate verifier ---- */
#include "com_briberex_sdk_usr_GpkiLDAPFINDERLIST.h"
#include "com_briberex_sdk_usr_GpkiCERTVERIFIER.h"
#include <strings.h>
#include <openssl/http.h>
#include <lber.h>
#define CA_ATTR "cACertificate;binary"
#define CRL_ATTR "certificateRevocationList;binary"

J(jbyteArray, usr_GpkiLDAPFINDERLIST__1GPKI_1LDAPFINDERLIST_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_finders));
}

J(void, usr_GpkiLDAPFINDERLIST__1GPKI_1LDAPFINDERLIST_1Add)(JNIEnv *env, jobject o, jbyteArray h, jstring ip, jint port,
                                                          jstring c_ou, jstring cert_attr, jstring crl_attr, jstring base)
{
    gpki_finders *l = gpki_ptr(env, h);
    if (!l) return;
    l->e = realloc(l->e, (l->n + 1) * sizeof *l->e);
    gpki_finder f = { gpki_str(env, ip), gpki_str(env, c_ou), gpki_str(env, cert_attr), gpki_str(env, crl_attr), gpki_str(env, base), port };
    l->e[l->n++] = f;
}

J(void, usr_GpkiLDAPFINDERLIST__1GPKI_1LDAPFINDERLIST_1Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_finders *l = gpki_ptr(env, h);
    for (int i = 0; l && i < l->n; i++) {
        gpki_finder *f = &l->e[i];
        free(f->ip), free(f->c_ou), free(f->cert_attr), free(f->crl_attr), free(f->base);
    }
    if (l) free(l->e), l->e = NULL, l->n = 0;
}

/* The first value of a directory read that parses (crl 1: as a CRL, 0: as a certificate issuing x);
 * a failed read is passed over */
static void *first_of(JNIEnv *env, struct berval **v, int crl, X509 *x)
{
    void *r = NULL;
    for (int i = 0; !r && v && v[i]; i++) {
        r = crl ? (void *)gpki_der_crl((unsigned char *)v[i]->bv_val, v[i]->bv_len)
                : (void *)gpki_der_x509((unsigned char *)v[i]->bv_val, v[i]->bv_len);
        if (r && !crl && X509_check_issued(r, x) != X509_V_OK) X509_free(r), r = NULL;
    }
    gpki_ldap_free(v);
    (*env)->ExceptionClear(env);
    return r;
}

/* x's issuer: from the pool, the cache, the AIA caIssuers ldap:// URLs, or the directories */
static X509 *fetch_issuer(JNIEnv *env, X509 *x, STACK_OF(X509) *pool, gpki_finders *dirs, const char *cache)
{
    X509 *r = NULL;
    char file[4096] = "", *dn = gpki_name(X509_get_issuer_name(x));
    for (int i = 0; !r && i < sk_X509_num(pool); i++)
        if (X509_check_issued(sk_X509_value(pool, i), x) == X509_V_OK) r = X509_dup(sk_X509_value(pool, i));
    if (cache) snprintf(file, sizeof file, "%s/%08lx.der", cache, X509_NAME_hash_ex(X509_get_issuer_name(x), NULL, NULL, NULL));
    if (!r && cache && (r = gpki_file_x509(file)) && X509_check_issued(r, x) != X509_V_OK) X509_free(r), r = NULL;
    STACK_OF(OPENSSL_STRING) *uris = gpki_aia_uris(x, NID_ad_ca_issuers);
    for (int i = 0; !r && i < sk_OPENSSL_STRING_num(uris); i++)
        if (!strncmp(sk_OPENSSL_STRING_value(uris, i), "ldap://", 7))
            r = first_of(env, gpki_ldap_url(env, sk_OPENSSL_STRING_value(uris, i), NULL), 0, x);
    for (int i = 0; !r && dirs && i < dirs->n; i++)
        r = first_of(env, gpki_ldap_read(env, dirs->e[i].ip, dirs->e[i].port, dn, dirs->e[i].cert_attr), 0, x);
    if (r && cache) {
        unsigned char *der = NULL;
        int n = i2d_X509(r, &der);
        gpki_write_file(file, der, n);
        OPENSSL_free(der);
    }
    X509_email_free(uris);
    free(dn);
    return r;
}

/* The issuers above x, up to the one that root issued, at most max of them; NULL (thrown) when one is missing */
static STACK_OF(X509) *build_path(JNIEnv *env, X509 *x, X509 *root, STACK_OF(X509) *pool, gpki_finders *dirs, int max, const char *cache)
{
    STACK_OF(X509) *path = sk_X509_new_null();
    for (X509 *cur = x; sk_X509_num(path) < max && X509_check_issued(cur, cur) != X509_V_OK
                        && !(root && X509_check_issued(root, cur) == X509_V_OK);) {
        if (!(cur = fetch_issuer(env, cur, pool, dirs, cache))) {
            gpki_throw(env, "path", "an issuer's certificate can't be found");
            sk_X509_pop_free(path, X509_free);
            return NULL;
        }
        sk_X509_push(path, cur);
    }
    return path;
}

/* x's status at the OCSP responder (url, or else ip, port and path), the request signed when sc and sk
 * are given, the response checked against the path: 0 good, 23 revoked, -1 (thrown) otherwise */
static int ocsp_check(JNIEnv *env, X509 *x, X509 *issuer, STACK_OF(X509) *path, const char *url, const char *ip, int port,
                      const char *upath, X509 *sc, EVP_PKEY *sk)
{
    char *host = NULL, *p = NULL;
    int ssl, pn = port, status = -1, r = -1;
    if (url && !OSSL_HTTP_parse_url(url, &ssl, NULL, &host, NULL, &pn, &p, NULL, NULL)) {
        gpki_throw(env, "OCSP", "not an http:// URL");
        return -1;
    }
    OCSP_REQUEST *req = OCSP_REQUEST_new();
    OCSP_CERTID *id = OCSP_cert_to_id(NULL, x, issuer);
    OCSP_request_add0_id(req, OCSP_CERTID_dup(id));
    OCSP_request_add1_nonce(req, NULL, -1);
    if (sc && sk) OCSP_request_sign(req, sc, sk, EVP_sha256(), NULL, 0);
    OCSP_RESPONSE *resp = gpki_ocsp_send(env, req, url ? host : ip, pn, url ? p : upath);
    OCSP_BASICRESP *b = resp ? OCSP_response_get1_basic(resp) : NULL;
    X509_STORE *store = X509_STORE_new();
    X509_STORE_add_cert(store, issuer);
    X509_STORE_set_flags(store, X509_V_FLAG_PARTIAL_CHAIN);
    if (resp && (!b || OCSP_basic_verify(b, path, store, 0) != 1 || OCSP_check_nonce(req, b) != 1))
        gpki_throw(env, "OCSP", "the response does not verify");
    else if (b && (!OCSP_resp_find_status(b, id, &status, NULL, NULL, NULL, NULL) || status == V_OCSP_CERTSTATUS_UNKNOWN))
        gpki_throw(env, "OCSP", "the responder does not know the certificate");
    else if (b)
        r = status == V_OCSP_CERTSTATUS_REVOKED ? X509_V_ERR_CERT_REVOKED : 0;
    X509_STORE_free(store);
    OCSP_BASICRESP_free(b);
    OCSP_RESPONSE_free(resp);
    OCSP_CERTID_free(id);
    OCSP_REQUEST_free(req);
    OPENSSL_free(host);
    OPENSSL_free(p);
    return r;
}

/* x's status in its issuer's CRL, from the CDP's ldap:// URL, the directories or else the cache
 * (kept there when given): 0, 23 revoked, -1 (thrown) */
static int crl_check(JNIEnv *env, X509 *x, X509 *issuer, gpki_finders *dirs, const char *cache)
{
    X509_CRL *crl = NULL;
    X509_REVOKED *rev;
    unsigned char *der = NULL;
    long n;
    char file[4096] = "", *dn = gpki_name(X509_get_issuer_name(x));
    if (cache) snprintf(file, sizeof file, "%s/%08lx.crl", cache, X509_NAME_hash_ex(X509_get_issuer_name(x), NULL, NULL, NULL));
    STACK_OF(OPENSSL_STRING) *uris = gpki_cdp_uris(x);
    for (int i = 0; !crl && i < sk_OPENSSL_STRING_num(uris); i++)
        if (!strncmp(sk_OPENSSL_STRING_value(uris, i), "ldap://", 7))
            crl = first_of(env, gpki_ldap_url(env, sk_OPENSSL_STRING_value(uris, i), NULL), 1, NULL);
    for (int i = 0; !crl && dirs && i < dirs->n; i++)
        crl = first_of(env, gpki_ldap_read(env, dirs->e[i].ip, dirs->e[i].port, dn, dirs->e[i].crl_attr), 1, NULL);
    if (!crl && cache && gpki_read_file(file, &der, &n)) crl = gpki_der_crl(der, n), free(der), der = NULL;
    int r = -1;
    if (!crl || X509_CRL_verify(crl, X509_get0_pubkey(issuer)) != 1) gpki_throw(env, "CRL", "no CRL of the issuer's can be had");
    else r = X509_CRL_get0_by_cert(crl, &rev, x) == 1 ? X509_V_ERR_CERT_REVOKED : 0;
    if (r >= 0 && cache) {
        n = i2d_X509_CRL(crl, &der);
        gpki_write_file(file, der, n);
        OPENSSL_free(der);
    }
    X509_CRL_free(crl);
    X509_email_free(uris);
    free(dn);
    return r;
}

/* Revocation by OCSP (at url, or the AIA's), else, when fallback, by CRL */
static int by_ocsp(JNIEnv *env, X509 *x, X509 *issuer, STACK_OF(X509) *path, const char *url, X509 *sc, EVP_PKEY *sk,
                   gpki_finders *dirs, int fallback, const char *cache)
{
    STACK_OF(OPENSSL_STRING) *uris = gpki_aia_uris(x, NID_ad_OCSP);
    if (!url) url = sk_OPENSSL_STRING_value(uris, 0);
    int r = url ? ocsp_check(env, x, issuer, path, url, NULL, 0, NULL, sc, sk) : gpki_throw(env, "OCSP", "no OCSP URL") - 1;
    X509_email_free(uris);
    if (r < 0 && fallback) {
        (*env)->ExceptionClear(env);
        r = crl_check(env, x, issuer, dirs, cache);
    }
    return r;
}

/* The path from x up to root, issuers fetched as fetch_issuer does, then x's revocation as criteria says */
static jint verify_at_once(JNIEnv *env, X509 *x, X509 *root, gpki_finders *dirs, const char *criteria, const char *ocsp_url,
                           X509 *sc, EVP_PKEY *sk, jlong when, const char *cache, int fallback)
{
    STACK_OF(X509) *path = x && root ? build_path(env, x, root, NULL, dirs, 8, cache) : NULL, *t = sk_X509_new_null();
    if (!path) return -1;
    sk_X509_push(t, root);
    int r = gpki_verify_path(x, t, path, NULL, NULL, gpki_when(when), 0, NULL);
    X509 *issuer = sk_X509_num(path) ? sk_X509_value(path, 0) : root;
    sk_X509_push(path, X509_dup(root));
    if (!r && criteria && !strcasecmp(criteria, "OCSP")) r = by_ocsp(env, x, issuer, path, ocsp_url, sc, sk, dirs, fallback, cache);
    else if (!r && criteria && !strcasecmp(criteria, "CRL")) r = crl_check(env, x, issuer, dirs, cache);
    sk_X509_pop_free(path, X509_free);
    sk_X509_free(t);
    return r;
}

static jint simple(JNIEnv *env, jbyteArray cert, jbyteArray root, jbyteArray pc, jbyteArray pk, jlong when, jstring criteria, int only_ocsp)
{
    X509 *x = gpki_x509(env, cert), *r = x ? gpki_x509(env, root) : NULL, *sc = r && pc ? gpki_x509(env, pc) : NULL;
    EVP_PKEY *sk = sc && pk ? gpki_pkey(env, pk) : NULL;
    char *c = only_ocsp ? strdup("OCSP") : gpki_str(env, criteria);
    jint result = (*env)->ExceptionCheck(env) ? -1 : verify_at_once(env, x, r, NULL, c, NULL, sc, sk, when, NULL, 0);
    free(c);
    return result;
}

USR(jint, SimpleVerifyCertificate)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray root, jbyteArray pc, jbyteArray pk, jstring criteria)
{
    return simple(env, cert, root, pc, pk, 0, criteria, 0);
}

USR(jint, SimpleVerifyCertificateTime)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray root, jbyteArray pc, jbyteArray pk,
                                       jlong when, jstring criteria)
{
    return simple(env, cert, root, pc, pk, when, criteria, 0);
}

USR(jint, SimpleVerifyCertificate_1OnlyOcsp)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray root, jbyteArray pc, jbyteArray pk, jstring criteria)
{
    return simple(env, cert, root, pc, pk, 0, criteria, 1);
}

USR(jint, SimplePathValidateCertificate)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray root, jstring criteria)
{
    return simple(env, cert, root, NULL, NULL, 0, criteria, 0);
}

USR(void, GetCertificatesOnPath)(JNIEnv *env, jobject o, jbyteArray out, jbyteArray cert, jbyteArray dirs, jstring trust_file, jint max)
{
    STACK_OF(X509) *list = gpki_sk(env, out), *pool = sk_X509_new_null();
    X509 *x = list ? gpki_x509(env, cert) : NULL;
    gpki_finders *l = x ? gpki_ptr(env, dirs) : NULL;
    char *f = gpki_str(env, trust_file);
    BIO *b = f ? BIO_new_file(f, "r") : NULL;
    STACK_OF(X509_INFO) *infos = b ? PEM_X509_INFO_read_bio(b, NULL, NULL, NULL) : NULL;
    for (int i = 0; i < sk_X509_INFO_num(infos); i++)
        if (sk_X509_INFO_value(infos, i)->x509) sk_X509_push(pool, sk_X509_INFO_value(infos, i)->x509);
    STACK_OF(X509) *path = l ? build_path(env, x, NULL, pool, l, max, NULL) : NULL;
    while (sk_X509_num(path) > 0) sk_X509_push(list, sk_X509_shift(path));
    sk_X509_free(path);
    sk_X509_free(pool);
    sk_X509_INFO_pop_free(infos, X509_INFO_free);
    BIO_free(b);
    free(f);
}

/* By OCSP through the context, the request signed with sc and sk, else by CRL from the directories */
static int revocation(JNIEnv *env, X509 *x, X509 *issuer, STACK_OF(X509) *path, gpki_va *va, X509 *sc, EVP_PKEY *sk, gpki_finders *dirs)
{
    int r = va->ip ? ocsp_check(env, x, issuer, path, NULL, va->ip, va->port, va->url, sc, sk) : -1;
    if (r >= 0) return r;
    (*env)->ExceptionClear(env);
    return crl_check(env, x, issuer, dirs, NULL);
}

USR(jint, FullPathCheck)(JNIEnv *env, jobject o, jbyteArray chains, jbyteArray install, jbyteArray trusted, jbyteArray pc,
                         jbyteArray pk, jbyteArray vac, jbyteArray dirs, jlong when, jint flags)
{
    STACK_OF(X509) *all = gpki_sk(env, chains), *ca = gpki_sk(env, install), *t = gpki_sk(env, trusted), *path = NULL;
    X509 *sc = gpki_x509(env, pc);
    EVP_PKEY *sk = gpki_pkey(env, pk);
    gpki_va *va = gpki_ptr(env, vac);
    gpki_finders *l = gpki_ptr(env, dirs);
    if ((*env)->ExceptionCheck(env)) return -1;
    if (!sk_X509_num(all)) { FAIL("no certificate to check"); return -1; }
    STACK_OF(X509) *u = X509_chain_up_ref(ca);
    for (int i = 1; i < sk_X509_num(all); i++) X509_add_cert(u, sk_X509_value(all, i), X509_ADD_FLAG_UP_REF);
    int r = gpki_verify_path(sk_X509_value(all, 0), t, u, NULL, NULL, gpki_when(when), flags, &path);
    for (int i = 0; !r && i < sk_X509_num(path) - 1; i++)
        r = revocation(env, sk_X509_value(path, i), sk_X509_value(path, i + 1), path, va, sc, sk, l);
    sk_X509_pop_free(path, X509_free);
    sk_X509_pop_free(u, X509_free);
    return r;
}

USR(jint, CheckRevocation)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray issuer, jbyteArray chains, jbyteArray trusted,
                           jbyteArray pc, jbyteArray pk, jbyteArray vac, jbyteArray dirs, jlong when, jint flags)
{
    X509 *x = gpki_x509(env, cert), *is = gpki_x509(env, issuer), *sc = gpki_x509(env, pc);
    STACK_OF(X509) *path = X509_chain_up_ref(gpki_sk(env, chains));
    EVP_PKEY *sk = gpki_pkey(env, pk);
    gpki_va *va = gpki_ptr(env, vac);
    gpki_finders *l = gpki_ptr(env, dirs);
    int r = -1;
    if (!(*env)->ExceptionCheck(env)) {
        X509_add_cert(path, is, X509_ADD_FLAG_UP_REF);
        r = revocation(env, x, is, path, va, sc, sk, l);
    }
    if (r >= 0)
        (*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "nRevoked", "I"), r == X509_V_ERR_CERT_REVOKED);
    sk_X509_pop_free(path, X509_free);
    return r;
}

/* The config is a key=value file: ocsp_url=http://host:port/path and ldap=host:port */
J(jbyteArray, usr_GpkiCERTVERIFIER__1GPKI_1CERTVERIFIER_1Open)(JNIEnv *env, jobject o, jbyteArray root, jstring config, jstring cache)
{
    X509 *r = gpki_x509(env, root);
    char *f = gpki_str(env, config), line[1024];
    FILE *fp = r && f ? fopen(f, "r") : NULL;
    free(f);
    if (r && !fp) { FAIL("can't read the config file"); return NULL; }
    if (!fp) return NULL;
    jbyteArray h = gpki_new(env, sizeof(gpki_verifier));
    gpki_verifier *v = gpki_ptr(env, h);
    while (fgets(line, sizeof line, fp)) {
        char *eq = strchr(line, '=');
        if (!eq || line[0] == '#') continue;
        *eq++ = 0;
        eq[strcspn(eq, "\r\n")] = 0;
        if (!strcmp(line, "ocsp_url")) v->ocsp = strdup(eq);
        if (!strcmp(line, "ldap")) v->ldap = strdup(eq);
    }
    fclose(fp);
    v->root = X509_dup(r);
    v->cache = gpki_str(env, cache);
    mkdir(v->cache, 0700);
    return h;
}

J(void, usr_GpkiCERTVERIFIER__1GPKI_1CERTVERIFIER_1Close)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_verifier *v = gpki_ptr(env, h);
    if (!v) return;
    X509_free(v->root);
    free(v->ocsp), free(v->ldap), free(v->cache);
    memset(v, 0, sizeof *v);
}

static jint at_once(JNIEnv *env, jbyteArray cert, jbyteArray h, jbyteArray vc, jbyteArray vk, int fallback)
{
    gpki_verifier *v = gpki_ptr(env, h);
    X509 *x = gpki_x509(env, cert), *sc = gpki_x509(env, vc);
    EVP_PKEY *sk = gpki_pkey(env, vk);
    if ((*env)->ExceptionCheck(env)) return -1;
    if (!v->root) { FAIL("the verifier is closed"); return -1; }
    char ip[256] = "";
    int port = 389;
    if (v->ldap) sscanf(v->ldap, "%255[^:]:%d", ip, &port);
    gpki_finder f = { ip, NULL, CA_ATTR, CRL_ATTR, NULL, port };
    gpki_finders dirs = { v->ldap ? 1 : 0, &f };
    return verify_at_once(env, x, v->root, &dirs, "OCSP", v->ocsp, sc, sk, 0, v->cache, fallback);
}

J(jint, usr_GpkiCERTVERIFIER__1GPKI_1CERTVERIFIER_1VerifyCertAtOnce)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray h, jbyteArray vc, jbyteArray vk)
{
    return at_once(env, cert, h, vc, vk, 1);
}

J(jint, usr_GpkiCERTVERIFIER__1GPKI_1CERTVERIFIER_1VerifyCertAtOnce_1OnlyOcsp)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray h, jbyteArray vc, jbyteArray vk)
{
    return at_once(env, cert, h, vc, vk, 0);
}
