/*
 * Stand-in for libgpkijni_ac-2.2 (GpkiAttCert, GpkiAttsRoles): RFC 5755 attribute certificates
 * built with OpenSSL 3's ASN.1 templates (3.0 has no type for them). Not the real library.
 * The holder is entityName: one directoryName whose CN is the holder string; the issuer is
 * v2Form's issuerName, the issuer certificate's subject; roles are one role attribute (2.5.4.72)
 * with a RoleSyntax a role, roleName a URI.
 */
#include <string.h>
#include <openssl/asn1t.h>
#include "gpki.h"
#include "com_briberex_sdk_ac_GpkiAttCert.h"
#include "com_briberex_sdk_ac_GpkiAttsRoles.h"
#define AC_(ret, name) J(ret, ac_GpkiAttCert__1Gpki_1AttCert_1##name)
#define ROLES(ret, name) J(ret, ac_GpkiAttsRoles__1Gpki_1##name)

typedef struct { GENERAL_NAMES *entityName; } AC_HOLDER;
typedef struct { GENERAL_NAMES *issuerName; } AC_V2FORM;
typedef struct { ASN1_GENERALIZEDTIME *notBefore, *notAfter; } AC_VALIDITY;
typedef struct {
    ASN1_INTEGER *version;
    AC_HOLDER *holder;
    AC_V2FORM *issuer;
    X509_ALGOR *signature;
    ASN1_INTEGER *serial;
    AC_VALIDITY *validity;
    STACK_OF(X509_ATTRIBUTE) *attributes;
} AC_INFO;
struct AC_st { AC_INFO *info; X509_ALGOR *sig_alg; ASN1_BIT_STRING *signature; };
typedef struct { GENERAL_NAME *roleName; } ROLE_SYNTAX;
DECLARE_ASN1_ITEM(AC_HOLDER)
DECLARE_ASN1_ITEM(AC_V2FORM)
DECLARE_ASN1_ITEM(AC_VALIDITY)
DECLARE_ASN1_FUNCTIONS(AC_INFO)
DECLARE_ASN1_FUNCTIONS(AC)
DECLARE_ASN1_FUNCTIONS(ROLE_SYNTAX)

ASN1_SEQUENCE(AC_HOLDER) = { ASN1_IMP_SEQUENCE_OF_OPT(AC_HOLDER, entityName, GENERAL_NAME, 1) } ASN1_SEQUENCE_END(AC_HOLDER)
ASN1_SEQUENCE(AC_V2FORM) = { ASN1_SEQUENCE_OF_OPT(AC_V2FORM, issuerName, GENERAL_NAME) } ASN1_SEQUENCE_END(AC_V2FORM)
ASN1_SEQUENCE(AC_VALIDITY) = {
    ASN1_SIMPLE(AC_VALIDITY, notBefore, ASN1_GENERALIZEDTIME),
    ASN1_SIMPLE(AC_VALIDITY, notAfter, ASN1_GENERALIZEDTIME)
} ASN1_SEQUENCE_END(AC_VALIDITY)
ASN1_SEQUENCE(AC_INFO) = {
    ASN1_SIMPLE(AC_INFO, version, ASN1_INTEGER),
    ASN1_SIMPLE(AC_INFO, holder, AC_HOLDER),
    ASN1_IMP(AC_INFO, issuer, AC_V2FORM, 0),
    ASN1_SIMPLE(AC_INFO, signature, X509_ALGOR),
    ASN1_SIMPLE(AC_INFO, serial, ASN1_INTEGER),
    ASN1_SIMPLE(AC_INFO, validity, AC_VALIDITY),
    ASN1_SEQUENCE_OF(AC_INFO, attributes, X509_ATTRIBUTE)
} ASN1_SEQUENCE_END(AC_INFO)
ASN1_SEQUENCE(AC) = {
    ASN1_SIMPLE(AC, info, AC_INFO),
    ASN1_SIMPLE(AC, sig_alg, X509_ALGOR),
    ASN1_SIMPLE(AC, signature, ASN1_BIT_STRING)
} ASN1_SEQUENCE_END(AC)
ASN1_SEQUENCE(ROLE_SYNTAX) = { ASN1_EXP(ROLE_SYNTAX, roleName, GENERAL_NAME, 1) } ASN1_SEQUENCE_END(ROLE_SYNTAX)

IMPLEMENT_ASN1_FUNCTIONS(AC_INFO)
IMPLEMENT_ASN1_FUNCTIONS(AC)
IMPLEMENT_ASN1_FUNCTIONS(ROLE_SYNTAX)

