package com.briberex.sdk.usr;

//콘텍스트 형식 변수 사용 
public class GpkiUSRSTORAGE {
	private byte[] storagecontext;
	
	static {
		System.loadLibrary("gpkijni_usr-2.2");
	}
	
	/**
	 * Returns the storage context handle that PKIINFO Read/Write and DeletePKIInfo need.
	 */
	private native byte[] _GPKI_USR_LoadStorage( String dllpath );
	private native void _GPKI_USR_UnloadStorage( byte[] stor );
	
	//MUST LOAD STORAGE - SHOULD BE CALLED FIRST BEFORE OTHERS 
	public GpkiUSRSTORAGE( String dllpath ){
		// Must run before any storage-using call. The handle is not checked for null.
		this.storagecontext = _GPKI_USR_LoadStorage( dllpath );
	}
	
	/**
	 * Private no-arg constructor blocks creation of an instance without a loaded context.
	 */
	private GpkiUSRSTORAGE( ){
		
	}
	
	public byte[] getStorage() {
		return storagecontext;
	}

	//MUST UNLOAD STORAGE - SHOULD BE CALLED LATER AFTER OTHERS
	public void Unload(){
		// Unload keeps the field, so getStorage still returns the released handle afterwards.
		_GPKI_USR_UnloadStorage( this.storagecontext );
	}

}
