/*
 * Unchecked exception thrown by the wrapper classes for bad arguments, optionally carrying a
 * numeric error code.
 */
package com.briberex.sdk.bs;

public class GpkiSDKException extends RuntimeException
{
	private String msg = null;
	private int err;
	
	public GpkiSDKException()
	{
		;
	}
	
	public GpkiSDKException(String msg)
	{
		super(msg);
		this.msg = msg;			
	}
	
	public GpkiSDKException(String msg, int error)
	{
		super(msg);
		this.msg = msg;
		err = error;
	}
	
	/**
	 * Returns 0 unless the two-argument constructor supplied a code.
	 */
	public int returnedValue()
	{
		return err;
	}
	
	public String toString()
    {
		// With the no-argument constructor msg stays null, so this gives "GpkiSDKException :
		// null".
		return new StringBuffer().append("GpkiSDKException : ").append(msg).toString();
	}
}
