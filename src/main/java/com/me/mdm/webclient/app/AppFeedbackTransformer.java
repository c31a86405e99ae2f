/*
 * Renders the app feedback severity column after the default rendering, and leaves every other
 * column as the default produces it. For exports the numeric severity becomes the text INFO or
 * ERROR, and for on-screen tables it is attached as a JSON payload instead. A render type other
 * than 4, or a non-empty export flag from the table-view API, marks the output as an export.
 */
package com.me.mdm.webclient.app;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppFeedbackTransformer extends DefaultTransformer {
    private Logger logger = Logger.getLogger(AppFeedbackTransformer.class.getName());

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
        this.logger.log(Level.FINE, "Entering AppFeedbackTransformer renderCell...");
        super.renderCell(tableContext);
        final HashMap columnProperties = tableContext.getRenderedAttributes();
        final Object data = tableContext.getPropertyValue();
        final String columnalais = tableContext.getPropertyName();
        final String isExportString = MDMApiFactoryProvider.getMDMTableViewAPI().getIsExport(tableContext);
        boolean isExport = false;
        final int reportType = tableContext.getViewContext().getRenderType();
        if (reportType != 4) {
            isExport = true;
        } else if (isExportString != null && !isExportString.equals("")) {
            isExport = true;
        }

		if (columnalais.equals("AppFeedbackToDeviceCountSummary.SEVERITY")) {
			final Integer severity = (Integer)data;
			if (isExport) {
				// Values other than 1 and 2 keep the localized unknown label; for example severity
				// 3 exports that label.
				String severityStr = I18N.getMsg("dc.common.UNKNOWN", new Object[0]);
				switch(severity) {
					case 1: {
						severityStr = "INFO";
						break;
					}
					case 2: {
						severityStr="ERROR";
						break;
					}
				}
				columnProperties.put("VALUE", severityStr);
			} else {
				// On screen the severity number goes under PAYLOAD as {"severity": n}, leaving the
				// default-rendered VALUE as it is.
				final JSONObject payload = new JSONObject();
				payload.put("severity", severity);
				columnProperties.put("PAYLOAD", payload);
			}
		}
	}
}
