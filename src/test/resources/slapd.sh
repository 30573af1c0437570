#!/usr/bin/env bash
# Runs Debian's slapd on 127.0.0.1:$2 in the foreground, with a throwaway config in $1, loaded
# with the test PKI in $3: the CA entries (certificates, CRL, trust list) and a user entry.
set -e
rm -rf "$1" && mkdir -p "$1/db"
d=$(cd "$1" && pwd) p=$(cd "$3" && pwd)
for c in root int user1; do openssl x509 -in $p/$c.pem -outform DER -out $d/$c.der; done
for c in root int; do openssl crl -in $p/$c.crl -outform DER -out $d/$c.crl.der; done
cat > $d/slapd.conf <<EOF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
pidfile $d/slapd.pid
modulepath /usr/lib/ldap
moduleload back_mdb
database mdb
suffix "c=KR"
directory $d/db
EOF
cat > $d/data.ldif <<EOF
dn: c=KR
objectClass: country
c: KR

dn: o=Test,c=KR
objectClass: organization
o: Test

dn: cn=TestRoot,o=Test,c=KR
objectClass: applicationProcess
objectClass: pkiCA
cn: TestRoot
cACertificate;binary:< file://$d/root.der
certificateRevocationList;binary:< file://$d/root.crl.der

dn: cn=TestInt,o=Test,c=KR
objectClass: applicationProcess
objectClass: pkiCA
cn: TestInt
cACertificate;binary:< file://$d/int.der
certificateRevocationList;binary:< file://$d/int.crl.der

dn: cn=TrustList,o=Test,c=KR
objectClass: inetOrgPerson
cn: TrustList
sn: TrustList
userSMIMECertificate:< file://$p/ctl.der

dn: ou=Users,o=Test,c=KR
objectClass: organizationalUnit
ou: Users

dn: uid=user1,ou=Users,o=Test,c=KR
objectClass: inetOrgPerson
objectClass: pkiUser
uid: user1
cn: User One
sn: One
mail: user1@test.example
userCertificate;binary:< file://$d/user1.der
EOF
slapadd -q -f $d/slapd.conf -l $d/data.ldif
exec slapd -d 0 -f $d/slapd.conf -h ldap://127.0.0.1:$2/
