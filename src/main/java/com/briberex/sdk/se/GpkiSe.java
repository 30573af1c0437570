/*
 * Abstract base declaring the char and byte Set overloads that GpkiSECONTEXT implements to load a
 * key into its native context.
 */
package com.briberex.sdk.se;

public abstract class GpkiSe {
	//설정된 정보를 기반으로  SE 컨텍스트를 설정한다.
	public abstract void Set(char[] key, char[] iv, int mode, int cipher_id);
	/**
	 * In GpkiSECONTEXT the forms without an IV pass a fixed IV and mode 1 to the native setter.
	 */
	public abstract void Set(char[] key, int cipher_id);
	public abstract void Set(byte[] key, byte[] iv, int mode, int cipher_id);
	public abstract void Set(byte[] key, int cipher_id);
}
