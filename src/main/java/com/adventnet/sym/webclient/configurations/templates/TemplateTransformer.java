/*
 * Renders the template list tables cell by cell on top of ConfigurationViewTransformer, for the
 * user-defined template views and the associated template view. For the user-defined views,
 * initCellRendering stores the integration status in the request attribute "integrationStatus"
 * once per request, and renderCell later copies it into the action column's payload. On export
 * requests (the isExport parameter), the checkbox and collection ID columns are hidden, the
 * checkbox header is blanked and the template type is shown as text. Otherwise the type, names,
 * labels and descriptions are localized or trimmed, and the collection ID cell becomes a JSON
 * payload of permission flags.
 */
package com.adventnet.sym.webclient.configurations.templates;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.views.ConfigurationViewTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TemplateTransformer extends ConfigurationViewTransformer {

    private Logger logger = Logger.getLogger(
            TemplateTransformer.class.getName());

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        // get column alias
        String columnalais = tableContext.getPropertyName();
        String isExport = request.getParameter("isExport");
        // Any non-null isExport value, not only "true", drops these two columns; all other columns
        // are left to the parent's decision.
        if ((columnalais.equals("checkbox") || columnalais.equals("Collection.COLLECTION_ID")) && isExport != null) {
            return false;
        }
        return super.checkIfColumnRendererable(tableContext);
    }

    public void initCellRendering(TransformerContext tableContext) throws Exception {
        String viewName = tableContext.getViewContext().getUniqueId();
        if (viewName.equalsIgnoreCase("ConfigUserDefinedTemplateView") || viewName.equalsIgnoreCase("ssConfigUserDefinedTemplateView")) {
            ViewContext viewCtx = tableContext.getViewContext();
            HashMap integrationStatusMap = (HashMap) viewCtx.getRequest().getAttribute("integrationStatus");
            // Computed only when the attribute is missing or empty, so later tables in the same
            // request reuse it.
            if (integrationStatusMap == null || integrationStatusMap.isEmpty()) {
                integrationStatusMap = new HashMap();
                boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
                integrationStatusMap.put("isServiceDeskPlusEnabled", String.valueOf(bServiceDeskEnabled));
                // Template mode is read only when integration mode is on; note that it is stored
                // as a Boolean, while isServiceDeskPlusEnabled is stored as a String.
                if (bServiceDeskEnabled) {
                    boolean sdpTemplateEnabled = SolutionUtil.getInstance().isTemplateConfigMode();
                    integrationStatusMap.put("sdpTemplateEnabled", sdpTemplateEnabled);
                }
                viewCtx.getRequest().setAttribute("integrationStatus", integrationStatusMap);
            }

        }
        super.initCellRendering(tableContext);
    }

    @Override
    public void renderHeader(TransformerContext tableContext) {
        // The parent renders first, so the blank VALUE set below overrides its header text.
        super.renderHeader(tableContext);
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        HashMap headerProperties = tableContext.getRenderedAttributes();
        String headerName = tableContext.getDisplayName();
        String isExport = request.getParameter("isExport");
        // Blank out the checkbox column header on export
        if (headerName.equals(I18N.getMsg("xml.som.Checkbox_column")) && "true".equals(isExport)) {
            headerProperties.put("VALUE", "");
        }
    }

    public void renderCell(TransformerContext tableContext) {
        try {
            // The parent's attributes are rendered first, and the branches below overwrite VALUE
            // where needed.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest srvRequest = viewContext.getRequest();
            String buildnumber = (String) srvRequest.getSession().getAttribute("buildnumber");
            String viewName = tableContext.getViewContext().getUniqueId();

            Object data = tableContext.getPropertyValue();
            String isExport = srvRequest.getParameter("isExport");
            // column alias name for current column
            String columnalais = tableContext.getPropertyName();
            if (columnalais.equals("Type") || columnalais.equals("DCTemplate.TEMPLATE_TYPE")) {
                if (data != null) {
                    logger.log(Level.INFO, "Transforms type as image." + data);
                    // Integer types stay raw in VALUE; other types keep what the parent rendered.
                    if (data instanceof Integer) {
                        columnProperties.put("VALUE", data);
                    }
                }
                // On export, type 1 shows the computer message and any other integer the user
                // message. A non-Integer value throws here, and the catch at the end keeps what
                // was set before.
                if (data != null && "true".equalsIgnoreCase(isExport)) {
                    String type = "";
                     int configType = (Integer) data;
                     if(configType == 1) {
                         type = I18N.getMsg("dc.common.COMPUTER");
                     } 
                     else {
                         type  = I18N.getMsg("dc.common.USER");
                     }
                     columnProperties.put("VALUE", type);                    
                }
                
            }
            // Template names and descriptions are held as message keys and resolved to localized
            // text.
            if (columnalais.equals("template_name") && data != null) {
                data = I18N.getMsg(data.toString());
                columnProperties.put("VALUE", data);
            }
            if (columnalais.equals("template_desc") && data != null) {
                data = I18N.getMsg(data.toString());
                columnProperties.put("VALUE", data);
            }
            // The action column exists only on non-export user-defined views; a missing template
            // ID throws here and ends rendering of this cell through the catch.
            if (isExport == null && (viewName.equalsIgnoreCase("ConfigUserDefinedTemplateView") || viewName.equalsIgnoreCase("ssConfigUserDefinedTemplateView")) && columnalais.equals("Collection.COLLECTION_ID")) {
                Long.parseLong(tableContext.getAssociatedPropertyValue("DCTemplate.TEMPLATE_ID").toString());
                int configID = (Integer) tableContext.getAssociatedPropertyValue("Configuration.CONFIG_ID");
                boolean patchWrite = srvRequest.isUserInRole("PatchMgmt_Write");
                boolean sdWrite = srvRequest.isUserInRole("SWDeploy_Write");
                boolean configWrite = srvRequest.isUserInRole("Configurations_Write");
                boolean configFeatureWrite = srvRequest.isUserInRole("ConfigFeaturesCommon_Write");
                // The listed config IDs decide which write role applies: the sdConfig IDs need
                // SWDeploy_Write, the patchConfig IDs need PatchMgmt_Write, and all others need
                // Configurations_Write or ConfigFeaturesCommon_Write. For example, config 151
                // without PatchMgmt_Write yields notAuthorized true.
                boolean sdConfig = (configID == 124 || configID == 451 || configID == 803);
                boolean patchConfig = (configID == 151 || configID == 153 || configID == 401 || configID == 800);
                boolean notPatchSDConfig = false;
                if (!sdConfig && !patchConfig) {
                    notPatchSDConfig = true;
                }
                if (data != null) {
                    JSONObject payload = new JSONObject();
                    if ((patchConfig && !patchWrite) || (sdConfig && !sdWrite) || (notPatchSDConfig && ((!configWrite && !configFeatureWrite)))) {
                        payload.put("notAuthorized", Boolean.TRUE);
                    } else {
                        // The template's owning user is compared with the logged-in user to give
                        // isSameUser as the string "true" or "false".
                        Long tempUserId = Long.valueOf(tableContext.getAssociatedPropertyValue("DCUsersCollectionMapping.DC_USER_ID").toString());
                        Integer.valueOf(tableContext.getAssociatedPropertyValue("Collection.PLATFORM_ID").toString());
                        Long userID = SYMClientUtil.getCurrentlyLoggedInUserID(srvRequest);
                        boolean isAdminUser = true;
                        String isSameUser = "";
                        isAdminUser = SYMClientUtil.isUserInAdminRole(srvRequest);
                        isSameUser = "false";
                        if (tempUserId.equals(userID)) {
                            isSameUser = "true";
                        }
                        Boolean isTemplatePublished = false;
                        // Any row mapped in SDPMappedDCTemplate marks the template as published.
                        Object sdpMappedTemplate = tableContext.getAssociatedPropertyValue("SDPMappedDCTemplate.TEMPLATE_MAP_ID");
                        if (sdpMappedTemplate != null) {
                            isTemplatePublished = true;
                        }
                        // This is the map cached by initCellRendering; it is null if no map was
                        // stored for this request.
                        HashMap integrationStatusMap = (HashMap) srvRequest.getAttribute("integrationStatus");
                        payload.put("isSameUser", isSameUser);
                        payload.put("isAdminUser", isAdminUser);
                        payload.put("notAuthorized", Boolean.FALSE);
                        payload.put("isTemplatePublished", isTemplatePublished);
                        payload.put("integrationStatus", integrationStatusMap);
                    }
                    columnProperties.put("PAYLOAD", payload);
                    // VALUE is blanked so that the cell is driven by PAYLOAD alone.
                    columnProperties.put("VALUE", "");
                }
            }
            if (viewName.equalsIgnoreCase("ConfigUserDefinedTemplateView") || viewName.equalsIgnoreCase("ssConfigUserDefinedTemplateView") || viewName.equalsIgnoreCase("AssociatedTemplateView")) {
                if (columnalais.equals("ConfigurationParams.LABEL")) {
                    // A null label throws here and is caught below.
                    data = I18N.getMsg(data.toString());
                    columnProperties.put("VALUE", data);
                }
            }

            if (viewName.equalsIgnoreCase("ConfigUserDefinedTemplateView") || viewName.equalsIgnoreCase("ssConfigUserDefinedTemplateView")) {
                if (columnalais.equals("DCTemplate.TEMPLATE_DESC")) {
                    String desc = (String) data;
                    Object trimLengthValue = tableContext.getColumnConfigRow().getOriginalValue("TRIM_LENGTH");
                    // Line breaks become spaces and single quotes are removed before the length
                    // check.
                    desc = desc.replaceAll("\r\n", " ");
                    desc = desc.replaceAll("'", "");

                    // Descriptions over 24 characters are cut to the column's TRIM_LENGTH plus
                    // "...", with the full text in ACTUAL_VALUE; e.g. a 30-character description
                    // with TRIM_LENGTH 20 shows its first 20 characters and "...". A TRIM_LENGTH
                    // above the length throws and is caught.
                    if (desc.length() > 24) {
                        int trimLength = Integer.parseInt(trimLengthValue.toString());
                        columnProperties.put("TRIMMED_VALUE", desc.substring(0, trimLength).concat("..."));
                        columnProperties.put("VALUE", "");
                        columnProperties.put("ACTUAL_VALUE", desc);
                    } else {
                        columnProperties.put("VALUE", desc);
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are only logged, so the cell keeps whatever attributes were set before the
            // exception.
            logger.log(Level.WARNING, "Exception occured while rendering cell value ", ex);
        }
    }
}
