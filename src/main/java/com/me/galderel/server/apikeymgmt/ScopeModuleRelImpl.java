/*
 * Keeps a static map from each module name to the set of scope names it covers.
 * checkModuleForScope tests the sets in a fixed order and returns the first module whose set holds
 * the given scope. It returns null when no set does. Most modules cover only a scope of their own
 * name, while MDM covers four sub-scopes.
 */
package com.me.galderel.server.apikeymgmt;

import com.me.ems.onpremise.apikeymgmt.core.ScopeModuleRelInteface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ScopeModuleRelImpl implements ScopeModuleRelInteface {

	/**
	 * Built once at class load with anonymous subclasses of HashMap and HashSet. The field is
	 * public, static and mutable, so a change to it is seen by every caller of
	 * checkModuleForScope. The sets share no scope name, so the order of checks below decides
	 * nothing unless a scope is later added to two sets.
	 */
	public static Map<String, HashSet<String>> moduleScopes = new HashMap<String, HashSet<String>>() {
		{
			put(ScopeModuleConstants.ADMIN, new HashSet<String>() {
				{
					add(ScopeModuleConstants.ADMIN);
				}
			});
			put(ScopeModuleConstants.COMMON, new HashSet<String>() {
				{
					add(ScopeModuleConstants.COMMON);
				}
			});
			put(ScopeModuleConstants.CONFIGURATIONS, new HashSet<String>() {
				{
					add(ScopeModuleConstants.CONFIGURATIONS);
				}
			});
			put(ScopeModuleConstants.INVENTORY, new HashSet<String>() {
				{
					add(ScopeModuleConstants.INVENTORY);
				}
			});
			put(ScopeModuleConstants.PATCHMGMT, new HashSet<String>() {
				{
					add(ScopeModuleConstants.PATCHMGMT);
				}
			});
			put(ScopeModuleConstants.REMOTECONTROL, new HashSet<String>() {
				{
					add(ScopeModuleConstants.REMOTECONTROL);
				}
			});
			put(ScopeModuleConstants.SOM, new HashSet<String>() {
				{
					add(ScopeModuleConstants.SOM);
				}
			});
			put(ScopeModuleConstants.SWDEPLOYMENT, new HashSet<String>() {
				{
					add(ScopeModuleConstants.SWDEPLOYMENT);
				}
			});
			put(ScopeModuleConstants.TOOLS, new HashSet<String>() {
				{
					add(ScopeModuleConstants.TOOLS);
				}
			});
			put(ScopeModuleConstants.CUSTOMER, new HashSet<String>() {
				{
					add(ScopeModuleConstants.CUSTOMER);
				}
			});
			put(ScopeModuleConstants.DATAENCRYPTION, new HashSet<String>() {
				{
					add(ScopeModuleConstants.DATAENCRYPTION);
				}
			});
			put(ScopeModuleConstants.DEVICECONTROL, new HashSet<String>() {
				{
					add(ScopeModuleConstants.DEVICECONTROL);
				}
			});
			put(ScopeModuleConstants.APPCONTROL, new HashSet<String>() {
				{
					add(ScopeModuleConstants.APPCONTROL);
				}
			});

			put(ScopeModuleConstants.VulnerabilityMgmt, new HashSet<String>() {
				{
					add(ScopeModuleConstants.VulnerabilityMgmt);
				}
			});

			put(ScopeModuleConstants.ENDPOINT_DLP, new HashSet<String>() {
				{
					add(ScopeModuleConstants.ENDPOINT_DLP);
				}
			});
			put(ScopeModuleConstants.EDR, new HashSet<String>() {
				{
					add(ScopeModuleConstants.EDR);
				}
			});
			put(ScopeModuleConstants.REPORT, new HashSet<String>() {
				{
					add(ScopeModuleConstants.REPORT);
				}
			});

			put(ScopeModuleConstants.CUSTOMFILED, new HashSet<String>() {
				{
					add(ScopeModuleConstants.CUSTOMFILED);
				}
			});

			// The MDM key does not contain "MDM" itself. checkModuleForScope("MDMUser") returns
			// MDM, but checkModuleForScope("MDM") falls through to null.
			put(ScopeModuleConstants.MDM, new HashSet<String>() {
				{
					add(ScopeModuleConstants.MDMINVENTORY);
					add(ScopeModuleConstants.MDMUSER);
					add(ScopeModuleConstants.MDMDEVICEMGMT);
					add(ScopeModuleConstants.MDMADMIN);
				}
			});

			put(ScopeModuleConstants.SPLUNKINTEGRATION, new HashSet<String>() {
				{
					add(ScopeModuleConstants.SPLUNKINTEGRATION);
				}
			});
			put(ScopeModuleConstants.QUERYREPORT, new HashSet<String>() {
				{
					add(ScopeModuleConstants.QUERYREPORT);
				}
			});
		}
	};

	/**
	 * Each module tested here must keep an entry in moduleScopes. If a key were missing, get would
	 * return null and the call to contains would throw a NullPointerException. A new module needs
	 * both a put above and a branch here. Example: "EDR" fails every set before it and matches at
	 * the EDR branch, so "EDR" is returned.
	 */
	@Override
	public String checkModuleForScope(String scopeName){
		if (moduleScopes.get(ScopeModuleConstants.ADMIN).contains(scopeName)) {
			return ScopeModuleConstants.ADMIN;
		} else if (moduleScopes.get(ScopeModuleConstants.COMMON).contains(scopeName)) {
			return ScopeModuleConstants.COMMON;
		} else if (moduleScopes.get(ScopeModuleConstants.CONFIGURATIONS).contains(scopeName)) {
			return ScopeModuleConstants.CONFIGURATIONS;
		} else if (moduleScopes.get(ScopeModuleConstants.INVENTORY).contains(scopeName)) {
			return ScopeModuleConstants.INVENTORY;
		} else if (moduleScopes.get(ScopeModuleConstants.PATCHMGMT).contains(scopeName)) {
			return ScopeModuleConstants.PATCHMGMT;
		} else if (moduleScopes.get(ScopeModuleConstants.REMOTECONTROL).contains(scopeName)) {
			return ScopeModuleConstants.REMOTECONTROL;
		} else if (moduleScopes.get(ScopeModuleConstants.SOM).contains(scopeName)) {
			return ScopeModuleConstants.SOM;
		} else if (moduleScopes.get(ScopeModuleConstants.SWDEPLOYMENT).contains(scopeName)) {
			return ScopeModuleConstants.SWDEPLOYMENT;
		} else if (moduleScopes.get(ScopeModuleConstants.TOOLS).contains(scopeName)) {
			return ScopeModuleConstants.TOOLS;
		} else if (moduleScopes.get(ScopeModuleConstants.CUSTOMER).contains(scopeName)) {
			return ScopeModuleConstants.CUSTOMER;
		} else if (moduleScopes.get(ScopeModuleConstants.DATAENCRYPTION).contains(scopeName)) {
			return ScopeModuleConstants.DATAENCRYPTION;
		} else if (moduleScopes.get(ScopeModuleConstants.DEVICECONTROL).contains(scopeName)) {
			return ScopeModuleConstants.DEVICECONTROL;
		} else if (moduleScopes.get(ScopeModuleConstants.APPCONTROL).contains(scopeName)) {
			return ScopeModuleConstants.APPCONTROL;
		} else if (moduleScopes.get(ScopeModuleConstants.VulnerabilityMgmt).contains(scopeName)) {
			return ScopeModuleConstants.VulnerabilityMgmt;
		} else if (moduleScopes.get(ScopeModuleConstants.EDR).contains(scopeName)) {
			return ScopeModuleConstants.EDR;
		} else if (moduleScopes.get(ScopeModuleConstants.MDM).contains(scopeName)) {
			return ScopeModuleConstants.MDM;
		} else if (moduleScopes.get(ScopeModuleConstants.SPLUNKINTEGRATION).contains(scopeName)) {
			return ScopeModuleConstants.SPLUNKINTEGRATION;
		} else if (moduleScopes.get(ScopeModuleConstants.ENDPOINT_DLP).contains(scopeName)) {
			return ScopeModuleConstants.ENDPOINT_DLP;
		} else if (moduleScopes.get(ScopeModuleConstants.REPORT).contains(scopeName)) {
			return ScopeModuleConstants.REPORT;
		} else if (moduleScopes.get(ScopeModuleConstants.CUSTOMFILED).contains(scopeName)) {
			return ScopeModuleConstants.CUSTOMFILED;
		} else if (moduleScopes.get(ScopeModuleConstants.QUERYREPORT).contains(scopeName)) {
			return ScopeModuleConstants.QUERYREPORT;
		} else {
			// Reached for any unknown scope name and for a null scopeName, because
			// HashSet.contains(null) is false for these sets.
			return null;
		}
	}
}
