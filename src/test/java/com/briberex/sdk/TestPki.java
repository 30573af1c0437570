package com.briberex.sdk;

import static org.junit.Assert.assertEquals;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCERTIFICATES;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;
import com.briberex.sdk.bs.GpkiSDKException;
import java.io.File;
import java.net.ServerSocket;

/** The test PKI, made once a run by src/test/resources/pki.sh in target/pki, and test helpers. */
public final class TestPki {
	/**
	 * The ports are picked before the script runs, since pki.sh writes them into the certificates'
	 * AIA and CDP URLs.
	 */
	public static final int LDAP_PORT = freePort(), OCSP_PORT = freePort();
	public static final File DIR = new File("target/pki");

	static {
		// This runs when the class is first loaded, so every test sees one PKI. A nonzero exit
		// fails class initialisation.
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

	private static Process ocsp;

	/** Starts openssl ocsp on OCSP_PORT over the intermediate's index, once a run. */
	public static synchronized void startOcsp() {
		if (ocsp != null) return;
		ocsp = start(new File(DIR, "ocsp.log"), "openssl", "ocsp", "-index", path("int.db"), "-CA", path("int.pem"),
				"-rsigner", path("ocsp.pem"), "-rkey", path("ocsp.key"), "-port", "" + OCSP_PORT, "-nmin", "10");
		waitFor(new File(DIR, "ocsp.log"), "waiting"); // an empty connection would stall the responder
	}

	private static Process slapd;

	/** Starts slapd on LDAP_PORT, loaded with the test PKI, unless it runs. */
	public static synchronized void startSlapd() {
		if (slapd != null) return;
		File dir = new File("target/ldap");
		// Clearing the last run's directory lets slapd.sh start from an empty database.
		run("rm", "-rf", dir.getPath());
		slapd = start(new File("target/slapd.log"), "bash", "src/test/resources/slapd.sh", dir.getPath(), "" + LDAP_PORT, DIR.getPath());
		// The empty marker matches any content, so the server counts as ready as soon as slapd.pid
		// exists.
		waitFor(new File(dir, "slapd.pid"), "");
	}

	/**
	 * Call this only after startSlapd. Waiting for exit before clearing the field lets a later
	 * startSlapd start a new process.
	 */
	public static synchronized void stopSlapd() throws InterruptedException {
		slapd.destroy();
		slapd.waitFor();
		slapd = null;
	}

	/** Starts a server that the shutdown of this JVM stops. */
	public static Process start(File log, String... cmd) {
		try {
			// Output and errors share one log, which waitFor polls for the ready marker.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
			// Without the hook, the server would outlive the test JVM.
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			return p;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the server's log says it is ready. */
	public static void waitFor(File log, String ready) {
		try {
			// Up to 100 polls at 100 ms each, about ten seconds, before giving up.
			for (int i = 0; i < 100; i++) {
				if (log.exists() && new String(java.nio.file.Files.readAllBytes(log.toPath())).contains(ready)) return;
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new RuntimeException(log + " never said " + ready);
	}

	/** Fails unless the call throws GpkiSDKException. */
	public static void assertRefused(Runnable call) {
		try {
			call.run();
		} catch (GpkiSDKException e) {
			return;
		}
		org.junit.Assert.fail("not refused");
	}

	public static int freePort() {
		// Port 0 lets the OS choose. The socket closes on return, so the port is known free only
		// at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void run(String... cmd) {
		try {
			// Output goes to this JVM's console, and the failure message is the command line.
			Process p = new ProcessBuilder(cmd).inheritIO().start();
			assertEquals(String.join(" ", cmd), 0, p.waitFor());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
