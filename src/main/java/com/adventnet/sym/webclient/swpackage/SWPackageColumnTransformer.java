/*
 * Renders cells of the software package list views. The superclass renders each cell first, then
 * the column alias, the view's unique ID and the isExport request parameter decide whether VALUE
 * is replaced with a localized label, an HTML snippet or a day count, or whether a JSON PAYLOAD is
 * attached for the client. Export requests get plain text and have the checkbox, user ID and
 * package ID columns dropped. Any exception during rendering leaves "--" in the cell.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.softwaredeployment.api.v1.service.PackageService;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SWPackageColumnTransformer extends SWDeploymentTransformer {

    private Logger logger = Logger.getLogger("SWDeploymentLogger");
	/**
	 * Codes stored in SWPackage.PACKAGE_TYPE, each mapped to its own localized label below.
	 */
	public static final int	 WINDOWS_INSTALLER_PACKAGE = 1;
	public static final int WINDOWS_INSTALLER_PATCH	 = 2;
	public static final int MAC_PACKAGE = 3;
	public static final int UBUNTU_PACKAGE = 4;
	public static final int DEBIAN_PACKAGE = 8;
	public static final int REDHAT_PACKAGE = 32;
	/**
	 * Codes stored in SWPackage.OS_PLATFORM; WINDOWS shares the value 1 with
	 * WINDOWS_INSTALLER_PACKAGE, but the two sets are compared against different columns.
	 */
	public static final int WINDOWS = 1;
	public static final int MAC = 2;
	public static final int LINUX = 3;


	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext viewCtx = tableContext.getViewContext();
		HttpServletRequest request = viewCtx.getRequest();
		String columnalias = tableContext.getPropertyName();
		String displyColumn = tableContext.getDisplayName();
		// Any non-null isExport parameter, even an empty one, counts as an export.
		String isExport = request.getParameter("isExport");
		if(isExport !=null && displyColumn.equalsIgnoreCase("checkbox")){
			return false;
		}
		else if((!columnalias.equals("AaaUser.USER_ID") && !columnalias.equals("SWPackage.PACKAGE_ID")) || isExport == null){
			return super.checkIfColumnRendererable(tableContext);
		}
		return false;
	}
	
	@Override
	public void renderCell(TransformerContext tableContext)
	{
		try
		{
			// The superclass fills the rendered attributes first; the code below only overrides
			// VALUE or adds PAYLOAD.
			super.renderCell(tableContext);
			HashMap columnProperties=tableContext.getRenderedAttributes();
			Object data = tableContext.getPropertyValue();
			String columnalias=tableContext.getPropertyName();
			ViewContext viewContext = tableContext.getViewContext();
			String viewName = viewContext.getUniqueId();
			HttpServletRequest request = viewContext.getRequest();
			String isExport = request.getParameter("isExport");
			Long userID = SYMClientUtil.getCurrentlyLoggedInUserID(request);

			if (columnalias.equals("SWPackage.PACKAGE_TYPE")) {
				if(data != null) {

					// A type code outside the constants stays as the raw integer in VALUE.
					int type=(Integer)data;
					if(type == WINDOWS_INSTALLER_PACKAGE) {
						data = I18N.getMsg("dc.common.MSI_MSP");
					}
					else if(type == WINDOWS_INSTALLER_PATCH) {
						data = I18N.getMsg("dc.sd.common.msiexec_exe");
					}
					else if(type == MAC_PACKAGE) {
						data = I18N.getMsg("dc.common.Mac_Package");
					}
					else if(type == UBUNTU_PACKAGE) {
						data = I18N.getMsg("dc.common.Ubuntu_Package");
					}
					else if(type == DEBIAN_PACKAGE) {
						data = I18N.getMsg("dc.common.Debian_Package");
					}
					else if(type == REDHAT_PACKAGE) {
						data = I18N.getMsg("dc.common.RedHat_Package");
					}
					columnProperties.put("VALUE",data);
				}
			} else if (columnalias.equals("AutoUpdateEnabledSW.SOFTWARE_ID") || columnalias.equals("ProbeAutoUpdateEnabledSW.SOFTWARE_ID")) {
				Integer package_os = (Integer) tableContext.getAssociatedPropertyValue("SWPackage.OS_PLATFORM");
				Boolean isCreatedFromTemplate = (Boolean) tableContext.getAssociatedPropertyValue("SWPackage.IS_CREATED_FROM_TEMPLATE");
				if(isExport !=null)
                {
                    String displayValue = I18N.getMsg("dc.sd.package.autoupdate_not_enabled");
                    // Windows or Mac packages not created from a template, and every Linux
                    // package, show "not available"; a non-null software ID below overrides both
                    // with "enabled".
                    if(((package_os == WINDOWS || package_os == MAC) && !isCreatedFromTemplate) || package_os == LINUX){
						displayValue = I18N.getMsg("dc.wol.wolTrans.NOT_AVAILABLE");
                    }
					if(data!=null){
						displayValue = I18N.getMsg("dc.inv.ENABLED_RULE");
					}
                    columnProperties.put("VALUE", displayValue);
                } else{
					// Outside export the raw software ID is sent in a payload for the client to
					// render.
					JSONObject payload = new JSONObject();
					payload.put("data", data);
					columnProperties.put("PAYLOAD", payload);
				}
			} else if (columnalias.equals("SWPkgLicenseDetails.PACKAGE_LICENSE_TYPE")) {
			    if(data != null) {
				    int type=(Integer)data;
				
				    // Code 2 and code 1 each get their own label; every other code is shown as
				    // unknown.
				    if(type == 2){
                        data = I18N.getMsg("dc.common.NON_HYPHEN_COMMERCIAL");
					} else if(type == 1){
				        data = I18N.getMsg("dc.inv.sw.COMMERCIAL");
				    } else {
					    data = I18N.getMsg("dc.common.UNKNOWN");
				    }
				    columnProperties.put("VALUE",data);
			    }
		    }
			else if (columnalias.equals("SWPackage.OS_PLATFORM"))
			{
				if(data != null)
				{

					int type=(Integer)data;
					String imgName = "/images/windows.png";
					if(type == WINDOWS) {
						data = I18N.getMsg("dc.common.WINDOWS");
					}
					else if(type == MAC) {
						data = I18N.getMsg("dc.common.MAC");
						imgName = "/images/mac_icon.png";
					}
					else if(type == LINUX) {
						data = I18N.getMsg("dc.common.LINUX");
						imgName = "/images/linux_icon.png";
					}
					String displayValue = (String) data;
					// The icon and non-breaking space are added only for on-screen views; export
					// keeps the bare label.
					if(isExport ==null)
					{
						displayValue = "<img src='"+imgName+"'>&nbsp;"+data;
					}
					columnProperties.put("VALUE",displayValue);
				}
			} else if (isExport ==null && columnalias.equals("SWPackage.PACKAGE_ID")){
				if(data!=null){
					Long tempUserId = Long.valueOf(tableContext.getAssociatedPropertyValue("SWPackageToDCUserRel.DC_USER_ID").toString());
					Boolean isAllCustomer = (Boolean) tableContext.getAssociatedPropertyValue("SWPackage.IS_FOR_ALL_CUSTOMERS");
					String swRepositoryTemp= SyMUtil.getSyMParameter("swrepository_temp");
					// Outside the MSP all-customers case, isAdminUser stays true and isSameUser
					// stays an empty string.
					boolean isAdminUser = true;
					String isSameUser = "";
					boolean isHttpChanged = false;
					// The mere presence of the swrepository_temp parameter marks the HTTP
					// repository as changed.
					if(swRepositoryTemp != null){
						isHttpChanged = true;
					}
					if(isAllCustomer && CustomerInfoUtil.getInstance().isMSP()){
						isAdminUser = SYMClientUtil.isUserInAdminRole(request);
						isSameUser= "false";
						// isSameUser becomes "true" only when the package's DC user ID equals the
						// logged-in user ID.
						if(tempUserId.equals(userID))
						{
							isSameUser = "true";
						}
					} 
					boolean isSuperAdminUser = SYMClientUtil.isUserInAdminRole(request);
					PackageService softwareService = new PackageService();
					SWPackageHandler SwPackageHandler = new SWPackageHandler();
					HashMap getresultset = softwareService.getPackageRestrictionStatus();
					boolean isUserCanDeleteOrModify=false;
					boolean isPackageCreate = (boolean) getresultset.get("isPkgCreationPrivilegeEnabled");
					// If package-creation restriction is enabled the user needs the
					// SW_PackageCreate role; if it is disabled isPackageCreate is false, so
					// isUserCanDeleteOrModify also stays false.
					isPackageCreate = isPackageCreate ? com.me.devicemanagement.framework.webclient.common.SYMClientUtil.isUserInRole(request,"SW_PackageCreate") : isPackageCreate;
					if(isPackageCreate){
						// SWDeploy_Admin holders may change any package; other users only packages
						// that packageCreatedByUser accepts.
						boolean isSWDeployAdmin = request.isUserInRole("SWDeploy_Admin");
						if(!isSWDeployAdmin){
							isUserCanDeleteOrModify = SwPackageHandler.packageCreatedByUser((Long) data);
						}else{
							isUserCanDeleteOrModify = true;
						}
					}
					JSONObject payload = new JSONObject();
					payload.put("isAdminUser", isAdminUser);
					payload.put("isSameUser", isSameUser);
					payload.put("isSuperAdminUser", isSuperAdminUser);
					payload.put("isHttpChanged", isHttpChanged);
					payload.put("isPackageCreateRole", isPackageCreate);
					payload.put("isUserCanDeleteOrModify", isUserCanDeleteOrModify);
					columnProperties.put("PAYLOAD", payload);
				}
			}

			// These view-specific overrides run after the column-specific ones above and can
			// replace VALUE again.
			if(viewName.equalsIgnoreCase("AssociatedConfigurationView") || viewName.equalsIgnoreCase("AssociatedTrashView")){
				if(columnalias.equals("Collection.COLLECTION_TYPE")){
					if(data != null){
						String type = "";
						int configType = (Integer)data;
						// 1 is a computer collection
						if(configType == 1){
							type = I18N.getMsg("dc.common.COMPUTER");
						} 
						else{
							type = I18N.getMsg("dc.common.USER");
						}
						columnProperties.put("VALUE",type);
					}
				} else if(columnalias.equals("StatusLabel")) {
					// StatusLabel holds an i18n key, resolved to its localized text here.
					String statusStr = I18N.getMsg(data.toString());
					columnProperties.put("VALUE",statusStr);
				}
			}
			if(viewName.equalsIgnoreCase("ArchivedPackagesView") && columnalias.equals("SWPackage.PKG_STATE_MODIFIED_TIME")) {
				Long pkgStateModifiedTime = (Long) tableContext.getAssociatedPropertyValue("SWPackage.PKG_STATE_MODIFIED_TIME");
				Long maxDaysForArchivedPkgDeletion = Long.parseLong(new SWPackageHandler().getFromSDParams("MAX_DAYS_FOR_ARCHIVED_PKG_DELETION"));
				// Days left equal the modified time minus the cutoff (now minus the maximum days),
				// truncated toward zero; with 30 days and a package archived 10 days ago, the
				// result is "20".
				String deletionInDays = String.valueOf(TimeUnit.MILLISECONDS.toDays(pkgStateModifiedTime-com.me.devicemanagement.framework.server.util.SyMUtil.getInstance().getImmediateTimeOlderThanGivenDays(maxDaysForArchivedPkgDeletion)));
				// Packages already past the cutoff get negative counts, which are shown as 0.
				if(Integer.parseInt(deletionInDays)<= -1){
					deletionInDays = "0";
				}
				columnProperties.put("VALUE", deletionInDays);
			}
		} catch (Exception ex){
			// On failure the warning is logged and the cell shows "--" instead of a partial value.
			logger.log(Level.WARNING, "Exception occurred while rendering cell value for SW Pacakges View ", ex);
			HashMap columnProperties =tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
	}
}
