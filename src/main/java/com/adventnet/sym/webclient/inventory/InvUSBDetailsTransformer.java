/*
 * Formats two columns of a USB device event table after the parent renderer has run. A duration,
 * treated as a number of seconds, becomes text in days, hours and minutes, and a numeric status
 * becomes a localized allowed or blocked label. Both results are written into the rendered
 * attributes under "VALUE", and a missing value shows "--".
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvUSBDetailsTransformer extends NewViewRolecheckerTransformer {

    static Logger logger = Logger.getLogger("USBReportLogger");
    private static final Long BLOCKED = 0l;
    /**
     * A status equal to UNBLOCKED renders as allowed, and any other non-null status renders as
     * blocked.
     */
    private static final Long UNBLOCKED = 1l;

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            // The parent renders first, so the "VALUE" put below overwrites whatever the parent
            // stored under that key.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnalais = tableContext.getPropertyName();
            if (columnalais.equals("InvUSBDeviceEvents.TIME_DURATION")) {
                Long value = (Long) tableContext.getAssociatedPropertyValue("InvUSBDeviceEvents.TIME_DURATION");
                if (value == null) {
                    columnProperties.put("VALUE", "--");
                    return;
                }
                // Example: 3725 seconds gives hours 1 and days 0. The remainder is 125, so minutes
                // are 2 and seconds 5, and the else branch renders "01 hrs, 02 mins, 05 secs".
                int hours = (int) (value / 3600);
                int days = hours / 24;
                hours = hours % 24;
                int remainder = (int) (value % 3600);
                int minutes = remainder / 60;
                int seconds = remainder % 60;
                String colValuestr = "";
                // At one day or more the seconds are left out of the text.
                if (days > 0) {
                    colValuestr = String.format("%02d", days) + " days, " + String.format("%02d", hours) + " hrs, " + String.format("%02d", minutes) + "mins";
                } else {
                    colValuestr = String.format("%02d", hours) + " hrs, " + String.format("%02d", minutes) + " mins, " + String.format("%02d", seconds) + " secs";
                }
                columnProperties.put("VALUE", colValuestr);
            }
            if (columnalais.equals("InvUSBDeviceEvents.STATUS")) {
                String columnValue = "";
                if (tableContext.getAssociatedPropertyValue("InvUSBDeviceEvents.STATUS") == null) {
                    columnValue = "--";
                } else {
                    Long status = ((Long) tableContext.getAssociatedPropertyValue("InvUSBDeviceEvents.STATUS")).longValue();
                    if (status == (UNBLOCKED)) {
                        columnValue = columnValue + I18N.getMsg("dc.common.ALLOWED");
                    } else {
                        columnValue = columnValue + I18N.getMsg("dc.usbreport.blocked_status");
                    }
                }
                columnProperties.put("VALUE", columnValue);
            }
        } catch (Exception ex) {
            // A value of an unexpected type fails the Long cast and lands here. It is logged, and
            // the cell keeps whatever the parent rendering produced.
            logger.log(Level.WARNING, "InvUSBDetailsTransformer -> Exception :  ", ex);
        }
    }
}
