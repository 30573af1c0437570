/*
 * Encrypts and decrypts byte arrays and files by checking inputs on the Java side and passing raw
 * bytes to a native library. Each public method unwraps certificate, certificate-list, private-key
 * or public-key objects into byte arrays. It rejects missing data with GpkiSDKException before any
 * native call. Single-certificate and certificate-list overloads go to separate native functions,
 * as do key-only and certificate-plus-key decryption. The Encrypt, Decrypt, Encrypt_File and
 * Decrypt_File overloads provide the abstract methods of GpkiPecon.
 */
package com.briberex.sdk.pe;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCERTIFICATES;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;
import com.briberex.sdk.bs.GpkiPUBLICKEY;
import com.briberex.sdk.bs.GpkiSDKException;

public class GpkiPE extends GpkiPecon
{
	static {
		// The library loads once, at class initialization. If it cannot be found, the failure
		// surfaces here as UnsatisfiedLinkError, before any instance is usable.
		System.loadLibrary("gpkijni_pe-2.2");
	}

	/**
	 * The int len parameters carry the Java array length, so the native side gets the buffer size
	 * explicitly; every wrapper below passes array.length for them.
	 */
	private native byte[] _GPKI_PE_Encrypt(byte[] plaintext, int len, byte[] certificate, int cipher_id);
	private native byte[] _GPKI_PE_EncryptEx(byte[] plaintext, int len, byte[] certificates, int cipher_id);
	private native byte[] _GPKI_PE_EncryptExGetKey(byte[] plaintext, int len, byte[] certificates, int cipher_id);

	private native byte[] _GPKI_PE_Decrypt(byte[] ciphertext, int len, byte[] privatekey);
	private native byte[] _GPKI_PE_DecryptEx(byte[] ciphertext, int len, byte[] certificate, byte[] privatekey);

	private native void _GPKI_PE_Encrypt_File(String ciphertext_file, String plaintext_file, byte[] certificate, int cipher_id);
	private native void _GPKI_PE_EncryptEx_File(String ciphertext_file, String plaintext_file, byte[] certificates, int cipher_id);

	private native void _GPKI_PE_Decrypt_File(String ciphertext_file, String plaintext_file, byte[] privatekey);
	private native void _GPKI_PE_DecryptEx_File(String ciphertext_file, String plaintext_file, byte[] certificate, byte[] privatekey);

	private native byte[] _GPKI_PE_GetSessionKey(byte[] ciphertext, int len, byte[] certificate, byte[] privatekey);
	private native byte[] _GPKI_PE_AppendHeader(byte[] ciphertext, int len);
	private native byte[] _GPKI_PE_RemoveHeader(byte[] header);

	private native byte[] _GPKI_PE_RSA15EncryptRawBytes(byte[] plaintext, int len, byte[] publickey);
	private native byte[] _GPKI_PE_RSA15DecryptRawBytes(byte[] ciphertext, int len, byte[] privatekey);

	public byte[] getSessionkey(){
		return sessionkey;
	}
	public byte[] getIv(){
		return iv;
	}
	private byte[] sessionkey;
	private byte[] iv;
	
	public byte[] GetSessionKeyFromCipherText(
			byte[]					ciphertext,
			GpkiCERTIFICATE			certificate,			// IN
			GpkiPRIVATEKEY			privatekey)				// IN
	{
		// Checks run in the order ciphertext, private key, certificate, so when several inputs are
		// missing the message names the first of these. A null wrapper object, rather than a null
		// array inside it, throws NullPointerException from the getter call instead of
		// GpkiSDKException.
		if((ciphertext == null) || (ciphertext.length ==  0)) {
			throw new GpkiSDKException("ciphertext is not initialized!");
		} else if((privatekey.getPrivatekey() == null) || (privatekey.getPrivatekey().length ==  0)) {
			throw new GpkiSDKException("privatekey is not initialized!");
		} else if((certificate.getCertificate() == null) || (certificate.getCertificate().length == 0)) {
			throw new GpkiSDKException("certificate is not initialized!");
		} else {
			return _GPKI_PE_GetSessionKey(ciphertext, ciphertext.length, certificate.getCertificate(), privatekey.getPrivatekey());
		}
	}
	
	public byte[]	Encrypt(
			byte[]					plaintext,
			GpkiCERTIFICATE		    certificate,			// IN
			int						cipher_id)				// IN
	{
		// cipher_id is passed through unchecked in the byte-array encrypt methods, whereas the
		// file variants reject negative values.
		if((plaintext == null) || (plaintext.length == 0)) {
			throw new GpkiSDKException("plaintext is not initialized!");
		} else if((certificate.getCertificate() == null) || (certificate.getCertificate().length == 0)) {
			throw new GpkiSDKException("certificate is not initialized!");
		} else {
			return _GPKI_PE_Encrypt(plaintext, plaintext.length, certificate.getCertificate(), cipher_id);
		}
	}
	
