/*
 * Encrypts a message for one or two recipient certificates and decrypts it with each recipient's
 * key, with or without the certificate, over cipher ids 0 to 4. It also checks the session key and
 * IV that EncryptGetKey exposes, adding and removing a header, file encryption, and raw RSA
 * encryption with a public key.
 */
package com.briberex.sdk.pe;

import static com.briberex.sdk.TestPki.*;
import static org.junit.Assert.*;

import com.briberex.sdk.bs.GpkiPUBLICKEY;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class GpkiPETest {
	static final byte[] MSG = "for two recipients".getBytes();

	@Test
	public void twoRecipientsEachDecrypt() {
		GpkiPE pe = new GpkiPE();
		for (int cipher = 0; cipher <= 4; cipher++) {
			// One ciphertext serves both users, and each decrypts it alone, through the key-only
			// overload or the certificate-and-key overload.
			byte[] enc = pe.Encrypt(MSG, certs("user1", "user2"), cipher);
			assertArrayEquals(MSG, pe.Decrypt(enc, key("user1")));
			assertArrayEquals(MSG, pe.Decrypt(enc, cert("user2"), key("user2")));
		}
		// A key or certificate that belongs to no recipient is refused.
		assertRefused(() -> pe.Decrypt(pe.Encrypt(MSG, cert("user1"), 2), key("int")));
		assertRefused(() -> pe.Decrypt(pe.Encrypt(MSG, cert("user1"), 2), cert("user2"), key("user2")));
	}

	@Test
	public void keyFromEncryptGetKeyIsTheContentKey() {
		GpkiPE sender = new GpkiPE(), receiver = new GpkiPE();
		byte[] enc = sender.EncryptGetKey(MSG, certs("user1"), 3);
		// Cipher id 3 gives a 32-byte session key.
		assertEquals(32, sender.getSessionkey().length);
		// The receiver recovers the key from the ciphertext with user1's certificate and key, and
		// keeps it and the IV in its own fields.
		assertArrayEquals(sender.getSessionkey(), receiver.GetSessionKeyFromCipherText(enc, cert("user1"), key("user1")));
		assertArrayEquals(sender.getSessionkey(), receiver.getSessionkey());
		assertArrayEquals(sender.getIv(), receiver.getIv());
	}

	@Test
	public void headerOnAndOff() {
		GpkiPE pe = new GpkiPE();
		byte[] bare = pe.Encrypt(MSG, cert("user1"), 2);
		// AppendHeader makes the data longer, RemoveHeader gives back the exact bare bytes, and
		// Decrypt takes either form.
		byte[] wrapped = pe.AppendHeader(bare);
		assertTrue(wrapped.length > bare.length);
		assertArrayEquals(bare, pe.RemoveHeader(wrapped));
		assertArrayEquals(MSG, pe.Decrypt(wrapped, key("user1")));
		assertArrayEquals(MSG, pe.Decrypt(bare, key("user1")));
	}

	@Test
	public void fileRoundTripAndRawRsa() throws Exception {
		GpkiPE pe = new GpkiPE();
		File plain = new File(DIR, "pe.txt"), enc = new File(DIR, "pe.enc"), back = new File(DIR, "pe.out");
		Files.write(plain.toPath(), MSG);
		pe.Encrypt_File(enc.getPath(), plain.getPath(), cert("user1"), 0);
		pe.Decrypt_File(enc.getPath(), back.getPath(), cert("user1"), key("user1"));
		assertArrayEquals(MSG, Files.readAllBytes(back.toPath()));

		GpkiPUBLICKEY pub = new GpkiPUBLICKEY();
		pub.ReadFromCertificate(cert("user1"));
		byte[] raw = pe.RSA15_EncryptRawBytes(MSG, pub);
		// Raw RSA output is as long as the modulus, so 256 bytes matches user1's 2048-bit key.
		assertEquals(256, raw.length);
		assertArrayEquals(MSG, pe.RSA15_DecryptRawBytes(raw, key("user1")));
	}
}
