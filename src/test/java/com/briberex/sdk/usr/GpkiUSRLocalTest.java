/*
 * Stores and deletes user1's key and certificate in a password-protected storage directory and
 * classifies four certificates by date. It also checks chain verification with and without trust
 * lists, trust-list path checks, and finding the top certificate from a chain directory.
 */
package com.briberex.sdk.usr;

import static com.briberex.sdk.TestPki.*;
import static org.junit.Assert.*;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCTL;
import com.briberex.sdk.bs.GpkiPATHS;
import com.briberex.sdk.bs.GpkiPOLICYCONTEXT;
import java.io.File;
import java.util.Date;
import org.junit.Test;

public class GpkiUSRLocalTest {
	static GpkiCTL ctl(String name) {
		GpkiCTL ctl = new GpkiCTL();
		ctl.Read_File(path(name + ".der"));
		return ctl;
	}

	@Test
	public void keyInfoInTheStorage() {
		GpkiUSRSTORAGE stor = new GpkiUSRSTORAGE(new File(DIR, "storage").getPath());
		GpkiPKIINFO info = new GpkiPKIINFO();
		info.Set(key("user1"), cert("user1"));
		// Write, Read and DeletePKIInfo all take the same name and password. A wrong password is
		// refused and leaves the entry, which the right password then deletes.
		info.Write("user1", "pw1", stor);
		GpkiPKIINFO back = new GpkiPKIINFO();
		back.Read("user1", "pw1", stor);
		GpkiUSR usr = new GpkiUSR();
		assertRefused(() -> back.Read("user1", "wrong", stor));
		assertRefused(() -> usr.DeletePKIInfo("user1", "wrong", stor));
		usr.DeletePKIInfo("user1", "pw1", stor);
		assertRefused(() -> back.Read("user1", "pw1", stor));
	}

	@Test
	public void theFourDateCases() {
		GpkiUSR usr = new GpkiUSR();
		String[] names = { "user1", "soon", "future", "expired" };
		// CheckDate100 returns each name's index: 0 for user1, 1 for soon, 2 for future and 3 for
		// expired.
		for (int i = 0; i < names.length; i++) assertEquals(names[i], i, usr.CheckDate100(cert(names[i])));
		// CheckDateMessage gives null for user1, a text naming 49 or 50 days for soon, and
		// different texts for future and expired.
		assertNull(usr.CheckDateMessage(cert("user1")));
		assertTrue(usr.CheckDateMessage(cert("soon")).matches(".*\\b(49|50) days.*"));
		assertNotEquals(usr.CheckDateMessage(cert("future")), usr.CheckDateMessage(cert("expired")));
	}

	@Test
	public void pathChecksWithAndWithoutTrustLists() {
		GpkiUSR usr = new GpkiUSR();
		GpkiPATHS paths = new GpkiPATHS();
		GpkiPOLICYCONTEXT none = new GpkiPOLICYCONTEXT();
		assertEquals(0, usr.CertificateVerify(paths, cert("user1"), certs("int"), certs("root"), null, none, new Date(), 0));
		// The same GpkiPATHS is reused, so after two successful calls it holds two paths.
		assertEquals(0, usr.CertificateVerify(paths, cert("user1"), certs("int"), certs("root"), ctl("ctl"), none, new Date(), 0));
		assertEquals(2, paths.GetCount());
		// ctl-int.der in place of ctl.der gives 27, and the expired certificate gives 10.
		assertEquals(27, usr.CertificateVerify(paths, cert("user1"), certs("int"), certs("root"), ctl("ctl-int"), none, new Date(), 0));
		assertEquals(10, usr.CertificateVerify(paths, cert("expired"), certs("int"), certs("root"), null, none, new Date(), 0));

		// CTLCheckPath gives 0 for the root with [int, root], and 1 when user1 replaces root in
		// the list or when the intermediate is the certificate checked.
		assertEquals(0, usr.CTLCheckPath(path("ctl.der"), cert("root"), certs("int", "root")));
		assertEquals(1, usr.CTLCheckPath(path("ctl.der"), cert("root"), certs("int", "user1")));
		assertEquals(1, usr.CTLCheckPath(path("ctl.der"), cert("int"), certs("int")));

		// top starts as user2's certificate and is overwritten with the root found from user1
		// through the chain directory; the storage directory is refused.
		GpkiCERTIFICATE top = cert("user2");
		usr.GetTopCert(top, cert("user1"), path("chain"));
		assertEquals("CN=TestRoot,O=Test,C=KR", top.GetSubjectName());
		assertRefused(() -> usr.GetTopCert(top, cert("user1"), path("storage")));
	}
}
