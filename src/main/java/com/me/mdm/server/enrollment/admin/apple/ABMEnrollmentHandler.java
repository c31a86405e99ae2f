/*
 * Builds the admin-facing details and download for an ABM enrollment template whose type is given
 * at construction. Enrollment work itself goes to a DEPAdminEnrollmentHandler.
 * getEnrollmentDetails finds the template's linked token through its notification email record and
 * adds that token's profile when one exists. getEncodedFileContent resolves the token for the
 * template, checks that it exists, locates its public key file and encodes it through the base
 * class. Failures in that chain are logged and rethrown.
 */
package com.me.mdm.server.enrollment.admin.apple;

import com.me.mdm.core.enrollment.AdminEnrollmentHandler;
import com.me.mdm.core.enrollment.DEPAdminEnrollmentHandler;
import com.me.mdm.server.adep.ABMAuthTokenFacade;
import com.me.mdm.server.adep.AppleDEPCertificateHandler;
import com.me.mdm.server.adep.AppleDEPProfileFacade;
import com.me.mdm.server.adep.DEPEnrollmentUtil;
import com.me.mdm.server.enrollment.admin.AdminEnrollmentDownloadInterface;
import com.me.mdm.server.enrollment.admin.BaseAdminEnrollmentHandler;
import com.me.mdm.server.enrollment.adminenroll.AppleDEPAssignUserCSVProcessor;
import com.me.mdm.server.enrollment.api.model.enrollmenttemplate.EnrollmentTemplateModel;
import com.me.mdm.server.enrollment.api.service.enrollmenttemplate.EnrollmentTemplateService;
import com.me.mdm.server.tracker.mics.MICSFeatureTrackerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ABMEnrollmentHandler extends BaseAdminEnrollmentHandler implements AdminEnrollmentDownloadInterface
{
    public ABMEnrollmentHandler(Integer templateType) {
        super(templateType);
    }

    /**
     * Both ids are read with getLong, so a missing key throws before any lookup. The token id
     * comes from the email record's server_id. A failed profile lookup is only logged, and the
     * response then carries an empty profile object rather than failing.
     */
    public JSONObject getEnrollmentDetails(JSONObject requestJSON) throws Exception {
        JSONObject responseJson = new JSONObject();
        Long templateId = requestJSON.getLong("TEMPLATE_ID");
        Long customerId = requestJSON.getLong("CUSTOMER_ID");
        JSONObject emailResponse = new EnrollmentTemplateService().fetchNotifyEmailAddr(templateId, customerId);
        Long tokenId = emailResponse.getLong("server_id");
        JSONObject profileResponse = new JSONObject();
        try {
            profileResponse = AppleDEPProfileFacade.getDEPProfile(tokenId, customerId);
        } catch (Exception exception) {
            Logger.getLogger("MDMEnrollment").log(Level.WARNING, "Abm Profile is not present for templateId : {0}, token Id : {1}, customer Id : {2}", new Object[] { templateId, tokenId, customerId });
        }
        // The server_id value is moved out of the email details to the top level, so it appears
        // once in the response.
        emailResponse.remove("server_id");
        responseJson.put("server_id", (Object)tokenId);
        responseJson.put("abm_email_details", (Object)emailResponse);
        responseJson.put("abm_profile_details", (Object)profileResponse);
        return responseJson;
    }

    @Override
    protected AdminEnrollmentHandler getHandler() {
        return new DEPAdminEnrollmentHandler();
    }

    @Override
    public String getOperationLabelForTemplate() {
        return new AppleDEPAssignUserCSVProcessor().operationLabel;
    }

    @Override
    public String getEncodedFileContent(EnrollmentTemplateModel enrollTemplateModel) throws Exception {
        String publicTokenPath = null;
        Long customerId = enrollTemplateModel.getCustomerId();
        try {
            // The order matters: the template's token id must be resolved and confirmed to exist
            // before its public key path is requested.
            Long tokenId = DEPEnrollmentUtil.getDepTokenForTemplateGroupId(enrollTemplateModel.getTemplateId(), customerId);
            ABMAuthTokenFacade.validateIfDepTokenExists(tokenId, customerId);
            publicTokenPath = AppleDEPCertificateHandler.getInstance().getDEPTokenPublicKeyPath(customerId, tokenId);
            String encodeFileContent = this.getEncodedFileContent(publicTokenPath, Boolean.TRUE);
            // The download is counted only after encoding has succeeded.
            MICSFeatureTrackerUtil.abmPublicTokenDownloaded();
            return encodeFileContent;
        }
        catch (Exception ex) {
            // The same exception is rethrown after logging, so callers see its original type.
            Logger.getLogger("MDMEnrollment").log(Level.SEVERE, "[ABMPublicTokenKey] Exception while getting DEP config file", ex);
            throw ex;
        }
    }
}
