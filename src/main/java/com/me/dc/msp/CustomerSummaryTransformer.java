/*
 * Decides, per table column and per cell, what a customer summary grid shows, based on the
 * logged-in user's roles, MSP and integration setup, licence state and whether the request is an
 * export. checkIfColumnRendererable hides or shows whole columns, renderHeader blanks the customer
 * ID header, and renderCell dispatches on the column's property name. For each cell it rewrites
 * the VALUE, LINK and PAYLOAD entries in the rendered-attribute map produced by the superclass. An
 * "isExport" request parameter of "true" switches several cells from JSON payloads to plain text.
 * Some cells read count maps and DataObjects stored as request attributes.
 */
package com.me.dc.msp;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.adventnet.sym.webclient.common.transformer.RolecheckerTransformer;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Role-aware transformer for the customer summary view; columns and cells it does not handle keep
 * the behaviour of RolecheckerTransformer.
 */
public class CustomerSummaryTransformer extends RolecheckerTransformer{
    private Logger logger = Logger.getLogger(CustomerSummaryTransformer.class.getName());
    
    /**
     * This method is used to determines whether certain column to be rendered based on the role of the current user
     * @param tableContext
     * @return boolean
     * @throws Exception 
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) 
            throws Exception {
        // Property names are compared case-insensitively here, while renderCell matches most names
        // with case-sensitive equals.
        String alias = tableContext.getPropertyName();
        boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
        if (alias.equalsIgnoreCase("BranchOffice_Home_Download_Link")) {
            ViewContext vc = tableContext.getViewContext();
            HttpServletRequest request = vc.getRequest();
            String isExport = request.getParameter("isExport");
            // During export the home download link column is dropped whatever the user's role.
            if (isExport != null && isExport.equalsIgnoreCase("true")) {
                return false;
            }
            // Returns straight away for this column, so the superclass role check is never applied
            // to it.
            return request.isUserInRole("CA_Write");
        }

        if (alias.equalsIgnoreCase("InvCompleteSummary.TOTAL_SW") || alias.equalsIgnoreCase("InvCompleteSummary.PROHIBITED_SW")) {
            ViewContext vc = tableContext.getViewContext();
            HttpServletRequest request = vc.getRequest();
            // Both software count columns depend only on Inventory_Read, again without the
            // superclass check.
            return request.isUserInRole("Inventory_Read");
        }
        if(alias.equalsIgnoreCase("IS_ACTIVE") || alias.equalsIgnoreCase("INTEGRATED_CUSTOMER_NAME")){
            // Integration columns need both MSP mode and a bundled integration; when both hold,
            // the column is not accepted yet but falls through to the checks below.
            if (!isMsp || !ApiFactoryProvider.getIntegrationDMAPI().isBundledIntegration()) {
                return false;
            }
        }
        new VMPApplicationAddOnHandler();
        // Role lookups use the current login ID rather than the request, unlike the
        // request.isUserInRole checks above.
        Boolean isPM = DCCoreUserHandler.isUserInRole(DCCoreUserHandler.getLoginId(), "PatchMgmt_Read");
        if(!isPM && alias.equalsIgnoreCase("ScopePatchReports.MISSING_PATCHES")){
            return false;
        }
        // Either OSD imaging or OSD deployment read access is enough to count as an OSD viewer.
        Boolean isOsdView = DMUserHandler.isUserInRole(DCCoreUserHandler.getLoginId(), "OSD_Imaging_Read") || DMUserHandler.isUserInRole(DCCoreUserHandler.getLoginId(), "OSD_Deployment_Read");
        if (alias.equalsIgnoreCase("DeployedMachines.MACHINE_ID")) {
            // The machine ID column needs the OSD module enabled as well as one of those roles.
            return DMModuleHandler.isOSDEnabled() && isOsdView;
        }
        return super.checkIfColumnRendererable(tableContext);
    }

    /**
     * With this method, you can set the properties that specifically apply to
     * the header cell.
     *
     * @param tableContext Container for all the table and column context related information.
     */
    public void renderHeader(TransformerContext tableContext) {
        // The superclass fills the header attributes first, so the override below replaces its
        // value instead of being overwritten.
        super.renderHeader(tableContext);
        java.util.HashMap headerProperties = tableContext.getRenderedAttributes();
        String customerAlias = tableContext.getPropertyName();
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        String isExport = request.getParameter("isExport");
        // The customer ID header text is emptied when exporting or when the user lacks CA_Write;
        // otherwise the superclass value stays.
        if (customerAlias.equals("CustomerInfo.CUSTOMER_ID")) {
            if (isExport !=null && isExport.equalsIgnoreCase("true")) {
                headerProperties.put("VALUE", "");
            } else if (!request.isUserInRole("CA_Write")) {
                headerProperties.put("VALUE", "");
            }
        }
    }

