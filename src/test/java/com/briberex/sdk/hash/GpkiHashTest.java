/*
 * Checks the digest and HMAC wrappers against the JDK's MessageDigest and Mac, checks RIPEMD-160
 * against fixed vectors, and checks that unsupported or unknown ids are refused. One GpkiHash
 * object is reused through init, update and finalizeAndGet for every algorithm.
 */
package com.briberex.sdk.hash;

import static com.briberex.sdk.TestPki.assertRefused;
import static org.junit.Assert.*;

import com.briberex.sdk.bs.GpkiSDKException;
import com.briberex.sdk.hmac.GpkiHMAC;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class GpkiHashTest {
	static final byte[] MSG = "The quick brown fox jumps over the lazy dog".getBytes();

	/**
	 * Splits msg at length/2 and feeds both halves, so the 43 bytes of MSG go in as 21 and 22,
	 * which proves that update accumulates.
	 */
	static byte[] hash(GpkiHash h, int alg, byte[] msg) {
		h.init(alg);
		h.update(java.util.Arrays.copyOf(msg, msg.length / 2));
		h.update(java.util.Arrays.copyOfRange(msg, msg.length / 2, msg.length));
		return h.finalizeAndGet();
	}

	@Test
	public void everyWorkingIdMatchesJava() throws Exception {
		GpkiHash h = new GpkiHash();
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(MSG), hash(h, GpkiHash.GPKIAPI_SHA1, MSG));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(MSG), hash(h, GpkiHash.GPKIAPI_MD5, MSG));
		// the same object once more, after finalizeAndGet deleted its context
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(MSG), hash(h, GpkiHash.GPKIAPI_SHA, MSG));
		// no RIPEMD-160 in the JDK: the published vector for "abc"
		assertEquals("8eb208f7e05d987a9b044a8e98c6b087f15a0bfc",
				hex(hash(h, GpkiHash.GPKIAPI_RIPEMD160, "abc".getBytes())));
		// init followed directly by finalizeAndGet digests no bytes, which must equal the SHA-256
		// of an empty array.
		h.init(GpkiHash.GPKIAPI_SHA);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(new byte[0]), h.finalizeAndGet());
	}

	@Test
	public void hmacMatchesJava() throws Exception {
		byte[] key = "key".getBytes();
		GpkiHMAC m = new GpkiHMAC();
		// Each row pairs the numeric id that GpkiHMAC.init takes with the JDK name of the Mac it
		// is compared to.
		String[][] ids = { { "2", "HmacSHA1" }, { "4", "HmacMD5" }, { "5", "HmacSHA256" } };
		for (String[] id : ids) {
			Mac mac = Mac.getInstance(id[1]);
			mac.init(new SecretKeySpec(key, id[1]));
			m.init(key, Integer.parseInt(id[0]));
			m.update(MSG);
			// The JDK Mac gets MSG in doFinal, and the wrapper gets it whole through one update.
			assertArrayEquals(id[1], mac.doFinal(MSG), m.finalizeAndGet());
		}
		// RFC 2286, test case 1
		byte[] k = new byte[20];
		java.util.Arrays.fill(k, (byte) 0x0b);
		m.init(k, GpkiHMAC.GPKIAPI_RIPEMD160);
		m.update("Hi There".getBytes());
		assertEquals("24cb4bd67d20fc1a5d2ed7732dcc39377f0a5668", hex(m.finalizeAndGet()));
	}

	@Test
	public void refusedIds() {
		// HAS160 and MD2 have named ids yet are refused, as is 99, and the exception carries a
		// non-zero returned value.
		int[] hashIds = { GpkiHash.GPKIAPI_HAS160, GpkiHash.GPKIAPI_MD2, 99 };
		for (int id : hashIds) {
			try {
				new GpkiHash().init(id);
				fail("hash id " + id);
			} catch (GpkiSDKException e) {
				assertNotEquals(0, e.returnedValue());
			}
		}
		assertRefused(() -> new GpkiHMAC().init("key".getBytes(), GpkiHMAC.GPKIAPI_HAS160));
	}

	/**
	 * Two lower-case hex digits per byte; %02x formats a negative byte as its unsigned value, so
	 * -1 prints as ff.
	 */
	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}
}
