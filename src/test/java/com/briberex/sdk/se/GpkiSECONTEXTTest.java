package com.briberex.sdk.se;

import static com.briberex.sdk.TestPki.assertRefused;
import static org.junit.Assert.*;

import com.briberex.sdk.TestPki;
import com.briberex.sdk.bs.GpkiSDKException;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class GpkiSECONTEXTTest {
	/**
	 * Both are 16 bytes: an AES-128 key and a block-sized IV.
	 */
	static final byte[] KEY = "0123456789abcdef".getBytes(), IV = "fedcba9876543210".getBytes();
	/**
	 * 40 bytes, so padding brings the ciphertext to 48.
	 */
	static final byte[] MSG = "a message of some forty bytes, or so....".getBytes();

	static GpkiSECONTEXT context(int mode, int cipher) {
		GpkiSECONTEXT se = new GpkiSECONTEXT();
		se.Set(KEY, IV, mode, cipher);
		return se;
	}

	@Test
	public void aesMatchesJavaAndSeedRoundTrips() throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		// Mode 0 is CBC and cipher 2 is AES, as the JDK match shows.
		GpkiSECONTEXT aes = context(0, 2);
		assertArrayEquals(c.doFinal(MSG), aes.Encrypt(MSG));
		assertArrayEquals(MSG, aes.Decrypt(aes.Encrypt(MSG)));

		GpkiSECONTEXT seed = new GpkiSECONTEXT();
		// Cipher 0 through the char[] form; 40 bytes padding to 48 show a 16-byte block.
		seed.Set(new String(KEY).toCharArray(), new String(IV).toCharArray(), 0, 0);
		byte[] enc = seed.Encrypt(MSG);
		assertEquals(48, enc.length);
		assertArrayEquals(MSG, seed.Decrypt(enc));
	}

	@Test
	public void ecbThroughTheTwoArgumentSet() throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		GpkiSECONTEXT se = new GpkiSECONTEXT();
		// Set with only a key and a cipher gives ECB and no IV.
		se.Set(KEY, 2);
		assertArrayEquals(c.doFinal(MSG), se.Encrypt(MSG));
	}

	@Test
	public void fileCmsAndCopy() throws Exception {
		GpkiSECONTEXT se = context(0, 2);
		File plain = new File(TestPki.DIR, "se.txt"), enc = new File(TestPki.DIR, "se.enc"), back = new File(TestPki.DIR, "se.out");
		Files.write(plain.toPath(), MSG);
		se.Encrypt_File(plain.getPath(), enc.getPath());
		// Here Decrypt_File takes the output first and Encrypt_File the input first, the reverse
		// of GpkiPE.
		se.Decrypt_File(back.getPath(), enc.getPath());
		assertArrayEquals(MSG, Files.readAllBytes(back.toPath()));
		// With the same key and IV, the file holds the same bytes as in-memory Encrypt.
		assertArrayEquals(se.Encrypt(MSG), Files.readAllBytes(enc.toPath()));
		// A directory given as input is refused.
		assertRefused(() -> se.Encrypt_File(TestPki.DIR.getPath(), enc.getPath()));

		byte[] cms = se.Encrypt_CMS(MSG);
		GpkiSECONTEXT copy = new GpkiSECONTEXT();
		// Copy fills its argument from se, unlike GpkiCERTIFICATE.Copy, which overwrites the
		// object it is called on.
		se.Copy(copy);
		assertArrayEquals(MSG, copy.Decrypt_CMS(cms));
		assertEquals(16, GpkiSECONTEXT.MakeRandom(16).length);
	}

	@Test
	public void anotherKeyOrWrongLengthsFail() {
		GpkiSECONTEXT other = new GpkiSECONTEXT();
		other.Set("another key 16 b".getBytes(), IV, 0, 2);
		byte[] enc = context(0, 2).Encrypt(MSG);
		try {
			// A wrong key may throw on padding or yield other bytes; either outcome passes.
			assertFalse(Arrays.equals(MSG, other.Decrypt(enc)));
		} catch (GpkiSDKException e) {
		}
		assertRefused(() -> other.Decrypt_CMS(context(0, 2).Encrypt_CMS(MSG)));
		// Cipher 3 is refused, and so is an 8-byte IV with AES.
		assertRefused(() -> new GpkiSECONTEXT().Set(KEY, IV, 0, 3));
		assertRefused(() -> new GpkiSECONTEXT().Set(KEY, new byte[8], 0, 2));
	}
}
