/*
 * Builds the row filter for a credential list view. It selects active credentials (CRD_STATUS 1)
 * of the current customer, then optionally narrows them by domain, by credential type and, for
 * non-admin users, by the user's own credential mappings. It may set the thread-local
 * skip-customer flag, then replaces the query's criteria before handing over to the parent's
 * setCriteria.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CredentialMgrTRAction extends DCViewRetrieverAction {
    private static Logger logger = Logger.getLogger(CredentialMgrTRAction.class.getName());

    /**
     * If building the criteria throws, the exception is logged and the query keeps its earlier
     * criteria. super.setCriteria runs in both cases.
     */
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String domainName = request.getParameter("domain");
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria criteria = new Criteria(Column.getColumn("Credential", "CRD_STATUS"), 1, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Credential", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            // The skip-customer flag is set for MSP setups, and for non-MSP setups only when
            // isSASAndMSP is true. Filtering by customer still comes from the explicit CUSTOMER_ID
            // criterion above.
            if(!CustomerInfoUtil.getInstance().isMSP()) {
				if(CustomerInfoUtil.getInstance().isSASAndMSP()) {
					CustomerInfoThreadLocal.setSkipCustomerFilter("true");
				}
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			}
			 // While the ENABLE_WIN_BIOS_UPDATES setting is off, credentials of type 303 are
			 // excluded.
			 if(!PatchDBHandler.getPatchDBSettings("ENABLE_WIN_BIOS_UPDATES")) {
				 criteria = criteria.and(new Criteria(new Column("Credential", "CREDENTIAL_TYPE"), 303, QueryConstants.NOT_EQUAL));
			 }
            // A domain value of "0" means all domains, so no domain filter is added.
            if (domainName != null && !domainName.equals("0")) { 
            	criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL));
            }
            String category = request.getParameter("credentialType");
			// "0" means any type. A non-numeric type is logged and ignored, and the other filters
			// are kept.
			if (category != null && !category.equals("0")) {
				try {
					Criteria cri = new Criteria(Column.getColumn("Credential", "CREDENTIAL_TYPE"), Integer.parseInt(category), QueryConstants.EQUAL);
					criteria = criteria.and(cri);
				} catch (NumberFormatException nfe) {
					logger.log(Level.WARNING, "Invalid credential type parameter", nfe);
				}
			}
			// Checks for the mapping table by substring match on the table list's string form. The
			// per-user filter is added only for non-admin users whose query includes that table.
			if (!SYMClientUtil.isUserInAdminRole(request)
			    && selectQuery.getTableList().toString().contains("UserCredentialMapping")) {
				Criteria cri = new Criteria(Column.getColumn("UserCredentialMapping", "USER_ID"), SYMClientUtil.getCurrentlyLoggedInUserID(request), QueryConstants.EQUAL);
				criteria = criteria.and(cri);
			}
            selectQuery.setCriteria(criteria);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while setting criteria for SoM report  ", ex);
        }
        super.setCriteria(selectQuery, viewCtx);
    }
}
