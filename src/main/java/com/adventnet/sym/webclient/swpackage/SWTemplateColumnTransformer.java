/*
 * Controls which columns of the software package and package-creation views are shown, and fills
 * each cell's rendered attributes with a display VALUE or a JSON PAYLOAD.
 * checkIfColumnRendererable hides selection, icon and action columns during export and gates the
 * auto-update columns by role. renderCell fills the cells. Both methods branch on the view's
 * unique id and the column alias, and both fall back to SWDeploymentTransformer for columns they
 * don't handle. renderCell always lets the parent render first and then overwrites entries in the
 * shared rendered-attributes map; an exception leaves VALUE as "--".
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.AutoUpdatePolicyHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class SWTemplateColumnTransformer extends SWDeploymentTransformer {
	
	private Logger logger = Logger.getLogger( "SWDeploymentLogger" );
	
	/**
	 * Compared against PMPatchType.PLATFORM_ID; rows on this platform get "--" instead of an
	 * auto-update policy.
	 */
	public static final int LINUX = 3;
	/**
	 * Compared against PatchToFlavor.FLAVORID; in MSP mode, when the request is scoped to all
	 * customers, checkboxes of rows with this flavor are disabled.
	 */
	public static final int REDHAT = 32;
	/**
	 * Used to check if the column is renderable and return true if it is renderable
	 *
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext viewCtx= tableContext.getViewContext();
		HttpServletRequest request =viewCtx.getRequest();
		String columnalias= tableContext.getPropertyName();
		String displyColumn = tableContext.getDisplayName();
		String isExport = request.getParameter("isExport");
		String viewName = viewCtx.getUniqueId();
		// These first two checks only test whether isExport is present, so any value, even
		// "false", hides the checkbox display column and the user id column. The alias list
		// further down instead requires the literal "true".
		if (isExport !=null && displyColumn.equalsIgnoreCase("checkbox")) {
			return false;
		}
		if(columnalias.equals("AaaUser.USER_ID") && isExport !=null){
			return false;
		}else if(viewName.equalsIgnoreCase("PackageCreationStatusView") &&(columnalias.equals("AutoUpdateEnabledSW.SOFTWARE_ID") || columnalias.equals("AutoUpdatePolicy.POLICY_NAME"))){
			// In MSP mode the auto-update columns depend only on the admin-role check. Otherwise
			// the user needs All_Managed_Computer plus either SWDeploy_Admin, or SW_PackageCreate
			// while PackageUtil reports restriction. Example: All_Managed_Computer and
			// SW_PackageCreate with restriction off shows neither column.
			if (CustomerInfoUtil.getInstance().isMSP()) {
				return SYMClientUtil.isUserInAdminRole(request);
			}else{
				boolean isAllMgdUser 		= request.isUserInRole("All_Managed_Computer");
				boolean isSDAdmin			= request.isUserInRole("SWDeploy_Admin");
				boolean isPackageRestrict	= PackageUtil.getRestriction();
				boolean isPackageCreate		= request.isUserInRole("SW_PackageCreate");
				return (isAllMgdUser && ((isSDAdmin) || (isPackageRestrict && isPackageCreate)));
			}
		}else if(Arrays.asList("checkbox_column", "checkbox", "icons_column", "icons_column1", "Action", "action_column", "SWPackage.PACKAGE_NAME").stream().anyMatch(columnalias::equalsIgnoreCase)) {
		       if(isExport != null && isExport.equalsIgnoreCase("true")){
		    	   return false;
		       }
		       return request.isUserInRole("SWDeploy_Admin") || request.isUserInRole("CA_Write") || request.isUserInRole("SW_PackageCreate");
		}
		else{
			return super.checkIfColumnRendererable(tableContext);
		}
	}

	/**
	 * Used to render the cell and set the rendered attribute values
	 *
	 */
	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			// The parent renders first, so each branch below overrides only the attributes it
			// sets. Columns that match no branch keep the parent's output.
			super.renderCell(tableContext);
			// What is put into this map is the cell's output: VALUE replaces the shown text, and
			// PAYLOAD carries a JSON object for the cell.
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object data= tableContext.getPropertyValue();
			String columnalias = tableContext.getPropertyName();
			ViewContext viewCtx	 	= tableContext.getViewContext();
			HttpServletRequest request =viewCtx.getRequest();
			String viewName  			= viewCtx.getUniqueId();

			// The auto-update derived table yields a SOFTWARE_ID only for software with an
			// auto-update entry, so the flag is just a null check on the cell value.
			if(viewName.equalsIgnoreCase("PackageCreationStatusView") && columnalias.equals("AutoUpdateEnabledSW.SOFTWARE_ID")){
				boolean isEnabled = false;			
				if(data !=null ){
					isEnabled = true;
				}
				JSONObject payload = new JSONObject();
				payload.put("isEnabled", isEnabled);
				columnProperties.put("PAYLOAD", payload);
			}else if(viewName.equalsIgnoreCase("PackageCreationStatusView") && columnalias.equals("AutoUpdatePolicy.POLICY_NAME")){
				// The policy cell is filled only when the platform is not LINUX and
				// PatchToSoftwareRel links the row to a software; otherwise it shows "--". A null
				// PLATFORM_ID fails on unboxing, and the catch block then sets "--".
				int platform= ((Integer)tableContext.getAssociatedPropertyValue("PMPatchType.PLATFORM_ID")).intValue();
				Boolean enableAutoUpdateApplicable	= tableContext.getAssociatedPropertyValue("PatchToSoftwareRel.SOFTWARE_ID") != null;
				
				if(platform != LINUX && enableAutoUpdateApplicable) {
					Long policyId;
					String policyName ="";
					// With an assigned policy, the id and the name come from the joined row.
					// Without one, the payload carries the default policy's id while the visible
					// text is "--".
					if(data !=null){
						policyId = new Long(tableContext.getAssociatedPropertyValue("AutoUpdateEnabledSW.POLICY_ID").toString());
						policyName = data.toString();
					}else {
						policyId 	= AutoUpdatePolicyHandler.getInstance().getDefaultAutoUpdatePolicy();
						policyName ="--";
					}
					columnProperties.put("VALUE", policyName);
					JSONObject payload = new JSONObject();
					payload.put("policyId", policyId.toString());
					columnProperties.put("PAYLOAD", payload);
				}else {
					columnProperties.put("VALUE", "--");
				}
			}else if(columnalias.equals("checkbox") && (viewName.equalsIgnoreCase("AutomatedPackagesView") || viewName.equalsIgnoreCase("UpgradeAutomatedPackagesview"))) {
				JSONObject val = new JSONObject();
				boolean isDisabled =false;
				Integer automated_status= (Integer)tableContext.getAssociatedPropertyValue("PackageExtn.AUTOMATED_STATUS");
				Integer flavorId= (Integer)tableContext.getAssociatedPropertyValue("PatchToFlavor.FLAVORID");
				 String  swPckaName=(String) tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_NAME");
				// The checkbox is disabled when a package already exists for the row (PACKAGE_NAME
				// is set), or when its automated status is 3, the value the AUTOMATED_STATUS
				// column renders as manual.
				if(tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_NAME")!=null|| automated_status == 3) 
					isDisabled =true;
				
				else
					isDisabled=false;
				// This uses the framework's CustomerInfoUtil rather than the admin one used for
				// column visibility. The X-Customer header value "all", in any case, disables
				// REDHAT-flavor rows.
				if(com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().isMSP()) {
					String customerId=request.getHeader("X-Customer").toString();
					if( flavorId== REDHAT && customerId.equalsIgnoreCase("all"))
					isDisabled =true;
				}
				val.put("isDisabled", isDisabled);
				columnProperties.put("PAYLOAD", val);
			} else if(columnalias.equals("PackageExtn.PACKAGE_SIZE")){
	  			 // Sizes are byte counts. Zero shows "--", and other values use the commons-io
	  			 // rounded form; for example, 1572864 becomes "1 MB". A null size keeps the
	  			 // parent's value.
	  			 if(data!=null) { 
	  			  Long dataSize = (Long) data;
	  			  if(dataSize == 0) {
	  				  columnProperties.put("VALUE", "--");
	  			  }else {
	                   columnProperties.put("VALUE", FileUtils.byteCountToDisplaySize((Long) data));
	  			  }
	  			 }
	  		 }else if(columnalias.equals("SWPatchPkgCreationSummary.CREATION_STATUS")) {
	  			String status ="";
	  			String kbLink ="";
	  			Integer automated_status= (Integer)tableContext.getAssociatedPropertyValue("PackageExtn.AUTOMATED_STATUS");
	  			// Mapping of the status value: null means not started. 0 means completed only once
	  			// a package name exists, and otherwise not started. 1 means in progress, and any
	  			// other value means failed. An automated status of 3 then overrides all of these
	  			// with "--".
	  			if(data == null) {
	  			    status = I18N.getMsg("dc.common.status.yet_to_start");
	  			}
	  			else if((Integer)data == 0 ) {
	  				if(tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_NAME")==null)
	  				  status = I18N.getMsg("dc.common.status.yet_to_start");
	  				else
		  			  status = I18N.getMsg("dc.common.COMPLETED");
		  				
	  			}
	  			else if((Integer)data == 1) {
	  			    status = I18N.getMsg("dc.db.config.status.in_progress");
	  			}else {
	  			    status = I18N.getMsg("dc.db.config.status.failed");
	  			}
	  			if(automated_status==3)
	  				status="--";
	  			// Whatever the status, the payload carries a help-page link with the product
	  			// tracking code appended as its query string.
	  			kbLink = "http://www.vendor.example/products/desktop-central/software_installation_error_while_downloading_binaries.html?"+ProductUrlLoader.getInstance().getGeneralProperites().getProperty("trackingcode");
	  			JSONObject payload = new JSONObject();
	  			payload.put("kbLink", kbLink);
	  			payload.put("status", status);
	  			columnProperties.put("PAYLOAD", payload);
	  		}
	  		else if(columnalias.equals("PackageExtn.SOFTWARE_TYPE")) {
	  			 if(data!=null) {
	  			  // Type 2 maps to the non-commercial label and type 1 to the commercial label;
	  			  // other integers show unknown. A null value keeps the parent's value.
	  			  int type = (int)data;
	  			  if(type ==  2) {
	  				 data = I18N.getMsg("dc.common.NON_HYPHEN_COMMERCIAL");
	  			  }else if(type == 1) {
	  				 data = I18N.getMsg("dc.inv.sw.COMMERCIAL");
	  			  } else {
	  				 data = I18N.getMsg("dc.common.UNKNOWN");

	  			  }
	  				  columnProperties.put("VALUE", data);
	  			 }
	  		}
	  		 else if(columnalias.equals("PackageExtn.AUTOMATED_STATUS")) {
	  			String status ="";
	  			// The status is read through the associated values rather than the cell data; 3
	  			// renders as manual and anything else as automatic.
	  			Integer automated_status= (Integer)tableContext.getAssociatedPropertyValue("PackageExtn.AUTOMATED_STATUS");
	  			if( automated_status == 3) {
	  			   status = I18N.getMsg("dc.common.MANUAL");
	  			}else {
	  			  status = I18N.getMsg("dc.common.AUTOMATIC");
	  			}
	  				 columnProperties.put("VALUE", status);
	  		}else if((viewName.equalsIgnoreCase("AutomatedPackagesView") || viewName.equalsIgnoreCase("UpgradeAutomatedPackagesView")) && columnalias.equals("SWPackage.PACKAGE_NAME")){
	  			Boolean packageCreation = Boolean.FALSE;
	  			Properties pkgProps = SWPackageUtil.getInstance().getCurrentInProgressPkg();
	  			boolean isPkgArchived = false;
	  			if (data != null) {
	  				  Integer pkgState 		= (Integer) tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_STATE");
	  				  
	  				  // package state 1 means the package is archived
	  				  if(pkgState != null && pkgState == 1) {
	  					  isPkgArchived = true;
	  				  }
	  			}
				String creatingPackageId = "-1";
				if ("yes".equals(pkgProps.get("status"))) {
					packageCreation = Boolean.TRUE;
					creatingPackageId = String.valueOf(pkgProps.get("patchId"));
				}
				JSONObject payload		= new JSONObject();
				payload.put("packageCreation", packageCreation);
				payload.put("creatingPackageId", creatingPackageId);
				payload.put("data", data);
				payload.put("isPkgArchived",isPkgArchived);
				columnProperties.put("PAYLOAD", payload);
				
			}
		}catch(Exception ex) {
			logger.log(Level.WARNING, "Exception occured while rendering cell value for software repository columns ", ex);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
		
	}
}
