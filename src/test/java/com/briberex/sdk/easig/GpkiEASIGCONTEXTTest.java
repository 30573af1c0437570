/*
 * Runs a challenge-response exchange: the server context makes a challenge, and the client signs
 * it with user1's key and certificate. The server checks the response by itself and against the
 * chain, then reads back the peer's certificate.
 */
package com.briberex.sdk.easig;

import static com.briberex.sdk.TestPki.*;
import static org.junit.Assert.*;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCRL;
import com.briberex.sdk.bs.GpkiPOLICYCONTEXT;
import java.util.Date;
import org.junit.Test;

public class GpkiEASIGCONTEXTTest {
	@Test
	public void challengeAndResponse() {
		GpkiEASIGCONTEXT server = new GpkiEASIGCONTEXT(), client = new GpkiEASIGCONTEXT();
		byte[] chal = server.MakeChallenge();
		byte[] res = client.MakeResponse(chal, key("user1"), cert("user1"));
		assertEquals(0, server.AuthenticatePeerMessage(chal, res));
		assertEquals(0, server.AuthenticatePeer(chal, res, certs("root"), certs("int"), new GpkiPOLICYCONTEXT(), null, new Date(), 0));
		GpkiCERTIFICATE peer = new GpkiCERTIFICATE();
		server.GetPeerCertificate(peer);
		assertEquals("user1", peer.GetUID());

		// A response to another context's challenge signs different bytes, so both checks give 1.
		byte[] other = client.MakeResponse(new GpkiEASIGCONTEXT().MakeChallenge(), key("user1"), cert("user1"));
		assertEquals(1, server.AuthenticatePeerMessage(chal, other));
		assertEquals(1, server.AuthenticatePeer(chal, other, certs("root"), certs("int"), new GpkiPOLICYCONTEXT(), null, new Date(), 0));

		GpkiCRL crl = new GpkiCRL();
		crl.Read_File(path("int.crl"));
		byte[] revoked = client.MakeResponse(chal, key("user2"), cert("user2"));
		// A correct response from user2 gets 23 once the intermediate's CRL is passed; the earlier
		// calls passed null for it.
		assertEquals(23, server.AuthenticatePeer(chal, revoked, certs("root"), certs("int"), new GpkiPOLICYCONTEXT(), crl, new Date(), 0));
	}
}
