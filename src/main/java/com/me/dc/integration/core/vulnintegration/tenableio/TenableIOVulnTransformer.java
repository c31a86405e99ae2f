/*
 * Adjusts rendered cells of vulnerability tables after the parent renderer. Patch availability
 * gets a JSON payload and is forced to 0 in three detailed views when there are no applicable
 * patches. Severity words, exploit availability and publication dates become localized labels or
 * formatted dates. Availability and severity labels apply only to exports, while exploit and date
 * columns change on screen too. The checkbox column shows only outside exports, for patch write
 * users, in three named list views. Labels come from TenableIOSystemTransformer.transformI18N.
 */
package com.me.dc.integration.core.vulnintegration.tenableio;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.webclient.common.transformer.RolecheckerTransformer;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TenableIOVulnTransformer extends RolecheckerTransformer {

    private final String sourceClass = TenableIOVulnTransformer.class.getName();
    private static final Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

    public TenableIOVulnTransformer() {
        super();
    }

    @Override
    public void renderHeader(final TransformerContext tableContext) {
        super.renderHeader(tableContext);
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
            if (alias.equalsIgnoreCase("checkbox")) {
                // Here an export or a user without patch write access always loses the checkbox,
                // whatever the view.
                if (isExport || (!patchWrite)) {
                    return false;
                }
                // View names are compared ignoring case, and a checkbox column in any other view
                // falls through to the parent check.
                if (viewName.equalsIgnoreCase("TenableIOVulnListView") || viewName.equalsIgnoreCase("CrowdStrikeVulnListView") || viewName.equalsIgnoreCase("InsightVMVulnListView")) {
                    return true;
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while checking if the column is renderable for viewName: " + viewName + " and display column: " + displayColumn, ex);
        }

        return super.checkIfColumnRendererable(tableContext);
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        final String sourceMethod = "renderCell";

        ViewContext viewCtx = tableContext.getViewContext();
        String viewName = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();
        String displayColumn = tableContext.getDisplayName();
        String isExportStr = request.getParameter("isExport");
        boolean isExport = (isExportStr != null && isExportStr.equalsIgnoreCase("true"));
        try {
            // The parent fills the attribute map first, and the branches below only overwrite its
            // entries.
            super.renderCell(tableContext);
            Object data = tableContext.getPropertyValue();
            HashMap columnProperties = tableContext.getRenderedAttributes();

            // The column is matched by its localized title. The payload carries the parent's VALUE
            // as a string. When VALUE is "1" in a detailed view but the patch count is "0", VALUE,
            // the payload and data are all set to 0 together, so the screen and the export agree.
            if ((I18N.getMsg("dc.common.patchAvailability", new Object[0])).equals(displayColumn)) {
                JSONObject payload = new JSONObject();
                // Assumes the parent already set VALUE. A missing one throws here, and the catch
                // shows "--".
                payload.put("VALUE", columnProperties.get("VALUE").toString());
                if (columnProperties.get("VALUE").toString().equals("1") && (viewName.equalsIgnoreCase("TPThreatsDetailedView") || viewName.equalsIgnoreCase("TPThreatsCSDetailedView") || viewName.equalsIgnoreCase("TPThreatsIVMDetailedView"))) {
                    if (tableContext.getAssociatedPropertyValue("ApplicablePatches.COUNT").toString().equals("0")) {
                        columnProperties.put("VALUE", "0");
                        payload.put("VALUE", "0");
                        data = 0;
                    }
                }

                // An ApplicablePatches.COUNT of 0 means no patch is available, so the value is shown as not available
                columnProperties.put("PAYLOAD", payload);

                // Exports replace the numeric code with a label: 1 gives the available text and 0
                // the not-available text. data is cast to Integer, so a value of another type ends
                // in the catch with "--".
                if (isExport && data != null) {
                    if (((Integer) data).intValue() == 1) {
                        columnProperties.put("VALUE", TenableIOSystemTransformer.transformI18N("dc.common.AVAILABLE"));
                    }
                    if (((Integer) data).intValue() == 0) {
                        columnProperties.put("VALUE", TenableIOSystemTransformer.transformI18N("dc.common.NOT_AVAILABLE"));
                    }
                }
            }

            // Severity words map to labels only in exports. Matching is case-sensitive, so "High"
            // or an unlisted word keeps the parent's value.
            if ((I18N.getMsg("dc.common.SEVERITY", new Object[0])).equals(displayColumn) && isExport && data != null) {
                switch ((String) data) {
                    case "high" ->
                        columnProperties.put("VALUE", TenableIOSystemTransformer.transformI18N("dc.common.HIGH"));
                    case "critical" ->
                        columnProperties.put("VALUE", TenableIOSystemTransformer.transformI18N("dc.common.CRITICAL"));
                    case "medium" ->
                        columnProperties.put("VALUE", TenableIOSystemTransformer.transformI18N("dc.common.MEDIUM"));
                    case "low" ->
                        columnProperties.put("VALUE", TenableIOSystemTransformer.transformI18N("dc.common.LOW"));
                    case "moderate" ->
                        columnProperties.put("VALUE", TenableIOSystemTransformer.transformI18N("dc.common.MODERATE"));
                    case "severe" ->
                        columnProperties.put("VALUE", TenableIOSystemTransformer.transformI18N("dc.common.SEVERE"));
                    default -> {
                    }
                }
            }

            // Replaces the exact strings "Available" and "Not Available" with localized labels on
            // screen and in exports; any other text stays as rendered.
            if ((I18N.getMsg("pmp.tpthreats.exploit_available", new Object[0])).equals(displayColumn) && data != null) {
                if (data.equals("Available")) {
                    columnProperties.put("VALUE", TenableIOSystemTransformer.transformI18N("dc.common.AVAILABLE"));
                }

                if (data.equals("Not Available")) {
                    columnProperties.put("VALUE", TenableIOSystemTransformer.transformI18N("dc.common.NOT_AVAILABLE"));
                }
            }

            if ((I18N.getMsg("pmp.tpthreats.publication_date", new Object[0])).equals(displayColumn) && data != null) {
                // The cast to long needs data to be a boxed Long, and the value is then formatted
                // by Utils.getDate with the view context.
                columnProperties.put("VALUE", Utils.getDate((long) data, viewCtx));
            }

        } catch (Exception ex) {
            // Any rendering failure is logged with the view name, and the cell shows "--" instead
            // of propagating the exception.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while rendering cell value for vulnerability view: " + viewName, ex);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }
}
