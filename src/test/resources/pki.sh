#!/usr/bin/env bash
# Makes the test PKI in $1 with the openssl command; its URLs name the directory at
# 127.0.0.1:$2 and the OCSP responder at 127.0.0.1:$3.
set -e
rm -rf "$1" && mkdir -p "$1" && cd "$1"
L=ldap://127.0.0.1:$2 O=http://127.0.0.1:$3/
cat > ca.cnf <<EOF
[ca]
default_ca = int
[int]
database = int.db
new_certs_dir = .
certificate = int.pem
private_key = int.key
serial = int.srl
crlnumber = int.crlnum
default_md = sha256
default_days = 365
default_crl_days = 30
policy = any
preserve = yes
unique_subject = no
[root]
database = root.db
certificate = root.pem
private_key = root.key
crlnumber = root.crlnum
default_md = sha256
default_crl_days = 30
[any]
countryName = optional
organizationName = optional
organizationalUnitName = optional
commonName = supplied
userId = optional
[req]
distinguished_name = dn
[dn]
[root_ext]
basicConstraints = critical, CA:TRUE
keyUsage = critical, keyCertSign, cRLSign
[int_ext]
basicConstraints = critical, CA:TRUE
keyUsage = critical, keyCertSign, cRLSign
certificatePolicies = 2.5.29.32.0
[user_ext]
basicConstraints = CA:FALSE
keyUsage = critical, digitalSignature, keyEncipherment
certificatePolicies = 1.2.410.200004.5.1.1.7
authorityInfoAccess = caIssuers;URI:$L/cn=TestInt%2Co=Test%2Cc=KR?cACertificate;binary, OCSP;URI:$O
crlDistributionPoints = URI:$L/cn=TestInt%2Co=Test%2Cc=KR?certificateRevocationList;binary
[ocsp_ext]
basicConstraints = CA:FALSE
keyUsage = critical, digitalSignature
extendedKeyUsage = OCSPSigning
EOF
touch int.db root.db && echo 1000 > int.srl && echo 01 | tee int.crlnum > root.crlnum
key() { openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out $1.key 2>/dev/null; }
key root
openssl req -new -x509 -key root.key -subj /C=KR/O=Test/CN=TestRoot -days 3650 -config ca.cnf -extensions root_ext -out root.pem
key int
openssl req -new -key int.key -subj /C=KR/O=Test/CN=TestInt -config ca.cnf -out int.csr
openssl x509 -req -in int.csr -CA root.pem -CAkey root.key -set_serial 2 -days 3650 -extfile ca.cnf -extensions int_ext -out int.pem 2>/dev/null
issue() { # name subject extensions [options of openssl ca]
	[ -f $1.key ] || key $1
	openssl req -new -key $1.key -subj "$2" -config ca.cnf -out $1.csr
	openssl ca -batch -config ca.cnf -extensions $3 -in $1.csr -out $1.pem -notext "${@:4}" 2>/dev/null
}
issue user1 "/C=KR/O=Test/OU=Users/CN=User One/UID=user1" user_ext
issue user2 "/C=KR/O=Test/OU=Users/CN=User Two/UID=user2" user_ext
openssl ca -batch -config ca.cnf -revoke user2.pem 2>/dev/null
openssl ca -batch -config ca.cnf -gencrl -out int.crl 2>/dev/null
openssl ca -batch -config ca.cnf -name root -gencrl -out root.crl 2>/dev/null
openssl pkcs8 -topk8 -v2 aes-256-cbc -in user1.key -passout pass:user1pin -outform DER -out user1.p8
ctl() { # name certificates: the root's trust list (CMS SignedData over a SEQUENCE OF OCTET STRING) of their SHA-256
	n=$1 && shift && printf 'asn1 = SEQUENCE:ctl\n[ctl]\n' > $n.cnf
	for c; do printf '%s = FORMAT:HEX,OCTETSTRING:%s\n' $c "$(openssl x509 -in $c.pem -outform DER | openssl dgst -sha256 -r | cut -c1-64)" >> $n.cnf; done
	openssl asn1parse -genconf $n.cnf -out $n.content -noout
	openssl cms -sign -binary -nodetach -md sha256 -in $n.content -signer root.pem -inkey root.key -outform DER -out $n.der
}
ctl ctl int root
ctl ctl-int int
# VID: a user key carrying randomNum (unencrypted PKCS#8 with the attribute), and a certificate
# whose VID is made from it and an idn
RN=0102030405060708090a0b0c0d0e0f1011121380 IDN=8001011234567
key vid
printf 'asn1 = SEQUENCE:p8\n[p8]\nv = INTEGER:0\nalg = SEQUENCE:alg\nkey = FORMAT:HEX,OCTETSTRING:%s\nattrs = IMPLICIT:0,SETWRAP,SEQUENCE:attr\n[alg]\noid = OID:rsaEncryption\np = NULL\n[attr]\noid = OID:1.2.410.200004.10.1.1.3\nv = SETWRAP,FORMAT:HEX,BITSTRING:%s\n' \
	"$(openssl rsa -in vid.key -traditional -outform DER 2>/dev/null | od -An -tx1 | tr -d ' \n')" $RN > vidkey.cnf
openssl asn1parse -genconf vidkey.cnf -out vid.p8 -noout
printf 'asn1 = SEQUENCE:v\n[v]\nidn = PRINTABLESTRING:%s\nrn = FORMAT:HEX,BITSTRING:%s\n' $IDN $RN > vidin.cnf
openssl asn1parse -genconf vidin.cnf -out vid.in -noout
cat >> ca.cnf <<EOF
[vid_ext]
subjectAltName = otherName:1.2.410.200004.10.1.1;SEQUENCE:vid_info
[vid_info]
realName = UTF8:User Vid
ids = SEQUENCE:vid_ids
[vid_ids]
id = SEQUENCE:vid_identify
[vid_identify]
vid = SEQUENCE:vid_value
[vid_value]
hashAlg = EXPLICIT:0,SEQUENCE:vid_alg
virtualID = EXPLICIT:1,FORMAT:HEX,OCTETSTRING:$(openssl dgst -sha256 -binary vid.in | openssl dgst -sha256 -r | cut -c1-64)
[vid_alg]
alg = OID:sha256
EOF
issue vid "/C=KR/O=Test/OU=Users/CN=User Vid" vid_ext
issue ocsp "/C=KR/O=Test/CN=TestOCSP" ocsp_ext
# the date cases, and a directory of CA certificates
for c in soon future expired; do cp user1.key $c.key; done
issue soon "/C=KR/O=Test/CN=Soon" user_ext -days 50
issue future "/C=KR/O=Test/CN=Future" user_ext -startdate $(date -u -d '+30 days' +%Y%m%d%H%M%SZ) -enddate $(date -u -d '+400 days' +%Y%m%d%H%M%SZ)
issue expired "/C=KR/O=Test/CN=Expired" user_ext -startdate 20200101000000Z -enddate 20210101000000Z
mkdir chain && cp root.pem int.pem chain/
