package com.briberex.sdk.sg;

import com.briberex.sdk.bs.GpkiCERTIFICATE;
import com.briberex.sdk.bs.GpkiCERTIFICATES;
import com.briberex.sdk.bs.GpkiCRL;
import com.briberex.sdk.bs.GpkiPOLICYCONTEXT;
import com.briberex.sdk.bs.GpkiPRIVATEKEY;

import java.util.Date;

/**
 * Abstract signing and verification contract. Each operation comes as a pair, one taking an
 * explicit Date and an overload without it, and implementations decide what the shorter form uses.
 */
public abstract class GpkiSgcon{
	//GPKI_SGCON_MakeSignature Wrapping -> SignedData 전자서명 생성 
	public abstract void MakeSignature( byte[] signature, GpkiPRIVATEKEY prikey, GpkiCERTIFICATE own_cert, Date GenTime  );
	
	//GPKI_SGCON_MakeSignature Wrapping -> SignedData 전자서명 생성 
	public abstract void MakeSignature( byte[] signature, GpkiPRIVATEKEY prikey, GpkiCERTIFICATE own_cert  ); 

	//GPKI_SGCON_VerifyAndCertificate Wrapping -> SignedData 전자서명 검증 
	public abstract int  VerifySignatureAndCertificate( GpkiCERTIFICATES signature, GpkiCERTIFICATES ca_certs, GpkiPOLICYCONTEXT policies, GpkiCRL crl, Date verify_time, int  flag );

	//GPKI_SGCON_VerifyAndCertificate Wrapping -> SignedData 전자서명 검증 
	public abstract int  VerifySignatureAndCertificate( GpkiCERTIFICATES signature, GpkiCERTIFICATES ca_certs, GpkiPOLICYCONTEXT policies, GpkiCRL crl, int  flag  );

	//GPKI_SGCON_MakeSignature_File Wrapping -> SignedData 전자서명 생성 - filename 형태 
	public abstract void  MakeSignature_File( String sign_file, String inputfile, GpkiPRIVATEKEY prikey, GpkiCERTIFICATE own_cert, Date GenTime );

	//GPKI_SGCON_MakeSignature_File Wrapping -> SignedData 전자서명 생성 - filename 형태 
	public abstract void  MakeSignature_File( String sign_file, String inputfile, GpkiPRIVATEKEY prikey, GpkiCERTIFICATE own_cert  ); 

	//GPKI_SGCON_VerifyAndCertificate_File Wrapping -> SignedData 전자서명 검증 - filename 형태 
	public abstract int  VerifySignatureAndCertificate_File( String sign_file, GpkiCERTIFICATES ca_certs, GpkiPOLICYCONTEXT policies, GpkiCRL crl, Date verify_time );

	//GPKI_SGCON_VerifyAndCertificate_File Wrapping -> SignedData 전자서명 검증 - filename 형태 
	public abstract int  VerifySignatureAndCertificate_File( String sign_file, GpkiCERTIFICATES ca_certs, GpkiPOLICYCONTEXT policies, GpkiCRL crl  );
}
