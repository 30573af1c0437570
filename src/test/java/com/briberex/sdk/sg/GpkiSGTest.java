/*
 * Signs a message with user1's or user2's key and certificate at a fixed time. It checks the
 * signature in its wrapped form, as a bare core value, through files, against the chain with a
 * CRL, and as raw bytes with a public key. signed is the shared helper, and a separate verifier
 * shows that setSignature alone is enough to verify.
 */
package com.briberex.sdk.sg;

import static com.briberex.sdk.TestPki.*;
import static org.junit.Assert.*;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCRL;
import com.briberex.sdk.bs.GpkiPOLICYCONTEXT;
import com.briberex.sdk.bs.GpkiPUBLICKEY;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import org.junit.Test;

public class GpkiSGTest {
	static final byte[] MSG = "a signed message".getBytes();
	static final Date WHEN = new Date(1767225600000L); // 2026-01-01 00:00:00 UTC

	static GpkiSG signed(String who) {
		GpkiSG sg = new GpkiSG();
		sg.MakeSignature(MSG, key(who), cert(who), WHEN);
		return sg;
	}

	@Test
	public void signsWithADateAndVerifies() {
		GpkiSG sg = signed("user1");
		GpkiSG verifier = new GpkiSG();
		verifier.setSignature(sg.getSignature());
		assertEquals(0, verifier.VerifySignature());
		// Compared in whole seconds: 1767225600000 / 1000 = 1767225600 on both sides.
		assertEquals(WHEN.getTime() / 1000, verifier.getSign_Time().getTime() / 1000);
		assertArrayEquals(MSG, verifier.GetOriginalMessage());
		GpkiCERTIFICATE signer = new GpkiCERTIFICATE();
		verifier.GetSignerCertificate(signer);
		assertEquals("user1", signer.GetUID());

		byte[] bad = sg.getSignature().clone();
		// ISO-8859-1 maps each byte to one char, so the string index is the byte index of the
		// embedded message.
		int at = new String(bad, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("signed message");
		// Flipping the low bit of one message byte breaks the signature, and VerifySignature gives
		// 1.
		bad[at] ^= 1;
		verifier.setSignature(bad);
		assertEquals(1, verifier.VerifySignature());
	}

	@Test
	public void coreSignatures() {
		GpkiSG sg = new GpkiSG();
		sg.MakeSignature_Core(MSG, key("user1"), cert("user1"));
		// Core verification gives 0 for the signed message, 1 for another, and 9 at the early
		// instant 946684800000 ms, the same code that certificate Verify gives there.
		assertEquals(0, sg.VerifySignature_Core(MSG, cert("user1"), new Date()));
		assertEquals(1, sg.VerifySignature_Core("another".getBytes(), cert("user1"), new Date()));
		assertEquals(9, sg.VerifySignature_Core(MSG, cert("user1"), new Date(946684800000L)));
		GpkiSG cms = signed("user1");
		// GetCoreSignatureValue fills signature_core from the wrapped signature, and 256 bytes
		// matches the 2048-bit key.
		cms.GetCoreSignatureValue();
		assertEquals(256, cms.getSignature_core().length);
	}

	@Test
	public void verifiesTheSignerAgainstThePki() {
		GpkiPOLICYCONTEXT none = new GpkiPOLICYCONTEXT();
		GpkiCRL crl = new GpkiCRL();
		crl.Read_File(path("int.crl"));
		// user2 is listed on int.crl and gives 23, unless bit 0x2 is set in the flags.
		assertEquals(0, signed("user1").VerifySignatureAndCertificate(certs("root"), certs("int"), none, crl, 0));
		assertEquals(23, signed("user2").VerifySignatureAndCertificate(certs("root"), certs("int"), none, crl, new Date(), 0));
		assertEquals(0, signed("user2").VerifySignatureAndCertificate(certs("root"), certs("int"), none, crl, 0x2));
	}

	@Test
	public void fileRoundTrip() throws Exception {
		File msg = new File(DIR, "sg.txt"), sig = new File(DIR, "sg.p7"), out = new File(DIR, "sg.out");
		Files.write(msg.toPath(), MSG);
		GpkiSG sg = new GpkiSG();
		// This writes the wrapped signature to sg.p7; the later three-argument MakeSignature_File
		// takes no output path, and VerifySignature_Core_File then checks against the message
		// file.
		sg.MakeSignature_File(msg.getPath(), sig.getPath(), key("user1"), cert("user1"), WHEN);
		assertEquals(0, sg.VerifySignature_File(sig.getPath()));
		sg.GetOriginalMessage_File(sig.getPath(), out.getPath());
		assertArrayEquals(MSG, Files.readAllBytes(out.toPath()));
		GpkiCERTIFICATE signer = new GpkiCERTIFICATE();
		sg.GetSignerCertificate_File(signer, sig.getPath());
		assertEquals("user1", signer.GetUID());
		GpkiCRL crl = new GpkiCRL();
		crl.Read_File(path("int.crl"));
		// Here root and int go in one list, unlike the two lists of the other chain checks.
		assertEquals(0, sg.VerifySignatureAndCertificate_File(sig.getPath(), certs("root", "int"), new GpkiPOLICYCONTEXT(), crl));
		sg.MakeSignature_File(msg.getPath(), key("user1"), cert("user1"));
		assertEquals(0, sg.VerifySignature_Core_File(msg.getPath(), cert("user1")));
	}

	@Test
	public void rawSignatures() {
		GpkiPUBLICKEY pub = new GpkiPUBLICKEY();
		pub.ReadFromCertificate(cert("user1"));
		// SignRawByte takes the public key too and refuses a private key that does not match it.
		byte[] sig = GpkiSG.SignRawByte(MSG, key("user1"), pub);
		assertEquals(0, GpkiSG.VerifySignRawByte(MSG, sig, pub));
		assertEquals(1, GpkiSG.VerifySignRawByte("another".getBytes(), sig, pub));
		assertRefused(() -> GpkiSG.SignRawByte(MSG, key("user2"), pub));
	}
}
