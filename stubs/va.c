/*
 * Stand-in for libgpkijni_va-2.2 (GpkiVACONTEXT, GpkiOCSPREQUEST, GpkiOCSPRESPONSE,
 * GpkiCERTSTATUS): OCSP with a nonce over HTTP/1.0, done by OpenSSL 3. Not the real library.
 */
#include <string.h>
#include <strings.h>
#include "gpki.h"
#include "com_briberex_sdk_va_GpkiVACONTEXT.h"
#include "com_briberex_sdk_va_GpkiOCSPREQUEST.h"
#include "com_briberex_sdk_va_GpkiOCSPRESPONSE.h"
#include "com_briberex_sdk_va_GpkiCERTSTATUS.h"
#define VA(ret, cls, name) J(ret, va_##cls##__1GPKI_1VA_1##name)

OCSP_RESPONSE *gpki_ocsp_send(JNIEnv *env, OCSP_REQUEST *req, const char *ip, int port, const char *url)
{
    char host[300];
    snprintf(host, sizeof host, "%s:%d", ip, port);
    BIO *b = BIO_new_connect(host);
    OCSP_RESPONSE *resp = NULL;
    if (BIO_do_connect(b) <= 0)
        gpki_throw(env, "OCSP", "can't reach the server");
    else if (!(resp = OCSP_sendreq_bio(b, url && *url ? url : "/", req)))
        gpki_throw(env, "OCSP", "the answer is no OCSP response");
    BIO_free_all(b);
    return resp;
}

/* ---- GpkiVACONTEXT ---- */
VA(jbyteArray, GpkiVACONTEXT, VACONTEXT_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_va));
}

static void va_clear(gpki_va *c)
{
    free(c->ip);
    free(c->url);
    X509_free(c->verify);
    OPENSSL_free(c->answer);
    memset(c, 0, sizeof *c);
}

VA(void, GpkiVACONTEXT, VACONTEXT_1Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_va *c = gpki_ptr(env, h);
    if (c) va_clear(c);
}

VA(void, GpkiVACONTEXT, VACONTEXT_1Set)(JNIEnv *env, jobject o, jbyteArray h, jstring protocol, jstring ip,
                                        jint port, jstring url, jbyteArray verify)
{
    gpki_va *c = gpki_ptr(env, h);
    X509 *x = c && verify ? gpki_x509(env, verify) : NULL;
    char *p = gpki_str(env, protocol);
    if (c && !(*env)->ExceptionCheck(env) && (!p || strcasecmp(p, "HTTP"))) FAIL("only HTTP is served");
    if (c && !(*env)->ExceptionCheck(env)) {
        va_clear(c);
        c->ip = gpki_str(env, ip);
        c->url = url ? gpki_str(env, url) : strdup("/");
        c->port = port;
        c->verify = x ? X509_dup(x) : NULL;
    }
    free(p);
}

/* ---- GpkiOCSPREQUEST ---- */
VA(jbyteArray, GpkiOCSPREQUEST, OCSPREQUEST_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_ocspreq));
}

VA(void, GpkiOCSPREQUEST, OCSPREQUEST_1Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_ocspreq *r = gpki_ptr(env, h);
    if (!r) return;
    OCSP_REQUEST_free(r->req);
    r->req = NULL;
}

VA(void, GpkiOCSPREQUEST, OCSPREQUEST_1Make)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray certs, jbyteArray issuers)
{
    gpki_ocspreq *r = gpki_ptr(env, h);
    STACK_OF(X509) *t = gpki_sk(env, certs), *is = gpki_sk(env, issuers);
    if (!r || !t || !is) return;
    if (!sk_X509_num(t) || sk_X509_num(t) != sk_X509_num(is)) { FAIL("one issuer for each target certificate"); return; }
    OCSP_REQUEST_free(r->req);
    r->req = OCSP_REQUEST_new();
    for (int i = 0; i < sk_X509_num(t); i++)
        OCSP_request_add0_id(r->req, OCSP_cert_to_id(NULL, sk_X509_value(t, i), sk_X509_value(is, i)));
    OCSP_request_add1_nonce(r->req, NULL, -1);
}

static OCSP_REQUEST *req_of(JNIEnv *env, jbyteArray h)
{
    gpki_ocspreq *r = gpki_ptr(env, h);
    if (r && !r->req) gpki_throw(env, "OCSP request", "not made");
    return r ? r->req : NULL;
}

VA(void, GpkiOCSPREQUEST, OCSPREQUEST_1MakeSign)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray cert, jbyteArray priv)
{
    OCSP_REQUEST *req = req_of(env, h);
    X509 *x = req ? gpki_x509(env, cert) : NULL;
    EVP_PKEY *k = x ? gpki_pkey(env, priv) : NULL;
    if (k && !OCSP_request_sign(req, x, k, EVP_sha256(), NULL, 0)) FAIL("the key can't sign");
}

VA(void, GpkiOCSPREQUEST, OCSPREQUEST_1SendToServer)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray ctx)
{
    OCSP_REQUEST *req = req_of(env, h);
    gpki_va *c = req ? gpki_ptr(env, ctx) : NULL;
    if (c && !c->ip) { FAIL("the context names no server"); return; }
    OCSP_RESPONSE *resp = c ? gpki_ocsp_send(env, req, c->ip, c->port, c->url) : NULL;
    if (!resp) return;
    OPENSSL_free(c->answer);
    c->answer = NULL;
    c->answer_n = i2d_OCSP_RESPONSE(resp, &c->answer);
    OCSP_RESPONSE_free(resp);
}

