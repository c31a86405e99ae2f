/*
 * Formats cells of the patch affected-systems grids and decides which columns are shown.
 * renderCell lets the parent class render first, then overwrites the VALUE entry of the rendered
 * attributes map for a few columns. The computer-name column becomes an ember resource-action
 * payload or an escaped link, time columns become formatted times, the deployment-status column
 * becomes a message and the OS language column becomes translated text. The isExport request
 * parameter switches between screen and export formatting throughout. checkIfColumnRendererable
 * hides columns by request parameters, view name and MSP mode, and asks the parent only when none
 * of its own rules hides the column.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.dc.vulnerability.core.factory.SMPAPIFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AffectedSystemsTransformer extends NewViewRolecheckerTransformer {

    private static final Logger logger = Logger.getLogger(AffectedSystemsTransformer.class.getName());
    /**
     * Gives access to the vulnerability API that builds computer-name links; each transformer
     * instance creates its own.
     */
    private final SMPAPIFactoryProvider smpapiFactoryProvider = new SMPAPIFactoryProvider();

    @Override
    public void renderHeader(TransformerContext tableContext) {
        logger.log(Level.FINE, "Entered into AffectedSystemsTransformer.renderHeader()"); // No I18N
        super.renderHeader(tableContext);
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String isExport = request.getParameter("isExport");
        HashMap properties = tableContext.getRenderedAttributes();
        String displyColumn = tableContext.getDisplayName();
        logger.log(Level.FINE, "Finished Executing AffectedSystemsTransformer.renderHeader()"); // No I18N
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        logger.log(Level.FINE, "Entered into AffectedSystemsTransformer.renderCell()"); // No I18N
        try {
            // The parent renders first, so the attributes map read below already holds its values;
            // each branch then replaces only VALUE.
            super.renderCell(tableContext);
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            Boolean isVMPComponentEnabled = TransformerUtils.isVulnerabilityEnabled(request);
            Boolean isPMP = TransformerUtils.isPMP(request);
            String columnalais = tableContext.getPropertyName();
            Object data = tableContext.getPropertyValue();

            HashMap columnProperties = tableContext.getRenderedAttributes();
            String displyColumn = tableContext.getDisplayName();
            String viewName = tableContext.getViewContext().getUniqueId();
            // This is read before any branch, so a row whose ManagedComputer.RESOURCE_ID is null
            // throws here, and the catch shows -- even for columns that never use the id.
            String resourceId = tableContext.getAssociatedPropertyValue("ManagedComputer.RESOURCE_ID").toString();
            String isExport = request.getParameter("isExport");
            // Link rendering applies only on screen; any non-null isExport leaves the parent's
            // value in place.
            if (I18N.getMsg("dc.common.COMP_NAME").equals(displyColumn) && (isExport == null)) {
                String url = "";
                String rename = (String) data;
                // These three views are ember grids, so they get a PAYLOAD object instead of HTML;
                // its params tell the target page that it was opened from vulnerable systems and
                // which tree element to select.
                if (viewName.equalsIgnoreCase("RebootPendingSystemsView") || viewName.equalsIgnoreCase("AffectedSystemsViewEmber")
                        || viewName.equalsIgnoreCase("FailedSystemsViewEmber") ) {
                    String selectedTreeElem = isPMP ? "scanNetwork" : "systemVulnerability";
                    Long resourceID = (Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
                    Object obj = tableContext.getPropertyValue();

                    // Render resource action payload expected to render resource actions on ember grids
                    JSONObject payload = new JSONObject();
                    // VALUE is set before the helper call, which receives columnProperties.
                    columnProperties.put("VALUE", rename);
                    SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, obj, String.valueOf(resourceID), payload);
                    JSONObject params = new JSONObject();
                    params.put("fromVulSystems", "true");
                    params.put("selectedTreeElem", selectedTreeElem);
                    params.put("resourceId", String.valueOf(resourceID));

                    payload.put("resourceAction", true);
                    payload.put("params", params);
                    payload.put("css", "anchor-text");
                    columnProperties.put("PAYLOAD", payload);
                } else if (isVMPComponentEnabled) {
                    // Other views get a link only when the vulnerability component is enabled;
                    // otherwise VALUE stays as the parent rendered it.
                    url = smpapiFactoryProvider.getVulnerabilityAPI().formResourceURLFromCountsForEmber(tableContext, columnProperties, Long.parseLong(resourceId), null);
                    url = url + "&backRoute=reports.predefined";
                    // The computer name is escaped before it goes into the anchor, so markup in a
                    // name shows as text; the URL is inserted as the API returned it plus the
                    // backRoute suffix.
                    rename = "<a ignoreQuickLoad=\"true\" href=\"" + url + "\">" + escapeHtml(rename) + "</a>";
                    columnProperties.put("VALUE", rename);
                }
            } else if ("AgentContact.LAST_CONTACT_TIME".equals(columnalais) || "AgentContact.LAST_DS_CONTACT_TIME".equals(columnalais) || "InstallPatchStatus.INSTALLED_TIME".equals(columnalais)) {
                // Time columns may arrive as a Timestamp or as a Long in the same unit as
                // Timestamp.getTime(). isExport=true (any case) uses Utils.getTime, and every
                // other case uses Utils.getEventTime.
                if (data instanceof Timestamp) {
                    if (isExport != null && isExport.equalsIgnoreCase("true")) {
                        columnProperties.put("VALUE", Utils.getTime(Long.valueOf(((Timestamp) data).getTime())));
                    } else {
                        columnProperties.put("VALUE", Utils.getEventTime((Timestamp) data));
                    }
                } else if (data != null && ((Long) data != 0l)) {
                    String time = "--";
                    if (isExport != null && isExport.equalsIgnoreCase("true")) {
                        time = Utils.getTime((Long) data);
                    } else {
                        time = Utils.getEventTime((Long) data);
                    }
                    logger.log(Level.FINE, "propsValue: " + data);
                    logger.log(Level.FINE, "time value : " + time);
                    columnProperties.put("VALUE", time);
                } else {
                    columnProperties.put("VALUE", "---");
                }
            } else if (I18N.getMsg("dc.common.DEPLOY_STATUS").equals(displyColumn)) {
                if (data != null) {
                    // The status arrives as an Integer; only 207 and 206 get a message, and any
                    // other code shows --.
                    int depStatusId = (Integer) data;
                    String value = "--";

                    if (depStatusId == 207) {
                        value = I18N.getMsg("dc.rep.vulTransformer.reboot_required");
                    } else if (depStatusId == 206) {
                        value = I18N.getMsg("dc.rep.vulTransformer.dep_failed");
                    }
                    columnProperties.put("VALUE", value);
                } else {
                    columnProperties.put("VALUE", "--");
                }
            }else if ("OSLanguage.I18N".equalsIgnoreCase(columnalais)) {
                // The cell value is used as a message key and replaced by the text I18N.getMsg
                // returns for it.
                columnProperties.put("VALUE", I18N.getMsg((String) data));
            }
        } catch (Exception ex) {
            // Any failure above, such as a cast error or a missing associated value, leaves the
            // cell showing --.
            logger.log(Level.WARNING, "Exception occured while rendering cell value for AffectedSystemsTransformer view "); // No I18N
            ex.printStackTrace();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }

    /**
     * Escapes the five HTML-significant characters, so the text fits in element content or a
     * quoted attribute. Example: a<b & "c" gives a&lt;b &amp; &quot;c&quot;. Null becomes the text
     * "null".
     */
    private static String escapeHtml(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns false to hide a column. A rule in the first chain that does not hide the column
     * falls through to the second chain, and only that chain's last branch consults the parent.
     */
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {

        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String displyColumn = tableContext.getDisplayName();
        String isExport = request.getParameter("isExport");
        String viewName= viewCtx.getUniqueId();
        String columnAlais = tableContext.getPropertyName();

        // The checkbox column is dropped from every export.
        if ((isExport != null) && displyColumn.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN"))) {
            return false;
        } else if (I18N.getMsg("dc.common.INSTALLATION_TIME").equals(displyColumn)) {
            String status = request.getParameter("status");
            // Installation time shows only when a status other than Missing is given; for example,
            // status=Installed keeps it.
            if (status == null || status.equalsIgnoreCase("Missing")) {
                return false;
            }
        } else if (I18N.getMsg("dc.common.CHECKBOX_COLUMN").equals(displyColumn) && (isExport == null) && !"RebootPendingSystemsView".equals(viewName)) {
            String isUninstallSupport = request.getParameter("isUninstallSupport");
            String taskId = request.getParameter("taskId");
            String status = request.getParameter("status");
            // With a real task id (the text "null" counts as none), Missing lists hide the
            // checkbox. Without a task id, other lists hide it only when isUninstallSupport is
            // exactly "false".
            if (taskId != null && !taskId.equalsIgnoreCase("null") && "Missing".equalsIgnoreCase(status)) {
                return false;
            } else if (taskId == null && !"Missing".equalsIgnoreCase(status) && (isUninstallSupport != null && isUninstallSupport.equals("false"))) {
                return false;
            }
        }
        String selectedTab = request.getParameter("selectedTab");
        // On these three views the checkbox shows only on the PatchMgmt and PatchMgmt_Computer
        // tabs.
        if (("RebootPendingSystemsView".equals(viewName) || "FailedSystemsViewEmber".equals(viewName) || ("AffectedSystemsViewEmber".equals(viewName))) && !"PatchMgmt".equals(selectedTab) && !"PatchMgmt_Computer".equals(selectedTab) && I18N.getMsg("dc.common.CHECKBOX_COLUMN").equals(displyColumn)) {
            return false;
        } else if (("CustomerInfo.CUSTOMER_NAME".equals(columnAlais)) && !CustomerInfoUtil.getInstance().isMSP()) {
            return false;
        } else if(("RebootPendingSystemsView".equals(viewName) || "SSRebootPendingSystemsView".equals(viewName)) && ("CustomerInfo.CUSTOMER_NAME".equals(columnAlais)) && !"Reports".equals(selectedTab)){
            return false;
        } else {
            return super.checkIfColumnRendererable(tableContext);
        }
    }

}
