/*
 * Runs at uninstallation. It first runs the inherited main, then sends an add-or-update of the
 * base form with the proxy settings and an installation-details payload. That payload is a reduced
 * set built here when startup failed before the license was generated, and the full installation
 * details otherwise.
 */
package com.adventnet.sym.server.medc;

import java.util.Properties;
import java.util.logging.Level;

import org.json.simple.JSONObject;

public class MEDCUninstallationTracker extends com.me.devicemanagement.onpremise.start.metrack.MEDCUninstallationTracker {

	public static void main(String[] args) {
		com.me.devicemanagement.onpremise.start.metrack.MEDCUninstallationTracker.main(args);
		addOrUpdateBaseForm(getProxyProperties(), getAdditionalProperties());
	}

	private static Properties getAdditionalProperties() {
		MEDCInstallationDetails installationDetails = new MEDCInstallationDetails();
		if (isStartupFailedBeforeLicenseGenerated()) {
			Properties additionalProps = new Properties();
			additionalProps.putAll(installationDetails.getDID());
			additionalProps.setProperty("OS", installationDetails.getOSDetails());
			additionalProps.setProperty("Ram", installationDetails.getRamDetails());
			// Later puts replace earlier ones: keys from the validity and country info override
			// same-named failure details, and the startup flag, put last, is always true.
			JSONObject installation_details = new JSONObject();
			installationDetails.setInstallationFailureDetails(installation_details);
			putPropertiesToJSONObject(installationDetails.getIsValidInfo(), installation_details);
			putPropertiesToJSONObject(installationDetails.getCountryInfo(), installation_details);
			installation_details.put("startupFailedBeforeLicenseGenerated", true);

			additionalProps.put("Installation_Details", installation_details);
			additionalProps.put("Product", installationDetails.getProductName());
			return additionalProps;
		}
		return installationDetails.getInstallationDetails();
	}

	/**
	 * Copies each entry in turn. If a put throws, entries copied before it stay, the rest are
	 * skipped, and the error goes to the inherited logger.
	 */
	private static void putPropertiesToJSONObject(Properties properties, JSONObject jsonObject) {
		try {
			for (Object key : properties.keySet()) {
				jsonObject.put(key, properties.get(key));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception On putPropertiesToJSONObject() ", e);
		}
	}
}
