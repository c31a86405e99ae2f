/*
 * Rewrites the displayed text of two data tracking columns after the default rendering: the
 * billing cycle becomes a date string followed by localized monthly wording, and usage becomes a
 * figure labelled with the GB message. A null or empty value in either column shows "--", and
 * every other column keeps the default rendering.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

public class DataUsageTransformer extends DefaultTransformer {

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String columnalais = tableContext.getPropertyName();
        Object data = tableContext.getPropertyValue();
        // Created for each cell; only the billing cycle branch uses it, for getDateString.
        SchedulerInfo schedulerInfo = new SchedulerInfo();
        if (columnalais.equalsIgnoreCase("DATATRACKINGPOLICY.BILLING_CYCLE")) {
            if (data != null && !MDMStringUtils.isEmpty(data.toString())) {
                // Joins the date string and the two localized messages with tab characters.
                columnProperties.put("VALUE", schedulerInfo.getDateString(data.toString()) + "\t" + I18N.getMsg("dc.common.OF", new Object[0]) + "\t" + I18N.getMsg("mdm.common.every_month", new Object[0]));
            } else {
                columnProperties.put("VALUE", "--");
            }
        }

        if (columnalais.equalsIgnoreCase("DATATRACKINGSUMMARY.USAGE") ) {
            if (data != null && !MDMStringUtils.isEmpty(data.toString())) {
                // Locale.US fixes the decimal separator to a dot so Double.parseDouble can read
                // the formatted text back.
                DecimalFormat decim = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
                Double capacityInMegaBytes = Double.parseDouble(decim.format(data));
                // The value rounded to two decimals is divided by 1024 and the quotient is not
                // rounded again: 1536 gives 1.5, while 100 gives 0.09765625.
                columnProperties.put("VALUE", capacityInMegaBytes / (1024) + "\t" + I18N.getMsg("dc.common.GB", new Object[0]));
            } else {
                columnProperties.put("VALUE", "--");
            }
        }
    }    
    
}