/* ---- GpkiAttsRoles ---- */
static STACK_OF(OPENSSL_STRING) *roles_of(JNIEnv *env, jbyteArray h)
{
    gpki_roles *r = gpki_ptr(env, h);
    if (r && !r->names) r->names = sk_OPENSSL_STRING_new_null();
    return r ? r->names : NULL;
}

ROLES(jbyteArray, AttsRoles_1Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_roles));
}

ROLES(void, AttsRoles_1Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_roles *r = gpki_ptr(env, h);
    if (!r) return;
    X509_email_free(r->names);
    r->names = NULL;
}

ROLES(void, AttsRoles_1Add)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray role)
{
    STACK_OF(OPENSSL_STRING) *names = roles_of(env, h);
    int n;
    unsigned char *p = gpki_copy(env, role, &n);
    if (names) sk_OPENSSL_STRING_push(names, OPENSSL_strdup((char *)p));
    free(p);
}

ROLES(jint, AttsRoles_1GetCount)(JNIEnv *env, jobject o, jbyteArray h)
{
    STACK_OF(OPENSSL_STRING) *names = roles_of(env, h);
    return names ? sk_OPENSSL_STRING_num(names) : -1;
}

ROLES(jbyteArray, AttRole_1Read_1AttsRoles)(JNIEnv *env, jobject o, jint i, jbyteArray h)
{
    STACK_OF(OPENSSL_STRING) *names = roles_of(env, h);
    if (!names) return NULL;
    if (i < 0 || i >= sk_OPENSSL_STRING_num(names)) { FAIL("index out of range"); return NULL; }
    return gpki_text(env, sk_OPENSSL_STRING_value(names, i));
}

/* ---- GpkiAttCert ---- */
static AC *ac_of(JNIEnv *env, jbyteArray h)
{
    gpki_attcert *a = gpki_ptr(env, h);
    if (a && !a->ac) gpki_throw(env, "attribute certificate", "the handle holds no attribute certificate");
    return a ? a->ac : NULL;
}

static void ac_load(JNIEnv *env, jbyteArray h, const unsigned char *p, long n)
{
    gpki_attcert *a = gpki_ptr(env, h);
    const unsigned char *q = p;
    AC *ac = a ? d2i_AC(NULL, &q, n) : NULL;
    if (!ac && a) {     /* PEM, under any label */
        BIO *b = BIO_new_mem_buf(p, n);
        char *name = NULL, *header = NULL;
        unsigned char *der = NULL;
        long dn;
        if (PEM_read_bio(b, &name, &header, &der, &dn) && (q = der)) ac = d2i_AC(NULL, &q, dn);
        OPENSSL_free(name);
        OPENSSL_free(header);
        OPENSSL_free(der);
        BIO_free(b);
    }
    ERR_clear_error();
    if (a && !ac) { gpki_throw(env, "Gpki_AttCert_Read", "not an attribute certificate"); return; }
    if (!a) return;
    AC_free(a->ac);
    a->ac = ac;
}

static jbyteArray ac_der(JNIEnv *env, jbyteArray h)
{
    return gpki_der(env, ac_of(env, h), ASN1_ITEM_rptr(AC));
}

AC_(jbyteArray, Create)(JNIEnv *env, jobject o)
{
    return gpki_new(env, sizeof(gpki_attcert));
}

AC_(void, Delete)(JNIEnv *env, jobject o, jbyteArray h)
{
    gpki_attcert *a = gpki_ptr(env, h);
    if (!a) return;
    AC_free(a->ac);
    a->ac = NULL;
}

AC_(void, Read_1File)(JNIEnv *env, jobject o, jbyteArray h, jstring path)
{
    gpki_load_file(env, h, path, ac_load);
}

AC_(void, Write_1File)(JNIEnv *env, jobject o, jstring path, jbyteArray h)
{
    gpki_spit(env, path, ac_der(env, h));
}

AC_(void, Read_1Memory)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray buf, jint len)
{
    gpki_load_mem(env, h, buf, len, ac_load);
}

AC_(jbyteArray, Write_1Memory)(JNIEnv *env, jobject o, jbyteArray h)
{
    return ac_der(env, h);
}

static GENERAL_NAME *dirname(X509_NAME *n)
{
    GENERAL_NAME *g = GENERAL_NAME_new();
    GENERAL_NAME_set0_value(g, GEN_DIRNAME, X509_NAME_dup(n));
    return g;
}

