/*
 * Computes an HMAC through a native context: init sets the key and algorithm, update feeds message
 * bytes, and finalizeAndGet returns the result and frees the context, leaving the object ready for
 * another init.
 */
package com.briberex.sdk.hmac;

public class GpkiHMAC
{
	/**
	 * These ids skip MD2, so MD5 and SHA are 4 and 5, not the 5 and 6 used by GpkiHash.
	 */
	public static final int GPKIAPI_HAS160 = 1;
	public static final int GPKIAPI_SHA1 = 2;
	public static final int GPKIAPI_RIPEMD160 = 3;
	public static final int GPKIAPI_MD5 = 4;
	public static final int GPKIAPI_SHA = 5;
	
	private byte[] context_;
	int hashAlg_;

	private static native byte[] GPKI_HMAC_CONTEXT_Create_();
	private static native void GPKI_HMAC_CONTEXT_Delete_(byte[] context);
	private static native void GPKI_HMAC_Initialize_(byte[] context, byte[] key, int alg);
	private static native void GPKI_HMAC_Update_(byte[] context, byte[] message);
	private static native byte[] GPKI_HMAC_Finalize_(byte[] context);

	public void init(byte[] key, int alg)
	{
		// The context is created by init and kept until finalizeAndGet deletes it.
		if(context_ == null)
			context_ = GPKI_HMAC_CONTEXT_Create_();

		// A second init before finalizeAndGet reinitializes the same context instead of creating
		// another one.
		GPKI_HMAC_Initialize_(context_, key, alg);
	}
	
	public void update(byte[] message)
	{
		GPKI_HMAC_Update_(context_, message);
	}

	public byte[] finalizeAndGet()
	{
		byte[] hash = GPKI_HMAC_Finalize_(context_);
		GPKI_HMAC_CONTEXT_Delete_(context_);
		context_ = null;
		return hash;
	}
	
	static
	{
		System.loadLibrary("gpkijni_hmac-2.2");
	}
}
