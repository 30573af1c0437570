package com.briberex.sdk.ka;

import static com.briberex.sdk.TestPki.assertRefused;
import static org.junit.Assert.*;

import org.junit.Test;

public class GpkiKACONTEXTTest {
	@Test
	public void twoSidesAgreeAndAThirdDoesNot() {
		GpkiKACONTEXT a = new GpkiKACONTEXT(), b = new GpkiKACONTEXT(), c = new GpkiKACONTEXT();
		// Initialize returns this side's public value for the peer.
		byte[] pa = a.Initialize(), pb = b.Initialize(), pc = c.Initialize();
		a.Finalize(pb);
		b.Finalize(pa);
		// c pairs b's public value with its own secret, so its key differs.
		c.Finalize(pb);
		byte[] key = a.GetSessionKey(32);
		assertEquals(32, key.length);
		assertArrayEquals(key, b.GetSessionKey(32));
		assertFalse(java.util.Arrays.equals(key, c.GetSessionKey(32)));
		assertRefused(() -> a.Finalize("no key".getBytes()));
	}
}