	public byte[]	Encrypt(
			byte[]					plaintext,
			GpkiCERTIFICATES		certificates,			// IN
			int						cipher_id)				// IN
	{
		// The certificate list goes to the native EncryptEx function as the single byte array
		// returned by getCertificates(); an empty array is rejected before that call.
		if((plaintext == null) || (plaintext.length == 0)) {
			throw new GpkiSDKException("plaintext is not initialized!");
		} else if((certificates.getCertificates() == null) || (certificates.getCertificates().length == 0)) {
			throw new GpkiSDKException("certificates is not initialized!");
		} else {
			return _GPKI_PE_EncryptEx(plaintext, plaintext.length, certificates.getCertificates(), cipher_id);
		}
	}

	public byte[]	EncryptGetKey(
		byte[]					plaintext,
		GpkiCERTIFICATES		certificates,			// IN
		int						cipher_id)				// IN
	{
		// Validation is identical to the certificate-list Encrypt overload. The only difference is
		// that the result comes from the native EncryptExGetKey function instead.
		if((plaintext == null) || (plaintext.length == 0)) {
			throw new GpkiSDKException("plaintext is not initialized!");
		} else if((certificates.getCertificates() == null) || (certificates.getCertificates().length == 0)) {
			throw new GpkiSDKException("certificates is not initialized!");
		} else {
			return _GPKI_PE_EncryptExGetKey(plaintext, plaintext.length, certificates.getCertificates(), cipher_id);
		}
	}

	// 개인키로 암호문을 복호화하여 평문을 반환
	public byte[]	Decrypt(
			byte[]					ciphertext,
			GpkiPRIVATEKEY			privatekey)				// IN
	{
		// The key-only variant goes to the native Decrypt function. The certificate-plus-key
		// overload below goes to DecryptEx instead.
		if((ciphertext == null) || (ciphertext.length == 0)) {
			throw new GpkiSDKException("ciphertext is not initialized!");
		} else if((privatekey.getPrivatekey() == null) || (privatekey.getPrivatekey().length == 0)) {
			throw new GpkiSDKException("privatekey is not initialized!");
		} else {
			return _GPKI_PE_Decrypt(ciphertext, ciphertext.length, privatekey.getPrivatekey());
		}
	}
	
	public byte[] Decrypt(
			byte[]					ciphertext,
			GpkiCERTIFICATE			certificate,			// IN
			GpkiPRIVATEKEY			privatekey)				// IN
	{
		// This overload checks the private key before the certificate. Decrypt_File with a
		// certificate checks them in the opposite order, so the same bad inputs can produce
		// different messages.
		if((ciphertext == null) || (ciphertext.length == 0)) {
			throw new GpkiSDKException("ciphertext is not initialized!");
		} else if((privatekey.getPrivatekey() == null) || (privatekey.getPrivatekey().length == 0))	{
			throw new GpkiSDKException("privatekey is not initialized!");
		} else if((certificate.getCertificate() == null) || (certificate.getCertificate().length == 0))	{
			throw new GpkiSDKException("certificate is not initialized!");
		} else {
			return _GPKI_PE_DecryptEx(ciphertext, ciphertext.length, certificate.getCertificate(), privatekey.getPrivatekey());
		}
	}

	public void Encrypt_File(
			String					ciphertext_file,
			String					plaintext_file,
			GpkiCERTIFICATE			certificate,			// IN
			int						cipher_id)				// IN
	{
		// File paths are checked only for null, so an empty path string reaches the native call.
		// cipher_id is rejected only when negative: for example -1 throws, while 0 is passed on.
		if(ciphertext_file == null) {
			throw new GpkiSDKException("ciphertext_file is not initialized!");
		} else if(plaintext_file == null) {
			throw new GpkiSDKException("plaintext_file is not initialized!");
		} else if((certificate.getCertificate() == null) || (certificate.getCertificate().length == 0)) {
			throw new GpkiSDKException("certificate is not initialized!");
		} else if(cipher_id < 0) {
			throw new GpkiSDKException("cipher_id is not initialized!");
		} else {
			_GPKI_PE_Encrypt_File(ciphertext_file, plaintext_file, certificate.getCertificate(), cipher_id);
		}
	}
	
