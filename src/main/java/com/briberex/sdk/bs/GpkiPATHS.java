/*
 * Holds a native certificate-path handle created in the constructor. AddPaths appends a non-empty
 * certificate set to it, GetCount returns the native count, and Delete hands the handle to native
 * cleanup.
 */
package com.briberex.sdk.bs;

public class GpkiPATHS
{	
	private byte[] paths;
	
	static
	{
		System.loadLibrary("gpkijni_bs-2.2");
	}
	
	// constructor
	public GpkiPATHS()
	{
		paths = _GPKI_PATHS_Create();
	}
	
	// native method
	private native byte[]	_GPKI_PATHS_Create();
	private native void		_GPKI_PATHS_AddCertificates(byte[] paths, byte[] certificates);
	private native int		_GPKI_PATHS_GetCount(byte[] paths);
	private native void		_GPKI_PATHS_Delete(byte[] paths);
	
	// get
	public byte[] getPaths()
	{
		return this.paths;
	}
	
	// java method
	public void AddPaths(GpkiCERTIFICATES s_certificates)
	{
		// A null s_certificates throws NullPointerException here rather than GpkiSDKException.
		if(s_certificates.getCertificates() == null || s_certificates.getCertificates().length == 0)
			throw new GpkiSDKException("certificates is not initialized!");
			
		_GPKI_PATHS_AddCertificates(this.paths, s_certificates.getCertificates());
	}
	
	public int GetCount()
	{
		return _GPKI_PATHS_GetCount(this.paths);
	}
	
	public void Delete()
	{
		_GPKI_PATHS_Delete(this.paths);
	}
}
