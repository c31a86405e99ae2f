/*
 * Declares lookups for users' last-logon details and whether a login manages a resource.
 */
package com.me.devicemanagement.framework.server.authentication;

import java.util.Hashtable;

public interface DCUserHandlerAPI {
	
	public Hashtable<String, String> userLastLogonDetails()
			throws Exception;

	public boolean isUserManagingComputerImpl(Long loginID, Long resourceID);
	
}
