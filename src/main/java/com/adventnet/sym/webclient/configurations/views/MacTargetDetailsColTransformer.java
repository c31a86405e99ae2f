/*
 * Fills the display value of cells in a table of configuration target details. It picks the column
 * by comparing the column's display name with localized header texts. After the parent renders a
 * cell, renderCell overwrites the VALUE entry of the rendered attributes for the status, time and
 * operation columns, and leaves other columns as the parent set them. Any exception along the way
 * sets VALUE to "--".
 */
package com.adventnet.sym.webclient.configurations.views;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MacTargetDetailsColTransformer extends NewViewRolecheckerTransformer
{
    private static Logger out;
    static {
        MacTargetDetailsColTransformer.out = Logger.getLogger("MacTargetDetailsColTransformer");
    }
    
    public void renderHeader(final TransformerContext tableContext) {
        MacTargetDetailsColTransformer.out.log(Level.FINE, "Entered into MacTargetDetailsColTransformer.renderHeader()");
        super.renderHeader(tableContext);
        MacTargetDetailsColTransformer.out.log(Level.FINE, "Finished Executing MacTargetDetailsColTransformer.renderHeader()");
    }
    
    public void renderCell(final TransformerContext tableContext) {
        MacTargetDetailsColTransformer.out.log(Level.FINE, "Entered into MacTargetDetailsColTransformer.renderCell()");
        try {
            // The parent renders first, so the VALUE entries written below replace its output.
            super.renderCell(tableContext);
            final Object data = tableContext.getPropertyValue();
            final HashMap columnProperties = tableContext.getRenderedAttributes();
            final String displayColumn = tableContext.getDisplayName();
            final ViewContext viewCtx = tableContext.getViewContext();
            final HttpServletRequest request = viewCtx.getRequest();
            request.getParameter("isExport");
            // Columns are matched by their translated header text. A header only gets this
            // handling when its display name equals the message I18N returns for the key.
            if (I18N.getMsg("dc.common.STATUS", new Object[0]).equals(displayColumn)) {
                String image = (String)tableContext.getAssociatedPropertyValue("ConfigStatusDefn.IMAGE_NAME");
                // The cell data is treated as a message key. When it is null, it falls back to the
                // yet-to-apply key, and the key is then translated for display.
                String label = (String)data;
                if (image == null) {
                    image = "images/status_yettostart.gif";
                }
                if (label == null) {
                    label = "dc.db.config.status.yet_to_apply";
                }
                label = I18N.getMsg(label, new Object[0]);
                final String statusvalue = label;
                columnProperties.put("VALUE", statusvalue);
            }
            if (I18N.getMsg("dc.common.EXECUTED_AT", new Object[0]).equals(displayColumn) || I18N.getMsg("dc.patch.xml.Applied_At", new Object[0]).equals(displayColumn)) {
                final Object timeStr = data;
                // A null time means the config has not run yet, and it is shown as "--".
                if (timeStr == null) {
                    columnProperties.put("VALUE", "--");
                }
                else {
                    // The data must be a Long here. Any other type throws, and the catch below
                    // then shows "--".
                    final long time = (Long)timeStr;
                    final String formattedDate = SYMClientUtil.getTimeString(time);
                    columnProperties.put("VALUE", formattedDate);
                }
            }
            if (I18N.getMsg("dc.conf.osx.oper", new Object[0]).equals(displayColumn)) {
                if (data != null) {
                    // The mapping is 1 to the add text, 2 to the remove text, and any other
                    // number, such as 3, to the remove-all text.
                    final Integer operation = (Integer)data;
                    String operationText;
                    if (operation == 1) {
                        operationText = I18N.getMsg("dc.common.add", new Object[0]);
                    }
                    else if (operation == 2) {
                        operationText = I18N.getMsg("dc.common.REMOVE", new Object[0]);
                    }
                    else {
                        operationText = I18N.getMsg("dc.conf.osx.remove_all", new Object[0]);
                    }
                    columnProperties.put("VALUE", operationText);
                }
                else {
                    columnProperties.put("VALUE", "--");
                }
            }
        }
        catch (final Exception ex) {
            MacTargetDetailsColTransformer.out.log(Level.WARNING, "Exception occured while rendering cell value for MacTargetDetailsColTransformer view ");
            ex.printStackTrace();
            // On failure, the cell still gets a value, so the column never shows a partial or
            // stale entry from this method.
            final HashMap columnProperties2 = tableContext.getRenderedAttributes();
            columnProperties2.put("VALUE", "--");
        }
    }
}
