/*
 * Issues an attribute certificate for a holder with two roles, signed with the intermediate's key
 * and certificate. It writes the certificate to a file, reads it into a fresh object, and checks
 * that holder, issuer, serial, roles, validity, signature and time checks survive the round trip.
 */
package com.briberex.sdk.ac;

import static com.briberex.sdk.TestPki.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Date;
import org.junit.Test;

public class GpkiAttCertTest {
	static final Date FROM = new Date(1767225600000L), TO = new Date(1798761600000L); // 2026-01-01, 2027-01-01

	@Test
	public void issuesWritesAndReadsBack() {
		GpkiAttsRoles roles = new GpkiAttsRoles();
		roles.addRole("urn:role:auditor");
		roles.addRole("urn:role:signer");
		GpkiAttCert issued = new GpkiAttCert("User One", FROM, TO, roles, key("int"), cert("int"));
		File f = new File(DIR, "user1.ac");
		issued.Write_File(f.getPath());
		GpkiAttCert ac = new GpkiAttCert();
		ac.Read_File(f.getPath());

		assertEquals("User One", ac.getHolder());
		assertEquals("CN=TestInt,O=Test,C=KR", ac.getIssuer());
		assertEquals(issued.getSerialNumber(), ac.getSerialNumber());
		GpkiAttsRoles back = ac.getRoles();
		assertEquals(2, back.getCount());
		// a SET OF: DER puts the values in order of their encodings
		assertEquals("urn:role:signer urn:role:auditor", back.getRole(0) + " " + back.getRole(1));
		assertEquals("2026-01-01 00:00:00 ~ 2027-01-01 00:00:00", ac.getValidity());
		assertEquals("2026/01/01", ac.getNotBefore("%Y/%m/%d"));
		assertEquals("01.01.2027 00h", ac.getNotAfter("%d.%m.%Y %Hh"));

		// verifySign returns 0 for the issuing certificate and 1 for the root, whose key did not
		// sign it.
		assertEquals(0, ac.verifySign(cert("int")));
		assertEquals(1, ac.verifySign(cert("root")));
		// 1780000000000 lies between FROM (1767225600000) and TO (1798761600000), so it passes;
		// 1800000000000 is past TO and 1700000000000 is before FROM.
		assertEquals(0, ac.verifyTime(new Date(1780000000000L)));
		assertNotEquals(0, ac.verifyTime(new Date(1800000000000L)));
		assertNotEquals(0, ac.verifyTime(new Date(1700000000000L)));
	}
}
