/*
 * Renders the USB summary report table through RolecheckerTransformer, adding a log line after the
 * header and a fallback value for cells.
 */
package com.adventnet.sym.webclient.usb;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.sym.webclient.common.transformer.RolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class USBReportTransformer extends RolecheckerTransformer {

    private static Logger logger = Logger.getLogger("USBReportLogger");

    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
        logger.log(Level.FINE, "Finished Executing usb summary report .renderHeader()");
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while rendering cell value for usb summary report columns ", ex);
            // If the parent fails on a cell, the cell's VALUE attribute is set to "--" so the
            // table shows a placeholder instead of failing.
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }
}
