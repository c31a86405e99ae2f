/*
 * Declares an auth key getter and an optional latest-public-key lookup, which returns null unless
 * overridden.
 */
package com.me.mdm.server.util;

import org.json.JSONObject;

public interface CloudCSRAuthAPIInterface {
	
	public String getAuthKey();
	
	default JSONObject getPublicKeyLatestVersion() {
		return null;
	}

}
