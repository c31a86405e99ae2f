/*
 * Runs a license upgrade on top of the inherited license operations. It first loads the uploaded
 * license details for the customer, then marks the details map as not yet upgraded, lets the RMM
 * util perform the upgrade with the user's name, and finally builds the response from that same
 * map.
 */
package com.me.dcrmm.license.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.license.api.v1.service.LicenseOpServiceImpl;
import com.me.dcrmm.license.api.core.DCRMMLicenseOpUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class DCRMMLicenseOpServiceExtension extends LicenseOpServiceImpl
{
    /**
     * The logger is named after the parent class, so these entries go to the LicenseOpServiceImpl
     * logger.
     */
    private static Logger logger = Logger.getLogger(LicenseOpServiceImpl.class.getName());
    DCRMMLicenseOpUtil util = new DCRMMLicenseOpUtil();

    public Map<String, Object> upgradeLicense(Map<String, Object> licenseUpgradeDetails, Long customerID, DCUser dcUser) throws DCAPIException {
        try {
            getUploadedLicenseDetails(licenseUpgradeDetails,
                    customerID);
            // The status is written before the upgrade, so the response carries false unless the
            // upgrade step overwrites this key.
            licenseUpgradeDetails.put("licenseUpgradeStatus", false);
            util.upgrade(licenseUpgradeDetails, customerID, dcUser.getName());
            return constructLicenseUpgradeResponse(licenseUpgradeDetails);
        }  catch (DCAPIException ex) {
            logger.log(Level.INFO, "Exception in license upgrade", ex);
            throw ex;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in license upgrade", e);
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.LICENSE_UPGRADE_ERROR, "dc.rest.api_license_upgrade_failure", new String[0]);
        }
    }
}
