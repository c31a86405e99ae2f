/*
 * Adapts a search-suggestion SelectQuery to the column being searched by adding the table joins,
 * and sometimes row filters, that the column needs. The caller passes a query and a column key,
 * and the matching branch adds to that same query object in place before it is returned.
 * Computer-name searches also depend on the current login's role, read through DCCoreUserHandler.
 */
package com.me.dc.server.search;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.search.SearchSuggestionAPI;
import com.me.devicemanagement.framework.server.util.DBUtil;

public class DCSuggestionCriteriaImpl implements SearchSuggestionAPI {

	@Override
	public SelectQuery addSuggestionCriteria(SelectQuery query, String searchColumn, int scope) {
		if(searchColumn.equalsIgnoreCase("dc.js.common.COMPUTER_NAME")) {
			// Links Resource to InvComputer by RESOURCE_ID = COMPUTER_ID, which the per-user
			// mapping join below builds on.
			Join join = new Join("Resource", "InvComputer", new String[] { "RESOURCE_ID" }, new String[] { "COMPUTER_ID" }, 2);
			query.addJoin(join);
			Long loginID = DCCoreUserHandler.getLoginId();
			// Users without the All_Managed_Computer role are limited to computers mapped to their
			// login. This criteria is combined with query.getCriteria() when the query carries one.
			if(!DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer"))  {
				// Chained from InvComputer so UserResourceMapping rows are tied to each computer,
				// letting the LOGIN_ID criteria below filter by user.
				join = new Join("InvComputer", "UserResourceMapping", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2);
				query.addJoin(join);
				Criteria cri = new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, 11);
				query.setCriteria(DBUtil.andCriteria(query.getCriteria(), cri));
			}
		} else if(searchColumn.equalsIgnoreCase("dc.js.common.USER_NAME")) {
			// Restricts suggestions to one RESOURCE_TYPE value; unlike the computer branch this
			// calls and() directly on the existing criteria, so the query must already carry one.
			Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 2, 0);
			Criteria c = query.getCriteria().and(criteria);
			query.setCriteria(c);
		} else if(searchColumn.equalsIgnoreCase("dc.js.common.OU_NAME")) {
			// Same pattern as the user branch, with a different RESOURCE_TYPE value and the same
			// need for an existing criteria.
			Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 6, 0);
			Criteria c = query.getCriteria().and(criteria);
			query.setCriteria(c);
		} else if(searchColumn.equalsIgnoreCase("dc.js.common.GROUP_NAME")) {
			Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 7, 0);
			Criteria c = query.getCriteria().and(criteria);
			query.setCriteria(c);
		} else if (searchColumn.equals("dc.js.common.IP_ADDR")) {
			// From here on each branch only adds joins; filtering on the searched column is left
			// to the query as passed in.
			query.addJoin(new Join("ResourceMACIP", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		} else if (searchColumn.equalsIgnoreCase("dc.js.common.HW_MANU")) {
			query.addJoin(new Join("InvManufacturer", "InvHW", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
		} else if (searchColumn.equalsIgnoreCase("dc.js.common.SW_MANU")) {
			query.addJoin(new Join("InvManufacturer", "InvSW", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
		} else if (searchColumn.equalsIgnoreCase("dc.js.common.OS_CD_KEY")) {
			// The CD-key table reaches InvSW through InvComputerOSRel, first on COMPONENT_ID and
			// then on SOFTWARE_ID.
			query.addJoin(new Join("InvSWInstalledCDKey", "InvComputerOSRel", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
			query.addJoin(new Join("InvComputerOSRel", "InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
		} else if (searchColumn.equalsIgnoreCase("dc.js.common.SERVICE_TAG")) {
			query.addJoin(new Join("InvComputer", "Resource", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));
		} else if (searchColumn.equalsIgnoreCase("dc.js.common.SNO")) {
			// Same two-step chain as the OS key branch, but routed through InvSWInstalled instead
			// of the OS relation.
			query.addJoin(new Join("InvSWInstalledCDKey", "InvSWInstalled", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
			query.addJoin(new Join("InvSWInstalled","InvSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
		} else if (searchColumn.equalsIgnoreCase("dc.js.common.LICENSE_KEY")) {
			// License details reach InvSW via InvLicenseToSWRel, matching MANAGED_SW_ID to
			// SOFTWARE_ID; the licensed-to branch below adds the same two joins.
			query.addJoin(new Join("InvSWLicenseDetails", "InvLicenseToSWRel", new String[] { "LICENSE_ID" }, new String[] { "LICENSE_ID" }, 2));
			query.addJoin(new Join("InvLicenseToSWRel","InvSW", new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" }, 2));
		} else if (searchColumn.equalsIgnoreCase("dc.js.common.LICENSED_TO")) {
			query.addJoin(new Join("InvSWLicenseDetails", "InvLicenseToSWRel", new String[] { "LICENSE_ID" }, new String[] { "LICENSE_ID" }, 2));
			query.addJoin(new Join("InvLicenseToSWRel","InvSW", new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" }, 2));
		} else if(searchColumn.equalsIgnoreCase("dc.js.common.PROD_NUM")) {
			query.addJoin(new Join("InvComputerExtn", "Resource", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, 2));
		} else if (searchColumn.equalsIgnoreCase("dc.js.common.PROD_NUM") || searchColumn.equalsIgnoreCase("dc.js.common.COMP_LOC") || searchColumn.equalsIgnoreCase("dc.js.common.OWNER") || searchColumn.equalsIgnoreCase("dc.js.common.SEARCH_TAG") || searchColumn.equalsIgnoreCase("dc.js.common.OWNER_MAIL")) {
			query.addJoin(new Join("ManagedComputerExtn", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		}
		
		// Returns the same instance it received, now modified, so callers holding the original
		// reference see the added joins and criteria.
		return query;
	}

}
