/*
 * Builds the declined-patch custom group table for the logged-in user in two steps. setCriteria
 * narrows the group query to visible groups, and getModelAsJSON rewrites the rows the superclass
 * renders. Both steps branch on the user's all-computers role and the isCompCGShareSettingsEnabled
 * parameter. Each method reads these values again and keeps no state between calls. The JSON step
 * never removes a row; it only hides the actions of groups outside the scoped user's list.
 */
package com.me.uems.patch_mgmt.decline_patch.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeclinedCustomGroupsTRAction extends DCViewRetrieverAction {

	private static final Logger out = Logger.getLogger(DeclinedCustomGroupsTRAction.class.getName());

	@Override
	  public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx){
		try{
			Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
	      	Long loginId = DMUserHandler.getLoginId();
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			// Boolean.parseBoolean gives false for a missing or non-"true" value, so an unset
			// parameter counts as sharing disabled.
			boolean isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
			boolean allManagedComputerUser = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
			// Users with the All_Managed_Computer role, or any user while sharing is on, go
			// through CustomGroupCoreUtil's share criteria. Everyone else gets the
			// owner-or-mapping filter built by hand in the else branch.
			if(DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer") || isCGShareSettingsEnabled) {
				if(allManagedComputerUser) {
					CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, customerId, Arrays.asList(new Integer[] { 1 }), Arrays.asList(new Integer[] { 1, 5, 2 }), true);
					// With sharing off, an all-computers user also sees groups created by
					// DC-SYSTEM-USER outside categories 13 and 11. This is ORed onto whatever
					// criteria the share helper left on the query.
					if(!isCGShareSettingsEnabled) {
						Criteria cri = selectQuery.getCriteria();
						Long systemUserID = DMUserHandler.getUserID("DC-SYSTEM-USER");
						Criteria systemUserCri = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), systemUserID,
						    		QueryConstants.EQUAL);
						Criteria cgCategory = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"),
						            new Integer[] { 13, 11 },
						    		QueryConstants.NOT_IN);
						selectQuery.setCriteria(cri.or(systemUserCri.and(cgCategory)));
					}
				} else {
					// Scoped users with sharing on use the six-argument overload, whose type list
					// also includes 10.
					CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, customerId, Arrays.asList(new Integer[] { 1 }), Arrays.asList(new Integer[] { 1, 10, 5, 2 }), true,false);
				}
			} else {
				// A group is visible here if the user's id owns it in CustomGroupExtn or the login
				// id is mapped to it in UserCustomGroupMapping.
				Criteria userIdCriCGEx = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), userID,
				    		QueryConstants.EQUAL);
				Criteria userIdCriURM = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginId,
				    		QueryConstants.EQUAL);
				Criteria cgIdCri = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"),
				            Column.getColumn("CustomGroupExtn", "RESOURCE_ID"), QueryConstants.EQUAL);
				// Both joins are LEFT joins, so a group lacking an extension row or a mapping row
				// is still kept for the OR test below.
				selectQuery.addJoin(
				            new Join("CustomGroup", "CustomGroupExtn", cgIdCri, Join.LEFT_JOIN));
				selectQuery.addJoin(new Join("CustomGroup", "UserCustomGroupMapping",
				            new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" },
				            Join.LEFT_JOIN));
				Criteria cgCategory = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"),
				            new Integer[] { 13, 11, 2 },
				            QueryConstants.NOT_IN);
				// Replaces any existing query criteria instead of appending to it, and always
				// excludes categories 13, 11 and 2.
				selectQuery.setCriteria(cgCategory.and(userIdCriCGEx.or(userIdCriURM)));
			}
			// Sits inside the try, so if any step above throws, the catch only logs and the
			// superclass criteria is never applied.
			super.setCriteria(selectQuery, viewCtx);
			out.log(Level.FINE, "Finished DeclinedCustomGroupsTRAction.setCriteria()");
		}catch (Exception ee){
		      out.log(Level.SEVERE,
		              "Exception while transforming the data for declined Custom group table : ", ee );
		    }
	  }
	@Override
	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		JSONObject tableContextData = super.getModelAsJSON(viewContext);
		Long loginID=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
	    boolean isAllManagedUser=DCCoreUserHandler.isUserManagingAllComputers(loginID);
	    boolean isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));

	    // Only scoped users with sharing on are post-processed; for all others the superclass
	    // model is returned as is.
	    if(!isAllManagedUser && isCGShareSettingsEnabled) {
	    	JSONArray dataList = new JSONArray(tableContextData.get("data").toString());
	    	List<String> cgList = DeploymentUtils.getInstance().getCGListForScopedUser();
	    	for(int i=0;i<dataList.length();i++) {
	    		JSONObject data = (JSONObject) dataList.get(i);
	    		JSONArray cellsArray = new JSONArray(data.get("cells").toString());
	    		JSONObject resourceData = new JSONObject(cellsArray.get(0).toString());
	    		JSONObject payload1 = new JSONObject(resourceData.get("payload").toString());
	    		// Cell 0's payload carries the group's resourceId, which is compared against the
	    		// String list of groups the scoped user may act on. On a miss, cell 3's payload
	    		// gets showActions false and the localized not-authorized text.
	    		if(!cgList.contains(payload1.get("resourceId"))) {
	    			JSONObject showActionData = new JSONObject(cellsArray.get(3).toString());
	    			JSONObject payload2 = new JSONObject(showActionData.get("payload").toString());
				    	payload2.put("showActions", false);
				    	payload2.put("defaultText", I18N.getMsg("dc.common.not_authorized"));
				    	showActionData.put("payload", payload2);
				    	// Each level was parsed into a new JSON object, so every changed level
				    	// must be written back up the chain. The payload goes into its cell, the
				    	// cell into the cell array, the array into the row, and the row into the
				    	// list.
				    	cellsArray.put(3, showActionData);
	    			data.put("cells", cellsArray);
				    	dataList.put(i, data);
	    		}
	    	}
	    	tableContextData.put("data", dataList);
	    }
	    return tableContextData;
	}

}
