/*
 * Builds a list of directory servers in native code. The constructor creates the list and keeps
 * its handle. Each Add checks one server's address, port, attributes and base, then passes them
 * with the handle to native code, and Delete releases the handle. getLdapfinderlist exposes the
 * handle so the path-building and revocation calls in GpkiUSR can use the list.
 */
package com.briberex.sdk.usr;

import com.briberex.sdk.bs.GpkiSDKException;

public class GpkiLDAPFINDERLIST {
	private byte[] ldapfinderlist;
	
	static {
		System.loadLibrary("gpkijni_usr-2.2");
	}
	
	private native byte[] _GPKI_LDAPFINDERLIST_Create();
	private native void _GPKI_LDAPFINDERLIST_Add( byte[] ldap_list, String ip, int port, String c_ou, String certAttr, String crlAttr, String basedn );
	private native void _GPKI_LDAPFINDERLIST_Delete( byte[] ldap_list );
	
	public byte[] getLdapfinderlist() {
		return ldapfinderlist;
	}
	
	//FIND LDAP Server Create->자동적으로...
	public GpkiLDAPFINDERLIST(){
		this.ldapfinderlist =  _GPKI_LDAPFINDERLIST_Create();
	}
	
	//LDAP Server 리스트 생성
	public void Add( String ip, int port, String c_ou, String certAttr, String crlAttr, String basedn  ){
		if( ip == null ) {
			throw new GpkiSDKException("ip is null!");
		}
		
		// Only negative ports are rejected, so a port of zero passes through to native code.
		if( port  < 0 ) {
			throw new GpkiSDKException("port is null!");
		}
		
		if( c_ou == null ) {
			throw new GpkiSDKException("basedn is null!");
		}
		
		if( certAttr == null ) {
			throw new GpkiSDKException("certattribute is null!");
		}
		
		if( crlAttr == null ) {
			throw new GpkiSDKException("crlattribute is null!");
		}
		
		if( basedn == null ) {
			throw new GpkiSDKException("finding_base is null!");
		}
	
		_GPKI_LDAPFINDERLIST_Add( ldapfinderlist, ip, port, c_ou, certAttr, crlAttr, basedn );
	}
	
	//LDAP Server 리스트 해제 
	public void Delete(){
		_GPKI_LDAPFINDERLIST_Delete( ldapfinderlist );
	}
	
}
