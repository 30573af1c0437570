/*
 * Wraps a native public-key handle created in the constructor, using static native methods that
 * take the handle explicitly. A key can be loaded from memory or from a certificate, exported,
 * copied, or checked against a private key. GenerateKeyPair generates it together with a private
 * key.
 */
package com.briberex.sdk.bs;

public class GpkiPUBLICKEY
{
	/**
	 * The constructor overwrites this with the native create result.
	 */
	private byte[] _publicKey = null;
	
	static
	{
		System.loadLibrary("gpkijni_bs-2.2");
	}
	
	// constructors
	public GpkiPUBLICKEY()
	{
		_publicKey = _GPKI_PUBLICKEY_Create();
	}
	
	// native method
	private static native byte[]	_GPKI_PUBLICKEY_Create();
	private static native void		_GPKI_PUBLICKEY_Delete(byte[] pkey);
	private static native void		_GPKI_PUBLICKEY_Read_Memory(byte[] pkey, byte[] buffer, int buflen);
	private static native byte[]	_GPKI_PUBLICKEY_Write_Memory(byte[] pkey);
	private static native byte[]	_GPKI_PUBLICKEY_Write_Memory_As_RSAPublicKey(byte[] pkey);
	private static native void		_GPKI_PUBLICKEY_ReadFromCertificate(byte[] pkey, byte[] scert);
	private static native void		_GPKI_PUBLICKEY_Copy(byte[] pkey, byte[] src_key);
	private static native void		_GPKI_PUBLICKEY_GenerateKeyPair(byte[] pub_key, byte[] priv_key, int keysize);
	private static native void		_GPKI_PUBLICKEY_CheckPair(byte[] pkey, byte[] priv_key);
	
	// get
	public byte[] getPublickey()
	{
		return this._publicKey;
	}
	
	// java method
	public void Delete()
	{
		_GPKI_PUBLICKEY_Delete(_publicKey);
	}	
	
	public void Read_Memory(byte[] buffer)
	{
		if(buffer == null || buffer.length == 0)
			throw new GpkiSDKException("buf is not initialized!");
			
		_GPKI_PUBLICKEY_Read_Memory(_publicKey, buffer, buffer.length);
	}
	
	public byte[] Write_Memory()
	{
		return _GPKI_PUBLICKEY_Write_Memory(_publicKey);
	}
	
	public byte[] Write_Memory_As_RSAPublicKey()
	{
		return _GPKI_PUBLICKEY_Write_Memory_As_RSAPublicKey(_publicKey);
	}
	
	public void ReadFromCertificate(GpkiCERTIFICATE cert)
	{
		// Unlike Read_Memory, nothing is checked here; the certificate bytes go to the native side
		// as they are, null included.
		_GPKI_PUBLICKEY_ReadFromCertificate(_publicKey, cert.getCertificate());
	}
	
	public void Copy(GpkiPUBLICKEY src_key)
	{
		if(src_key.getPublickey() == null || src_key.getPublickey().length == 0)
			throw new GpkiSDKException("srcKey is not initialized!");
			
		_GPKI_PUBLICKEY_Copy(_publicKey, src_key.getPublickey());
	}
	
	/**
	 * Static, so it fills handles from two separately constructed objects; key_size is forwarded
	 * unchecked.
	 */
	public static void GenerateKeyPair(GpkiPUBLICKEY pubKey, GpkiPRIVATEKEY privKey, int key_size)
	{
		_GPKI_PUBLICKEY_GenerateKeyPair(pubKey.getPublickey(), privKey.getPrivatekey(), key_size);
	}
	
	public void CheckPair(GpkiPRIVATEKEY private_key)
	{
		// Returns nothing, unlike the private key's CheckPair, which returns the native int
		// result.
		_GPKI_PUBLICKEY_CheckPair(_publicKey, private_key.getPrivatekey());
	}
}
