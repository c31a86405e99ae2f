/*
 * Keeps numeric counters as string-valued integration parameters stored through SolutionUtil. An
 * increment reads the stored text, adds to it and writes the sum back. The one-argument form
 * delegates with a step of 1, and every read and write goes through getParam and addOrUpdateParam.
 */
package com.me.dc.integration.core.tracking;

import com.adventnet.sym.server.mesolutions.util.SolutionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationMETrackUtil {
	private static Logger logger = Logger.getLogger(IntegrationMETrackUtil.class.getName());

	public static void incrementParam(String meTrackParamName) {
		incrementParam(meTrackParamName, 1);
	}

	/**
	 * Example: a stored "4" with incrementBy 3 becomes "7", and an absent value starts at the step
	 * itself, "3". A non-numeric stored value makes parseInt throw; the exception is logged and
	 * the value is left unchanged.
	 */
	public static void incrementParam(String meTrackParamName, int incrementBy) {
		try {
			String paramValue = getParam(meTrackParamName);
			if (paramValue != null) {
				int currentCount = Integer.parseInt(paramValue);
				addOrUpdateParam(meTrackParamName, String.valueOf(currentCount + incrementBy));
			} else {
				addOrUpdateParam(meTrackParamName, String.valueOf(incrementBy));
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in incrementing value", ex);
		}

	}

	public static void addOrUpdateParam(String meTrackParamName, String paramValue) {
		// Add or Update integration param value
		SolutionUtil.getInstance().updateIntegrationParameter(meTrackParamName, paramValue);
	}

	public static String getParam(String meTrackParamName) {
		// get integration param value
		return SolutionUtil.getInstance().getIntegrationParamsValue(meTrackParamName);
	}

}
