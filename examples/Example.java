import com.briberex.sdk.bs.GpkiBASE64;
import com.briberex.sdk.hash.GpkiHash;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Prints the SHA-256 digest of the file named on the command line, in Base64. */
public class Example {
	public static void main(String[] args) throws Exception {
		GpkiHash hash = new GpkiHash();
		hash.init(GpkiHash.GPKIAPI_SHA);
		// The whole file is read into memory at once; with no argument, args[0] throws.
		hash.update(Files.readAllBytes(Paths.get(args[0])));
		System.out.println(new GpkiBASE64().Encode(hash.finalizeAndGet()));
	}
}
