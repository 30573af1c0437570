/*
 * Checks that a key's random number, kept through a PIN-protected round trip, matches a
 * certificate's VID to one identifier only, and that user1's key and certificate are refused.
 */
package com.briberex.sdk.vid;

import static com.briberex.sdk.TestPki.*;
import static org.junit.Assert.*;

import com.briberex.sdk.bs.GpkiPRIVATEKEY;
import com.briberex.sdk.hash.GpkiHash;
import org.junit.Test;

public class GpkiVIDTest {
	@Test
	public void vidMatchesItsIdnOnly() {
		GpkiPRIVATEKEY k = new GpkiPRIVATEKEY();
		k.Read_File(path("vid.p8"), "");
		// the randomNum survives a write and read under a PIN
		GpkiPRIVATEKEY again = new GpkiPRIVATEKEY();
		again.Read_Memory(k.Write_Memory("vidpin", 2), "vidpin");
		GpkiVID vid = new GpkiVID();
		byte[] random = vid.GetRandomNum(again);
		assertEquals(20, random.length);
		assertEquals((byte) 0x80, random[19]);

		assertEquals(0, vid.CompareInputVID_WithCert(cert("vid"), "8001011234567", random));
		// The comparison leaves the hash algorithm it used on the object, so this check must
		// follow it.
		assertEquals(GpkiHash.GPKIAPI_SHA, vid.getHashAlgorithm());
		// Changing only the last digit must break the match.
		assertNotEquals(0, vid.CompareInputVID_WithCert(cert("vid"), "8001011234568", random));
		assertEquals(32, vid.GetVID_FromCert(cert("vid")).length);
		assertRefused(() -> vid.GetRandomNum(key("user1")));
		assertRefused(() -> vid.GetVID_FromCert(cert("user1")));
	}
}
