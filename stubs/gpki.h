/*
 * Stand-in for the native gpkijni_*-2.2 libraries, which can't be had: shared types and helpers.
 * This is not the real library; the work is handed to OpenSSL 3 and, for the directory, to
 * OpenLDAP's client. Conventions: ../shared/native-standin.md and the README.
 */
#ifndef GPKI_H
#define GPKI_H

#include <jni.h>
#include <time.h>
#include <openssl/evp.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>
#include <openssl/pem.h>
#include <openssl/err.h>
#include <openssl/cms.h>
#include <openssl/pkcs7.h>
#include <openssl/pkcs12.h>
#include <openssl/ocsp.h>
#include <openssl/rand.h>

/* The full JNI name of a native: J(ret, bs_GpkiBASE64__1GPKI_1BASE64_1Encode). */
#define J(ret, name) JNIEXPORT ret JNICALL Java_com_briberex_sdk_##name

/* What a handle (a byte[] of one pointer) points to, one struct a kind. */
typedef struct { EVP_MD_CTX *ctx; } gpki_hash;
typedef struct { EVP_MAC_CTX *ctx; } gpki_hmac;
typedef struct { X509 *x; } gpki_cert;
typedef struct { STACK_OF(X509) *sk; } gpki_certs;
typedef struct { int n; STACK_OF(X509) **path; } gpki_paths;
typedef struct { STACK_OF(ASN1_OBJECT) *oids; } gpki_policy;
typedef struct { X509_CRL *crl; } gpki_crl;
/* Private and public keys; random is the randomNum kept with a private key (VID). */
typedef struct { EVP_PKEY *pkey; ASN1_BIT_STRING *random; } gpki_key;
/* A trust list: the signed CMS and what it lists (OCTET STRINGs, each a certificate's SHA-256). */
typedef struct { CMS_ContentInfo *cms; STACK_OF(ASN1_TYPE) *hashes; } gpki_ctl;

/* A symmetric key: cipher_id, mode, key and IV as set */
typedef struct { int set, cipher, mode, keylen, ivlen; unsigned char key[32], iv[16]; } gpki_se;
/* Key agreement: this side's EC key and the agreed secret */
typedef struct { EVP_PKEY *own; unsigned char *secret; size_t n; } gpki_ka;

/* Peer authentication: the challenge this side made, and the peer's certificate once authenticated */
typedef struct { unsigned char *chal; int n; X509 *peer; } gpki_easig;

/* Attribute certificates (RFC 5755, templates in ac.c) and role lists */
typedef struct AC_st AC;
typedef struct { AC *ac; } gpki_attcert;
typedef struct { STACK_OF(OPENSSL_STRING) *names; } gpki_roles;

/* OCSP: the server and the certificate that responses must be signed by or chain to; the answer
 * last received. A response keeps that certificate for CheckValid. */
typedef struct { char *ip, *url; int port; X509 *verify; unsigned char *answer; int answer_n; } gpki_va;
typedef struct { OCSP_REQUEST *req; } gpki_ocspreq;
typedef struct { OCSP_RESPONSE *resp; X509 *verify; } gpki_ocspresp;
typedef struct { int n; int *status; } gpki_certstatus;

/* Directory: the server and the base DN that ReadEntryDn searches under */
typedef struct { char *ip, *base; int port; } gpki_dl;

/* User module: the storage stand-in (a directory of PKCS#12 files), key info, directory list */
typedef struct { char *dir; } gpki_storage;
typedef struct { EVP_PKEY *pkey; X509 *x; } gpki_pkiinfo;
typedef struct { char *ip, *c_ou, *cert_attr, *crl_attr, *base; int port; } gpki_finder;
typedef struct { int n; gpki_finder *e; } gpki_finders;
/* The certificate verifier: root, OCSP URL and directory (ip:port) from its config, cache directory */
typedef struct { X509 *root; char *ocsp, *ldap, *cache; } gpki_verifier;

/* Handles */
jbyteArray gpki_new(JNIEnv *env, size_t size);
void *gpki_ptr(JNIEnv *env, jbyteArray h);
X509 *gpki_x509(JNIEnv *env, jbyteArray h);
STACK_OF(X509) *gpki_sk(JNIEnv *env, jbyteArray h);
X509_CRL *gpki_crl_of(JNIEnv *env, jbyteArray h);
EVP_PKEY *gpki_pkey(JNIEnv *env, jbyteArray h);
void gpki_set_x509(gpki_cert *c, X509 *x);
jbyteArray gpki_cert_handle(JNIEnv *env, X509 *x);

/* Errors: throw GpkiSDKException("call: why[: OpenSSL's reason]", code); returns 0 */
int gpki_throw(JNIEnv *env, const char *call, const char *why);
#define FAIL(why) gpki_throw(env, __func__, why)

