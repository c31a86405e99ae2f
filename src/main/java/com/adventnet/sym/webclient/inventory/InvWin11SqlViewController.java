/*
 * Supplies SQL placeholders for a Windows 11 compatibility view built from a SQL template. For
 * that view, SCRITERIA gains the hardware-shortfall filter chosen by the inCompatibleHW request
 * parameter plus login and customer restrictions. ID_JOIN gives the UserResourceMapping join that
 * the login restriction needs. Other values pass through with an "AND " prefix, and getSQLString
 * only logs the final SQL.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvWin11SqlViewController extends DMSqlViewRetrieverAction {
    static String className = InvWin11SqlViewController.class.getName();
    static Logger logger = Logger.getLogger(className);

    @Override
    public String getSQLString(ViewContext viewCtx) throws Exception {
        // Logs the SQL built by super and returns super's result.
        logger.log(Level.INFO, "Inventory Management : sql string is : " + super.getSQLString(viewCtx));
        return super.getSQLString(viewCtx);
    }

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String viewName = viewCtx.getUniqueId();
        // The customer clause is fetched on every call but used only in SCRITERIA, and only for
        // MSP setups.
        String customerCrit = CustomerInfoUtil.getInstance().getCustomerCritForACSQLString("RESOURCE.CUSTOMER_ID");
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        String criteria = super.getVariableValue(viewCtx, variableName);
        logger.log(Level.INFO, "Inventory Management : ViewName : " + viewName);

        try {
            HttpServletRequest request = viewCtx.getRequest();
            long techID = SYMClientUtil.getLoginId(request);

            if ("Windows11Compatibility".equals(viewName)) {
                String inCompatibleHWStr = viewCtx.getRequest().getParameter("inCompatibleHW");
                inCompatibleHWStr = DMIAMEncoder.encodeSQL(inCompatibleHWStr);
                boolean isSAS = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().isSAS();
                // In SAS mode, sas_start_id and sas_end_id are returned exactly as super built
                // them, without the "AND " prefix added at the end.
                if (isSAS && ((variableName.equals("sas_start_id")) || variableName.equals("sas_end_id"))) {
                    return criteria;
                }
                if (variableName.equals("SCRITERIA")) {
                    String userCriteria = "";
                    // Users without All_Managed_Computer are limited to rows mapped to their login
                    // ID. For MSP, the customer clause is appended after that clause, or starts
                    // the string when there is no login clause.
                    if (!DMUserHandler.isUserInRole(techID, "All_Managed_Computer")) {
                        userCriteria = " AND UserResourceMapping.LOGIN_ID = " + techID;
                    }
                    if (isMSP && (customerCrit != null && !customerCrit.isEmpty())) {
                        if (userCriteria != "") {
                            userCriteria += " AND " + customerCrit;
                        } else {
                            userCriteria = " AND " + customerCrit;
                        }
                    }
                    String sCriteria = "";
                    // inCompatibleHW picks one failing requirement: 1 is RAM below 4 GB, 2 is disk
                    // below 64 GB, 3 is a TPM version not 2.0 or unknown, 4 is firmware outside
                    // the listed UEFI and secure boot values, and 5 is a processor flagged
                    // 'false'. Any other number adds nothing, and a non-numeric value throws into
                    // the catch.
                    if (inCompatibleHWStr != null) {
                        final int inCompatibleHW = Integer.parseInt(inCompatibleHWStr);
                        if (inCompatibleHW == 1) {
                            sCriteria = " AND TOTAL_RAM_MEMORY_GB < 4";
                        } else if (inCompatibleHW == 2) {
                            sCriteria = " AND TOTAL_SIZE_GB < 64";
                        } else if (inCompatibleHW == 3) {
                            sCriteria = " AND (SPEC_VERSION NOT LIKE '2.0%'OR SPEC_VERSION IS null)";
                        } else if (inCompatibleHW == 4) {
                            sCriteria = " AND FIRMWARE_TYPE NOT IN ('secure boot capable', 'uefi', 'UEFI')";
                        } else if (inCompatibleHW == 5) {
                            sCriteria = " AND WIN11_PROCESSOR = 'false'";
                        }
                    }
                    // For example, inCompatibleHW=1 for login 5 without MSP gives super's value +
                    // " AND TOTAL_RAM_MEMORY_GB < 4 AND UserResourceMapping.LOGIN_ID = 5", which
                    // then gets "AND " in front.
                    criteria = criteria + sCriteria + userCriteria;
                }
                // Returned early, so the join text does not get the "AND " prefix.
                if (variableName.equals("ID_JOIN")) {
                    String userJoin = "";

                    final boolean isAdmin = DMUserHandler.isUserInRole(techID, "All_Managed_Computer");
                    if (!isAdmin) {
                        userJoin = "INNER JOIN UserResourceMapping on Resource.RESOURCE_ID = UserResourceMapping.RESOURCE_ID";
                    }
                    return userJoin;
                }
            }
            // Every value that reaches this point, including those for other views, is prefixed
            // with "AND ". If an exception is caught first, the prefix is skipped and the value is
            // returned as it stood.
            criteria = ("AND ") + criteria;

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Inventory Management : Exception occurred in Win11 Compatibility Report : ", ex);
        }
        logger.log(Level.INFO, "Inventory Management : Win11 Compatibility Report Criteria is: " + criteria);
        return criteria;
    }
}
