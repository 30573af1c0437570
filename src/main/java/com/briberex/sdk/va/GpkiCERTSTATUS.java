/*
 * Pulls per-certificate statuses out of a received OCSP response through the native VA library.
 * The constructor gets an opaque native buffer, GetCertStatus fills it from a GpkiOCSPRESPONSE,
 * GetSingleStatus queries it by index, and Delete hands it back for release.
 */
package com.briberex.sdk.va;

import com.briberex.sdk.bs.GpkiSDKException;

public class GpkiCERTSTATUS {
	static {
		System.loadLibrary("gpkijni_va-2.2");
	}
	
	private byte[] certstatus = null;

	public GpkiCERTSTATUS() {
		certstatus = _GPKI_VA_CERTSTATUS_Create();
	}


	private native byte[] _GPKI_VA_CERTSTATUS_Create();
	private native void _GPKI_VA_OCSPRESPONSE_GetCertStatus(byte[] ocspresponse, byte[] cert_status);
	private native int _GPKI_VA_CERTSTATUS_GetSingleStatus(int nSerial, byte[] cert_status);
	private native void _GPKI_VA_CERTSTATUS_Delete(byte[] cert_status);
	
	
	
	public void GetCertStatus(GpkiOCSPRESPONSE ocspresponse) {
		if(ocspresponse.getOcspresponse() == null || ocspresponse.getOcspresponse().length == 0) {
			throw new GpkiSDKException("ocsp_rsp is not initialized!");
		}
		
		_GPKI_VA_OCSPRESPONSE_GetCertStatus(ocspresponse.getOcspresponse(), certstatus);
	}
	
	public int GetSingleStatus(int nSeq) {
		// Only negative indexes are rejected here; an index past the last status is left to the
		// native call to handle.
		if(nSeq < 0) {
			throw new GpkiSDKException("nSeq is not initialized!");
		}
		
		return _GPKI_VA_CERTSTATUS_GetSingleStatus(nSeq, certstatus);
	}
	
	public void Delete() {
		_GPKI_VA_CERTSTATUS_Delete(certstatus);
	}
}
