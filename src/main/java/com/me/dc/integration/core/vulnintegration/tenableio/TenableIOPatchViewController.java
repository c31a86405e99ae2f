/*
 * Builds the SQL for a patch view by taking the parent retriever's query and replacing each
 * ${name} placeholder with the text returned by getVariableValue. Values come from request
 * parameters (patch status, vulnerability id, resource id), the current customer id, the supported
 * patch types and the default patch language. Any name not handled here goes to the parent class.
 */
package com.me.dc.integration.core.vulnintegration.tenableio;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TenableIOPatchViewController extends DMSqlViewRetrieverAction {

    private static Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

    @Override
    public String getSQLString(ViewContext viewCtx) throws Exception {
        String sQuery = super.getSQLString(viewCtx);
        String placeHolder = "";

        // placeHolder starts as the empty string so the first lookup always runs, and the loop
        // stops once getNextPlaceHolder returns null. Each replace swaps every occurrence of that
        // placeholder at once.
        while (placeHolder != null) {
            placeHolder = PatchFilterUtil.getInstance().getNextPlaceHolder(sQuery);
            if (placeHolder != null) {
                sQuery = sQuery.replace("${" + placeHolder + "}", getVariableValue(viewCtx, placeHolder));
            }
        }
        logger.log(Level.INFO, "TenableIOPatchViewController View Query  ---- " + sQuery);

        return sQuery;
    }

    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        String uniqueID = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        logger.log(Level.INFO, "Tenable IO System : ViewName : " + uniqueID + " | variableName : " + variableName);
        String selectedTab = request.getParameter("selectedTab");
        // Copies a non-empty selectedTab parameter into a request attribute, which happens on
        // every call whatever variable is being resolved.
        if ((selectedTab != null) && (!selectedTab.equals(""))) {
            request.setAttribute("selectedTab", selectedTab);
        }

        Long custId;
        if (variableName.equals("CUST_ID")) {
            custId = CustomerInfoUtil.getInstance().getCustomerId();
            return custId.toString();
        }
        if (variableName.equals("PMPATCH_STATUS_TYPE")) {
            int[] patchStatus = PatchUtil.getInstance().SupportedPatchTypes();
            String crit = "";
            // Joins the supported type ids with commas and then cuts the trailing comma, e.g. {1,
            // 3, 5} builds "1,3,5," and returns "1,3,5".
            for (int value : patchStatus) {
                crit += String.valueOf(value) + ",";
            }
            crit = crit.substring(0, crit.lastIndexOf(","));
            return crit;
        }
        if (variableName.equals("AFFECTED_PATCH_STATUS")) {
            String selectedStatus = request.getParameter("patchStatus");
            // A null, empty or "all" status keeps the "(1=1)" base, while "missing" gives
            // "AffectedPatchStatus.STATUS_ID IN (202)" and "installed" gives "IN (201)".
            selectedStatus = DMIAMEncoder.encodeSQLForNonPatternContext(selectedStatus);
            String selectedpluginId = request.getParameter("tpThreatId");
            String resourceId = request.getParameter("tpResourceId");
            String crit = "(1=1)";

            if (selectedStatus != null && (!selectedStatus.equalsIgnoreCase("")) && (!selectedStatus.equalsIgnoreCase("all"))) {
                if (selectedStatus.equalsIgnoreCase("missing")) {
                    crit = String.valueOf(202);
                } else if (selectedStatus.equalsIgnoreCase("installed")) {
                    crit = String.valueOf(201);
                }
                crit = "AffectedPatchStatus.STATUS_ID IN (" + crit + ")";
            }
            // Long.parseLong makes a non-numeric id throw NumberFormatException instead of
            // reaching the query. Each id given adds an AND clause, e.g. status "all" with
            // tpThreatId=15 yields "(1=1) AND" followed by the vulnerability id column "=15".
            if (selectedpluginId != null && (!selectedpluginId.equalsIgnoreCase(""))) {
                String pluginCrit = "";
                pluginCrit = " AND TenableIOVulnToPatchRel.TENABLEIO_VULN_ID=" + Long.parseLong(selectedpluginId);
                crit += pluginCrit;
            }
            if (resourceId != null && (!resourceId.equalsIgnoreCase(""))) {
                String resourceCrit = "";
                resourceCrit = " AND ManagedComputer.Resource_ID=" + Long.parseLong(resourceId);
                crit += resourceCrit;
            }
            return crit;
        }
        if (variableName.equals("LANGUAGE_CRITERIA")) {
            // Returns a two-item list made of 0 and the default patch language id, e.g. "0,3" when
            // the default id is 3.
            String crit = "0," + PatchUtil.getInstance().getPatchDefaultLanguageId();
            return crit;
        }
        return super.getVariableValue(viewCtx, variableName);
    }
}
