/*
 * Stand-in for libgpkijni_easig-2.2 (GpkiEASIGCONTEXT): challenge and response peer
 * authentication, the response a CMS SignedData over the challenge, on OpenSSL 3. Not the real
 * library.
 */
#include <string.h>
#include "gpki.h"
#include "com_briberex_sdk_easig_GpkiEASIGCONTEXT.h"
#define EA(ret, name) J(ret, easig_GpkiEASIGCONTEXT__1GPKI_1##name)

EA(jbyteArray, EASIGCONTEXT_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_easig));
}

EA(void, EASIGCONTEXT_1Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_easig *c = gpki_ptr(env, h);
    if (!c) return;
    free(c->chal);
    X509_free(c->peer);
    memset(c, 0, sizeof *c);
}

EA(jbyteArray, EA_1SIG_1MakeChallenge)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_easig *c = gpki_ptr(env, h);
    if (!c) return NULL;
    free(c->chal);
    c->n = 32;
    c->chal = malloc(c->n);
    if (RAND_bytes(c->chal, c->n) != 1) { FAIL("no random bytes"); return NULL; }
    return gpki_bytes(env, c->chal, c->n);
}

EA(jbyteArray, EA_1SIG_1MakeResponse)(JNIEnv *env, jobject o, jbyteArray chal, jint len, jbyteArray priv, jbyteArray cert, jbyteArray h)
{
    EVP_PKEY *k = gpki_pkey(env, priv);
    X509 *x = k ? gpki_x509(env, cert) : NULL;
    int n;
    if (!x) return NULL;
    unsigned char *p = gpki_copy(env, chal, &n);
    jbyteArray r = gpki_sign(env, k, x, p, len < n ? len : n, 0);
    free(p);
    return r;
}

/* 0 when the response signs the challenge given, and this context's when it made one; else 1.
 * signer, when given, gets the responder's certificate */
static int check_response(JNIEnv *env, gpki_easig *c, jbyteArray chal, jint clen, jbyteArray res, jint rlen, X509 **signer)
{
    int n, cn;
    unsigned char *p = gpki_copy(env, res, &n), *ch = gpki_copy(env, chal, &cn);
    CMS_ContentInfo *cms = gpki_signed(env, p, rlen < n ? rlen : n);
    ASN1_OCTET_STRING *m = cms ? gpki_content(cms) : NULL;
    if (clen < cn) cn = clen;
    int r = cms ? 1 : -1;
    if (m && gpki_signed_ok(cms) && ASN1_STRING_length(m) == cn && !memcmp(ASN1_STRING_get0_data(m), ch, cn)
        && (!c->chal || (c->n == cn && !memcmp(c->chal, ch, cn))))
        r = 0;
    if (!r && signer) *signer = gpki_signer(cms);
    CMS_ContentInfo_free(cms);
    free(p);
    free(ch);
    return r;
}

EA(jint, EA_1SIG_1AuthenticatePeer)(JNIEnv *env, jobject o, jbyteArray chal, jint clen, jbyteArray res, jint rlen,
                                    jbyteArray certs, jbyteArray others, jbyteArray policy, jbyteArray crl,
                                    jlong tm, jint selector, jbyteArray h)
{
    gpki_easig *c = gpki_ptr(env, h);
    STACK_OF(X509) *t = gpki_sk(env, certs), *u = others ? gpki_sk(env, others) : NULL;
    gpki_policy *pol = gpki_ptr(env, policy);
    gpki_crl *cr = crl ? gpki_ptr(env, crl) : NULL;
    X509 *peer = NULL;
    if ((*env)->ExceptionCheck(env)) return -1;
    int r = check_response(env, c, chal, clen, res, rlen, &peer);
    if (!r) r = peer ? gpki_verify_path(peer, t, u, pol->oids, cr ? cr->crl : NULL, gpki_when(tm), selector, NULL) : 1;
    if (!r) {
        X509_free(c->peer);
        c->peer = peer;
    } else {
        X509_free(peer);
    }
    return r;
}

EA(void, EA_1SIG_1GetPeerCertificate)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray h)
{
    gpki_cert *x = gpki_ptr(env, cert);
    gpki_easig *c = x ? gpki_ptr(env, h) : NULL;
    if (c && !c->peer) FAIL("no peer authenticated");
    else if (c) gpki_set_x509(x, X509_dup(c->peer));
}

EA(jint, EA_1SIG_1AuthenticatePeerMessage)(JNIEnv *env, jobject o, jbyteArray chal, jint clen, jbyteArray msg, jint mlen, jbyteArray h)
{
    gpki_easig *c = gpki_ptr(env, h);
    return c ? check_response(env, c, chal, clen, msg, mlen, NULL) : -1;
}
