/*
 * Renders table cells by first letting the ToolsTransformer base class render them, then replacing
 * the rendered VALUE attribute of the ACTION column with an empty string. The isExport request
 * parameter is read before rendering starts, and exceptions are logged at INFO with the exception
 * object.
 */
package com.adventnet.sym.webclient.tools.liveconnect;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.tools.ToolsTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * <code>SystemManagerServicesColumnTransformer</code> transforms the cells in the View.
 */
public class SystemManagerServicesColumnTransformer extends ToolsTransformer
{

    private Logger logger = Logger.getLogger("SystemManagerLogger");
    
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception
    {
        ViewContext viewContext = tableContext.getViewContext();

        HttpServletRequest request = viewContext.getRequest();
        
	String isExport = request.getParameter("isExport");
        try
        {
            // The base renders first so the ACTION branch below can overwrite the VALUE it
            // produced.
            super.renderCell(tableContext);

            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnalias = tableContext.getPropertyName();
            
            if (columnalias.equals("ACTION"))
            {
                if (isExport != null && !isExport.equals("false"))
                {
                    columnProperties.put("VALUE", "");
                }
                else
                {
                    columnProperties.put("VALUE", "");
                }
                
            }
        }
        catch (Exception ex)
        {
            // No fallback value is written here, so after a failure the cell keeps whatever the
            // attributes map already held.
            logger.log(Level.INFO, "Exception is occurred at SystemManagerServicesColumnTransformer::renderCell. Exception :{0}", ex);
        }
    }
}
