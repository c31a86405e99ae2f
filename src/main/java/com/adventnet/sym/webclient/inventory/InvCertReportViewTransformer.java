/*
 * Renders cells of the inventory certificate report. The parent transformer renders each cell
 * first, then the certificate store column's value is replaced with a localized message.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvCertReportViewTransformer extends InventoryTransformer {
	private static String className = InvCertReportViewTransformer.class.getName();
    private static Logger logger = Logger.getLogger(className);

	public InvCertReportViewTransformer() {
	
	}
	@Override
	public void renderHeader(TransformerContext tableContext) {

		super.renderHeader(tableContext);
	}
	@Override
	public void renderCell(TransformerContext tableContext) {


		try{
		

	     	// The parent renders first; its attribute map is then edited in place, and VALUE is
	     	// overwritten.
	     	super.renderCell(tableContext);
	     	HashMap columnProperties = tableContext.getRenderedAttributes();
	      	String columnAlias = tableContext.getPropertyName();
	      	// A value that is not a String throws ClassCastException here. It is caught and logged
	      	// below, and the parent's VALUE is left as it was.
	      	String value = (String)tableContext.getPropertyValue();
	      	
	      	if("InvCertificateStores.CERTIFICATE_STORE".equalsIgnoreCase(columnAlias)){
				// The stored value is used as the message key passed to I18N.getMsg.
				value = I18N.getMsg(value);
	      	}	
	      	                  
		    columnProperties.put("VALUE",value);
	  	}
		catch(Exception e){
				logger.log(Level.WARNING, "InvCertReportViewTransformer -> Exception :  ", e);
			} 
	}
}
