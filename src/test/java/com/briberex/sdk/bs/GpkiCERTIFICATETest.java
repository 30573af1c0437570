/*
 * Reads the test PKI's certificates and CRL and checks their getters, memory round trips, and
 * signature checks against the issuer and a non-issuer. It also checks chain verification that
 * fills a path, the failures that revocation, policy and date cause, Copy and Delete, and the
 * CRL's own calls. The helpers policy and crl build a one-OID policy context and the
 * intermediate's CRL for the Verify calls.
 */
package com.briberex.sdk.bs;

import static com.briberex.sdk.TestPki.*;
import static org.junit.Assert.*;

import java.util.Date;
import org.junit.Test;

public class GpkiCERTIFICATETest {
	static final String POLICY = "1.2.410.200004.5.1.1.7";

	static GpkiPOLICYCONTEXT policy(String oid) {
		GpkiPOLICYCONTEXT p = new GpkiPOLICYCONTEXT();
		p.AddPolicy(oid);
		return p;
	}

	static GpkiCRL crl() {
		GpkiCRL crl = new GpkiCRL();
		crl.Read_File(path("int.crl"));
		return crl;
	}

	@Test
	public void gettersGiveWhatTheScriptPutIn() {
		GpkiCERTIFICATE c = cert("user1");
		assertEquals("UID=user1,CN=User One,OU=Users,O=Test,C=KR", c.GetSubjectName());
		assertEquals("CN=TestInt,O=Test,C=KR", c.GetIssuerName());
		assertEquals("user1", c.GetUID());
		// The intermediate's subject has no UID, so GetUID gives an empty string rather than
		// refusing.
		assertEquals("", cert("int").GetUID());
		assertEquals("1000", c.GetSerialNumber());
		assertEquals("sha256WithRSAEncryption", c.GetAlgID());
		assertEquals("Digital Signature, Key Encipherment", c.GetKeyUsage());
		assertEquals("CA:FALSE", c.GetBasicConstraints());
		// GetAIAS joins the locations with a newline, LDAP before OCSP, and both carry the ports
		// TestPki picked, so the expected text is built at run time.
		assertEquals("ldap://127.0.0.1:" + LDAP_PORT + "/cn=TestInt%2Co=Test%2Cc=KR?cACertificate;binary\n"
				+ "http://127.0.0.1:" + OCSP_PORT + "/", c.GetAIAS());
		assertTrue(c.GetCDP().endsWith("?certificateRevocationList;binary"));
		assertEquals(c.GetNotBefore() + " ~ " + c.GetNotAfter(), c.GetValidity());
		assertTrue(c.GetNotAfter().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		GpkiCERTIFICATE back = new GpkiCERTIFICATE();
		back.Read_Memory(c.Write_Memory());
		assertEquals(c.GetSerialNumber(), back.GetSerialNumber());
		// VerifyCert gives 0 for the issuer that signed the certificate and 1 for the root, which
		// did not.
		assertEquals(0, c.VerifyCert(cert("int")));
		assertEquals(1, c.VerifyCert(cert("root")));
	}

	@Test
	public void verifiesTheChainAndFillsThePath() {
		GpkiPATHS paths = new GpkiPATHS();
		// The root goes in the first list and the intermediate in the second; flags 0 set no
		// option bits.
		assertEquals(0, cert("user1").Verify(paths, certs("root"), certs("int"), policy(POLICY), crl(), 0));
		assertEquals(1, paths.GetCount());
		GpkiCERTIFICATES path = new GpkiCERTIFICATES();
		path.GetPathFromPaths(paths, 0);
		// One path of three certificates; index 2 is the root, and index 3 is past the end and
		// refused.
		assertEquals(3, path.GetCount());
		GpkiCERTIFICATE top = new GpkiCERTIFICATE();
		top.Read_Certificates(path, 2);
		assertEquals("CN=TestRoot,O=Test,C=KR", top.GetSubjectName());
		assertRefused(() -> top.Read_Certificates(path, 3));
	}

	@Test
	public void revocationPolicyAndDateFailures() {
		GpkiPOLICYCONTEXT none = new GpkiPOLICYCONTEXT();
		GpkiCRL noCrl = new GpkiCRL();
		GpkiCERTIFICATE user2 = cert("user2");
		// user2 is listed on int.crl, and with that CRL Verify gives 23; setting bit 0x2 in the
		// flags, or passing an empty CRL, turns the same check into 0.
		assertEquals(23, user2.Verify(new GpkiPATHS(), certs("root"), certs("int"), none, crl(), 0));
		assertEquals(0, user2.Verify(new GpkiPATHS(), certs("root"), certs("int"), none, crl(), 0x2));
		assertEquals(0, user2.Verify(new GpkiPATHS(), certs("root"), certs("int"), none, noCrl, 0));

		GpkiCERTIFICATE user1 = cert("user1");
		// A policy OID that the chain does not carry gives 43, while POLICY passes in the chain
		// test.
		assertEquals(43, user1.Verify(new GpkiPATHS(), certs("root"), certs("int"), policy("1.2.3.4"), noCrl, 0));
		Date y2000 = new Date(946684800000L);
		// Checking at the early fixed instant 946684800000 ms gives 9, and flag bit 0x1 turns that
		// into 0.
		assertEquals(9, user1.Verify(new GpkiPATHS(), certs("root"), certs("int"), none, noCrl, y2000, 0));
		assertEquals(0, user1.Verify(new GpkiPATHS(), certs("root"), certs("int"), none, noCrl, y2000, 0x1));
		// With the intermediate in the root's place and an empty second list, the chain fails.
		assertNotEquals(0, user1.Verify(new GpkiPATHS(), certs("int"), new GpkiCERTIFICATES(), none, noCrl, 0));
	}

	@Test
	public void copyOverwritesThisObject() {
		GpkiCERTIFICATE a = cert("user1"), b = cert("user2");
		// Copy overwrites a with b's content and leaves b as it was; after Delete, a's getters are
		// refused.
		a.Copy(b);
		assertEquals("user2", a.GetUID());
		assertEquals("user2", b.GetUID());
		a.Delete();
		assertRefused(() -> a.GetUID());
	}

	@Test
	public void crlCalls() {
		GpkiCRL crl = crl();
		assertEquals(0, crl.Verify(cert("int")));
		assertEquals(1, crl.Verify(cert("root")));
		assertEquals(1, crl.GetCRLNumber());
		assertEquals(-1, crl.GetDeltaCRLIndicator());
		// CheckCertificateStatus gives 1 for user2, which is listed, and 0 for user1; the copy
		// read back from memory answers the same.
		assertEquals(1, crl.CheckCertificateStatus(cert("user2")));
		assertEquals(0, crl.CheckCertificateStatus(cert("user1")));
		assertTrue(crl.GetNextUpdate().matches("\\d{4}-.*"));
		GpkiCRL back = new GpkiCRL();
		back.Read_Memory(crl.Write_Memory());
		assertEquals(1, back.CheckCertificateStatus(cert("user2")));
		// Bytes that are not a CRL are refused rather than leaving an empty object.
		assertRefused(() -> new GpkiCRL().Read_Memory("no CRL".getBytes()));
	}
}
