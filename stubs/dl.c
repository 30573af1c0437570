/*
 * Stand-in for libgpkijni_dl-2.2 (GpkiDLCONTEXT): directory reads over anonymous LDAPv3 with
 * OpenLDAP's client library, certificates and CRLs parsed by OpenSSL 3. Not the real library.
 */
#include <string.h>
#include <ldap.h>
#include "gpki.h"
#include "com_briberex_sdk_dl_GpkiDLCONTEXT.h"
#define DL(ret, name) J(ret, dl_GpkiDLCONTEXT__1GPKI_1##name)

static LDAP *connect_to(JNIEnv *env, const char *ip, int port)
{
    char uri[300];
    LDAP *ld = NULL;
    int v3 = LDAP_VERSION3;
    struct timeval tv = { 10, 0 };
    snprintf(uri, sizeof uri, "ldap://%s:%d", ip ? ip : "", port);
    if (!ip || ldap_initialize(&ld, uri) != LDAP_SUCCESS) {
        gpki_throw(env, "LDAP", "no directory set");
        return NULL;
    }
    ldap_set_option(ld, LDAP_OPT_PROTOCOL_VERSION, &v3);
    ldap_set_option(ld, LDAP_OPT_NETWORK_TIMEOUT, &tv);
    return ld;
}

/* The first entry that the search finds, in *res; NULL (thrown) when none */
static LDAPMessage *search(JNIEnv *env, LDAP *ld, const char *base, int scope, const char *filter, char **attrs, LDAPMessage **res)
{
    struct timeval tv = { 10, 0 };
    int rc = ldap_search_ext_s(ld, base, scope, filter, attrs, 0, NULL, NULL, &tv, 0, res);
    LDAPMessage *e = rc == LDAP_SUCCESS ? ldap_first_entry(ld, *res) : NULL;
    if (!e) gpki_throw(env, "LDAP", rc == LDAP_SUCCESS || rc == LDAP_NO_SUCH_OBJECT ? "no such entry" : ldap_err2string(rc));
    return e;
}

struct berval **gpki_ldap_read(JNIEnv *env, const char *ip, int port, const char *dn, const char *attr)
{
    LDAP *ld = connect_to(env, ip, port);
    LDAPMessage *res = NULL, *e;
    char *attrs[] = { (char *)attr, NULL };
    struct berval **values = NULL;
    if (ld && (e = search(env, ld, dn, LDAP_SCOPE_BASE, "(objectClass=*)", attrs, &res))) {
        values = ldap_get_values_len(ld, e, attr);
        if (!values || !values[0]) {
            gpki_throw(env, "LDAP", "the entry has no such attribute");
            gpki_ldap_free(values);
            values = NULL;
        }
    }
    ldap_msgfree(res);
    if (ld) ldap_unbind_ext_s(ld, NULL, NULL);
    return values;
}

struct berval **gpki_ldap_url(JNIEnv *env, const char *url, const char *attr)
{
    LDAPURLDesc *u = NULL;
    struct berval **values = NULL;
    if (ldap_url_parse(url, &u) != LDAP_URL_SUCCESS || !u->lud_host || !u->lud_dn)
        gpki_throw(env, "LDAP", "not an ldap:// URL with a host and a DN");
    else if (!attr && !(u->lud_attrs && u->lud_attrs[0]))
        gpki_throw(env, "LDAP", "the URL names no attribute");
    else
        values = gpki_ldap_read(env, u->lud_host, u->lud_port ? u->lud_port : 389, u->lud_dn, attr ? attr : u->lud_attrs[0]);
    ldap_free_urldesc(u);
    return values;
}

void gpki_ldap_free(struct berval **values)
{
    if (values) ldap_value_free_len(values);
}

DL(jbyteArray, DLCONTEXT_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_dl));
}

DL(void, DLCONTEXT_1Set)(JNIEnv *env, jobject o, jbyteArray h, jstring ip, jint port, jstring base)
{
    gpki_dl *c = gpki_ptr(env, h);
    if (!c) return;
    free(c->ip);
    free(c->base);
    c->ip = gpki_str(env, ip);
    c->base = gpki_str(env, base);
    c->port = port;
}

DL(void, DLCONTEXT_1Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_dl *c = gpki_ptr(env, h);
    if (!c) return;
    free(c->ip);
    free(c->base);
    memset(c, 0, sizeof *c);
}

