/*
 * Adjusts rendered cells of the vulnerability and patch-scan tables after the parent renderer has
 * filled each cell's attribute map. Remark codes become localized messages. Scan remarks are
 * merged with their arguments and, outside exports, styled red for one scan status.
 * checkIfColumnRendererable decides whether the checkbox column shows from the export flag, patch
 * write access and view name, and otherwise falls back to the parent check. The static
 * transformI18N helper turns a message key into localized text and is also called by the
 * vulnerability transformer.
 */
package com.me.dc.integration.core.vulnintegration.tenableio;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.webclient.common.transformer.RolecheckerTransformer;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TenableIOSystemTransformer extends RolecheckerTransformer {

    /**
     * Class name passed as the source class in error logs.
     */
    private final String sourceClass = TenableIOSystemTransformer.class.getName();
    private static final Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

    public TenableIOSystemTransformer() {
        super();
    }

    @Override
    public void renderHeader(final TransformerContext tableContext) {
        super.renderHeader(tableContext);
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        final String sourceMethod = "renderCell";
        ViewContext viewCtx = tableContext.getViewContext();
        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        String displayColumn = tableContext.getDisplayName();
        String columnAlias = tableContext.getPropertyName();
        String isExportStr = request.getParameter("isExport");
        // Export mode is on only when isExport equals "true" in any letter case; an absent or
        // other value means on-screen rendering.
        boolean isExport = (isExportStr != null && isExportStr.equalsIgnoreCase("true"));

        try {
            // The parent renders first so the attribute map already holds its values, and the
            // branches below only overwrite entries in it.
            super.renderCell(tableContext);
            Object data = tableContext.getPropertyValue();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String displayNameI18N = (String) tableContext.getColumnConfigRow().get("DISPLAYNAME");

            // Matches the column by its localized title, so the check follows the current message
            // for the remarks key. Codes "1", "2" and "3" become messages, and any other value
            // keeps what the parent rendered.
            if ((I18N.getMsg("pmp.tpthreats.remarks", new Object[0])).equals(displayColumn) && data != null) {
                if (data.equals("1")) {
                    columnProperties.put("VALUE", transformI18N("pmp.tpthreats.still_detected_vuln"));
                }

                if (data.equals("2")) {
                    columnProperties.put("VALUE", transformI18N("pmp.tpthreats.waiting_for_scan_result"));
                }

                if (data.equals("3")) {
                    columnProperties.put("VALUE", transformI18N("pmp.tpthreats.yet_to_install_patch"));
                }
                // Runs after the code mapping, so a zero applicable-patch count overrides any
                // message with "--". equals(0) compares against a boxed Integer, so only an
                // Integer zero matches.
                if (tableContext.getAssociatedPropertyValue("ApplicablePatches.COUNT").equals(0)) {
                    columnProperties.put("VALUE", "--");
                }
            }

            // Unlike the remarks branch, this matches the raw display name key from the column
            // config together with the column alias. Both VALUE and ACTUAL_VALUE get the merged
            // remarks text.
            if ("dc.patch.xml.Scan_Remarks".equals(displayNameI18N) && data != null && columnAlias.equalsIgnoreCase("PatchClientScanStatus.REMARKS")) {
                String args = (String) tableContext.getAssociatedPropertyValue("PatchClientScanStatus.REMARKS_ARGS");
                String remarks = (String) I18NUtil.transformRemarks((String) data, args);
                columnProperties.put("VALUE", remarks);
                columnProperties.put("ACTUAL_VALUE", remarks);

                // Styling is skipped in exports, and only scan status id 226 gets the text--red
                // class.
                if (!isExport) {
                    Integer scanStatusId = (Integer) tableContext.getAssociatedPropertyValue("PatchClientScanStatus.SCAN_STATUS_ID");
                    if (scanStatusId != null && scanStatusId.intValue() == 226) {
                        columnProperties.put("CSS", "text--red");
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is logged with the view name and not rethrown, and the cell falls back
            // to "--".
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while rendering cell value for vulnerability view: " + viewName, ex);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        final String sourceMethod = "checkIfColumnRendererable";
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        String displayColumn = tableContext.getDisplayName();
        String alias = tableContext.getPropertyName();
        String isExportStr = request.getParameter("isExport");
        boolean isExport = (isExportStr != null && isExportStr.equalsIgnoreCase("true"));
        boolean patchWrite = TransformerUtils.isPatchMgmtWriteUser(request);
        try {
            // For a non-export render of the two named list views the checkbox shows even without
            // patch write access. Otherwise an export or a user without write access hides it.
            // Other columns and other views go to the parent check.
            if (alias.equalsIgnoreCase("checkbox")) {
                if (!isExport && (viewCtx.getUniqueId().equals("TenableIOVulnListView") || viewCtx.getUniqueId().equals("InsightVMVulnListView"))) {
                    return true;
                }
                if (isExport || (!patchWrite)) {
                    return false;
                }
                if (viewName.equalsIgnoreCase("TenableIOVulnListView") || viewName.equalsIgnoreCase("InsightVMVulnListView")) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // After a logged error the decision falls through to the parent check.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while checking if the column is renderable for viewName: " + viewName + " and display column: " + displayColumn, ex);
        }
        return super.checkIfColumnRendererable(tableContext);
    }

    /**
     * null gives "--" without a lookup, and a non-String key throws ClassCastException. For
     * example, transformI18N("dc.common.HIGH") returns the message for that key.
     */
    public static String transformI18N(final Object data) throws Exception {
        String label = "--";
        if (data != null) {
            final String key = (String) data;
            label = I18N.getMsg(key, new Object[0]);
        }
        return label;
    }
}
