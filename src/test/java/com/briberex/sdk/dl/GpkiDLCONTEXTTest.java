package com.briberex.sdk.dl;

import static com.briberex.sdk.TestPki.*;
import static org.junit.Assert.*;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCRL;
import com.briberex.sdk.bs.GpkiCTL;
import org.junit.BeforeClass;
import org.junit.Test;

public class GpkiDLCONTEXTTest {
	@BeforeClass
	public static void directory() {
		// slapd is shared by all classes and runs until the JVM exits.
		startSlapd();
	}

	static GpkiDLCONTEXT dl() {
		GpkiDLCONTEXT dl = new GpkiDLCONTEXT();
		dl.Set("127.0.0.1", LDAP_PORT, "o=Test,c=KR");
		return dl;
	}

	@Test
	public void readsEntriesCertificatesAndText() {
		GpkiDLCONTEXT dl = dl();
		String dn = dl.ReadEntryDn("(uid=user1)");
		// The DN comes back with lowercase attribute names.
		assertEquals("uid=user1,ou=Users,o=Test,c=KR", dn);
		GpkiCERTIFICATE[] user = dl.ReadCERTIFICATE(dn, "userCertificate;binary");
		assertEquals(1, user.length);
		assertEquals("user1", user[0].GetUID());
		GpkiCERTIFICATE[] ca = dl.ReadCERTIFICATE("cn=TestInt,o=Test,c=KR", "cACertificate;binary");
		assertEquals("CN=TestInt,O=Test,C=KR", ca[0].GetSubjectName());
		dl.DeleteCERTIFICATEarray(ca);
		assertEquals("user1@test.example", dl.ReadContext(dn, "mail"));
	}

	@Test
	public void readsCrlAndTrustList() {
		GpkiDLCONTEXT dl = dl();
		GpkiCRL crl = new GpkiCRL();
		assertEquals(0, dl.ReadCERTIFICATEREVLIST(crl, "cn=TestInt,o=Test,c=KR", "certificateRevocationList;binary"));
		assertEquals(1, crl.CheckCertificateStatus(cert("user2")));
		GpkiCRL cdp = new GpkiCRL();
		// An unset context works here because the address comes from user1's CDP.
		assertEquals(0, new GpkiDLCONTEXT().ReadCDPCERTIFICATEREVLIST(cdp, cert("user1"), "certificateRevocationList;binary"));
		assertEquals(0, cdp.Verify(cert("int")));
		GpkiCTL ctl = new GpkiCTL();
		// The trust list sits under userSMIMECertificate in the TrustList entry.
		assertEquals(0, dl.ReadCERTIFICATETRUSTLIST(ctl, "cn=TrustList,o=Test,c=KR", "userSMIMECertificate"));
		assertEquals(0, ctl.IsCertificateTrusted(cert("int")));
	}

	@Test
	public void missingEntryOrAttributeThrows() {
		GpkiDLCONTEXT dl = dl();
		// One entry does not exist and one exists without mail; both must throw.
		String[][] reads = { { "cn=Nobody,o=Test,c=KR", "mail" }, { "cn=TestRoot,o=Test,c=KR", "mail" } };
		for (String[] read : reads) {
			assertRefused(() -> dl.ReadContext(read[0], read[1]));
		}
		// A filter that matches nothing throws rather than returning null.
		assertRefused(() -> dl.ReadEntryDn("(uid=nobody)"));
	}
}
