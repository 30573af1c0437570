/*
 * Wraps one certificate as a byte array and forwards it to native calls for file and memory I/O,
 * field queries, copying, chain verification against trusted lists, policies and a CRL, and
 * PKCS#12 import and export. The array is either returned by the native create call or supplied by
 * the caller, and it is never reassigned afterwards. Getters turn the returned bytes into text
 * with the platform default charset. GpkiCERTIFICATES, GpkiPATHS, GpkiPOLICYCONTEXT and GpkiCRL
 * reach native code here only through their own byte arrays.
 */
package com.briberex.sdk.bs;

import java.util.Date;

public class GpkiCERTIFICATE extends GpkiCert {
	
	static {
        // Several classes load the same library name. System.loadLibrary ignores repeat calls for
        // a name already loaded by the same class loader.
        System.loadLibrary("gpkijni_bs-2.2");
    }
	private byte[] certificate;
	
	private native byte[] _GPKI_CERTIFICATE_Create();
	private native void	_GPKI_CERTIFICATE_Read_File(byte[] cert, String str);
	private native void _GPKI_CERTIFICATE_Read_Memory(byte[] cert, byte[] pRead, int nLength);
	private native void	_GPKI_CERTIFICATE_Write_File(String str, byte[] cert);
	private native byte[] _GPKI_CERTIFICATE_Write_Memory(byte[] cert);
	private native byte[] _GPKI_CERTIFICATE_GetUID(byte[] cert);
	private native byte[] _GPKI_CERTIFICATE_GetSubjectName(byte[] cert);
	private native byte[] _GPKI_CERTIFICATE_GetSerialNumber(byte[] cert);
	private native byte[] _GPKI_CERTIFICATE_GetIssuerName(byte[] cert);
	private native byte[] _GPKI_CERTIFICATE_GetValidity(byte[] cert);
	private native byte[] _GPKI_CERTIFICATE_GetAlgID(byte[] cert);
	private native byte[] _GPKI_CERTIFICATE_GetKeyUsage(byte[] cert);
	private native byte[] _GPKI_CERTIFICATE_GetBasicConstraints(byte[] cert);
	private native void	_GPKI_CERTIFICATE_Copy(byte[] desc, byte[] src);
	private native int _GPKI_CERTIFICATE_Verify(byte[] blAllReason, byte[] cert, byte[] trustedCertList, byte[] untrustedCertList, 
			byte[] trustedPolicyCtx, byte[] trustedCRL, long dateTime, int nAllowFlag);
	private native void _GPKI_CERTIFICATE_Delete(byte[] cert);
	private native void	_GPKI_CERTIFICATE_Read_Certificates(byte[] cert, byte[] certlist, int nSelCert);
	private native byte[] _GPKI_CERTIFICATE_GetNotBefore(byte[] cert);
	private native byte[] _GPKI_CERTIFICATE_GetNotAfter(byte[] cert);
	private native byte[] _GPKI_CERTIFICATE_GetAIAS(byte[] cert);
	private native byte[] _GPKI_CERTIFICATE_GetCDP(byte[] cert);
	private native int _GPKI_CERTIFICATE_VerifyCert(byte[] cert, byte[] certOut);
	private native int _GPKI_CERTIFICATE_Read_From_Memory_InPKCS12(byte[] cert, byte[] priv, byte[] buf, int buflen, String pwd);
	private native byte[] _GPKI_CERTIFICATE_Write_To_Memory_InPKCS12(int protectedPassword, byte[] cert, byte[] priv, String pwd);
	
	public GpkiCERTIFICATE() {
		certificate = _GPKI_CERTIFICATE_Create();
	}
	
