/*
 * Builds an OCSP request for target certificates and their issuers, can sign it with the caller's
 * certificate and private key, and sends it to the server described by a GpkiVACONTEXT. Make,
 * MakeSign, SendToServer and Delete all pass the same opaque buffer from the constructor to the
 * native VA library, which keeps the request state between calls. The same object is later given
 * to GpkiOCSPRESPONSE.CheckValid, which reads this buffer through getOcsprequest.
 */
package com.briberex.sdk.va;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCERTIFICATES;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;
import com.briberex.sdk.bs.GpkiSDKException;

public class GpkiOCSPREQUEST {
	static {
		System.loadLibrary("gpkijni_va-2.2");
	}

	/**
	 * Opaque buffer from the native create call; the Java side never reads its contents and only
	 * passes it back to native code.
	 */
	private byte[] ocsprequest = null;

	public GpkiOCSPREQUEST() {
		ocsprequest = _GPKI_VA_OCSPREQUEST_Create();
	}
	
	private native byte[] _GPKI_VA_OCSPREQUEST_Create();
	private native void _GPKI_VA_OCSPREQUEST_Make(byte[] ocsp_req, byte[] tgt_certs, byte[] tgt_issuer_certs);
	private native void _GPKI_VA_OCSPREQUEST_MakeSign(byte[] ocsp_req, byte[] own_cert, byte[] pri_key);
	private native void _GPKI_VA_OCSPREQUEST_SendToServer(byte[] ocsp_req, byte[] context_info);
	private native void _GPKI_VA_OCSPREQUEST_Delete(byte[] ocsp_req);
	
	
	// Getter
	public byte[] getOcsprequest() {
		return this.ocsprequest;
	}
	
	
	public void Make(GpkiCERTIFICATES tgtCerts, GpkiCERTIFICATES tgtIssuerCerts) {
		// Only null or empty certificate data is rejected; a null tgtCerts object itself fails
		// with NullPointerException before any native call is made.
		if(tgtCerts.getCertificates() == null || tgtCerts.getCertificates().length == 0) {
			throw new GpkiSDKException("tgt_certs is not initialized!");
		}
		if(tgtIssuerCerts.getCertificates() == null || tgtIssuerCerts.getCertificates().length == 0) {
			throw new GpkiSDKException("tgt_issuer_certs is not initialized!");
		}
		
		_GPKI_VA_OCSPREQUEST_Make(ocsprequest, tgtCerts.getCertificates(), tgtIssuerCerts.getCertificates());
	}
	
	public void MakeSign(GpkiCERTIFICATE ownCert, GpkiPRIVATEKEY priKey) {
		if(ownCert.getCertificate() == null || ownCert.getCertificate().length == 0) {
			throw new GpkiSDKException("own_cert is not initialized!");
		}
		if(priKey.getPrivatekey() == null || priKey.getPrivatekey().length == 0) {
			throw new GpkiSDKException("pri_key is not initialized!");
		}
		
		_GPKI_VA_OCSPREQUEST_MakeSign(ocsprequest, ownCert.getCertificate(), priKey.getPrivatekey());
	}
	
	public void SendToServer(GpkiVACONTEXT context) {
		if(context.getVacontext() == null || context.getVacontext().length == 0) {
			throw new GpkiSDKException("context_info is not initialized!");
		}
		
		_GPKI_VA_OCSPREQUEST_SendToServer(ocsprequest, context.getVacontext());
	}
	
	public void Delete() {
		_GPKI_VA_OCSPREQUEST_Delete(ocsprequest);
	}
}
