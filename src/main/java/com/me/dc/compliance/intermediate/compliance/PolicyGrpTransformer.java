/*
 * Decides whether the action column is shown in several compliance views and fills each rendered
 * cell's attribute map with a display VALUE and, for many columns, a JSON PAYLOAD for the client.
 * canRenderColumn starts from the parent class's decision and can only turn the action column off,
 * based on edition, export mode, view id and request roles. renderCell first lets the parent
 * render, then overwrites VALUE and PAYLOAD by matching the column's property alias or its
 * localized display name in a fixed order. It reads other columns of the same row through
 * getTableContextValue, and computes permission flags from the logged-in user's ids and roles,
 * read again for every cell.
 */
package com.me.dc.compliance.intermediate.compliance;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.adventnet.sym.webclient.patch.PatchTransformUtil;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PolicyGrpTransformer extends NewViewRolecheckerTransformer {
	
	/**
	 * Shared logger, used only when the scope list stored on the request cannot be cast to a list.
	 */
	private static Logger logger = Logger.getLogger("WebClientLogger");

	/**
	 * Returns the parent's decision unless the column is the localized action column. That column
	 * is hidden for professional-edition VMP requests and for exports. It is hidden in the two
	 * policy group views when the user lacks VulnerabilityMgmt_Admin, and in
	 * PoliciesCustomGroupView without VulnerabilityMgmt_Write. Other views keep the parent's
	 * decision for it.
	 */
	@Override
	public boolean canRenderColumn(TransformerContext tableContext) throws Exception {
		
		String displayColumn = tableContext.getDisplayName();
		boolean canRenderColumn = super.canRenderColumn(tableContext);
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		ViewContext viewCtx=tableContext.getViewContext();
		String viewName=viewCtx.getUniqueId();
		String isExportStr = request.getParameter("isExport");
        // A missing parameter or any value other than true, case ignored, means a normal page
        // render.
        boolean isExport = isExportStr != null && isExportStr.equalsIgnoreCase("true");
        
        // Boxed Boolean, unboxed in the check below, so both operands are always evaluated as
        // plain booleans.
        Boolean profVMP = LicenseProvider.getInstance().isProfessionalEdition() && TransformerUtils.isVMPProduct(request);
		// The match is on localized text, so it holds only while the display name resolves to the
		// same message for the current locale.
		if(I18N.getMsg("dc.common.ACTION").equals(displayColumn))
		{
			
			if(profVMP || isExport){
				canRenderColumn=false;
			} else {
				if(viewName.equals("PolicyGroupsView") || viewName.equals("DefaultPolicyGroupsView")){
					boolean isAdmin = request.isUserInRole("VulnerabilityMgmt_Admin");
					if(isAdmin == false){
						canRenderColumn = false;
					}
					
				}
				else if(viewName.equals("PoliciesCustomGroupView")){
					boolean isVulWrite = request.isUserInRole("VulnerabilityMgmt_Write");
					if(isVulWrite == false){
						canRenderColumn = false;
					}
				}
			}
		}
		return canRenderColumn;
	}

	/**
	 * Runs the parent's rendering first so its attributes exist, then replaces VALUE and PAYLOAD
	 * for recognized columns. Branches are tried top to bottom and only the first match applies,
	 * so a column matching both an alias check and a later display-name check gets the earlier
	 * branch. Any exception, such as a cast or unboxing failure on an unexpected row value, is
	 * caught below, leaving whatever attributes were already set.
	 */
	@Override
	public void renderCell(TransformerContext tableContext) {
		String sourceMethod="renderCell";
		try
		{
			super.renderCell(tableContext);
			ViewContext viewCtx=tableContext.getViewContext();
			String viewName=viewCtx.getUniqueId();
			HttpServletRequest request = viewCtx.getRequest();
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			// isAdmin here means the login holds All_Managed_Computer, a different role from
			// VulnerabilityMgmt_Admin checked in canRenderColumn; techId is compared with row
			// owners further down.
			boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
			String isExportStr = request.getParameter("isExport");
			boolean isExport = isExportStr != null && isExportStr.equalsIgnoreCase("true");
			
			String displayColumn = tableContext.getDisplayName();
			String columnAlias = tableContext.getPropertyName();
			// Writing into this map is how a cell's output reaches the client: VALUE is the shown
			// text and PAYLOAD a JSONObject.
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object data = tableContext.getPropertyValue();
			if(columnAlias.equals("AssociatedGrps")){
				// A null count renders as 0 instead of an empty cell.
				if(data != null) {
					columnProperties.put("VALUE", (Integer)data);
				} else {
					columnProperties.put("VALUE", 0);
				}
			} else if(columnAlias.equals("ScannedPolicies")) {
				if(data != null) {
					columnProperties.put("VALUE", (Integer)data);
				} else {
					columnProperties.put("VALUE", 0);
				}
				//Resource Id and Platform Id let the client open the computer route.
				Object resourceId = this.getTableContextValue(tableContext, "Resource.RESOURCE_ID");
				Integer platformId = (Integer)getTableContextValue(tableContext, "OSPlatformType.OS_PLATFORM_ID");
				JSONObject payload = new JSONObject();
				// String.valueOf writes the text null for a missing id instead of leaving the key
				// out.
				payload.put("resourceId", String.valueOf(resourceId));
				payload.put("route", "patch-mgmt.compliance.custom-groups.custom-group.computer");
				// applicabilityFilter selects which subset the route opens: SCAN_COMPLETED here,
				// YET_TO_SCAN and notApplicable in the next two branches.
				payload.put("applicabilityFilter", "SCAN_COMPLETED");
				payload.put("platformId", platformId);
				columnProperties.put("PAYLOAD", payload);
			} else if(columnAlias.equals("YetToScanPolicies")) {
				// Unlike the neighbouring counts there is no zero default, so a null count is
				// stored as null.
				Integer yetToScanPolicies = (Integer)getTableContextValue(tableContext, "YetToScanPolicies");
				columnProperties.put("VALUE", yetToScanPolicies);
				//Resource Id and Platform Id let the client open the computer route.
				Object resourceId = this.getTableContextValue(tableContext, "Resource.RESOURCE_ID");
				Integer platformId = (Integer)getTableContextValue(tableContext, "OSPlatformType.OS_PLATFORM_ID");
				JSONObject payload = new JSONObject();
				payload.put("resourceId", String.valueOf(resourceId));
				payload.put("route", "patch-mgmt.compliance.custom-groups.custom-group.computer");
				payload.put("platformId", platformId);
				payload.put("applicabilityFilter", "YET_TO_SCAN");
				columnProperties.put("PAYLOAD", payload);
			} else if(columnAlias.equals("NotApplicablePolicyCount")) {
				if(data != null) {
					columnProperties.put("VALUE", data);
				} else {
					columnProperties.put("VALUE", 0);
				}
				//Resource Id and Platform Id let the client open the computer route.
				Object resourceId = this.getTableContextValue(tableContext, "Resource.RESOURCE_ID");
				Integer platformId = (Integer)getTableContextValue(tableContext, "OSPlatformType.OS_PLATFORM_ID");
				JSONObject payload = new JSONObject();
				payload.put("resourceId", String.valueOf(resourceId));
				payload.put("route", "patch-mgmt.compliance.custom-groups.custom-group.computer");
				payload.put("applicabilityFilter", "notApplicable");
				payload.put("platformId", platformId);
				columnProperties.put("PAYLOAD", payload);
			} else if(columnAlias.equals("CGCompliancePercentage")) {
				int scannedRes = 0;
				int secureRes = 0;
				int percentage = 0;
				
				if(this.getTableContextValue(tableContext, "ScannedResCount") != null) {
					scannedRes = (int) (Integer)getTableContextValue(tableContext, "ScannedResCount");
				}
				if(this.getTableContextValue(tableContext, "SecureResourceCount") != null) {
					secureRes = (int) (Integer)getTableContextValue(tableContext, "SecureResourceCount");
				}
				
				// Integer division truncates: 2 secure of 3 scanned gives 200/3 = 66. With no
				// scanned resources the percentage stays 0 instead of dividing by zero.
				if(scannedRes > 0) {
                    percentage = (secureRes*100)/scannedRes;
                }
                
            	// Unboxing here throws if the row has no status, which ends the cell in the outer
            	// catch before PAYLOAD is set.
            	int status = (Integer)getTableContextValue(tableContext, "CollectionStatus.STATUS");
                JSONObject payload = new JSONObject();
                payload.put("percentage", percentage);
                //Collection status 5 means suspended
                payload.put("isSuspended", (status == 5));
            	
            	columnProperties.put("PAYLOAD", payload);
				columnProperties.put("VALUE", percentage);
			} else if(I18N.getMsg("vmp.common.POLICY_GROUP").equals(displayColumn) && viewName.equals("PolicyGroupsView")){
				JSONObject payload = new JSONObject();
				columnProperties.put("VALUE",getTableContextValue(tableContext, "CustomPolicyGrpDetails.POLICY_GRP_NAME"));
				
				Integer category = (Integer)getTableContextValue(tableContext, "CustomPolicyGrpDetails.POLICY_GRP_TYPE");
				payload.put("category", String.valueOf(category));
				Object policyGrpId = getTableContextValue(tableContext, "CustomPolicyGrpDetails.POLICY_GRP_ID");
				Object refPolicyGrpId = null;
				// Type 1 gives isDefault false; any other type gives isDefault true and also sends
				// the referenced group id.
				if(category.intValue() == 1) {
					payload.put("isDefault", false);
				} else {
					payload.put("isDefault", true);
					refPolicyGrpId = getTableContextValue(tableContext, "CustomPolicyGrpDetails.REF_POLICY_GRP_ID");
					payload.put("refPolicyGrpId", String.valueOf(refPolicyGrpId));
				}
				payload.put("policyGrpId", String.valueOf(policyGrpId));
				
				columnProperties.put("PAYLOAD", payload);
				
				
			} else if(I18N.getMsg("vmp.common.POLICY_GROUP").equals(displayColumn) && viewName.equals("DefaultPolicyGroupsView")){
				JSONObject payload = new JSONObject();
				columnProperties.put("VALUE", getTableContextValue(tableContext, "PolicyGrpDetails.POLICY_GRP_NAME"));
				Object policyGrpId = getTableContextValue(tableContext, "PolicyGrpDetails.POLICY_GRP_ID");
				payload.put("policyGrpId", String.valueOf(policyGrpId));
				payload.put("isDefault", true);
				columnProperties.put("PAYLOAD", payload);
			
			} else if(I18N.getMsg("vmp.compliance.target_group").equals(displayColumn)) {
				JSONObject payload = new JSONObject();
				payload.put("selectedValue",getTableContextValue(tableContext, "Resource.NAME"));
				Object groupResourceId = getTableContextValue(tableContext, "PoliciesCustomGroup.GROUP_RESOURCE_ID");
				payload.put("groupResourceId", String.valueOf(groupResourceId));

				columnProperties.put("PAYLOAD", payload);
			} else if(columnAlias.equals("PoliciesCGAction")) {
				JSONObject payload = new JSONObject();
				
				// contains compares with Long.equals, so the request list matches only if it holds
				// Long values equal to this id.
				Long groupResourceId = (Long) getTableContextValue(tableContext, "PoliciesCustomGroup.GROUP_RESOURCE_ID");
				Long collectionId = (Long) getTableContextValue(tableContext, "PoliciesCustomGroup.COLLECTION_ID");
				Long userId = (Long) getTableContextValue(tableContext, "PoliciesCustomGroup.CREATED_BY");
				Long groupOwnedBy = (Long) getTableContextValue(tableContext, "CustomGroupExtn.OWNED_BY");
				boolean isCGUnderUserScope = false;

				// Without this attribute scope grants nothing, and only ownership or the role can
				// lift the restriction.
				if(request.getAttribute("eligibleCGsUnderScope") != null)
				{
					// If the attribute is not a list, the cast fails, the warning is logged and
					// scope stays false.
					try {
						isCGUnderUserScope = ((ArrayList)request.getAttribute("eligibleCGsUnderScope")).contains(groupResourceId);						
					} catch (ClassCastException ex) {
						logger.log(Level.WARNING, "Error while converting String of ArrayList to ArrayList", ex);
					}					
				}

				Integer grpCategory = (Integer)getTableContextValue(tableContext, "CustomGroup.GROUP_CATEGORY");
				int status = (Integer)getTableContextValue(tableContext, "CollectionStatus.STATUS");
				
				payload.put("groupResourceId", groupResourceId);
				payload.put("collectionId", collectionId);
				payload.put("isSuspended", (status == 5));
				// For categories other than 10, owning the group, holding the role or having it in
				// scope unrestricts actions; for category 10 only the role does. Example: owner
				// equals techId in category 3 gives false, but in category 10 it gives true
				// without the role.
				if(!grpCategory.equals(10)){
					if(groupOwnedBy.equals(techId) || isAdmin || isCGUnderUserScope) {
						payload.put("isActionRestricted", false );
					} else {
						payload.put("isActionRestricted", true );
					}
				} else {
					if(isAdmin) {
						payload.put("isActionRestricted", false );
					} else {
						payload.put("isActionRestricted", true );
					}
				}

				columnProperties.put("PAYLOAD", payload);
				
			} else if(I18N.getMsg("dc.common.COMP_NAME").equals(displayColumn)){
				// The cast requires the name column to hold a String.
				String rename = (String)data;
				Object obj = (Object)tableContext.getPropertyValue();
				JSONObject payload = new JSONObject();
				Object resourceId = getTableContextValue(tableContext, "Resource.RESOURCE_ID");
				columnProperties.put("VALUE", rename);
				// The payload is handed over before resourceAction, params and css are added, so
				// those three keys replace any same-named key already in it.
				SYMClientUtil.renderResourceActionEmber(tableContext, columnProperties, obj, String.valueOf(resourceId), payload);
				Integer platformId = (Integer)getTableContextValue(tableContext, "OSPlatformType.OS_PLATFORM_ID");
				JSONObject params = new JSONObject();
				params.put("resourceId", String.valueOf(resourceId));
				params.put("platformId", platformId);
				payload.put("resourceAction", true );
				payload.put("params", params);
				payload.put("css", "anchor-text");
				columnProperties.put("PAYLOAD", payload);
			} else if(columnAlias.equals("ResToCGCompliancePercentage.PERCENTAGE")) {
				JSONObject payload = new JSONObject();
				if(data != null){
					// Float -1 stands for no percentage; equals matches only a Float, so only a
					// Float value of -1 renders as NA.
					if(data.equals(-1f)){
						payload.put("percentage", "NA");
						columnProperties.put("VALUE", "NA");
					}
					else {
						payload.put("percentage", data);
						columnProperties.put("VALUE", data);
					}
				}
				else {
					// When the aliased column is null, the value is looked up under the
					// differently cased alias before falling back to 0.
					Object percentage = getTableContextValue(tableContext, "ResToCGCompliancePercentage.Percentage");
					if(percentage != null){
						if(percentage.equals(-1f)){
							payload.put("percentage", "NA");
							columnProperties.put("VALUE", "NA");
						}
						else {
							payload.put("percentage", percentage);
							columnProperties.put("VALUE", percentage);
						}
					}
					else {
						payload.put("percentage", 0);
						columnProperties.put("VALUE", 0);
					}
				}
				// Every cell of this column sends the same status, whatever the percentage.
				payload.put("status", "VULNERABLE");
				columnProperties.put("PAYLOAD", payload);
			} else if(columnAlias.equals("ComputerCount")) {
				if(data != null) {
					columnProperties.put("VALUE", (Integer)data);
				} else {
					// A null computer count shows NA, unlike the policy counts above, which show
					// 0.
					columnProperties.put("VALUE", "NA");
				}
			} else if(columnAlias.equals("PolicyGrpCount")) {
				columnProperties.put("VALUE", (Integer)data);
			} else if(columnAlias.equals("PolicyGrpAction")){
				JSONObject payload = new JSONObject();
				
				Integer category = (Integer) getTableContextValue(tableContext, "CustomPolicyGrpDetails.POLICY_GRP_TYPE");
				Long userId = (Long) getTableContextValue(tableContext, "CustomPolicyGrpDetails.USER_ID");
				Integer platform = (Integer) getTableContextValue(tableContext, "CustomPolicyGrpDetails.PLATFORM_ID");
				payload.put("platform", platform);
				
				// Actions are open only to the group's creator or a holder of
				// All_Managed_Computer.
				if(userId.equals(techId) || isAdmin) {
					payload.put("isActionRestricted", false );
				} else {
					payload.put("isActionRestricted", true );
				}
				payload.put("category", String.valueOf(category));
				if(category.intValue() == 1) {
					payload.put("isDefault", false);
				} else {
					payload.put("isDefault", true);
				}
				Long policyGrpId = (Long) getTableContextValue(tableContext, "CustomPolicyGrpDetails.POLICY_GRP_ID");
				payload.put("policyGrpId", policyGrpId);
				
				columnProperties.put("PAYLOAD", payload);
			} else if(columnAlias.equals("DefaultPolicyGrpAction")) {
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				JSONObject payload = new JSONObject();
				
				Long policyGrpId = (Long) getTableContextValue(tableContext, "PolicyGrpDetails.POLICY_GRP_ID");
				String policyGrpName = (String) getTableContextValue(tableContext, "PolicyGrpDetails.POLICY_GRP_NAME");
				Object customGrpId = getTableContextValue(tableContext, "CustomPolicyGrpDetails.REF_POLICY_GRP_ID");
				Long custId = (Long)getTableContextValue(tableContext, "CustomPolicyGrpDetails.CUSTOMER_ID");
				Integer platform = (Integer) getTableContextValue(tableContext, "PolicyGrpDetails.PLATFORM_ID");
				payload.put("platform", platform);
				payload.put("policyGrpId", policyGrpId);
				payload.put("policyGrpName", policyGrpName);
				// addedToCustom is true only when a custom copy references this group and that
				// copy belongs to the current customer; custId is compared only when a reference
				// exists.
				if(customGrpId != null && custId.equals(customerId)) {
					payload.put("addedToCustom", true);
				} else {
					payload.put("addedToCustom", false);
				}

				
				columnProperties.put("PAYLOAD", payload);
			} else if(I18N.getMsg("dc.common.Policy_NAME").equals(displayColumn) || columnAlias.equals("TOTAL_RULES") || columnAlias.equals("RULE_NAME") || (columnAlias.equals("IS_DEPRECATED") || columnAlias.equals("SUPERCEDE_POLICYID"))) {
				
				
				// The appended space turns null into null plus a space and then the suffixes are
				// replaced wherever they occur; e.g. abc-xccdf.xml becomes abc followed by two
				// spaces.
				String policyName = data+" ";
				policyName=policyName.replace("-xccdf.xml", " ");
				policyName=policyName.replace("-oval.xml", " ");
				columnProperties.put("VALUE",policyName);
				
				JSONObject payload = new JSONObject();
				Long profileId = (Long) getTableContextValue(tableContext, "PROFILE_ID");
				Integer profileType = (Integer) getTableContextValue(tableContext, "PROFILE_TYPE");
				
				// A non-null superseding policy id is what marks a policy as deprecated.
				Object isDeprecated=getTableContextValue(tableContext, "SUPERCEDE_POLICYID");
				if(isDeprecated != null) {
					payload.put("isDeprecated", true);
				} else {
					payload.put("isDeprecated", false);
				}
				// For these two aliases the cleaned name is replaced by localized deprecation
				// text.
				if(columnAlias.equals("IS_DEPRECATED") || columnAlias.equals("SUPERCEDE_POLICYID")) {
					if(isDeprecated != null) {
						columnProperties.put("VALUE",I18N.getMsg("vmp.compliance.DEPRECATED"));
					} else {
						columnProperties.put("VALUE",I18N.getMsg("vmp.compliance.NOT_DEPRECATED"));
					}
					
				} else 
				{
					payload.put("profileId", profileId);
					payload.put("profileType", profileType);
					payload.put("viewName", viewName);
					columnProperties.put("PAYLOAD", payload);
				}
				
			} else if(columnAlias.equals("PLATFORM")) {
				// 2 shows Mac, 3 Linux and any other value Windows, except 0 in PoliciesListView,
				// which shows Common. A null id leaves the parent's rendering, and PAYLOAD keeps
				// the raw id.
				if(data != null){
					Object platformId = data;
					JSONObject payload = new JSONObject();
					String platformName = "Windows";
					if(platformId.toString().equalsIgnoreCase("2")) {
						platformName = "Mac";
					} else if(platformId.toString().equalsIgnoreCase("3")) {
						platformName = "Linux";
					}
					
					if((viewName.equals("PoliciesListView")) && platformId.toString().equalsIgnoreCase("0")) {
						platformName = "Common";
					}
					
					payload.put("value", platformId);
					columnProperties.put("PAYLOAD", payload);
					
					columnProperties.put("VALUE",platformName);
				}
				
			} else if (columnAlias.equals("CustomPolicyGrpDetails.POLICY_GRP_TYPE")) {
				
				// Type 1 shows the user_generated text and every other type the built_in_template
				// text; a null type throws on unboxing.
				if((Integer)data == 1) {
					columnProperties.put("VALUE",I18N.getMsg("vmp.compliance.user_generated"));
				} else {
					columnProperties.put("VALUE",I18N.getMsg("vmp.compliance.built_in_template"));
				}
			} else if(I18N.getMsg("dc.patch.xml.Last_Scan_Status").equals(displayColumn)) {
				// VALUE is always translated, while the status payload is added only outside
				// exports.
				columnProperties.put("VALUE",PatchTransformUtil.getInstance().transformI18N(data));
				if(!isExport){
					Integer scanStatus = (Integer) tableContext.getAssociatedPropertyValue("ComplianceClientScanStatus.SCAN_STATUS_ID");
					columnProperties.put("PAYLOAD", PatchTransformUtil.getInstance().getValuePayload(scanStatus, 303));
				}
			} else if(I18N.getMsg("dc.common.REMARKS").equals(displayColumn) && data != null && columnAlias.equalsIgnoreCase("ComplianceClientScanStatus.REMARKS")) {
				String args = (String) tableContext.getAssociatedPropertyValue("ComplianceClientScanStatus.REMARKS_ARGS");
				String remarks = I18NUtil.transformRemarks((String)data, args);
				columnProperties.put("VALUE", remarks);
				columnProperties.put("ACTUAL_VALUE", remarks);
				if(!isExport) {
					Integer scanStatusId = (Integer) tableContext.getAssociatedPropertyValue("ComplianceClientScanStatus.SCAN_STATUS_ID");
					// The null check keeps a missing status id from unboxing; status 301 adds red
					// text styling.
					if(scanStatusId != null && scanStatusId == 301){
						columnProperties.put("CSS", "text--red");
					}
					columnProperties.put("PAYLOAD", PatchTransformUtil.getInstance().getRemarksKBPayload(tableContext, columnProperties, data));
				}
			}
		}
		
		catch (Exception e) {
			// Printed to standard error, not the class logger, and the cell keeps what was set
			// before the failure.
			e.printStackTrace();
		}
		
	}
	
	//Returns the first non-null value among the given column aliases.
	private Object getTableContextValue(TransformerContext tableContext,String ...columnAlias){
		
		Object data = null;
		// Aliases are tried in argument order. With no aliases, or only null values, null is
		// returned; every call in this class passes a single alias.
		for (String alias : columnAlias){
			data = tableContext.getAssociatedPropertyValue(alias);
			if(data != null) {
				return data;
			}
		}
		return data;
	}
	
}
