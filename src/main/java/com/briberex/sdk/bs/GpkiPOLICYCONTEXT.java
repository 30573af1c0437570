/*
 * Holds a native policy-context handle created in the constructor. AddPolicy passes each non-null
 * policy string to the native side, and getPolicy exposes the handle so it can be passed to other
 * calls.
 */
package com.briberex.sdk.bs;

public class GpkiPOLICYCONTEXT
{
	private byte[] policy;

	static
	{
		System.loadLibrary("gpkijni_bs-2.2");
	}

	// constructor
	public GpkiPOLICYCONTEXT()
	{
		policy = _GPKI_POLICYCONTEXT_Create();
	}

	// native method
	private native byte[]	_GPKI_POLICYCONTEXT_Create();

	private native void		_GPKI_POLICYCONTEXT_AddPolicy(byte[] policy, String spolicy);
	private native void		_GPKI_POLICYCONTEXT_Delete(byte[] policy);
	
	// get
	public byte[] getPolicy()
	{
		return this.policy;
	}
	
	// java method
	public void Delete()
	{
		_GPKI_POLICYCONTEXT_Delete(this.policy);
	}
	
	public void AddPolicy(String spolicy)
	{
		// Only null is rejected; an empty string still reaches the native call.
		if(spolicy == null)
			throw new GpkiSDKException("spolicy is not initialized!");
			
		_GPKI_POLICYCONTEXT_AddPolicy(this.policy, spolicy);
	}
}
