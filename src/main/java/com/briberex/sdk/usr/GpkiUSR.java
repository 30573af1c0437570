/*
 * Exposes certificate checks of a native user module as public methods. Each method validates its
 * Java inputs, then passes the raw byte arrays, native handles and times to a private native
 * function. Certificates, keys, lists, policies and verifier contexts arrive as wrapper objects
 * and are unwrapped through their getters, and Date values become whole seconds since the epoch.
 * Most methods throw GpkiSDKException when a required byte array is null or empty, and otherwise
 * return the native integer result unchanged. GetCertificatesOnPath and GetTopCert return nothing,
 * so any output they produce can only come back through the arrays they pass.
 */
package com.briberex.sdk.usr;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCERTIFICATES;
import com.briberex.sdk.bs.GpkiCTL;
import com.briberex.sdk.bs.GpkiPATHS;
import com.briberex.sdk.bs.GpkiPOLICYCONTEXT;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;
import com.briberex.sdk.bs.GpkiSDKException;
import com.briberex.sdk.va.GpkiVACONTEXT;

import java.util.Date;

/**
 * Facade over native user-module functions. nRevoked starts at 0 and is set by the native
 * CheckRevocation.
 */
public class GpkiUSR {
	
	static {
		System.loadLibrary("gpkijni_usr-2.2");
	}
	
	/**
	 * Revocation counter read through getnRevoked; no Java code in this class writes it after the
	 * constructor.
	 */
	private  int nRevoked;
	
	public int getnRevoked() {
		return nRevoked;
	}

	//단위 사용자 모듈 함수
	private native void _GPKI_USR_DeletePKIInfo( String id, String pw, byte[] stor );
	private native int _GPKI_USR_CheckDate100( byte[] user_cert );
	private native int _GPKI_USR_SimpleVerifyCertificate( byte[] user_cert, byte[] rootca_cert, byte[] pkiinfo_cert, byte[] pkiinfo_key, String revocation_criteria );
	/**
	 * The long timestamp arguments carry seconds since the epoch, because the public wrappers
	 * divide Date.getTime() by 1000.
	 */
	private native int _GPKI_USR_SimpleVerifyCertificateTime( byte[] user_cert, byte[] rootca_cert, byte[] pkiinfo_cert, byte[] pkiinfo_key, long timestamp, String revocation_criteria );
	private native int _GPKI_USR_SimpleVerifyCertificate_OnlyOcsp( byte[] user_cert, byte[] rootca_cert, byte[] pkiinfo_cert, byte[] pkiinfo_key, String revocation_criteria );	
	private native int _GPKI_USR_SimplePathValidateCertificate( byte[] user_cert, byte[] rootca_cert, String revocation_criteria );
	private native void _GPKI_USR_GetCertificatesOnPath( byte[] certificates_to_find, byte[] cert, byte[] ldap_list, String trust_cert_path_file, int next_cert_cnt );
	private native int _GPKI_USR_CertificateVerify( byte[] paths, byte[] cert, byte[] ca_cert, byte[] trust_cert, byte[] ctl_path, byte[] policy, long timestamp, int flag );
	private native int _GPKI_USR_FullPathCheck( byte[] all_chains, byte[] install_ca_cert, byte[] trust_cert, byte[] cert, byte[] prikey, byte[] cert_verifier, byte[] ldap_list, long timestamp, int flag );
	private native int _GPKI_USR_CheckRevocation( byte[] check_cert, byte[] install_ca_cert, byte[] all_chains, byte[] trust_cert, byte[] cert, byte[] prikey, byte[] cert_verifier, byte[] ldap_list, long timestamp, int flag );
	private native int _GPKI_USR_CTLCheckPath( String CTLPath, byte[] trust_cert, byte[] ca_cert );
	private native void _GPKI_USR_GetTopCert( byte[] top_cert, byte[] cert, String cert_chain_dir );
	private native byte[] _GPKI_USR_CheckDateMessage( byte[] usercert );
	
	public  GpkiUSR(){
		nRevoked = 0;
	}
	
	//인증서 검증 유효기간 검증 Message 
	public String CheckDateMessage( GpkiCERTIFICATE cert ){
		if( cert.getCertificate() == null || cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("cert is not initialized!");
		}
		
		// Returns null when native code yields null. Otherwise the bytes are decoded with the
		// platform default charset, so non-ASCII message text depends on the JVM's encoding.
		if( _GPKI_USR_CheckDateMessage( cert.getCertificate() ) != null )
			return new String( _GPKI_USR_CheckDateMessage( cert.getCertificate() ) );
		else
			return null;
	}
	
