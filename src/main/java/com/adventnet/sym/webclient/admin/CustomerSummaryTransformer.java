/*
 * Customizes the customer summary table by deciding which columns appear and by rewriting header
 * and cell attributes according to the user's roles, the license and whether the request is an
 * export (isExport=true). checkIfColumnRendererable filters columns first. renderHeader and
 * renderCell each let the superclass fill the rendered-attribute map, then overwrite entries such
 * as VALUE and LINK for specific column aliases. The AD connector cell reads two DataObjects that
 * the request must carry as the attributes ADConnectDO and BranchOfficeDO. Any exception while
 * rendering a cell is logged, and the cell shows a dash placeholder.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.RolecheckerTransformer;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * Table transformer for the customer summary view
 *
 */
public class CustomerSummaryTransformer extends RolecheckerTransformer
{
    /**
     * Used only by renderCell to record an exception before the placeholder is written.
     */
    private Logger logger = Logger.getLogger(CustomerSummaryTransformer.class.getName());

    /**
     * Decides whether a column appears at all. The home download link column is hidden in exports
     * and otherwise shown only to CA_Write holders, without consulting the superclass. Patch and
     * vulnerability count columns are dropped when the logged-in user lacks the matching read
     * role. Every other case defers to the inherited rule.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
    {
        String columnalias = tableContext.getPropertyName();

        if (columnalias.equalsIgnoreCase("BranchOffice_Home_Download_Link"))
        {
            ViewContext vc = (ViewContext) tableContext.getViewContext();
            HttpServletRequest request = vc.getRequest();
            String isExport = request.getParameter("isExport");

            if (isExport != null && isExport.equalsIgnoreCase("true"))
            {
                return false;
            }

            // Here the role comes from the servlet request, unlike the login-ID lookup used for
            // the other columns below.
            boolean temp = request.isUserInRole("CA_Write");
            return temp;
        }
        
        new VMPApplicationAddOnHandler();
        // Both roles are looked up for the current login ID through DCCoreUserHandler, and both
        // are read for every column, even columns that neither role affects.
        boolean isPatchRead = DCCoreUserHandler.isUserInRole(DCCoreUserHandler.getLoginId(), "PatchMgmt_Read");
        boolean isVmpRead = DCCoreUserHandler.isUserInRole(DCCoreUserHandler.getLoginId(), "VulnerabilityMgmt_Read");
        // The six ScopePatchReports columns need PatchMgmt_Read. Because this is an if/else-if, a
        // user lacking both roles who asks for ScopeVulSummary.TOTAL_VULN still reaches the second
        // test and is refused there.
        if (!isPatchRead && (columnalias.equalsIgnoreCase("ScopePatchReports.MISSING_PATCHES")
                || columnalias.equalsIgnoreCase("ScopePatchReports.INSTALLED_PATCHES")
                || columnalias.equalsIgnoreCase("ScopePatchReports.APPLICABLE_PATCHES")
                || columnalias.equalsIgnoreCase("ScopePatchReports.HIGHLY_VULNERABLE_COUNT")
                || columnalias.equalsIgnoreCase("ScopePatchReports.MODERATE_VULNERABLE_COUNT")
                || columnalias.equalsIgnoreCase("ScopePatchReports.HEALTHY_COUNT"))) {
            return false;
        } else if (!isVmpRead && (columnalias.equalsIgnoreCase("ScopeVulSummary.TOTAL_VULN") || columnalias.equalsIgnoreCase("TOTAL_MISCON_COUNT"))) {
            return false;
        }

        // Columns not refused above must still pass the inherited check.
        return super.checkIfColumnRendererable(tableContext);
    }

    /**
     * Runs the inherited header rendering first so the attribute map is filled, then overwrites
     * VALUE for two columns. The customer-ID header is blanked for exports and for users outside
     * the admin role. The AD connector header gets a clickable help icon, except in exports, where
     * only the plain localized heading is written.
     */
    public void renderHeader(TransformerContext tableContext)
    {
        super.renderHeader(tableContext);
        HashMap headerProperties = (HashMap) tableContext.getRenderedAttributes();
        String columnalais = tableContext.getPropertyName();
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        // A missing parameter, or any value other than true in any letter case, means a normal
        // page render.
        String isExport = request.getParameter("isExport");
        
        // Overriding Header Name for Customer Table
        
        if (columnalais.equals("CustomerInfo.CUSTOMER_ID")) {
            
            if (isExport != null && isExport.equalsIgnoreCase("true")) {
                headerProperties.put("VALUE", "");
            }
            else if (!SYMClientUtil.isUserInAdminRole(request)) {
                headerProperties.put("VALUE", "");
            }
        }

        if (columnalais.equals("ADConnector_Config_Link")) 
        {
            String heading = I18N.getMsg("dc.admin.som.msp.AD_Connector");
            if (isExport != null && isExport.equalsIgnoreCase("true")) {
                headerProperties.put("VALUE", heading);
            } 
            else {
                // The help image calls showHelpTip with a message key for the tip text. Exports
                // skip it so that no markup ends up in the exported heading.
                String adConnectorToolTip = heading + " &nbsp;<img width=\"16\" height=\"16\" border=\"0\" align=\"absmiddle\" src=\"/images/help_small.gif\" id=\"adConnectorHelp\" alt=\"Help\" style=\"cursor: pointer;\" onclick=\"showHelpTip('adConnectorHelp','AD Connector','dc.admin.som.msp.ad_connector_help');\"/>";
                headerProperties.put("VALUE", adConnectorToolTip);
            }
        }
    }

