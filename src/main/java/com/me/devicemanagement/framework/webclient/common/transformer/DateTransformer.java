package com.me.devicemanagement.framework.webclient.common.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Date;

/**
 * Renders a date column of a view: a time in milliseconds since the epoch as the console shows dates and times
 * (SyMUtil.getDateTimeString); an empty or non-positive time as the column's default text, else "--".
 */
public class DateTransformer extends DefaultTransformer {

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        Object data = tableContext.getPropertyValue();
        long time = data instanceof Number ? ((Number) data).longValue() : (data == null ? -1L : parseTime(data.toString()));
        Object value = time > 0 ? SyMUtil.getDateTimeString(new Date(time)) : (defaultText != null ? defaultText : "--");
        tableContext.getRenderedAttributes().put("VALUE", value);
    }

    private static long parseTime(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException ex) {
            return -1L;
        }
    }
}
