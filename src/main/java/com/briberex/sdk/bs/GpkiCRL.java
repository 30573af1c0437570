/*
 * Wraps a certificate revocation list as a native byte array. The list can be read from a file or
 * memory and written back out. It can be verified with a certificate, queried for its number,
 * delta indicator and next update, and used to check a certificate's status.
 * GpkiCERTIFICATE.Verify requires one of these with a non-empty array. Checks return raw native
 * int codes.
 */
package com.briberex.sdk.bs;

public class GpkiCRL {

	static {
		System.loadLibrary("gpkijni_bs-2.2");
	}
	private byte[] crl;
	
	private native byte[] _GPKI_CERTIFICATEREVLIST_Create();
	private native void _GPKI_CERTIFICATEREVLIST_Read_File(byte[] crl, String str);
	private native void _GPKI_CERTIFICATEREVLIST_Write_File(String str, byte[] crl);
	private native void _GPKI_CERTIFICATEREVLIST_Read_Memory(byte[] dst, byte[] src, int nLength);
	private native byte[] _GPKI_CERTIFICATEREVLIST_Write_Memory(byte[] crl);
	private native int _GPKI_CERTIFICATEREVLIST_Verify(byte[] crl, byte[] cert);
	private native int _GPKI_CERTIFICATEREVLIST_GetCRLNumber(byte[] crl);
	private native int _GPKI_CERTIFICATEREVLIST_GetDeltaCRLIndicator(byte[] crl);
	private native int _GPKI_CERTIFICATEREVLIST_CheckCertificateStatus(byte[] cert, byte[] crl);
	private native void _GPKI_CERTIFICATEREVLIST_Delete( byte[] crl );
	private native byte[] _GPKI_CERTIFICATEREVLIST_GetNextUpdate(byte[] crl);
	
	public GpkiCRL() {
		crl	= _GPKI_CERTIFICATEREVLIST_Create();		
	}
	
	public byte[] getCrl() {
		return crl;
	}
	
	public void Delete() {		
		_GPKI_CERTIFICATEREVLIST_Delete(crl);
	}

	public void Read_File(String filename) {
		if (filename == null) throw new GpkiSDKException("filename is not initialized!");
		_GPKI_CERTIFICATEREVLIST_Read_File(crl, filename);
	}
	
	public void Write_File(String filename) {
		if (filename == null) throw new GpkiSDKException("filename is not initialized!");
		_GPKI_CERTIFICATEREVLIST_Write_File(filename, crl);
	}
	
	public void Read_Memory(byte[] buf) {		
		if (buf == null || buf.length==0) throw new GpkiSDKException("buffer is not initialized!");
		// The full array length is passed explicitly, so the whole buffer is handed over; null or
		// empty is rejected first.
		_GPKI_CERTIFICATEREVLIST_Read_Memory(crl, buf, buf.length);
	}
	
	public byte[] Write_Memory() {
		return _GPKI_CERTIFICATEREVLIST_Write_Memory(crl);
	}

	public int Verify(GpkiCERTIFICATE cert) {
		if (cert.getCertificate() == null || cert.getCertificate().length==0) throw new GpkiSDKException("certificate is not initialized!");
		// This list's array is passed first and the certificate second, the opposite order from
		// CheckCertificateStatus.
		return _GPKI_CERTIFICATEREVLIST_Verify(crl, cert.getCertificate());
	}
	
	public int GetCRLNumber() {
		return _GPKI_CERTIFICATEREVLIST_GetCRLNumber(crl);
	}
	
	public int GetDeltaCRLIndicator() {
		return _GPKI_CERTIFICATEREVLIST_GetDeltaCRLIndicator(crl);
	}
	
	
	public int CheckCertificateStatus(GpkiCERTIFICATE cert_in) {
		if (cert_in.getCertificate() == null || cert_in.getCertificate().length==0) throw new GpkiSDKException("certificate is not initialized!");
		// Certificate first and list second here; an empty certificate array is rejected before
		// the call.
		return _GPKI_CERTIFICATEREVLIST_CheckCertificateStatus(cert_in.getCertificate(), crl);
	}
	
	public String GetNextUpdate() {
		// The native bytes are decoded with the platform default charset.
		return new String(_GPKI_CERTIFICATEREVLIST_GetNextUpdate(crl));
	}

}
