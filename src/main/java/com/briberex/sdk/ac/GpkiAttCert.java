/*
 * Wraps an attribute certificate held as a byte array and passes that array to a native function
 * for every load, save, field query and check. The array comes either from the native create call
 * or from the native generator, which is fed a holder name, a validity window, a role set, a
 * signer key and a signer certificate. Dates cross into native code as whole seconds since the
 * epoch. Text results come back as bytes decoded with the platform default charset.
 */
package com.briberex.sdk.ac;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;
import com.briberex.sdk.bs.GpkiSDKException;

import java.util.Date;

public class GpkiAttCert {

	static {
        // Runs once when the class is initialized. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("gpkijni_ac-2.2");
    }
	/**
	 * Set in a constructor and never reassigned, so every later call works on this same array.
	 */
	private byte[] attCert;
	
	private native byte[] _Gpki_AttCert_Create();
	private native void _Gpki_AttCert_Delete(byte[] bdata);
	private native void _Gpki_AttCert_Read_File(byte[] bdata, String str);
	private native void _Gpki_AttCert_Write_File(String str, byte[] bdata);
	private native void _Gpki_AttCert_Read_Memory(byte[] dst, byte[] src,int nLength);
	private native byte[] _Gpki_AttCert_Write_Memory(byte[] bdata);
	private native int _Gpki_AttCert_VerifySign(byte[] attCert, byte[] ca, byte[] path);
	private native int _Gpki_AttCert_VerifyTime(byte[] attCert , long time);
	private native byte[]  _Gpki_AttCert_GetSerialNumber(byte[] bdata);
	private native byte[] _Gpki_AttCert_GetNotBefore(byte[] attCert, String key);
	private native byte[] _Gpki_AttCert_GetNotAfter(byte[] attCert, String key);
	private native byte[]  _Gpki_AttCert_GetIssuer(byte[] bdata);
	private native byte[]  _Gpki_AttCert_GetHolder(byte[] bdata);
	private native byte[]  _Gpki_AttCert_GetValidity(byte[] bdata);
	private native byte[]  _Gpki_AttCert_Gen_RAAC(byte[] holder, long from, long to, byte[] attsRoles, byte[] privatekey, byte[] password, byte[] certificate);
	private native byte[]  _Gpki_AttCert_GetAttsRoles(byte[] attCert);
	
	public GpkiAttCert() {
		attCert= _Gpki_AttCert_Create();
	}
	
	public GpkiAttCert(String holder, Date from, Date to, GpkiAttsRoles roles, GpkiPRIVATEKEY privatekey, GpkiCERTIFICATE certificate) {
		// Milliseconds are divided by 1000 with truncation, so a Date of 90,500 ms is sent as 90
		// seconds. The password argument is always null here. A null holder, date, role set, key
		// or certificate throws NullPointerException before the native call.
		attCert= _Gpki_AttCert_Gen_RAAC(holder.getBytes(), from.getTime()/1000, to.getTime()/1000, roles.getAttsRoles(), privatekey.getPrivatekey(), null, certificate.getCertificate());
	}
	
	public byte[] getAttCert() {
		return attCert;
	}

	public void Read_File(String filename) {
		if (filename == null) throw new GpkiSDKException("filename is null!");
		_Gpki_AttCert_Read_File(attCert, filename);
	}

	public void Write_File(String strFilename) {
		if (strFilename == null) throw new GpkiSDKException("filename is null!");
		_Gpki_AttCert_Write_File( strFilename,  attCert);
	}

	public void Read_Memory(byte[] pRead) {
		if (pRead == null || pRead.length==0) throw new GpkiSDKException("buffer is not initialized!");
		_Gpki_AttCert_Read_Memory(attCert, pRead, pRead.length);
	}

	public byte[] Write_Memory() {
		return _Gpki_AttCert_Write_Memory(attCert);
	}
		
	public String getSerialNumber(){
		return new String(this._Gpki_AttCert_GetSerialNumber(attCert));
	}
	
	public String getIssuer(){
		return new String(this._Gpki_AttCert_GetIssuer(attCert));
	}
	
	public String getHolder(){
		return new String(this._Gpki_AttCert_GetHolder(attCert));
	}
	
	public String getValidity(){
		return new String(this._Gpki_AttCert_GetValidity(attCert));
	}
	
	public String getNotBefore(String format){
		return new String(this._Gpki_AttCert_GetNotBefore(attCert, format));
	}
	
	public String getNotAfter(String format){
		return new String(this._Gpki_AttCert_GetNotAfter(attCert, format));
	}
	
	public int verifySign(GpkiCERTIFICATE ca){
		// The third argument is always null, so only the given CA certificate is supplied.
		return this._Gpki_AttCert_VerifySign(attCert, ca.getCertificate(), null);
	}
	
	public int verifyTime(Date date){
		// A null date is sent as 0 rather than rejected.
		if(null==date) return this._Gpki_AttCert_VerifyTime(attCert, 0);
		return this._Gpki_AttCert_VerifyTime(attCert, date.getTime()/1000);
	}
	
	public GpkiAttsRoles getRoles(){
		// Wraps the returned array; a null or empty result makes the GpkiAttsRoles constructor
		// throw GpkiSDKException.
		return new GpkiAttsRoles(this._Gpki_AttCert_GetAttsRoles(attCert));
	}
	
	
	public void Delete() {
		_Gpki_AttCert_Delete(attCert);
	}
}
