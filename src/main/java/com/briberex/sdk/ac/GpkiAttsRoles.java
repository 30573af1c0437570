/*
 * Holds a role list as a native byte array. Roles are added one string at a time and read back by
 * index. GpkiAttCert passes the array to its generator and wraps arrays it reads back through the
 * byte-array constructor.
 */
package com.briberex.sdk.ac;

import com.briberex.sdk.bs.GpkiSDKException;

public class GpkiAttsRoles {

	static {
        System.loadLibrary("gpkijni_ac-2.2");
    }
	private byte[] attsRoles;
	
	private native byte[] _Gpki_AttsRoles_Create();
	private native void _Gpki_AttsRoles_Delete(byte[] bdata);
	private native void _Gpki_AttsRoles_Add(byte[] base, byte[] data);
	private native int _Gpki_AttsRoles_GetCount(byte[] attsRoles);
	private native byte[] _Gpki_AttRole_Read_AttsRoles(int index, byte[] attsRoles);
	
	public GpkiAttsRoles() {
		attsRoles= _Gpki_AttsRoles_Create();
	}
	
	public GpkiAttsRoles(byte[] roles) {
		if (roles == null || roles.length==0) throw new GpkiSDKException("roles is not initialized!");
		attsRoles= roles;
	}
	
	public byte[] getAttsRoles(){
		return attsRoles;
	}
	
	public void addRole(String data) {
		if (null==data || data.length()==0) throw new GpkiSDKException("roleName is not initialized!");
		byte[] role=data.getBytes();
		_Gpki_AttsRoles_Add(attsRoles, role);
	}
	
	public int getCount() {
		return _Gpki_AttsRoles_GetCount(attsRoles);
	}
	
	public String getRole(int index) {
		// getCount is queried on every call. With 3 roles, index 3 or -1 throws GpkiSDKException
		// instead of reaching native code.
		if (0 <= index && getCount() > index)
			return new String(_Gpki_AttRole_Read_AttsRoles(index, attsRoles));
		else
			throw new GpkiSDKException("index is out of bound!");
	}
	
	public void Delete() {
		_Gpki_AttsRoles_Delete(attsRoles);
	}
}
