/*
 * Decides whether to show the localized Action column and formats cells of the quarantine
 * compliance views. renderCell lets the superclass fill each cell, then overwrites VALUE or
 * PAYLOAD for the columns it recognizes. Columns are matched either by localized display name or
 * by the property alias set on the query, such as ComputerCount from
 * QuarantineComplianceGrpTRAction. The action column also relies on the eligibleCGsUnderScope
 * request attribute that the action may set. Associated values from the same row are read through
 * getTableContextValue.
 */
package com.me.dc.compliance.intermediate.compliance;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.dc.core.featureflags.VulnerabilityFeatureFlags;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class QuarantineComplianceTransformer extends NewViewRolecheckerTransformer {
    static String className = QuarantineComplianceTransformer.class.getName();
    static Logger logger = Logger.getLogger(className);

    /**
     * The superclass decision stands for every column except the localized Action column, which
     * this method can only hide, never show.
     */
    @Override
    public boolean canRenderColumn(TransformerContext tableContext) throws Exception {
        String displayColumn = tableContext.getDisplayName();
        boolean canRenderColumn = super.canRenderColumn(tableContext);
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String isExportStr = request.getParameter("isExport");
        boolean isExport = false;
        if ((isExportStr != null) && (isExportStr.equalsIgnoreCase("true"))) {
            isExport = true;
        }
        boolean isProfessionalEdition = new VulnerabilityFeatureFlags().isQuarantinedNotAllowed();
        boolean isAdmin = request.isUserInRole("VulnerabilityMgmt_Admin");
        boolean isVulWrite = request.isUserInRole("VulnerabilityMgmt_Write");
        // The && binds before ||, so the column is hidden when the user has neither role, or the
        // feature flag is set, or the request is an export. For example, a user with the write
        // role still loses the column when isExport=true.
        if (I18N.getMsg("dc.common.ACTION", new Object[0]).equals(displayColumn) && (!isAdmin && !isVulWrite || isProfessionalEdition || isExport)) {
            canRenderColumn = false;
        }
        return canRenderColumn;
    }

    /**
     * Cells are matched by display name first, then by property alias, and the first match wins.
     * Any exception, including a ClassCastException or NullPointerException from an unboxing cast,
     * ends in VALUE "--".
     */
    @Override
    public void renderCell(TransformerContext tableContext) {
        String sourceMethod = "renderCell";
        HashMap columnProperties = tableContext.getRenderedAttributes();
        try {
            // The superclass fills the cell first, so columns not handled below, and unmatched
            // codes within handled columns, keep its output.
            super.renderCell(tableContext);
            ViewContext viewCtx = tableContext.getViewContext();
            HttpServletRequest request = viewCtx.getRequest();
            Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isAllManagedCompRole = TransformerUtils.isUserInRole(request, "All_Managed_Computer");
            String displayColumn = tableContext.getDisplayName();
            String columnAlias = tableContext.getPropertyName();
            Object data = tableContext.getPropertyValue();
            String remarks;
            String rename;
            // The computer name becomes the VALUE, and the payload carries the resource and
            // platform ids read from the same row; a null or empty name shows "--".
            if (I18N.getMsg("dc.common.COMP_NAME", new Object[0]).equals(displayColumn)) {
                rename = (String) data;
                data = tableContext.getPropertyValue();
                JSONObject payload = new JSONObject();
                Object resourceId = getTableContextValue(tableContext, new String[]{"Resource.RESOURCE_ID"});
                SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, data, String.valueOf(resourceId), payload);
                Integer platformId = (Integer)getTableContextValue(tableContext, new String[]{"OSPlatformType.OS_PLATFORM_ID"});
                JSONObject params = new JSONObject();
                params.put("resourceId", String.valueOf(resourceId));
                params.put("platformId", platformId);
                payload.put("resourceAction", true);
                payload.put("params", params);
                payload.put("css", "anchor-text");
                if (rename != null && !rename.isEmpty()) {
                    columnProperties.put("VALUE", rename);
                } else {
                    columnProperties.put("VALUE", "--");
                }
                columnProperties.put("PAYLOAD", payload);
            } else if (I18N.getMsg("vmp.quarantineCompliance.compliant", new Object[0]).equals(displayColumn)) {
                if (data != null) {
                    if (data.equals(6)) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.compliance.COMPLIANT", new Object[0]));
                    } else if (data.equals(7)) {
                        columnProperties.put("VALUE", I18N.getMsg("dc.common.FAILURE", new Object[0]));
                    } else if (data.equals(12)) {
                        columnProperties.put("VALUE", I18N.getMsg("vmp.network.yet_to_apply", new Object[0]));
                    } else if (data.equals(24)) {
                        columnProperties.put("VALUE", I18N.getMsg("vmp.quarantineCompliance.non_compliant", new Object[0]));
                    }
                } else {
                    columnProperties.put("VALUE", "--");
                }
            } else if (I18N.getMsg("vmp.nwd.cg.group_name", new Object[0]).equals(displayColumn)) {
                JSONObject payload = new JSONObject();
                Object groupResourceId = getTableContextValue(tableContext, new String[]{"QuarantineCustomGrp.GROUP_RESOURCE_ID"});
                // String.valueOf turns a missing group id into the text "null" rather than
                // throwing.
                payload.put("groupResourceId", String.valueOf(groupResourceId));
                columnProperties.put("PAYLOAD", payload);
            } else if (columnAlias.equals("ComputerCount")) {
                if (data != null) {
                    JSONObject payload = new JSONObject();
                    Object groupResourceId = getTableContextValue(tableContext, new String[]{"QuarantineCustomGrp.GROUP_RESOURCE_ID"});
                    payload.put("groupResourceId", String.valueOf(groupResourceId));
                    payload.put("defaultTab", "executionStatus");
                    columnProperties.put("PAYLOAD", payload);
                    columnProperties.put("VALUE", (Integer) data);
                } else {
                    columnProperties.put("VALUE", "NA");
                }
            } else if (columnAlias.equals("quarantineCGAction")) {
                JSONObject payload = new JSONObject();
                Long groupOwnedBy = (Long)getTableContextValue(tableContext, new String[]{"CustomGroupExtn.OWNED_BY"});
                Long groupResourceID = (Long)getTableContextValue(tableContext, new String[]{"QuarantineCustomGrp.GROUP_RESOURCE_ID"});
                boolean isCGUnderUserScope = false;
                boolean isActionRestricted = false;
                // isCGUnderUserScope stays false when the attribute is absent, which happens
                // whenever the action took a created-by branch or the view is not
                // QuarantineCGView.
                if(request.getAttribute("eligibleCGsUnderScope") != null) {
                    try {
                        ArrayList<Long> eligibleGroups = (ArrayList) request.getAttribute("eligibleCGsUnderScope");
                        isCGUnderUserScope = eligibleGroups.contains(groupResourceID);
                    } catch (ClassCastException e) {
                        Logger.getLogger(QuarantineComplianceTransformer.class.getName()).log(Level.WARNING, "Error while casting the String to List", e);
                    }
                }
                // Unboxing to int means a missing status value throws, and the whole cell falls
                // back to "--"; isSuspended is true only for status 5.
                int status = (Integer)getTableContextValue(tableContext, new String[]{"CollectionStatus.STATUS"});
                payload.put("isSuspended", status == 5);
                // The action is restricted only when all three hold. For example, owner 5, viewer
                // 7, no all-managed role and eligible list [10, 11] for group 12 gives
                // isActionRestricted true.
                if (!groupOwnedBy.equals(techId) && !isAllManagedCompRole && !isCGUnderUserScope) {
                    isActionRestricted = true;
                }
                payload.put("isActionRestricted", isActionRestricted);
                columnProperties.put("PAYLOAD", payload);
            } else if (columnAlias.equals("ConfigStatusDefn.LABEL")) {
                // The stored label is treated as an i18n key and shown as its translated text.
                String statusStr = I18N.getMsg(data.toString(), new Object[0]);
                columnProperties.put("VALUE", statusStr);
            } else if (columnAlias.equals("QuarantinePolicyActions.ACTION")) {
                // Only action values 2 and 1 get labels; other values keep the superclass output.
                if (data != null) {
                    if (data.equals(2)) {
                        columnProperties.put("VALUE", I18N.getMsg("vmp.quarantineCompliance.quarantine", new Object[0]));
                    } else if (data.equals(1)) {
                        columnProperties.put("VALUE", I18N.getMsg("vmp.quarantineCompliance.audit", new Object[0]));
                    }
                }
            } else if (columnAlias.equals("QuarantinePolicyStatus.REMARKS")) {
                if (data != null) {
                    remarks = "";
                    // Remarks are split on ";", each part is parsed and transformed separately,
                    // and the results are joined with ", ". So a value with two parts renders as
                    // two translated remarks separated by a comma.
                    String[] reasons = data.toString().split(";");
                    for(int i=0; i<reasons.length; i++){
                        String[] rem = I18NUtil.parseI18NString(reasons[i]);
                        remarks += I18NUtil.transformRemarks(rem[0], rem[1]);
                        if (i != reasons.length-1){
                            remarks += ", ";
                        }
                    }
                    columnProperties.put("VALUE", remarks);
                } else {
                    columnProperties.put("VALUE", "--");
                }
            }
        } catch (Exception ex) {
            // this.columnAlias is the inherited field, not the local alias read from the context
            // above.
            logger.log(Level.SEVERE, className+" : "+sourceMethod+" :: Exception while using transformer for the column name: "+this.columnAlias, ex);
            columnProperties.put("VALUE",  "--");
        }
    }

    /**
     * Returns the first non-null associated value among the given aliases, in order, or null when
     * every alias yields null or none is passed.
     */
    private Object getTableContextValue(TransformerContext tableContext, String... columnAlias){
        Object data = null;
        for(String alias : columnAlias)
        {
            data = tableContext.getAssociatedPropertyValue(alias);
            if(data != null)
            {
                break;
            }
        }
        return data;
    }
}