	/**
	 * The caller's array is kept by reference, so the caller and this object share it; a null or
	 * empty array is rejected.
	 */
	public GpkiCERTIFICATE(byte[] cert) {
		if (cert == null || cert.length==0) throw new GpkiSDKException("cert is not initialized!");
		this.certificate = cert;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void Read_File(String filename) {
		if (filename == null) throw new GpkiSDKException("filename is null!");
		_GPKI_CERTIFICATE_Read_File(certificate, filename);
	}
	
	public void Write_File(String strFilename) {
		if (strFilename == null) throw new GpkiSDKException("filename is null!");
		 _GPKI_CERTIFICATE_Write_File( strFilename,  certificate);
	}	
	
	public void Read_Memory(byte[] pRead) {
		if (pRead == null || pRead.length==0) throw new GpkiSDKException("buffer is not initialized!");
		_GPKI_CERTIFICATE_Read_Memory(certificate, pRead, pRead.length);
	}
	
	public byte[] Write_Memory() {
		return _GPKI_CERTIFICATE_Write_Memory(certificate);
	}

	public String GetSerialNumber() {
		return new String(_GPKI_CERTIFICATE_GetSerialNumber(certificate));
	}

	public String GetIssuerName() {
		return new String(_GPKI_CERTIFICATE_GetIssuerName(certificate));
	}

	public String GetSubjectName() {
		return new String(_GPKI_CERTIFICATE_GetSubjectName(certificate));
	}

	public String GetUID() {
		return new String(_GPKI_CERTIFICATE_GetUID(certificate));
	}

	public String GetValidity() {
		return new String(_GPKI_CERTIFICATE_GetValidity(certificate));
	}

	public String GetAlgID() {
		return new String(_GPKI_CERTIFICATE_GetAlgID(certificate));
	}

	public String GetKeyUsage() {
		return new String(_GPKI_CERTIFICATE_GetKeyUsage(certificate));
	}

	public String GetBasicConstraints() {
		return new String(_GPKI_CERTIFICATE_GetBasicConstraints(certificate));
	}

	public void Copy(GpkiCERTIFICATE src) {
		// A null src throws NullPointerException. An empty source array is rejected before the
		// native copy, which takes this certificate's array first and the source second.
		if (src.getCertificate() == null || src.getCertificate().length==0) throw new GpkiSDKException("certificate is not initialized!");
		_GPKI_CERTIFICATE_Copy(certificate, src.getCertificate());
	}

	public int Verify(GpkiPATHS resultPaths, GpkiCERTIFICATES trustedCAList, GpkiCERTIFICATES untrustedCAList, 
		GpkiPOLICYCONTEXT appPolicyList, GpkiCRL appCRL, Date dateTime, int nAllowFlag) {
		// The trusted list, policy set and CRL must each be non-empty or GpkiSDKException is
		// thrown. The untrusted list and result paths are passed on unchecked.
		if (trustedCAList.getCertificates() == null || trustedCAList.getCertificates().length==0) throw new GpkiSDKException("certificates is not initialized!");
		if (appPolicyList.getPolicy()== null || appPolicyList.getPolicy().length==0) throw new GpkiSDKException("policy is not initialized!");
		if (appCRL.getCrl()== null || appCRL.getCrl().length==0) throw new GpkiSDKException("crl is not initialized!");
		
		// Truncating division to seconds, so 5,999 ms becomes 5. A null dateTime throws
		// NullPointerException here, after the checks above.
		long timeInSeconds=dateTime.getTime()/1000;
		
		return _GPKI_CERTIFICATE_Verify(resultPaths.getPaths(), certificate, trustedCAList.getCertificates(), untrustedCAList.getCertificates(), appPolicyList.getPolicy(), appCRL.getCrl(), timeInSeconds, nAllowFlag);
	}
	
	public int Verify(GpkiPATHS resultPaths, GpkiCERTIFICATES trustedCAList, GpkiCERTIFICATES untrustedCAList, 
			GpkiPOLICYCONTEXT appPolicyList, GpkiCRL appCRL, int nAllowFlag) {
			if (trustedCAList.getCertificates() == null || trustedCAList.getCertificates().length==0) throw new GpkiSDKException("certificates is not initialized!");
			if (appPolicyList.getPolicy()== null || appPolicyList.getPolicy().length==0) throw new GpkiSDKException("policy is not initialized!");
			if (appCRL.getCrl()== null || appCRL.getCrl().length==0) throw new GpkiSDKException("crl is not initialized!");

			// Same checks as the dated overload, but the time argument is fixed at 0 instead of a
			// caller's date.
			return  _GPKI_CERTIFICATE_Verify(resultPaths.getPaths(), certificate, trustedCAList.getCertificates(), untrustedCAList.getCertificates(), appPolicyList.getPolicy(), appCRL.getCrl(), 0, nAllowFlag);
	}

	
	public void Read_Certificates(GpkiCERTIFICATES certlist, int nSelCert) {
		// Only an empty list is rejected; nSelCert is passed on without a range check.
		if (certlist.getCertificates() == null || certlist.getCertificates().length==0) throw new GpkiSDKException("certificates is not initialized!");
		_GPKI_CERTIFICATE_Read_Certificates(certificate, certlist.getCertificates(), nSelCert);
	}

	public void Delete() {
		_GPKI_CERTIFICATE_Delete(certificate);
	}
	
	public int VerifyCert(GpkiCERTIFICATE xCa) {
		if (xCa.getCertificate() == null || xCa.getCertificate().length==0) throw new GpkiSDKException("ca certificate is not initialized!");		
		// The CA's array goes first and this certificate's array second.
		return _GPKI_CERTIFICATE_VerifyCert(xCa.getCertificate(), certificate);
	}
	
	public String GetNotBefore() {
		return new String(_GPKI_CERTIFICATE_GetNotBefore(certificate));
	}
	
	public String GetNotAfter() {
		return new String(_GPKI_CERTIFICATE_GetNotAfter(certificate));
	}
	
	/**
	 * 기관정보 URI 값을 반환한다.
	 */
	public String GetAIAS() {
		return new String(_GPKI_CERTIFICATE_GetAIAS(certificate));
	}

	/**
	 * CRL 분배점 URI 값을 반환한다.
	 */
	public String GetCDP() {
		return new String(_GPKI_CERTIFICATE_GetCDP(certificate));
	}

	public int read_From_Memory_InPKCS12(GpkiCERTIFICATE cert, GpkiPRIVATEKEY priv, byte[] buf, String pwd) {
		// Works on the cert and priv arguments rather than on this instance's own array. buf must
		// be non-null because its length is read for the call.
		int byRes = _GPKI_CERTIFICATE_Read_From_Memory_InPKCS12(cert.getCertificate(), priv.getPrivatekey(), buf, buf.length, pwd);
		// Any non-zero native result is returned to the caller unchanged. The length checks below
		// run only when the native call returns 0.
		if(byRes!=0) return byRes;
		else {
			// An empty certificate or key array after a 0 result is reported as a GpkiSDKException
			// rather than as success.
			if (0 >= cert.getCertificate().length) throw new GpkiSDKException("GPKI_CERTIFICATE_Read_From_Memory_InPKCS12 failed( invalid certificate)");
			if (0 >= priv.getPrivatekey().length) throw new GpkiSDKException("GPKI_CERTIFICATE_Read_From_Memory_InPKCS12 failed( invalid privatekey)");
		}
		return 0;
	}

	public byte[] write_To_Memory_InPKCS12(int iPwd, GpkiCERTIFICATE cert, GpkiPRIVATEKEY priv, String pwd) {
		// Both arrays must be non-empty before the native export runs. Like the import, this uses
		// the arguments, not this instance's certificate.
		if (0 >= cert.getCertificate().length) throw new GpkiSDKException("write_To_Memory_InPKCS12 failed( invalid certificate)");
		if (0 >= priv.getPrivatekey().length) throw new GpkiSDKException("write_To_Memory_InPKCS12 failed( invalid privatekey)");
		// iPwd is passed through as the first native argument and pwd as the password string.
		byte[] byRes = _GPKI_CERTIFICATE_Write_To_Memory_InPKCS12(iPwd, cert.getCertificate(), priv.getPrivatekey(), pwd);
		if(0 <= byRes.length) return byRes;
		else throw new GpkiSDKException("write_To_Memory_InPKCS12 failed( Write_Memory)");
	}

}
