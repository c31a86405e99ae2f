/*
 * Re-syncs device-access scope for every login account whenever the license changes. A query joins
 * accounts to their role mappings and login extensions. Each extension row's login ID and SCOPE
 * then drive up to two rbdaListener calls through the modern-management API. Accounts holding both
 * the all-computer and all-mobile roles are skipped, and each account is handled independently so
 * one failure does not stop the rest.
 */
package com.me.dc.integration.mdm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.integration.mdm.mdmactions.RBDAAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.uem.UEMDeviceHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UEMLicenseListener implements LicenseListener {
    Logger logger = Logger.getLogger(UEMLicenseListener.class.getName());
    @Override
    public void licenseChanged(LicenseEvent licenseEvent) {
	// The event's contents are ignored; every license change triggers the same full pass.
	createCGForExistingUsers();
    }
    
    private void createCGForExistingUsers() {
	try {
	    SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaAccount"));
	    // Both joins match on LOGIN_ID, so the results hold only accounts linked through these
	    // tables; the extension table supplies SCOPE.
	    Join join1 = new Join("AaaAccount", "UsersRoleMapping", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1);
	    selectQuery.addJoin(join1);
	    Join join2 = new Join("AaaAccount", "AaaLoginExtn", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1);
	    selectQuery.addJoin(join2);
	    selectQuery.addSelectColumn(new Column("AaaAccount", "ACCOUNT_ID"));
	    selectQuery.addSelectColumn(new Column("AaaLoginExtn", "*"));
	    DataObject dataObj = DataAccess.get(selectQuery);
	    // Logs the generated SQL followed by the fetched data object.
	    logger.log(Level.INFO, RelationalAPI.getInstance().getSelectSQL(selectQuery) + dataObj);
	    // Extension rows are iterated rather than account rows, so a login is visited once per
	    // extension row.
	    Iterator accountIterator = dataObj.getRows("AaaLoginExtn");
	    while (accountIterator.hasNext()) {
		Row accountRow= (Row) accountIterator.next();
		try {
		// These are unboxing casts. An exception for one account is logged and the remaining
		// accounts are still processed.
		long loginID = (long) accountRow.get("LOGIN_ID");
		int scope = (int) accountRow.get("SCOPE");
		// The role result is unboxed in the test below; a null would throw and be logged by the
		// per-account catch.
		Boolean allComputerUser = DCCoreUserHandler.isUserInRole(loginID,"All_Managed_Computer");
		if(allComputerUser && DMUserHandler.isUserInRole(loginID,"All_Managed_Mobile_Devices")) {
		        continue;
		}
		// A login lacking the all-computer role gets an ADD_ALLDEVICE_TO_TECH call and then still
		// falls through to the scope update. A login with that role but without the mobile role
		// gets only the scope update.
		if(!allComputerUser) {
        		List userList = new ArrayList<>();
        		userList.add(loginID);
        		JSONObject params = new JSONObject();
        		params.put("technicianList", userList);
        		DCApiFactoryProvider.getDCModernMgmtAPI().rbdaListener(RBDAAction.ADD_ALLDEVICE_TO_TECH, params);
		}
		// The nested map is built from this login's scope and ID, and deleteAndAdd is passed as
		// true on every call.
		Map<Long, Map<Long, List<Long>>> techniciansCustomerDeviceMap = UEMDeviceHandler.getTechnicaianCustomerDeviceMap(scope, loginID);
		JSONObject params = new JSONObject();
		params.put("technicianMap", techniciansCustomerDeviceMap);
		params.put("deleteAndAdd", Boolean.TRUE);
		DCApiFactoryProvider.getDCModernMgmtAPI().rbdaListener(RBDAAction.ADD_OR_UPDATE_SCOPE, params);
		} catch (Exception e) {
		    logger.log(Level.WARNING, "Exception while updating scope for account " + accountRow, e);
		}
	    }
	} catch (Exception ex) {
		// Reached only if the query or the iteration itself fails; accounts not yet visited at
		// that point are not processed.
		logger.log(Level.WARNING, "Exception while rolehaldeForLicenseChage method ",ex);
	}
    }

}
