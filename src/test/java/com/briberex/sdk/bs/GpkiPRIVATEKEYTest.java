/*
 * Reads user1's encrypted key file under its PIN and checks that it pairs with user1's certificate
 * and no other. It then round-trips the key through every cipher id, a PIN change on a copied
 * file, a freshly generated pair, and PKCS#12 in both protection modes, and it reads a certificate
 * trust list from ctl.der. user1Key is the shared loader, and each test reads the key anew.
 */
package com.briberex.sdk.bs;

import static com.briberex.sdk.TestPki.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class GpkiPRIVATEKEYTest {
	static GpkiPRIVATEKEY user1Key() {
		GpkiPRIVATEKEY k = new GpkiPRIVATEKEY();
		k.Read_File(path("user1.p8"), "user1pin");
		return k;
	}

	@Test
	public void readsUnderThePinAndChecksThePair() {
		GpkiPRIVATEKEY k = user1Key();
		// The private-key CheckPair gives 0 for the matching certificate and 1 for another.
		assertEquals(0, k.CheckPair(cert("user1")));
		assertEquals(1, k.CheckPair(cert("user2")));
		assertRefused(() -> new GpkiPRIVATEKEY().Read_File(path("user1.p8"), "wrong"));
		GpkiPUBLICKEY pub = new GpkiPUBLICKEY();
		pub.ReadFromCertificate(cert("user1"));
		// The public-key CheckPair signals a mismatch by throwing, as the generated-pair test
		// shows, so the call alone is the check.
		pub.CheckPair(k);
		// 0x30 is the DER SEQUENCE tag, the outer type of an RSA private key encoding.
		assertEquals(0x30, k.Write_Memory_As_RSAPrivateKey()[0]);
	}

	@Test
	public void writesUnderEachCipherAndChangesThePin() throws Exception {
		GpkiPRIVATEKEY k = user1Key();
		// Cipher ids 0 to 4 each write the key under its own PIN, and reading it back under that
		// PIN must still give a key that pairs.
		for (int cipher = 0; cipher <= 4; cipher++) {
			GpkiPRIVATEKEY back = new GpkiPRIVATEKEY();
			back.Read_Memory(k.Write_Memory("pin" + cipher, cipher), "pin" + cipher);
			assertEquals("cipher " + cipher, 0, back.CheckPair(cert("user1")));
		}
		File f = new File(DIR, "changed.p8");
		// The copy leaves user1.p8 under its old PIN for the other tests, and REPLACE_EXISTING
		// lets a rerun overwrite an earlier copy.
		Files.copy(new File(path("user1.p8")).toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		k.ChangePIN_File(f.getPath(), "user1pin", "newpin", 0);
		GpkiPRIVATEKEY changed = new GpkiPRIVATEKEY();
		changed.Read_File(f.getPath(), "newpin");
		assertEquals(0, changed.CheckPair(cert("user1")));
		// After the change the old PIN no longer opens the file, so a second change from it is
		// refused.
		assertRefused(() -> k.ChangePIN_File(f.getPath(), "user1pin", "other", 0));
	}

	@Test
	public void generatedPairsMatchOnlyEachOther() {
		GpkiPUBLICKEY pub = new GpkiPUBLICKEY();
		GpkiPRIVATEKEY priv = new GpkiPRIVATEKEY();
		GpkiPUBLICKEY.GenerateKeyPair(pub, priv, 1024);
		pub.CheckPair(priv);
		GpkiPUBLICKEY back = new GpkiPUBLICKEY();
		back.Read_Memory(pub.Write_Memory());
		back.CheckPair(priv);
		// The generated public key refuses user1's key, so a pair matches only its own half.
		assertRefused(() -> back.CheckPair(user1Key()));
	}

	@Test
	public void pkcs12RoundTrips() {
		GpkiCERTIFICATE c = cert("user1");
		for (int protect = 0; protect <= 1; protect++) {
			// Both protect values are written and read back under the same password; a wrong
			// password is refused below.
			byte[] p12 = c.write_To_Memory_InPKCS12(protect, c, user1Key(), "p12pw");
			GpkiCERTIFICATE c2 = new GpkiCERTIFICATE();
			GpkiPRIVATEKEY k2 = new GpkiPRIVATEKEY();
			assertEquals(0, c.read_From_Memory_InPKCS12(c2, k2, p12, "p12pw"));
			assertEquals("user1", c2.GetUID());
			assertEquals(0, k2.CheckPair(c2));
		}
		byte[] p12 = c.write_To_Memory_InPKCS12(1, c, user1Key(), "p12pw");
		assertRefused(() -> c.read_From_Memory_InPKCS12(new GpkiCERTIFICATE(), new GpkiPRIVATEKEY(), p12, "wrong"));
	}

	@Test
	public void trustList() {
		GpkiCTL ctl = new GpkiCTL();
		ctl.Read_File(path("ctl.der"));
		// Verify gives 0 against the root and 1 against the intermediate.
		assertEquals(0, ctl.Verify(cert("root")));
		assertEquals(1, ctl.Verify(cert("int")));
		// IsCertificateTrusted gives 0 for the intermediate and 1 for user1.
		assertEquals(0, ctl.IsCertificateTrusted(cert("int")));
		assertEquals(1, ctl.IsCertificateTrusted(cert("user1")));
		GpkiCTL back = new GpkiCTL();
		back.Read_Memory(ctl.Write_Memory());
		// In the list [user1, int], index 1 (int) gives 0 and index 0 (user1) gives 1.
		assertEquals(0, back.IsCertificateFromCertificatesTrusted(certs("user1", "int"), 1));
		assertEquals(1, back.IsCertificateFromCertificatesTrusted(certs("user1", "int"), 0));
	}
}
