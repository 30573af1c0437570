package com.briberex.sdk.sg;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCERTIFICATES;
import com.briberex.sdk.bs.GpkiCRL;
import com.briberex.sdk.bs.GpkiPOLICYCONTEXT;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;
import com.briberex.sdk.bs.GpkiPUBLICKEY;
import com.briberex.sdk.bs.GpkiSDKException;

import java.util.Date;

/**
 * Holds at most one CMS signature and one core signature; each make or set call replaces the
 * previous value, and the verify and extract methods read whichever field they need.
 */
public class GpkiSG extends GpkiSgcon {
	/*
	 * signature value
	 */
	private byte[] signature;
	/**
	 * Filled by MakeSignature_Core, GetCoreSignatureValue, setSignature_core and the
	 * three-argument MakeSignature_File; read by the two core verify methods and the getter.
	 */
	private byte[] signature_core;
	
	/*
	 * time value
	 */
	private int year, mon, mday, hour, min, sec;
	
	static {
		// Runs once when the class is initialized, so every native method below is bound before
		// first use; a missing library surfaces as UnsatisfiedLinkError on first use of the class,
		// not as GpkiSDKException.
		System.loadLibrary("gpkijni_sg-2.2");
	}
	
	public void setSignature(byte[] signature){
		if (signature == null || signature.length == 0)
			throw new GpkiSDKException("signature is not initialized!");
		
		// The array is kept by reference, not copied, so later writes by the caller change what
		// the verify and extract methods see.
		this.signature = signature;
	}
	
	public void setSignature_core(byte[] signature_core){
		if (signature_core == null || signature_core.length == 0)
			throw new GpkiSDKException("signature is not initialized!");
		
		this.signature_core = signature_core;
	}
	
	public byte[] getSignature(){
		return this.signature;
	}
	
	public byte[] getSignature_core(){
		return this.signature_core;
	}
	
	public Date getSign_Time(){
		// java.util.Date counts year from 1900 and mon from 0 (0 is January), and out-of-range
		// values roll over into the next larger field.
		return new Date(year, mon, mday, hour, min, sec);
	}
	
	/**
	 * @brief  전자서명 데이터를 생성한다.
	 *
	 * @param message            원문 데이터
	 * @param m_len              원문 데이터 길이
	 * @param privatekey         개인키 바이너리
	 * @param certificate        전자서명 생성자 인증서 바이너리
	 * @param date
	 *
	 * @return                   CMS서명값 바이너리 on success, Null on failure
	*/
	private native byte[] _GPKI_SG_MakeSignature(
		  byte[] message, 
		  int m_len,
		  byte[] privatekey, 
		  byte[] certificate, 
		  long date);
	
