package com.adventnet.sym.server.alerts;

import com.adventnet.sym.server.msp.MSPEventConstants;

/**
 * Maps alert constants and template variables to MSP event codes and variables, deferring to the
 * parent for anything not handled here.
 */
public class DCAlertsConvertor extends SoMAlertsConvertor {

	/**
	 * creates instance of <code>DCAlertsConvertor</code> class.
	 * 
	 * @return instance of <code>DCAlertsConvertor</code> class.
	 */
	public static DCAlertsConvertor newInstance() {
		return new DCAlertsConvertor();
	}

	/**
	 * returns Event Code corresponding to a alertCostantId.
	 * 
	 * @param alertConstantId
	 *            <code>Long</code> - alert constant id
	 * @return <code>Long</code> - event code corresponding to alert constant id
	 */
	@Override
	public Long getEventCode(Long alertConstantId) {
		// The two license-limit alerts map to MSP event codes. Every other ID goes to the parent.
		if (alertConstantId == AlertConstants.ALLOCATED_LIMIT_REACHED) {
			return MSPEventConstants.LICENSE_LIMIT_REACHED_ALERT;
		} else if (alertConstantId == AlertConstants.COMPUTER_LIMIT_REACHED_MAIL_TO_ADMIN) {
			return MSPEventConstants.LICENSE_LIMIT_EXCEED_ALERT;
		}
		return super.getEventCode(alertConstantId);
	}

	/**
	 * returns the event variable name corresponding to the given alert variable name.
	 * 
	 * @param alertType
	 *            <code>Long</code> - alert type
	 * @param variableName
	 *            <code>String</code> - variable name
	 * @return <code>String</code> - corresponding event variable name
	 */
	@Override
	public String getEventVariables(Long alertType, String variableName) {
		// variableName must be non-null. Matching ignores case, the dollar delimiters are part of
		// the name, and unmatched names go to the parent.
		if (variableName.equalsIgnoreCase("$allocated_computer$")) {
			return "$customer.allocatedcomputer$";
		} else if (variableName.equalsIgnoreCase("$allocated_device$")) {
			return "$customer.allocateddevice$";
		} else if (variableName.equalsIgnoreCase("$managed_computer$")) {
			return "$customer.managedcomputer$";
		} else if (variableName.equalsIgnoreCase("$managed_device$")) {
			return "$customer.manageddevice$";
		} else if (variableName.equalsIgnoreCase("$lic_specified_percent$")) {
			return "$customer.specifiedpercent$";
		}
		return super.getEventVariables(alertType, variableName);
	}
}
