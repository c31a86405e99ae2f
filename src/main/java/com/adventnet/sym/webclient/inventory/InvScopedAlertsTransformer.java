/*
 * Adjusts the scoped-alerts table on top of InventoryTransformer. It drops the Action column from
 * exports and shows the numeric scope type as localized text. It also turns the notification type
 * into a readable list of channels and blanks Action cells. Any exception while rendering a cell
 * sets its value to "--".
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvScopedAlertsTransformer extends InventoryTransformer {
    static Logger logger = Logger.getLogger("InvScopedAlertsLog");

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        String columnAlias = tableContext.getPropertyName();
        String isExport = request.getParameter("isExport");

        // Only isExport equal to "true", ignoring case, hides the Action column; every other case
        // is left to the base class.
        if (isExport != null && isExport.equalsIgnoreCase("true")) {
            if (columnAlias.equalsIgnoreCase("Action")) {
                return false;
            }
        }

        return super.checkIfColumnRendererable(tableContext);
    }

    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnAlias = tableContext.getPropertyName();
            if ("Target.SCOPE_TYPE".equalsIgnoreCase(columnAlias)) {
                // The Integer is unboxed for comparison with the long literals, so a null value
                // throws and the cell shows "--".
                Integer value = (Integer)tableContext.getPropertyValue();
                if (value == 1L) {//RO TYPE
                    columnProperties.put("VALUE", I18N.getMsg("dc.common.REMOTE_OFFICE"));
                } else if (value == 2L) {//CG TYPE
                    columnProperties.put("VALUE", I18N.getMsg("dc.inv.alerts.custom_group"));
                } else {
                    columnProperties.put("VALUE", I18N.getMsg("dc.inv.unknown"));
                }
            }
            if ("NOTIFICATION_TYPE".equalsIgnoreCase(columnAlias)) {
                String value = (String)tableContext.getPropertyValue();
                String notification = "";

                // These are substring checks, so "EMAIL,SMS" gives the email text, ", " and the
                // SMS text, and a value with neither gives an empty cell.
                if (value.contains("EMAIL")) {
                    notification += I18N.getMsg("dc.inv.alerts.email");
                }

                if (value.contains("SMS")) {
                    if (!notification.isEmpty()) {
                        notification += ", ";
                    }
                    notification += I18N.getMsg("dc.inv.alerts.sms");
                }

                columnProperties.put("VALUE", notification);
            }
            if ("Action".equalsIgnoreCase(columnAlias)) {
                // The Action cell's text is always blanked; in exports the column is already
                // skipped by checkIfColumnRendererable.
                columnProperties.put("VALUE", "");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Inventory Management : Exception occurred in renderCell() of InvScopedAlertsTransformer -> ", e);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }
}
