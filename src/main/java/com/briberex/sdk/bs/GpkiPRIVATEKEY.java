/*
 * Wraps a native private-key handle, either created by the native library or supplied by the
 * caller as an existing array. Read_File and Read_Memory load key data under a PIN. Write_File and
 * Write_Memory export it with a PIN and cipher id. CheckPair and Copy work with a certificate or
 * another key, while ChangePIN_File works on a key file and never touches this object's handle.
 */
package com.briberex.sdk.bs;

public class GpkiPRIVATEKEY
{
	/**
	 * Either the native create result or the caller's own array; every native call in this class
	 * receives it.
	 */
	private byte[]	privatekey;
	
	static
	{
		System.loadLibrary("gpkijni_bs-2.2");
	}
	
	// constructor
	public GpkiPRIVATEKEY()
	{
		privatekey = _GPKI_PRIVATEKEY_Create();
	}
	
	/**
	 * Keeps the caller's array itself, not a copy, so changes through either reference are shared;
	 * no native create call happens for this object.
	 */
	public GpkiPRIVATEKEY(byte[] privkey)
	{
		if(privkey == null || privkey.length == 0 )
			throw new GpkiSDKException("privatekey is not initialized!");
	
		this.privatekey = privkey;
	}
	
	// native method
	private native byte[]	_GPKI_PRIVATEKEY_Create();
	
	private native void		_GPKI_PRIVATEKEY_Read_File(byte[] privatekey, String filename, String pin);
	private native void		_GPKI_PRIVATEKEY_Write_File(String filename, byte[] privatekey, String pin, int cipher_id);
	
	private native void		_GPKI_PRIVATEKEY_Read_Memory(byte[] privatekey, byte[] buffer, int buflen, String pin);
	private native byte[]	_GPKI_PRIVATEKEY_Write_Memory(byte[] privatekey, String pin, int cipher_id);
	
	private native byte[]	_GPKI_PRIVATEKEY_Write_Memory_As_RSAPrivateKey(byte[] privatekey);
	
	private native int	_GPKI_PRIVATEKEY_CheckPair(byte[] privatekey, byte[] certificate);
	private native void	_GPKI_PRIVATEKEY_ChangePIN_File(String filename, String oldpin, String newpin, int cipherid);
	private native void			_GPKI_PRIVATEKEY_Copy(byte[] pkey, byte[] src_key);
	private native void		_GPKI_PRIVATEKEY_Delete(byte[] privatekey);
	
	// get	
	public byte[]	getPrivatekey()
	{
		return this.privatekey;
	}
			
	// java method
	public void Delete()
	{
		_GPKI_PRIVATEKEY_Delete(this.privatekey);
	}	
	
	public void Read_File(String filename, String pin)
	{
		if(filename == null)
			throw new GpkiSDKException("filename is not initialized!");
		
		if(pin == null)
			throw new GpkiSDKException("pin is not initialized!");

		_GPKI_PRIVATEKEY_Read_File(this.privatekey, filename, pin);
	}
	
	public void Write_File(String filename, String pin, int cipher_id)
	{
		if(filename == null)
			throw new GpkiSDKException("filename is not initialized!");
			
		if(pin == null)
			throw new GpkiSDKException("pin is not initialized!");
			
		// Zero is accepted; only negative ids are rejected before the native call.
		if(cipher_id < 0)
			throw new GpkiSDKException("cipher_id is not initialized!");
		
		_GPKI_PRIVATEKEY_Write_File(filename, this.privatekey, pin, cipher_id);		
	}
	
	public void Read_Memory(byte[] buffer, String pin)
	{
		// The PIN is checked before the buffer, so when both are missing the message names the
		// pin.
		if(pin == null)
			throw new GpkiSDKException("pin is not initialized!");
			
		if(buffer == null || buffer.length == 0)
			throw new GpkiSDKException("buffer is not initialized!");
			
		_GPKI_PRIVATEKEY_Read_Memory(this.privatekey, buffer, buffer.length, pin);		
	}
	
	public byte[] Write_Memory(String pin, int cipher_id)
	{
		if(pin == null)
			throw new GpkiSDKException("pin is not initialized!");
			
		if(cipher_id < 0)
			throw new GpkiSDKException("cipher_id is not initialized!");
			
		return _GPKI_PRIVATEKEY_Write_Memory(this.privatekey, pin, cipher_id);
	}
	
	public byte[] Write_Memory_As_RSAPrivateKey()
	{
		// Takes no PIN or cipher id, unlike Write_Memory.
		return _GPKI_PRIVATEKEY_Write_Memory_As_RSAPrivateKey(this.privatekey);
	}
	
	public int CheckPair(GpkiCERTIFICATE cert)
	{
		if(cert.getCertificate() == null || cert.getCertificate().length == 0)
			throw new GpkiSDKException("buffer is not initialized!");

		// Returns the native int result unchanged.
		return _GPKI_PRIVATEKEY_CheckPair(this.privatekey, cert.getCertificate());
	}
	
	public void ChangePIN_File(String filename, String pin_before, String pin_after, int cipher_id)
	{
		if(filename == null)
			throw new GpkiSDKException("filename is not initialized!");
			
		if(pin_before == null)
			throw new GpkiSDKException("pin_before is not initialized!");
			
		if(pin_after == null)
			throw new GpkiSDKException("pin_after is not initialized!");
			
		// Only the file is involved, not this object's handle, and cipher_id is forwarded without
		// the negative check that Write_File applies.
		_GPKI_PRIVATEKEY_ChangePIN_File(filename, pin_before, pin_after, cipher_id);
	}
	
	public void Copy(GpkiPRIVATEKEY srcKey)
	{
		if(srcKey.getPrivatekey() == null || srcKey.getPrivatekey().length == 0)
			throw new GpkiSDKException("src_key is not initialized!");

		// This key is the destination and srcKey the source; only the source is validated.
		_GPKI_PRIVATEKEY_Copy(this.privatekey, srcKey.getPrivatekey());
	}
}
