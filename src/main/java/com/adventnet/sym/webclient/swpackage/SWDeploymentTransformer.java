/*
 * Decides whether the selection, action and identifying columns of the software package tables are
 * shown, based on the column alias, the scriptId and isExport request parameters, and the user's
 * roles. Write access here means holding any of the SWDeploy_Admin, CA_Write or SWDeploy_Write
 * roles.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SWDeploymentTransformer extends DefaultTransformer {
	public static final String SOFTWARE_DEPLOYMENT_READ_ROLE = "SWDeploy_Read";
	public static final String SOFTWARE_DEPLOYMENT_WRITE_ROLE = "SWDeploy_Write";
	public static final String SOFTWARE_DEPLOYMENT_ADMIN_ROLE = "SWDeploy_Admin";

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
			throws Exception {
		ViewContext vc = (ViewContext) tableContext.getViewContext();
		HttpServletRequest request = (HttpServletRequest) vc.getRequest();

		String columnalias = (String) tableContext.getPropertyName();
		String isExport = request.getParameter("isExport");
		String scriptId = request.getParameter("scriptId");
		List<String> columnAliasesList = 
	               Arrays.asList("SWPkgLicenseDetails.PACKAGE_LICENSE_TYPE","AutoUpdateEnabledSW.SOFTWARE_ID",
	            		   "SWPackage.OS_PLATFORM","icons_column","icons_column1", "Action","action_column","SWPackage.PACKAGE_ID","SWPackage.PACKAGE_NAME");
	      // Aliases in this first list are hidden whenever scriptId is non-empty. When isExport is
	      // present, whatever its value, they are shown only to users with write access. With
	      // neither parameter set, the check falls through to the second list or to the
	      // superclass.
	      if(columnAliasesList.stream().anyMatch(columnalias::equalsIgnoreCase))
	      {
	    	 if(scriptId != null && !scriptId.equals("")){
	    		 return false;
	    	 }  
	    	 else if (isExport != null) {
		         return (request.isUserInRole(SOFTWARE_DEPLOYMENT_ADMIN_ROLE) || request.isUserInRole("CA_Write")
			               || request.isUserInRole(SOFTWARE_DEPLOYMENT_WRITE_ROLE));
			      }
	      }
		List<String> columnAliases = Arrays.asList("checkbox_column",
				"checkbox", "icons_column", "icons_column1", "Action","action_column","SWPackage.PACKAGE_ID","SWPackage.PACKAGE_NAME");
		// Aliases that are also in the first list reach this point only when neither scriptId nor
		// isExport is set, so the export test below affects only checkbox_column and checkbox.
		// Outside an export, write access decides.
		if(columnAliases.stream().anyMatch(columnalias::equalsIgnoreCase))
		{
			if (isExport != null && isExport.equalsIgnoreCase("true") && !(columnalias.equalsIgnoreCase("SWPackage.PACKAGE_NAME") && vc.getUniqueId().equalsIgnoreCase("CGPublishedPackagesView"))) {
				return false;
			}
			return (request.isUserInRole(SOFTWARE_DEPLOYMENT_ADMIN_ROLE) || request.isUserInRole("CA_Write") || request.isUserInRole(SOFTWARE_DEPLOYMENT_WRITE_ROLE));
		}
		// Aliases in neither list follow the default rule.
		return super.checkIfColumnRendererable(tableContext);
	}

}
