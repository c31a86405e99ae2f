/*
 * Fills placeholders in an API SQL query before the parent's own substitution runs. Every
 * ${SCRITERIA} becomes a filter on Resource.CUSTOMER_ID, or the always-true (1 = 1) when no
 * customer ID is set. Every ${ID_JOIN} is removed, and sorting contributes no ORDER BY text.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.ApiSQLViewController;

import java.util.logging.Logger;

public class InvApiFilterViewController extends ApiSQLViewController {
	private static String className = InvApiFilterViewController.class.getName();
	private static Logger logger = Logger.getLogger(className);
	private String jsonString;
	@Override
	public String getSortString(APIRequest apiRequest) {
		String orderByString ="";
		return orderByString;
	}
	@Override
	public String setVariableValues(APIRequest apiRequest, String queryString) {
		Long customerID=CustomerInfoUtil.getInstance().getCustomerId();
		StringBuffer sb = new StringBuffer(queryString);
		String criteria = "(1 = 1)";
		if (customerID != null) {
        criteria =new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL).toString();            
		}
		// 12 and 10 are the lengths of the two placeholders, and each pass searches again from the
		// start. For example, "WHERE ${SCRITERIA}" with no customer ID becomes "WHERE (1 = 1)".
		while(sb.indexOf("${SCRITERIA}") != -1 ) {
			int start = sb.indexOf("${SCRITERIA}");
			int end = start + 12;
			sb.replace(start,end,criteria);
		}
		while(sb.indexOf("${ID_JOIN}") != -1 ) {
			int start = sb.indexOf("${ID_JOIN}");
			int end = start + 10;
			sb.delete(start, end);
		}
		queryString = sb.toString();
		queryString = super.setVariableValues(apiRequest, queryString);
		return queryString;
	}
}
