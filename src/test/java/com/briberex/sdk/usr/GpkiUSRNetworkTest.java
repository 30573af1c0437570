/*
 * Starts the LDAP directory and OCSP responder before each test; each server starts at most once
 * while it runs. It checks path building from the directory, simple CRL and OCSP checks, full path
 * checks with revocation, and a certificate verifier that falls back from OCSP to the directory's
 * CRL and then to its file cache. dirs builds a finder list for the one local directory.
 */
package com.briberex.sdk.usr;

import static com.briberex.sdk.TestPki.*;
import static org.junit.Assert.*;

import com.briberex.sdk.bs.GpkiCERTIFICATES;
import com.briberex.sdk.va.GpkiVACONTEXT;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;

public class GpkiUSRNetworkTest {
	@Before
	public void servers() {
		startSlapd();
		startOcsp();
	}

	static GpkiLDAPFINDERLIST dirs() {
		GpkiLDAPFINDERLIST dirs = new GpkiLDAPFINDERLIST();
		// Points at the local directory on LDAP_PORT, with base o=Test and the attributes that
		// hold CA certificates and CRLs.
		dirs.Add("127.0.0.1", LDAP_PORT, "o=Test", "cACertificate;binary", "certificateRevocationList;binary", "c=KR");
		return dirs;
	}

	@Test(timeout = 60000)
	public void buildsThePathFromTheDirectory() {
		GpkiCERTIFICATES path = new GpkiCERTIFICATES();
		new GpkiUSR().GetCertificatesOnPath(path, cert("user1"), dirs(), null, 5);
		// user1's path gets two certificates from the directory; with an empty finder list nothing
		// can be fetched, and the call is refused.
		assertEquals(2, path.GetCount());
		assertRefused(() -> new GpkiUSR().GetCertificatesOnPath(path, cert("int"), new GpkiLDAPFINDERLIST(), null, 5));
	}

	@Test
	public void simpleVerificationByCrlAndOcsp() {
		GpkiUSR usr = new GpkiUSR();
		for (String by : new String[] { "CRL", "OCSP" }) {
			// Both methods give 0 for user1 and 23 for revoked user2; user2's checks pass null for
			// the signing certificate and key.
			assertEquals(by, 0, usr.SimpleVerifyCertificate(cert("user1"), cert("root"), cert("user1"), key("user1"), by));
			assertEquals(by, 23, usr.SimpleVerifyCertificate(cert("user2"), cert("root"), null, null, by));
		}
		// Path validation alone accepts user2 despite its revocation.
		assertEquals(0, usr.SimplePathValidateCertificate(cert("user2"), cert("root"), null));
		// At the fixed instant 2000000000000 ms, user1 fails with 10.
		assertEquals(10, usr.SimpleVerifyCertificateTime(cert("user1"), cert("root"), null, null, new Date(2000000000000L), ""));
	}

	@Test
	public void fullPathCheckAndRevocation() {
		GpkiVACONTEXT va = new GpkiVACONTEXT();
		va.Set("HTTP", "127.0.0.1", OCSP_PORT, null);
		GpkiUSR usr = new GpkiUSR();
		assertEquals(0, usr.FullPathCheck(certs("user1"), certs("int"), certs("root"), cert("user1"), key("user1"), va, dirs(), new Date(), 0));
		// FullPathCheck gives 23 for user2. CheckRevocation reports through getnRevoked, 1 for
		// user2 and then 0 for user1, so each call sets the count anew.
		assertEquals(23, usr.FullPathCheck(certs("user2"), certs("int"), certs("root"), cert("user1"), key("user1"), va, dirs(), new Date(), 0));
		usr.CheckRevocation(cert("user2"), cert("int"), certs("root"), certs("root"), cert("user1"), key("user1"), va, dirs(), new Date(), 0);
		assertEquals(1, usr.getnRevoked());
		usr.CheckRevocation(cert("user1"), cert("int"), certs("root"), certs("root"), cert("user1"), key("user1"), va, dirs(), new Date(), 0);
		assertEquals(0, usr.getnRevoked());
	}

	static GpkiCERTVERIFIER verifier(int ocspPort) throws Exception {
		File config = new File(DIR, "verifier" + ocspPort + ".conf");
		// One config per OCSP port, as key=value lines, keeps the up and down verifiers apart,
		// while both share the cache directory.
		Files.write(config.toPath(), ("ocsp_url=http://127.0.0.1:" + ocspPort + "/\nldap=127.0.0.1:" + LDAP_PORT + "\n").getBytes());
		return new GpkiCERTVERIFIER(cert("root"), config.getPath(), new File(DIR, "cache").getPath());
	}

	@Test
	public void certificateVerifier() throws Exception {
		GpkiCERTVERIFIER up = verifier(OCSP_PORT);
		assertEquals(0, up.VerifyCertAtOnce_OnlyOcsp(cert("user1"), cert("user1"), key("user1")));
		assertEquals(23, up.VerifyCertAtOnce(cert("user2"), cert("user1"), key("user1")));
		up.Close();
		// A free port has no listener, so OCSP fails. VerifyCertAtOnce still gives 0 and 23
		// through the directory's CRL, but the OCSP-only call is refused.
		GpkiCERTVERIFIER down = verifier(freePort());
		assertEquals(0, down.VerifyCertAtOnce(cert("user1"), cert("user1"), key("user1")));
		assertEquals(23, down.VerifyCertAtOnce(cert("user2"), cert("user1"), key("user1")));
		assertEquals(2, new File(DIR, "cache").list().length); // the intermediate and its CRL
		assertRefused(() -> down.VerifyCertAtOnce_OnlyOcsp(cert("user1"), cert("user1"), key("user1")));
		stopSlapd(); // the directory down too: the CRL comes from the cache
		// stopSlapd sets slapd to null, so the @Before of any later test starts it again.
		GpkiCERTVERIFIER offline = verifier(freePort());
		assertEquals(0, offline.VerifyCertAtOnce(cert("user1"), cert("user1"), key("user1")));
		assertEquals(23, offline.VerifyCertAtOnce(cert("user2"), cert("user1"), key("user1")));
	}
}
