/*
 * Renders the credential manager table. checkIfColumnRendererable hides the CREATED_USER column
 * from users outside the admin role, and otherwise defers to the role-checking base class.
 * renderCell lets the base class render first, then overwrites VALUE for known columns. Type codes
 * become localized labels, and the ID cell also gets a JSON payload carrying the credential type.
 * The name, username, domain and creator columns show their raw string.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.RolecheckerTransformer;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;

import org.json.JSONObject;

public class CredentialMgrTransformer extends RolecheckerTransformer {

    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        tableContext.getViewContext();
        String columnalais=tableContext.getPropertyName();
        if (columnalais.equalsIgnoreCase("CREATED_USER")) {
        	if (!DMUserHandler.isUserInAdminRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID())) {
        		return false;
        	}
      }
        return super.checkIfColumnRendererable(tableContext);
    }
    public void renderCell( TransformerContext tableContext ) throws Exception
    {
        super.renderCell(tableContext);
        String columnalais=tableContext.getPropertyName();
        HashMap columnProperties= tableContext.getRenderedAttributes();
        Object data=tableContext.getPropertyValue();
        if (columnalais.equalsIgnoreCase("Credential.CREDENTIAL_TYPE")) {
        	// Credential type column holds an integer code
        	if(data!=null){
        	// For example, data 302 (an Integer or "302") becomes the string "302", then the int
        	// 302, then the Workgroup label. A non-numeric value throws NumberFormatException to
        	// the caller.
        	Integer credType=Integer.parseInt(String.valueOf(data));
        	switch(credType){
        	case 301:columnProperties.put("VALUE", I18N.getMsg("desktopcentral.common.Active_Directory"));break;
        	case 302:columnProperties.put("VALUE", I18N.getMsg("desktopcentral.common.Workgroup"));break;
        	case 303:columnProperties.put("VALUE", I18N.getMsg("desktopcentral.common.BIOS"));break;
        	// Any code other than 301, 302 or 303 shows the generic Others label.
        	default:columnProperties.put("VALUE",I18N.getMsg("dc.common.OTHERS"));break;
        	}
        	}else{
        		columnProperties.put("VALUE","--");
        	}
        } else if(columnalais.equalsIgnoreCase("Credential.CREDENTIAL_NAME")){
                columnProperties.put("VALUE",(String) data);
        }
        
        else if (columnalais.equalsIgnoreCase("Credential.CREDENTIAL_ID")) {
            // The id comes from the associated property rather than from data, and it must be a
            // Long or the cast throws.
            Long credentialID = (Long) tableContext.getAssociatedPropertyValue("Credential.CREDENTIAL_ID");
            JSONObject payload = new JSONObject();
            payload.put("credType", getTableContextValue(tableContext, "Credential.CREDENTIAL_TYPE"));
            // isActionAllowed is always true here. credType is null when the row has no credential
            // type value.
            payload.put("isActionAllowed", Boolean.TRUE);
            columnProperties.put("PAYLOAD", payload);
            columnProperties.put("VALUE", credentialID);
        } else if(columnalais.equalsIgnoreCase("Credential.CRD_USERNAME")||columnalais.equalsIgnoreCase("Resource.DOMAIN_NETBIOS_NAME")||columnalais.equalsIgnoreCase("CREATED_USER")){
        	columnProperties.put("VALUE",(String) data);
        }
    }
    
    /**
     * Returns the first non-null value among the given aliases, checked in order, or null when
     * none has a value or no alias is passed.
     */
    private Object getTableContextValue(TransformerContext tableContext, final String... columnAlias) {
        Object data = null;
        for (String alias : columnAlias) {
            data = (Object) tableContext.getAssociatedPropertyValue(alias);
            if (data != null) {
                return data;
            }
        }
        return data;
    }
    
}