    /**
     * With this method, you can set the properties that specifically apply to
     * the data cell.
     *
     * @param tableContext Container for all the table and column context related information.
     */
    public void renderCell(TransformerContext tableContext) {
        try {
            // The superclass populates VALUE and related attributes, which several branches below
            // read back before overriding them.
            super.renderCell(tableContext);
            String defaultText = "";
            java.util.HashMap columnProperties = tableContext.getRenderedAttributes();
            String name = tableContext.getPropertyName();
            tableContext.getDisplayName();
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            String isExport = request.getParameter("isExport");
            // The row's customer ID is the key for the count maps and DataObject lookups in later
            // branches.
            Long customerID = (Long) tableContext.getAssociatedPropertyValue("CustomerInfo.CUSTOMER_ID");
            if (name.equals("CustomerInfo.CUSTOMER_ID")) {
                // The customer ID column shows no text of its own; its content is carried in
                // PAYLOAD.
                columnProperties.put("VALUE", "");
                
                JSONObject payload = new JSONObject();
                // Integration details are fetched only when the row has an IS_ACTIVE value;
                // otherwise an empty payload is stored.
                if(tableContext.getAssociatedPropertyValue("IS_ACTIVE") != null){ //No I18N
                    java.util.Map<String,String> integratedProductDetails = IntegrationDBUtil.getIntegratedProductDetailsOfCustomer(customerID);
                    String productName = integratedProductDetails.get("integrationProductName");
                    // A customer counts as belonging to another product only when the product name
                    // is non-null and non-empty.
                    Boolean isOtherProductCustomer = ((productName != null) && (!productName.isEmpty()));
                    payload.put("isOtherProductCustomer",isOtherProductCustomer);
                    // Defaults apply to every product: delete disabled and dissociation off. Only
                    // "ConnectWise PSA" turns delete on and enables dissociation. "SDP" keeps the
                    // defaults but gets a full display name, and other products keep their raw
                    // name with no icon path.
                    boolean isDeleteDisabled = true;
                    boolean isDissociationEnabled = false;
                    if(isOtherProductCustomer){
                        if(productName.equalsIgnoreCase("SDP")){
                            productName = "ManageEngine ServiceDesk Plus MSP";
                            payload.put("path", "/images/sdps_small.gif");
                        }
                        else if(productName.equalsIgnoreCase("ConnectWise PSA")){ // No I18N
                            isDeleteDisabled = false;
                            isDissociationEnabled = true;
                            payload.put("path", "/images/admin/cw_manage_blue.svg"); // No I18N
                        }
                        payload.put("productName",productName);
                        payload.put("integrationProductId", integratedProductDetails.get("integrationProductId")); // No I18N
                        payload.put("isDeleteDisabled", isDeleteDisabled);
                        payload.put("isDissociationEnabled", isDissociationEnabled);
                    }
                }
                columnProperties.put("PAYLOAD", payload);
            }
            else if(name.equals("ComputerLimitToCustomerMapping.NO_OF_COMPUTERS")){
                // Concatenating with "" turns a null VALUE into "null", so only a value of exactly
                // "0" is rewritten. A 0 shows "--" on a free licence and the localized no-limit
                // text otherwise.
                String alias = "" + columnProperties.get("VALUE");
            	if (alias.equals("0")) {
                    if(com.me.devicemanagement.framework.server.license.LicenseProvider.getGeneralLicenseAPI().isFreeLicense())
                    {
                        columnProperties.put("VALUE", "--");
                    }
                    else
                    {
                        String replaceValue = I18N.getMsg("dc.admin.common.no_limit", new Object[0]);
                        columnProperties.put("VALUE", replaceValue);
                    }
            	}
            }
            else if(name.equals("CustomerInfo.TIMEZONE")){
                String value = (String) tableContext.getPropertyValue();
                if (value != null) {                    
                    // Non-null zone IDs are reformatted for display, and a null zone shows "--".
                    columnProperties.put("VALUE", SyMUtil.getFormattedTimeZone(value));
                } else {
                    columnProperties.put("VALUE", "--");
                }
            }
            else if(name.equals("ManagedComputer.RESOURCE_ID")){
                long managedDevices =0;
                // The managed count stays 0 when the superclass left no VALUE.
                if(columnProperties.get("VALUE") != null){
                    managedDevices = Long.parseLong(columnProperties.get("VALUE").toString());
                }
            	JSONObject payload = new JSONObject();
                // A null NO_OF_COMPUTERS value throws on toString, and the catch block then
                // renders the cell as "--".
                Long allocatedValue = Long.valueOf(tableContext.getAssociatedPropertyValue("ComputerLimitToCustomerMapping.NO_OF_COMPUTERS").toString());
                if(allocatedValue!=0){
                    // Uses integer percentage arithmetic: 45 managed of 60 allocated gives 4500 /
                    // 60 = 75. An allocation of 0 is skipped, which avoids dividing by zero.
                    Long diffPercent = managedDevices *100 / Long.parseLong(allocatedValue.toString());
                    payload.put("diffPercent", diffPercent);
                }
            	payload.put("managedSystems", managedDevices);
            	columnProperties.put("PAYLOAD", payload);
            	columnProperties.put("VALUE", managedDevices);
            }
            else if (name.equals("ManagedDevice.RESOURCE_ID")) {
                // Without CA_Write only the link is removed, and the counts keep the superclass
                // rendering.
                boolean hasAccess = request.isUserInRole("CA_Write");
                if (!hasAccess) {
                    columnProperties.put("LINK", null);
                }else{
                long managedDevices =0;
                long configureDevices=0;
                    // In SAS mode both counts come from request-attribute maps keyed by customer
                    // ID, and a customer absent from a map keeps 0. A missing map attribute throws
                    // and ends in the catch block.
                    if (CustomerInfoUtil.isSAS()) {
                        java.util.Map<Long, Integer> customerVsManagedDeviceCount = (java.util.Map<Long, Integer>) viewContext.getRequest().getAttribute("customerVsManagedDeviceCount");
                        if (customerVsManagedDeviceCount.containsKey(customerID)) {
                            managedDevices = customerVsManagedDeviceCount.get(customerID);
                        }
                        java.util.Map<Long, Integer> customerVsAllotedDeviceCount = (java.util.Map<Long, Integer>) viewContext.getRequest().getAttribute("customerVsAllotedDeviceCount");
                        if (customerVsAllotedDeviceCount.containsKey(customerID)) {
                            configureDevices = customerVsAllotedDeviceCount.get(customerID);
                        }
                        // Writing the managed count into VALUE lets the shared parse below treat
                        // both modes the same way.
                        columnProperties.put("VALUE", String.valueOf(managedDevices));
                    } else {
                        // Outside SAS the allotted count comes from the row's NO_OF_DEVICES, and
                        // the managed count from the superclass VALUE.
                        configureDevices = Long.parseLong(tableContext.getAssociatedPropertyValue("DeviceLimitToCustomerMapping.NO_OF_DEVICES").toString());
                    }
                    if(columnProperties.get("VALUE") != null){
                    // A non-numeric VALUE throws NumberFormatException, which the catch block
                    // handles.
                    managedDevices = Long.parseLong(columnProperties.get("VALUE").toString());
                    }
                    // Export gets the plain managed count. The view gets a payload, for example 30
                    // of 120 devices giving diffPercent 25, with VALUE left blank.
                    if (isExport != null && isExport.equalsIgnoreCase("true")) {
                        columnProperties.put("VALUE", "" + managedDevices);
                    } else {
                        JSONObject payload = new JSONObject();
                        if (configureDevices != 0) {
                            Long diffPercent = managedDevices * 100 / configureDevices;
                            payload.put("diffPercent", diffPercent);
                        }
                        payload.put("managedDevices", managedDevices);
                        columnProperties.put("PAYLOAD", payload);
                        columnProperties.put("VALUE", defaultText);
                    }
                }
            }
            else if(name.equals("BranchOffice_Download_Link") || name.equals("BranchOffice_Home_Download_Link")){
                Object branchCount = tableContext.getPropertyValue();
                // Any non-null property value selects the DOWNLOAD_AGENT token, and null selects
                // CREATE_AGENT.
                if(branchCount != null) {
                    columnProperties.put("VALUE", "DOWNLOAD_AGENT");
                } else {
                    columnProperties.put("VALUE", "CREATE_AGENT");
                }
            }
            else if(name.equals("ADConnector_Config_Link")){ //No I18N
            	JSONObject payload = new JSONObject();
            	DataObject adConnectDO = (DataObject)request.getAttribute("ADConnectDO");
                // "--" is the exported text when no connector matches this customer.
                String selectedADConnectorForExport = "--";

            	if(adConnectDO != null && !adConnectDO.isEmpty()){ 
            		// Selects the Resource row whose CUSTOMER_ID equals this row's customer.
            		Row selectedConnectorRow = adConnectDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0)); //No I18N
            		if(selectedConnectorRow != null){ 
            			payload.put("configResID", (Long) selectedConnectorRow.get("RESOURCE_ID")); //No I18N
            			selectedADConnectorForExport = String.valueOf(selectedConnectorRow.get("NAME")); //No I18N
            			payload.put("selectedADConnectorForExport",selectedADConnectorForExport); //No I18N
            			// Setting VALUE to empty text here makes the branch office check below
            			// skip. It is also skipped when the superclass already left a non-null
            			// VALUE.
            			columnProperties.put("VALUE",defaultText);
            		}
            	}
            	DataObject branchOfficeDO = (DataObject)request.getAttribute("BranchOfficeDO");
            	if(columnProperties.get("VALUE") == null && branchOfficeDO != null && !branchOfficeDO.isEmpty()){
            		// Matches a branch office row for this customer whose HAS_MASTERAGENT is true.
            		Row branchOfficeRow = branchOfficeDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"),true,0).and(  //No I18N
            				new Criteria(Column.getColumn("BranchOfficeDetails","CUSTOMER_ID"),customerID,0))); //No I18N
            		if(branchOfficeRow != null){
            			payload.put("branchOfficeDOExist",true); //No I18N
            		}
            	}
            	columnProperties.put("PAYLOAD",payload); //No I18N
            	// VALUE is always cleared for the view, and an export replaces it with the
            	// connector name or "--".
            	columnProperties.put("VALUE",defaultText); //No I18N	
            	if(isExport != null && isExport.equalsIgnoreCase("true")){
            		columnProperties.put("VALUE",selectedADConnectorForExport); //No I18N
            	}
            }else if (name.equals("ManagedComputer.MANAGED_COMPUTER")||name.equals("CustomerInfo.CUSTOMER_NAME")) {
                // Users without CA_Write see the name or count without a link.
                boolean hasAccess = request.isUserInRole("CA_Write");
                if (!hasAccess) {
                    columnProperties.put("LINK", null);
                }

            }else if (name.equals("ScopePatchReports.MISSING_PATCHES")) {

                // The missing patches link needs PatchMgmt_Read, in line with the column check
                // done earlier.
                boolean hasAccess = request.isUserInRole("PatchMgmt_Read");
                if (!hasAccess) {
                    columnProperties.put("LINK", null);
                }
            }
        else if(name.equals("DeviceLimitToCustomerMapping.NO_OF_DEVICES")){
            	// A null licence type would throw at the "F" comparison below and fall to the
            	// catch block.
            	String licType = LicenseProvider.getInstance().getLicenseType();
                java.util.Map<Long, Integer> customerVsAllotedDeviceCount = (java.util.Map<Long, Integer>) viewContext.getRequest().getAttribute("customerVsAllotedDeviceCount");

            	String alias = "0";
                // Only SAS mode overwrites VALUE from the map, defaulting to "0" when the customer
                // is missing. Other modes keep the superclass value.
                if(CustomerInfoUtil.isSAS()){
                    if (customerVsAllotedDeviceCount.containsKey(customerID)) {
                        alias = String.valueOf(customerVsAllotedDeviceCount.get(customerID));
                    }
                    columnProperties.put("VALUE", alias);
                }
            	alias = "" + columnProperties.get("VALUE");
                // A "0" becomes "--" when the licence type is "F" and becomes the no-limit text
                // otherwise.
                if (alias.equals("0")) {
                    if(licType.equals("F"))
                    {
                        columnProperties.put("VALUE", "--");
                    }
                    else
                    {
                        String replaceValue = I18N.getMsg("dc.admin.common.no_limit", new Object[0]);
                        columnProperties.put("VALUE", replaceValue);
                    }
                }
            } else if(name.equalsIgnoreCase("INTEGRATED_CUSTOMER_NAME")){ // No I18N
            	// Mapping status has three states: null means not mapped, true means active and
            	// false means inactive.
            	Boolean isActive = (Boolean) tableContext.getAssociatedPropertyValue("IS_ACTIVE"); // No I18N
            	if(isActive == null){
            		columnProperties.put("VALUE",I18N.getMsg("dc.admin.customer.managed_account_not_mapped", new Object[0]));
            	}
            	else if(isActive){
            		columnProperties.put("VALUE",I18N.getMsg("dc.admin.customer.managed_account_mapping_active", new Object[0]));
            	}
            	else{
            		columnProperties.put("VALUE",I18N.getMsg("dc.admin.customer.managed_account_mapping_inactive", new Object[0]));
            	}
            } else if(name.equalsIgnoreCase("IS_ACTIVE")){ // No I18N
            	// The IS_ACTIVE cell displays the integrated customer name, or "-" when there is
            	// none.
            	String custName = (String) tableContext.getAssociatedPropertyValue("INTEGRATED_CUSTOMER_NAME"); // No I18N
            	columnProperties.put("VALUE",(custName == null) ? "-" : custName);
            }
        } catch (Exception ex) {
            // Attributes written before the failure, such as PAYLOAD, stay in place; only VALUE is
            // replaced with a padded "--".
            this.logger.log(Level.WARNING, "Exception occurred while rendering cell value in CustomerSummaryTransformer ", ex);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", ("&nbsp;&nbsp;&nbsp;&nbsp;" + "--"));
        }
    }
}
