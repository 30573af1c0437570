/*
 * Holds a user's private key and certificate in a native object whose handle lives in pkiinfo. The
 * constructor creates the object, which is filled either by Set from an in-memory key and
 * certificate or by Read from a storage context. Write saves it, and Delete releases it.
 * getPkiinfo exposes the handle to other callers.
 */
package com.briberex.sdk.usr;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;
import com.briberex.sdk.bs.GpkiSDKException;

//사용자 개인키와 인증서를 쉽게 관리하도록 하는 형태의 설계
public class GpkiPKIINFO  {
	private byte[] pkiinfo;
	
	static {
		System.loadLibrary("gpkijni_usr-2.2");
	}
	
	private native byte[] _GPKI_PKIINFO_Create();
	private native void _GPKI_PKIINFO_Delete( byte[] pkiinfo );
	private native void _GPKI_PKIINFO_Set( byte[] pkiinfo, byte[] prikey, byte[] cert ); 
	private native void _GPKI_USR_ReadPKIInfo( byte[] pkiinfo, String id, String pw, byte[] stor );
	private native void _GPKI_USR_WritePKIInfo( byte[] pkiinfo, String id, String pw, byte[] stor  );
	
	
	//PKIINFO 객체 생성
	public GpkiPKIINFO(){
		this.pkiinfo = _GPKI_PKIINFO_Create();
	}

	//프라이빗키,인증서 데이터형식을 입력
	public void Set( GpkiPRIVATEKEY prikey, GpkiCERTIFICATE cert ){
		// Both the key and the certificate must be non-empty, and an unset one is reported before
		// any native call is made.
		if( prikey.getPrivatekey() == null || prikey.getPrivatekey().length == 0 ) {
			throw new GpkiSDKException("privateKey is not initialized!");
		}
		
		if( cert.getCertificate() == null || cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("certificate is not initialized!");
		}
		
		_GPKI_PKIINFO_Set( this.pkiinfo, prikey.getPrivatekey(), cert.getCertificate() ); 
	}
	
	public byte[] getPkiinfo() {
		return pkiinfo;
	}
	
	//PKIINFO 객체 해제
	public void Delete(){
		_GPKI_PKIINFO_Delete( this.pkiinfo );
	}
	
	//저장장치에 개인키와 인증서가 저장 된 경우 복호화
	public void Read( String filename, String password, GpkiUSRSTORAGE stor  ){
		// Only the identifier is checked. The password goes to native code as given, including
		// null, and stor must be non-null because its context is read here.
		if( filename == null ) {
			throw new GpkiSDKException("identifier is null!");
		}
		
		_GPKI_USR_ReadPKIInfo( this.pkiinfo, filename, password, stor.getStorage() );
	}
	
	//PKIINFO 객체를 저장장치에 Write
	public void Write( String filename, String password, GpkiUSRSTORAGE stor ){
		if( filename == null ) {
			throw new GpkiSDKException("identifier is null!");
		}
		
		_GPKI_USR_WritePKIInfo( this.pkiinfo, filename, password, stor.getStorage() );
	}
}
