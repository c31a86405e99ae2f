/*
 * Renders access-log analysis table cells with the default transformer. It then rewrites the
 * displayed value of the AccessLogData.Total_Size column from a byte count into a readable size
 * unit.
 */
package com.me.galderel.server.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.framework.utils.unit.SizeUnit;

import java.util.HashMap;
import java.util.logging.Level;

public class AccessLogAnalysisTransformer extends DefaultTransformer {
    
    @Override
    public void renderCell(TransformerContext tableContext){
        try{
            super.renderCell(tableContext);
            String columnalais=tableContext.getPropertyName();
            HashMap<String, Object> columnProperties = tableContext.getRenderedAttributes();
            if(columnalais.equalsIgnoreCase("AccessLogData.Total_Size")){
                // The value must be a Float; any other type throws here and is logged, and the
                // cell keeps the default rendering from super.renderCell.
                Float totalSizeInBytes=(Float) tableContext.getPropertyValue();
                columnProperties.put("VALUE",SizeUnit.BYTE.toReadableFormat(totalSizeInBytes));
            }
        }catch(Exception e){
            ScalabilityUtil.getScalabilityLogger().log(Level.SEVERE, "Error in AccessLogAnalysisTransformer", e);
        }
    }
}