AC_(jbyteArray, Gen_1RAAC)(JNIEnv *env, jobject o, jbyteArray holder, jlong from, jlong to, jbyteArray roles,
                           jbyteArray priv, jbyteArray password, jbyteArray cert)
{
    STACK_OF(OPENSSL_STRING) *names = roles_of(env, roles);
    EVP_PKEY *k = names ? gpki_pkey(env, priv) : NULL;
    X509 *x = k ? gpki_x509(env, cert) : NULL;
    int n;
    if (!x) return NULL;
    unsigned char *hold = gpki_copy(env, holder, &n);
    AC *ac = AC_new();
    AC_INFO *info = ac->info;
    ASN1_INTEGER_set(info->version, 1);
    X509_NAME *hn = X509_NAME_new();
    X509_NAME_add_entry_by_NID(hn, NID_commonName, MBSTRING_UTF8, hold, n, -1, 0);
    info->holder->entityName = sk_GENERAL_NAME_new_null();
    sk_GENERAL_NAME_push(info->holder->entityName, dirname(hn));
    info->issuer->issuerName = sk_GENERAL_NAME_new_null();
    sk_GENERAL_NAME_push(info->issuer->issuerName, dirname(X509_get_subject_name(x)));
    BIGNUM *bn = BN_new();
    BN_rand(bn, 63, BN_RAND_TOP_ONE, BN_RAND_BOTTOM_ANY);
    BN_to_ASN1_INTEGER(bn, info->serial);
    ASN1_GENERALIZEDTIME_set(info->validity->notBefore, from);
    ASN1_GENERALIZEDTIME_set(info->validity->notAfter, to);
    X509_ATTRIBUTE *a = X509_ATTRIBUTE_new();
    X509_ATTRIBUTE_set1_object(a, OBJ_nid2obj(NID_role));
    for (int i = 0; i < sk_OPENSSL_STRING_num(names); i++) {
        ROLE_SYNTAX *rs = ROLE_SYNTAX_new();
        ASN1_IA5STRING *uri = ASN1_IA5STRING_new();
        ASN1_STRING_set(uri, sk_OPENSSL_STRING_value(names, i), -1);
        GENERAL_NAME_set0_value(rs->roleName, GEN_URI, uri);
        unsigned char *der = NULL;
        int dn = i2d_ROLE_SYNTAX(rs, &der);
        ASN1_STRING *seq = ASN1_STRING_new();
        ASN1_STRING_set0(seq, der, dn);
        X509_ATTRIBUTE_set1_data(a, V_ASN1_SEQUENCE, seq, -1);
        ASN1_STRING_free(seq);
        ROLE_SYNTAX_free(rs);
    }
    sk_X509_ATTRIBUTE_push(info->attributes, a);
    jbyteArray h = NULL;
    if (ASN1_item_sign(ASN1_ITEM_rptr(AC_INFO), info->signature, ac->sig_alg, ac->signature, info, k, EVP_sha256()) > 0) {
        h = gpki_new(env, sizeof(gpki_attcert));
        ((gpki_attcert *)gpki_ptr(env, h))->ac = ac;
    } else {
        FAIL("the key can't sign");
        AC_free(ac);
    }
    BN_free(bn);
    X509_NAME_free(hn);
    free(hold);
    return h;
}

AC_(jbyteArray, GetSerialNumber)(JNIEnv *env, jobject o, jbyteArray h)
{
    AC *ac = ac_of(env, h);
    if (!ac) return NULL;
    BIGNUM *bn = ASN1_INTEGER_to_BN(ac->info->serial, NULL);
    char *s = BN_bn2hex(bn);
    jbyteArray r = gpki_text(env, s);
    OPENSSL_free(s);
    BN_free(bn);
    return r;
}

static X509_NAME *first_dirname(GENERAL_NAMES *names)
{
    for (int i = 0; i < sk_GENERAL_NAME_num(names); i++)
        if (sk_GENERAL_NAME_value(names, i)->type == GEN_DIRNAME) return sk_GENERAL_NAME_value(names, i)->d.directoryName;
    return NULL;
}

AC_(jbyteArray, GetIssuer)(JNIEnv *env, jobject o, jbyteArray h)
{
    AC *ac = ac_of(env, h);
    X509_NAME *n = ac ? first_dirname(ac->info->issuer->issuerName) : NULL;
    char *s = n ? gpki_name(n) : NULL;
    jbyteArray r = s ? gpki_text(env, s) : NULL;
    if (ac && !s) FAIL("no issuer name");
    free(s);
    return r;
}

