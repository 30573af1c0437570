/*
 * Wraps a native directory-lookup context, held as an opaque byte array, behind Java methods that
 * read entry DNs, certificates, revocation lists, trust lists and context strings. The constructor
 * gets the handle from native code, and Set configures it with an address, port and prefix. Each
 * read method checks its arguments, throwing GpkiSDKException, and then passes them to a matching
 * native function. Delete hands the handle to native code for release, but the field still refers
 * to the same array afterwards.
 */
package com.briberex.sdk.dl;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCRL;
import com.briberex.sdk.bs.GpkiCTL;
import com.briberex.sdk.bs.GpkiSDKException;

public class GpkiDLCONTEXT
{
	/**
	 * Opaque handle from the native create call; this class never looks inside it, and only passes
	 * it back to native methods other than the certificate-array delete and the CDP read.
	 */
	private byte[] dlcontext;
	
	public GpkiDLCONTEXT()
	{
		dlcontext = _GPKI_DLCONTEXT_Create( );
	}
	
	private native byte[] _GPKI_DLCONTEXT_Create( );
	private native void _GPKI_DLCONTEXT_Set(byte[] context, String ip, int port, String prefix);
	private native void _GPKI_DLCONTEXT_Delete(byte[] context);
	private native String _GPKI_DL_ReadEntryDn(byte[] filter, byte[] dlcontext);
	private native Object[] _GPKI_DL_ReadCERTIFICATE(String dn, String prefix, byte[] dlcontext);
	private native void _GPKI_DL_DeleteCERTIFICATEarray(Object[] certificates, int count);
	private native int _GPKI_DL_ReadCERTIFICATEREVLIST(byte[] crl, String dn, String prefix, byte[] dlcontext);
	private native int _GPKI_DL_ReadCDPCERTIFICATEREVLIST(byte[] crl, byte[] certificate, String prefix);
	private native int _GPKI_DL_ReadCERTIFICATETRUSTLIST(byte[] ctl, String dn, String prefix, byte[] dlcontext);
	private native String _GPKI_DL_ReadContext(String dn, String prefix, byte[] dlcontext);
	
	/**
	 * Returns the field itself, not a copy, so callers share the handle with this object.
	 */
	public byte[] getDlcontext( )
	{
		return dlcontext;
	}
	
	public void Set(String ip, int port, String prefix)
	{
		if(ip == null)
			throw new GpkiSDKException("ip is null!");
		
		if(prefix == null)
			throw new GpkiSDKException("ip is null!");

		_GPKI_DLCONTEXT_Set(dlcontext, ip, port, prefix);
	}
	
	public void Delete( )
	{
		_GPKI_DLCONTEXT_Delete(dlcontext);
	}
	
	public String ReadEntryDn(String filter)
	{
		if(filter == null)
			throw new GpkiSDKException("filter is null!");
		
		// getBytes uses the platform default charset, so non-ASCII filter text can encode
		// differently on different JVMs.
		return _GPKI_DL_ReadEntryDn(filter.getBytes( ), dlcontext);
	}
	
	public GpkiCERTIFICATE[] ReadCERTIFICATE(String dn, String prefix)
	{
		if(dn == null)
			throw new GpkiSDKException("dn is null!");
		
		if(prefix == null)
			throw new GpkiSDKException("attribute is null!");
		
		// The cast succeeds only if native code created the array with the runtime type
		// GpkiCERTIFICATE[]; a null result passes through the cast unchanged.
		return (GpkiCERTIFICATE[]) _GPKI_DL_ReadCERTIFICATE(dn, prefix, dlcontext);
	}
	
	public void DeleteCERTIFICATEarray(GpkiCERTIFICATE[] cert_array)
	{
		if(cert_array == null || cert_array.length == 0)
			throw new GpkiSDKException("cert_array is not initialized!");
		
		// The count is the Java array length, so the whole array is handed over; no context handle
		// is involved.
		_GPKI_DL_DeleteCERTIFICATEarray(cert_array, cert_array.length);
	}
	
	public int ReadCERTIFICATEREVLIST(GpkiCRL crl, String dn, String prefix)
	{
		// A null crl object throws NullPointerException from getCrl rather than GpkiSDKException.
		if(crl.getCrl() == null || crl.getCrl().length == 0)
			throw new GpkiSDKException("crl is not initialized!");
		
		if(dn == null)
			throw new GpkiSDKException("dn is null!");
		
		if(prefix == null)
			throw new GpkiSDKException("attribute is null!");
		
		return _GPKI_DL_ReadCERTIFICATEREVLIST(crl.getCrl(), dn, prefix, dlcontext);
	}
	/**
	 * Unlike the other reads, this one passes no context handle; its only inputs are the CRL
	 * buffer, the certificate bytes and the attribute string.
	 */
	public int ReadCDPCERTIFICATEREVLIST(GpkiCRL crl, GpkiCERTIFICATE certificate, String attribute){
		if(crl.getCrl() == null || crl.getCrl().length == 0)
			throw new GpkiSDKException("crl is not initialized!");
		
		if(certificate.getCertificate() == null || certificate.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		
		if(attribute == null)
			throw new GpkiSDKException("attribute is null!");
		
		return _GPKI_DL_ReadCDPCERTIFICATEREVLIST(crl.getCrl(), certificate.getCertificate(), attribute);
	}
	
	public int ReadCERTIFICATETRUSTLIST(GpkiCTL ctl, String dn, String prefix)
	{
		if(ctl.getCtl() == null || ctl.getCtl().length == 0)
			throw new GpkiSDKException("ctl is not initialized!");
		
		if(dn == null)
			throw new GpkiSDKException("dn is null!");
		
		if(prefix == null)
			throw new GpkiSDKException("attribute is null!");
		
		return _GPKI_DL_ReadCERTIFICATETRUSTLIST(ctl.getCtl(), dn, prefix, dlcontext);
	}
	
	public String ReadContext(String dn, String prefix)
	{
		if(dn == null)
			throw new GpkiSDKException("dn is null!");
		
		if(prefix == null)
			throw new GpkiSDKException("attribute is null!");
		
		return _GPKI_DL_ReadContext(dn, prefix, dlcontext);
	}
	
	static
	{
		// Runs once when the class is initialized, before any constructor reaches a native call;
		// if the library is missing, it fails with UnsatisfiedLinkError.
		System.loadLibrary("gpkijni_dl-2.2");
	}
}
