package com.me.devicemanagement.framework.webclient.audit;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.server.alerts.AlertsUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Renders the console's alerts (DCAlert rows, as AlertsUtil adds them): the remarks, a message key followed by
 * its arguments each after "@@@", in the user's language, and the time the alert was raised as the console
 * shows times; the other columns as they are.
 */
public class AlertsViewTransformer extends DefaultTransformer {

    private static final Logger LOGGER = Logger.getLogger(AlertsViewTransformer.class.getName());

    @Override
    public void renderHeader(TransformerContext ctx) {
        super.renderHeader(ctx);
    }

    @Override
    public void renderCell(TransformerContext ctx) {
        Object data = ctx.getPropertyValue();
        String column = ctx.getPropertyName();
        Object value = data;
        try {
            if (column != null && column.toUpperCase().endsWith("ALERT_REMARKS") && data != null) {
                String remarks = data.toString();
                int separator = remarks.indexOf(AlertsUtil.REMARKS_SEPARATOR);
                value = separator < 0 ? I18NUtil.transformRemarks(remarks, null)
                        : I18NUtil.transformRemarks(remarks.substring(0, separator), remarks.substring(separator + AlertsUtil.REMARKS_SEPARATOR.length()));
            } else if (column != null && column.toUpperCase().endsWith("ALERT_TIMESTAMP") && data instanceof Number) {
                value = SyMUtil.getDateTimeString(new Date(((Number) data).longValue()));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to render the alert column " + column, ex);
        }
        ctx.getRenderedAttributes().put("VALUE", value);
    }
}