    /**
     * Lets the superclass fill the cell's attributes, then rewrites VALUE or clears LINK depending
     * on the column alias. Only the first matching branch of the chain runs. After the chain,
     * count columns listed by checkValueIsZero get a final pass that turns a missing value into 0
     * and removes links from zero counts.
     */
    public void renderCell(TransformerContext tableContext)
    {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();
            String columnalais = tableContext.getPropertyName();
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            String isExport = request.getParameter("isExport");
            // This is the row's customer ID, not the cell's own value. It is read once because
            // several branches embed it in element IDs and script arguments.
            Long customerID = (Long) tableContext.getAssociatedPropertyValue("CustomerInfo.CUSTOMER_ID");
            if (columnalais.equals("CustomerInfo.CUSTOMER_ID")) 
            {

                // Exports drop the action cell's content, and renderHeader blanks its heading
                // under the same parameter.
                if (isExport != null && isExport.equalsIgnoreCase("true")) {
                    columnProperties.put("VALUE", "");
                }
                else if (request.isUserInRole("CA_Write"))
                {
                    String customerName = (String) tableContext.getAssociatedPropertyValue("CustomerInfo.CUSTOMER_NAME");
                    // showActionMenu toggles the container ID customerviewmenu_<id>, so each row's
                    // menu gets its own ID; for customer 5 that is customerviewmenu_5.
                    String menuHTML="<a href='javascript:void(0);' onclick=\"showActionMenu('customerviewmenu_" + customerID + "')\"><img src='/images/action_dropdown.png' height='16' width='20' title='"+I18N.getMsg("dc.common.ACTIONS")+"'></a>";
                        menuHTML+="<div id='customerviewmenu_" + customerID + "' class='hide'>";
                            menuHTML+="<div class='actionDropDown'><ul>";
                            menuHTML+="<div class='dropdown_pointer'><img src='/images/dropdown_point.png' width='11' height='19'></div>";
                            menuHTML+="<li onclick=\"closeDialog();addBranchCustomerSelected('" + customerID + "')\" >"+ I18N.getMsg("desktopcentral.common.addremoteoffice")+"</li>";
                            menuHTML+="<li onclick=\"closeDialog();editCustomer('" + customerID + "')\" >"+ I18N.getMsg("dc.common.MODIFY")+"</li>";
                            // The customer name is URL-encoded as UTF-8 both in the removeCustomer
                            // query string and in the confirmation argument. A space therefore
                            // becomes + and an ampersand becomes %26 instead of splitting the
                            // query.
                            menuHTML+="<li onclick=\"closeDialog();confirmAction('/cmInfo.do?actionToCall=removeCustomer&customerID=" + customerID + "&customerName=" + URLEncoder.encode(customerName,"UTF-8") + "', '" + URLEncoder.encode(customerName,"UTF-8") + "', '" + customerID + "')\">"+ I18N.getMsg("dc.common.DELETE")+"</li>";
                            menuHTML+="</ul></div></div>";

                    String actionStr = "<a href=\"javascript:addBranchCustomerSelected('"+ customerID+ "')\" class=\"bodytext\"><img src=\"/images/addRemoteOffice.png\" width=\"15\" height=\"14\" border=\"0\" align=\"absmiddle\" alt=\"Add Remote Office\" title=\""+ I18N.getMsg("desktopcentral.common.addremoteoffice")+"\"></a>&nbsp;&nbsp;";
                    actionStr += "<a href=\"javascript:editCustomer('"+ customerID+"')\" class=\"bodytext\"><img src=\"/images/modify.png\" width=\"13\" height=\"13\" border=\"0\" align=\"absmiddle\" alt=\"Edit Customer\" title=\""+I18N.getMsg("desktopcentral.common.Edit_Customer")+"\"></a>&nbsp;&nbsp;";
                    actionStr += "<a href=\"javascript:confirmAction('/cmInfo.do?actionToCall=removeCustomer&customerID=" + customerID + "&customerName=" + URLEncoder.encode(customerName,"UTF-8") + "', '"+URLEncoder.encode(customerName,"UTF-8")+"', '"+customerID+"')\" class=\"bodytext\"><img src=\"/images/delete.png\" width=\"13\" height=\"13\" border=\"0\" align=\"absmiddle\" alt=\"Delete Customer\" title=\""+ I18N.getMsg("dc.common.Delete_Customer")+"\"></a>&nbsp;&nbsp;";
                            
                    columnProperties.put("VALUE", menuHTML);
                }
                else
                {
                    columnProperties.put("VALUE", "");
                }

            }
            else if (columnalais.equals("ComputerLimitToCustomerMapping.NO_OF_COMPUTERS"))
            {
                // Concatenating with an empty string turns a missing value into the text null,
                // which does not equal 0, so only a real zero limit is rewritten.
                String columnValue = "" + columnProperties.get("VALUE");
                if (columnValue.equals("0")) {
                    // A zero limit shows as a dash under a free license and as the localized
                    // no-limit message otherwise.
                    if (LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
                        columnProperties.put("VALUE", "--");
                    }
                    else {
                        String replaceValue = I18N.getMsg("dc.admin.common.no_limit");
                        columnProperties.put("VALUE", replaceValue);
                    }
                }
            }
            else if (columnalais.equals("CustomerInfo.TIMEZONE")) 
            {
                String timeZone = (String) tableContext.getPropertyValue();
                if (timeZone != null) {
                    // The trimmed text is the first 15 characters of the formatted zone plus an
                    // ellipsis. The full text is kept as ACTUAL_VALUE for the named mouse-over
                    // displayer, while VALUE is emptied.
                    columnProperties.put("TRIMMED_VALUE", SyMUtil.getFormattedTimeZone(timeZone).substring(0, 15) + "...");
                    columnProperties.put("ACTUAL_VALUE", SyMUtil.getFormattedTimeZone(timeZone));
                    columnProperties.put("MESSAGE_DISPLAYER", "showMessageOnTextMouseOver");
                    columnProperties.put("VALUE", "");
                }
                else {
                    columnProperties.put("VALUE", "--");
                }
            }
            else if (columnalais.equals("ManagedComputer.RESOURCE_ID"))
            {
                // A missing value counts as 0 managed systems.
                // Without CA_Write the value is still shown but not linked.
                if (!request.isUserInRole("CA_Write")) {
                    columnProperties.put("LINK",null);
                }
                long managedSystems = 0l;
                Long allocatedValue = null;
                String limitmoverOvertext = "";
                if (columnProperties.get("VALUE") != null) {
                    managedSystems = Long.valueOf(columnProperties.get("VALUE").toString());
                }
                // The limit comes from the same row's NO_OF_COMPUTERS value, which the branch
                // above displays as no limit when it is 0.
                allocatedValue = Long.valueOf((tableContext.getAssociatedPropertyValue("ComputerLimitToCustomerMapping.NO_OF_COMPUTERS").toString()));
                limitmoverOvertext = I18N.getMsg("desktopcentral.admin.about_to_reach_limit");
                
                // With a zero limit no percentage is taken, which also avoids a division by zero,
                // and VALUE keeps whatever the superclass set.
                if (allocatedValue != 0) {
                    // Long division truncates. 74 of 100 gives 74 and stays plain, 3 of 4 gives 75
                    // and turns orange, 99 of 100 is still orange, exactly 100 turns red, and 150
                    // of 100 gives 150 and falls through to plain text.
                    Long diffPercent = (managedSystems * 100) / allocatedValue;
                    if ((diffPercent >= 75) && (diffPercent < 100)) {

                        columnProperties.put("VALUE", "<div style=\"color:orange;\" onmouseover=\"return overlib('" + limitmoverOvertext + "', WIDTH , '150',FGCOLOR, '#faf8de' , BGCOLOR, '#d9ca66');\"  onmouseout=\"return nd()\">" + managedSystems + "</div>");
                    }
                    else if (diffPercent == 100) {
                        columnProperties.put("VALUE", "<div style=\"color:red;\" onmouseover=\"return overlib('" + limitmoverOvertext + "', WIDTH , '150',FGCOLOR, '#faf8de' , BGCOLOR, '#d9ca66');\"  onmouseout=\"return nd()\">" + managedSystems + "</div>");
                    }
                    else {
                        columnProperties.put("VALUE", "" + managedSystems);
                    }
                }
            }            

            else if (columnalais.equals("BranchOffice_Download_Link")
                         || columnalais.equals("BranchOffice_Home_Download_Link")) 
            {

                // The property value serves only as a presence test. Any non-null value gets the
                // download icon, and null gets a link that creates an agent for this customer.
                Object branchOfficeCount = tableContext.getPropertyValue();
                if (branchOfficeCount != null) {
                    // showAvailableAgents receives both the ID of the empty div Cust<id> written
                    // just before the link, for example Cust5, and the bare customer ID.
                    String link = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<div style=\"position:absolute;\" id=\"Cust" + customerID + "\"></div><a href=\"javascript:showAvailableAgents('Cust" + customerID + "','" + customerID + "')\" ><img src=\"images/download_this.gif\"></a>";
                    columnProperties.put("VALUE", link);
                }
                else 
                {

                    String add = "<img src=\"images/add.gif\" height=\"16\" width=\"16\" align=\"absmiddle\"><a class=\"whitetxt fontNormal\" href=\"javascript:addBranchCustomerSelected('" + customerID + "');\">" + I18N.getMsg("dc.admin.common.CREATE_AGENT") + "</a>";
                    columnProperties.put("VALUE", add);
                }
            }

            else if (columnalais.equals("ADConnector_Config_Link")) {

                // Both DataObjects come from request attributes. When one is absent or empty, its
                // step is skipped rather than failing.
                DataObject adConnectDO = (DataObject) request.getAttribute("ADConnectDO");
                String selectedADConnectorForExport="--";

                if (adConnectDO != null)
                {   
                    if (!adConnectDO.isEmpty())
                    {   
                        // Picks the Resource row selected by this row's customer ID. Its NAME and
                        // RESOURCE_ID identify the customer's configured connector.
                        Criteria cri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
                        Row resRow = adConnectDO.getRow("Resource", cri);
                        if (resRow != null) 
                        {
                            Long configResID =  (Long) resRow.get("RESOURCE_ID");
                            selectedADConnectorForExport = (String)resRow.get("NAME");
                            // The name is HTML-escaped before it is placed in element text, while
                            // the raw name is kept for export output.
                            String connectorNameHtml = escapeHtml(resRow.get("NAME"));
                            // Two views of the same connector are written. One is a visible edit
                            // box that calls editAdConnector. The other is a hidden combo whose
                            // title passes the connector's resource ID to showAllConnectors.
                            String divRO = "<div class=\"edit cursorPointer roEdit\" onmouseover=\"showEditImage(this);\" onmouseout=\"hideEditImage(this);\" id=\""+customerID+"_editContainer\" style=\"width:157px\" onclick=\"editAdConnector('"+customerID+"');\"><span style=\"padding: 3px 10px 3px 10px;\">"+connectorNameHtml+"</span><img class=\"adEditImage hide\"  src=\"/images/modify.png\"/></div>";
                            divRO+= "<div class=\"filtercombo cursorPointer hide\" id=\""+customerID+"_container\"><div id=\""+customerID+"_title\" onclick=\"showAllConnectors('"+customerID+"','"+configResID+"');\">"+connectorNameHtml+"</div></div>";
                            columnProperties.put("VALUE", divRO);
                        }
                    }
                }

                DataObject branchOfficeDO = (DataObject)request.getAttribute("BranchOfficeDO");
                String add = null;
                // This default applies only while VALUE is still null, that is, when neither the
                // superclass nor the connector lookup above set one.
                if ( columnProperties.get("VALUE") == null ){
                    add = "<a href=\"javascript:addADConnectorSelected('"+customerID+"');\">"+I18N.getMsg("dc.common.CONFIGURE")+"</a>";
                    
                    if (branchOfficeDO!=null){
                        if(!branchOfficeDO.isEmpty()){
                            // When the customer has a BranchOfficeDetails row with HAS_MASTERAGENT
                            // set, the Configure link is replaced by a connector selector that
                            // calls showAllConnectors with an empty resource ID.
                            Row branchRow= branchOfficeDO.getRow("BranchOfficeDetails",new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"),true,0).and(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"),customerID,0));
                            if(branchRow!=null) {
                                add = "<div class=\"filtercombo cursorPointer\" id=\""+customerID+"_container\"><div id=\""+customerID+"_title\" onclick=\"showAllConnectors('"+customerID+"','');\">"+ I18N.getMsg("dc.addComputer.select_ad_connector")+"</div></div>";
                            }
                        }   
                    }
                    columnProperties.put("VALUE", add);
                 }
                
