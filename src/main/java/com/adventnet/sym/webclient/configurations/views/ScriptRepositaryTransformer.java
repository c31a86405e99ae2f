/*
 * Customizes the script repository table. For every header and cell it first lets the parent
 * transformer render, then overwrites the rendered "VALUE" and, for the script id and script name
 * columns, attaches a "PAYLOAD" JSON object that tells the client which row actions to offer. Both
 * of those columns apply the same permission test: settings admin, CA writer on a script not
 * marked for all customers, or the script's creator holding one of four write roles. Creator and
 * modifier names are masked in MSP mode. Any exception while rendering a cell turns its value into
 * "--".
 */
package com.adventnet.sym.webclient.configurations.views;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ScriptRepositaryTransformer extends ConfigurationViewTransformer {
    @Override
    public void renderHeader(TransformerContext tableContext) {
        // The parent renders first, so the put below overwrites whatever value it set for this
        // header.
        super.renderHeader(tableContext);
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String isExport = request.getParameter("isExport");
        HashMap headerProperties = (HashMap) tableContext.getRenderedAttributes();
        String displayName = tableContext.getPropertyName();
        // On export the script id header is blanked, since that column holds only action data and
        // no readable text.
        if ("true".equals(isExport) && "ScriptRepo.SCRIPT_ID".equals(displayName)) {
            headerProperties.put("VALUE", "");
        }
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            String isExport = request.getParameter("isExport");
            Object data = tableContext.getPropertyValue();
            String scriptId;
            super.renderCell(tableContext);
            HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();
            String displyColumn = tableContext.getPropertyName();
            if ("ScriptRepo.DESCRIPTION".equals(displyColumn)) {
                String value = (String) data;
                // Whitespace-only descriptions are shown as "--". A null description makes trim
                // throw, and the catch block then also writes "--".
                if (value.trim().equals("")) {
                    columnProperties.put("VALUE", "--");
                }
            }

            // The id column is only turned into an action payload when no isExport parameter is
            // present at all.
            if ("ScriptRepo.SCRIPT_ID".equals(displyColumn) && isExport == null) {
                if ("true".equals(isExport)) {
                    columnProperties.put("VALUE", "");
                } else {
                    scriptId = (String) columnProperties.get("VALUE");
                    // Yields the largest template id linked to this script in the relation table,
                    // or null when there is no linked row.
                    Long scriptTemplateId = (Long) DBUtil.getMaxOfValue("ScriptRepoToTemplateRel", "SCRIPT_TEMPLATE_ID", new Criteria(new Column("ScriptRepoToTemplateRel", "SCRIPT_ID"),
                            scriptId, QueryConstants.EQUAL));

                    // A second template link is kept on the ScriptRepo row itself; it is checked
                    // alongside the relation table below.
                    Long oldScriptTemplateId = (Long) DBUtil.getMaxOfValue("ScriptRepo", "SCRIPT_TEMPLATE_ID", new Criteria(new Column("ScriptRepo", "SCRIPT_ID"),
                            scriptId, QueryConstants.EQUAL));
                    Integer scriptType = (Integer) tableContext.getAssociatedPropertyValue("ScriptRepo.OS_PLATFORM");
                    Long createdUserID = (Long) tableContext.getAssociatedPropertyValue("DCUsersScriptRepoMapping.CREATED_USER_ID");
                    Long loginID = SYMClientUtil.getLoginId(request);
                    Long userID = DMUserHandler.getUserID(loginID);
                    request.isUserInRole("Configurations_Admin");
                    JSONObject payload = new JSONObject();
                    Boolean isForAllCustomers = (Boolean) tableContext.getAssociatedPropertyValue("ScriptRepo.IS_FOR_ALL_CUSTOMERS");
                    // Actions are allowed for settings admins, CA writers on customer-specific scripts, or the creator holding a write role
                    if (request.isUserInRole("Settings_Admin") || (request.isUserInRole("CA_Write") && !isForAllCustomers) || (createdUserID.longValue() == userID.longValue() && (request.isUserInRole("PatchMgmt_Write") || request.isUserInRole("SWDeploy_Write") || request.isUserInRole("Configurations_Write") || request.isUserInRole("ScriptRepo_Write")))) {
                        payload.put("showActions", true);
                        Boolean shareScript = false;
                        // Sharing is offered only if the script is linked to no template by either
                        // route, has no SharedScripts row, and the user holds Configurations_Write
                        // or ScriptRepo_Write. An admin without those roles gets shareScript
                        // false.
                        if(scriptTemplateId == null && oldScriptTemplateId <= 0L){
                            DataObject shareDO = DBUtil.getDataObjectFromDB("SharedScripts","SCRIPT_ID",scriptId);
                            if((shareDO == null || shareDO.isEmpty()) && (request.isUserInRole("Configurations_Write") || request.isUserInRole("ScriptRepo_Write"))){
                                shareScript = true;
                            }
                        }
                        Boolean downloadScript = true;

                        String argument = (String) tableContext.getAssociatedPropertyValue("ScriptRepo.SCRIPT_ARGS");
                        Integer encType = (Integer) tableContext.getAssociatedPropertyValue("ScriptRepo.ENC_TYPE");
                        // Arguments are decoded only for non-empty values on rows whose
                        // OS_PLATFORM is 1. Encryption types 8 and 9 are handed to the crypto API
                        // with the same type number, and any other type is treated as base-encoded
                        // text. Other platforms pass the stored string through unchanged.
                        if (!argument.isEmpty() && scriptType == 1) {
                            if (encType == 8) {
                                argument = ApiFactoryProvider.getCryptoAPI().decrypt(argument, 8);
                            } else if (encType == 9) {
                                argument = ApiFactoryProvider.getCryptoAPI().decrypt(argument, 9);
                            } else {
                                argument = Encoder.convertFromBase(argument);
                            }
                        }
                        // The payload carries the decoded argument text for the client to display.
                        payload.put("argument", argument);
                        payload.put("shareScript", shareScript);
                        payload.put("downloadScript", downloadScript);
                    } else {
                        // Unauthorized rows still allow download but hide the actions and carry a
                        // localized not-authorized message.
                        Boolean shareScript = false;
                        Boolean downloadScript = true;
                        payload.put("showActions", false);
                        payload.put("shareScript", shareScript);
                        payload.put("downloadScript", downloadScript);
                        payload.put("defaultText", I18N.getMsg("dc.common.not_authorized"));
                    }
                    // The visible cell text is emptied; the client builds the cell from the
                    // payload alone.
                    columnProperties.put("VALUE", "");
                    columnProperties.put("PAYLOAD", payload);
                }
            }

            // In MSP mode, a non-admin viewing a row created by someone else sees "******". For
            // example, logged-in user 5 on a row with creator 7 gets the mask, while user 7 sees
            // the real name.
            if ("AaaUserCreated.FIRST_NAME".equals(displyColumn) && data != null) {
                boolean isAdminUser = com.adventnet.sym.webclient.common.SYMClientUtil.isUserInAdminRole(tableContext.getViewContext().getRequest());
                Long currentlyLoggedInUserID = com.adventnet.sym.webclient.common.SYMClientUtil.getCurrentlyLoggedInUserID(request);
                // The creator id is read through toString, so a null mapping value throws here and
                // the cell becomes "--".
                Long modUserId = Long.valueOf(tableContext.getAssociatedPropertyValue("DCUsersScriptRepoMapping.CREATED_USER_ID").toString());

                if (CustomerInfoUtil.getInstance().isMSP() && (!isAdminUser) && (!currentlyLoggedInUserID.equals(modUserId))) {
                    data = "******";
                }
                columnProperties.put("VALUE", data);
            }

            if ("AaaUserModified.FIRST_NAME".equals(displyColumn) && data != null) {
                boolean isAdminUser = com.adventnet.sym.webclient.common.SYMClientUtil.isUserInAdminRole(tableContext.getViewContext().getRequest());
                Long currentlyLoggedInUserID = com.adventnet.sym.webclient.common.SYMClientUtil.getCurrentlyLoggedInUserID(request);
                // The modifier column is compared against MODIFIED_USER_ID rather than the
                // creator, so a row can mask one name and show the other.
                Long modUserId = Long.valueOf(tableContext.getAssociatedPropertyValue("DCUsersScriptRepoMapping.MODIFIED_USER_ID").toString());

                if (CustomerInfoUtil.getInstance().isMSP() && (!isAdminUser) && (!currentlyLoggedInUserID.equals(modUserId))) {
                    data = "******";
                }
                columnProperties.put("VALUE", data);
            }

            // The name column repeats the id column's permission test, but keeps the name as
            // visible text and sets only the showActions and download flags.
            if ("ScriptRepo.SCRIPT_NAME".equals(displyColumn) && isExport == null) {
                Long createdUserID = (Long) tableContext.getAssociatedPropertyValue("DCUsersScriptRepoMapping.CREATED_USER_ID");
                Long loginID = SYMClientUtil.getLoginId(request);
                Long userID = DMUserHandler.getUserID(loginID);
                JSONObject payload = new JSONObject();
                Boolean isForAllCustomers = (Boolean) tableContext.getAssociatedPropertyValue("ScriptRepo.IS_FOR_ALL_CUSTOMERS");
                if (request.isUserInRole("Settings_Admin") || (request.isUserInRole("CA_Write") && !isForAllCustomers) || (createdUserID.longValue() == userID.longValue() && (request.isUserInRole("PatchMgmt_Write") || request.isUserInRole("SWDeploy_Write") || request.isUserInRole("Configurations_Write") || request.isUserInRole("ScriptRepo_Write")))) {
                    payload.put("showActions", true);
                } else {
                    payload.put("showActions", false);
                    payload.put("defaultText", I18N.getMsg("dc.common.not_authorized"));
                }
                // Download is set to true for every row, whether or not the user is authorized.
                payload.put("downloadScript", true);
                columnProperties.put("VALUE", data);
                columnProperties.put("PAYLOAD", payload);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure above, such as a missing associated value or a cast mismatch, leaves
            // this cell showing "--" rather than breaking the table.
            HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }
}
