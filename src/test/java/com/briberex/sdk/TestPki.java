package com.briberex.sdk;

import static org.junit.Assert.assertEquals;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCERTIFICATES;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;
import java.io.File;
import java.net.ServerSocket;

/** The test PKI, made once a run by src/test/resources/pki.sh in target/pki, and test helpers. */
public final class TestPki {
	public static final int LDAP_PORT = freePort(), OCSP_PORT = freePort();
	public static final File DIR = new File("target/pki");

	static {
		run("bash", "src/test/resources/pki.sh", DIR.getPath(), "" + LDAP_PORT, "" + OCSP_PORT);
	}

	public static String path(String name) {
		return new File(DIR, name).getPath();
	}

	public static GpkiCERTIFICATE cert(String name) {
		GpkiCERTIFICATE c = new GpkiCERTIFICATE();
		c.Read_File(path(name + ".pem"));
		return c;
	}

	/** The key the script wrote unencrypted, read as the stand-in takes it: under any PIN. */
	public static GpkiPRIVATEKEY key(String name) {
		GpkiPRIVATEKEY k = new GpkiPRIVATEKEY();
		k.Read_File(path(name + ".key"), "");
		return k;
	}

	public static GpkiCERTIFICATES certs(String... names) {
		GpkiCERTIFICATES list = new GpkiCERTIFICATES();
		for (String name : names) list.AddCertificate(cert(name));
		return list;
	}

	public static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void run(String... cmd) {
		try {
			Process p = new ProcessBuilder(cmd).inheritIO().start();
			assertEquals(String.join(" ", cmd), 0, p.waitFor());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
