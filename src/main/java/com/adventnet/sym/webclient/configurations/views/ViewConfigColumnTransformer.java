/*
 * Adjusts how header and cell values are rendered in configuration listing tables, on top of what
 * the parent transformer renders. renderHeader and renderCell each call the parent first and then
 * overwrite keys in the context's rendered-attributes map: VALUE, TRIMMED_VALUE or TOOLTIP_VALUE
 * for text, and PAYLOAD for JSON. renderCell picks its branch from the column alias. Most columns
 * first work out the selected tab from request parameters and the user's write roles, and use them
 * to decide what the user may do. The two remarks columns expand message arguments and attach
 * log-view data. When the request carries an isExport parameter, most links and payloads are
 * skipped, so exported cells keep plain text.
 */
package com.adventnet.sym.webclient.configurations.views;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ScriptLogUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.reports.action.ReportColumnTransformer;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * Both render hooks run the parent renderer first, so the attributes map already holds the
 * parent's output before any key here is replaced or removed.
 */
public class ViewConfigColumnTransformer extends ConfigurationViewTransformer {
    /**
     * Used for the trace of the history-remarks column and for the warning logged when any cell
     * fails to render.
     */
    private Logger logger = Logger.getLogger(ViewConfigColumnTransformer.class.getName());

    /**
     * Blanks header text for two columns: the Collection.COLLECTION_ID header only during export,
     * and the CfgDataToCollection.COLLECTION_ID header on every request.
     */
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
        HashMap headerProperties = tableContext.getRenderedAttributes();
        String colName = tableContext.getPropertyName();
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        // A present isExport parameter counts as an export request whatever its value, even an
        // empty one, both here and throughout renderCell.
        String isExport = request.getParameter("isExport");
        if (colName.equals("Collection.COLLECTION_ID")) {
            if (isExport != null) {
                // Outside export this header keeps whatever text the parent rendered.
                headerProperties.put("VALUE", "");
            }
        } else if (colName.equals("CfgDataToCollection.COLLECTION_ID")) {
            // The empty string is set whether or not this is an export, so this column never shows
            // the parent's header text.
            String checkAll = "";
            headerProperties.put("VALUE", checkAll);
        }
    }

    /**
     * All output goes into the shared attributes map. Any exception in any branch, including a
     * ClassCastException or a NullPointerException from an associated value that is missing, is
     * caught at the end and logged. The cell then keeps whatever the parent and the earlier steps
     * had already put.
     */
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            // Drop values left by the parent renderer
            if (columnProperties.containsKey("ACTUAL_VALUE")) {
                columnProperties.remove("ACTUAL_VALUE");
            }
            if (columnProperties.containsKey("TRIMMED_VALUE")) {
                columnProperties.remove("TRIMMED_VALUE");
            }
            Object data = tableContext.getPropertyValue(); // The value in the table row
            String columnalais = tableContext.getPropertyName();
            String viewName = tableContext.getViewContext().getUniqueId();
            int rowID = tableContext.getRowIndex() + 1; // The number of the row
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            String isExport = request.getParameter("isExport");
            // Every alias except the two remarks columns goes through this branch, which works out
            // the tab and the roles before testing the alias. The remarks aliases are skipped here
            // without regard to case, but the branches below match them with exact case.
            if (!"c2r.remarks".equalsIgnoreCase(columnalais) && !"AppliedConfigHistory.REMARKS".equalsIgnoreCase(columnalais)) {
                // Precedence of the tab: SW_TAB=true wins, then PATCH_TAB and VUL_TAB both true,
                // then PATCH_TAB alone, then VUL_TAB or the misconfiguration view, and otherwise
                // Configurations. For example, SW_TAB=true with PATCH_TAB=true gives SWDeploy.
                String selectedTab = "Configurations";
                String swTab = request.getParameter("SW_TAB");
                String patchTab = request.getParameter("PATCH_TAB");
                String vulTab = request.getParameter("VUL_TAB");
                if (swTab != null && swTab.equalsIgnoreCase("true")) {
                    selectedTab = "SWDeploy";
                } else if (patchTab != null && patchTab.equalsIgnoreCase("true") && (vulTab != null && vulTab.equalsIgnoreCase("true"))) {
                    selectedTab = "PatchAndVulnerabilityMgmt";
                } else if (patchTab != null && patchTab.equalsIgnoreCase("true")) {
                    selectedTab = "PatchMgmt";
                } else if ((vulTab != null && vulTab.equalsIgnoreCase("true")) || (viewName.equalsIgnoreCase("MisconfigDeploymentView"))) {
                    selectedTab = "VulnerabilityMgmt";
                }
                // Turning null into empty strings lets the later equalsIgnoreCase calls on swTab
                // and patchTab run without a null check. reportModule is passed on to the status
                // helper the same way.
                if (swTab == null) {
                    swTab = "";
                }
                if (patchTab == null) {
                    patchTab = "";
                }
                String reportModule = request.getParameter("reportModule");
                if (reportModule == null) {
                    reportModule = "";
                }
                // The roles are matched as exact strings. The five write flags drive the checkbox
                // and action-column decisions, and the action column also builds a role name from
                // selectedTab.
                List roles = DCApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
                boolean patchWrite = roles.contains("PatchMgmt_Write");
                boolean sdWrite = roles.contains("SWDeploy_Write");
                boolean configWrite = roles.contains("Configurations_Write");
                boolean configFeatureWrite = roles.contains("ConfigFeaturesCommon_Write");
                boolean vulnerabilityWrite = roles.contains("VulnerabilityMgmt_Write");
                // The checkbox cell carries its state only in PAYLOAD.isDisabled. Its text VALUE
                // is emptied.
                if (columnalais.equals("checkbox")) {
                    JSONObject val = new JSONObject();
                    // true means disabled. It stays true during export and for users with none of
                    // the five write roles.
                    Boolean status = true;
                    if ((isExport == null) && (configWrite || configFeatureWrite || patchWrite || sdWrite || vulnerabilityWrite)) {
                        long collection_id = ((Long) tableContext.getAssociatedPropertyValue("Collection.COLLECTION_ID")).longValue();
                        Boolean isAdmin = roles.contains("All_Managed_Computer");
                        Long user_ID = (Long) tableContext.getAssociatedPropertyValue("AaaUser.USER_ID");
                        ArrayList adminUserList = (ArrayList) request.getAttribute("adminUserList");
                        ArrayList excludeROCGUserID = (ArrayList) request.getAttribute("excludeROCGUserID");
                        ArrayList excludecollID = (ArrayList) request.getAttribute("excludecollID");
                        // A holder of All_Managed_Computer passes this test directly. Anyone else
                        // passes only when all three request-attribute lists are present and none
                        // of them holds the row's user ID (first two lists) or its collection ID
                        // (third list). A missing list keeps the box disabled.
                        if (isAdmin || (adminUserList != null && !adminUserList.contains(user_ID)
                                && excludeROCGUserID != null && !excludeROCGUserID.contains(user_ID)
                                && excludecollID != null && !excludecollID.contains(collection_id))) {
                            status = false;
                        }
                        // The second pass disables the box again when the selected tab's own write
                        // role is missing, even though another write role let the row through the
                        // first pass. Example: on the PatchMgmt tab, a user holding only
                        // Configurations_Write gets true.
                        if (!status) {
                            if (selectedTab.equalsIgnoreCase("Configurations") && !configWrite && !configFeatureWrite) {
                                status = true;
                            } else if (selectedTab.equalsIgnoreCase("PatchMgmt") && !patchWrite) {
                                status = true;
                            } else if (selectedTab.equalsIgnoreCase("SWDeploy") && !sdWrite) {
                                status = true;
                            } else if (selectedTab.equalsIgnoreCase("VulnerabilityMgmt") && !vulnerabilityWrite) {
                                status = true;
                            } else if (selectedTab.equalsIgnoreCase("PatchAndVulnerabilityMgmt")) {
                                int configID = ((Integer) tableContext.getAssociatedPropertyValue("Configuration.CONFIG_ID")).intValue();
                                if ((CollectionUtil.PATCH_CONFIGS.contains(configID)) && !patchWrite) {
                                    status = true;
                                } else if ((CollectionUtil.MC_CONFIGS.contains(configID)) && !vulnerabilityWrite) {
                                    status = true;
                                }
                            }
                        }
                    }
                    columnProperties.put("VALUE", "");
                    val.put("isDisabled", status);
                    columnProperties.put("PAYLOAD", val);
                } else if (columnalais.equals("Collection.COLLECTION_NAME")) {
                    // There are three renderings of the name: a url/displayName payload for the
                    // Ember home-tab view, a deploymentName/redirectLink payload for the CG usage
                    // view, and an HTML anchor for every other view. Export writes none of them
                    // and leaves the parent's text.
                    if ("EmberHometabConfigurationsView".equals(tableContext.getViewContext().getUniqueId())) {
                        handleCollectionNameForEmber(columnProperties, isExport, tableContext, data);
                    } else if ("CGUsageInConfigView".equals(viewName)) {
                        if (isExport == null) {
                            Long collectionID = (Long) tableContext.getAssociatedPropertyValue("Collection.COLLECTION_ID");
                            String url = "";
                            if (data != null) {
                                int collectionStatus = ((Integer) tableContext.getAssociatedPropertyValue("Collection.COLLECTION_STATE")).intValue();
                                // Link choice: SW only goes to the software deployment page, and
                                // patch only goes to the manual patch deployment page sorted by
                                // modified time. When both are true the URL stays empty. With
                                // neither flag set, collection state 0 links to the configuration
                                // page and state 3 to the trash page. Any other state leaves the
                                // URL empty, but the payload is still emitted.
                                if (swTab.equalsIgnoreCase("true") || patchTab.equalsIgnoreCase("true")) {
                                    if (swTab.equalsIgnoreCase("true") && !patchTab.equalsIgnoreCase("true")) {
                                        url = "webclient#/uems/software-deployment/view-configuration/" + collectionID;
                                    } else if (!swTab.equalsIgnoreCase("true") && (patchTab.equalsIgnoreCase("true"))) {
                                        url = "webclient#/uems/patch-mgmt/deployment/manual-deployment/" + collectionID + "?isAscending=false&sortColumn=Collection.MODIFIED_TIME" + "&tab=patch";
                                    }
                                } else {
                                    if (collectionStatus == 0) {
                                        url = "webclient#/uems/configuration/" + collectionID;
                                    } else if (collectionStatus == 3) {
                                        url = "webclient#/uems/configuration/trash/" + collectionID;
                                    }
                                }
                                JSONObject payLoad = new JSONObject();
                                payLoad.put("deploymentName", data);
                                payLoad.put("redirectLink", url);
                                columnProperties.put("PAYLOAD", payLoad);
                            }
                        }
                    } else {
                        String dtlLinkStr = "";
                        if (isExport == null) {
                            Long collectionID = (Long) tableContext.getAssociatedPropertyValue("Collection.COLLECTION_ID");
                            Long user_ID = (Long) tableContext.getAssociatedPropertyValue("AaaUser.USER_ID");
                            if (data != null) {
                                String originalData = (String) data;
                                // When the global trim setting is on and the name is longer than
                                // 25 characters, the first 24 characters are kept and "..." is
                                // added. For example, a 30-character name becomes 27 characters.
                                boolean globalSettings = CollectionUtil.globalSettingsTrimColumnStatus();
                                if (data.toString().length() > 25 && globalSettings) {
                                    data = data.toString().substring(0, 24) + "...";
                                }
                                String url = "webclient#/uems/configuration/" + collectionID;
                                // Only the display text is HTML-encoded. The href is built from
                                // the numeric collection ID alone.
                                dtlLinkStr += "<a href=\"" + url + "\">" + IAMEncoder.encodeHTML((String) data) + "</a>";
                                // This test runs on the possibly shortened text. A trimmed name is
                                // 27 characters, still over 25, so the link goes to TRIMMED_VALUE
                                // and VALUE keeps the parent's text. Otherwise the link goes to
                                // VALUE and TRIMMED_VALUE is cleared.
                                if (data.toString().length() > 25 && globalSettings) {
                                    columnProperties.put("TRIMMED_VALUE", dtlLinkStr);
                                } else {
                                    columnProperties.put("TRIMMED_VALUE", "");
                                    columnProperties.put("VALUE", dtlLinkStr);
                                }
                            }
                        }
                    }
                } else if (columnalais.equals("ConfigData.CONFIG_TYPE")) {
                    if (data != null) {
                        String type = "";
                        // Type 1 maps to the computer label, and any other number maps to the user
                        // label.
                        int configType = ((Integer) data).intValue();
                        if (configType == 1) {
                            type = I18N.getMsg("dc.common.COMPUTER", new Object[0]);
                        } else {
                            type = I18N.getMsg("dc.common.USER", new Object[0]);
                        }
                        columnProperties.put("VALUE", type);
                    }
                } else if (columnalais.equals("CONFIG_TYPE")) {
                    // Same mapping as the qualified column, but applied only during export.
                    // Outside export the bare CONFIG_TYPE cell keeps the parent's rendering.
                    if (data != null && isExport != null) {
                        String type = "";
                        int configType = ((Integer) data).intValue();
                        if (configType == 1) {
                            type = I18N.getMsg("dc.common.COMPUTER", new Object[0]);
                        } else {
                            type = I18N.getMsg("dc.common.USER", new Object[0]);
                        }
                        columnProperties.put("VALUE", type);
                    }
                } else if (columnalais.equals("ConfigurationParams.LABEL") && viewName.equalsIgnoreCase("IntegConfigView")) {
                    boolean isSingleConfig = ((Boolean) tableContext.getAssociatedPropertyValue("Collection.IS_SINGLE_CONFIG")).booleanValue();
                    String collection = I18N.getMsg("dc.menu.collection", new Object[0]);
                    data = I18N.getMsg((data.toString()), new Object[0]);
                    if (viewName.equalsIgnoreCase("IntegConfigView")) {
                        columnProperties.put("VALUE", "");
                    } else if (data != null) {
                        String type = "";
                        if (!isSingleConfig) {
                            type = collection;
                        } else {
                            type = (String) data;
                        }
                        columnProperties.put("VALUE", type);
                    }
                } else if (columnalais.equals("LABEL") && ((isExport != null) || "CGUsageInConfigView".equals(viewName))) {
                    boolean isSingleConfig = ((Boolean) tableContext.getAssociatedPropertyValue("Collection.IS_SINGLE_CONFIG")).booleanValue();
                    String collection = I18N.getMsg("dc.menu.collection", new Object[0]);
                    data = I18N.getMsg((data.toString()), new Object[0]);
                    if (data != null) {
                        String type = "";
                        if (!isSingleConfig) {
                            type = collection;
                        } else {
                            type = (String) data;
                        }
                        columnProperties.put("VALUE", type);
                    }
                } else if (columnalais.equals("StatusLabel") && viewName.equalsIgnoreCase("EmberHometabConfigurationsView")) {
                    // Outside export, the link and image payload is built by
                    // handleStatusLabelForEmber. An export gets only the translated display name.
                    // The user ID here comes from DCUsersCollectionMapping, not AaaUser.
                    if (isExport == null) {
                        String statusImage = (String) tableContext.getAssociatedPropertyValue("StatusImage");
                        int statusID = ((Integer) tableContext.getAssociatedPropertyValue("ConfigStatusDefn.STATUS_ID")).intValue();
                        Long collectionID = (Long) tableContext.getAssociatedPropertyValue("Collection.COLLECTION_ID");
                        Long user_ID = (Long) tableContext.getAssociatedPropertyValue("DCUsersCollectionMapping.DC_USER_ID");
                        handleStatusLabelForEmber(columnProperties, tableContext, data, patchTab, reportModule, statusImage, collectionID, user_ID, rowID, statusID);
                    } else {
                        JSONObject payload = new JSONObject();
                        payload.put("displayName", I18N.getMsg((String) data, new Object[0]));
                        columnProperties.put("PAYLOAD", payload);
                    }
                } else if (columnalais.equals("StatusLabel")) {
                    // Views other than the Ember home view show just the translated status key as
                    // text.
                    String statusStr = I18N.getMsg(data.toString(), new Object[0]);
                    columnProperties.put("VALUE", statusStr);
                } else if (columnalais.equals("Collection.COLLECTION_ID")) {
                    // The action column produces a payload with allowAction and, when access is
                    // granted, cloneWithoutTargetOnly. Export leaves the parent's rendering
                    // untouched.
                    String actionStr = "";
                    if (isExport == null) {
                        HttpServletRequest servletRequest = request;
                        Long user_ID = (Long) tableContext.getAssociatedPropertyValue("AaaUser.USER_ID");
                        Boolean isAdmin = roles.contains("All_Managed_Computer");
                        Long collectionID = (Long) tableContext.getAssociatedPropertyValue("Collection.COLLECTION_ID");
                        int statusID = ((Integer) tableContext.getAssociatedPropertyValue("ConfigStatusDefn.STATUS_ID")).intValue();
                        boolean isSingleConfig = ((Boolean) tableContext.getAssociatedPropertyValue("Collection.IS_SINGLE_CONFIG")).booleanValue();
                        int configID = ((Integer) tableContext.getAssociatedPropertyValue("CONFIG_ID")).intValue();
                        // The flags sort config IDs into groups by literal values. Any ID outside
                        // the first two groups counts as notPatchSDConfig, and ID 110 is checked
                        // on its own for the PMP case.
                        boolean sdConfig = configID == 124 || configID == 451 || configID == 803;
                        boolean patchConfig = configID == 151 || configID == 153 || configID == 401 || configID == 800;
                        boolean misConfig = configID == 1000 || configID == 3001;
                        boolean notPatchSDConfig = false;
                        if (!sdConfig && !patchConfig) {
                            notPatchSDConfig = true;
                        }
                        boolean isRegistryConfig = (configID == 110);
                        Boolean isPMP = TransformerUtils.isPMP(request);
                        JSONObject payload = new JSONObject();
                        Boolean allowAction = false;
                        Boolean cloneWithoutTargetOnly = false;
                        if (data != null) {
                            // Denial is checked first: any config whose module write role is
                            // missing is denied. A generic config is denied only when the user
                            // lacks both configuration write roles, the request is not PMP, and
                            // the config is not a misconfiguration one. ID 110 under PMP needs
                            // patch write.
                            if (((patchConfig && !patchWrite) || (sdConfig && !sdWrite) || (misConfig && !vulnerabilityWrite) || (notPatchSDConfig && (!configWrite && !configFeatureWrite && !isPMP && !misConfig)) || (isRegistryConfig && isPMP && !patchWrite))) {
                                allowAction = false;
                            } else if (roles.contains(selectedTab + "_Write") || roles.contains("ConfigFeaturesCommon_Write")) {
                                allowAction = true;
                                ArrayList adminUserList = (ArrayList) request.getAttribute("adminUserList");
                                ArrayList excludeROCGUserID = (ArrayList) request.getAttribute("excludeROCGUserID");
                                ArrayList excludecollID = (ArrayList) request.getAttribute("excludecollID");
                                // For non-admins this is the exact negation of the checkbox test.
                                // A missing list, or a match in any list, restricts the row to
                                // cloning without targets.
                                if (!isAdmin && (adminUserList == null || adminUserList.contains(user_ID)
                                        || excludeROCGUserID == null || excludeROCGUserID.contains(user_ID)
                                        || excludecollID == null || excludecollID.contains(collectionID))) {
                                    actionStr += ",8";
                                    cloneWithoutTargetOnly = true;
                                } else {
                                    cloneWithoutTargetOnly = false;
                                }
                                payload.put("cloneWithoutTargetOnly", cloneWithoutTargetOnly);
                            } else if (selectedTab.equalsIgnoreCase("PatchAndVulnerabilityMgmt")) {
                                // On the combined tab, access depends on the config group: a patch
                                // config needs patch write, and a misconfiguration config needs
                                // vulnerability write. Otherwise allowAction stays false and no
                                // cloneWithoutTargetOnly key is written.
                                if ((patchConfig && patchWrite || misConfig && vulnerabilityWrite)) {
                                    allowAction = true;
                                    ArrayList adminUserList = (ArrayList) request.getAttribute("adminUserList");
                                    ArrayList excludeROCGUserID = (ArrayList) request.getAttribute("excludeROCGUserID");
                                    ArrayList excludecollID = (ArrayList) request.getAttribute("excludecollID");
                                    if (!isAdmin && (adminUserList == null || adminUserList.contains(user_ID)
                                            || excludeROCGUserID == null || excludeROCGUserID.contains(user_ID)
                                            || excludecollID == null || excludecollID.contains(collectionID))) {
                                        actionStr += ",8";
                                        cloneWithoutTargetOnly = true;
                                    } else {
                                        cloneWithoutTargetOnly = false;
                                    }
                                    payload.put("cloneWithoutTargetOnly", cloneWithoutTargetOnly);
                                }
                            }
                            // allowAction is written only when the cell has a value. A null cell
                            // still gets a PAYLOAD, but an empty one.
                            payload.put("allowAction", allowAction);
                        }
                        columnProperties.put("PAYLOAD", payload);
                    }
                } else if (columnalais.equals("FilterComponentExpr.IS_EXCLUDE") && viewName.equalsIgnoreCase("CGUsageInConfigView")) {
                    // The flag is read from the associated row, and the English words are written
                    // without translation.
                    if (((Boolean) tableContext.getAssociatedPropertyValue("FilterComponentExpr.IS_EXCLUDE")).booleanValue()) {
                        columnProperties.put("VALUE", "Exclude");
                    } else {
                        columnProperties.put("VALUE", "Include");
                    }
                } else if (columnalais.equals("Collection.COLLECTION_STATE") && viewName.equalsIgnoreCase("CGUsageInConfigView")) {
                    int collectionStatus = ((Integer) tableContext.getAssociatedPropertyValue("Collection.COLLECTION_STATE")).intValue();
                    // Only states 0 and 3 are mapped. Any other state keeps the parent's value.
                    if (collectionStatus == 0) {
                        columnProperties.put("VALUE", "Active");
                    } else if (collectionStatus == 3) {
                        columnProperties.put("VALUE", "Trash");
                    }
                }
            } else if (columnalais.equals("c2r.remarks")) {
                // The remark key is expanded with its stored arguments into VALUE. What PAYLOAD
                // holds depends on which group the row's config ID falls in.
                String arguments = (String) tableContext.getAssociatedPropertyValue("c2r.remarks_args");
                Integer statusId = (Integer) tableContext.getAssociatedPropertyValue("csd.status_id");
                long resourceId = (Long) tableContext.getAssociatedPropertyValue("resource.resource_id");
                int statusIdInt = statusId;
                String value = data.toString();
                value = I18NUtil.transformRemarks(value,arguments);
                columnProperties.put("VALUE",value);
                String valueToTrim = value;
                long lastContactTime = -1;
                if (tableContext.getAssociatedPropertyValue("ac.last_contact_time") != null)
                {
                    lastContactTime = (Long)tableContext.getAssociatedPropertyValue("ac.last_contact_time");
                }
                long lastBootTime = -1;
                if (tableContext.getAssociatedPropertyValue("ac.last_bootup_time") != null)
                {
                    lastBootTime = (Long)tableContext.getAssociatedPropertyValue("ac.last_bootup_time");
                }
                JSONObject payload = new JSONObject();
                String appendLog = null;
                Integer config_id = (Integer) tableContext.getAssociatedPropertyValue("configdata.config_id");
                boolean sdConfig = config_id.intValue() == 124 || config_id.intValue() == 451 || config_id.intValue() == 803;
                boolean patchConfig = config_id.intValue() == 151 || config_id.intValue() == 153 || config_id.intValue() == 401 || config_id.intValue() == 800;
                Long collectionId = (Long) tableContext.getAssociatedPropertyValue("c2r.collection_id");
                HashMap map = new HashMap();
                // For this group of config IDs, a script log view is attached only for status 16,
                // 6 or 7. ScriptLogUtil returns the payload object to use from then on.
                if (config_id.intValue() == 121 || config_id.intValue() == 415 || config_id.intValue() == 815) {
                    if ((statusId != null && (statusId == 16 || statusId == 6 || statusId == 7))) {
                        payload = ScriptLogUtil.getViewLogHTML(collectionId, resourceId, payload);
                    }
                } else if (patchConfig || sdConfig) {
                    String filePath = (String) tableContext.getAssociatedPropertyValue("dl.DEPLOYMENT_LOG_PATH");
                    // A path of "--" counts as no log. A real path is validated against its
                    // checksum and times before the link data is built into the object stored
                    // under deploymentLogs.
                    if (filePath != null && !filePath.isEmpty() && !"--".equals(filePath)) {
                        String checkSum = (String) tableContext.getAssociatedPropertyValue("dl.CHECKSUM");
                        String checkSumType = (String) tableContext.getAssociatedPropertyValue("dl.CHECKSUM_TYPE");
                        Long receivedTime = (Long) tableContext.getAssociatedPropertyValue("dl.STATUS_VERSION");
                        Long appliedTime = (Long) tableContext.getAssociatedPropertyValue("Collection.MODIFIED_TIME");
                        filePath = ReportColumnTransformer.validateDeploymentLogFilePath(filePath, checkSum, checkSumType, appliedTime, receivedTime);
                        JSONObject object = new JSONObject();
                        ReportColumnTransformer.getViewLogHTML(collectionId, resourceId, filePath, object);
                        map.put("deploymentLogs", object);
                    }
                }
                // Patch and software-deployment rows publish the map, which may be empty. All
                // other rows publish the JSON payload, which is empty unless the script-log step
                // filled it.
                if (patchConfig || sdConfig) {
                    columnProperties.put("PAYLOAD", map);
                } else {
                    columnProperties.put("PAYLOAD", payload);
                }
            } else if (columnalais != null && columnalais.equals("AppliedConfigHistory.REMARKS")) {
                logger.log(Level.INFO, "remarks " + "AppliedConfigHistory.REMARKS" + ":");
                // The map is replaced by what setColumnValue returns. That map was taken from the
                // context's rendered attributes and filled with the expanded remark text.
                columnProperties = setColumnValue(tableContext, "AppliedConfigHistory.REMARKS_ARGS");
                String value = (String) columnProperties.get("VALUE");
                if (isExport == null) {
                    JSONObject payload = new JSONObject();
                    boolean isErr = false;
                    Integer status = (Integer) tableContext.getAssociatedPropertyValue("AppliedConfigHistory.STATUS");
                    String appendLog = null;
                    // As in the other remarks column, a script log view is attached only for
                    // status 16, 6 or 7 and the same three config IDs. Any other row gets an empty
                    // payload outside export.
                    if (status != null && (status == 16 || status == 6 || status == 7)) {
                        Integer config_id = (Integer) tableContext.getAssociatedPropertyValue("ConfigurationParams.CONFIG_ID");
                        if ((config_id.intValue() == 121 || config_id.intValue() == 415 || config_id.intValue() == 815)) {
                            Long collectionId = (Long) tableContext.getAssociatedPropertyValue("CfgDataToCollection.COLLECTION_ID");
                            Long resourceId = (Long) tableContext.getAssociatedPropertyValue("AppliedConfigHistory.RESOURCE_ID");
                            payload = ScriptLogUtil.getViewLogHTML(collectionId, resourceId, payload);
                        }
                    }
                    columnProperties.put("PAYLOAD", payload);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while rendering cell value ", ex);
        }
    }

    /**
     * Builds English tooltip text for a status. configType 1 selects computer wording and anything
     * else selects user wording. For download statuses 13 to 15, config IDs 151, 401 and 800
     * select patch wording, and any other ID selects service-pack wording. Unlisted status IDs
     * return statusName unchanged; for example, status 11 with type 2 gives the all-users
     * sentence.
     */
    private String getStatusDescription(int statusID, String statusName, int configType, int configID) {
        String statusDesc = statusName;
        if (statusID == 2) {
            if (configType == 1) {
                statusDesc = "Configuration will be applied during the next system startup";
            } else {
                statusDesc = "Configuration will be applied during next user logon";
            }
        } else if ((statusID == 3) || (statusID == 10)) {
            if (configType == 1) {
                statusDesc = "Configuration has been applied in one or more computers";
            } else {
                statusDesc = "Configuration has been applied for one or more users";
            }
        } else if ((statusID == 4) || (statusID == 11)) {
            if (configType == 1) {
                statusDesc = "Configuration has been successfully applied in all computers";
            } else {
                statusDesc = "Configuration has been successfully applied to all users";
            }
        } else if (statusID == 13) {
            if ((configID == 151) || (configID == 401) || (configID == 800)) {
                statusDesc = "Patch download is in progress from selected vendor website";
            } else {
                statusDesc = "Service pack download is in progress from selected vendor website";
            }
        } else if (statusID == 14) {
            if ((configID == 151) || (configID == 401) || (configID == 800)) {
                statusDesc = "All the patches have been successfully downloaded";
            } else {
                statusDesc = "All the service packs have been successfully downloaded";
            }
        } else if (statusID == 15) {
            if ((configID == 151) || (configID == 401) || (configID == 800)) {
                statusDesc = "One or more patches could not be downloaded";
            } else {
                statusDesc = "One or more service packs could not be downloaded";
            }
        }
        return statusDesc;
    }

    /**
     * Expands the remark key with the arguments from argsColumn. When the column config has
     * TRIM_LENGTH, VALUE is emptied and the text goes to TRIMMED_VALUE, cut with "..." if longer;
     * for example, length 10 and a 14-character text give 10 characters plus "...". Without
     * TRIM_LENGTH the full text goes to VALUE and TOOLTIP_VALUE. ACTUAL_VALUE always gets the full
     * expanded text, re-adding the key that renderCell removed.
     */
    public HashMap setColumnValue(TransformerContext tableContext, String argsColumn) {
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Row configRow = tableContext.getColumnConfigRow();
        String data = (String) tableContext.getPropertyValue();
        String arguments = (String) tableContext.getAssociatedPropertyValue(argsColumn);
        String trimdata = "";
        if (configRow.get("TRIM_LENGTH") != null) {
            int colTrimlength = ((Integer) configRow.get("TRIM_LENGTH")).intValue();
            data = I18NUtil.transformRemarks(data, arguments);
            if (data != null && data.length() > colTrimlength) {
                trimdata = data.substring(0, colTrimlength) + "...";
                columnProperties.put("TRIMMED_VALUE", trimdata);
            } else {
                columnProperties.put("TRIMMED_VALUE", data);
            }
            columnProperties.put("VALUE", "");
        } else {
            data = I18NUtil.transformRemarks(data, arguments);
            columnProperties.put("VALUE", data);
            columnProperties.put("TOOLTIP_VALUE", data);
            columnProperties.put("TRIMMED_VALUE", "");
        }
        columnProperties.put("ACTUAL_VALUE", data);
        columnProperties.put("MESSAGE_DISPLAYER", "customShowMessage");
        return columnProperties;
    }

    /**
     * Fills PAYLOAD for the Ember home-tab status cell. Depending on the status ID, the payload
     * holds the image URL and either plain text or a list of anchors. A null status value yields
     * an empty payload.
     */
    private void handleStatusLabelForEmber(HashMap columnProperties, TransformerContext tableContext, Object data, String patchTab, String reportModule, String statusImage, Long collectionID, Long user_ID, int rowID, int statusID) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        String selectedTreeElem = "";
        if (request.getAttribute("selectedTreeElem") != null) {
            selectedTreeElem = (String) request.getAttribute("selectedTreeElem");
        }
        String selectedOption = "";
        if (request.getAttribute("selectedOption") != null) {
            selectedOption = (String) request.getAttribute("selectedOption");
        }
        String configName = "";
        if (request.getAttribute("configName") != null) {
            configName = (String) request.getAttribute("configName");
        }
        String configType = "";
        if (request.getAttribute("configType") != null) {
            configType = (String) request.getAttribute("configType");
        }
        JSONObject payload = new JSONObject();
        if (data != null) {
            payload.put("imageUrl", statusImage);
            data = I18N.getMsg((data.toString()), new Object[0]);
            int confType = ((Integer) tableContext.getAssociatedPropertyValue("ConfigData.CONFIG_TYPE")).intValue();
            int configID = ((Integer) tableContext.getAssociatedPropertyValue("Configuration.CONFIG_ID")).intValue();
            // The tooltip comes from getStatusDescription unless the row has a count summary other
            // than "--", in which case the summary replaces it.
            String statusDesc = getStatusDescription(statusID, (String) data, confType, configID);
            String statusCountDesc = (String) tableContext.getAssociatedPropertyValue("CollectionStatusSummary.STATUS_COUNT_DESC");
            if (statusCountDesc != null && !statusCountDesc.equals("--")) {
                statusDesc = statusCountDesc;
            }
            // Statuses 1, 9 and 25 show plain text with no link.
            if ((statusID == 1) || (statusID == 9) || (statusID == 25)) {
                payload.put("displayName", data);
            } else if ((statusID == 14) || (statusID == 13)) {
                // When direct download is enabled, the download statuses show plain text only. The
                // early return puts the payload itself because it skips the final put below.
                if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                    payload.put("displayName", data);
                    columnProperties.put("PAYLOAD", payload);
                    return;
                }
                String url = "/webclient#/uems/patch-mgmt/deployment/manual-deployment/" + collectionID + "/download-details";
                JSONArray anchors = new JSONArray();
                JSONObject anchor = new JSONObject();
                anchor.put("url", url);
                anchor.put("title", statusDesc);
                anchor.put("displayName", data);
                anchors.add(anchor);
                payload.put("anchors", anchors);
            } else if (statusID == 15) {
                if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                    payload.put("displayName", data);
                    columnProperties.put("PAYLOAD", payload);
                    return;
                }
                // Status 15 gets a second anchor that opens a knowledge-base page in a new tab.
                // Its query string carries the tracking code and the cached DID string.
                String kbURL = "http://www.product-vendor.example/products/endpoint-manager/patch_configuration_failure.html?" + ProductUrlLoader.getInstance().getValue("trackingcode") + "&did=" + ApiFactoryProvider.getCacheAccessAPI().getCache("DID_STRING");
                String url = "/webclient#/uems/patch-mgmt/deployment/manual-deployment/" + collectionID + "/download-details";
                JSONArray anchors = new JSONArray();
                JSONObject anchor1 = new JSONObject();
                anchor1.put("url", url);
                anchor1.put("title", statusDesc);
                anchor1.put("displayName", data);
                anchors.add(anchor1);
                JSONObject anchor2 = new JSONObject();
                anchor2.put("url", kbURL);
                anchor2.put("target", "_blank");
                anchor2.put("displayName", I18N.getMsg("dc.common.READ_KB", new Object[0]));
                anchors.add(anchor2);
                payload.put("anchors", anchors);
            } else {
                // Every other status links to the status tab of the configuration's detail page.
                String url = "/webclient#/uems/configuration/" + collectionID + "?detailsTab=status";
                JSONArray anchors = new JSONArray();
                JSONObject anchor = new JSONObject();
                anchor.put("url", url);
                anchor.put("title", statusDesc);
                anchor.put("displayName", data);
                anchors.add(anchor);
                payload.put("anchors", anchors);
            }
        }
        columnProperties.put("PAYLOAD", payload);
    }

    /**
     * Outside export and with a non-null name, writes a payload with the configuration page URL
     * and the name. Otherwise nothing is written, and the parent's rendering stays.
     */
    private void handleCollectionNameForEmber(HashMap columnProperties, String isExport, TransformerContext tableContext, Object data) throws Exception {
        if (isExport == null) {
            Long collectionID = (Long) tableContext.getAssociatedPropertyValue("Collection.COLLECTION_ID");
            if (data != null) {
                JSONObject payLoad = new JSONObject();
                String url = "webclient#/uems/configuration/" + collectionID;
                payLoad.put("url", url);
                payLoad.put("displayName", data);
                columnProperties.put("PAYLOAD", payLoad);
            }
        }
    }
}
