package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.inventory.InvFileScanUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides logic to render master resources and detail file types tables. Custom transformer for File Type Scan rules and summary.
 */
public class InvFileTypeReportViewTransformer extends InventoryTransformer {

    private static String className = InvFileTypeReportViewTransformer.class.getName();
    private static Logger logger = Logger.getLogger(className);

    //Method to render header in default manner
    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);

    }

    //Method to render cell, transforming size and occupied percentage columns
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            // The default render runs first so VALUE exists to be replaced below.
            super.renderCell(tableContext);
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            String toolID = request.getParameter("toolID");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            // viewID stays 0 when toolID is absent, so neither branch runs and the default
            // rendering stands. A non-numeric toolID throws into the catch.
            int viewID = 0;

            if (toolID != null && !"".equals(toolID)) {
                viewID = Integer.parseInt(toolID);
            }
            String columnAlias = tableContext.getPropertyName();

            if (viewID == 6103) { //View ID for file scan summary rules
                if ("InvComputerFileScanSummary.TOTAL_SIZE".equalsIgnoreCase(columnAlias)) { //For column total size
                    // The property value must be a Long, or the cast throws into the catch. The
                    // same applies to the other casts below.
                    Long sizeInBytes = (Long) tableContext.getPropertyValue();
                    columnProperties.put("VALUE", InvFileScanUtil.memorySizeUnitTransformer(sizeInBytes));
                }
                if ("Occupied_percent ".equalsIgnoreCase(columnAlias)) { //For auto-generated column occupied percentage
                    String drive = (String) tableContext.getAssociatedPropertyValue("InvComputerFileScanSummary.LOGICAL_DRIVE");
                    // The row must carry a RESOURCE_ID, since toString on a missing value throws.
                    Long computerID = Long.parseLong(tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID").toString());
                    Long sizeOccupied = (Long) tableContext.getAssociatedPropertyValue("InvComputerFileScanSummary.TOTAL_SIZE");
                    columnProperties.put("VALUE", InvFileScanUtil.getOccupiedPercentage(drive, sizeOccupied, computerID));
                }
            } else if (viewID == 6104) { //View ID for file types summary
                if ("InvComputerFileTypesSummary.TOTAL_SIZE".equalsIgnoreCase(columnAlias)) { //For column total size
                    Long sizeInBytes = (Long) tableContext.getPropertyValue();
                    columnProperties.put("VALUE", InvFileScanUtil.memorySizeUnitTransformer(sizeInBytes));
                }
            }
        } catch (Exception e) {
            // Unlike InvFileScanTransformer, a failure leaves the value from super.renderCell in
            // place instead of blanking the cell.
            logger.log(Level.WARNING, "InvFileTypeReportViewTransformer -> Exception :  ", e);
        }
    }

}
