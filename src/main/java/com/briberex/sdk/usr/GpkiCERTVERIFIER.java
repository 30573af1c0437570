/*
 * Wraps a native certificate-path verifier. The constructor checks its inputs and opens the
 * verifier, keeping its handle as a byte array. The two verify methods pass that handle to native
 * code together with the certificate to check and the verifier's own certificate and private key,
 * and return the native integer result unchanged. Close hands the same handle back to native code,
 * so it belongs after the last verify call.
 */
package com.briberex.sdk.usr;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;
import com.briberex.sdk.bs.GpkiSDKException;

public class GpkiCERTVERIFIER  {
	/**
	 * Handle returned by the native open call. Every later native call in this class receives it,
	 * and Close does not reset it.
	 */
	private byte[] certverifier;
	
	static {
		// Resolves the library name to a platform file, for example libgpkijni_usr-2.2.so on
		// Linux, and fails class initialisation with UnsatisfiedLinkError if no such file is
		// found. Other classes in this package load the same name, and Java ignores repeat loads
		// within one class loader.
		System.loadLibrary("gpkijni_usr-2.2");
	}
	
	private native byte[] _GPKI_CERTVERIFIER_Open( byte[] rootcert, String configfile_path, String diskcache_dir );
	private native void _GPKI_CERTVERIFIER_Close( byte[] certverifier );
	private native int _GPKI_CERTVERIFIER_VerifyCertAtOnce(byte[] tobeverified_cert, byte[] certverifier, 
														   byte[] verifier_cert, byte[] verifier_key );
	private native int _GPKI_CERTVERIFIER_VerifyCertAtOnce_OnlyOcsp(byte[] tobeverified_cert, byte[] certverifier,
															 		byte[] verifier_cert, byte[] verifier_key );
	
	//인증서 경로 검증 객체 생성
	public GpkiCERTVERIFIER( GpkiCERTIFICATE rootcert, String configfile_path, String diskcache_dir ){
		// Only the certificate bytes are checked. rootcert itself must be non-null, because a null
		// reference stops with NullPointerException rather than GpkiSDKException.
		if( rootcert.getCertificate() == null || rootcert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("rootcert is not initialized!");
		}
		
		if( configfile_path == null ) {
			throw new GpkiSDKException("configfile_path is not initialized!");
		}
		
		if( diskcache_dir == null ) {
			throw new GpkiSDKException("diskcache_dir is not initialized!");
		}
		
		this.certverifier = _GPKI_CERTVERIFIER_Open( rootcert.getCertificate(), configfile_path, diskcache_dir );
	}
	
	//인증서 경로 검증 객체 해제
	public void Close(){
		_GPKI_CERTVERIFIER_Close( certverifier );
	}
	
	//인증서 경로 검증
	public int VerifyCertAtOnce( GpkiCERTIFICATE tobeverified_cert, GpkiCERTIFICATE verifier_cert, GpkiPRIVATEKEY verifier_key ){
		if( tobeverified_cert.getCertificate() == null || tobeverified_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("tobeverified_cert is not initialized!");
		}
		
		if( verifier_cert.getCertificate() == null || verifier_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("verifier_cert is not initialized!");
		}
		
		if( verifier_key.getPrivatekey() == null || verifier_key.getPrivatekey().length == 0 ) {
			throw new GpkiSDKException("verifier_key is not initialized!");
		}
		
		return _GPKI_CERTVERIFIER_VerifyCertAtOnce( tobeverified_cert.getCertificate(), certverifier, verifier_cert.getCertificate(), verifier_key.getPrivatekey() );
	}
	
	public int VerifyCertAtOnce_OnlyOcsp( GpkiCERTIFICATE tobeverified_cert, GpkiCERTIFICATE verifier_cert, GpkiPRIVATEKEY verifier_key ){
		if( tobeverified_cert.getCertificate() == null || tobeverified_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("tobeverified_cert is not initialized!");
		}
		
		if( verifier_cert.getCertificate() == null || verifier_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("verifier_cert is not initialized!");
		}
		
		if( verifier_key.getPrivatekey() == null || verifier_key.getPrivatekey().length == 0 ) {
			throw new GpkiSDKException("verifier_key is not initialized!");
		}
		
		return _GPKI_CERTVERIFIER_VerifyCertAtOnce_OnlyOcsp( tobeverified_cert.getCertificate(), certverifier, verifier_cert.getCertificate(), verifier_key.getPrivatekey() );
	}
}
