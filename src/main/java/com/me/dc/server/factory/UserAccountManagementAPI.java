/*
 * Declares user-account queries: detail maps for adding or updating a user, the latter read from a
 * DataObject, and three boolean password and credential checks.
 */
package com.me.dc.server.factory;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Map;

public interface UserAccountManagementAPI {

	public Map<? extends String, ?> getAddUserDetails();

	public Map<? extends String, ?> getUpdateUserDetails(final DataObject userDataObject) throws DataAccessException;

	public boolean isPasswordChangeRequired();
	
	public boolean isDefaultCredActive();

    public boolean isPasswordPolicyChanged();

}
