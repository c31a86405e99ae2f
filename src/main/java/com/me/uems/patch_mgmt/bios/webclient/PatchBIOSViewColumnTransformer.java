/*
 * Renders the cells of a table view of BIOS credentials and devices. After the superclass renders
 * a cell, the column's property name selects a display value, and sometimes a JSON payload, which
 * is written into the cell's rendered-attributes map under "VALUE" and "PAYLOAD". Whether the
 * current user is an admin is looked up once and stored as a request attribute, so later cells in
 * the same request reuse it. Any exception is logged and swallowed, so a failing cell keeps
 * whatever the superclass had already rendered.
 */
package com.me.uems.patch_mgmt.bios.webclient;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PatchBIOSViewColumnTransformer extends NewViewRolecheckerTransformer {

	private Logger logger = Logger.getLogger("PatchManagementLogger");
	private final String CLASS_NAME = "PatchBIOSViewColumnTransformer";

	@Override
	public void renderCell(final TransformerContext tableContext) {
		logger.log(Level.FINE, "Entered into PatchBIOSViewColumnTransformer....");
		try {
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object data = tableContext.getPropertyValue();
			String columnalais = tableContext.getPropertyName();
			// Placeholder that reaches the output only through the unknown group category branch;
			// the other branches overwrite or ignore it.
			String columnValue = "--";
			tableContext.getViewContext().getUniqueId();
			logger.log(Level.FINE, "Columnalais : " + columnalais);
			final ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest srvRequest = viewContext.getRequest();
            // Admin role lookup is cached on the request so it runs once per view
            if(srvRequest.getAttribute("isAdmin") == null){
                Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                srvRequest.setAttribute("isAdmin",DMUserHandler.isUserInAdminRole(loginID));
                
            }
            Boolean isAdmin = (Boolean) srvRequest.getAttribute("isAdmin");
			// Only this alias is matched case-sensitively; every other branch uses
			// equalsIgnoreCase.
			if (columnalais.equals("Resource.NAME")) {
				String resourceName = (String) tableContext.getAssociatedPropertyValue("Resource.NAME");
				columnValue = resourceName;
				columnProperties.put("VALUE", columnValue);
			} else if(columnalais.equalsIgnoreCase("Credential.CREDENTIAL_NAME")){
				columnValue = (String) data;
				columnProperties.put("VALUE", columnValue);
			} else if (columnalais.equalsIgnoreCase("CustomGroup.GROUP_CATEGORY")) {
				// The cast unboxes through Integer, so a null or non-Integer value throws and is
				// handled by the catch below. Example: 2 maps to the dynamic-group label, while 3
				// falls through to "--".
				int category = (int)data;
				if (category == 1) {
					columnProperties.put("VALUE", I18N.getMsg("dc.admin.cg.group_static", new Object[0]));
				} else if (category == 2) {
					columnProperties.put("VALUE", I18N.getMsg("dc.admin.cg.group_dynamic", new Object[0]));
				} else if (category == 5) {
					columnProperties.put("VALUE", I18N.getMsg("dc.admin.cg.group_unique", new Object[0]));
				} else {
					columnProperties.put("VALUE", columnValue);
				}
			} else if(columnalais.equalsIgnoreCase("PatchCredentialToResourceRel.VENDOR")  && data  != null){
				Long vendor = (Long)data;
				if (vendor.equals(PatchBIOSCredentialsConstant.DELL)) {
					columnProperties.put("VALUE",I18N.getMsg("dc.patch.bios.dell", new Object[0]));
				} else if (vendor.equals(PatchBIOSCredentialsConstant.HP)) {
					columnProperties.put("VALUE",I18N.getMsg("dc.patch.bios.hp", new Object[0]));
				} else if (vendor.equals(PatchBIOSCredentialsConstant.LENOVO)) {
					columnProperties.put("VALUE",I18N.getMsg("dc.patch.bios.lenovo", new Object[0]));
				}
			} else if(columnalais.equalsIgnoreCase("ResourceCredentialRel.CREDENTIAL_ID")) {

					Long credentialID = (Long) tableContext.getAssociatedPropertyValue("ResourceCredentialRel.CREDENTIAL_ID");
					JSONObject payload = new JSONObject();
					payload.put("credType", 303);
					Boolean allowed = Boolean.FALSE;
					// Permission is decided in two steps. Admins, and non-admins whose row user ID
					// matches the current user ID, are allowed first. Then anyone lacking the
					// PatchMgmt_Admin role is denied. Example: an admin without that role gets
					// false; a non-admin owner with it gets true.
					if(isAdmin){
	                	allowed = Boolean.TRUE;
	                } else{
	                	// Falls back on the generic first-non-null lookup, here with a single
	                	// alias.
	                	Long tableUserID = (Long) getTableContextValue(tableContext, "AaaUser.USER_ID");
	                	Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
	                	if(tableUserID.equals(userID)){
	                		allowed = Boolean.TRUE;
	                	}
	                }
					if(!ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains("PatchMgmt_Admin")) {
						allowed = Boolean.FALSE;
                    }
					payload.put("isActionAllowed", allowed);
				
					columnProperties.put("PAYLOAD", payload);
					columnProperties.put("VALUE", credentialID);				
			}else if(columnalais.equalsIgnoreCase("PatchMgmtOSInfo.BIOS_PROTECTED_STATUS")){
				// Any status other than mapped or not-protected is treated as protected but
				// unmapped.
				Integer biosProtectedStatus = (Integer)tableContext.getAssociatedPropertyValue("PatchMgmtOSInfo.BIOS_PROTECTED_STATUS");
				String biosStatus;
				if (biosProtectedStatus.equals(PatchBIOSCredentialsConstant.BIOS_PROTECTED_MAPPED)) {
					biosStatus = I18N.getMsg("dc.patch.bios.bios_protected_mapped_machine", new Object[0]);
				} else if(biosProtectedStatus.equals(PatchBIOSCredentialsConstant.BIOS_NOT_PROTECTED)){
					biosStatus = I18N.getMsg("dc.patch.bios.not_protected_status", new Object[0]);
				} else{ 
					// Rewritten so the payload status is always one of the three known constants,
					// matching the label chosen.
					biosProtectedStatus = PatchBIOSCredentialsConstant.BIOS_PROTECTED_UNMAPPED;
					biosStatus = I18N.getMsg("dc.patch.bios.bios_protected_unmapped_machine", new Object[0]);
				}
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("status",biosProtectedStatus);
				columnProperties.put("PAYLOAD", jsonObject);
				columnProperties.put("VALUE", biosStatus);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "{0} :: Exception while in column Transformer : {1}",  new Object[]{CLASS_NAME,e});
		}
	}
	
	/**
	 * Returns the value of the first alias, in argument order, whose associated property is
	 * non-null. It returns null if none matches or if no aliases are given.
	 */
	private Object getTableContextValue(TransformerContext tableContext, String... columnAlias) {
		Object data = null;
		for (String alias : columnAlias) {
			data = tableContext.getAssociatedPropertyValue(alias);
			if (data != null) {
				return data;
			}
		}
		return data;
	}
}
