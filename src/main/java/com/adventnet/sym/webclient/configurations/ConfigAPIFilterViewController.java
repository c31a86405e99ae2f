/*
 * Builds the ORDER BY clause and fills query-template placeholders for the configuration API
 * views. ${TECH_JOIN} and ${SCRITERIA} become a join and a criteria fragment. Which ones depends
 * on the "entity" parameter (executionstatus or executiondetail), the request filters, and whether
 * the login holds All_Managed_Computer. ${COLLECTIONIDHOLDER} becomes the config id. The result
 * then goes to the parent's setVariableValues for the remaining substitution.
 */
package com.adventnet.sym.webclient.configurations;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.ApiSQLViewController;

import java.util.HashMap;

@SuppressWarnings("unchecked")
public class ConfigAPIFilterViewController extends ApiSQLViewController
{
	@Override
	public String getSortString(APIRequest apiRequest) {
		// Returns "" when no sort column is set. Otherwise the direction is DESC only for "desc"
		// in any case, else ASC: column "NAME" with a null order gives " ORDER BY NAME ASC".
		String orderByString  = "";
		final RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = apiRequest.getRequest().getViewConfiguration();
		final String sortColString = viewConfiguration.getSortCol();
		if (sortColString == null || sortColString.trim().equals("")) {
			return orderByString;
		}
		orderByString = " ORDER BY "+sortColString;
		final String sortOrder = viewConfiguration.getSortOrder();
		if (sortOrder != null && sortOrder.equalsIgnoreCase("DESC")) {
			orderByString += " DESC";
		} else {
			orderByString += " ASC";
		}
		return orderByString;
	}

