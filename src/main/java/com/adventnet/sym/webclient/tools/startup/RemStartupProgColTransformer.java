/*
 * Renders cells of a startup-programs table. In the view whose unique id is showStartupPrograms,
 * the ACTION column is blanked for on-screen display but keeps the parent's value for exports. If
 * rendering fails, the cell shows "--".
 */
package com.adventnet.sym.webclient.tools.startup;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.tools.ToolsTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RemStartupProgColTransformer extends ToolsTransformer {

    private Logger logger = Logger.getLogger("SystemManagerLogger");

    @Override
    public void renderCell(TransformerContext tableContext) {
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        // The parameter is read before the try, so a failure here is not caught by the "--"
        // fallback.
        String isExport = request.getParameter("isExport");
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnalias = tableContext.getPropertyName();
            String viewName= viewContext.getUniqueId();
			if (viewName.equalsIgnoreCase("showStartupPrograms") && columnalias.equalsIgnoreCase("ACTION")) {
			    // Blanking happens only when isExport is absent or exactly "false"; "true" or any
			    // other value keeps the parent's rendered value.
			    if(isExport==null || isExport.equals("false")){
					columnProperties.put("VALUE", "");                                                        
			    }
			}
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while rendering cell value Remote Startup Programs view.. . Exception:{0}", ex);
            // Any exception, including one from the parent renderer, replaces the cell value with
            // "--" after logging.
            HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
        }
    }
}
