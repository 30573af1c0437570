/*
 * Holds a list of certificates as one native byte array. Certificates are appended from
 * GpkiCERTIFICATE objects, added by index from another list, or requested from a GpkiPATHS entry
 * by index. GpkiCERTIFICATE passes this array to its verification and selection calls.
 */
package com.briberex.sdk.bs;

public class GpkiCERTIFICATES {

	static {
        System.loadLibrary("gpkijni_bs-2.2");
    }

	private byte[] certificates;
	
	private native byte[] _GPKI_CERTIFICATES_Create();
	private native void _GPKI_CERTIFICATES_AddCertificate(byte[] base, byte[] add);
	private native void _GPKI_CERTIFICATES_Delete(byte[] base);
	private native void _GPKI_CERTIFICATES_AddCertificateFromCertificates(byte[] desc, byte[] src, int cert_index);
	private native int _GPKI_CERTIFICATES_GetCount(byte[] base);
	private native void _GPKI_CERTIFICATES_GetPathFromPaths(byte[] desc, byte[] src, int cert_index);

	public GpkiCERTIFICATES() {
		certificates= _GPKI_CERTIFICATES_Create();		
	}
	
	public byte[] getCertificates() {
		return certificates;
	}
	
	public void AddCertificate(GpkiCERTIFICATE cert) {
		if (cert.getCertificate() == null || cert.getCertificate().length==0) throw new GpkiSDKException("certificate is not initialized!");
        _GPKI_CERTIFICATES_AddCertificate(certificates, cert.getCertificate());
	}
	
	public void AddCertificateFromCertificates(GpkiCERTIFICATES certlist, int cert_index) {
		if (certlist.getCertificates() == null || certlist.getCertificates().length==0) throw new GpkiSDKException("certlist is not initialized!");		
		// Only an empty source list is rejected; cert_index is not range-checked against GetCount
		// before the native call.
		_GPKI_CERTIFICATES_AddCertificateFromCertificates(certificates, certlist.getCertificates(), cert_index);
	}
	
	public int GetCount() {
		return _GPKI_CERTIFICATES_GetCount(certificates);
	}
	
	public void GetPathFromPaths( GpkiPATHS paths, int cert_index ) {
        // No checks are made here: a null paths throws NullPointerException, and the index goes to
        // native code as given.
        _GPKI_CERTIFICATES_GetPathFromPaths(certificates, paths.getPaths(), cert_index);
	}
	
	public void Delete() {
		_GPKI_CERTIFICATES_Delete(certificates);
	}
}
