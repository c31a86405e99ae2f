package com.adventnet.sym.webclient.mdm.devicemgmt.osupdates;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;

/**
 * Formats the OS upgraded time and security patch time columns; every other column keeps the
 * default rendering.
 */
public class OSUpdateMgmtTransformer extends DefaultTransformer{

    /**
     * This function checks whether the property can be rendered in a row or not.
     * Parameters : tableContext, the context in which the property is being rendered.
     * Return     : This function returns a boolean value specifying whether the property can be rendered in the row.
     * @throws java.lang.Exception
     */      
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        boolean showColumn = super.checkIfColumnRendererable(tableContext);
        return showColumn;
    }
    
    /**
     * This function renders the header if the some other settings have to be done 
     * along with the generated code.
     * Parameters : tableContext, the context in which the cell is being rendered.
     */
    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
    }

    /**
     * This function renders the cell data
     * Parameters : tableContext, the context in which the cell is being rendered.
     */
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
         // Writing "VALUE" here replaces what the default rendering put in these attributes, so
         // super.renderCell must run first.
         HashMap columnProperties = tableContext.getRenderedAttributes();
         String columnAlias = tableContext.getPropertyName();
         Object columnData = tableContext.getPropertyValue();
         String columnValue = "--";
        
         if ( (columnAlias.equalsIgnoreCase("MdOSInfo.OS_UPGRADED_TIME")) && (columnData !=null && !"-1".equals(columnData.toString()) && !"0".equals(columnData.toString())))
            {
                columnValue = getTimeInDateFormat(columnData);
                columnProperties.put("VALUE", columnValue);
            }
         else if( (columnAlias.equalsIgnoreCase("MdOSInfo.SECURITY_PATCH_UPDATED_TIME")) && (tableContext.getAssociatedPropertyValue("ManagedDevice.PLATFORM_TYPE") != null) ){
             // The null check in the condition above guarantees a value before this Integer cast.
             Integer platformType = (Integer)tableContext.getAssociatedPropertyValue("ManagedDevice.PLATFORM_TYPE");
             // Security patch time only applies to platform types 1 and 2
             if(2 == platformType.intValue() || platformType.intValue() == 1)
               {
                  // With missing time data on platform types 1 and 2, "VALUE" is left as the
                  // default rendering set it.
                  if(columnData !=null && !"-1".equals(columnData.toString()) && !"0".equals(columnData.toString()))
                    {
                       columnValue = getTimeInDateFormat(columnData);
                       columnProperties.put("VALUE", columnValue);
                    }
               }
            else
               {
                   // Every other platform type shows the localized "not applicable" text, whatever
                   // the column holds.
                   columnProperties.put("VALUE", I18N.getMsg("dc.js.common.NOT_APPLICABLE", new Object[0]));
               }
        
            }
         }
    
    private String getTimeInDateFormat(Object columnData){
       // The cast requires the column data to be a Long.
       String columnValue = Utils.getEventTime((Long)columnData);
       return columnValue;
        }
}