	//PKIINFO 파일 삭제 
	public void DeletePKIInfo( String id, String pw, GpkiUSRSTORAGE stor ){
		// Only the identifier is checked. pw may be null and is handed to native code as given,
		// while stor must be non-null because its context is read here.
		if( id == null ) {
			throw new GpkiSDKException("identifier is null!");
		}
		
		_GPKI_USR_DeletePKIInfo( id, pw, stor.getStorage() );
	}

	//인증서 검증 유효기간 검증
	public int CheckDate100( GpkiCERTIFICATE cert ){
		// Follows the same non-empty certificate rule as the other checks, and the native integer
		// result is returned without interpretation.
		if( cert.getCertificate() == null || cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("cert is not initialized!");
		}
		
		return _GPKI_USR_CheckDate100( cert.getCertificate() ); 
	}

	//간단 인증서 검증 
	//PKIINFO 객체가 없는 경우(단위 사용자 모듈 최초 사용시)
	public int SimpleVerifyCertificate( GpkiCERTIFICATE cert, GpkiCERTIFICATE rootca_cert, GpkiCERTIFICATE pkiinfo_cert, GpkiPRIVATEKEY pkiinfo_key, String revocation_criteria  ){
		// cert and rootca_cert must be non-null objects holding non-empty bytes. A null object
		// fails with NullPointerException before GpkiSDKException can be raised.
		if( cert.getCertificate() == null || cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("cert is not initialized!");
		}
		
		if( rootca_cert.getCertificate() == null || rootca_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("rootca_cert is not initialized!");
		}
		
		
		// Whether pkiinfo_cert is set decides the branch on its own. When it is set, pkiinfo_key
		// is dereferenced and must be non-null, and neither array is checked for emptiness. When
		// it is null, both are passed as null and pkiinfo_key is ignored.
		if( pkiinfo_cert != null  ){
			return _GPKI_USR_SimpleVerifyCertificate( cert.getCertificate(), rootca_cert.getCertificate(), pkiinfo_cert.getCertificate(), pkiinfo_key.getPrivatekey(), revocation_criteria );
		}
		else{	//최초 사용시에만
			return _GPKI_USR_SimpleVerifyCertificate( cert.getCertificate(), rootca_cert.getCertificate(), null, null, revocation_criteria );	
		}
	}	

	//간단 인증서 검증 
	public int SimpleVerifyCertificate_OnlyOcsp( GpkiCERTIFICATE cert, GpkiCERTIFICATE rootca_cert, GpkiCERTIFICATE pkiinfo_cert, GpkiPRIVATEKEY pkiinfo_key, String revocation_criteria  ){
		if( cert.getCertificate() == null || cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("cert is not initialized!");
		}
		
		if( rootca_cert.getCertificate() == null || rootca_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("rootca_cert is not initialized!");
		}
		
		
		// Branches on pkiinfo_cert exactly as SimpleVerifyCertificate does, but calls the
		// OCSP-only native function.
		if( pkiinfo_cert != null  ){
			return _GPKI_USR_SimpleVerifyCertificate_OnlyOcsp( cert.getCertificate(), rootca_cert.getCertificate(), pkiinfo_cert.getCertificate(), pkiinfo_key.getPrivatekey(), revocation_criteria );
		}
		else{	//최초 사용시에만
			return _GPKI_USR_SimpleVerifyCertificate_OnlyOcsp( cert.getCertificate(), rootca_cert.getCertificate(), null, null, revocation_criteria );	
		}
	}	
	//간단 인증서 검증 -특정 시점에 대한 검증
	public int SimpleVerifyCertificateTime( GpkiCERTIFICATE cert, GpkiCERTIFICATE rootca_cert, GpkiCERTIFICATE pkiinfo_cert, GpkiPRIVATEKEY pkiinfo_key, Date timestamp,  String revocation_criteria  ){
		if( cert.getCertificate() == null || cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("cert is not initialized!");
		}
		
		if( rootca_cert.getCertificate() == null || rootca_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("rootca_cert is not initialized!");
		}
		
		// Milliseconds become whole seconds by integer division, which truncates toward zero: 5999
		// ms gives 5 s and -1500 ms gives -1 s. A null timestamp fails here with
		// NullPointerException, after the certificate checks.
		long ts = timestamp.getTime() / 1000;
		
		if( pkiinfo_cert != null  ){
			return _GPKI_USR_SimpleVerifyCertificateTime( cert.getCertificate(), rootca_cert.getCertificate(), pkiinfo_cert.getCertificate(), pkiinfo_key.getPrivatekey(), ts, revocation_criteria );
		}
		else{	//최초 사용시에만
			return _GPKI_USR_SimpleVerifyCertificateTime( cert.getCertificate(), rootca_cert.getCertificate(), null, null, ts, revocation_criteria );	
		}
	}	

	
	//간단 인증서 경로 검증 
	public int SimplePathValidateCertificate( GpkiCERTIFICATE cert, GpkiCERTIFICATE rootca_cert, String revocation_criteria  ){
		if( cert.getCertificate() == null || cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("cert is not initialized!");
		}
		
		if( rootca_cert.getCertificate() == null || rootca_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("rootca_cert is not initialized!");
		}

		// revocation_criteria is not checked and reaches native code as given, including null.
		return _GPKI_USR_SimplePathValidateCertificate( cert.getCertificate(), rootca_cert.getCertificate(), revocation_criteria );
	}
		
