/*
 * Builds an OCSP request for user1 and user2, each issued by the intermediate, sends it to the
 * local responder, and checks the response's validity, the per-certificate statuses and the
 * responder certificate. It then checks how the certificate given to the context decides what
 * CheckValid returns.
 */
package com.briberex.sdk.va;

import static com.briberex.sdk.TestPki.*;
import static org.junit.Assert.*;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import org.junit.BeforeClass;
import org.junit.Test;

public class GpkiOCSPTest {
	@BeforeClass
	public static void responder() {
		startOcsp();
	}

	static GpkiVACONTEXT context(int port, GpkiCERTIFICATE verify) {
		GpkiVACONTEXT ctx = new GpkiVACONTEXT();
		ctx.Set("HTTP", "127.0.0.1", port, "/", verify);
		return ctx;
	}

	static GpkiOCSPREQUEST request() {
		GpkiOCSPREQUEST req = new GpkiOCSPREQUEST();
		// The lists pair by position, each subject with the issuer at the same index, hence int
		// twice.
		req.Make(certs("user1", "user2"), certs("int", "int"));
		return req;
	}

	@Test
	public void goodAndRevoked() {
		GpkiVACONTEXT ctx = context(OCSP_PORT, cert("int"));
		GpkiOCSPREQUEST req = request();
		req.MakeSign(cert("user1"), key("user1"));
		req.SendToServer(ctx);
		GpkiOCSPRESPONSE resp = new GpkiOCSPRESPONSE();
		assertEquals(0, resp.ReceiveFromServer(ctx));
		assertEquals(0, resp.CheckValid(req));
		// CheckValid against a newly made request gives 2 instead of 0.
		assertEquals(2, resp.CheckValid(request()));
		GpkiCERTSTATUS status = new GpkiCERTSTATUS();
		status.GetCertStatus(resp);
		// Statuses follow the request's order: 0 for user1 and 1 for user2; index 2 is past the
		// two entries and refused.
		assertEquals(0, status.GetSingleStatus(0));
		assertEquals(1, status.GetSingleStatus(1));
		assertRefused(() -> status.GetSingleStatus(2));
		GpkiCERTIFICATE responder = new GpkiCERTIFICATE();
		resp.GetResponderCert(responder);
		assertEquals("CN=TestOCSP,O=Test,C=KR", responder.GetSubjectName());
	}

	@Test
	public void responderTrustedOrNot() {
		GpkiCERTIFICATE root = cert("root");
		for (GpkiCERTIFICATE verify : new GpkiCERTIFICATE[] { null, root, cert("ocsp") }) {
			GpkiVACONTEXT ctx = context(OCSP_PORT, verify);
			GpkiOCSPREQUEST req = request();
			req.SendToServer(ctx);
			GpkiOCSPRESPONSE resp = new GpkiOCSPRESPONSE();
			resp.ReceiveFromServer(ctx);
			// Only the root as verifying certificate gives 1, and null or the responder's own
			// certificate gives 0; the test compares by reference because cert makes a new object
			// on each call.
			assertEquals(verify == root ? 1 : 0, resp.CheckValid(req));
		}
	}

	@Test
	public void unreachableOrRefused() {
		// A free port has no listener, so sending fails, and Set refuses LDAP as a protocol.
		assertRefused(() -> request().SendToServer(context(freePort(), null)));
		assertRefused(() -> new GpkiVACONTEXT().Set("LDAP", "127.0.0.1", OCSP_PORT, null));
	}
}