                // Exports overwrite any markup built above with the connector's plain name, or
                // with -- when no connector row was found.
                if (isExport != null && isExport.equalsIgnoreCase("true"))
                {
                    columnProperties.put("VALUE", selectedADConnectorForExport);
                }
            }
            else if (columnalais.equals("BranchOffice_Count") || 
                        ( columnalais.equals("ManagedComputer.RESOURCE_ID"))  ||
                            columnalais.equals("ManagedDevice.RESOURCE_ID") ||
                                columnalais.equals("ManagedComputer.MANAGED_COMPUTER") ||
                                    columnalais.equals("InvTechCompleteSummary.MANAGED_COMPUTER") ||
                                        columnalais.equals("CustomerInfo.CUSTOMER_NAME"))
            {
                
                // For these navigation columns the value stays, but users without CA_Write lose
                // the link.
                boolean hasAccess = request.isUserInRole("CA_Write");
                if(!hasAccess)
                {
                    columnProperties.put("LINK",null);        
                }
                
            }
            else if (columnalais.equals("CustomerPatchReports.MISSING_PATCHES")){
                // The missing-patches count keeps its link only for PatchMgmt_Read holders.
                boolean hasAccess = request.isUserInRole("PatchMgmt_Read");
                if(!hasAccess)
                {
                    columnProperties.put("LINK",null);        
                }
            }

            
            else if (columnalais.equals("InvTechCompleteSummary.TOTAL_SW")){
                // The software total keeps its link only for Inventory_Read holders.
                boolean hasAccess = request.isUserInRole("Inventory_Read");
                if(!hasAccess)
                {
                    columnProperties.put("LINK",null);        
                }
            }            
           else if (columnalais.equals("InvTechCompleteSummary.PROHIBITED_SW")){
                // The prohibited-software link survives if the user holds either Report_Read or
                // Inventory_Read. Only lacking both removes it.
                boolean hasReportAccess = request.isUserInRole("Report_Read");
                boolean hasInventoryAccess = request.isUserInRole("Inventory_Read");
                if(!hasReportAccess && !hasInventoryAccess)
                {
                    columnProperties.put("LINK",null);        
                }
            }
            
            // Runs after every branch above, so it sees markup written there. A colored
            // managed-systems div is not 0, so it keeps its link.
            if (checkValueIsZero(columnalais)) {
                // Concatenation turns a missing VALUE into the text null, so the non-null test
                // always holds and the null text check does the real work. Null becomes 0 with no
                // link, and an exact 0 keeps its text but loses its link.
                String value = ""+columnProperties.get("VALUE");
                if (value != null && !value.equalsIgnoreCase("null")){
                    if (value.equals("0")) {
                        columnProperties.put("LINK",null);
                    }
                }
                else {
                    columnProperties.put("VALUE","0");
                    columnProperties.put("LINK",null);
                }
            }
        }
        catch(Exception ex)
        {
            // Any exception above lands here, including a failed cast or number parse. VALUE is
            // then overwritten with an indented dash.
            logger.log(Level.WARNING, "Exception occured while rendering cell value in CustomerSummaryTransformer ",ex);
            HashMap columnProperties = (HashMap) tableContext.getRenderedAttributes();
            columnProperties.put("VALUE",  "&nbsp;&nbsp;&nbsp;&nbsp;--");
        }
    }

    
    /**
     * Escapes the five HTML-significant characters. For example, O'Brien & Co becomes O&#39;Brien
     * &amp; Co. A null argument becomes the text "null".
     */
    private static String escapeHtml(Object value)
    {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Characters are handled one by one, so existing entities are escaped again; &amp;
            // becomes &amp;amp;.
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
     * Answers whether an alias is one of the count columns whose zero or missing values get the
     * final pass in renderCell. The match is exact and case-sensitive, so
     * ScopePatchReports.HEALTHY_COUNT is listed while scopepatchreports.healthy_count is not. The
     * list is rebuilt on every call.
     */
    private boolean checkValueIsZero(String columnAlias)
    {
        List list = new ArrayList();
        list.add("CustomerPatchReports.MISSING_PATCHES");
        list.add("CustomerPatchReports.INSTALLED_PATCHES");
        list.add("CustomerPatchReports.APPLICABLE_PATCHES");
        list.add("CustomerPatchReports.HIGHLY_VULNERABLE_COUNT");
        list.add("CustomerPatchReports.MODERATE_VULNERABLE_COUNT");
        list.add("CustomerPatchReports.HEALTHY_COUNT");
        list.add("CustomerPatchReports.TOTAL_SYSTEMS");
        list.add("TechnicianPatchReports.MISSING_PATCHES");
        list.add("TechnicianPatchReports.INSTALLED_PATCHES");
        list.add("TechnicianPatchReports.APPLICABLE_PATCHES");
        list.add("TechnicianPatchReports.HIGHLY_VULNERABLE_COUNT");
        list.add("TechnicianPatchReports.MODERATE_VULNERABLE_COUNT");
        list.add("TechnicianPatchReports.HEALTHY_COUNT");
        list.add("TechnicianPatchReports.TOTAL_SYSTEMS");
        list.add("ScopePatchReports.MISSING_PATCHES");
        list.add("ScopePatchReports.INSTALLED_PATCHES");
        list.add("ScopePatchReports.APPLICABLE_PATCHES");
        list.add("ScopePatchReports.HIGHLY_VULNERABLE_COUNT");
        list.add("ScopePatchReports.MODERATE_VULNERABLE_COUNT");
        list.add("ScopePatchReports.HEALTHY_COUNT");
        list.add("ScopePatchReports.TOTAL_SYSTEMS");
        list.add("InvTechCompleteSummary.MANAGED_COMPUTER");
        list.add("InvTechCompleteSummary.TOTAL_SW");
        list.add("InvTechCompleteSummary.PROHIBITED_SW");
        list.add("InvTechCompleteSummary.LIC_EXPIRED");
        list.add("InvTechCompleteSummary.UNDER_LICENSED");
        list.add("InvTechCompleteSummary.OVER_LICENSED");
        list.add("InvTechCompleteSummary.IN_COMPLIANCE");
        list.add("ManagedComputer.RESOURCE_ID");
        list.add("ManagedDevice.RESOURCE_ID");
        list.add("BranchOffice_Count");
        list.add("InvCompleteSummary.TOTAL_SW");
        list.add("InvCompleteSummary.PROHIBITED_SW");
        return list.contains(columnAlias);
    }

   
}
