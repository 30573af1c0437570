/*
 * Checks Base64 encoding and decoding against the JDK encoder on 200 patterned bytes, then checks
 * which inputs are refused.
 */
package com.briberex.sdk.bs;

import static com.briberex.sdk.TestPki.assertRefused;
import static org.junit.Assert.*;

import java.util.Base64;
import org.junit.Test;

public class GpkiBASE64Test {
	@Test
	public void roundTripMatchesJava() {
		GpkiBASE64 b = new GpkiBASE64();
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		String text = b.Encode(data);
		assertEquals(Base64.getEncoder().encodeToString(data), text);
		assertArrayEquals(data, b.Decode(text));
		assertArrayEquals(new byte[] { 'a' }, b.Decode("YQ=="));
		// Decoding empty text gives an empty array, yet encoding an empty array is refused below.
		assertEquals(0, b.Decode("").length);
	}

	@Test
	public void refusesWhatIsNoBase64() {
		GpkiBASE64 b = new GpkiBASE64();
		// One string has characters outside the alphabet, and the other is three characters long,
		// not a multiple of four.
		for (String bad : new String[] { "!!!!", "YWJ" }) {
			assertRefused(() -> b.Decode(bad));
		}
		assertRefused(() -> b.Encode(new byte[0]));
	}
}
