/*
 * Builds the evaluation-details map that the license endpoint returns and that the trial
 * notification reads. getEvaluationDetails yields one of four results: the promoted-license
 * evaluator's map, an empty map for OEM-migrated builds, a LicenseUtil map for license type "T"
 * outside demo mode, or a demo-mode map with a download link. Any exception on the way is logged
 * and rethrown as a DCAPIException with an internal-server-error status.
 */
package com.me.dc.license.api.v1.service;

import com.adventnet.i18n.I18N;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.license.core.LicenseUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.ems.framework.featureflags.UMFlags;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class LicenseServiceImpl
{

    private static Logger logger = Logger.getLogger("LicenseLogger");
    /**
     * Fetched once when each service instance is constructed, and the same provider supplies both
     * the license type and the evaluation days.
     */
    LicenseProvider licenseProvider = LicenseProvider.getInstance();
    public Map getEvaluationDetails() throws DCAPIException
    {
        try {
            if (UMFlags.isLicensePromoted()) {
                logger.log(Level.INFO, "Since license is promoted, evaluation details are constructed for promoted license separately");
                return ApiFactoryProvider.getEvaluatorAPI().getEvaluationDetails();
            } else {
                // Checked before the demo-mode test, so OEM-migrated builds get an empty map even
                // in demo mode, and callers read an empty map as nothing to show.
                if (SyMUtil.isOEMMigratedBuild()) {
                    return Collections.emptyMap();
                }
                boolean isDemoMode;
                String licenseType;
                long evalDays;
                Map<String, Object> detailsMap = new HashMap<>();
                isDemoMode = ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
                licenseType = licenseProvider.getLicenseType();
                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                // Demo mode takes precedence over license type, so a demo server with type "T"
                // takes the demo branch. Any other license type outside demo mode leaves
                // detailsMap empty.
                if (!isDemoMode && licenseType.equals("T")) {
                    evalDays = licenseProvider.getEvaluationDays();
                    detailsMap = isMSP ? LicenseUtil.mspEvaluationDetails(evalDays) : LicenseUtil.enterpriseEvaluationDetails(evalDays);
                    // Added after LicenseUtil builds the map, so evaluationDaysLeft holds the same
                    // raw day count that chose the message band.
                    detailsMap.put("evaluationDaysLeft", evalDays);
                } else if (isDemoMode) {
                    detailsMap.put("isDemoMode", true);
                    detailsMap.put("downloadURL", I18N.getMsg(ProductUrlLoader.getInstance().getValue("download")) + "?demo");
                    detailsMap.put("downloadMsg", I18N.getMsg("desktopcentral.common.download_now"));
                }
                if (detailsMap.isEmpty()) {
                    logger.log(java.util.logging.Level.INFO, "Server not in trial edition or in demo mode");
                }
                return detailsMap;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in HelpLinksUtil:replacePlaceholders() ", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
        }
    }
}
