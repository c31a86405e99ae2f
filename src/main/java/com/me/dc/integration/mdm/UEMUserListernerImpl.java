/*
 * Pushes a user's device scope to the modern management API when the user is added or modified;
 * deletion does nothing. Both handlers run the same steps. Users with both the all-computer and
 * the all-mobile-device roles are skipped. Users without the all-computer role get an
 * `ADD_ALLDEVICE_TO_TECH` request. Every user not skipped then gets a replacing
 * `ADD_OR_UPDATE_SCOPE` request built from their scope and login ID.
 */
package com.me.dc.integration.mdm;

import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.integration.mdm.mdmactions.RBDAAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.uem.UEMDeviceHandler;
import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UEMUserListernerImpl extends AbstractUserListener {
    Logger logger = Logger.getLogger("MDMModernMgmtLogger");
    
    @Override
    public void userAdded(UserEvent userEvent) {
	// Scope and login ID come straight from the event and feed the customer-device lookup below.
	int scope = userEvent.scope;
	long loginId = userEvent.loginID;
	try {
	    Boolean allComputerUser = DCCoreUserHandler.isUserInRole(loginId,"All_Managed_Computer");
	    // A user holding both full-access roles returns early with no request sent.
	    if(allComputerUser && DMUserHandler.isUserInRole(loginId,"All_Managed_Mobile_Devices")) {
	            return;
	    }
	    // The all-device request goes out only when the all-computer role is missing, and always
	    // before the scope update.
	    if(!allComputerUser) {
        	    List userList = new ArrayList<>();
        	    userList.add(loginId);
        	    JSONObject params = new JSONObject();
        	    params.put("technicianList", userList);
        	    DCApiFactoryProvider.getDCModernMgmtAPI().rbdaListener(RBDAAction.ADD_ALLDEVICE_TO_TECH, params);
	    }
	    // The map is keyed by technician, then by customer, down to device IDs.
	    Map<Long, Map<Long, List<Long>>> techniciansCustomerDeviceMap = UEMDeviceHandler.getTechnicaianCustomerDeviceMap(scope, loginId);
	    JSONObject params = new JSONObject();
	    params.put("technicianMap", techniciansCustomerDeviceMap);
	    // TRUE here, unlike the custom group listener, which sends FALSE for added members.
	    params.put("deleteAndAdd", Boolean.TRUE);
	    DCApiFactoryProvider.getDCModernMgmtAPI().rbdaListener(RBDAAction.ADD_OR_UPDATE_SCOPE, params);
	} catch (Exception ex) {
	    logger.log(Level.SEVERE,"Exception while adding modern mgmt scope during user added with loginId-"+loginId, ex);
	}
    }

    /**
     * User deletion sends no scope request.
     */
    @Override
    public void userDeleted(UserEvent userEvent) {
	
    }
    
    /**
     * Repeats the `userAdded` steps, so a modified user's scope is rebuilt the same way.
     */
    @Override
    public void userModified(UserEvent userEvent) {
	int scope = userEvent.scope;
	long loginId = userEvent.loginID;
	try {
	    Boolean allComputerUser = DCCoreUserHandler.isUserInRole(loginId,"All_Managed_Computer");
	    if(allComputerUser && DMUserHandler.isUserInRole(loginId,"All_Managed_Mobile_Devices")) {
	            return;
	    }
	    if(!allComputerUser) {
        	    List userList = new ArrayList<>();
        	    userList.add(loginId);
        	    JSONObject params = new JSONObject();
        	    params.put("technicianList", userList);
        	    DCApiFactoryProvider.getDCModernMgmtAPI().rbdaListener(RBDAAction.ADD_ALLDEVICE_TO_TECH, params);
	    }
	    Map<Long, Map<Long, List<Long>>> techniciansCustomerDeviceMap = UEMDeviceHandler.getTechnicaianCustomerDeviceMap(scope, loginId);
	    JSONObject params = new JSONObject();
	    params.put("technicianMap", techniciansCustomerDeviceMap);
	    params.put("deleteAndAdd", Boolean.TRUE);
	    DCApiFactoryProvider.getDCModernMgmtAPI().rbdaListener(RBDAAction.ADD_OR_UPDATE_SCOPE, params);
	} catch (Exception ex) {
	    logger.log(Level.SEVERE,"Exception while adding modern mgmt scope during user added with loginId-"+loginId, ex);
	}
    }


}