DL(jstring, DL_1ReadEntryDn)(JNIEnv *env, jobject o, jbyteArray filter, jbyteArray h)
{
    gpki_dl *c = gpki_ptr(env, h);
    LDAP *ld = c ? connect_to(env, c->ip, c->port) : NULL;
    LDAPMessage *res = NULL, *e;
    char *attrs[] = { LDAP_NO_ATTRS, NULL };
    int n;
    jstring r = NULL;
    if (!ld) return NULL;
    unsigned char *f = gpki_copy(env, filter, &n);
    if ((e = search(env, ld, c->base, LDAP_SCOPE_SUBTREE, (char *)f, attrs, &res))) {
        char *dn = ldap_get_dn(ld, e);
        r = (*env)->NewStringUTF(env, dn);
        ldap_memfree(dn);
    }
    ldap_msgfree(res);
    ldap_unbind_ext_s(ld, NULL, NULL);
    free(f);
    return r;
}

/* The values of attr in the entry dn, from the context's directory */
static struct berval **read_attr(JNIEnv *env, jbyteArray h, jstring dn, jstring attr)
{
    gpki_dl *c = gpki_ptr(env, h);
    char *d = gpki_str(env, dn), *a = gpki_str(env, attr);
    struct berval **v = c ? gpki_ldap_read(env, c->ip, c->port, d, a) : NULL;
    free(d);
    free(a);
    return v;
}

DL(jobjectArray, DL_1ReadCERTIFICATE)(JNIEnv *env, jobject o, jstring dn, jstring attr, jbyteArray h)
{
    struct berval **v = read_attr(env, h, dn, attr);
    jobjectArray r = NULL;
    if (!v) return NULL;
    jclass cls = (*env)->FindClass(env, "com/briberex/sdk/bs/GpkiCERTIFICATE");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([B)V");
    r = (*env)->NewObjectArray(env, ldap_count_values_len(v), cls, NULL);
    for (int i = 0; r && v[i]; i++) {
        X509 *x = gpki_der_x509((unsigned char *)v[i]->bv_val, v[i]->bv_len);
        if (!x) { FAIL("a value is no certificate"); r = NULL; break; }
        (*env)->SetObjectArrayElement(env, r, i, (*env)->NewObject(env, cls, init, gpki_cert_handle(env, x)));
    }
    gpki_ldap_free(v);
    return r;
}

DL(void, DL_1DeleteCERTIFICATEarray)(JNIEnv *env, jobject o, jobjectArray certs, jint count)
{
    jclass cls = (*env)->FindClass(env, "com/briberex/sdk/bs/GpkiCERTIFICATE");
    jfieldID f = (*env)->GetFieldID(env, cls, "certificate", "[B");
    for (int i = 0; i < count && i < (*env)->GetArrayLength(env, certs); i++) {
        jobject c = (*env)->GetObjectArrayElement(env, certs, i);
        gpki_cert *x = c ? gpki_ptr(env, (*env)->GetObjectField(env, c, f)) : NULL;
        if (x) gpki_set_x509(x, NULL);
    }
}

DL(jint, DL_1ReadCERTIFICATEREVLIST)(JNIEnv *env, jobject o, jbyteArray crl, jstring dn, jstring attr, jbyteArray h)
{
    struct berval **v = read_attr(env, h, dn, attr);
    if (v) gpki_crl_load(env, crl, (unsigned char *)v[0]->bv_val, v[0]->bv_len);
    gpki_ldap_free(v);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

DL(jint, DL_1ReadCDPCERTIFICATEREVLIST)(JNIEnv *env, jobject o, jbyteArray crl, jbyteArray cert, jstring attr)
{
    X509 *x = gpki_x509(env, cert);
    STACK_OF(OPENSSL_STRING) *uris = x ? gpki_cdp_uris(x) : NULL;
    char *a = gpki_str(env, attr);
    struct berval **v = NULL;
    for (int i = 0; !v && i < sk_OPENSSL_STRING_num(uris); i++)
        if (!strncmp(sk_OPENSSL_STRING_value(uris, i), "ldap://", 7))
            v = gpki_ldap_url(env, sk_OPENSSL_STRING_value(uris, i), a);
    if (x && !v) FAIL("no CRL at an ldap:// distribution point");
    if (v) gpki_crl_load(env, crl, (unsigned char *)v[0]->bv_val, v[0]->bv_len);
    gpki_ldap_free(v);
    X509_email_free(uris);
    free(a);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

DL(jint, DL_1ReadCERTIFICATETRUSTLIST)(JNIEnv *env, jobject o, jbyteArray ctl, jstring dn, jstring attr, jbyteArray h)
{
    struct berval **v = read_attr(env, h, dn, attr);
    if (v) gpki_ctl_load(env, ctl, (unsigned char *)v[0]->bv_val, v[0]->bv_len);
    gpki_ldap_free(v);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

DL(jstring, DL_1ReadContext)(JNIEnv *env, jobject o, jstring dn, jstring attr, jbyteArray h)
{
    struct berval **v = read_attr(env, h, dn, attr);
    if (!v) return NULL;
    char *s = strndup(v[0]->bv_val, v[0]->bv_len);
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    gpki_ldap_free(v);
    return r;
}
