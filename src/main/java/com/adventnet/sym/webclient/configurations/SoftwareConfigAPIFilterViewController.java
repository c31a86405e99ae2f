/*
 * Builds the ORDER BY clause and fills the ${RESJOIN} and ${SCRITERIA} placeholders of an API list
 * query for the single collection named by the "configid" request parameter. getSortString turns
 * the view configuration's sort column and sort order into a clause. setVariableValues looks up
 * the collection's type and the caller's role. For type 1 it adds a ManagedComputer join, plus a
 * UserResourceMapping join for users without the "All_Managed_Computer" role. It then builds the
 * criteria from the collection ID, managed status, login ID and customer filter, and passes the
 * result to the parent for its own substitution.
 */
package com.adventnet.sym.webclient.configurations;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.config.CollectionUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.ApiSQLViewController;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SoftwareConfigAPIFilterViewController extends ApiSQLViewController {
    private static String className = SoftwareConfigAPIFilterViewController.class.getName();
    private static Logger logger = Logger.getLogger(SoftwareConfigAPIFilterViewController.className);

    @Override
    public String getSortString(APIRequest apiRequest) {
        // Stays empty when no sort column is set, so callers append nothing to the query.
        String orderByString = "";
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = apiRequest.getRequest().getViewConfiguration();
        String sortColString = viewConfiguration.getSortCol();
        if (sortColString != null && !sortColString.trim().equals("")) {
            orderByString = " ORDER BY " + sortColString;
            String sortOrder = viewConfiguration.getSortOrder();
            // Any order other than a case-insensitive "DESC", including null, sorts ascending;
            // e.g. sort column "NAME" with order "desc" gives " ORDER BY NAME DESC".
            if (sortOrder != null && sortOrder.equalsIgnoreCase("DESC")) {
                orderByString = orderByString + " DESC";
            } else {
                orderByString = orderByString + " ASC";
            }
        }

        return orderByString;
    }

    public String setVariableValues(APIRequest apiRequest, String queryString) {
        StringBuffer sb = new StringBuffer(queryString);
        String criteriaStr = "";
        HashMap parametersList = apiRequest.getParameterList();
        HttpServletRequest request = apiRequest.getHttpServletRequest();
        final Long loginID = SYMClientUtil.getLoginId(request);
        // Users without this role are later limited to resources mapped to their login through
        // UserResourceMapping.
        final boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        // parseLong throws NumberFormatException when configid is absent or not numeric, so the
        // query is never built without it.
        final Long collectionID = Long.parseLong((String)parametersList.get("configid"));
        int collectionType;
        try {
            collectionType = CollectionUtil.getCollectionType(collectionID);
        } catch (SyMException e) {
            logger.log(Level.SEVERE, "Exception while getting collectionType in SoftwareConfigAPIFilterViewController");
            // A failed type lookup is rethrown unchecked, so no partly substituted query is
            // returned.
            throw new RuntimeException(e);
        }
        if (collectionType == 1) {
            String resJoinStr = ("left join ManagedComputer on resource.RESOURCE_ID=ManagedComputer.RESOURCE_ID");
            if (!isAdmin) {
                resJoinStr = (resJoinStr + " INNER JOIN UserResourceMapping ON UserResourceMapping.RESOURCE_ID=Resource.RESOURCE_ID");
            }
            // Replaces every occurrence, searching from the start each time; the replacement text
            // lacks the token, so the loop ends. For other collection types the token is left
            // unchanged here.
            while (sb.indexOf("${RESJOIN}") != -1) {
                final int start = sb.indexOf("${RESJOIN}");
                final int end = start + "${RESJOIN}".length();
                sb.replace(start, end, resJoinStr);
            }
        }
        // criteriaStr is not reset between occurrences, so each later occurrence starts from the
        // text built for the earlier one.
        while (sb.indexOf("${SCRITERIA}") != -1) {
            final int start = sb.indexOf("${SCRITERIA}");
            final int end = start + "${SCRITERIA}".length();
            if (parametersList.get("configid") != null) {
                if (!criteriaStr.equalsIgnoreCase("")) {
                    criteriaStr = criteriaStr + " and collection.collection_id = " + collectionID;
                }
                else {
                    criteriaStr = " collection.collection_id = " + collectionID;
                }
                if (collectionType == 1) {
                    // Example: collection 5 with non-admin login 7 gives "
                    // collection.collection_id = 5 and  ManagedComputer.Managed_Status = 61 and
                    // UserResourceMapping.LOGIN_ID = 7".
                    criteriaStr += " and  ManagedComputer.Managed_Status = 61";
                    if (!isAdmin) {
                        criteriaStr += (" and  UserResourceMapping.LOGIN_ID = " + loginID);
                    }
                }
            }
            // The customer filter on Resource.CUSTOMER_ID is joined with "and", or used alone when
            // no other criterion was built.
            final String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("Resource.CUSTOMER_ID");
            if (!customerCrit.equals("")) {
                if (criteriaStr.equals("")) {
                    criteriaStr = customerCrit;
                }
                else {
                    criteriaStr = criteriaStr + " and " + customerCrit;
                }
            }
            sb.replace(start, end, criteriaStr);
        }

        // The recursive call runs only if a substituted criterion itself brought back the
        // ${SCRITERIA} token.
        if (sb.indexOf("${SCRITERIA}") != -1) {
            queryString = setVariableValues(apiRequest, sb.toString());
        }
        else {
            queryString = sb.toString();
        }
        // Tokens this class does not handle are left for the parent's substitution.
        queryString = super.setVariableValues(apiRequest, queryString);
        return queryString;
    }

    
}
