package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.inventory.InvFileScanUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides logic to render master resources and detail file types tables. Custom transformer for File Type Scan rules and summary.
 */
public class InvFileScanTransformer extends DefaultTransformer {

    private Logger logger = Logger.getLogger("InvFileScanLog");

    //Method to check whether the column is renderable; defers to the default behaviour
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext)
            throws Exception {
        ViewContext vc = tableContext.getViewContext();
        vc.getRequest();
        return super.checkIfColumnRendererable(tableContext);
    }

    //Method to render header in default manner
    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
    }

    //Method to render cell, transforming file types and total size columns
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            // The default render runs first so the rendered attributes already hold a VALUE, which
            // the branches below overwrite.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            tableContext.getDisplayName();
            String columnAlias = tableContext.getPropertyName();

            if ("file_types".equalsIgnoreCase(columnAlias)) { //For auto-generated column file_types; Gets the extensions and adds in summary table cell.
                // The row must carry a RULE_ID; a missing value throws and the cell is blanked by
                // the catch.
                long ruleID = Long.parseLong(tableContext.getAssociatedPropertyValue("InvFileScanRules.RULE_ID").toString());
                String fileTypes = new InvFileScanUtil().getAssociatedFileTypes(ruleID);
                columnProperties.put("VALUE", fileTypes);
            } else if ("InvComputerFileScanSummary.TOTAL_SIZE".equalsIgnoreCase(columnAlias)) { //For column total_size; Gets the size and converts in appropriate bytes units.
                // VALUE must be a String of digits here; a cast or parse failure lands in the
                // catch.
                long sizeInBytes = Long.parseLong((String) columnProperties.get("VALUE"));
                String transformedSizeWithUnits = InvFileScanUtil.memorySizeUnitTransformer(sizeInBytes);
                columnProperties.put("VALUE", transformedSizeWithUnits);
            }
        } catch(Exception ex) { 
            // Any failure blanks this one cell instead of failing the table. Only the message is
            // logged, not the exception.
            logger.log(Level.SEVERE, "Exception occurred while rendering cell");  
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "");
        }
    }
}
