package com.briberex.sdk.se;

import com.briberex.sdk.bs.GpkiSDKException;

public class GpkiSECONTEXT extends GpkiSe {
	static {
		System.loadLibrary("gpkijni_se-2.2");
	}
	
	private byte[] secontext;
		
	public GpkiSECONTEXT(){
		super();
		this.secontext = _GPKI_SECONTEXT_Create();
	}
	
	public byte[] getSecontext() {
		return this.secontext;
	}
	
	private native byte[] _GPKI_SECONTEXT_Create();
	
	/**
	 * @brief 비밀키를 설정한다.
	 *
	 * @param context      SE 컨텍스트
	 * @param key        대칭키
	 * @param iv            IV
	 * @param mode        블록암호 운용방식
	 * @param cipher_id    블록암호 알고리즘 식별자
	 */
	private native void _GPKI_SECONTEXT_Set(byte[] context, 
	                  char[] key, 
	                  int key_len,
	                  char[] iv, 
	                  int iv_len,
	                  int mode, 
	                  int cipher_id);
	
	public void Set(char[] key,
            char[] iv,
            int mode,
            int cipher_id){ 
			if (key == null || key.length == 0)
				throw new GpkiSDKException("key is not initialized!");
			if (iv == null || iv.length == 0)
				throw new GpkiSDKException("iv is not initialized!");
			if (mode < 0)
				throw new GpkiSDKException("mode is not initialized!");
			if (cipher_id < 0)
				throw new GpkiSDKException("cipher_id is not initialized!");
			
			_GPKI_SECONTEXT_Set(this.secontext, key, key.length, iv, iv.length, mode, cipher_id);
	}
	
	/**
	 * @brief IV를 사용하지 않는 블록암호 알고리즘인 경우 이 함수를 사용하여
	 *           비밀키를 설정한다.
	 *
	 * @param key        대칭키
	 * @param cipher_id    블록암호 알고리즘 식별자
	 */
	public void Set(char[] key, int cipher_id) {
		char[] iv = new char[2];
		
		iv[0] = '\u0000';
		iv[1] = '\u0001';
		
		if (key == null || key.length == 0)
			throw new GpkiSDKException("key is not initialized!");
		if (cipher_id < 0)
			throw new GpkiSDKException("cipher_id is not initialized!");
	
		_GPKI_SECONTEXT_Set(this.secontext, key, key.length, iv, iv.length,
                    1, cipher_id);
	}
	
	/**
	 * @brief 비밀키를 설정한다.
	 *
	 * @param context      SE 컨텍스트
	 * @param key        대칭키
	 * @param iv            IV
	 * @param mode        블록암호 운용방식
	 * @param cipher_id    블록암호 알고리즘 식별자
	 */
	private native void _GPKI_SECONTEXT_Set_byte(byte[] context, 
	                  byte[] key, 
	                  int key_len,
	                  byte[] iv, 
	                  int iv_len,
	                  int mode, 
	                  int cipher_id);
	
	public static native byte[] MakeRandom(int len);
	
	public void Set(byte[] key,
            byte[] iv,
            int mode,
            int cipher_id){ 
			if (key == null || key.length == 0)
				throw new GpkiSDKException("key is not initialized!");
			if (iv == null || iv.length == 0)
				throw new GpkiSDKException("iv is not initialized!");
			if (mode < 0)
				throw new GpkiSDKException("mode is not initialized!");
			if (cipher_id < 0)
				throw new GpkiSDKException("cipher_id is not initialized!");
			
			_GPKI_SECONTEXT_Set_byte(this.secontext, key, key.length, iv, iv.length, mode, cipher_id);
	}
	
	/**
	 * @brief IV를 사용하지 않는 블록암호 알고리즘인 경우 이 함수를 사용하여
	 *           비밀키를 설정한다.
	 *
	 * @param key        대칭키
	 * @param cipher_id    블록암호 알고리즘 식별자
	 */
	public void Set(byte[] key, int cipher_id) {
		byte[] iv = new byte[3];
	
		if (key == null || key.length == 0)
			throw new GpkiSDKException("key is not initialized!");
		if (cipher_id < 0)
			throw new GpkiSDKException("cipher_id is not initialized!");
	
		_GPKI_SECONTEXT_Set_byte(this.secontext, key, key.length, iv, iv.length,
                    1, cipher_id);
	}
	
	/**
	 * @brief SE 컨텍스트에 설정되어 있는 비밀키를 복사한다.
	 *
	 * @param destination_secontext  SE 컨텍스트
	 * @param source_secontext       SE 컨텍스트
	 */
	private native void _GPKI_SECONTEXT_Copy(byte[] destination_secontext,
	                   byte[] source_secontext);
	
	public void Copy(GpkiSECONTEXT destination){
		if (destination.getSecontext() == null || destination.getSecontext().length == 0)
			throw new GpkiSDKException("destination_secontext is not initialized!");
		_GPKI_SECONTEXT_Copy(destination.getSecontext(), this.secontext);
	}
	
