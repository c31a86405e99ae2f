/*
 * Decides, for each column of the software inventory tables, whether it is shown, and fills in
 * each cell's displayed value. checkIfColumnRendererable hides columns based on several inputs:
 * the view id, the column's localized display name or alias, the user's roles, the osType and
 * isExport request parameters, and whether the installation is MSP. renderCell first lets the
 * parent class render the cell. It then overwrites the VALUE or PAYLOAD entry of the cell's
 * rendered-attribute map for the columns it recognises. Any exception during rendering is logged
 * and the cell shows "--".
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class InvSWSummaryTransformer extends InventoryTransformer {

    static String className = InvSWSummaryTransformer.class.getName();
    /**
     * Shared by all instances; used only for the rendering failure warning in renderCell.
     */
    static Logger out = Logger.getLogger(className);

    /**
     * Returns false to hide the current column, and true when no rule below matches. Checks run
     * top to bottom and the first one that returns decides. Display names are compared with
     * I18N.getMsg results, so a column is matched only when its display name was localized the
     * same way.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext)
        throws Exception {

        ViewContext vc = tableContext.getViewContext();
        HttpServletRequest request = vc.getRequest();
        String osType = request.getParameter("osType");
        String displayName = tableContext.getDisplayName();
        String viewName = vc.getUniqueId();
        String isExport = request.getParameter("isExport");
        String columnalias = tableContext.getPropertyName();
        SYMClientUtil.getLoginId(request);
        // Roles are looked up once, before any view branch, and reused by the rules below.
        boolean isInventoryWriteRole = TransformerUtils.isUserInRole(request,
            "Inventory_Write");
        boolean isToolsAdminRole = TransformerUtils.isUserInRole(request,
            "Tools_Admin");
        boolean isToolsCommonAdminRole = TransformerUtils.isUserInRole(request,
            "Tools_Common_Admin");
        boolean isInventoryAdminRole = TransformerUtils.isUserInRole(request,
            "Inventory_Admin");

        // In InvSWDetails the Action column needs Inventory_Write. It is also hidden during export
        // and when osType is "2", "3" or "4".
        if (viewName.equalsIgnoreCase("InvSWDetails")) {
            if (displayName.equals(I18N.getMsg("dc.common.ACTION"))) {
                if (!isInventoryWriteRole
                    || (isExport != null && isExport.equalsIgnoreCase("true"))) {
                    return false;
                }
                if ("2".equals(osType) || "3".equals(osType)
                    || "4".equals(osType)) {
                    return false;
                }
                if (!TransformerUtils.isUserInRole(request,
                    "All_Managed_Computer") && !isInventoryWriteRole) {
                    return false;
                }
            }
            // The uninstall status and remarks columns are hidden only when osType is "2" or "3";
            // osType "4" still shows them.
            if (displayName.equals(I18N
                .getMsg("desktopcentral.common.Uninstall_Status"))
                || displayName
                    .equals(I18N
                        .getMsg("desktopcentral.common.Uninstall_Remarks"))) {

                if ("2".equals(osType) || "3".equals(osType)) {
                    return false;
                }

            }
            // These two columns are shown only when osType is exactly "2". Returning here means
            // they never reach the MSP check at the end.
            if ((columnalias.equalsIgnoreCase("InvSWToOSRel.APP_IDENTIFIER") || (columnalias.equalsIgnoreCase("InvSWInstalled.APP_INSTALLED_BY")))) {
                return "2".equals(osType);
            }
        }
        if (viewName.equalsIgnoreCase("InvSWDetailslive")) {
             if (displayName.equals(I18N.getMsg("dc.common.ACTION"))) {
                 // In the live view, the Action column needs both Tools_Admin and
                 // Tools_Common_Admin; lacking either one hides it, as does export.
                 if ((!isToolsAdminRole || !isToolsCommonAdminRole)
                     || (isExport != null && isExport.equalsIgnoreCase("true"))) {
                     return false;
                 }
                 if ("2".equals(osType) || "3".equals(osType)
                     || "4".equals(osType)) {
                     return false;
                 }
             }
             if (displayName.equals(I18N
                 .getMsg("desktopcentral.common.Uninstall_Status"))
                 || displayName
                     .equals(I18N
                         .getMsg("desktopcentral.common.Uninstall_Remarks"))) {

                 if ("2".equals(osType) || "3".equals(osType)) {
                     return false;
                 }

             }
        }
        // In InvComputersBySW, the Action and checkbox columns share one rule: both are hidden
        // without Inventory_Write or during export.
        if (viewName.equalsIgnoreCase("InvComputersBySW")) {
            if ((displayName.equalsIgnoreCase(I18N.getMsg("dc.common.ACTION")) || columnalias
                .equalsIgnoreCase("checkbox"))
                && (!isInventoryWriteRole || (isExport != null && isExport
                    .equalsIgnoreCase("true")))) {
                return false;
            }
        }
        // In InvSWSummary, Action needs Inventory_Write while checkbox needs Inventory_Admin.
        // Because of the else-if, a column whose display name matches Action is never tested as
        // the checkbox.
        if(viewName.equalsIgnoreCase("InvSWSummary")){
        	if (displayName.equalsIgnoreCase(I18N.getMsg("dc.common.ACTION"))) {
                if(!isInventoryWriteRole
                        || (isExport != null && isExport.equalsIgnoreCase("true")) ) {
                    return false;
                }
        	}else if(columnalias.equalsIgnoreCase("checkbox")){
        		if(!isInventoryAdminRole || (isExport != null && isExport.equalsIgnoreCase("true")) ) {
        			return false;
        		}
        	}
        }    
        // When exporting InvSWSummary, columns whose trimmed display name is empty are dropped,
        // such as the " " column that renderCell fills with a JSON payload.
        if (isExport != null && isExport.equalsIgnoreCase("true")
            && viewName.equalsIgnoreCase("InvSWSummary")
            && displayName.trim().equalsIgnoreCase("")) {
            return false;
        }
        // The customer name column appears only on MSP installations.
        boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
        if(!isMsp){
            if("CustomerInfo.CUSTOMER_NAME".equals(columnalias)){
                return false;
            }
        }

        return true;
    }

    /**
     * The parent renders first, so its VALUE stays in place for any column not matched below. The
     * branches only overwrite entries in the shared rendered-attribute map.
     */
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            IAMEncoder.encodeJavaScript(request
                .getParameter("reportCategory"));
            IAMEncoder.encodeJavaScript(request.getParameter("selectedTreeElem"));
            String viewName = tableContext.getViewContext().getUniqueId();
            request.getParameter("domain");
            String displayColumn = tableContext.getDisplayName();
            // sw_id falls back to 0 when the row has no software id, so the default link then
            // points at ".../software/0". A non-numeric id throws and ends in the catch block.
            Long sw_id = 0L;

            if (tableContext.getAssociatedPropertyValue("InvSW.SOFTWARE_ID") != null) {
                sw_id = Long.parseLong(tableContext.getAssociatedPropertyValue(
                    "InvSW.SOFTWARE_ID").toString());
            }
            Long resId = null;
            if (tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID") != null) {
                resId = Long.parseLong(tableContext.getAssociatedPropertyValue(
                    "Resource.RESOURCE_ID").toString());
            }
            String columnAlias = tableContext.getPropertyName();
            // toolID is parsed as an int. A non-numeric value throws NumberFormatException, and
            // the cell becomes "--".
            int viewID = 0;
            String toolID = request.getParameter("toolID");
            if (toolID != null) {
                viewID = Integer.parseInt(toolID);
            }

            // The Action cell is blanked when isExport is present with any value other than
            // exactly "false" (case-sensitive), or when toolID is 2121.
            if (columnAlias.equals("ACTION")) {
                if((isExport != null && !isExport.equals("false")) || viewID == 2121) {
                    columnProperties.put("VALUE", "");
                } else {

                    // toString is called directly on these two values, so a row lacking either one
                    // throws NullPointerException and the cell shows "--".
                    String installedFormat = tableContext
                        .getAssociatedPropertyValue("InvSW.INSTALLED_FORMAT")
                        .toString();
                    String parentSWID = tableContext
                        .getAssociatedPropertyValue("InvManagedSW.MANAGED_SW_ID")
                        .toString();
                    Object swFamily;
                    Object componentID;
                    String computerID = request.getParameter("RESOURCE_ID");
                    componentID = tableContext
                        .getAssociatedPropertyValue("InvSWInstalledToUserRel.SW_INSTALLED_ID");
                    swFamily = tableContext
                        .getAssociatedPropertyValue("InvSW.SW_FAMILY");

                    Object swName = (String) tableContext
                        .getAssociatedPropertyValue("InvSW.SOFTWARE_NAME");
                    // A RESOURCE_ID request parameter overrides the row's resource id. The
                    // resourceID parameter is used only in the live view, and only when no id was
                    // found yet.
                    if (computerID != null) {
                        resId = Long.parseLong(request.getParameter("RESOURCE_ID"));
                    }
                    if (resId == null  && viewName.equals("InvSWDetailslive")) {
                        resId = Long.parseLong(request.getParameter("resourceID"));
                    }
                    // The default is a link to the software's page. The branches below may replace
                    // it with a demo link, an uninstall call or a disabled image.
                    String url = "/webclient#/uems/inventory/software/" + sw_id;
                    url = "<a href=\""+ url
                        + "\" style='text-decoration:none'>"
                        + "<img width=\"11\" title='Uninstall' vspace=\"0\" hspace=\"3\" height=\"13\" align=\"absmiddle\" src=\"/images/uninstall.png\" style=\"cursor: pointer;\">"
                        + "</a>";
                    // For toolID 1905 or the live view: demo mode links to restrictedMode();
                    // software family 3 gets a disabled image; otherwise the link calls uninstall.
                    // For example, parentSWID 12, sw_id 40, no component, resId 7 and format "msi"
                    // yield javascript:uninstall(12,40,0,7,"msi"). The format is
                    // JavaScript-encoded and then HTML-attribute-encoded because it sits in a JS
                    // string inside an href attribute.
                    if(viewID == 1905 || viewName.equalsIgnoreCase("InvSWDetailslive")) {
                        if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
                            url = "<a href='javascript:restrictedMode()' style='text-decoration:none'>"
                                + "<img width=\"11\" title='Uninstall' vspace=\"0\" hspace=\"3\" height=\"13\" align=\"absmiddle\" src=\"/images/uninstall.png\" style=\"cursor: pointer;\">"
                                + "</a>";
                        }else {
                            if(swFamily != null && swFamily.equals(3)) {
                                url = "<img width=\"11\" title='Uninstallation not supported for metro apps' vspace=\"0\" hspace=\"3\" height=\"13\" align=\"absmiddle\" src=\"/images/uninstall_disabled.png\" style=\"cursor: pointer;\">";
                            } else {
                                url = "<a href='javascript:uninstall(" + parentSWID
                                    + "," + sw_id + "," + (componentID == null ? 0 : componentID) + ","
                                    + resId + ",\"" + IAMEncoder.encodeHTMLAttribute(IAMEncoder.encodeJavaScript(installedFormat)) + "\")' style='text-decoration:none'>"
                                    + "<img width=\"11\" title='Uninstall' vspace=\"0\" hspace=\"3\" height=\"13\" align=\"absmiddle\" src=\"/images/uninstall.png\" style=\"cursor: pointer;\">"
                                    + "</a>";
                            }
                        }
                    }else {
                        // Other views keep the software-page link, except for family 3, which gets
                        // the disabled image.
                        if(swFamily != null && swFamily.equals(3)) {
                            url = "<img width=\"11\" title='Uninstallation not supported for metro apps' vspace=\"0\" hspace=\"3\" height=\"13\" align=\"absmiddle\" src=\"/images/uninstall_disabled.png\" style=\"cursor: pointer;\">";
                        }
                    }
                 // To Prevent Uninstalling central software 
                    if(((String) swName).toLowerCase().contains("manageengine endpoint central")) {
                       // The name was lowercased before matching, so any letter case triggers
                       // this. This assignment comes last, so it overrides the demo, uninstall and
                       // disabled choices. The name is HTML-attribute-encoded inside the title.
                       url = "<img width=\"11\" title='" +IAMEncoder.encodeHTMLAttribute((String) swName)+" cannot be uninstalled' vspace=\"0\" hspace=\"3\" height=\"13\" align=\"absmiddle\" src=\"/images/uninstall_disabled.png\" style=\"cursor: pointer;\">";
                    }
                    columnProperties.put("VALUE", url);
                    // For the live view the VALUE is reset to empty after all the link choices
                    // above.
                    if (viewName.equalsIgnoreCase("InvSWDetailslive")) {
                        columnProperties.put("VALUE", "");
                    }
                }
            }
            // Family 1, 2 and 3 map to desktop apps, operating system and metro apps. Any other
            // value keeps the parent's VALUE, and a null family throws on intValue, giving "--".
            if (columnAlias.equalsIgnoreCase("InvSW.SW_FAMILY")) {
                Integer swFamily = (Integer) tableContext.getAssociatedPropertyValue("InvSW.SW_FAMILY");
                if(swFamily.intValue() == 3) {
                    columnProperties.put("VALUE", I18N.getMsg("dc.inv.common.Metro_Apps"));
                }
                else if(swFamily.intValue() == 1){
                    columnProperties.put("VALUE", I18N.getMsg("dc.inv.common.Desktop_Apps"));
                }
                else if(swFamily.intValue() == 2){
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.OPERATING_SYSTEM"));
                }
            }
            else if (" ".equals(displayColumn)) {
                // Applies to the column whose display name is a single space. Outside export, four
                // listed views get a PAYLOAD holding complianceStatus (-1 when absent) and
                // comments ("" when null, empty or "--"). Other views set nothing here. During
                // export, any isExport value blanks the cell.
                JSONObject payload = new JSONObject();

                if (isExport == null) {
                    String complains = "";
                    String rename = "";
                    Object compStatusObj = tableContext
                        .getAssociatedPropertyValue("InvSWLicenseUsage.COMPLIANT_STATUS");
                    tableContext
                        .getAssociatedPropertyValue("InvSW.SW_FAMILY");
                    if (viewName.equals("InvSWSummary") || viewName.equals("InvSWDetailslive") || viewName.equals("InvSWSummarySearch") || viewName.equals("InvLicenseComplianceDetails") ) {
                        int complianceStatus = -1;
                        if (compStatusObj != null) {
                        	complianceStatus = (Integer) compStatusObj;
                        }
                    payload.put("complianceStatus",complianceStatus);

                    String comments = (String) tableContext
                    .getAssociatedPropertyValue("InvSW.COMMENTS");
                    if (comments == null || "".equals(comments) || "--".equals(comments)) {
                    comments = "";
                    }
                payload.put("comments",comments);
                    columnProperties.put("PAYLOAD", payload);
                    
                    }
                    
                    
                    
                } else {
                    columnProperties.put("VALUE", "");
                }

            } else if (I18N.getMsg("dc.common.LICENSE_TYPE").equals(displayColumn)) {
                // The value is unboxed to int, so a null SW_TYPE throws. 0, 1 and 2 map to
                // unidentified, commercial and non-commercial; anything else shows "--".
                int licenceType = (Integer) tableContext.getAssociatedPropertyValue("InvSW.SW_TYPE");
                String rename = "--";
                if(licenceType == 0) {
                    rename = I18N.getMsg("dc.common.UNIDENTIFIED");
                }
                if(licenceType == 1) {
                    rename = I18N.getMsg("dc.inv.sw.COMMERCIAL");
                }
                if(licenceType == 2) {
                    rename = I18N.getMsg("dc.common.NON_COMMERCIAL");;
                }
                columnProperties.put("VALUE", rename);
            } else if (I18N.getMsg("dc.inv.common.ACCESS_TYPE").equals(displayColumn)){
                // 1 means allowed and 2 prohibited; every other value, including 0, shows not
                // assigned. A null value throws on unboxing.
                int accessType = (Integer) tableContext.getAssociatedPropertyValue("InvSW.IS_USAGE_PROHIBITED");
                String rename = I18N.getMsg("dc.common.NOT_ASSIGNED");
                if(accessType == 1) {
                    rename = I18N.getMsg("dc.inv.sw.ALLOWED");
                }
                else if(accessType == 2) {
                    rename = I18N.getMsg("dc.common.PROHIBITED");
                }
                columnProperties.put("VALUE", rename);
            } else if (columnAlias.equalsIgnoreCase("InvSWComplianceType.DESCRIPTION")) {
                // The stored description goes through transformRemarks for localization. A null
                // description is put into VALUE as null.
                String complaince = (String) tableContext
                .getAssociatedPropertyValue("InvSWComplianceType.DESCRIPTION");
                if(complaince != null) {
                    complaince = I18NUtil.transformRemarks(complaince, null);
                }
                columnProperties.put("VALUE",complaince);
            } else if (columnAlias.equalsIgnoreCase("InvSWUsageType.SW_USAGE_TYPE")) {
                String usageType = (String) tableContext
                .getAssociatedPropertyValue("InvSWUsageType.SW_USAGE_TYPE");
                if(usageType != null) {
                   usageType = I18NUtil.transformRemarks(usageType, null);
                }
                columnProperties.put("VALUE", usageType);
            } else if (columnAlias.equalsIgnoreCase("InvSWCategory.SW_CATEGORY_NAME")) {
                // Unlike the compliance and usage columns, a missing category is shown as not
                // assigned rather than null.
                String category = (String) tableContext
                .getAssociatedPropertyValue("InvSWCategory.SW_CATEGORY_NAME");
                if(category != null) {
                    category = I18NUtil.transformRemarks(category, null);
                } else {
                    category = I18N.getMsg("dc.common.NOT_ASSIGNED");
                }
                columnProperties.put("VALUE", category);
            } else if(columnAlias.equalsIgnoreCase("SW_COUNT")){
            	// The count is parsed through int, so "05" is shown as "5" and a missing value as
            	// "0". A non-integer value throws and shows "--".
            	Object tableValue = tableContext.getAssociatedPropertyValue("SW_COUNT");
            	int installationCount = tableValue != null?Integer.parseInt(String.valueOf(tableValue)):0;
            	String value = Integer.toString(installationCount);
            	columnProperties.put("VALUE", value);
            }else if(columnAlias.equalsIgnoreCase("InvSWSummary.SW_COUNT")){
            	// The summary count columns are shown with toString as is, with "0" when missing.
            	Object tableValue = tableContext.getAssociatedPropertyValue("InvSWSummary.SW_COUNT");
            	String value = tableValue != null?tableValue.toString():"0";
            	columnProperties.put("VALUE", value);
            }else if(columnAlias.equalsIgnoreCase("InvTechSWSummary.SW_COUNT")){
            	Object tableValue = tableContext.getAssociatedPropertyValue("InvTechSWSummary.SW_COUNT");
            	String value = tableValue != null?tableValue.toString():"0";
            	columnProperties.put("VALUE", value);
            }else if(columnAlias.equalsIgnoreCase("checkbox")){
            	// Builds an isDisabled payload for the row checkbox. In InvSWSummarySearch it is
            	// disabled for family 3. In InvSWSummary it is never disabled. In InvComputersBySW
            	// it is disabled when OS_PLATFORM is not 1 or the family is 3. Any other view
            	// leaves it enabled.
            	JSONObject val = new JSONObject();
            	boolean status = false;
            	if (viewName.equals("InvSWSummarySearch")){
            		Integer softwareFamily = (Integer) tableContext.getAssociatedPropertyValue("InvSW.SW_FAMILY");
            		if(softwareFamily.equals(3)){
            			status = true;
            		}
            	} else if (viewName.equals("InvSWSummary")){
            		status = false;
            	} else if (viewName.equals("InvComputersBySW")){
            		Integer osPlatForm = (Integer) tableContext.getAssociatedPropertyValue("Computer.OS_PLATFORM");
            		Integer softwareFamily = (Integer) tableContext.getAssociatedPropertyValue("InvSW.SW_FAMILY");
            		if(!osPlatForm.equals(1) || softwareFamily.equals(3)){
            			status = true;
            		}
            	}
            	val.put("isDisabled", status);
            	columnProperties.put("PAYLOAD", val);
            }else if (columnAlias.equalsIgnoreCase("InvSWInstalled.APP_INSTALLED_BY")){
            	// 1, 2 and 3 map to user-installed, default-installed and distributed-by-MDM, and
            	// any other value to unknown. A null value throws when unboxed by ==.
            	Integer appInstalledBy = (Integer)tableContext.getAssociatedPropertyValue("InvSWInstalled.APP_INSTALLED_BY");
            	String value;
            	if(appInstalledBy == 1){ 
            		value = I18N.getMsg("dc.inv.swDetails.USER_INSTALLED");
            	}else if(appInstalledBy == 2){
            		value = I18N.getMsg("dc.inv.swDetails.DEFAULT_INSTALLED");
            	}else if(appInstalledBy == 3){
            		value = I18N.getMsg("dc.inv.swDetails.DISTRIBUTED_MDM");
            	}else{
            		value = I18N.getMsg("dc.inv.unknown");
            	}
            	columnProperties.put("VALUE", value);
            }
}
        catch (Exception ex) {
            // Any failure, including parse errors and null unboxing, replaces whatever VALUE was
            // already set with "--", so a partial result never shows.
            out
                .log(
                    Level.WARNING,
                    "Inventory Management : Exception occured while rendering cell value for inventory softwares view ",
                    ex);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }

    /**
     * Splits the message on "\n" and joins the parts with "<br />"; for example "a\nb" becomes
     * "a<br />b". Null gives "". While the accumulator is still empty, a part replaces it rather
     * than appending, so leading empty lines vanish: "\nb" becomes "b". String.split also drops
     * trailing empty parts.
     */
    private String getJSString(String message) {

        String newMessage = "";

        if (message != null) {

            String[] messageSplit = message.split("\n");
            int length = messageSplit.length;

            for (int i = 0; i < length; i++) {
                String msgPart = messageSplit[i];
                String realMsgPart = msgPart;
                int len = msgPart.length();
                if (i != length - 1) {
                    realMsgPart = msgPart.substring(0, len);
                }
                if ("".equals(newMessage)) {
                    newMessage = realMsgPart;
                } else {
                    newMessage = newMessage + "<br />" + realMsgPart;
                }
            }
        }
        return newMessage;
    }
}
