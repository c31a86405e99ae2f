/*
 * Renders table cells through the role-checking parent transformer. For the
 * ConfigurationParams.LABEL column, it then treats the rendered value as an I18N message key and
 * replaces it with the translated text. A null value shows "--", and any exception during
 * rendering or lookup is logged and also leaves "--" in the cell.
 */
package com.adventnet.sym.webclient.reports;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigReportViewTransformer extends NewViewRolecheckerTransformer
{
	
	static String className = ConfigReportViewTransformer.class.getName();
	static Logger out = Logger.getLogger(className);
	
    public void renderCell(TransformerContext tableContext) 
    {
        try {
        	super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String displyColumn=tableContext.getPropertyName();
	    	if("ConfigurationParams.LABEL".equals(displyColumn)){ //No I18N
	    		// This reads back the VALUE the parent render just set, so super.renderCell must
	    		// run first.
	    		String value = (String)columnProperties.get("VALUE");
				String rename = "--";
				if(value != null){
					rename = I18N.getMsg(value, new Object[0]);
				}
				columnProperties.put("VALUE", rename);
			}
        }
        catch (Exception ex) {
        	out.log(Level.WARNING, "Schedule Shutdown : Exception occured while rendering cell value for schedule shutdown views ",ex);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
    }
	
}
