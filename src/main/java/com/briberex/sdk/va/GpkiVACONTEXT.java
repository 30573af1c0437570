/*
 * Holds the connection settings that the VA calls use to reach an OCSP server: protocol, address,
 * port, an optional URL and an optional certificate. The no-argument constructor asks the native
 * library for a fresh buffer, while the byte-array constructor wraps an existing buffer as given.
 */
package com.briberex.sdk.va;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiSDKException;

public class GpkiVACONTEXT {
	static {
		System.loadLibrary("gpkijni_va-2.2");
	}

	private byte[] vacontext = null;
	
	public GpkiVACONTEXT() {
		vacontext = _GPKI_VA_VACONTEXT_Create();
	}
	public GpkiVACONTEXT(byte[] context) {
		vacontext = context;
	}
	
	private native byte[] _GPKI_VA_VACONTEXT_Create();
	private native void _GPKI_VA_VACONTEXT_Delete(byte[] context_info);
	private native void _GPKI_VA_VACONTEXT_Set(byte[] context_info, String protocol, String ip, int port, String url, byte[] verify_cert);
	

	// Getter
	public byte[] getVacontext() {
		return this.vacontext;
	}
	
	public void Set(String protocol, String ip, int port, GpkiCERTIFICATE verifyCert) {
		Set(protocol, ip, port, null, verifyCert);
	}
	public void Set(String protocol, String ip, int port, String url, GpkiCERTIFICATE verifyCert) {
		if(protocol == null) {
			throw new GpkiSDKException("protocol is not initialized!");
		}
		if(ip == null) {
			throw new GpkiSDKException("ip is not initialized!");
		}

		// A null verifyCert reaches native code as a null array; port and url are passed on
		// unchecked.
		if(verifyCert != null) {
			_GPKI_VA_VACONTEXT_Set(vacontext, protocol, ip, port, url, verifyCert.getCertificate());
		}
		else {
			_GPKI_VA_VACONTEXT_Set(vacontext, protocol, ip, port, url, null);
		}
			
	}
	

	public void Delete() {
		_GPKI_VA_VACONTEXT_Delete(vacontext);
	}
}
