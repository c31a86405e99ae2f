/*
 * Single-method contract: checkModuleForScope takes a scope string and returns a string.
 */
package com.me.ems.onpremise.apikeymgmt.core;

public interface ScopeModuleRelInteface
{

	public String checkModuleForScope(String scope);
}
