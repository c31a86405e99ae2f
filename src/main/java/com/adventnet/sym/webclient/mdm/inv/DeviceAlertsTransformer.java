/*
 * Turns raw device alert columns into display text after the default cell rendering. Alert type
 * codes become localized labels, and remarks become a localized message filled from @@@-separated
 * arguments and wrapped in a JSON payload. Platform type becomes a platform name, and the
 * evaluation time, stored as an ISO string, becomes an event time string. Header rendering and the
 * renderable check simply defer to DefaultTransformer.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.text.MessageFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class DeviceAlertsTransformer extends DefaultTransformer {

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        boolean result = super.checkIfColumnRendererable(tableContext);
        return result;
    }

    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String columnalais = tableContext.getPropertyName();
        Object data = tableContext.getPropertyValue();
        tableContext.getViewContext().getUniqueId();
        if (columnalais.equalsIgnoreCase("DeviceAlertRuleCriteria.ALERT_TYPE")) {
            // Types 1 to 5 map to message keys; any other code, and a null or empty value, leaves
            // "--".
            String val = "--";
            if (data != null && !MDMStringUtils.isEmpty(data.toString())) {
                // Requires the cell value to be an Integer, which the cast unboxes.
                int alertType = (int)data;
                switch(alertType)
		{
                    case 1:
                        val = I18N.getMsg("mdm.device_alerts.type.sim_change", new Object[0]);
                        break;
                    case 2:
                        val = I18N.getMsg("mdm.device_alerts.type.passcode_fail", new Object[0]);
			break;
                    case 3:
                        val = I18N.getMsg("mdm.device_alerts.type.passcode_change", new Object[0]);
			break;
                    case 4:
                        val = I18N.getMsg("mdm.device_alerts.type.location_service", new Object[0]);
			break;
                    case 5:
                        val = I18N.getMsg("mdm.device_alerts.type.reboot", new Object[0]);
                        break;
		}
            }
            columnProperties.put("VALUE", val);
        }
        if(columnalais.equalsIgnoreCase("RuleStatusHistory.REMARKS")){
            // REMARKS holds a message key whose placeholders are filled in order from the sibling
            // REMARKS_ARGS column, so "a@@@b" fills {0} with a and {1} with b; with no args an
            // empty array is used.
            String remarkArgs = (String)(tableContext.getAssociatedPropertyValue("RuleStatusHistory.REMARKS_ARGS"));
            Object[] args = remarkArgs == null ? new Object[0] : remarkArgs.split("@@@");
            String val = MessageFormat.format(I18N.getMsg((String)data, new Object[0]), args);
            val = UrlReplacementUtil.replaceUrlAndAppendTrackCode(val);
            JSONObject payload = new JSONObject();
            payload.put("VALUE", val);
            // Unlike the other columns, the result goes under PAYLOAD as a JSON object with a
            // VALUE key, not directly under VALUE.
            columnProperties.put("PAYLOAD", payload);
        }

		// These two checks use case-sensitive equals, unlike the two above.
		if (columnalais.equals("ManagedDevice.PLATFORM_TYPE")) {
			Integer platformType = (Integer) data;
			String platformName = MDMUtil.getInstance().getPlatformColumnValue(platformType, "true");
			columnProperties.put("VALUE", platformName);
		}
		if (columnalais.equals("RuleStatusHistory.RULE_EVALUATED_TIME")) {
			// Requires a non-null value; the ISO string is turned into milliseconds before
			// Utils.getEventTime formats it.
			long timeInMillis = MDMUtil.convertIsoToMillis(data.toString());
			String value = Utils.getEventTime(timeInMillis);
			columnProperties.put("VALUE", value);
		}
	}

}
