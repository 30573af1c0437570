/*
 * Wraps a native certificate trust list. The constructor gets a byte-array handle from the native
 * library. Each public method checks its arguments and passes them, with that handle, to a
 * matching native method. Load the list with Read_File or Read_Memory, export it with Write_File
 * or Write_Memory, and query it with Verify and the two trust checks. Their int results come back
 * unchanged.
 */
package com.briberex.sdk.bs;

public class GpkiCTL
{
	/**
	 * The handle returned by the native create call; every native call here receives it, and
	 * getCtl exposes the same array.
	 */
	private byte[]	ctl;

	static
	{
		System.loadLibrary("gpkijni_bs-2.2");
	}
	
	// constructor
	public GpkiCTL()
	{
		ctl = _GPKI_CERTIFICATETRUSTLIST_Create();
	}
	
	// native method
	private native byte[]	_GPKI_CERTIFICATETRUSTLIST_Create();
	private native void		_GPKI_CERTIFICATETRUSTLIST_Delete(byte[] ctl);
	
	private native void	_GPKI_CERTIFICATETRUSTLIST_Read_File(byte[] ctl, String filename);
	/**
	 * Takes the filename first and the list second, the reverse of the read call's order.
	 */
	private native void	_GPKI_CERTIFICATETRUSTLIST_Write_File(String filename, byte[] ctl);
	
	private native void	_GPKI_CERTIFICATETRUSTLIST_Read_Memory(byte[] ctl, byte[] buffer, int buflen);
	private native byte[]	_GPKI_CERTIFICATETRUSTLIST_Write_Memory(byte[] ctl);
	
	private native int	_GPKI_CERTIFICATETRUSTLIST_Verify(byte[] ctl, byte[] signed);
	private native int	_GPKI_CERTIFICATETRUSTLIST_IsCertificateTrusted(byte[] ctl, byte[] signed);
	private native int	_GPKI_CERTIFICATETRUSTLIST_IsCertificateFromCertificatesTrusted(byte[] ctl, byte[] signeds, int cert_index);

	// get
	public byte[]		getCtl()
	{
		return this.ctl;
	}
	
	// java method
	public void Delete()
	{
		_GPKI_CERTIFICATETRUSTLIST_Delete(this.ctl);
	}
	
	public void Read_File(String filename)
	{
		if(filename == null)
			throw new GpkiSDKException("filename is not initialized!");

		_GPKI_CERTIFICATETRUSTLIST_Read_File(this.ctl, filename);
	}
	
	public void Write_File(String filename)
	{
		if(filename == null)
			throw new GpkiSDKException("filename is not initialized!");
			
		_GPKI_CERTIFICATETRUSTLIST_Write_File(filename, this.ctl);
	}
	
	public void Read_Memory(byte[] buffer)
	{
		// An empty array is rejected along with null, so buflen passed to the native side is
		// always at least 1.
		if(buffer == null || buffer.length == 0 )
			throw new GpkiSDKException("buffer is not initialized!");
			
		_GPKI_CERTIFICATETRUSTLIST_Read_Memory(this.ctl, buffer, buffer.length);
	}
	
	public byte[] Write_Memory()
	{
		return _GPKI_CERTIFICATETRUSTLIST_Write_Memory(this.ctl);
	}
	
	public int Verify(GpkiCERTIFICATE cert)
	{
		// A null cert fails with NullPointerException from getCertificate before this
		// GpkiSDKException check can run.
		if(cert.getCertificate() == null || cert.getCertificate().length == 0 )
			throw new GpkiSDKException("certificate is not initialized!");
			
		return _GPKI_CERTIFICATETRUSTLIST_Verify(this.ctl, cert.getCertificate());
	}
	
	public int IsCertificateTrusted(GpkiCERTIFICATE cert)
	{
		if(cert.getCertificate() == null || cert.getCertificate().length == 0 )
			throw new GpkiSDKException("certificate is not initialized!");
			
		return _GPKI_CERTIFICATETRUSTLIST_IsCertificateTrusted(this.ctl, cert.getCertificate());
	}
	
	public int IsCertificateFromCertificatesTrusted(GpkiCERTIFICATES s_certs, int cert_index)
	{
		if(s_certs.getCertificates() == null || s_certs.getCertificates().length == 0 )
			throw new GpkiSDKException("certificates is not initialized!");
			
		// Only the certificate set is validated; cert_index goes to the native side unchecked.
		return _GPKI_CERTIFICATETRUSTLIST_IsCertificateFromCertificatesTrusted(this.ctl, s_certs.getCertificates(), cert_index);
	}
}
