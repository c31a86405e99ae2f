/*
 * Builds the filter for the API-key table query and, after rows are fetched, loads their raw keys
 * for display. setCriteria ANDs criteria from the caller's role and the request parameters
 * serviceType, status and loginId, then hands the query to the parent. postModelFetch reads the
 * keys for the fetched credential ids into a map and stores it as request attribute API_KEY_MAP
 * for ApiKeyMgmtTransformer to mask. Failures in either method are logged and swallowed, so the
 * view may render unfiltered or without keys.
 */
package com.me.devicemanagement.onpremise.webclient.apikeymgmt;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.akm.onpremise.AKMConstants;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.DMWebClientCommonUtil;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ApiKeyMgmtViewController extends DMViewRetrieverAction {
	/**
	 * serviceType value that selects custom integrations by IntegrationDetails.TYPE instead of by
	 * integration id.
	 */
	public static final Long CUSTOM_INTEGRATIONS_ID = -1L;
	private static final Logger LOGGER = Logger.getLogger("APIKeyMgmtLogger");

	@Override
	public void setCriteria(SelectQuery selectquery, ViewContext viewctx) {
		try {
			LOGGER.log(Level.FINE, "Entered ApiKeyMgmtViewController");
			HttpServletRequest request = viewctx.getRequest();
			Criteria finalCriteria = null;
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			boolean isAdmin = request.isUserInRole("Common_Write");
			// Users without Common_Write see only keys tied to their own login. Setting the
			// criterion on the query at once keeps that restriction even if parsing a later
			// parameter throws.
			if (!isAdmin) {
				finalCriteria = DBUtil.andCriteria(finalCriteria, new Criteria(Column.getColumn("APICredentialLoginRel", "LOGIN_ID"), loginId, 0));
				selectquery.setCriteria(finalCriteria);
			}

			// A missing serviceType becomes -2, meaning no service filter. A non-numeric value
			// throws, and the catch then skips super.setCriteria.
			Long serviceTypeId = request.getParameter("serviceType") != null ? Long.parseLong(request.getParameter("serviceType")) : -2L;
			if(serviceTypeId != -2L){
				if(serviceTypeId.equals(CUSTOM_INTEGRATIONS_ID)){
					finalCriteria = DBUtil.andCriteria(finalCriteria, new Criteria(Column.getColumn("IntegrationDetails", "TYPE"), ApiKeyMgmtConstants.Type.CUSTOM.getValue(), 0));
				}
				else {
					finalCriteria = DBUtil.andCriteria(finalCriteria, new Criteria(Column.getColumn("IntegrationDetails", "INTEGRATION_ID"), serviceTypeId, 0));
				}
			}

			// A missing status becomes -1, meaning all statuses.
			int status = request.getParameter("status") != null ? Integer.parseInt(request.getParameter("status")) : -1;
			if (status != -1) {
				// valid_upto_criteria and expired_criteria both pair a current-time test on
				// VALID_UPTO with a test against the value -1, one joined by OR and the other by
				// AND; each is used together with STATUS set to ACTIVE.
				Criteria valid_upto_criteria = new Criteria(Column.getColumn("APICredentialProperties", "VALID_UPTO"), SyMUtil.getCurrentTime(), 4);
				valid_upto_criteria = valid_upto_criteria.or(new Criteria(Column.getColumn("APICredentialProperties", "VALID_UPTO"), -1, 0));
				Criteria expired_criteria = new Criteria(Column.getColumn("APICredentialProperties", "VALID_UPTO"), SyMUtil.getCurrentTime(), 7);
				expired_criteria = expired_criteria.and(new Criteria(Column.getColumn("APICredentialProperties", "VALID_UPTO"), -1, 1));
				Criteria active_criteria = new Criteria(Column.getColumn("APICredentials", "STATUS"), AKMConstants.Status.ACTIVE.getValue(), 0);

				// Query conditions vary depending upon the Active, Inactive, Expired or All status selected for api key filter in UI
				AKMConstants.Status apiKeyStatus = AKMConstants.Status.getStatus(status);
				// EXPIRED is not a stored status but ACTIVE rows matched by the expiry criteria,
				// in line with how the transformer labels active keys past VALID_UPTO.
				// requireNonNull makes a null lookup throw.
				switch (Objects.requireNonNull(apiKeyStatus)) {
				case ACTIVE:
					finalCriteria = DBUtil.andCriteria(finalCriteria, active_criteria);
					finalCriteria = DBUtil.andCriteria(finalCriteria, valid_upto_criteria);
					break;
				case INACTIVE:
					finalCriteria = DBUtil.andCriteria(finalCriteria, new Criteria(Column.getColumn("APICredentials", "STATUS"), AKMConstants.Status.INACTIVE.getValue(), 0));
					break;
				case EXPIRED:
					finalCriteria = DBUtil.andCriteria(finalCriteria, active_criteria);
					finalCriteria = DBUtil.andCriteria(finalCriteria, expired_criteria);
					break;
				}
			}

			// Only admins can filter by another login through loginId; for other users the
			// parameter is ignored.
			if (isAdmin) {
				Long apiKeyLoginId = request.getParameter("loginId") != null ? Long.parseLong(request.getParameter("loginId")) : -1L;
				if (apiKeyLoginId != -1L) {
					finalCriteria = DBUtil.andCriteria(finalCriteria, new Criteria(Column.getColumn("APICredentialLoginRel", "LOGIN_ID"), apiKeyLoginId, 0));
				}
			}
			// finalCriteria stays null when no filter applies and the caller is an admin.
			selectquery.setCriteria(finalCriteria);
			super.setCriteria(selectquery, viewctx);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting criteria for api key table view - ", e);
		}
	}
	@Override
	public void postModelFetch(ViewContext viewCtx) {
		try {
			// Ids come from the rows just fetched for the view, so only keys for those rows are
			// read.
			List apiCredentialList = new DMWebClientCommonUtil().getColumnValues(viewCtx, "APICredentials.API_CREDENTIAL_ID");
			SelectQuery sq = new SelectQueryImpl(Table.getTable("APICredentials"));
			sq.addSelectColumn(Column.getColumn("APICredentials", "API_CREDENTIAL_ID"));
			sq.addSelectColumn(Column.getColumn("APICredentials", "API_CREDENTIAL"));
			// The fetched ids are passed as one array, so a single query reads all their keys.
			sq.setCriteria(new Criteria(Column.getColumn("APICredentials", "API_CREDENTIAL_ID"), apiCredentialList.toArray(), 8));
			DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(sq);
			HashMap<Long, String> apiKeyMap = new HashMap<>();
			while (dmDataSetWrapper.next()) {
				Long apikeyId = (Long) dmDataSetWrapper.getValue("API_CREDENTIAL_ID");
				String apiKey = (String) dmDataSetWrapper.getValue("API_CREDENTIAL");
				// Keys are the Long ids, matching the lookup the transformer makes with the cell's
				// property value.
				apiKeyMap.put(apikeyId, apiKey);
			}
			// If any step above fails the attribute is never set, and the transformer shows "--"
			// for every key.
			viewCtx.getRequest().setAttribute("API_KEY_MAP", apiKeyMap);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ApiKeyMgmtViewController :: postModelFetch :: Exception while adding API_KEY_MAP param in request - ", e);
		}
	}
}
