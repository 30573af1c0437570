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
    long n;
    unsigned char *p = h ? gpki_slurp(env, path, &n) : NULL;
    int result = -1;
    if (p) gpki_ctl_load(env, h, p, n);
    gpki_ctl *c = p && !(*env)->ExceptionCheck(env) ? gpki_ptr(env, h) : NULL;
    if (c) {
        result = gpki_cms_signed_by(c->cms, r) ? 0 : 1;
        for (int i = 0; !result && i < sk_X509_num(sk); i++)
            if (!gpki_ctl_lists(c, sk_X509_value(sk, i))) result = 1;
        CMS_ContentInfo_free(c->cms);
        sk_ASN1_TYPE_pop_free(c->hashes, ASN1_TYPE_free);
    }
    if (h) free(gpki_ptr(env, h));
    free(p);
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
