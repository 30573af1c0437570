/*
 * Wraps a native context for signature-based peer authentication using a challenge and a response.
 * MakeChallenge produces a challenge, and MakeResponse answers a received challenge using a
 * private key and a certificate. AuthenticatePeer or AuthenticatePeerMessage then checks an answer
 * against the same challenge. Every method passes the context array created in the constructor to
 * native code, and Delete releases it. Methods that take inputs check them first and throw
 * GpkiSDKException before any native call.
 */
package com.briberex.sdk.easig;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCERTIFICATES;
import com.briberex.sdk.bs.GpkiCRL;
import com.briberex.sdk.bs.GpkiPOLICYCONTEXT;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;
import com.briberex.sdk.bs.GpkiSDKException;

import java.util.Date;

public class GpkiEASIGCONTEXT {

	private byte[] easigcontext;

	public GpkiEASIGCONTEXT() {
		easigcontext = _GPKI_EASIGCONTEXT_Create();
	}

	private native byte[] _GPKI_EASIGCONTEXT_Create();
	private native byte[] _GPKI_EA_SIG_MakeChallenge(byte[] easigcontext);
	private native int _GPKI_EA_SIG_AuthenticatePeer(byte[] challenge, int challengeLen, byte[] authRes, int authReslen, byte[] certList, byte[] otherList, byte[] policy, byte[] crl, long tm, int selector,
			byte[] easigcontext);
	private native byte[] _GPKI_EA_SIG_MakeResponse(byte[] authChal, int authChalLen, byte[] privatekey, byte[] cert, byte[] easigcontext);
	private native void _GPKI_EA_SIG_GetPeerCertificate(byte[] cert, byte[] easigcontext);
	private native void _GPKI_EASIGCONTEXT_Delete(byte[] easigcontext);
	private native int _GPKI_EA_SIG_AuthenticatePeerMessage(byte[] challenge, int challengeLen, byte[] authMsg, int authMsglen, byte[] easigcontext);
	
	public byte[] MakeChallenge() {
		return _GPKI_EA_SIG_MakeChallenge(easigcontext);
	}

	/**
	 * Requires a non-empty challenge, response, certificate list and policy; crl alone may be
	 * null.
	 */
	public int AuthenticatePeer(byte[] challenge, byte[] authRes, GpkiCERTIFICATES CertList, GpkiCERTIFICATES otherList, GpkiPOLICYCONTEXT policy, GpkiCRL crl, Date date, int selector) {
		
		if (challenge == null || challenge.length == 0)
			throw new GpkiSDKException("challenge is not initialized!");
		
		if (authRes == null || authRes.length == 0)
			throw new GpkiSDKException("response is not initialized!");
		
		if (CertList.getCertificates() == null || CertList.getCertificates().length == 0)
			throw new GpkiSDKException("certificates is not initialized!");
		
		if(policy.getPolicy() == null || policy.getPolicy().length == 0)
			throw new GpkiSDKException("policy is not initialized!");

		// Converts milliseconds to whole seconds by integer division, so 1234567 ms becomes 1234
		// and the fraction is dropped.
		long tm = date.getTime() / 1000;
		
		// A null crl becomes a null CRL buffer here, because calling crl.getCrl() on a null crl
		// would throw NullPointerException.
		if (crl == null)
			return _GPKI_EA_SIG_AuthenticatePeer(challenge, challenge.length, authRes, authRes.length, CertList.getCertificates(), otherList.getCertificates(), policy.getPolicy(), null, tm, selector, easigcontext);
		else
			return _GPKI_EA_SIG_AuthenticatePeer(challenge, challenge.length, authRes, authRes.length, CertList.getCertificates(), otherList.getCertificates(), policy.getPolicy(), crl.getCrl(), tm, selector, easigcontext);
	}

	public byte[] MakeResponse(byte[] authChal, GpkiPRIVATEKEY privatekey, GpkiCERTIFICATE cert) {
		
		if (authChal == null || authChal.length == 0)
			throw new GpkiSDKException("challenge is not initialized!");
		
		if (cert.getCertificate() == null || cert.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");
		
		if (privatekey.getPrivatekey() == null || privatekey.getPrivatekey().length == 0)
			throw new GpkiSDKException("privatekey is not initialized!");
		
		// The challenge length is taken from the array, so the whole array is treated as the
		// challenge.
		return _GPKI_EA_SIG_MakeResponse(authChal, authChal.length, privatekey.getPrivatekey(), cert.getCertificate(), easigcontext);
	}

	public void GetPeerCertificate(GpkiCERTIFICATE cert) {
		
		if(cert.getCertificate() == null || cert.getCertificate().length == 0)
			throw new GpkiSDKException("certificate is not initialized!");

		// cert must already hold a non-empty byte array, which goes to native code together with
		// the context.
		_GPKI_EA_SIG_GetPeerCertificate(cert.getCertificate(), easigcontext);
	}
	
	public void Delete( )
	{
		_GPKI_EASIGCONTEXT_Delete(easigcontext);
	}
	
	public int AuthenticatePeerMessage(byte[] challenge, byte[] authMsg) {
		
		if (challenge == null || challenge.length == 0)
			throw new GpkiSDKException("challenge is not initialized!");
		
		if (authMsg == null || authMsg.length == 0)
			throw new GpkiSDKException("response is not initialized!");

		// Unlike AuthenticatePeer, this check uses no certificates, policy, CRL or time; only the
		// two buffers, their lengths and the context are passed.
		return _GPKI_EA_SIG_AuthenticatePeerMessage(challenge, challenge.length, authMsg, authMsg.length, easigcontext);
	}


	static {		
		// Loaded when the class is initialized, before the constructor's native create call can
		// run.
		System.loadLibrary("gpkijni_easig-2.2");
	}
}
