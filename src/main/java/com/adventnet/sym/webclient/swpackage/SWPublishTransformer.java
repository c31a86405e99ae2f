/*
 * Renders the cells of the software-publish views. It turns stored codes into localized labels,
 * hides the Resource.RESOURCE_ID column on export, and builds JSON payloads that enable or disable
 * the row actions and checkboxes. Each renderCell call lets the superclass render first, then
 * replaces VALUE or PAYLOAD according to the column alias. The action and checkbox decisions rely
 * on the "includeCGList" request attribute that SWPublishTRAction.setscopeDetails stores. Any
 * exception while rendering a cell is logged and the cell keeps whatever was already set.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SWPublishTransformer extends SWDeploymentTransformer {

	private static Logger logger=Logger.getLogger("SWDistributionLogger");
	/**
	 * COMPUTER and USER are the Collection.COLLECTION_TYPE codes; the three package constants are
	 * SWPackage.PACKAGE_TYPE codes.
	 */
	public static final int COMPUTER = 1;
    public static final int USER = 2;
    public static final int WINDOWS_INSTALLER_PACKAGE = 1;
    public static final int WINDOWS_INSTALLER_PATCH = 2;
    public static final int MAC_PACKAGE = 3;
    
	
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
			throws Exception {
		
		ViewContext vc = tableContext.getViewContext();
        HttpServletRequest request = vc.getRequest();
        String columnalias = tableContext.getPropertyName();
        String isExport=request.getParameter("isExport");
        List<String> columnAliases = Arrays.asList("Resource.RESOURCE_ID");
        // The column is dropped only when its alias matches ignoring case and isExport equals
        // "true" ignoring case; otherwise the superclass decides.
        if(columnAliases.stream().anyMatch(columnalias::equalsIgnoreCase) && isExport != null && isExport.equalsIgnoreCase("true")) {
            return false;
        }
        return super.checkIfColumnRendererable(tableContext);
	}
	