	//경로 생성
	public void GetCertificatesOnPath( GpkiCERTIFICATES certificates_on_path, GpkiCERTIFICATE cert, GpkiLDAPFINDERLIST ldap_list, String trust_cert_path_file, int next_cert_cnt ){
		// certificates_on_path must already hold a non-empty array. The method returns nothing, so
		// whatever the native call produces can only come back through the arrays it is given.
		if( certificates_on_path.getCertificates() == null || certificates_on_path.getCertificates().length == 0) {
			throw new GpkiSDKException("certficates_on_path is not initialized!");
		}
		
		if( cert.getCertificate() == null || cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("certificate is not initialized!");
		}
		
		if( ldap_list.getLdapfinderlist() == null || ldap_list.getLdapfinderlist().length == 0 ) {
			throw new GpkiSDKException("ldaplist is not initialized!");
		}
		
		// trust_cert_path_file is not checked and may be null. next_cert_cnt is passed without
		// range checks.
		_GPKI_USR_GetCertificatesOnPath( certificates_on_path.getCertificates(), cert.getCertificate(), ldap_list.getLdapfinderlist(), trust_cert_path_file, next_cert_cnt );
	}
	
	//패스검증
	public int CertificateVerify( GpkiPATHS all_chains, GpkiCERTIFICATE cert, GpkiCERTIFICATES ca_certs, GpkiCERTIFICATES trust_certs , GpkiCTL ctl_path, GpkiPOLICYCONTEXT policies, Date timestamp, int flags ){
		
		// The conversion runs before any check, so a null timestamp fails with
		// NullPointerException even when the certificates are also unset; 2500 ms becomes 2 s.
		long ts = timestamp.getTime() / 1000;
		
		if( cert.getCertificate() == null || cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("cert is not initialized!");
		}
		
		// ca_certs and trust_certs must both be non-empty collections. The checks stop at the
		// first missing one, so only that one is named.
		if( ca_certs.getCertificates() == null || ca_certs.getCertificates().length == 0 ) {
			throw new GpkiSDKException("ca_certs is not initialized!");
		}
		
		if( trust_certs.getCertificates() == null || trust_certs.getCertificates().length == 0 ) {
			throw new GpkiSDKException("trusted_certs is not initialized!");
		}
		
		// all_chains and policies are not checked and must be non-null objects. A null ctl_path is
		// allowed and sends null in place of the list.
		if( ctl_path != null ){
			return _GPKI_USR_CertificateVerify( all_chains.getPaths(), cert.getCertificate(), ca_certs.getCertificates(), trust_certs.getCertificates(), ctl_path.getCtl(), policies.getPolicy(), ts, flags );
		}
		else {
			return _GPKI_USR_CertificateVerify( all_chains.getPaths(), cert.getCertificate(), ca_certs.getCertificates(), trust_certs.getCertificates(), null, policies.getPolicy(), ts, flags );
		}
	}

	//개인키 반출용 전체 경로 검증 
	public int FullPathCheck( GpkiCERTIFICATES all_chains, GpkiCERTIFICATES install_ca_cert, GpkiCERTIFICATES trust_cert, GpkiCERTIFICATE pkiinfo_cert, GpkiPRIVATEKEY pkiinfo_key,  GpkiVACONTEXT cert_verifier, GpkiLDAPFINDERLIST ldap_list, Date timestamp, int flags ){
		// Here too the conversion runs first, so a null timestamp is reported before any missing
		// certificate, key, verifier context or directory list.
		long ts = timestamp.getTime() / 1000;
		
		if( all_chains.getCertificates() == null || all_chains.getCertificates().length == 0 ) {
			throw new GpkiSDKException("tgtCerts is not initialized!");
		}
		
		if( install_ca_cert.getCertificates() == null || install_ca_cert.getCertificates().length == 0 ) {
			throw new GpkiSDKException("certificatesOnPath is not initialized!");
		}
		
		if( trust_cert.getCertificates() == null || trust_cert.getCertificates().length == 0 ) {
			throw new GpkiSDKException("trustedCerts is not initialized!");
		}
		
		if( pkiinfo_cert.getCertificate() == null || pkiinfo_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("ownCert is not initialized!");
		}

		if( pkiinfo_key.getPrivatekey() == null || pkiinfo_key.getPrivatekey().length == 0 ) {
			throw new GpkiSDKException("prikey is not initialized!");
		}

		// cert_verifier is a GpkiVACONTEXT, not a GpkiCERTVERIFIER, and only its context bytes are
		// passed on.
		if( cert_verifier.getVacontext() == null || cert_verifier.getVacontext().length == 0 ) {
			throw new GpkiSDKException("vacontext is not initialized!");
		}
		
		if( ldap_list.getLdapfinderlist() == null || ldap_list.getLdapfinderlist().length == 0 ) {
			throw new GpkiSDKException("ldaplist is not initialized!");
		}
		
		// All seven wrapper arguments have been confirmed non-empty at this point, and the flags
		// are forwarded without validation.
		return _GPKI_USR_FullPathCheck( all_chains.getCertificates(), install_ca_cert.getCertificates(), trust_cert.getCertificates(), pkiinfo_cert.getCertificate(), pkiinfo_key.getPrivatekey(), cert_verifier.getVacontext(), ldap_list.getLdapfinderlist(), ts, flags );
	}

