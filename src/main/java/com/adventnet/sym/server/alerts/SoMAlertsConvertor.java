package com.adventnet.sym.server.alerts;

import com.me.devicemanagement.framework.server.alerts.EMSAlertsConvertor;

/**
 * The scope of management layer between the framework's alert convertor and the product's: alert
 * constants and template variables it does not map go to {@link EMSAlertsConvertor}.
 */
public class SoMAlertsConvertor extends EMSAlertsConvertor {

	public static SoMAlertsConvertor newInstance() {
		return new SoMAlertsConvertor();
	}
}
