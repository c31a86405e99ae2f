package com.me.mdm.core.enrollment;

import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Android zero touch enrollment (template type 23). The zero touch profile is the DPC extras a
 * device gets while it provisions: the admin extras bundle with the server it enrolls with and the
 * token of its enrollment template, by which the server takes it under this template. The key
 * names inside the bundle are the plainest form the server's own enrollment reads (ServerURL,
 * TemplateToken); the agent's own reading of them is not part of this server.
 */
public class AndroidZTEnrollmentHandler extends AdminEnrollmentHandler {

    public static final String ADMIN_EXTRAS_BUNDLE = "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE";

    public AndroidZTEnrollmentHandler() {
        super(23);
    }

    /** The zero touch profile (DPC extras, as JSON text) of the template or template group; COM0008 for an unknown one. */
    public String getZTEnrollmentProfile(Long templateId, Long customerId) throws Exception {
        JSONObject extras = new JSONObject();
        extras.put("ServerURL", MDMApiFactoryProvider.getMDMUtilAPI().getHttpsServerBaseUrl());
        extras.put("TemplateToken", EnrollmentTemplateHandler.getTemplateTokenForTemplateOrGroup(templateId, customerId));
        JSONObject profile = new JSONObject();
        profile.put(ADMIN_EXTRAS_BUNDLE, extras);
        LOGGER.log(Level.INFO, "Zero touch profile built for template {0} of customer {1}", new Object[]{templateId, customerId});
        return profile.toString();
    }
}
