/*
 * Supplies SQL fragments for the USB report summary view and gates access to it. getVariableValue
 * answers two placeholders. ID_JOIN gets an inner join to UserResourceMapping for users outside
 * the All_Managed_Computer role. SCRITERIA gets an and-joined filter built from customer, date
 * range, domain, custom group and, for those same users, their login ID, which relies on the
 * joined UserResourceMapping table. updateViewModel refuses the summary view with
 * IAMSecurityException when the USB feature flag is off, before the parent builds the model.
 */
package com.adventnet.sym.webclient.usb;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.core.featureflags.ConfigurationFeatureFlags;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class USBReportTRAction extends DMSqlViewRetrieverAction {
    
    private static Logger logger = Logger.getLogger("USBReportLogger");

    /**
     * Starts from the parent's value for the placeholder and, for SCRITERIA, appends it after the
     * filters built here. For any other variable, or when nothing is built, the parent's value is
     * returned unchanged, or an empty string when it is null.
     */
    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {

        String scrit = super.getVariableValue(viewCtx,variableName);
        String uniqueID = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        String crit = "";

        // Admins get an empty join and see all resources; others are joined to
        // UserResourceMapping, which the SCRITERIA filter below narrows to their login ID.
        if (variableName.equals("ID_JOIN")) {
            String userJoin = "";
            Long loginID = SYMClientUtil.getLoginId(request);
            boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isAdmin) {
                userJoin = "inner join UserResourceMapping on Resource.RESOURCE_ID = UserResourceMapping.RESOURCE_ID";
            }
            return userJoin;
        }

        if (variableName.equals("SCRITERIA")) {
            if (uniqueID.equals("USBReportSummaryView")) {
                // crit is still empty at this point, so the customer condition, when there is one,
                // becomes the first term.
                String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("Resource.CUSTOMER_ID");
                if (!customerCrit.equals("")) {
                    if (crit.equals("")) {
                        crit = customerCrit;
                    } else {
                        crit = crit + " and " + customerCrit;
                    }
                }
                Criteria criteria = null;

                // Request parameters go through DMIAMEncoder.encodeSQL before being placed into
                // criteria.
                String fromDateValue = DMIAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("fromDate"));

                String toDateValue = DMIAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("toDate"));
                // The date filter applies only when both ends are present, non-empty, not the text
                // "null" and not "all"; a single date alone adds no filter. Both bounds on
                // DEVICE_EVENT_DBUPDATED_TIME are inclusive.
                if ((fromDateValue != null && toDateValue != null)
                    	&& (!fromDateValue.equals("") && !toDateValue.equals(""))
                        && (!fromDateValue.equalsIgnoreCase("null") && !toDateValue.equalsIgnoreCase("null"))) {
                    if ((!fromDateValue.equalsIgnoreCase("all")) && (!toDateValue.equalsIgnoreCase("all"))) {
                    	criteria = new Criteria(Column.getColumn("InvUSBDeviceEvents", "DEVICE_EVENT_DBUPDATED_TIME"), fromDateValue, QueryConstants.GREATER_EQUAL);
                        criteria = criteria.and(new Criteria(Column.getColumn("InvUSBDeviceEvents", "DEVICE_EVENT_DBUPDATED_TIME"), toDateValue, QueryConstants.LESS_EQUAL));
                        crit = and(crit, criteria.toString());
                    }
                }

                String domainName = viewCtx.getRequest().getParameter("domain");
                domainName = DMIAMEncoder.encodeSQL(domainName);

                // An empty domain or "All" means no domain filter.
                if ((domainName != null) && (!domainName.equals("")) && (!domainName.equals("All"))) {
                    criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL);
                    crit = and(crit, criteria.toString());
                }

                String customGPId = DMIAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("customGroup"));
                // A custom group ID of -1 means no group filter.
                if ((customGPId != null) && (!customGPId.equals("")) && (!customGPId.equals("-1"))) {
                    criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), customGPId, QueryConstants.EQUAL);
                    crit = and(crit, criteria.toString());
                }

                // Non-admins are restricted to rows mapped to their login ID; for example, login 7
                // adds "UserResourceMapping.LOGIN_ID = 7".
                Long loginID = SYMClientUtil.getLoginId(request);
                boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                if (!isAdmin) {

                    String userCrit = "UserResourceMapping.LOGIN_ID = " + loginID;
                    crit = and(crit, userCrit);
                }

            }
            // The parent's criteria, when present, is appended after the conditions built here.
            if (crit.equals("")) {
                if (scrit != null) {
                    crit = scrit;
                }
            } else if(scrit != null) {
                crit = crit + " and " + scrit;
            }
        }

        logger.log(Level.INFO, "Criteria :" + crit);
        if (crit.equals("") && scrit != null) {
            crit = scrit;
        }
        return crit;
    }

    /** The two conditions joined by "and"; the second alone when there is no first (no customer condition outside MSP). */
    private static String and(String crit, String condition) {
        return crit.equals("") ? condition : crit + " and " + condition;
    }

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        // The check runs before super.updateViewModel, so a refused request never reaches the
        // parent's query.
        if (viewName.equalsIgnoreCase("USBReportSummaryView")){
            if (!ConfigurationFeatureFlags.getInstance().isUSBAllowed()) {
                logger.log(Level.INFO, "Authorization for USB Usage Reports access is restricted for the loginId: " + SYMClientUtil.getLoginId(request));
                throw new IAMSecurityException("UNAUTHORISED");
            }
        }
        super.updateViewModel(viewCtx);
    }
}
