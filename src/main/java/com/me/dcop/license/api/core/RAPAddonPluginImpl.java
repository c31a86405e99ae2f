/*
 * Handles the RAP add-on on Patch Manager Plus or patch editions. getFeatureAddonsStatus reports
 * whether the add-on is enabled, meaning not expired, when it applies.
 * getModuleAddonDowngradeDetails first treats equal expiry dates as an upgrade and saves that flag
 * as a SyM parameter. It then adds one downgrade entry only when a non-upgrade Patch Manager Plus
 * license lacks RAP and the downgrade has not already been shown.
 */
package com.me.dcop.license.api.core;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.dcop.license.api.v1.model.NewLicenseDetails;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RAPAddonPluginImpl implements LicensePluginsInterface {

	private static Logger logger = Logger.getLogger("RAPAddonLogger");

	@Override
	public Map<String, Boolean> getFeatureAddonsStatus() {
		Map<String, Boolean> rapAddonStatus = new HashMap();
		// When the add-on does not apply, the map stays empty and the handler's putAll adds no
		// flag.
		if (CustomerInfoUtil.isPMPOrPatchEdition() && RAPAddonUtil.getInstance().isRAPAddonApplicable()) {
			if (!RAPAddonUtil.getInstance().isRAPAddonExpired()) {
				rapAddonStatus.put("isRAPAddonEnabled", true);
			}
			else {
				rapAddonStatus.put("isRAPAddonEnabled", false);
			}

			logger.log(Level.INFO, "Showing Add on detail for license page");
		}
		return rapAddonStatus;
	}

	@Override
	public List<Map<String, Object>> getModuleAddonDowngradeDetails(NewLicenseDetails newLicenseDetails) throws DCAPIException {
		try {
			List rapAddonDowngradeDetails = new ArrayList();
			// Both expiry dates are turned into long values and then strings so that equals can
			// compare them. Each is parsed with its own pattern.
			String newLicenseExpiryDate = String.valueOf(DateTimeUtil.dateInLong(newLicenseDetails.getExpiryDate(), "yyyy-MM-dd"));
			String productExpiryDate = String.valueOf(DateTimeUtil.dateInLong(LicenseProvider.getInstance().getProductExpiryDate(), "yyyy MM dd"));
			// Example: the same expiry date on both gives true, so no downgrade entry is built
			// below.
			boolean isUpgradeLicense = newLicenseExpiryDate.equals(productExpiryDate);
			// Saved before the edition checks, so the flag is updated even when the add-on does
			// not apply.
			SyMUtil.updateSyMParameter("isUpgradeLicense", String.valueOf(isUpgradeLicense));
			CustomerInfoUtil.getInstance();
			if (CustomerInfoUtil.isPMPOrPatchEdition() && RAPAddonUtil.getInstance().isRAPAddonApplicable()
					&& newLicenseDetails.getProductName().equals("ManageEngine Patch Manager Plus") && !isUpgradeLicense) {
				// A missing parameter parses as false, so the entry is still offered.
				boolean isRAPDowngradeShown = Boolean.parseBoolean(SyMUtil.getSyMParameterFromDB("isRAPAddonDowngradeShown"));
				if (!newLicenseDetails.isRAPAvail() && !isRAPDowngradeShown) {
					setRAPAddOnDowngradeInfo(rapAddonDowngradeDetails);
				}
			}
			return rapAddonDowngradeDetails;
		} catch (Exception exception) {
			// Any failure above, including date parsing or the parameter update, ends here.
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception while finding the RAP AddOn Downgrade Details");
		}
	}

	/**
	 * Appends one localized entry with purchased=false to the caller's list in place.
	 */
	private void setRAPAddOnDowngradeInfo(List rapAddonDowngradeDetails) {
		Map rapAddOnInfo = new HashMap();
		rapAddOnInfo.put(LicenseConstants.ADDON_TYPE, I18N.getMsg("dc.license.rapAddon_downgrade_name"));
		rapAddOnInfo.put(LicenseConstants.ADDON_STATUS, false);
		rapAddOnInfo.put(LicenseConstants.ADDON_IMPACT, I18N.getMsg("dc.license.rapAddon_downgrade_impact"));
		rapAddonDowngradeDetails.add(rapAddOnInfo);
	}

}
