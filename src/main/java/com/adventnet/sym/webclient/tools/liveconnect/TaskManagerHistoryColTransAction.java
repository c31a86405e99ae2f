/*
 * Renders the header and cells of the SystemManagerHistory and SSSystemManagerHistory views. The
 * header method blanks the checkbox column title. For these two views, the cell method blanks
 * checkbox cells. When not exporting, it also turns the ACTION cell of a row whose file status is
 * 4 and whose file location is set into a readable file size in MB or KB. Any exception during
 * cell rendering is logged, and the cell shows "--".
 */
package com.adventnet.sym.webclient.tools.liveconnect;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.tools.ToolsTransformer;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TaskManagerHistoryColTransAction extends ToolsTransformer
{
    private static final Logger LOGGER = Logger.getLogger("RemRegLogger");

    @Override
    public void renderHeader(TransformerContext tableContext)
    {
        super.renderHeader(tableContext);
        HashMap headerProperties = tableContext.getRenderedAttributes();
       
        String checkbox = tableContext.getDisplayName();
        // The display name is compared case-insensitively with the message text for
        // dc.common.CHECKBOX_COLUMN. The header is emptied only when the two match.
        if (checkbox.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN", new Object[0])))
        {
            headerProperties.put("VALUE", "");
        }
    }
    
    @Override
    public void renderCell(TransformerContext tableContext)
    {   
       ViewContext viewContext = tableContext.getViewContext();

        HttpServletRequest request = viewContext.getRequest();
        
	String isExport = request.getParameter("isExport");
        try
        {
            super.renderCell(tableContext);
            
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnalias = tableContext.getPropertyName();
            String viewName = viewContext.getUniqueId();
            
            if (viewName.equalsIgnoreCase("SystemManagerHistory") || viewName.equalsIgnoreCase("SSSystemManagerHistory"))
            {
                if (columnalias.equalsIgnoreCase("checkbox_column"))
                {
                    columnProperties.put("VALUE", "");
                }
                if (columnalias.equalsIgnoreCase("ACTION"))
                {
                    // Runs when isExport is absent or exactly "false". Any other value leaves the
                    // ACTION cell as the base renderer set it.
                    if ((isExport == null) || isExport.equals("false"))
                    {
                        
                         // This default text is never written on its own. The cell is changed only
                         // inside the status-4 branch below, so rows that don't qualify keep the
                         // base-rendered value.
                         String link = I18N.getMsg("dc.common.NOT_AVAILABLE", new Object[0]);
                         String valueName = null;

                         Integer status = (Integer) tableContext.getAssociatedPropertyValue("SystemManagerExportHistory.FILE_STATUS");
                         Long fileSize = (Long) tableContext.getAssociatedPropertyValue("SystemManagerExportHistory.FILE_SIZE");
                         // status is unboxed here, so a null FILE_STATUS throws. The catch block
                         // then sets the cell to "--".
                         if(status == 4)
                         {
                         	 valueName=  (String)tableContext.getAssociatedPropertyValue("SystemManagerExportHistory.FILE_LOCATION");
                          }
                         LOGGER.log(Level.FINE ,"TaskManagerHistoryColTransAction : Branch Name Value is :{0}" , status);
                         // The file location counts only when it is non-null and not the "--"
                         // placeholder.
                         if ((status == 4) && (valueName != null) && !(valueName.equalsIgnoreCase("--")))
                         {
                            
                            // Bytes are divided by 1048576 to get megabytes. For example,
                            // 3,670,016 bytes gives 3.5, which the "#.##" pattern formats as
                            // "3.5".
                            double videoFileSize = fileSize / (1024.0 * 1024.0);
			    DecimalFormat df = new DecimalFormat("#.##");
			    String filesize = df.format(videoFileSize);
			    String sizeDet = I18N.getMsg("dc.rc.rdsScrRecTrans.download_mb", new Object[]
			    {
			        filesize
			    });
			    // Sizes below 0.005 MB round to "0" under "#.##", so they are reformatted in
			    // kilobytes. For example, 2048 bytes is about 0.00195 MB and formats as "0", so it
			    // becomes 2048 / 1024 = 2 KB.
			    if (filesize.equals("0"))
			    {
			        videoFileSize = (fileSize / 1024.0);
			        df = new DecimalFormat("#.##");
			        filesize = df.format(videoFileSize);
			        sizeDet = I18N.getMsg("dc.windowslivetools.registry.download_kb", new Object[]
			        {
			            filesize
			        });
			    }
			    // isExport is either null or "false" here. With no parameter, the message
			    // including its unit is shown; with "false", only the bare number is shown.
			    if (isExport == null)
				{
					link = sizeDet;
				}
			    else{
			    	link = filesize;
			    }
                            columnProperties.put("VALUE", link);
                         }                         
                    }
                }
                
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.WARNING, "Exception occured while rendering cell value Task Manager History  .. . Exception:{0}", ex);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }
}
