package com.me.mdm.googlemgmt.Service;

import com.google.api.services.androidmanagement.v1.model.Enterprise;
import com.google.api.services.androidmanagement.v1.model.SigninDetail;
import com.me.mdm.core.enrollment.EnrollmentTemplateHandler;
import com.me.mdm.googlemgmt.BaseContext;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * The customer's enterprise at the Android Management API: its sign-in details, by which a device
 * that enrolls through Google sends its user to the server's sign-in page for an enrollment
 * template (GoogleAgentSignInServlet, at SIGNIN_PATH, with the template's token). Google answers
 * each sign-in detail with the QR code and enrollment token devices enroll with.
 */
public class GoogleEnterpriseService extends GoogleService {

    public static final String SIGNIN_PATH = "/mdm/client/v1/googleagentsignin";

    public GoogleEnterpriseService(BaseContext context) {
        super(context);
    }

    /**
     * Adds the sign-in detail of the enrollment template to the enterprise, when it has none yet,
     * and returns it as Google keeps it (with its QR code and enrollment token).
     */
    public SigninDetail getSignInUrlQR(Long customerID, Long templateId, int callType) throws Exception {
        String signinUrl = MDMApiFactoryProvider.getMDMUtilAPI().getHttpsServerBaseUrl() + SIGNIN_PATH + "?templateToken="
                + EnrollmentTemplateHandler.getTemplateTokenForTemplateOrGroup(templateId, customerID);
        Enterprise enterprise = client().enterprises().get(context.uriBuilder.getEnterpriseName()).execute();
        List<SigninDetail> details = enterprise.getSigninDetails() == null ? new ArrayList<>() : new ArrayList<>(enterprise.getSigninDetails());
        SigninDetail detail = find(details, signinUrl);
        if (detail == null) {
            details.add(new SigninDetail().setSigninUrl(signinUrl));
            enterprise = client().enterprises().patch(context.uriBuilder.getEnterpriseName(), new Enterprise().setSigninDetails(details))
                    .setUpdateMask("signinDetails").execute();
            detail = find(enterprise.getSigninDetails(), signinUrl);
        }
        context.logger.log(Level.INFO, "Sign-in detail of template {0} of customer {1} ({2}) read", new Object[]{templateId, customerID, callType});
        return detail;
    }

    /**
     * Removes the sign-in details (SigninDetail, or their sign-in URLs) from the enterprise.
     * A failure is only logged.
     */
    public void removeSignInDetailFromGoogle(List signInDetails) {
        try {
            List<String> urls = new ArrayList<>();
            for (Object detail : signInDetails) {
                urls.add(detail instanceof SigninDetail ? ((SigninDetail) detail).getSigninUrl() : String.valueOf(detail));
            }
            Enterprise enterprise = client().enterprises().get(context.uriBuilder.getEnterpriseName()).execute();
            List<SigninDetail> details = enterprise.getSigninDetails() == null ? new ArrayList<>() : new ArrayList<>(enterprise.getSigninDetails());
            boolean removed = false;
            for (Iterator<SigninDetail> iterator = details.iterator(); iterator.hasNext(); ) {
                if (urls.contains(iterator.next().getSigninUrl())) {
                    iterator.remove();
                    removed = true;
                }
            }
            if (removed) {
                client().enterprises().patch(context.uriBuilder.getEnterpriseName(), new Enterprise().setSigninDetails(details))
                        .setUpdateMask("signinDetails").execute();
            }
        } catch (Exception ex) {
            context.logger.log(Level.SEVERE, "Cannot remove the sign-in details from the enterprise", ex);
        }
    }

    private static SigninDetail find(List<SigninDetail> details, String signinUrl) {
        if (details != null) {
            for (SigninDetail detail : details) {
                if (signinUrl.equals(detail.getSigninUrl())) {
                    return detail;
                }
            }
        }
        return null;
    }
}