AC_(jbyteArray, GetHolder)(JNIEnv *env, jobject o, jbyteArray h)
{
    AC *ac = ac_of(env, h);
    X509_NAME *n = ac ? first_dirname(ac->info->holder->entityName) : NULL;
    int i = n ? X509_NAME_get_index_by_NID(n, NID_commonName, -1) : -1;
    unsigned char *u = NULL;
    if (ac && (i < 0 || ASN1_STRING_to_UTF8(&u, X509_NAME_ENTRY_get_data(X509_NAME_get_entry(n, i))) < 0)) {
        FAIL("no holder name");
        return NULL;
    }
    jbyteArray r = u ? gpki_text(env, (char *)u) : NULL;
    OPENSSL_free(u);
    return r;
}

AC_(jbyteArray, GetValidity)(JNIEnv *env, jobject o, jbyteArray h)
{
    AC *ac = ac_of(env, h);
    char from[32], to[32], s[80];
    if (!ac) return NULL;
    gpki_time(ac->info->validity->notBefore, from);
    gpki_time(ac->info->validity->notAfter, to);
    snprintf(s, sizeof s, "%s ~ %s", from, to);
    return gpki_text(env, s);
}

static jbyteArray formatted(JNIEnv *env, const ASN1_TIME *t, jstring format)
{
    struct tm tm;
    char out[256], *f = gpki_str(env, format);
    if (!f) { FAIL("format is null"); return NULL; }
    size_t n = ASN1_TIME_to_tm(t, &tm) ? strftime(out, sizeof out, f, &tm) : 0;
    free(f);
    return gpki_bytes(env, out, n);
}

AC_(jbyteArray, GetNotBefore)(JNIEnv *env, jobject o, jbyteArray h, jstring format)
{
    AC *ac = ac_of(env, h);
    return ac ? formatted(env, ac->info->validity->notBefore, format) : NULL;
}

AC_(jbyteArray, GetNotAfter)(JNIEnv *env, jobject o, jbyteArray h, jstring format)
{
    AC *ac = ac_of(env, h);
    return ac ? formatted(env, ac->info->validity->notAfter, format) : NULL;
}

AC_(jint, VerifySign)(JNIEnv *env, jobject o, jbyteArray h, jbyteArray ca, jbyteArray path)
{
    AC *ac = ac_of(env, h);
    X509 *x = ac ? gpki_x509(env, ca) : NULL;
    if (!x) return -1;
    int ok = ASN1_item_verify(ASN1_ITEM_rptr(AC_INFO), ac->sig_alg, ac->signature, ac->info, X509_get0_pubkey(x)) == 1;
    ERR_clear_error();
    return ok ? 0 : 1;
}

AC_(jint, VerifyTime)(JNIEnv *env, jobject o, jbyteArray h, jlong when)
{
    AC *ac = ac_of(env, h);
    time_t t = gpki_when(when);
    if (!ac) return -1;
    if (X509_cmp_time(ac->info->validity->notBefore, &t) > 0) return X509_V_ERR_CERT_NOT_YET_VALID;
    if (X509_cmp_time(ac->info->validity->notAfter, &t) < 0) return X509_V_ERR_CERT_HAS_EXPIRED;
    return 0;
}

AC_(jbyteArray, GetAttsRoles)(JNIEnv *env, jobject o, jbyteArray h)
{
    AC *ac = ac_of(env, h);
    if (!ac) return NULL;
    jbyteArray r = gpki_new(env, sizeof(gpki_roles));
    STACK_OF(OPENSSL_STRING) *names = roles_of(env, r);
    int i = X509at_get_attr_by_NID(ac->info->attributes, NID_role, -1);
    X509_ATTRIBUTE *a = i >= 0 ? X509at_get_attr(ac->info->attributes, i) : NULL;
    for (int j = 0; a && j < X509_ATTRIBUTE_count(a); j++) {
        ASN1_TYPE *t = X509_ATTRIBUTE_get0_type(a, j);
        const unsigned char *q = t->type == V_ASN1_SEQUENCE ? ASN1_STRING_get0_data(t->value.sequence) : NULL;
        ROLE_SYNTAX *rs = q ? d2i_ROLE_SYNTAX(NULL, &q, ASN1_STRING_length(t->value.sequence)) : NULL;
        if (rs && rs->roleName->type == GEN_URI)
            sk_OPENSSL_STRING_push(names, OPENSSL_strdup((char *)ASN1_STRING_get0_data(rs->roleName->d.uniformResourceIdentifier)));
        ROLE_SYNTAX_free(rs);
    }
    return r;
}
