/*
 * Defines the hooks a license plugin may implement: validation, license details, shortfall
 * details, add-on downgrade details and feature add-on status. Each default does nothing or
 * returns a new empty collection, so a plugin overrides only what it needs and an unimplemented
 * hook never yields null.
 */
package com.me.dcop.license.api.core;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dcop.license.api.v1.model.NewLicenseDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface LicensePluginsInterface {
	
	default void validateLicenseDetails(Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
		return;
	}

	default List<Map<String, Object>> getLicenseDetails() {
		return new ArrayList<Map<String, Object>>();
	}
	default List<Map<String, Map<String, Object>>> getShortfallDetails(Map<String, Object> productDiffMap) {
		return new ArrayList<Map<String, Map<String, Object>>>();
	}
	
	default List<Map<String, Object>> getModuleAddonDowngradeDetails(NewLicenseDetails newLicenseDetails) throws DCAPIException {
		return new ArrayList<Map<String, Object>>();
	}
	
	default Map<String, Boolean> getFeatureAddonsStatus(){
		return new HashMap<String, Boolean>();
	}
}
