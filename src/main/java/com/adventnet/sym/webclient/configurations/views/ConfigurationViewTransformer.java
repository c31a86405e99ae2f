/*
 * Decides for each column whether a configuration-related table renders its selection, icon and
 * action columns, using the view name, an export flag, a scriptId parameter and the user's roles.
 * These columns are hidden on export and are otherwise shown only to users with one of the listed
 * write or admin roles. Any other column falls through to DefaultTransformer's rule.
 */
package com.adventnet.sym.webclient.configurations.views;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.dc.server.factory.DCApiFactoryProvider;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ConfigurationViewTransformer extends DefaultTransformer {
	public static final String CONFIG_WRITE_ROLE = "Configurations_Write";
	public static final String CONFIG_ADMIN_ROLE = "Configurations_Admin";
	public static final String PATCH_WRITE_ROLE = "PatchMgmt_Write";
	public static final String PATCH_ADMIN_ROLE = "PatchMgmt_Admin";
	public static final String SOFTWARE_DEPLOYMENT_WRITE_ROLE = "SWDeploy_Write";
	public static final String SOFTWARE_DEPLOYMENT_ADMIN_ROLE = "SWDeploy_Admin";
public static final String VULNERABILITY_MGMT_WRITE_ROLE = "VulnerabilityMgmt_Write";   

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		ViewContext vc=tableContext.getViewContext();
		HttpServletRequest request = vc.getRequest();
		String viewName = tableContext.getViewContext().getUniqueId();
		String columnalias = tableContext.getPropertyName();
		String isExport = request.getParameter("isExport");
		String scriptId=request.getParameter("scriptId");
		// Outside the five configuration views, the six selection and action aliases are shown
		// only to users holding one of four roles, checked through request.isUserInRole.
		if(!viewName.equalsIgnoreCase("ConfigurationsView") && !viewName.equalsIgnoreCase("TrashView") && !viewName.equalsIgnoreCase("AssociatedTemplateView") && !viewName.equalsIgnoreCase("ConfigUserDefinedTemplateView") && !viewName.equalsIgnoreCase("MisconfigDeploymentView")) {
			List<String> columnAliases = Arrays.asList("checkbox_column", "checkbox", "icons_column", "icons_column1", "Action", "action_column");
			if (columnAliases.stream().anyMatch(columnalias::equalsIgnoreCase)) {
				if(isExport != null && isExport.equalsIgnoreCase("true"))
				{
					return false;
				}
				return request.isUserInRole("Configurations_Write") || request.isUserInRole("ConfigFeaturesCommon_Write") || request.isUserInRole("Configurations_Admin") || request.isUserInRole("CA_Write");
			}
		}
		else {
			// The configuration views also treat Collection.COLLECTION_ID as a guarded column.
			List<String> columnAliases = Arrays.asList("checkbox_column", "checkbox", "icons_column", "icons_column1", "Action", "action_column","Collection.COLLECTION_ID");
			if (columnAliases.stream().anyMatch(columnalias::equalsIgnoreCase)) {
				if(isExport != null && isExport.equalsIgnoreCase("true"))
				{
					return false;
				}
				// With a scriptId present, only the two checkbox columns can still render.
				if(scriptId!=null && !scriptId.equals("") && !columnalias.equalsIgnoreCase("checkbox_column") && !columnalias.equalsIgnoreCase("checkbox")){
					return false;
				}
				// This mixes roles from the auth API list with request.isUserInRole checks.
				List roles=DCApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
				// Because && binds tighter than ||, the vulnerability write role counts only in
				// MisconfigDeploymentView or TrashView, while every other role applies in all five
				// views.
				return roles.contains(CONFIG_WRITE_ROLE) || request.isUserInRole("ConfigFeaturesCommon_Write") || roles.contains(CONFIG_ADMIN_ROLE)|| roles.contains(PATCH_WRITE_ROLE) || request.isUserInRole(PATCH_ADMIN_ROLE) || roles.contains(SOFTWARE_DEPLOYMENT_ADMIN_ROLE) || roles.contains("CA_Write") || roles.contains(SOFTWARE_DEPLOYMENT_WRITE_ROLE) || roles.contains(VULNERABILITY_MGMT_WRITE_ROLE) && (viewName.equalsIgnoreCase("MisconfigDeploymentView") || viewName.equalsIgnoreCase("TrashView"));
			}
		}
		return super.checkIfColumnRendererable(tableContext);
	}

}
