/*
 * Declares the verification contract for a certificate type: two Verify overloads taking path,
 * certificate-set, policy and CRL objects, the second also taking a Date.
 */
package com.briberex.sdk.bs;

import java.util.Date;

public abstract class GpkiCert
{
	public abstract int Verify(GpkiPATHS paths, GpkiCERTIFICATES sub_certificates, GpkiCERTIFICATES trusted_certificates, GpkiPOLICYCONTEXT policycontext, GpkiCRL crl, int error_occurred_index);
	public abstract int Verify(GpkiPATHS paths, GpkiCERTIFICATES sub_certificates, GpkiCERTIFICATES trusted_certificates, GpkiPOLICYCONTEXT policycontext, GpkiCRL crl, Date date, int error_occurred_index);
}