public void renderHeader(TransformerContext tableContext){
		
		super.renderHeader(tableContext);
		
		ViewContext viewCtx = tableContext.getViewContext();
		HashMap headerProperties = tableContext.getRenderedAttributes();
		String head = tableContext.getDisplayName();
		// In AssociatedGroupView, the checkbox column header's VALUE is set to an empty string.
		if (viewCtx.getUniqueId().equals("AssociatedGroupView")  && head.equals(I18N.getMsg("dc.common.CHECKBOX_COLUMN")) ) {
			String checkAll = "";
			headerProperties.put("VALUE",checkAll);		
		}
	}

	public void renderCell(TransformerContext tableContext){
		try{
		super.renderCell(tableContext);
		ViewContext viewContext=tableContext.getViewContext();
		HttpServletRequest request=viewContext.getRequest();
		HashMap columnProperties=tableContext.getRenderedAttributes();
		Object data=tableContext.getPropertyValue();
		String columnalais=tableContext.getPropertyName();
		String isExport=request.getParameter("isExport");
		// Read once per cell from the login id; used by the action and checkbox columns.
		Boolean isAdmin = DMUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(),"All_Managed_Computer");

		if(columnalais.equals("Collection.COLLECTION_TYPE")){
			
			// Any type other than 2 is labelled computer. The label is written only when isExport
			// is present with any value; otherwise the superclass's value stays.
			if(data!=null){
				int type=(int)data;
				String displayValue=I18N.getMsg("dc.common.COMPUTER");
				if(type==USER){
					displayValue=I18N.getMsg("dc.common.USER");
				}
				if(isExport!=null)
				{
					columnProperties.put("VALUE", displayValue);
				}//No internationalisation	
			}
		}
		else if(columnalais.equals("action_column") || columnalais.equals("Resource.RESOURCE_ID")){
			Boolean allowAction = false;
			
			// An SWDeploy_Admin holding All_Managed_Computer may always act. An SWDeploy_Admin
			// without it may act only when the row's group id is in includeCGList. Anyone else is
			// refused. In SWPackagePublish rows the group id is read from CustomGroup.RESOURCE_ID,
			// and in other views from FilterToCustomGroupRel.GROUP_RESOURCE_ID.
			if(request.isUserInRole("SWDeploy_Admin") && isAdmin)
			{
				allowAction = true;
			}
			else if(request.isUserInRole("SWDeploy_Admin")){
			    ArrayList cgList = (ArrayList) request.getAttribute("includeCGList");
				String columnName = "FilterToCustomGroupRel.GROUP_RESOURCE_ID";
				String viewName = tableContext.getViewContext().getUniqueId();
				if(viewName.equalsIgnoreCase("SWPackagePublish")){
				 columnName = "CustomGroup.RESOURCE_ID";
				}
				Long groupresId = (Long)tableContext.getAssociatedPropertyValue(columnName);
				if(cgList.contains(groupresId)) {
					allowAction = true;
				}
			}
			
			JSONObject payload = new JSONObject();
			payload.put("allowAction", allowAction);
			columnProperties.put("PAYLOAD",payload);	

		}
		else if(columnalais.equals("SWPackage.PACKAGE_TYPE")){
			
			if(data!=null){
				int type=(int)data;
				// An unrecognised type is written back as the raw number.
				if(type==WINDOWS_INSTALLER_PACKAGE ){
					data=I18N.getMsg("dc.common.MSI");
				}
				else if(type==WINDOWS_INSTALLER_PATCH ){
					data=I18N.getMsg("dc.sd.common.msiexec_exe");	
				}
				else if(type==MAC_PACKAGE){
					data=I18N.getMsg("dc.common.MAC");	
				}
				 //No internationalisation	
				columnProperties.put("VALUE", data);
			}
		}
		else if(columnalais.equals("CustomGroup.GROUP_CATEGORY")){
			// Categories other than 1, 2 and 5 keep the value the superclass rendered.
			int category = (int)data;
			if(category == 1) {
				columnProperties.put("VALUE",I18N.getMsg("dc.admin.cg.group_static"));
			}else if(category == 2) {
				columnProperties.put("VALUE",I18N.getMsg("dc.admin.cg.group_dynamic"));
			}
			else if(category == 5) {
				columnProperties.put("VALUE",I18N.getMsg("dc.admin.cg.group_unique"));
			}
		}
		else if(columnalais.equals("SWPublishPkgConfig.IS_APPROVAL_REQUIRED")){
			if(data!=null){
			int type=(int)data;
			
				// Values other than 0 and 1 are written unchanged.
				if(type==0){
					data=I18N.getMsg("dc.patch.patchinfo.NotRequired");
				}
				else if(type==1){
					data=I18N.getMsg("dc.patch.patchinfo.Required");	
				}
				columnProperties.put("VALUE", data);
			}
		}else if(columnalais.equals("checkbox")) {
			columnProperties.put("VALUE","");	
			JSONObject val = new JSONObject();
			// Starts disabled and follows the same role and group rules as the action column,
			// inverted: where an action would be allowed, the checkbox is enabled.
			Boolean status = true;
			if(request.isUserInRole("SWDeploy_Admin") && isAdmin)
			{
				status = false;
			}
			else if(request.isUserInRole("SWDeploy_Admin")){
			    ArrayList cgList = (ArrayList) request.getAttribute("includeCGList");
				String columnName = "FilterToCustomGroupRel.GROUP_RESOURCE_ID";
				if(viewContext.getUniqueId().equalsIgnoreCase("SWPackagePublish")){
				 columnName = "CustomGroup.RESOURCE_ID";
				}
				Long groupresId = (Long)tableContext.getAssociatedPropertyValue(columnName);
				if(cgList.contains(groupresId)) {
					status = false;
				}
			}
			val.put("isDisabled",status);
			columnProperties.put("PAYLOAD",val);	
		}else if(columnalais.equals("SWPackage.PACKAGE_NAME") ) {
			// Only CGPublishedPackagesView gets the payload, with a redirect path that ends in the
			// row's package id; for id 42 it ends in "/packages/42".
			if(viewContext.getUniqueId().equalsIgnoreCase("CGPublishedPackagesView")){
				Long packageID = (Long)tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_ID");
				String url="webclient#/uems/software-deployment/packages/"+packageID;
				JSONObject payLoad = new JSONObject();
				payLoad.put("deploymentName",data);
				payLoad.put("redirectLink", url);
				columnProperties.put("PAYLOAD",payLoad);	

			}
		}	
		} catch (Exception ex) {
			// Catching here stops one failing cell from aborting the rest of the table.
			logger.log(Level.WARNING, "Exception occured while rendering cell value for ssp Publish package Software",ex);
		}

	}
}