	/**
	 * @brief 블록암호화 알고리즘으로 대칭키 암호화를 한다.
	 *
	 * @param plaintext      평문
	 * @param plaintext_len  평문 길이
	 * @param context        SE 컨텍스트
	 *
	 * @return        암호문 on success, Null on failure
	 */
	private native byte[] _GPKI_SE_Encrypt(byte[] plaintext,
	            int plaintext_len,
	            byte[] context);
	
	public byte[] Encrypt(byte[] plaintext) {
		if (plaintext == null || plaintext.length == 0)
			throw new GpkiSDKException("plaintext is not initialized!");
		return _GPKI_SE_Encrypt(plaintext, plaintext.length, this.secontext);
	}
	
	
	/**
	 * @brief 블록암호화 알고리즘으로 대칭키 복호화를 한다.
	 *
	 * @param ciphertext             암호문
	 * @param ciphertext_len    암호문 길이
	 * @param context        SE 컨텍스트
	 *
	 * @return        평문 on success, Null on failure
	 */
	private native byte[] _GPKI_SE_Decrypt(byte[] ciphertext,
	            int ciphertext_len,
	            byte[] context);
	
	public byte[] Decrypt(byte[] ciphertext){
		if (ciphertext == null || ciphertext.length == 0)
			throw new GpkiSDKException("ciphertext is not initialized!");
		
		return _GPKI_SE_Decrypt(ciphertext, ciphertext.length, this.secontext);
	}
	
	/**
	 * @brief 블록암호화 알고리즘으로 대칭키 암호화를 한다.
	 *
	 * @param message_file      암호화 대상 파일
	 * @param encrypted_file    암호문 파일
	 * @param context           SE 컨텍스트
	 */
	private native void _GPKI_SE_Encrypt_File(String message_file,
                        String encrypted_file,
                        byte[] context);
	
	public void Encrypt_File(String message_file,
            String encrypted_file){
		if (encrypted_file == null)
			throw new GpkiSDKException("plaintext_file is not initialized!");
		
		_GPKI_SE_Encrypt_File(message_file, encrypted_file, this.secontext);
	}
	
	/**
	 * @brief 블록암호화 알고리즘으로 대칭키 복호화를 한다.
	 *
	 * @param message_file      복호화 된 평문 파일
	 * @param encrypted_file    암호문 파일
	 * @param context           SE 컨텍스트
	 */
	private native void _GPKI_SE_Decrypt_File(String message_file,
	                    String encrypted_file,
	                    byte[] context);
	
	public void Decrypt_File(String message_file,
            String encrypted_file){
		if (encrypted_file == null)
			throw new GpkiSDKException("ciphertext_file is not initialized!");
		
		_GPKI_SE_Decrypt_File(message_file, encrypted_file, this.secontext);
	}
	
	/**
	 * @brief SE 컨텍스트를 삭제하며, SE 컨텍스트에 포함되어 있는 모든 데이터
	 *           (대칭키)는 0으로 덮어쓰기 된다.
	 *
	 * @param  context    SE 컨텍스트
	 */
	private native void _GPKI_SECONTEXT_Delete(byte[] context);
	
	public void Delete() {
		_GPKI_SECONTEXT_Delete(this.secontext);
	}
	
	/**
	 * @brief 블록암호화 알고리즘으로 대칭키 암호화를 한다.
	 *
	 * @param plaintext             평문
	 * @param plaintext_len     평문 길이
	 * @param context         SE 컨텍스트
	 *
	 * @return       CMS 암호문 on success, Null on failure
	 */
	private native byte[] _GPKI_SE_Encrypt_CMS(byte[] plaintext,
	           int plaintext_len,
	           byte[] context);
	
	public byte[] Encrypt_CMS(byte[] plaintext){
		if (plaintext == null || plaintext.length == 0)
			throw new GpkiSDKException("plaintext is not initialized!");
		
		return _GPKI_SE_Encrypt_CMS(plaintext, plaintext.length, this.secontext);
	}
	
	/**
	 * @brief 블록암호화 알고리즘으로 대칭키 복호화를 한다.
	 *
	 * @param ciphertext             CMS 암호문
	 * @param ciphertext_len    CMS 암호문 길이
	 * @param context        SE 컨텍스트
	 *
	 * @return        평문 on success, Null on failure
	 */
	private native byte[] _GPKI_SE_Decrypt_CMS(byte[] ciphertext,
	           int ciphertext_len,
	           byte[] context);
	public byte[] Decrypt_CMS(byte[] ciphertext) {
		if (ciphertext == null || ciphertext.length == 0)
			throw new GpkiSDKException("ciphertext is not initialized!");
		
		return _GPKI_SE_Decrypt_CMS(ciphertext, ciphertext.length, this.secontext);
	}
}