/* ---- GpkiOCSPRESPONSE ---- */
VA(jbyteArray, GpkiOCSPRESPONSE, OCSPRESPONSE_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_ocspresp));
}

VA(void, GpkiOCSPRESPONSE, OCSPRESPONSE_1Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_ocspresp *r = gpki_ptr(env, h);
    if (!r) return;
    OCSP_RESPONSE_free(r->resp);
    X509_free(r->verify);
    r->resp = NULL;
    r->verify = NULL;
}

VA(jint, GpkiOCSPRESPONSE, OCSPRESPONSE_1ReceiveFromServer)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray ctx)
{
    gpki_ocspresp *r = gpki_ptr(env, h);
    gpki_va *c = r ? gpki_ptr(env, ctx) : NULL;
    const unsigned char *q = c ? c->answer : NULL;
    OCSP_RESPONSE *resp = q ? d2i_OCSP_RESPONSE(NULL, &q, c->answer_n) : NULL;
    if (c && !resp) { FAIL("no OCSP response received"); return -1; }
    if (!resp) return -1;
    OCSP_RESPONSE_free(r->resp);
    X509_free(r->verify);
    r->resp = resp;
    r->verify = c->verify ? X509_dup(c->verify) : NULL;
    return OCSP_response_status(resp);
}

static OCSP_BASICRESP *basic_of(JNIEnv *env, jbyteArray h)
{
    gpki_ocspresp *r = gpki_ptr(env, h);
    OCSP_BASICRESP *b = r && r->resp ? OCSP_response_get1_basic(r->resp) : NULL;
    if (r && !b) gpki_throw(env, "OCSP response", "no basic response received");
    return b;
}

/* 0 when the signature verifies (against the context's certificate, when one was set) and the
 * nonce is the request's; 1 when the signature does not verify, 2 when the nonce differs */
VA(jint, GpkiOCSPRESPONSE, OCSPRESPONSE_1CheckValid)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray req)
{
    OCSP_BASICRESP *b = basic_of(env, h);
    OCSP_REQUEST *rq = b ? req_of(env, req) : NULL;
    gpki_ocspresp *r = gpki_ptr(env, h);
    if (!rq) {
        OCSP_BASICRESP_free(b);
        return -1;
    }
    X509_STORE *store = X509_STORE_new();
    STACK_OF(X509) *certs = sk_X509_new_null();
    if (r->verify) {
        X509_STORE_add_cert(store, r->verify);
        X509_STORE_set_flags(store, X509_V_FLAG_PARTIAL_CHAIN);     /* the given certificate is the anchor, or the signer */
        sk_X509_push(certs, r->verify);
    }
    int ok = OCSP_basic_verify(b, certs, store, r->verify ? OCSP_TRUSTOTHER : OCSP_NOVERIFY) == 1;
    int result = !ok ? 1 : OCSP_check_nonce(rq, b) == 1 ? 0 : 2;
    ERR_clear_error();
    sk_X509_free(certs);
    X509_STORE_free(store);
    OCSP_BASICRESP_free(b);
    return result;
}

VA(void, GpkiOCSPRESPONSE, OCSPRESPONSE_1GetResponderCert)(JNIEnv *env, jobject o, jbyteArray cert, jbyteArray h)
{
    gpki_cert *c = gpki_ptr(env, cert);
    OCSP_BASICRESP *b = c ? basic_of(env, h) : NULL;
    X509 *signer = NULL;
    if (b && OCSP_resp_get0_signer(b, &signer, NULL) == 1) gpki_set_x509(c, X509_dup(signer));
    else if (b) FAIL("the response carries no responder certificate");
    OCSP_BASICRESP_free(b);
}

/* ---- GpkiCERTSTATUS ---- */
VA(jbyteArray, GpkiCERTSTATUS, CERTSTATUS_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_certstatus));
}

VA(void, GpkiCERTSTATUS, CERTSTATUS_1Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_certstatus *s = gpki_ptr(env, h);
    if (!s) return;
    free(s->status);
    s->status = NULL;
    s->n = 0;
}

VA(void, GpkiCERTSTATUS, OCSPRESPONSE_1GetCertStatus)(JNIEnv *env, jobject o, jbyteArray resp, jbyteArray h)
{
    gpki_certstatus *s = gpki_ptr(env, h);
    OCSP_BASICRESP *b = s ? basic_of(env, resp) : NULL;
    if (!b) return;
    free(s->status);
    s->n = OCSP_resp_count(b);
    s->status = calloc(s->n + 1, sizeof(int));
    for (int i = 0; i < s->n; i++) {
        int st = OCSP_single_get0_status(OCSP_resp_get0(b, i), NULL, NULL, NULL, NULL);
        s->status[i] = st == V_OCSP_CERTSTATUS_GOOD ? 0 : st == V_OCSP_CERTSTATUS_REVOKED ? 1 : 2;
    }
    OCSP_BASICRESP_free(b);
}

VA(jint, GpkiCERTSTATUS, CERTSTATUS_1GetSingleStatus)(JNIEnv *env, jobject o, jint i, jbyteArray h)
{
    gpki_certstatus *s = gpki_ptr(env, h);
    if (s && (i < 0 || i >= s->n)) FAIL("index out of range");
    return s && i >= 0 && i < s->n ? s->status[i] : -1;
}
