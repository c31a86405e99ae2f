/*
 * Reacts to user modification events by reassigning devices to technician-created groups when the
 * event carries a device group scope. The add, delete, admin-delete and managed-computer callbacks
 * do nothing.
 */
package com.me.mdm.server.user;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.me.devicemanagement.framework.server.authentication.ScopeEvent;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.authentication.UserListener;
import com.me.mdm.server.customgroup.MDMCustomGroupUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDMScopeChangeListener implements UserListener {

	protected static final Logger LOGGER = Logger.getLogger(MDMCustomGroupUtil.class.getName());

	@Override
	public void userAdded(UserEvent userEvent) {
	}

	@Override
	public void userModified(UserEvent userEvent) {
		// Only events with a non-null, non-empty device group list trigger reassignment; other
		// modifications are ignored.
		if (userEvent.deviceGroupList != null && !userEvent.deviceGroupList.isEmpty()) {
			try {
				// The group list is copied into a new ArrayList before being handed over with the
				// login and user IDs.
				MDMGroupHandler.getInstance().reassignDevicesToTechnicianCreatedGroupsOnScopeModification(userEvent.loginID, new ArrayList(userEvent.deviceGroupList), userEvent.userID);
			} catch (DataAccessException e) {
				// A data access failure is only logged, so the exception does not propagate to the
				// caller of this listener.
				LOGGER.log(Level.SEVERE, "Exception Occurred in remove member from sub groups - userModification : ", e);
			}
		}
	}

	@Override
	public void userDeleted(UserEvent userEvent) {
	}

	@Override
	public void userManagedComputerChanged(ScopeEvent scopeEvent) {
	}

	@Override
	public void adminUserDeleted(UserEvent userEvent) {
	}

}
