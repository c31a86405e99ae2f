/*
 * Extends the software deployment transformer for the auto-update tables, the package details view
 * and the policy views. checkIfColumnRendererable hides id columns in exports and shows the
 * software id column only to users holding the required roles. renderHeader blanks the checkbox
 * column title. renderCell lets the parent render first, then overrides VALUE or PAYLOAD per
 * column alias, building JavaScript links for the screen and plain text for exports. Export mode
 * here is any non-null isExport parameter, whatever its value, and every rendering exception is
 * caught and logged, so a failing cell keeps what was already set.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.swpackage.AutoUpdatePolicyHandler;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.dc.softwaredeployment.factory.SWFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SWAutoUpdateTransformer extends SWDeploymentTransformer {

	private static Logger logger = Logger.getLogger("SWDistributionLogger");

    public final static int COMPUTER = 1;
    public final static int USER = 2;

    /**
     * These platform ids are compared against AutoUpdateEnabledSW.PLATFORM_ID when exporting.
     */
    public final static int WINDOWS = 1;
    public final static int MAC = 2;

	/**
	 * Any isExport value, even an empty one, hides the four id columns from exports before the
	 * role checks below.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
			throws Exception {
			ViewContext viewCtx = tableContext.getViewContext();
			HttpServletRequest request = viewCtx.getRequest();
			String columnalais = tableContext.getPropertyName();
			String isExport = request.getParameter("isExport");
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			if((columnalais.equals("AaaUser.USER_ID"))||(columnalais.equals("Software.SOFTWARE_ID"))||(columnalais.equals("AutoUpdateEnabledSW.SOFTWARE_ID"))||(columnalais.equals("AutoUpdatePolicy.POLICY_ID")))
			{
				if(isExport != null){
					return false;
				}
			}
			// In MSP mode this column needs Common_Write. Otherwise the user needs
			// All_Managed_Computer plus either SWDeploy_Admin, or SW_PackageCreate while package
			// restriction is on. For example, an All_Managed_Computer user with SW_PackageCreate
			// but restriction off does not see the column.
			if (columnalais.equals("Software.SOFTWARE_ID")) { // Enabling customers with permission to "All Managed Computers"
				if (CustomerInfoUtil.getInstance().isMSP()) {
					return DCCoreUserHandler.isUserInRole(loginId, "Common_Write");
				} else {
					boolean isAllMgdUser = DCCoreUserHandler.isUserInRole(loginId,"All_Managed_Computer");
					boolean isSDAdmin = DCCoreUserHandler
							.isUserInRole(loginId, "SWDeploy_Admin");
					boolean isPackageRestrict=PackageUtil.getRestriction();
					boolean isPackageCreate = DCCoreUserHandler.isUserInRole(loginId, "SW_PackageCreate");
					return (isAllMgdUser && (isSDAdmin||(isPackageRestrict && isPackageCreate) ));
				}
			}
		return super.checkIfColumnRendererable(tableContext);
	}
	
	/**
	 * The parent renders first; the checkbox column, matched by its localized title, then gets an
	 * empty header.
	 */
	@Override
	public void renderHeader(TransformerContext tableContext) {
		super.renderHeader(tableContext);
		HashMap headerProperties = tableContext.getRenderedAttributes();
		String head = tableContext.getDisplayName();
		if(head.equals(I18N.getMsg("dc.common.CHECKBOX_COLUMN")))
		{
		String checkAll = "";	
		headerProperties.put("VALUE", checkAll);
		}
	}

	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			// The parent fills the defaults first, so the branches below only override what they
			// set.
			super.renderCell(tableContext);
			ViewContext viewContext = tableContext.getViewContext();
			HttpServletRequest request = viewContext.getRequest();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object data = tableContext.getPropertyValue();
			String columnalais = tableContext.getPropertyName();
			String isExport = request.getParameter("isExport");
			String viewName = tableContext.getViewContext().getUniqueId();
			Long userID = SYMClientUtil.getCurrentlyLoggedInUserID(request);
			Boolean isAllManagedComputerUser = DMUserHandler.isUserInRole(
					ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), "All_Managed_Computer");
			// The checkbox payload marks the box disabled in exports and enabled on screen.
			if (columnalais.equals("checkbox")) 
			{
				JSONObject val = new JSONObject();
				boolean viewStatus = false;
				if (isExport == null) {
					viewStatus = false;
				}
				else
					viewStatus = true;
				val.put("isDisabled", viewStatus);
				columnProperties.put("PAYLOAD", val);
			} else if (columnalais.equals("Package_Count")) {
				// On screen the count becomes a link calling showPackageDetails with the software
				// id and the JavaScript-encoded name; in exports it stays plain text.
				if (data != null) {
					Long softwareID = ((Long) tableContext.getAssociatedPropertyValue("AutoUpdateEnabledSW.SOFTWARE_ID"));
					String softwareName = (String) tableContext.getAssociatedPropertyValue("AutoUpdateEnabledSW.SOFTWARE_NAME");
					String action = String.valueOf(data);
					if(isExport == null) {
						String safeSoftwareName = softwareName == null ? null : DMIAMEncoder.encodeJavaScript(softwareName);
						action = "<a href=\"javascript:showPackageDetails( '"+softwareID+"','"+safeSoftwareName+"')\" >"+data+"</a>";
					}
					columnProperties.put("VALUE", action);
				}
				else
				{
					// A null count is shown as 0, with a tooltip on screen.
					String action = String.valueOf(0);
					if(isExport == null)
						action = "<span title='No packages exist'>"+String.valueOf(0)+"</span>";
					columnProperties.put("VALUE", action);
				}
        	} else if (viewName.equalsIgnoreCase("PackageDetailsView") && columnalais.equals("SWPackage.PACKAGE_NAME")) {
				if (data != null) {
					boolean isPkgArchived = false;
					// SWAutoUpdateTRAction adds PACKAGE_STATE to this view's query only when
					// SOFTWARE_ID is given; a null state leaves the flag false.
					Integer pkgState = (Integer) tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_STATE");
					// State 1 is the only value that sets isPkgArchived.
					if (pkgState != null && pkgState == 1) {
						isPkgArchived = true;
					}
					JSONObject payload	 = new JSONObject();
					payload.put("isPkgArchived", isPkgArchived);
					columnProperties.put("PAYLOAD", payload);
				}
			} else if (viewName.equalsIgnoreCase("PackageDetailsView") && columnalais.equals("SWPackage.PACKAGE_ID")) {
				if (data != null) {
					long package_id = (Long) data;
					Integer package_os = (Integer) tableContext.getAssociatedPropertyValue("SWPackage.OS_PLATFORM");
					// Read through toString so any numeric type works; it is compared with the
					// logged-in user's id below.
					Long tempUserId = Long.valueOf(tableContext.getAssociatedPropertyValue("SWPackageToDCUserRel.DC_USER_ID").toString());
					Boolean isAllCustomer = (Boolean) tableContext.getAssociatedPropertyValue("SWPackage.IS_FOR_ALL_CUSTOMERS");
					String packageName = (String) tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_NAME");
					boolean isAdminUser = true;
					String isSameUser = "";
					// Only packages for all customers in MSP mode get the admin check and the
					// same-user flag; otherwise isAdminUser stays true and isSameUser stays empty.
					if (isAllCustomer && CustomerInfoUtil.getInstance().isMSP()) {
						isAdminUser = SYMClientUtil.isUserInAdminRole(request);
						isSameUser = "false";
						if (tempUserId.equals(userID)) {
							isSameUser = "true";
						}
					}
					// JavaScript encoding is needed because the name sits inside a quoted argument
					// of the href.
					String safePackageName = packageName == null ? null : DMIAMEncoder.encodeJavaScript(packageName);
					String action = "<a href=\"javascript:packageAction('"+package_id+"','"+package_os+"','"+isAdminUser+"','"+isSameUser+"','"+safePackageName+"','"+isAllCustomer+"')\"  nowrap><img src=\"/images/action_dropdown.png\"  width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\" ></a>";
					columnProperties.put("VALUE", action);
					}
			} else if (columnalais.equals("AutoUpdateEnabledSW.CURRENT_STATUS")) {
				String softwarename = (String) tableContext.getAssociatedPropertyValue("AutoUpdateEnabledSW.SOFTWARE_NAME");
				// The name is encoded for HTML and then for JavaScript, in that order.
				softwarename = DMIAMEncoder.encodeJavaScript(DMIAMEncoder.encodeHTML(softwarename));
				Long package_count = 0l;
				if (tableContext.getAssociatedPropertyValue("Package_Count") != null)
				{
					package_count = (Long) tableContext.getAssociatedPropertyValue("Package_Count");
				}
				String platformId = tableContext.getAssociatedPropertyValue("AutoUpdateEnabledSW.PLATFORM_ID").toString();
				if (data != null) {
					int statusType = (Integer) data;
					String imgdata = "";
					// Status -1 shows "--" and 0 shows the latest-version text; 1 gets text only
					// in exports, leaving the screen to draw from the payload's statusType. Any
					// other status leaves VALUE empty.
					if (statusType == -1) {
						imgdata = "--";
					} else if (statusType == 0) {
						imgdata = I18N.getMsg("dc.sd.package.autoupdate_latest_version");
					} else if (statusType == 1 && isExport!=null) {
						imgdata = I18N.getMsg("dc.sd.package.autoupdate_update_available");
					}
					// In exports a zero package count replaces the status text with the
					// create-package message.
					if (package_count == 0 && isExport!=null) {
						imgdata = I18N.getMsg("dc.sd.templates.create_package");
					}
					JSONObject payload	 = new JSONObject();
					payload.put("statusType",statusType);
					payload.put("platform_id", platformId);
					columnProperties.put("PAYLOAD", payload);
					columnProperties.put("VALUE", imgdata);
				}
			} 
                        else if (columnalais.equals("AutoUpdateEnabledSW.REMARKS")) {
				Long package_count = 0l;
				if (tableContext.getAssociatedPropertyValue("Package_Count") != null) {
					package_count = (Long) tableContext.getAssociatedPropertyValue("Package_Count");
				}
				if (data != null) {
					String remarks = (String) data;
					// On screen with no packages, a creation-failure remark gets a knowledge-base
					// link carrying the tracking code, and any other remark is replaced by the
					// package-deleted message.
					if(isExport == null && package_count==0) {
						String kbLink= "http://www.product-help.example/kb/software_installation_error_while_downloading_binaries.html?" //No i18n
								+ ProductUrlLoader.getInstance().getGeneralProperites().getProperty("trackingcode");
						if (remarks.equalsIgnoreCase(I18N.getMsg("dc.sd.package.autoupdate_failed_creation"))){
							remarks += "&nbsp;&nbsp;<a href=\"" + kbLink+ "\" style=\"color: rgb(0, 0, 204);\" target=\"_blank\" >" + I18N.getMsg("dc.common.READ_KB")+ "</a>";
						} else {
							remarks = I18N.getMsg("dc.sd.package.autoupdate_enabled_pkgDeleted");
						}
					}
					columnProperties.put("VALUE", remarks);
				}
			}
			else if (columnalais.equals("AutoUpdateEnabledSW.PLATFORM_ID")) {
				// Platforms 1 and 2 become localized names only in exports; the screen keeps the
				// parent's rendering.
				if(data != null) {
					if(isExport != null) {
						int platform = (int) data ;
						if(platform== WINDOWS)
							data = I18N.getMsg("dc.common.WINDOWS");
						else if(platform == MAC)
							data=I18N.getMsg("dc.common.MAC");
							String displayValue = (String) data;
							columnProperties.put("VALUE",displayValue);
					}
				}
			}
			else if(columnalais.equals("AutoUpdatePolicy.POLICY_NAME")) {
				if(data != null) {
					// The policy id is read from its own column and sent as a string;
					// isDefaultPolicy is added only in AutoUpdatePolicyView.
					Long policyId = new Long(tableContext.getAssociatedPropertyValue("AutoUpdatePolicy.POLICY_ID").toString());
					JSONObject payload	 = new JSONObject();
					payload.put("policyId",policyId.toString());
					if(viewName.equalsIgnoreCase("AutoUpdatePolicyView")) {
    				Long defaultPolicyId = AutoUpdatePolicyHandler.getInstance().getDefaultAutoUpdatePolicy();
    				payload.put("isDefaultPolicy",policyId.equals(defaultPolicyId));
					}
					columnProperties.put("PAYLOAD", payload);
				}
			}
			else if(columnalais.equals("AutoUpdatePolicy.POLICY_ID")) {
				if(data != null) {
					Long policyId = (Long) data;
					// The payload tells the client whether this row is the default policy and
					// whether it is in use, both looked up per row.
					Long defaultPolicyId = AutoUpdatePolicyHandler.getInstance().getDefaultAutoUpdatePolicy();
					JSONObject payload	 = new JSONObject();
					payload.put("policyId",policyId.toString());
					payload.put("isDefaultPolicy",policyId.equals(defaultPolicyId));
					payload.put("isPolicyInUse",SWFactoryProvider.getAutoUpdatePolicyImpl().isPolicyInUse(policyId));
					columnProperties.put("PAYLOAD", payload);

				}
			}
			else if(columnalais.equals("AutoUpdatePolicy.POLICY_DESCRIPTION")) {
				// A null or empty description shows "--"; any other value keeps the parent's
				// rendering.
				if(data==null || data.toString().isEmpty()) {
					columnProperties.put("VALUE", "--");
				}
			}

		} catch (Exception ex) {
			// Every exception is caught here, so none escapes renderCell.
			logger.log(Level.WARNING,"Exception occured while rendering cell value for Auto update transformer", ex);
		}

	}
}
