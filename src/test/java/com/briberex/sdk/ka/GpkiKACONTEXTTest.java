package com.briberex.sdk.ka;

import static org.junit.Assert.*;

import org.junit.Test;

public class GpkiKACONTEXTTest {
	@Test
	public void twoSidesAgreeAndAThirdDoesNot() {
		GpkiKACONTEXT a = new GpkiKACONTEXT(), b = new GpkiKACONTEXT(), c = new GpkiKACONTEXT();
		byte[] pa = a.Initialize(), pb = b.Initialize(), pc = c.Initialize();
		a.Finalize(pb);
		b.Finalize(pa);
		c.Finalize(pb);
		byte[] key = a.GetSessionKey(32);
		assertEquals(32, key.length);
		assertArrayEquals(key, b.GetSessionKey(32));
		assertFalse(java.util.Arrays.equals(key, c.GetSessionKey(32)));
		try {
			a.Finalize("no key".getBytes());
			fail("no public key");
		} catch (com.briberex.sdk.bs.GpkiSDKException e) {
		}
	}
}
