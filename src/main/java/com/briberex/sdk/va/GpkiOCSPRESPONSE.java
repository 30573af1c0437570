/*
 * Receives an OCSP response over a GpkiVACONTEXT connection, checks it against the request that
 * produced it, and can extract the responder's certificate. ReceiveFromServer and CheckValid
 * return the native library's int result unchanged, and the response buffer is later read by
 * GpkiCERTSTATUS.GetCertStatus.
 */
package com.briberex.sdk.va;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiSDKException;

public class GpkiOCSPRESPONSE {
	static {
		System.loadLibrary("gpkijni_va-2.2");
	}

	private byte[] ocspresponse = null;
	
	public GpkiOCSPRESPONSE() {
		ocspresponse = _GPKI_VA_OCSPRESPONSE_Create();
	}

	private native byte[] _GPKI_VA_OCSPRESPONSE_Create();
	private native int _GPKI_VA_OCSPRESPONSE_ReceiveFromServer(byte[] ocsp_rsp, byte[] context_info);
	private native int _GPKI_VA_OCSPRESPONSE_CheckValid(byte[] ocsp_rsp, byte[] ocsp_req);
	private native void _GPKI_VA_OCSPRESPONSE_GetResponderCert(byte[] responder_cert, byte[] ocsp_rsp);
	private native void _GPKI_VA_OCSPRESPONSE_Delete(byte[] ocsp_rsp);
	

	// Getter
	public byte[] getOcspresponse() {
		return this.ocspresponse;
	}
	
	public int ReceiveFromServer(GpkiVACONTEXT context) {
		if(context.getVacontext() == null || context.getVacontext().length == 0) {
			throw new GpkiSDKException("context_info is not initialized!");
		}
		return _GPKI_VA_OCSPRESPONSE_ReceiveFromServer(ocspresponse, context.getVacontext());
	}
	
	public int CheckValid(GpkiOCSPREQUEST ocspRequest) {
		if(ocspRequest.getOcsprequest() == null || ocspRequest.getOcsprequest().length == 0) {
			throw new GpkiSDKException("ocsp_req is not initialized!");
		}
		return _GPKI_VA_OCSPRESPONSE_CheckValid(ocspresponse, ocspRequest.getOcsprequest());
	}
	
	public void GetResponderCert(GpkiCERTIFICATE responderCert) {
		// Unlike the other native calls, the certificate buffer comes first and the response
		// second, and this method checks neither argument for null or emptiness.
		_GPKI_VA_OCSPRESPONSE_GetResponderCert(responderCert.getCertificate(), ocspresponse);
	}
	
	public void Delete() {
		_GPKI_VA_OCSPRESPONSE_Delete(ocspresponse);
	}
}