/* Conversions; returned memory is the caller's to free */
jbyteArray gpki_bytes(JNIEnv *env, const void *p, long n);
jbyteArray gpki_text(JNIEnv *env, const char *s);
unsigned char *gpki_copy(JNIEnv *env, jbyteArray a, int *n);
char *gpki_str(JNIEnv *env, jstring s);
jbyteArray gpki_bio_bytes(JNIEnv *env, BIO *b);
char *gpki_bio_str(BIO *b);
int gpki_read_file(const char *path, unsigned char **buf, long *n);
int gpki_write_file(const char *path, const void *buf, long n);
/* The same for Java callers: throw when the file can't be read or written (spit takes NULL as nothing) */
unsigned char *gpki_slurp(JNIEnv *env, jstring path, long *n);
void gpki_spit(JNIEnv *env, jstring path, jbyteArray data);
jbyteArray gpki_file_bytes(JNIEnv *env, jstring path);
/* Read_File and Read_Memory through a kind's loader (DER or PEM into the handle, thrown when none) */
typedef void (*gpki_loader)(JNIEnv *env, jbyteArray h, const unsigned char *p, long n);
void gpki_load_file(JNIEnv *env, jbyteArray h, jstring path, gpki_loader load);
void gpki_load_mem(JNIEnv *env, jbyteArray h, jbyteArray buf, jint len, gpki_loader load);
/* DER of an ASN.1 object as byte[], or NULL */
jbyteArray gpki_der(JNIEnv *env, const void *obj, const ASN1_ITEM *it);
char *gpki_name(const X509_NAME *n);
void gpki_time(const ASN1_TIME *t, char out[32]);
time_t gpki_when(jlong t);

/* Readers of DER or PEM */
X509 *gpki_der_x509(const unsigned char *p, long n);
X509_CRL *gpki_der_crl(const unsigned char *p, long n);
X509 *gpki_file_x509(const char *path);
CMS_ContentInfo *gpki_der_cms(const unsigned char *p, long n);

/* URIs of a certificate's AIA (method NID_ad_OCSP, NID_ad_ca_issuers, or NID_undef for all) and
 * CRL distribution points; free with X509_email_free */
STACK_OF(OPENSSL_STRING) *gpki_aia_uris(X509 *x, int method);
STACK_OF(OPENSSL_STRING) *gpki_cdp_uris(X509 *x);
/* Fills a CRL handle from DER or PEM, throwing when it is none */
void gpki_crl_load(JNIEnv *env, jbyteArray h, const unsigned char *p, long n);

void gpki_ctl_load(JNIEnv *env, jbyteArray h, const unsigned char *p, long n);
void gpki_ctl_free(gpki_ctl *c);
/* 1 when the CMS SignedData verifies with the certificate's key (signer looked up by it) */
int gpki_cms_signed_by(CMS_ContentInfo *cms, X509 *x);
/* 1 when the trust list lists the certificate, else 0 */
int gpki_ctl_lists(const gpki_ctl *ctl, X509 *x);
/* cipher_id 0 SEED, 1 ARIA-128, 2 AES-128, 3 AES-256, 4 DES-EDE3; mode 0 CBC, 1 ECB, 2 CFB, 3 OFB */
const EVP_CIPHER *gpki_cipher(int id, int mode);

/* CMS SignedData: content attached, signer certificate included, signingTime when (0: now);
 * RSA PKCS#1 v1.5 with SHA-256. DER, or NULL (thrown) */
jbyteArray gpki_sign(JNIEnv *env, EVP_PKEY *k, X509 *x, const unsigned char *p, long n, time_t when);
/* SignedData read from DER or PEM, or NULL (thrown) */
CMS_ContentInfo *gpki_signed(JNIEnv *env, const unsigned char *p, long n);
/* 1 when the signature verifies with the signer certificate it carries */
int gpki_signed_ok(CMS_ContentInfo *cms);
/* The signer's certificate (the caller's to free), or NULL */
X509 *gpki_signer(CMS_ContentInfo *cms);
/* The content, or NULL */
ASN1_OCTET_STRING *gpki_content(CMS_ContentInfo *cms);

/* OCSP over HTTP/1.0: the response to req from ip:port url, or NULL (thrown) */
OCSP_RESPONSE *gpki_ocsp_send(JNIEnv *env, OCSP_REQUEST *req, const char *ip, int port, const char *url);

/* Directory reads over anonymous LDAPv3 (dl.c): the values of attr in the entry dn, or NULL
 * (thrown); free with gpki_ldap_free */
struct berval;
struct berval **gpki_ldap_read(JNIEnv *env, const char *ip, int port, const char *dn, const char *attr);
/* The same from an ldap://host:port/dn URL; the URL's own attribute when attr is NULL */
struct berval **gpki_ldap_url(JNIEnv *env, const char *url, const char *attr);
void gpki_ldap_free(struct berval **values);

/* Hash ids: hmac != 0 takes GpkiHMAC's numbering, else GpkiHash's; NULL for a refused id */
const EVP_MD *gpki_md(int id, int hmac);

/* Path validation shared by every verify call: 0 or OpenSSL's X509_V_ERR_* code.
 * flags 0x1 leaves out validity periods, 0x2 the CRL check; chain, when given, gets the path. */
int gpki_verify_path(X509 *leaf, STACK_OF(X509) *trusted, STACK_OF(X509) *untrusted,
                     STACK_OF(ASN1_OBJECT) *policies, X509_CRL *crl, time_t when, int flags,
                     STACK_OF(X509) **chain);
void gpki_paths_add(gpki_paths *p, STACK_OF(X509) *chain);

#endif
