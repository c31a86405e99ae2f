/*
 * Declares the license operations that each deployment-specific service provides: reading license
 * details, endpoint details and metadata, upgrading the license for a logged-in account and user,
 * and moving an account to the free edition. Each operation reports failures as DCAPIException.
 */
package com.me.dcop.license.factory;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface LicenseOpService {
	Map getLicenseDetails() throws DCAPIException;
	Map getLicenseEndpointsDetails() throws DCAPIException;
	Map<String, Object> getLicenseMeta() throws DCAPIException;
	Map<String, Object> upgradeLicense(final Map<String, Object> licenseUpgradeDetails, final Long loggedInAccountId, final DCUser dcUser, final HttpServletRequest httpServletRequest) throws DCAPIException;

    Map migrateToFreeEdition(long accountId, Map<String, Object> migrationDetails) throws DCAPIException;
}