	/**
	 * Stores the CMS signature in signature, replacing any earlier one; a null result, which the
	 * native doc allows on failure, leaves signature null so the next VerifySignature throws.
	 */
	public void MakeSignature(
			byte[] message, 
			GpkiPRIVATEKEY privatekey, 
			GpkiCERTIFICATE certificate,
			Date date){
		if (message == null || message.length == 0)
			throw new GpkiSDKException("message is not initialized!");
		if (privatekey == null || privatekey.getPrivatekey() == null || privatekey.getPrivatekey().length == 0)
			throw new GpkiSDKException("privatekey is not initialized!");
		if (certificate == null || certificate.getCertificate() == null || certificate.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		
		// The date is passed as whole seconds since the epoch: 1_700_000_000_999 ms becomes
		// 1_700_000_000, dropping the milliseconds. A null date throws NullPointerException here,
		// after the other checks.
		this.signature = _GPKI_SG_MakeSignature(
				message, 
				message.length, 
				privatekey.getPrivatekey(), 
				certificate.getCertificate(), 
				date.getTime() / 1000);
	}
	
	private native byte[] _GPKI_SG_MakeSignature_Core(
			  byte[] message, 
			  int m_len,
			  byte[] privatekey, 
			  byte[] certificate, 
			  long date);
	
	/**
	 * Same inputs as MakeSignature, but the result goes to signature_core for VerifySignature_Core
	 * and VerifySignature_Core_File.
	 */
	public void MakeSignature_Core(
			byte[] message, 
			GpkiPRIVATEKEY privatekey, 
			GpkiCERTIFICATE certificate,
			Date date){
		if (message == null || message.length == 0)
			throw new GpkiSDKException("message is not initialized!");
		if (privatekey == null || privatekey.getPrivatekey() == null || privatekey.getPrivatekey().length == 0)
			throw new GpkiSDKException("privatekey is not initialized!");
		if (certificate == null || certificate.getCertificate() == null || certificate.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		
		this.signature_core = _GPKI_SG_MakeSignature_Core(
				message, 
				message.length, 
				privatekey.getPrivatekey(), 
				certificate.getCertificate(), 
				date.getTime() / 1000);
	}
	
	/**
	 * Undated overload; passes 0 where the dated one passes epoch seconds.
	 */
	public void MakeSignature(
			byte[] message, 
			GpkiPRIVATEKEY privatekey, 
			GpkiCERTIFICATE certificate){
		if (message == null || message.length == 0)
			throw new GpkiSDKException("message is not initialized!");
		if (privatekey.getPrivatekey() == null || privatekey.getPrivatekey().length == 0)
			throw new GpkiSDKException("privatekey is not initialized!");
		if (certificate.getCertificate() == null || certificate.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		
		this.signature = _GPKI_SG_MakeSignature(
				message, 
				message.length, 
				privatekey.getPrivatekey(), 
				certificate.getCertificate(), 
				0);
	}
	
	/**
	 * Undated core counterpart; also passes 0 for the time.
	 */
	public void MakeSignature_Core(
			byte[] message, 
			GpkiPRIVATEKEY privatekey, 
			GpkiCERTIFICATE certificate){
		if (message == null || message.length == 0)
			throw new GpkiSDKException("message is not initialized!");
		if (privatekey.getPrivatekey() == null || privatekey.getPrivatekey().length == 0)
			throw new GpkiSDKException("privatekey is not initialized!");
		if (certificate.getCertificate() == null || certificate.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		
		this.signature_core = _GPKI_SG_MakeSignature_Core(
				message, 
				message.length, 
				privatekey.getPrivatekey(), 
				certificate.getCertificate(), 
				0);
	}
	
	/**
	 * @brief  전자서명을 검증한다.
	 *
	 * @param signature        서명값
	 * @param s_len            서명값 길이
	 *
	 * @return   0 if signature is verified, 1 if signature is corrupted, -1 or positive number on failure
	*/
	private native int _GPKI_SG_VerifySignature(
	   byte[] signature, 
	   int s_len);
	
	/**
	 * Only a return of 0 means verified; 1 means the signature did not match, and any other value
	 * means the check itself failed, so do not treat the result as a boolean.
	 */
	public int VerifySignature()
	{
		if (this.signature == null || this.signature.length == 0)
			throw new GpkiSDKException("signature is not initialized!");
		
		return _GPKI_SG_VerifySignature(this.signature, this.signature.length);
	}
	
	/**
	 * @brief  전자서명을 검증한다.
	 *
	 * @param signature        서명값
	 * @param s_len            서명값 길이
	 *
	 * @return   0 if signature is verified, 1 if signature is corrupted, -1 or positive number on failure
	*/
	private native int _GPKI_SG_VerifySignature_Core(
	   byte[] signature, 
	   int s_len,
	   byte[] message, 
	   int m_len,
	   byte[] certificate,
	   long   date);
	
	/**
	 * Checks the stored core signature against the message and certificate given here;
	 * signature_core must be set first by a core make call, GetCoreSignatureValue or
	 * setSignature_core. Return codes match VerifySignature.
	 */
	public int VerifySignature_Core(
			byte[] message,
			GpkiCERTIFICATE certificate,
			Date date){
		if (this.signature_core == null || this.signature_core.length == 0)
			throw new GpkiSDKException("signature is not initialized!");
		
		if (message == null || message.length == 0)
			throw new GpkiSDKException("message is not initialized!");
		
		if (certificate == null || certificate.getCertificate() == null || certificate.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		
		// The date is converted to seconds as in MakeSignature; a null date throws
		// NullPointerException.
		return _GPKI_SG_VerifySignature_Core(
				signature_core, 
				signature_core.length, 
				message, 
				message.length, 
				certificate.getCertificate(),
				date.getTime() / 1000);
	}
	
	
	/**
	 * @brief  전자서명 값을 코어서명 값으로 바꾼다.
	 *
	 * @param signature        서명값
	 * @param s_len            서명값 길이
	 *
	*/
	private native byte[] _GPKI_SG_GetSignatureValue(
	   byte[] signature, 
	   int s_len);
	
	/**
	 * Derives the core value from the stored CMS signature and overwrites signature_core, so the
	 * core verify methods can then run on a signature built by MakeSignature or setSignature.
	 */
	public void GetCoreSignatureValue(){
		if (this.signature == null || this.signature.length == 0)
			throw new GpkiSDKException("signature is not initialized!");
		
		this.signature_core = _GPKI_SG_GetSignatureValue(this.signature, this.signature.length);
	}
	
	/**
	 * @brief  전자서명 및 인증서를 검증한다.
	 *
	 * @param signature          서명값 바이너리
	 * @param s_len              서명값 바이너리 길이
	 * @param certificates       CA 인증서 집합
	 * @param policy             인증서정책 값
	 * @param crl                인증서 폐지목록 바이너리
	 * @param option             옵션
	*/
	private native int _GPKI_SG_VerifySignatureAndCertificate(
		    byte[] signature, 
		    int s_len,
			byte[] certificates, 
			byte[] other_certificates,
		    byte[] policy, 
		    byte[] crl, 
		    long date,
		    int option);
	
	/**
	 * Verifies the stored CMS signature together with its certificate against the CA set, policy
	 * and CRL; option is passed through unchanged. certificates, policy and crl must be non-empty.
	 */
	public int VerifySignatureAndCertificate(
			GpkiCERTIFICATES certificates,
			GpkiCERTIFICATES other_certificates,
            GpkiPOLICYCONTEXT policy,
            GpkiCRL crl,
            Date date,
            int option)
	{
		if (this.signature == null || this.signature.length == 0)
			throw new GpkiSDKException("signature is not initialized!");
		if (certificates.getCertificates() == null || certificates.getCertificates().length == 0)
			throw new GpkiSDKException("certificates is not initialized!");
		if (policy.getPolicy() == null || policy.getPolicy().length == 0)
			throw new GpkiSDKException("policy is not initialized!");
		if (crl.getCrl() == null || crl.getCrl().length == 0)
			throw new GpkiSDKException("crl is not initialized!");
			return _GPKI_SG_VerifySignatureAndCertificate(
				this.signature, 
				this.signature.length, 
				certificates.getCertificates(), 
				other_certificates.getCertificates(),
				policy.getPolicy(),
				crl.getCrl(),
				date.getTime() / 1000,
				option);
		}
	
	/**
	 * Undated overload; passes 0 for the time.
	 */
	public int VerifySignatureAndCertificate(
			GpkiCERTIFICATES certificates,
			GpkiCERTIFICATES other_certificates,
            GpkiPOLICYCONTEXT policy,
            GpkiCRL crl,
            int option)
	{
		if (this.signature == null || this.signature.length == 0)
			throw new GpkiSDKException("signature is not initialized!");
		if (certificates.getCertificates() == null || certificates.getCertificates().length == 0)
			throw new GpkiSDKException("certificates is not initialized!");
		if (policy.getPolicy() == null || policy.getPolicy().length == 0)
			throw new GpkiSDKException("policy is not initialized!");
		if (crl.getCrl() == null || crl.getCrl().length == 0)
				throw new GpkiSDKException("crl is not initialized!");
		
		return _GPKI_SG_VerifySignatureAndCertificate(
				this.signature, 
				this.signature.length, 
				certificates.getCertificates(), 
				other_certificates.getCertificates(),
				policy.getPolicy(),
				crl.getCrl(),
				0,
				option);
	}
	
	/**
	 * @brief  전자서명 데이터로부터 원문을 추출한다.
	 *
	 * @param signature          서명값 바이너리
	 * @param s_len              서명값 바이너리 길이
	 *
	 * @return  Original on success, Null on failure
	*/
	private native byte[] _GPKI_SG_GetOriginalMessage(
		    byte[] signature,
		    int s_len);
	
	/**
	 * Returns the message embedded in the stored CMS signature; the native doc allows null on
	 * failure, so callers must check the result.
	 */
	public byte[] GetOriginalMessage()
	{
		if (this.signature == null || this.signature.length == 0)
			throw new GpkiSDKException("signature is not initialized!");
		return _GPKI_SG_GetOriginalMessage(this.signature, this.signature.length);
	}
	
	/**
	 * @brief  전자서명 데이터로부터 서명자 인증서를 추출한다.
	 *
	 * @param certificate        인증서 바이너리
	 * @param signature          서명값 바이너리
	 * @param s_len              서명값 바이너리 길이
	 *
	*/
	private native void _GPKI_SG_GetSignerCertificate(
			 byte[] certificate,
			 byte[] signature,
			 int s_len);
	
	/**
	 * Returns nothing; the signer certificate can only come back through the given certificate's
	 * array, which must already be non-empty.
	 */
	public void GetSignerCertificate(GpkiCERTIFICATE certificate)
	{
		if (certificate.getCertificate() == null || certificate.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		if (this.signature == null || this.signature.length == 0)
			throw new GpkiSDKException("signature is not initialized!");
		
		_GPKI_SG_GetSignerCertificate(certificate.getCertificate(), this.signature, this.signature.length);
	}
	
	
	/**
	 * @brief  원문 파일에 대해 CMS 전자서명을 생성한다.
	 *
	 * @param message_file 원문 파일
	 * @param signature_file 서명값 파일
	 * @param privatekey   개인키 바이너리
	 * @param certificate 전자서명 생성자 인증서 바이너리
	 * @param date
	*/
	private native void _GPKI_SG_MakeSignature_File(
			String message_file, 
			String signature_file, 
			byte[] privatekey,
			byte[] certificate,
			long   date);
	
	/**
	 * Works on paths only; the signature goes to signature_file and the fields of this object are
	 * left untouched.
	 */
	public void MakeSignature_File(
			String message_file, 
			String signature_file, 
			GpkiPRIVATEKEY privatekey,
			GpkiCERTIFICATE certificate,
			Date date)
	{
		if (message_file == null)
			throw new GpkiSDKException("message_file is not initialized!");
		if (signature_file == null)
			throw new GpkiSDKException("message_file is not initialized!");
		if (privatekey.getPrivatekey() == null || privatekey.getPrivatekey().length == 0)
			throw new GpkiSDKException("privatekey is not initialized!");
		if (certificate.getCertificate() == null || certificate.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		
		_GPKI_SG_MakeSignature_File(
				message_file,
				signature_file,
				privatekey.getPrivatekey(),
				certificate.getCertificate(),
				date.getTime() / 1000);
	}
	
	/**
	 * Undated overload; passes 0 for the time.
	 */
	public void MakeSignature_File(
			String message_file, 
			String signature_file, 
			GpkiPRIVATEKEY privatekey,
			GpkiCERTIFICATE certificate)
	{
		if (message_file == null)
			throw new GpkiSDKException("message_file is not initialized!");
		if (signature_file == null)
			throw new GpkiSDKException("message_file is not initialized!");
		if (privatekey.getPrivatekey() == null || privatekey.getPrivatekey().length == 0)
			throw new GpkiSDKException("privatekey is not initialized!");
		if (certificate.getCertificate() == null || certificate.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		
		_GPKI_SG_MakeSignature_File(
				message_file,
				signature_file,
				privatekey.getPrivatekey(),
				certificate.getCertificate(),
				0);
	}
	
	/**
	 * @brief  원문 파일에 대해 코어 전자서명을 생성한다.
	 *
	 * @param m_file 원문 파일
	 * @param privatekey   개인키 바이너리
	 * @param certificate 전자서명 생성자 인증서 바이너리
	 *
	 * @return  서명값 on success
	*/
	private native byte[] _GPKI_SG_MakeSignature_Core_File(
			String m_file, 
			byte[] privatekey,
			byte[] certificate);
	
	/**
	 * Despite the name, writes no file: the core signature of message_file is stored in
	 * signature_core, replacing any earlier one, for VerifySignature_Core_File.
	 */
	public void MakeSignature_File(
			String message_file,
			GpkiPRIVATEKEY privatekey,
			GpkiCERTIFICATE certificate)
	{
		if (message_file == null)
			throw new GpkiSDKException("message_file is not initialized!");
		if (privatekey.getPrivatekey() == null || privatekey.getPrivatekey().length == 0)
			throw new GpkiSDKException("privatekey is not initialized!");
		if (certificate.getCertificate() == null || certificate.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		this.signature_core = _GPKI_SG_MakeSignature_Core_File(
				message_file, 
				privatekey.getPrivatekey(),
				certificate.getCertificate());
	}
	
	/**
	 * @brief  CMS 형식의 전자서명 파일로부터 검증한다.
	 *
	 * @param signature_file    서명값 파일
	 *
	 * @return  0 if signature is verified, 1 if signature is corrupted, -1 or positive number on failure
	*/
	private native int _GPKI_SG_VerifySignature_File(
		   String signature_file);
	
	/**
	 * Reads the signature from the file; the stored signature field is not used. Return codes
	 * match VerifySignature.
	 */
	public int VerifySignature_File(String signature_file)
	{
		if (signature_file == null)
			throw new GpkiSDKException("signature_file is not initialized!");
		return _GPKI_SG_VerifySignature_File(signature_file);
	}
	
	/**
	 * @brief  전자서명을 검증한다.
	 *
	 * @param signature          서명값 바이너리
	 * @param s_len              서명값 바이너리 길이
	 * @param m_file             원문 파일
	 * @param certificate        전자서명 생성자 인증서 바이너리
	 *
	 * @return   0 if signature is verified, 1 if signature is corrupted, -1 or positive number on failure
	*/
	private native int _GPKI_SG_VerifySignature_Core_File(
			byte[] signature,
			int s_len,
			String m_file,
			byte[] certificate);
	
	/**
	 * Checks the stored signature_core against the contents of message_file; set it first, for
	 * instance with the three-argument MakeSignature_File.
	 */
	public int VerifySignature_Core_File(
			String message_file,
			GpkiCERTIFICATE certificate)
	{
		if (message_file == null)
			throw new GpkiSDKException("message_file is not initialized!");
		if (certificate.getCertificate() == null || certificate.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		if (this.signature_core == null || this.signature_core.length == 0)
			throw new GpkiSDKException("signature is not initialized!");
		
		return _GPKI_SG_VerifySignature_Core_File(
				this.signature_core,
				this.signature_core.length,
				message_file,
				certificate.getCertificate());	
	}
	
	/**
	 * @brief  전자서명 및 인증서를 검증한다.
	 *
	 * @param s_file             서명값 파일
	 * @param certificates       CA 인증서 집합
	 * @param policy             인증서정책 값
	 * @param crl                인증서 폐지목록 바이너리
	 * @param date
	*/
	private native int _GPKI_SG_VerifySignatureAndCertificate_File(
			String s_file,
			byte[] certificates,
		    byte[] policy, 
		    byte[] crl,
		    long date);
	
	/**
	 * File-based counterpart of VerifySignatureAndCertificate, without other_certificates or
	 * option; the stored signature is not used.
	 */
	public int VerifySignatureAndCertificate_File(
			String signature_file,
			GpkiCERTIFICATES certificates,
            GpkiPOLICYCONTEXT policy,
            GpkiCRL crl,
            Date date)
	{
		if (signature_file == null)
			throw new GpkiSDKException("signature_file is not initialized!");
		if (certificates.getCertificates() == null || certificates.getCertificates().length == 0)
			throw new GpkiSDKException("certificates is not initialized!");
		if (policy.getPolicy() == null || policy.getPolicy().length == 0)
			throw new GpkiSDKException("policy is not initialized!");
		if (crl.getCrl() == null || crl.getCrl().length == 0)
			throw new GpkiSDKException("crl is not initialized!");
		
		return _GPKI_SG_VerifySignatureAndCertificate_File(
				signature_file,
				certificates.getCertificates(),
				policy.getPolicy(),
				crl.getCrl(),
				date.getTime() / 1000);
	}
	
	/**
	 * Undated overload; passes 0 for the time.
	 */
	public int VerifySignatureAndCertificate_File(
			String signature_file,
			GpkiCERTIFICATES certificates,
            GpkiPOLICYCONTEXT policy,
            GpkiCRL crl){
		if (signature_file == null)
			throw new GpkiSDKException("signature_file is not initialized!");
		if (certificates.getCertificates() == null || certificates.getCertificates().length == 0)
			throw new GpkiSDKException("certificates is not initialized!");
		if (policy.getPolicy() == null || policy.getPolicy().length == 0)
			throw new GpkiSDKException("policy is not initialized!");
		if (crl.getCrl() == null || crl.getCrl().length == 0)
			throw new GpkiSDKException("crl is not initialized!");
		
		return _GPKI_SG_VerifySignatureAndCertificate_File(
				signature_file,
				certificates.getCertificates(),
				policy.getPolicy(),
				crl.getCrl(),
				0);	
	}
	
	/**
	 * @brief  CMS 형식의 전자서명 파일로부터 원문 파일을 추출한다.
	 *
	 * @param signature_file    서명값 파일
	 * @param message_file    원문 파일
	 *
	*/
	private native void _GPKI_SG_GetOriginalMessage_File(
			String signature_file,
			String message_file);
	
	/**
	 * Extracts the embedded message from in_signature_file and writes it to out_message_file; no
	 * field of this object is read or changed.
	 */
	public void GetOriginalMessage_File(
			String in_signature_file,
			String out_message_file)
	{
		if (in_signature_file == null)
			throw new GpkiSDKException("signature_file is not initialized!");
		if (out_message_file == null)
			throw new GpkiSDKException("signature_file is not initialized!");
		_GPKI_SG_GetOriginalMessage_File(in_signature_file, out_message_file);
	}
	
	/**
	 * @brief  CMS 형식의 전자서명 파일로부터 서명자 인증서를 추출한다.
	 *
	 * @param certificate        인증서 바이너리
	 * @param signature_file    서명값 파일
	 *
	*/
	private native void _GPKI_SG_GetSignerCertificate_File(
			byte[] certificate,
			String signature_file);
	
	/**
	 * As with GetSignerCertificate, the result can only come back through the given certificate's
	 * array.
	 */
	public void GetSignerCertificate_File(GpkiCERTIFICATE certificate,
			String signature_file)
	{
		if (certificate.getCertificate() == null || certificate.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		if (signature_file == null)
			throw new GpkiSDKException("signature_file is not initialized!");
		
		_GPKI_SG_GetSignerCertificate_File(certificate.getCertificate(), signature_file);
	}
	
	/**
	 * @brief 바이너리 원문에 개인키로 서명생성 한다.
	 *
	 * @param message                 서명대상 원문 데이터
	 * @param m_len                   서명대상 원문 데이터 길이
	 * @param privatekey              개인키 바이너리
	 * @param pemPublickey            PEM 형태의 공개키
	 *
	 * @return  서명값 on success, Null on failure
	 */
	private native static byte[] _GPKI_SG_SignRawByte(
		byte[] message,
		int m_len,
		byte[] privatekey,
		byte[] pemPublickey);
	
	/**
	 * Static and stateless: returns the raw signature instead of storing it, and the public key is
	 * passed as PEM bytes.
	 */
	public static byte[] SignRawByte(byte[] message,
            GpkiPRIVATEKEY privatekey,
            GpkiPUBLICKEY publickey){
		if (message == null || message.length == 0)
			throw new GpkiSDKException("message is not initialized!");
		if (privatekey == null || privatekey.getPrivatekey() == null || privatekey.getPrivatekey().length == 0)
			throw new GpkiSDKException("privatekey is not initialized!");
		if (publickey == null || publickey.getPublickey() == null || publickey.getPublickey().length == 0)
			throw new GpkiSDKException("publickey is not initialized!");
		
		return _GPKI_SG_SignRawByte(message, message.length, privatekey.getPrivatekey(), publickey.getPublickey());
	}
	
	/**
	 * @brief 바이너리 원문에 공개키로 서명검증 한다.
	 *
	 * @param message                 서명대상 원문 데이터
	 * @param m_len                   서명대상 원문 데이터 길이
	 * @param signature               서명값 바이너리
	 * @param s_len                   서명값 바이너리 길이
	 * @param pemPublickey            PEM 형태의 공개키
	 *
	 * @return 0 if signature is verified, 1 if signature is corrupted, or negative number on failure
	*/
	private native static int _GPKI_SG_VerifySignRawByte(
		byte[] message,
		int m_len,
		byte[] signature,
		int s_len,
		byte[] pemPublickey);
	
	/**
	 * Unlike the other verify methods, failures come back as negative numbers; 0 means verified
	 * and 1 a mismatch.
	 */
	public static int VerifySignRawByte(byte[] message,
            byte[] signature,
            GpkiPUBLICKEY publickey){
		if (message == null || message.length == 0)
			throw new GpkiSDKException("signature is not initialized!");
		if (publickey == null || publickey.getPublickey() == null || publickey.getPublickey().length == 0)
			throw new GpkiSDKException("publickey is not initialized!");
		
		return _GPKI_SG_VerifySignRawByte(message, message.length, signature, signature.length, publickey.getPublickey());
	}
}
