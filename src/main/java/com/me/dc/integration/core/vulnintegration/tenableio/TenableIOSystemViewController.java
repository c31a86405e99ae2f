/*
 * Builds the SQL for a system list view by replacing each ${name} placeholder in the parent's
 * query with the value from getVariableValue until none remain. Search and plugin criteria are
 * narrowed by the tpThreatId request parameter. The user criteria and user join limit users
 * without the All_Managed_Computer role to resources mapped to their login. Other names are
 * resolved by the parent.
 */
package com.me.dc.integration.core.vulnintegration.tenableio;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TenableIOSystemViewController extends DMSqlViewRetrieverAction {

    private static Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

    @Override
    public String getSQLString(ViewContext viewCtx) throws Exception {
        String sQuery = super.getSQLString(viewCtx);
        String placeHolder = "";

        // The empty-string start makes the first lookup run, and the loop ends when
        // getNextPlaceHolder returns null.
        while (placeHolder != null) {
            placeHolder = PatchFilterUtil.getInstance().getNextPlaceHolder(sQuery);
            if (placeHolder != null) {
                sQuery = sQuery.replace("${" + placeHolder + "}", getVariableValue(viewCtx, placeHolder));
            }
        }
        logger.log(Level.INFO, "TenableIOSystemViewController View Query  ---- " + sQuery);

        return sQuery;
    }

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String uniqueID = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        String pluginId = request.getParameter("tpThreatId");
        logger.log(Level.INFO, "Tenable IO System : ViewName : " + uniqueID + " | variableName : " + variableName);
        String selectedTab = request.getParameter("selectedTab");
        if ((selectedTab != null) && (!selectedTab.equals(""))) {
            request.setAttribute("selectedTab", selectedTab);
        }

        // When a plugin id is given, the parent's criteria have the max(...) wrappers on resource
        // name, domain name and OS name rewritten to plain columns, and then the vulnerability id
        // clause is ANDed on. For example, "max(Resource.NAME) like '%a%'" with tpThreatId=7
        // becomes "Resource.NAME like '%a%' AND" followed by the vuln id "= 7".
        if (variableName.equals("SCRITERIA")) {
            String crit = super.getVariableValue(viewCtx, variableName);
            if (pluginId != null && !pluginId.equals("")) {
                if (!(crit == null) && !(crit.equals(""))) {
                    crit = crit.replace("max(Resource.NAME)", "Resource.NAME");
                    crit = crit.replace("max(Resource.DOMAIN_NETBIOS_NAME)", "Resource.DOMAIN_NETBIOS_NAME");
                    crit = crit.replace("max(PatchMgmtOSInfo.OS_NAME)", "PatchMgmtOSInfo.OS_NAME");
                    // Long.parseLong rejects a non-numeric id with NumberFormatException before it
                    // can reach the SQL.
                    crit = crit + " AND TENABLEIOVULNTOASSETSREL.TENABLEIO_VULN_ID = " + Long.parseLong(pluginId);
                } else {
                    crit = "TENABLEIOVULNTOASSETSREL.TENABLEIO_VULN_ID = " + Long.parseLong(pluginId);
                }

            }
            // A null or empty result becomes "(1=1)" so the placeholder still expands to a boolean
            // condition.
            if (crit == null || crit.equals("")) {
                crit = "(1=1)";
            }
            return crit;
        } else if (variableName.equals("pluginidcrit")) {
            // With no plugin id the criteria stays "(1=1)" and the query is left unfiltered.
            String crit = "(1=1)";
            if (pluginId != null && !pluginId.equals("")) {
                crit = "TENABLEIOVULNTOASSETSREL.TENABLEIO_VULN_ID = " + Long.parseLong(pluginId);
            }
            return crit;
        } else if (variableName.equals("USER_CRIT")) {
            // USER_CRIT and USER_JOIN use the same role check, and the filter on
            // UserResourceMapping.LOGIN_ID works only alongside the join that brings that table
            // in. Users with the role get "(1=1)" here.
            Long loginID = SYMClientUtil.getLoginId(request);
            String userCrit = "(1=1)";
            boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isAdmin) {
                userCrit = " (UserResourceMapping.LOGIN_ID=" + loginID + ") ";
            }
            return userCrit;
        } else if (variableName.equals("USER_JOIN")) {
            Long loginID = SYMClientUtil.getLoginId(request);
            String userJoin = "";
            boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isAdmin) {
                // Users with the role get an empty string, so no join is added. Others get an
                // inner join of the mapping table on the asset's resource id.
                userJoin = " inner join UserResourceMapping UserResourceMapping on TenableIOAsset.RESOURCE_ID = UserResourceMapping.RESOURCE_ID";
            }
            return userJoin;
        }

        return super.getVariableValue(viewCtx, variableName);
    }
}
