/*
 * Stand-in for libgpkijni_vid-2.2 (GpkiVID): VID checks on OpenSSL 3. Not the real library.
 * The VID is a subjectAltName otherName of type 1.2.410.200004.10.1.1 whose value is
 * SEQUENCE { realName UTF8String, SEQUENCE OF SEQUENCE { SEQUENCE { hashAlg [0] EXPLICIT
 * AlgorithmIdentifier OPTIONAL, virtualID [1] EXPLICIT OCTET STRING } } };
 * virtualID = H(H(DER of SEQUENCE { PrintableString idn, BIT STRING randomNum })).
 */
#include <string.h>
#include <openssl/asn1t.h>
#include "gpki.h"
#include "com_briberex_sdk_vid_GpkiVID.h"
#define VID(ret, name) J(ret, vid_GpkiVID__1GPKI_1VID_1##name)

typedef struct { X509_ALGOR *hashAlg; ASN1_OCTET_STRING *virtualID; } VID_VALUE;
typedef struct { VID_VALUE *vid; } VID_IDENTIFY;
typedef struct { ASN1_UTF8STRING *realName; STACK_OF(VID_IDENTIFY) *ids; } VID_INFO;
typedef struct { ASN1_PRINTABLESTRING *idn; ASN1_BIT_STRING *randomNum; } VID_INPUT;
DEFINE_STACK_OF(VID_IDENTIFY)
DECLARE_ASN1_ITEM(VID_VALUE)
DECLARE_ASN1_ITEM(VID_IDENTIFY)
DECLARE_ASN1_FUNCTIONS(VID_INFO)
DECLARE_ASN1_FUNCTIONS(VID_INPUT)

ASN1_SEQUENCE(VID_VALUE) = {
    ASN1_EXP_OPT(VID_VALUE, hashAlg, X509_ALGOR, 0),
    ASN1_EXP(VID_VALUE, virtualID, ASN1_OCTET_STRING, 1)
} ASN1_SEQUENCE_END(VID_VALUE)
ASN1_SEQUENCE(VID_IDENTIFY) = { ASN1_SIMPLE(VID_IDENTIFY, vid, VID_VALUE) } ASN1_SEQUENCE_END(VID_IDENTIFY)
ASN1_SEQUENCE(VID_INFO) = {
    ASN1_SIMPLE(VID_INFO, realName, ASN1_UTF8STRING),
    ASN1_SEQUENCE_OF(VID_INFO, ids, VID_IDENTIFY)
} ASN1_SEQUENCE_END(VID_INFO)
ASN1_SEQUENCE(VID_INPUT) = {
    ASN1_SIMPLE(VID_INPUT, idn, ASN1_PRINTABLESTRING),
    ASN1_SIMPLE(VID_INPUT, randomNum, ASN1_BIT_STRING)
} ASN1_SEQUENCE_END(VID_INPUT)
IMPLEMENT_ASN1_FUNCTIONS(VID_INFO)
IMPLEMENT_ASN1_FUNCTIONS(VID_INPUT)

/* The certificate's VID, or NULL (thrown); sets GpkiVID.hashAlg and gives the digest */
static VID_INFO *cert_vid(JNIEnv *env, jobject o, jbyteArray cert, const EVP_MD **md)
{
    X509 *x = gpki_x509(env, cert);
    GENERAL_NAMES *san = x ? X509_get_ext_d2i(x, NID_subject_alt_name, NULL, NULL) : NULL;
    ASN1_OBJECT *oid = OBJ_txt2obj("1.2.410.200004.10.1.1", 1);
    VID_INFO *info = NULL;
    for (int i = 0; !info && i < sk_GENERAL_NAME_num(san); i++) {
        GENERAL_NAME *g = sk_GENERAL_NAME_value(san, i);
        if (g->type != GEN_OTHERNAME || OBJ_cmp(g->d.otherName->type_id, oid) || g->d.otherName->value->type != V_ASN1_SEQUENCE)
            continue;
        const unsigned char *q = ASN1_STRING_get0_data(g->d.otherName->value->value.sequence);
        info = d2i_VID_INFO(NULL, &q, ASN1_STRING_length(g->d.otherName->value->value.sequence));
    }
    GENERAL_NAMES_free(san);
    ASN1_OBJECT_free(oid);
    if (x && (!info || sk_VID_IDENTIFY_num(info->ids) < 1)) {
        gpki_throw(env, "GPKI_VID", "the certificate has no VID");
        VID_INFO_free(info);
        return NULL;
    }
    if (!info) return NULL;
    X509_ALGOR *alg = sk_VID_IDENTIFY_value(info->ids, 0)->vid->hashAlg;
    int nid = alg ? OBJ_obj2nid(alg->algorithm) : NID_sha256, id;
    for (id = 6; id > 0 && (!gpki_md(id, 0) || EVP_MD_get_type(gpki_md(id, 0)) != nid); id--)
        ;
    *md = gpki_md(id, 0);
    if (!*md) {
        gpki_throw(env, "GPKI_VID", "the VID's hash is not supported");
        VID_INFO_free(info);
        return NULL;
    }
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "hashAlg", "I"), id);
    return info;
}

VID(jbyteArray, GetRandomNum)(JNIEnv *env, jobject o, jbyteArray priv)
{
    gpki_key *k = gpki_ptr(env, priv);
    if (k && !k->random) FAIL("the key has no randomNum");
    return k && k->random ? gpki_bytes(env, ASN1_STRING_get0_data(k->random), ASN1_STRING_length(k->random)) : NULL;
}

VID(jbyteArray, GetVID_1FromCert)(JNIEnv *env, jobject o, jbyteArray cert)
{
    const EVP_MD *md;
    VID_INFO *info = cert_vid(env, o, cert, &md);
    if (!info) return NULL;
    ASN1_OCTET_STRING *v = sk_VID_IDENTIFY_value(info->ids, 0)->vid->virtualID;
    jbyteArray r = gpki_bytes(env, ASN1_STRING_get0_data(v), ASN1_STRING_length(v));
    VID_INFO_free(info);
    return r;
}

VID(jint, CompareInputVID_1WithCert)(JNIEnv *env, jobject o, jbyteArray cert, jstring idn, jbyteArray random)
{
    const EVP_MD *md;
    VID_INFO *info = cert_vid(env, o, cert, &md);
    if (!info) return -1;
    int n;
    unsigned char *rn = gpki_copy(env, random, &n), *der = NULL, h[EVP_MAX_MD_SIZE];
    char *s = gpki_str(env, idn);
    unsigned int hn;
    VID_INPUT *in = VID_INPUT_new();
    ASN1_STRING_set(in->idn, s, -1);
    ASN1_BIT_STRING_set(in->randomNum, rn, n);
    in->randomNum->flags = (in->randomNum->flags & ~0x07) | ASN1_STRING_FLAG_BITS_LEFT;   /* no unused bits */
    int dn = i2d_VID_INPUT(in, &der);
    EVP_Digest(der, dn, h, &hn, md, NULL);
    EVP_Digest(h, hn, h, &hn, md, NULL);
    ASN1_OCTET_STRING *v = sk_VID_IDENTIFY_value(info->ids, 0)->vid->virtualID;
    jint r = ASN1_STRING_length(v) == (int)hn && !memcmp(ASN1_STRING_get0_data(v), h, hn) ? 0 : 1;
    OPENSSL_free(der);
    VID_INPUT_free(in);
    VID_INFO_free(info);
    free(rn);
    free(s);
    return r;
}
