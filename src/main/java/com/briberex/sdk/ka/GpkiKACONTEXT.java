/*
 * Wraps a native key-agreement context kept as a byte array. Construction obtains the context from
 * the native create call. Each public method checks that the context is non-null and non-empty,
 * then hands it to the matching native function. The Java side enforces no order among Initialize,
 * Finalize, GetSessionKey and Delete; it only checks the context.
 */
package com.briberex.sdk.ka;

import com.briberex.sdk.bs.GpkiSDKException;

public class GpkiKACONTEXT
{

	static {
		// Loading happens once, when the class is initialized, so every native declaration below
		// is bound before any instance exists.
		System.loadLibrary("gpkijni_ka-2.2");
	}

	private native byte[] _GPKI_KACONTEXT_Create();
	private native byte[] _GPKI_KA_Initialize(byte[] kacontext);
	private native void _GPKI_KA_Finalize(byte[] kacontext, byte[] sessioninfo, int sessioninfoLength);
	private native byte[] _GPKI_KA_GetSessionKey(int sessionkeyLength, byte[] kacontext);
	private native void _GPKI_KACONTEXT_Delete(byte[] kacontext);

	/**
	 * Every new instance runs the native create call here. If it returns null or an empty array,
	 * every public method throws GpkiSDKException.
	 */
	private byte[] kacontext =_GPKI_KACONTEXT_Create();

	public byte[] getKacontext(){
		return kacontext;
	}

	public byte[] Initialize()
	{
		            
		if((kacontext == null) || (kacontext.length ==  0)) {
			throw new GpkiSDKException("kacontext is not initialized!");
		} else {
			return _GPKI_KA_Initialize(kacontext);
		}
	}
	public void Finalize(byte[] sessioninfo)
	{            		
		if((kacontext ==  null) || (kacontext.length ==  0)) {
			throw new GpkiSDKException("kacontext is not initialized!");
		} else if((sessioninfo == null) || (sessioninfo.length == 0)) {
			throw new GpkiSDKException("sessioninfo is not initialized!");
		} else {
			_GPKI_KA_Finalize(kacontext, sessioninfo, sessioninfo.length);
		}
	}
	public byte[] GetSessionKey(int sessionkeyLength)
	{
		if((kacontext == null) || (kacontext.length ==  0)) {
			throw new GpkiSDKException("kacontext is not initialized!");
		} else {
			return _GPKI_KA_GetSessionKey(sessionkeyLength, kacontext);
		}
	}
	public void Delete()
    {
        if((kacontext == null) || (kacontext.length ==  0)) {
			throw new GpkiSDKException("kacontext is not initialized!");
		} else {
			_GPKI_KACONTEXT_Delete(kacontext);
		}

    }
}
