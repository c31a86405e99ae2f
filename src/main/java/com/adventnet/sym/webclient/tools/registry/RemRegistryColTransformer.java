/*
 * Adjusts cell values of the "showRegistryView" table after the parent transformer has rendered
 * them. On screen, meaning isExport is absent or "false", the ACTION column is blanked and
 * backslashes in value names are doubled. Value data is cut to a short preview in both screen and
 * export output. Any exception during rendering turns the cell into "--".
 */
package com.adventnet.sym.webclient.tools.registry;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.tools.ToolsTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RemRegistryColTransformer extends ToolsTransformer {

    private static final Logger LOGGER = Logger.getLogger("RemRegLogger");
    @Override
    public void renderCell(TransformerContext tableContext) {
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request =  viewContext.getRequest();
        String isExport = request.getParameter("isExport");
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnalias = tableContext.getPropertyName();
            String viewName = viewContext.getUniqueId();
            if(viewName.equalsIgnoreCase("showRegistryView")){
                if(columnalias.equalsIgnoreCase("ACTION")){
                    // For an export the ACTION cell keeps whatever the parent transformer
                    // rendered.
                    if(isExport == null || isExport.equals("false")){
                        columnProperties.put("VALUE", "");
                    }
                }
                else if(columnalias.equalsIgnoreCase("RemoteRegistryKeyValue.VALUE_NAME")){
                    if(isExport == null || isExport.equals("false")){
                         String valueNameData = (String)tableContext.getAssociatedPropertyValue("RemoteRegistryKeyValue.VALUE_NAME");
                         if(valueNameData.contains("\\"))
                         {
                           // replaceAll takes a regex and a replacement string, so "\\\\" matches
                           // one backslash and "\\\\\\\\" writes two; a value name a\b becomes
                           // a\\b.
                           valueNameData = valueNameData.replaceAll("\\\\", "\\\\\\\\");
                         }
                         columnProperties.put("VALUE", valueNameData);
                    }
                } 
                else if(columnalias.equalsIgnoreCase("RemoteRegistryKeyValue.VALUE_DATA")){
                    String valueNameData = (String)tableContext.getAssociatedPropertyValue("RemoteRegistryKeyValue.VALUE_DATA");
                    String limitData=valueNameData;
                     // Strings over 35 characters keep their first 30 plus "...", so a
                     // 40-character value shows as 33 characters, while values of 31 to 35
                     // characters are shown whole.
                     if(valueNameData.length()>35)
                       {
                           limitData = valueNameData.substring(0,30)+"...";
                       }
                    columnProperties.put("VALUE", limitData);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occured while rendering cell value Remote Registry view.. . Exception:{0}", ex);
            // Overwrites whatever the parent or the branches above had placed in VALUE, so a
            // failed cell always reads "--".
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE","--");
        }
        
    }

}
