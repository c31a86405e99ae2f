/*
 * Restricts the API key view to admin-role users and to SDP-type keys. A row passes if it has an
 * APIKeyDetails LOGIN_ID or belongs to the current login, has a role name in the admin role list,
 * and has a SERVICE_TYPE of 101 or null. Each join to APIKeyDetails is rewritten so that it
 * matches only type-101 keys for the same login.
 */
package com.me.galderel.webclient.integration.sdp;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Iterator;

public class APIViewController extends DCViewRetrieverAction {
		
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx){	
		Criteria criteria = new Criteria(Column.getColumn("APIKeyDetails", "LOGIN_ID"), null, QueryConstants.NOT_EQUAL);	//No I18N
		Criteria loginCrit = null;
		// If the login id lookup throws, the stack trace is printed and loginCrit stays null.
		try {
			loginCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), QueryConstants.EQUAL);	//No I18N
		} catch (Exception e) {
			e.printStackTrace();
		}
		criteria=criteria.or(loginCrit);
		Criteria criteria1 = new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"),DMUserHandler.getAdminRoles().toArray(),QueryConstants.IN,false);	// No I18N
		Criteria sdpCri = new Criteria(Column.getColumn("APIKeyDetails", "SERVICE_TYPE"), Integer.valueOf(101),QueryConstants.EQUAL);	// No I18N
		Criteria emptyCri = new Criteria(Column.getColumn("APIKeyDetails", "SERVICE_TYPE"), null,QueryConstants.EQUAL);	// No I18N
    	// This evaluates as (LOGIN_ID not null OR current login) AND admin role AND (SERVICE_TYPE
    	// null OR 101).
    	Criteria finalCrit = criteria.and(criteria1).and(emptyCri.or(sdpCri));
		// This replaces any criteria already on the query rather than ANDing with them.
		selectQuery.setCriteria(finalCrit);
		
		Iterator<Join> joinIter = selectQuery.getJoins().iterator();
		while (joinIter.hasNext()) {
			Join j = joinIter.next();
			// The alias is matched ignoring case, and each matching join has its join condition
			// replaced.
			if (j.getReferencedTableAlias().equalsIgnoreCase("APIKeyDetails")) {	//No I18N
				Criteria serviceTypeCriteria = new Criteria(Column.getColumn("APIKeyDetails", "SERVICE_TYPE"), Integer.valueOf(101), QueryConstants.EQUAL);	//No I18N
				Criteria loginCriteria = new Criteria(Column.getColumn("APIKeyDetails", "LOGIN_ID"),Column.getColumn("AaaLogin", "LOGIN_ID"),QueryConstants.EQUAL);	//No I18N
				j.setCriteria(serviceTypeCriteria.and(loginCriteria));
			}
		}
		super.setCriteria(selectQuery,viewCtx);
	}
}