	public String setVariableValues(final APIRequest apiRequest, final String aQuery) {
		String queryString = aQuery;
		final StringBuffer sb = new StringBuffer(queryString);
		final HashMap parametersList = apiRequest.getParameterList();
		// loginid must be a Long in the parameter list. The role check decides whether rows are
		// limited through UserResourceMapping.
		Long loginID = (Long)(apiRequest.getParameterList()).get("loginid");
		boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
		// Replaces every occurrence. The urm join is added only for executionstatus with a
		// non-admin login, which is what makes the urm.LOGIN_ID criterion below valid. Otherwise
		// the placeholder is removed.
		while (sb.indexOf("${TECH_JOIN}") != -1) {
			final int start = sb.indexOf("${TECH_JOIN}");
			final int end = start + "${TECH_JOIN}".length();
			String criteriaStr = "";
			if (parametersList.get("entity").toString().equals("executionstatus") && !isAdmin) {
				criteriaStr = "inner join UserResourceMapping urm on urm.RESOURCE_ID = resource.RESOURCE_ID ";
			}
			sb.replace(start, end, criteriaStr);
		}
		while (sb.indexOf("${SCRITERIA}") != -1) {
			final int start = sb.indexOf("${SCRITERIA}");
			final int end = start + "${SCRITERIA}".length();
			String criteriaStr = "";
			if (parametersList.get("entity").toString().equals("executionstatus")) {
				final String statusStr = (String)parametersList.get("statusfilter");
				// An empty value or "All" means no status filter. Any other value is parsed as an
				// Integer.
				if (statusStr != null && !statusStr.equals("") && !statusStr.equals("All")) {
					final Integer status = Integer.parseInt(statusStr);
					criteriaStr = " csd.status_id = " + status;
				}
				// Each later filter is joined with " and " once the criteria is non-empty.
				// configid is parsed as a Long.
				if (parametersList.get("configid") != null) {
					final Long collectionID = Long.parseLong((String)parametersList.get("configid"));
					if (!criteriaStr.equalsIgnoreCase("")) {
						criteriaStr = criteriaStr + " and c2r.collection_id = " + collectionID;
					} else {
						criteriaStr = " c2r.collection_id = " + collectionID;
					}
				}
				if (parametersList.get("domainfilter") != null) {
					String domain = (String)parametersList.get("domainfilter");
					// Encoded before being quoted into the SQL. The "all" check is case-sensitive
					// and runs on the encoded value.
					domain = DMIAMEncoder.encodeSQLForNonPatternContext(domain);
					if (domain != null && !"".equalsIgnoreCase(domain) && !"all".equals(domain)) {
						if (!criteriaStr.equalsIgnoreCase("")) {
							criteriaStr = criteriaStr + " and resource.domain_netbios_name = '" + domain + "'";
						} else {
							criteriaStr = " resource.domain_netbios_name = '" + domain + "'";
						}
					}
				}
				if (parametersList.get("remoteofficefilter") != null) {
					String remoteOffice = (String)parametersList.get("remoteofficefilter");
					remoteOffice = DMIAMEncoder.encodeSQLForNonPatternContext(remoteOffice);
					if (remoteOffice != null && !"".equalsIgnoreCase(remoteOffice) && !"all".equals(remoteOffice)) {
						if (!criteriaStr.equalsIgnoreCase("")) {
							criteriaStr = criteriaStr + " and branchdet.branch_office_name = '" + remoteOffice + "'";
						} else {
							criteriaStr = " branchdet.branch_office_name = '" + remoteOffice + "'";
						}
					}
				}
				// The managed-status condition, and the login condition for non-admins, are added
				// whether or not other filters matched. Example: statusfilter "2" and configid "5"
				// for an admin give " csd.status_id = 2 and c2r.collection_id = 5 and
				// ManagedComputer.Managed_Status = 61".
				if (!criteriaStr.equals("")) {
					criteriaStr = criteriaStr + " and ManagedComputer.Managed_Status = " + 61;
					if (!isAdmin) {
						criteriaStr = criteriaStr + " and urm.LOGIN_ID = " + loginID;
					}
				}
				else {
					criteriaStr=" ManagedComputer.Managed_Status = 61";
					if (!isAdmin) {
						criteriaStr = criteriaStr + " and urm.LOGIN_ID = " + loginID;
					}
				}
				// Uses the default customer unless a customerid parameter overrides it.
				Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
				if (parametersList.get("customerid") != null) {
					customerId = Long.parseLong(parametersList.get("customerid").toString());
				}
				// Appended after " and", so the executionstatus criteria always ends with the
				// customer condition.
				final String customerCrit = " Resource.CUSTOMER_ID = " + customerId;
				if (!customerCrit.equals("")) {
					if (criteriaStr.equals("")) {
						criteriaStr = customerCrit;
					}
					else {
						criteriaStr = criteriaStr + " and" + customerCrit;
					}
				}
			}
			else if (parametersList.get("entity").toString().equals("executiondetail")) {
				// For executiondetail, resid and configid add resource and collection conditions.
				// With neither present, or for any other entity, the placeholder becomes "".
				if (parametersList.get("resid") != null) {
					final Long resourceId = Long.parseLong((String)parametersList.get("resid"));
					criteriaStr = "CollnToResources.RESOURCE_ID = " + resourceId;
				}
				if (parametersList.get("configid") != null) {
					final Long collectionId2 = Long.parseLong((String)parametersList.get("configid"));
					if (!criteriaStr.equals("")) {
						criteriaStr = criteriaStr + " and CfgDataToCollection.COLLECTION_ID = " + collectionId2;
					}
					else {
						criteriaStr = "CfgDataToCollection.COLLECTION_ID = " + collectionId2;
					}
				}
			}
			sb.replace(start, end, criteriaStr);
		}
		// The placeholder is replaced only when configid is given; otherwise it is left for the
		// parent. The value is encoded but inserted without quotes.
		if (parametersList.get("configid") != null) {
			while (sb.indexOf("${COLLECTIONIDHOLDER}") != -1) {
				final int startIndex = sb.indexOf("${COLLECTIONIDHOLDER}");
				final int endIndex = startIndex + "${COLLECTIONIDHOLDER}".length();
				final String configid2 = DMIAMEncoder.encodeSQLForNonPatternContext((String)parametersList.get("configid"));
				sb.replace(startIndex, endIndex, configid2);
			}
		}
		// Runs this method again if either placeholder is still present. Either way, the parent's
		// substitution is applied last.
		if (sb.indexOf("${SCRITERIA}") != -1 || sb.indexOf("${TECH_JOIN}") != -1) {
			queryString = this.setVariableValues(apiRequest, sb.toString());
		}
		else {
			queryString = sb.toString();
		}
		queryString = super.setVariableValues(apiRequest, queryString);
		return queryString;
	}
}
