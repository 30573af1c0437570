/*
 * Wraps native VID routines that derive a random number from a private key, compare a
 * caller-supplied VID string with a certificate, and read a VID from a certificate. The byte array
 * returned by GetRandomNum has the type that CompareInputVID_WithCert expects as randomNum, and
 * that comparison's int result comes straight from the native library.
 */
package com.briberex.sdk.vid;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;
import com.briberex.sdk.bs.GpkiSDKException;

/**
 * Native helpers for VID checks; hashAlg is set by the native VID calls.
 */
public class GpkiVID {
	static {
		System.loadLibrary("gpkijni_vid-2.2");
	}
	
	private int hashAlg;

	private native byte[] _GPKI_VID_GetRandomNum(byte[] prikey);
	private native int _GPKI_VID_CompareInputVID_WithCert(byte[] userCert, String VID, byte[] randomNum);
	private native byte[] _GPKI_VID_GetVID_FromCert(byte[] cert);
	
	
	// Getter
	public int getHashAlgorithm() {
		return this.hashAlg;
	}
	
	public byte[] GetRandomNum(GpkiPRIVATEKEY priKey) {
		// Unlike the certificate checks below, an empty key array is not rejected here; only a
		// null one is.
		if(priKey == null || priKey.getPrivatekey() == null) {
			throw new GpkiSDKException("privatekey is not initialized!");
		}
		
		return _GPKI_VID_GetRandomNum(priKey.getPrivatekey());
	}
	
	public int CompareInputVID_WithCert(GpkiCERTIFICATE userCert, String vid, byte[] randomNum) {
		// Checks run in the order vid, randomNum, certificate, so when several inputs are bad the
		// first failing one names the exception; an empty vid string passes.
		if(vid == null) {
			throw new GpkiSDKException("idn is not initialized!");
		}
		if(randomNum == null || randomNum.length == 0) {
			throw new GpkiSDKException("rdNum is not initialized!");
		}
		if(userCert == null || userCert.getCertificate() == null || userCert.getCertificate().length == 0) {
			throw new GpkiSDKException("cert is not initialized!");
		}
		
		return _GPKI_VID_CompareInputVID_WithCert(userCert.getCertificate(), vid, randomNum);
	}
	
	public byte[] GetVID_FromCert(GpkiCERTIFICATE userCert) {
		if(userCert == null || userCert.getCertificate() == null || userCert.getCertificate().length == 0) {
			throw new GpkiSDKException("cert is not initialized!");
		}
		
		return _GPKI_VID_GetVID_FromCert(userCert.getCertificate());
		
	}
}
