/*
 * Declares the abstract contract for encrypting and decrypting byte arrays and files. Encryption
 * takes either a single certificate or a certificate list, and decryption takes a private key with
 * or without a certificate. GpkiPE extends this class and supplies native-backed implementations
 * for every declared method.
 */
package com.briberex.sdk.pe;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCERTIFICATES;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;

public abstract class GpkiPecon
{
	public abstract byte[] Encrypt(byte[] plaintext, GpkiCERTIFICATE certificate, int cipher_id);
	public abstract byte[] Encrypt(byte[] plaintext, GpkiCERTIFICATES certificates, int cipher_id);
	public abstract byte[] Decrypt(byte[] ciphertext, GpkiPRIVATEKEY privatekey);
	public abstract byte[] Decrypt(byte[] ciphertext, GpkiCERTIFICATE certificate, GpkiPRIVATEKEY privatekey);
	
	public abstract void Encrypt_File(String ciphertext_file, String plaintext_file, GpkiCERTIFICATE certificate, int cipher_id);
	public abstract void Encrypt_File(String ciphertext_file, String plaintext_file, GpkiCERTIFICATES certificates, int cipher_id);
	public abstract void Decrypt_File(String ciphertext_file, String plaintext_file, GpkiPRIVATEKEY  privatekey);
	public abstract void Decrypt_File(String ciphertext_file, String plaintext_file, GpkiCERTIFICATE certificate, GpkiPRIVATEKEY privatekey);
	
}
