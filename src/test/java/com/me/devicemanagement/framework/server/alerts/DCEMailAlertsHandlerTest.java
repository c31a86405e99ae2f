/*
 * Checks the alert handler's name-to-class lookup: a known name maps to its class, an unknown one
 * gives null and sending it returns false. It also checks that renderHtml writes a data object's
 * table under an h3 heading named after the table, with cell values HTML-escaped.
 */
package com.me.devicemanagement.framework.server.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import org.junit.jupiter.api.Test;

/** Alert names map to their content classes; without a stylesheet the data is mailed as escaped HTML tables. */
class DCEMailAlertsHandlerTest {

    @Test
    void knownAlertsMapToTheirContentAndUnknownOnesAreNotSent() {
        DCEMailAlertsHandler handler = DCEMailAlertsHandler.getInstance();
        assertEquals("com.adventnet.sym.server.config.alerts.ConfigEMailAlerts", handler.getAlertClassName("config-alert"));
        assertNull(handler.getAlertClassName("no-such-alert"));
        assertFalse(handler.sendEMailAlerts("no-such-alert", "Config", null));
    }

    @Test
    void dataIsRenderedAsEscapedTables() throws Exception {
        WritableDataObject data = new WritableDataObject();
        Row row = new Row("PatchReportDetails");
        row.set("PARAM_NAME", "FOOTERTAG");
        // The value holds a tag and an ampersand, so both the angle-bracket and the ampersand
        // escapes are checked. The last assertion confirms the raw tag does not survive.
        row.set("PARAM_VALUE", "<b>x</b> & y");
        data.addRow(row);
        String html = DCEMailAlertsHandler.renderHtml(data);
        assertTrue(html.contains("<h3>PatchReportDetails</h3>"));
        assertTrue(html.contains("&lt;b&gt;x&lt;/b&gt; &amp; y"));
        assertFalse(html.contains("<b>x</b>"));
    }
}
