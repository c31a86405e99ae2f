/*
 * Renders table cells by first letting the ToolsTransformer base class render them, then replacing
 * the rendered VALUE attribute of the ACTION column with an empty string. The isExport request
 * parameter is read before rendering starts. Any exception during rendering or replacement is
 * logged as a warning, and the cell shows "--" instead.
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
 * <code>SystemManagerProcessColumnTransformer</code> transforms the cells in the View.
 */
public class SystemManagerProcessColumnTransformer extends ToolsTransformer
{

    /**
     * Looked up by name, so it is the same logger that the other classes here using
     * "SystemManagerLogger" write to.
     */
    private Logger logger = Logger.getLogger("SystemManagerLogger");

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception
    {
        ViewContext viewContext = tableContext.getViewContext();

        HttpServletRequest request = viewContext.getRequest();
        
	String isExport = request.getParameter("isExport");
        try
        {
            // The base renders first so the attributes map already holds a VALUE that the ACTION
            // branch can overwrite.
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
            logger.log(Level.WARNING, "Exception occured while rendering cell value show Process Action view.. . Exception:{0}", ex.getMessage());
            // The fallback writes into the same rendered map, so any value the base class had
            // already set is replaced by the placeholder.
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
            
        }
    }



}