	//인증서 폐지 여부 검증 
	public int CheckRevocation( GpkiCERTIFICATE check_cert, GpkiCERTIFICATE install_ca_cert, GpkiCERTIFICATES all_chains, GpkiCERTIFICATES trust_cert, GpkiCERTIFICATE pkiinfo_cert, GpkiPRIVATEKEY pkiinfo_key,  GpkiVACONTEXT cert_verifier, GpkiLDAPFINDERLIST ldap_list, Date timestamp, int flags ){
		// Unlike in FullPathCheck, the certificate to check and its issuer are single
		// certificates, while the chain and trust anchors are collections. The seconds conversion
		// again happens before the checks.
		long ts = timestamp.getTime() / 1000;
		
		if( check_cert.getCertificate() == null || check_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("tgtCert is not initialized!");
		}
		
		if( install_ca_cert.getCertificate() == null || install_ca_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("tgtissuercert is not initialized!");
		}
		
		if( all_chains.getCertificates() == null || all_chains.getCertificates().length == 0 ) {
			throw new GpkiSDKException("certificatesOnPath is not initialized!");
		}
		
		if( trust_cert.getCertificates() == null || trust_cert.getCertificates().length == 0 ) {
			throw new GpkiSDKException("trustedCerts is not initialized!");
		}
		
		if( pkiinfo_cert.getCertificate() == null || pkiinfo_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("ownCert is not initialized!");
		}

		if( pkiinfo_key.getPrivatekey() == null || pkiinfo_key.getPrivatekey().length == 0 ) {
			throw new GpkiSDKException("prikey is not initialized!");
		}

		if( cert_verifier.getVacontext() == null || cert_verifier.getVacontext().length == 0 ) {
			throw new GpkiSDKException("vacontext is not initialized!");
		}
		
		if( ldap_list.getLdapfinderlist() == null || ldap_list.getLdapfinderlist().length == 0 ) {
			throw new GpkiSDKException("ldaplist is not initialized!");
		}
		
		return _GPKI_USR_CheckRevocation( check_cert.getCertificate(), install_ca_cert.getCertificate(), all_chains.getCertificates(), trust_cert.getCertificates(), pkiinfo_cert.getCertificate(), pkiinfo_key.getPrivatekey(), cert_verifier.getVacontext(), ldap_list.getLdapfinderlist(), ts, flags );
	}

	
	//CTL 검증 - CTL이 있는 경우
	public int CTLCheckPath( String CTLPath, GpkiCERTIFICATE rootca_cert, GpkiCERTIFICATES path ){
		// CTLPath is not checked and may be null; only the root certificate and the path
		// collection must be non-empty.
		if( rootca_cert.getCertificate() == null || rootca_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("rootca_cert is not initialized!");
		}
		
		if( path.getCertificates() == null || path.getCertificates().length == 0 ) {
			throw new GpkiSDKException("path is not initialized!");
		}
		
		return _GPKI_USR_CTLCheckPath( CTLPath, rootca_cert.getCertificate(), path.getCertificates()  );
	}
	
	//CA 최상위 인증서 획득
	public void GetTopCert( GpkiCERTIFICATE top_cert, GpkiCERTIFICATE cert, String cert_chain_dir  ){
		
		// top_cert must already hold non-empty bytes even though the method returns nothing. Its
		// array is handed to native code alongside the user certificate, and cert_chain_dir goes
		// through unchecked.
		if( top_cert.getCertificate() == null || top_cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("topCert is not initialized!");
		}
		
		if( cert.getCertificate() == null || cert.getCertificate().length == 0 ) {
			throw new GpkiSDKException("userCert is not initialized!");
		}
		
		_GPKI_USR_GetTopCert( top_cert.getCertificate(), cert.getCertificate(), cert_chain_dir );
	}
	
}
