/*
 * Keeps the old and new License objects in static fields, so every instance shares one pair and a
 * value set through any instance is returned by all others.
 */
package com.me.devicemanagement.onpremise.server.license;

import com.me.devicemanagement.framework.license.core.LicenseHolder;
import com.me.devicemanagement.framework.server.license.License;

public class LicenseHolderOPImpl implements LicenseHolder {
	private static License oldLicenseObject;
	private static License newLicenseObject;

	@Override
	public License getOldLicenseObject() {
		return oldLicenseObject;
	}

	@Override
	public void setOldLicenseObject(License oldLicense) {
		oldLicenseObject = oldLicense;
	}

	@Override
	public License getNewLicenseObject() {
		return newLicenseObject;
	}

	@Override
	public void setNewLicenseObject(License newLicense) {
		newLicenseObject = newLicense;
	}
}
