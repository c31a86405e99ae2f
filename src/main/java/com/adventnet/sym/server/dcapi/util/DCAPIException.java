/*
 * Checked exception that carries an int error code beside its message; constructors without a code
 * leave it at -1.
 */
package com.adventnet.sym.server.dcapi.util;

public class DCAPIException extends Exception{

	/**
	 * -1 means no code was set.
	 */
	int errorCode=-1;
	
	public DCAPIException(int errorCode)
	{
		super();
		this.errorCode=errorCode;
	}
	public DCAPIException(String message){
		super(message);
	}
	
	public DCAPIException(String message,int errorCode){
		super(message);
		this.errorCode=errorCode;
	}
	public DCAPIException(String message,Throwable cause){
		super(message,cause);
	}
	
	public void setErrorCode(int error){
		this.errorCode=error;
	}
	
	public int getErrorCode(){
		return this.errorCode;
	}
	

}
