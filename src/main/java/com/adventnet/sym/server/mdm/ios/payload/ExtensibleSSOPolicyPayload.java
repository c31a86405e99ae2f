/*
 * Builds an extensible single sign-on payload of type "com.apple.extensiblesso" by writing plist
 * values into the dictionary inherited from the parent payload. Each setter works on its own and
 * writes one key through put, so they can be called in any order. Integer codes become fixed
 * strings, lists become NSArray of NSString, and a null or empty input leaves its key unset.
 * Calling a setter again replaces the earlier value, since the dictionary holds one value per key.
 */
package com.adventnet.sym.server.mdm.ios.payload;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.List;

public class ExtensibleSSOPolicyPayload extends IOSPayload
{
	/**
	 * Generic so that strings, arrays and nested dictionaries can all be stored through one path.
	 */
	public <T extends NSObject> void put(String key, T value) {
		getPayloadDict().put(key, value);
	}

	public ExtensibleSSOPolicyPayload(final int payloadVerison, final String payloadOrgName, final String payloadIdentifier, final String payloadDis)
	{
		super(payloadVerison, "com.apple.extensiblesso", payloadOrgName, payloadIdentifier, payloadDis);
	}

	public void setAuthenticationMethod(final Integer authMethod)
	{
		if (authMethod==null)
			return;

		// Only codes 0 and 1 are mapped, so 0 writes Password, 1 writes UserSecureEnclaveKey and
		// any other code, such as 2, writes nothing.
		if (authMethod==0)
			this.put("AuthenticationMethod", new NSString("Password"));
		else
			if (authMethod==1)
				this.put("AuthenticationMethod", new NSString("UserSecureEnclaveKey"));
	}

	public void setExtensionIdentifier(final String extensionID)
	{
		this.put("ExtensionIdentifier", new NSString(extensionID));
	}

	public void setRealm(final String realm)
	{
		if (isNullOrEmpty(realm))
			return;
		this.put("Realm", new NSString(realm));
	}

	public void setRegistrationToken(final String token)
	{
		if (isNullOrEmpty(token))
			return;
		this.put("RegistrationToken", new NSString(token));
	}

	public void setScreenLockBehavior(final Integer screenLockBehavior)
	{
		if (screenLockBehavior==null)
			return;

		// Code 0 gives Cancel and 1 gives DoNotHandle; any other code leaves the key unset.
		if (screenLockBehavior==0)
			this.put("ScreenLockBehavior", new NSString("Cancel"));
		else
			if (screenLockBehavior==1)
				this.put("ScreenLockBehavior", new NSString("DoNotHandle"));
	}

	public void setTeamIdentifier(final String teamID)
	{
		if (isNullOrEmpty(teamID))
			return;
		this.put("TeamIdentifier", new NSString(teamID));
	}

	public void setType(final Integer type)
	{
		// Code 0 gives Credential and 1 gives Redirect; any other code leaves Type unset.
		if (type==0)
			this.put("Type",new NSString("Credential"));
		else
			if (type==1)
				this.put("Type",new NSString("Redirect"));
	}

	public void setExtensionData(final String ExtensionDataXML) throws Exception
	{
		final NSDictionary ExtensionDataDict=MDMUtil.validateAndParseNSDictionary(ExtensionDataXML);

		// A null parse result skips the key, so no empty ExtensionData entry is written.
		if (ExtensionDataDict==null)
			return;
		this.put("ExtensionData", ExtensionDataDict);
	}

	public void setHostsOrUrls(final Integer type, final List<String> hostsOrUrls)
	{
		if (isEmptyList(hostsOrUrls))
			return;

		// The array is sized up front and filled by index, so order is kept: ["a.com", "b.com"]
		// lands at positions 0 and 1.
		final NSArray hostsOrUrlsNSArray=new NSArray(hostsOrUrls.size());
		for (int i=0;i<hostsOrUrls.size();i++)
		{
			hostsOrUrlsNSArray.setValue(i,new NSString(hostsOrUrls.get(i)));
		}

		String key="URLs";
		// Only code 0 selects Hosts; any other code, such as 1, stores the array under URLs.
		if (type==0)
			key="Hosts";

		this.put(key,hostsOrUrlsNSArray);
	}

	public void setDeniedBundleIdentifiers(final List<String> appBundleIds)
	{
		if (isEmptyList(appBundleIds))
			return;

		final NSArray bundleIdentifiers=new NSArray(appBundleIds.size());
		for (int i = 0; i < appBundleIds.size(); i++) {
			bundleIdentifiers.setValue(i, new NSString(appBundleIds.get(i)));
		}
		this.put("DeniedBundleIdentifiers", bundleIdentifiers);
	}

	/**
	 * Null and zero size both count as empty, so the list setters write no key for either.
	 */
	private boolean isEmptyList(final List list)
	{
		return (list==null || list.size()==0);
	}

	private boolean isNullOrEmpty(final String str)
	{
		return (str==null || str.isEmpty());
	}
}
