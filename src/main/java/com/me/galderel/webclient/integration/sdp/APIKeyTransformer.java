/*
 * Adjusts cell output in an API key table, choosing the behaviour by the column's property name.
 * Action cells get an empty value and a PAYLOAD title. Scope cells get a localized message that
 * takes a product code argument. First names are HTML-attribute encoded, and a "-" domain is shown
 * as "Local". Any exception is logged as a warning, and attributes already set are kept.
 */
package com.me.galderel.webclient.integration.sdp;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APIKeyTransformer extends DefaultTransformer {

    private static Logger out = Logger.getLogger("APIKeyTransformer"); // NO I18N

    @Override
    public void renderCell(TransformerContext context) {
        HashMap columnProperties = null;
        String export = null;
        try {
        	super.renderCell(context);
        	
            String displyColumn = context.getPropertyName();
            columnProperties = context.getRenderedAttributes();

            // Putting the literal first means a null property name cannot throw at this check.
            if ("Action".equalsIgnoreCase(displyColumn)) {
                JSONObject payload = new JSONObject();
                String title = I18N.getMsg("desktopcentral.common.Generate", new Object[0]);   // NO I18N
                Object api_loginID = context.getAssociatedPropertyValue("APIKeyDetails.LOGIN_ID");   // NO I18N

                // A LOGIN_ID on the row switches the title from Generate to Regenerate.
                if (api_loginID != null) {
                    title = I18N.getMsg("dc.common.Regenerate", new Object[0]); // NO I18N
                }

                payload.put("TITLE", title); // NO I18N

                columnProperties.put("PAYLOAD", payload); // NO I18N
                columnProperties.put("VALUE", "");
            }
            // Unlike the Action check, a null property name throws here, and the outer catch
            // handles it.
            if(displyColumn.equals("APIKeyDetails.SCOPE")) {
    			String value = "";   
    			String productValue = "DC";	//No I18N      
    			String product=ProductUrlLoader.getInstance().getGeneralProperites().getProperty("productcode");
    			try {
   					// The productcode property replaces "DC" only when the customer is neither DC
   					// nor MSP and the property exists. If the checks throw, the warning is logged
   					// and "DC" is kept.
   					if(!CustomerInfoUtil.isDC() && !CustomerInfoUtil.getInstance().isMSP()) {
   						productValue = product != null ? product : productValue;
   					}
    			}
    			catch(Exception e) {
    				out.log(Level.WARNING,"Exception while Scope defining ",e); 
    			}
    			// The stored SCOPE value is used as the message key, with productValue as its only
    			// argument; a null or empty result is shown as "--".
    			value=I18N.getMsg((String) context.getAssociatedPropertyValue("APIKeyDetails.SCOPE"),new Object[]{productValue});//No I18N
    			if(value==null || value.isEmpty()){
    				value="--";
    			}
    			 columnProperties.put("VALUE", value);
    		}
            if (displyColumn.equals("AaaUser.FIRST_NAME")){
				
				String value = DMIAMEncoder.encodeHTMLAttribute((String) context.getAssociatedPropertyValue("AaaUser.FIRST_NAME")); // No I18N
				columnProperties.put("VALUE", value); // NO I18N
			}
			if(displyColumn.equals("AaaLogin.DOMAINNAME")){				// No I18N
				// If the parent set no VALUE, toString throws, and the outer catch logs it.
				String value=columnProperties.get("VALUE").toString();
				columnProperties.put("VALUE", value.equalsIgnoreCase("-") ? "Local" : value); // NO I18N
			}
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception while rendering cell", e);
        }
    }
}
