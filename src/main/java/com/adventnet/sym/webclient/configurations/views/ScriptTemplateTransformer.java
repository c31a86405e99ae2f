/*
 * Formats the script template table on top of the parent transformer. Headers for template id are
 * blanked on export, and the checkbox header is always blanked. Cells get checkbox values with a
 * disabled flag, "--" for empty arguments, localized remarks and localized category names. Row
 * state comes from the ScriptTemplateCreationSummary columns the query joins in. Any exception
 * while rendering a cell writes "--".
 */
package com.adventnet.sym.webclient.configurations.views;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ScriptTemplateTransformer extends ConfigurationViewTransformer {
    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String isExport = request.getParameter("isExport");
        HashMap headerProperties = (HashMap) tableContext.getRenderedAttributes();
        String displayName = tableContext.getPropertyName();
        if ("true".equals(isExport) && "ScriptTemplate.SCRIPT_TEMPLATE_ID".equals(displayName)) {
            headerProperties.put("VALUE", "");
        }
        // A header whose property name is the bare SCRIPT_TEMPLATE_ID is always blanked, export or
        // not.
        if ("SCRIPT_TEMPLATE_ID".equals(displayName)) {
             String checkAll = "";
            headerProperties.put("VALUE", checkAll);
        }
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            ViewContext viewCtx = tableContext.getViewContext();
            HttpServletRequest request = viewCtx.getRequest();
            String isExport = request.getParameter("isExport");
            Object data = tableContext.getPropertyValue();
            // The parent renders first, so each branch below overwrites the value it produced.
            super.renderCell(tableContext);
            HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();
            String view_name = viewName;
            String displayColumn = tableContext.getPropertyName();
            // The checkbox value is the template id, except when CREATION_STATUS is 3, where it is
            // blank. This branch runs only when isExport is absent.
            if (displayColumn.equals("checkbox") && isExport == null) {
                if ("true".equals(isExport)) {
                    columnProperties.put("VALUE", "");
                } else {
                    Long script_template_id = (Long) tableContext.getAssociatedPropertyValue("ScriptTemplate.SCRIPT_TEMPLATE_ID");
                    Integer status = (Integer) tableContext.getAssociatedPropertyValue("ScriptTemplateCreationSummary.CREATION_STATUS");
                    String disabledText = "";
                    if (status != null && status == 3) {
                    	columnProperties.put("VALUE", "");
                    } else {
                    	 columnProperties.put("VALUE", script_template_id);
                    }
                }
            }

            if ("ScriptTemplate.SCRIPT_ARGS".equals(displayColumn)) {
                String value = (String) data;
                // Only an exact empty string becomes "--"; a null argument value is left as the
                // parent rendered it.
                if ("".equals(value)) {
                    columnProperties.put("VALUE", "--");
                }
            }

            // Remarks are stored as message keys and translated here. An absent key, or one that
            // translates to an empty string, falls back to the localized yet-to-start text.
            if (displayColumn.equals("ScriptTemplateCreationSummary.REMARKS") && isExport == null) {
                String remarks = (String) tableContext.getAssociatedPropertyValue("ScriptTemplateCreationSummary.REMARKS");
                if (remarks != null) {
                    remarks = I18N.getMsg(remarks);
                }
                if (remarks == null || remarks.equals("")) {
                    remarks = I18N.getMsg("dc.common.status.yet_to_start");
                }
                columnProperties.put("VALUE", remarks);
            }

            if (displayColumn.equals("checkbox") && isExport == null) {
                if ("true".equals(isExport)) {
                    columnProperties.put("VALUE", "");
                } else {
                    JSONObject val = new JSONObject();
                    Boolean checkboxStatus = false;
                    Integer status = (Integer) tableContext.getAssociatedPropertyValue("ScriptTemplateCreationSummary.CREATION_STATUS");
                    String disabledText = "";
                    if (status != null && status == 3) {
                        checkboxStatus = true;
                    }
                    val.put("isDisabled", checkboxStatus);
                    columnProperties.put("PAYLOAD", val);
                }
            }



            // Known category names are matched case-insensitively and replaced by their localized
            // labels. Any other category is shown as stored, and a null category throws, so the
            // cell becomes "--".
            if ("ScriptTemplate.CATEGORY".equals(displayColumn)) {
                String category = (String) tableContext.getAssociatedPropertyValue("ScriptTemplate.CATEGORY");
                String categI18N=category;
                if(category.equalsIgnoreCase("Browser Settings"))
                {
                categI18N=I18N.getMsg("dc.conf.browse.brws_sett");
                }
                else if(category.equalsIgnoreCase("Computer Management"))
                {
                 categI18N=I18N.getMsg("dc.admin.ScriptRep.comp_mgmt");
                }
                else if(category.equalsIgnoreCase("File Folder"))
                {
                categI18N=I18N.getMsg("dc.admin.ScriptRep.file_folder");
                }
                else if(category.equalsIgnoreCase("Firewall Settings"))
                {
                categI18N=I18N.getMsg("desktopcentral.admin.agentPostInstallSettings.Firewall_Settings");
                }
                else if(category.equalsIgnoreCase("Network Settings"))
                {
                 categI18N=I18N.getMsg("dc.admin.ScriptRep.nw_sett");
                }
                else if(category.equalsIgnoreCase("Others"))
                {
                categI18N=I18N.getMsg("dc.common.OTHERS");
                }
                columnProperties.put("VALUE", categI18N);
                
              
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // The catch writes "--" into whichever cell failed, leaving the rest of the table to
            // render normally.
            HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }
}
