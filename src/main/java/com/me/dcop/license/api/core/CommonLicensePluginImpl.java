/*
 * On a standalone instance, rejects an uploaded license if any product component is named
 * "SummaryServer", throwing a bad-request invalid-license error; other instances accept any
 * license.
 */
package com.me.dcop.license.api.core;

import com.adventnet.tools.prevalent.Component;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class CommonLicensePluginImpl implements LicensePluginsInterface{
	
    private static final Logger LOGGER = Logger.getLogger("LicenseLogger");

	@Override
	public void validateLicenseDetails(Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
		if (SyMUtil.isStandaloneInstance()) {
			// Expects licenseUpgradeDetails to hold a "product" map. A missing product entry
			// throws a NullPointerException here, while a missing component list is skipped below.
			List<Component> licenseComponents = (List<Component>) ((Map<String, Object>) licenseUpgradeDetails.get("product")).get("components");
			if(licenseComponents !=null) {
				for (Component component : licenseComponents) {
					if (component.getName().equals("SummaryServer")) {
						LOGGER.log(Level.SEVERE, "Invalid License File, contains Summary Server Component");
						throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "dc.license.invalid_summaryserver_product_license");
					}
				}
			}
		}
	}
	
}
