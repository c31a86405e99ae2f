/*
 * Renders resource table cells and decides whether customer columns are shown. For each cell, the
 * base transformer runs first. The resource-id column then becomes a selection checkbox and the
 * name column a resource action, but only when the request has no isExport parameter. Any
 * exception during rendering sets the cell to "--". checkIfColumnRendererable hides the customer
 * id and name columns when CustomerInfoUtil reports a setup that is not MSP, and otherwise defers
 * to the superclass.
 */
package com.adventnet.sym.webclient.admin.som;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.RolecheckerTransformer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Table transformer for rendering cell values, with customer columns shown only in MSP setups.
 */
public class FosColumnTransformer extends RolecheckerTransformer {

    private Logger logger = Logger.getLogger(FosColumnTransformer.class.getName());

    public void renderCell(TransformerContext tableContext) {

        try {
	    super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object data = tableContext.getPropertyValue();
            String columnalais = tableContext.getPropertyName();
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            
            // On export, or when the cell value is null, resid stays empty and the cell is written
            // as "".
            if (columnalais.equals("Resource.RESOURCE_ID")) {
                
                String isExport = request.getParameter("isExport");
                String resid = "";
                if (isExport == null) {
                    // Unboxes the associated id, so a missing Resource.RESOURCE_ID throws a
                    // NullPointerException that the catch turns into "--".
                    long resource_id = (long)(Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
                    if (data != null) {
                        // The checkbox value is the numeric resource id, and every row shares the
                        // name object_list so the selectObject handler can act on the whole form.
                        resid = "<input type=\"checkbox\" value=\"" + resource_id + "\" name=\"object_list\" onclick=\"javascript:selectObject(this.form,this.checked)\">";
                    }
                }
                columnProperties.put("VALUE", resid);
            }

            if(columnalais.equals("Resource.NAME"))
            {
        	String isExport = request.getParameter("isExport");
        	if(isExport == null)
        	{
        	    // Calling toString on a missing association throws here, which also falls through
        	    // to the "--" fallback.
        	    String resourceId = tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID").toString();
        	    
        	            // Passes the TRIMMED_VALUE attribute as the display text when present, and
        	            // otherwise the raw cell value cast to String.
        	            String trimmedVal = (String)columnProperties.get("TRIMMED_VALUE");
                            if(trimmedVal != null)
                            {
                        	SYMClientUtil.renderResourceAction(tableContext,columnProperties,data,resourceId,trimmedVal);
                            }
                            else
                            {
                        	SYMClientUtil.renderResourceAction(tableContext,columnProperties,data,resourceId,(String)data);
                            }
                            	
        	}
        	
            }

        }

        catch (Exception ex) {
            logger.log(Level.WARNING,"Exception occured while rendering cell value in SoMColumnTransformer ",ex);
            // Sets the fallback on the same rendered-attributes map, so the "--" replaces any
            // partial value set before the failure.
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }

    }

    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        
        String columnalais = tableContext.getPropertyName();
        ViewContext viewContext = tableContext.getViewContext();
        viewContext.getRequest();
        
        // Only these two customer columns depend on the MSP check, and every other column goes
        // straight to the superclass decision.
        if (columnalais.equals("CustomerInfo.CUSTOMER_ID") || columnalais.equals("CustomerInfo.CUSTOMER_NAME")) {
            Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            if(!isMSP) {
                return false;
            } 
        }
        return super.checkIfColumnRendererable(tableContext);
    }
}
