package com.me.dcop.rebrand.api.core;

import com.adventnet.iam.security.UploadedFileItem;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.rebrand.core.RebrandDAOUtil;
import com.me.dc.rebrand.core.RebrandSaveAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.rebrand.core.RebrandConstants;
import com.me.devicemanagement.framework.server.rebrand.core.RebrandUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.rebrand.core.DMOnpremiseRebrandUtil;
import com.me.ems.framework.metracking.core.ServerMETrackingUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.core.Response;

public class RebrandSaveImpl extends DMOnpremiseRebrandUtil implements RebrandSaveAPI {

    RebrandDAOUtil rebrandDAOUtil = new RebrandDAOUtil();

    @Override
    public boolean save(Map rebrandDetails) throws Exception {
        // Called outside the try, so its PRECONDITION_FAILED error reaches the caller as is; only
        // an event-log failure becomes INTERNAL_SERVER_ERROR.
        boolean webconsoleRebranding = rebrandingWebconsoleEnterPrise(rebrandDetails);
        try {
            if (webconsoleRebranding) {
                String i18nKey = null;
                if (webconsoleRebranding == true) {
                    i18nKey = "dc.admin.rebranding.enterprise.webconsole";
                }
                // Recorded against the current customer id, unlike the MSP path, which omits it.
                DCEventLogUtil.getInstance().addEvent(121, (String) rebrandDetails.get("loginName"), null, i18nKey, null, false, CustomerInfoUtil.getInstance().getCustomerId());
            }
            return webconsoleRebranding;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Save Rebranding Failed ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.admin.rebranding.apply_failed", new String[]{});
        }
    }

    @Override
    public Map getRebrandDetails() throws Exception {
        // Insertion order is kept, so the superclass entries come first; an agent attribute with
        // the same key replaces the earlier value.
        Map rebrandDetails = new LinkedHashMap();
        super.getRebrandDetails(rebrandDetails);
        rebrandDAOUtil.setAgentAttributes(rebrandDetails);
        return rebrandDetails;
    }

    public boolean rebrandingWebconsoleEnterPrise(Map rebrandDetails) throws DCAPIException {
        // Starts false and turns true only when the logo reaches the properties update.
        boolean webconsoleRebrandLogoChanged = Boolean.parseBoolean("false");
        try {
            UploadedFileItem dcLogo = (UploadedFileItem) rebrandDetails.get("dcLogo");
            String webUrl = (String) rebrandDetails.get("homeURL");

            // A null logo or an empty file name skips the image steps, but the URL is still
            // processed.
            if (dcLogo != null && !dcLogo.getFileName().equals("")) {
                boolean saveProdImg = true;
                if (RebrandUtil.validateImage(dcLogo, rebrandDetails) == Boolean.FALSE) {
                    // Leaves early, before the URL is handled and before the outcome flags are put
                    // into the map.
                    return false;
                }
                for (int i = 0; i < RebrandConstants.THEMES.length; i++) {
                    // The save is evaluated before the running flag, so every theme is attempted
                    // even after one fails. The properties are updated only if all theme saves
                    // succeed.
                    saveProdImg = saveImageForEveryTheme(dcLogo, i) && saveProdImg;
                }


                if (saveProdImg) {
                    webconsoleRebrandLogoChanged = updateRebrandProperties(dcLogo);
                    ServerMETrackingUtil.updateRebrandMETrackingData();
                }

            }
            boolean websiteRebrandingChanged = updateUrlForRebrandedImage(webUrl);
            if (websiteRebrandingChanged) {
                String websiteURL = SyMUtil.getSyMParameter("HOME_URL");
                if (websiteURL != null && !websiteURL.equals("")) {
                    websiteURL = (websiteURL.startsWith("http")) ? websiteURL
                            : "http://" + websiteURL;
                }
                rebrandDetails.put("homeURL", websiteURL);
            }
            rebrandDetails.put("webconsolerebrand", webconsoleRebrandLogoChanged);
            rebrandDetails.put("weburl", websiteRebrandingChanged);

            return webconsoleRebrandLogoChanged || websiteRebrandingChanged ? true : false;
        } catch (Exception e) {
            // Any failure in this method, including one from validation, becomes this single
            // precondition error.
            throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_ENTITY, "dc.admin.rebranding.apply_failed", new String[]{});
        }

    }

    @Override
    public boolean saveWebconsoleMSP(Map rebrandDetails) throws Exception {
        UploadedFileItem dcLogo;
        boolean webconsoleImageRebranded = false;
        String webUrl = (String) rebrandDetails.get("homeURL");
        boolean webconsoleCopyrightsRebranded;
        boolean webconsoleWeblinkRebranded;
        try {
            dcLogo = (UploadedFileItem) rebrandDetails.get("dcLogo");
            if (dcLogo != null && !dcLogo.getFileName().equals("")) {
                logger.log(Level.INFO, "logoName ####### " + dcLogo.getFileName());
                boolean saveProdImg = false;
                // Validation runs again on each pass; a pass that fails validation leaves the flag
                // unchanged.
                for (int i = 0; i < RebrandConstants.THEMES.length; i++) {
                    if (RebrandUtil.validateImage(dcLogo, rebrandDetails)) {
                        // At i == 0 the earlier value is ignored, and later passes keep true only
                        // while every save so far has succeeded. If the logo never validates, the
                        // flag stays false and the request is rejected below.
                        saveProdImg = saveImageForEveryTheme(dcLogo, i) && (i == 0 || saveProdImg);
                    }
                }
                if (!saveProdImg) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.admin.rebranding.apply_failed", new String[]{});
                }
                webconsoleImageRebranded = updateRebrandProperties(dcLogo);
                ServerMETrackingUtil.updateRebrandMETrackingData();
            }
            String text = (String) rebrandDetails.get("copyrightText");
            logger.log(Level.INFO, "Copyright text ::{0} updated", new Object[]{text});
            webconsoleCopyrightsRebranded = rebrandDAOUtil.updateCopyrights(text);
            webconsoleWeblinkRebranded = updateUrlForRebrandedImage(webUrl);
            if (webconsoleWeblinkRebranded) {
                String websiteURL = SyMUtil.getSyMParameter("HOME_URL");
                if (websiteURL != null && !websiteURL.equals("")) {
                    websiteURL = (websiteURL.startsWith("http")) ? websiteURL
                            : "http://" + websiteURL;
                }
                rebrandDetails.put("homeURL", websiteURL);
            }
            if (webconsoleImageRebranded || webconsoleCopyrightsRebranded || webconsoleWeblinkRebranded) {
                DCEventLogUtil.getInstance().addEvent(121, (String) rebrandDetails.get("loginName"), null, "dc.admin.rebranding.enterprise.webconsole", null, false);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in updating the rebrand for web console msp", ex);
            if (ex instanceof DCAPIException) {
                // Errors already mapped, such as the failed-save error above, pass through without
                // being rewrapped.
                throw ex;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.admin.rebranding.apply_failed", new String[]{});
        }
        // These flags are set only on success; an exception leaves the map without them.
        rebrandDetails.put("webconsoleImageRebranded", webconsoleImageRebranded);
        rebrandDetails.put("webconsoleWeblinkRebranded", webconsoleWeblinkRebranded);

        return webconsoleImageRebranded || webconsoleCopyrightsRebranded || webconsoleWeblinkRebranded ? true : false;
    }

}