	public void Encrypt_File(
			String					ciphertext_file,
			String					plaintext_file,
		    GpkiCERTIFICATES		certificates,			// IN
			int						cipher_id)				// IN
	{
		// Same checks as the single-certificate file variant, but the list array goes to the
		// native EncryptEx_File function.
		if(ciphertext_file == null) {
			throw new GpkiSDKException("ciphertext_file is not initialized!");
		} else if(plaintext_file == null) {
			throw new GpkiSDKException("plaintext_file is not initialized!");
		} else if((certificates.getCertificates() == null) || (certificates.getCertificates().length == 0)) {
			throw new GpkiSDKException("certificates is not initialized!");
		} else if(cipher_id < 0) {
			throw new GpkiSDKException("cipher_id is not initialized!");
		} else {
			_GPKI_PE_EncryptEx_File(ciphertext_file, plaintext_file, certificates.getCertificates(), cipher_id);
		}
	}
	
	public void Decrypt_File(
			String					ciphertext_file,
			String					plaintext_file,
			GpkiPRIVATEKEY			privatekey)				// IN
	{
		// Paths are checked only for null, as in the encrypt file methods; no cipher_id is needed
		// for decryption.
		if(ciphertext_file == null) {
			throw new GpkiSDKException("ciphertext_file is not initialized!");
		} else if(plaintext_file == null) {
			throw new GpkiSDKException("plaintext_file is not initialized!");
		} else if((privatekey.getPrivatekey() == null) || (privatekey.getPrivatekey().length == 0)) {
			throw new GpkiSDKException("privatekey is not initialized!");
		} else {
			_GPKI_PE_Decrypt_File(ciphertext_file, plaintext_file, privatekey.getPrivatekey());
		}
	}
	
	public void Decrypt_File(
			String					ciphertext_file,
			String					plaintext_file,
			GpkiCERTIFICATE			certificate,			// IN
			GpkiPRIVATEKEY			privatekey)				// IN
	{
		// The certificate is checked before the private key here, the reverse of the byte-array
		// Decrypt with a certificate.
		if(ciphertext_file == null) {
			throw new GpkiSDKException("ciphertext_file is not initialized!");
		} else if(plaintext_file == null) {
			throw new GpkiSDKException("plaintext_file is not initialized!");
		} else if((certificate.getCertificate() == null) || (certificate.getCertificate().length == 0)) {
			throw new GpkiSDKException("certificate is not initialized!");
		} else if((privatekey.getPrivatekey() == null) || (privatekey.getPrivatekey().length == 0)) {
			throw new GpkiSDKException("privatekey is not initialized!");
		} else {
			_GPKI_PE_DecryptEx_File(ciphertext_file, plaintext_file, certificate.getCertificate(), privatekey.getPrivatekey());
		}
	}

	public byte[] AppendHeader(
			byte[]					ciphertext)
	{
		// An empty ciphertext is rejected, and its length is passed separately to the native call.
		if((ciphertext == null) || (ciphertext.length == 0)) {
			throw new GpkiSDKException("ciphertext is not initialized!");
		} else {
			return _GPKI_PE_AppendHeader(ciphertext, ciphertext.length);
		}
	}

	public byte[] RemoveHeader(
			byte[]					header)
	{
		// Only null is rejected, so a zero-length header reaches the native call. Unlike
		// AppendHeader, no length argument is passed.
		if(header == null) {
			throw new GpkiSDKException("header is not initialized!");
		} else {
			return _GPKI_PE_RemoveHeader(header);
		}
	}

	public byte[] RSA15_EncryptRawBytes(
			byte[]					plaintext,
			GpkiPUBLICKEY			publickey)
	{
		// This is the only method that takes a GpkiPUBLICKEY. It checks the unwrapped public key
		// bytes for null or empty before encrypting.
		if((plaintext == null) || (plaintext.length == 0)) {
			throw new GpkiSDKException("plaintext is not initialized!");
		} else if((publickey.getPublickey() == null) || (publickey.getPublickey().length == 0)) {
			throw new GpkiSDKException("publickey is not initialized!");
		} else {
			return _GPKI_PE_RSA15EncryptRawBytes(plaintext, plaintext.length, publickey.getPublickey());
		}
	}

	public byte[] RSA15_DecryptRawBytes(
			byte[]					ciphertext,
			GpkiPRIVATEKEY			privatekey)
	{
		// Counterpart of RSA15_EncryptRawBytes; it uses the same ciphertext-then-private-key check
		// order as the other decrypt methods.
		if((ciphertext == null) || (ciphertext.length == 0)) {
			throw new GpkiSDKException("ciphertext is not initialized!");
		} else if((privatekey.getPrivatekey() == null) || (privatekey.getPrivatekey().length == 0)) {
			throw new GpkiSDKException("privatekey is not initialized!");
		} else {
			return _GPKI_PE_RSA15DecryptRawBytes(ciphertext, ciphertext.length, privatekey.getPrivatekey());
		}
	}
}
