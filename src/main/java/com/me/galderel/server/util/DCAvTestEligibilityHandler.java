package com.me.galderel.server.util;

import com.me.devicemanagement.onpremise.server.util.AvTestEligibilityHandler;

import java.util.logging.Logger;

/**
 * Class mainly used for some extra handling for DC av test Eligibility
 */

public class DCAvTestEligibilityHandler implements AvTestEligibilityHandler {

	private Logger logger = Logger.getLogger(DCAvTestEligibilityHandler.class.getName());


	/**
	 * Always reports not eligible, whatever the server state; no check is made here.
	 */
	@Override
	public boolean isEligibleForAvTest() {
		boolean isEligibleForAvTest = false;
		return isEligibleForAvTest;
	}

}
