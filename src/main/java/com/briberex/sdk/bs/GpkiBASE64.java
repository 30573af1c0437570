/*
 * Thin wrapper over native Base64 encode and decode.
 */
package com.briberex.sdk.bs;

public class GpkiBASE64 {

	static {
		System.loadLibrary("gpkijni_bs-2.2");
	}

	private native String _GPKI_BASE64_Encode(byte[] bsrc, int nLength);
	private native byte[] _GPKI_BASE64_Decode(String str);

	public String Encode(byte[] data) {
		if (data == null || data.length==0) throw new GpkiSDKException("data is not initialized!");
		return _GPKI_BASE64_Encode(data, data.length);
	}

	public byte[] Decode(String data) {
		// Only null is rejected, so an empty string still reaches the native decoder, whereas
		// Encode refuses an empty array.
		if (data == null) throw new GpkiSDKException("code is not initialized!");
		return _GPKI_BASE64_Decode(data);
	}

}
