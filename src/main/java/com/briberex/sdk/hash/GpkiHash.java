/*
 * Computes a message digest through a native context. Calls must come in order: init selects the
 * algorithm, update feeds data, and finalizeAndGet returns the digest and frees the context.
 * Calling update or finalizeAndGet before init passes a null context.
 */
package com.briberex.sdk.hash;

public class GpkiHash
{
	/**
	 * Ids passed to init; here MD5 is 5 and SHA is 6, while GpkiHMAC numbers them 4 and 5.
	 */
	public static final int GPKIAPI_HAS160 = 1;
	public static final int GPKIAPI_SHA1 = 2;
	public static final int GPKIAPI_RIPEMD160 = 3;
	public static final int GPKIAPI_MD2 = 4; 
	public static final int GPKIAPI_MD5 = 5;
	public static final int GPKIAPI_SHA = 6;

	private byte[] hashContext_;
	int hashAlg_;

	private static native byte[] GPKI_HASH_CONTEXT_Create_();
	private static native void GPKI_HASH_CONTEXT_Delete_(byte[] context);
	private static native void GPKI_HASH_Initialize_(byte[] context, int hashAlg);
	private static native void GPKI_HASH_Update_(byte[] context, byte[] hashMsg);
	private static native byte[] GPKI_HASH_Finalize_(byte[] context);
	
	public void init(int hashAlg)
	{
		// The native context is created lazily by init and kept until finalizeAndGet deletes it.
		if(hashContext_ == null)
			hashContext_ = GPKI_HASH_CONTEXT_Create_();
		
		GPKI_HASH_Initialize_(hashContext_, hashAlg);
	}
	
	public void update(byte[] hashMsg)
	{
		GPKI_HASH_Update_(hashContext_, hashMsg);
	}
	
	public byte[] finalizeAndGet()
	{
		// The digest is read before the context is deleted, and clearing the field makes the next
		// init create a fresh context.
		byte[] hash = GPKI_HASH_Finalize_(hashContext_);
		GPKI_HASH_CONTEXT_Delete_(hashContext_);
		hashContext_ = null;
		return hash;
	}
	
	static
	{
		System.loadLibrary("gpkijni_md-2.2");
	}
}
