/*
 * Turns the managed-installations column in the hardware summary views into a link to a hardware
 * detail route, passing the row's hardware ID as payload. Other columns and views keep the
 * parent's rendering.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InvHardwareColumnTransformer extends DefaultTransformer {
    private static String className = InvHardwareColumnTransformer.class.getName();
    private static Logger logger = Logger.getLogger(className);
    
    @Override
    public void renderCell(TransformerContext tableContext) {
        try{
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnAlias = tableContext.getPropertyName();
            String viewName = tableContext.getViewContext().getUniqueId();
            // Column names compare case-insensitively; only this column is changed.
            if("managed_installations".equalsIgnoreCase(columnAlias)){
                // A null HW_ID throws here; the exception is logged and the cell keeps what the
                // parent rendered.
                String hardwareID = tableContext.getAssociatedPropertyValue("InvHW.HW_ID").toString();
                Integer managedInstallation = (Integer)tableContext.getAssociatedPropertyValue("managed_installations");
                // Only the two summary views get the link, matched by unique view ID ignoring
                // case.
                if(viewName.equalsIgnoreCase("InvHWSummary") || viewName.equalsIgnoreCase("InvHWSummarySearch")){
                    JSONObject payload = new JSONObject();
                    payload.put("hardware_id", hardwareID);
                    columnProperties.put("LINK","inventory-app.hardware.hardware");
                    columnProperties.put("PAYLOAD",payload);
                }
            }
        } catch(Exception e){
            logger.log(Level.WARNING,"InvHardwareColumnTransformer -> Exception :  ",e);
        }
    }    
}
