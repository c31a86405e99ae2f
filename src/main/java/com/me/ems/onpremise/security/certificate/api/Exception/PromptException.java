/*
 * A checked exception that carries a numeric prompt code and a prompt name, both changeable after
 * creation.
 */
package com.me.ems.onpremise.security.certificate.api.Exception;

public class PromptException extends Exception {
	Long promptCode;
	String promtName;
	
	/**
	 * No message is passed to Exception, so getMessage returns null; callers read the two fields
	 * instead.
	 */
	public PromptException(Long promptCode, String promtName) {
		this.promptCode = promptCode;
		this.promtName = promtName;
	}
	
	public Long getPromptCode() {
		return promptCode;
	}
	
	public void setPromptCode(Long promptCode) {
		this.promptCode = promptCode;
	}
	
	public String getPromtName() {
		return promtName;
	}
	
	public void setPromtName(String promtName) {
		this.promtName = promtName;
	}
}
