/*
 * Reads, saves and tests the mail server settings, with SETTINGS mapping each request and answer
 * key to its mail.conf name. Reading and the test mail go through the mail setting API. Saving
 * copies the saved properties, rewrites each SETTINGS entry from the request body, and writes
 * mail.conf directly. The test mail's sender is the saved fromAddress, so a test reflects what was
 * last saved, not unsaved input.
 */
package com.me.ems.onpremise.common.api.v1.controller;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONObject;

/**
 * The mail server the server sends through (conf/mail.conf under the server home, read by the
 * product's MailSettingAPI): GET smtp answers its settings without the password; PUT smtp keeps
 * them (administrators only; "host" is required, a missing "password" keeps the one saved); POST
 * smtp/testMail {"toAddress"} sends a test mail through it and answers whether the mail server took
 * it. The path and the media types are chosen here.
 */
@Path("smtp")
public class SmtpController {

    private static final Logger LOGGER = Logger.getLogger("MailLogger");

    /** The keys of the answer and the request body, with their mail.conf names. */
    private static final String[][] SETTINGS = {
            {"host", "mail.smtp.host"}, {"port", "mail.smtp.port"}, {"auth", "mail.smtp.auth"}, {"userName", "mail.smtp.user"},
            {"fromAddress", "mail.fromAddress"}, {"fromName", "mail.fromName"}, {"footer", "mail.footer"}};

    @Context
    SecurityContext securityContext;

    @GET
    @Produces("application/smtpSettings.v1+json")
    public Map<String, Object> getSmtpSettings() {
        Properties props = ApiFactoryProvider.getMailSettingAPI().getMailServerDetailsProps();
        Map<String, Object> settings = new HashMap<>();
        for (String[] setting : SETTINGS) {
            // getProperty gives null for an unset key, so the answer carries null there; the
            // password is not among SETTINGS and is never answered.
            settings.put(setting[0], props.getProperty(setting[1]));
        }
        settings.put("isMailServerConfigured", ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured());
        return settings;
    }

    @PUT
    @Consumes("application/smtpSettings.v1+json")
    public Response updateSmtpSettings(Map<String, Object> settings) throws APIException {
        // The administrator check comes before any validation, so a non-administrator gets 403
        // even for an empty body.
        if (!((User) securityContext.getUserPrincipal()).isAdminUser()) {
            throw new APIException(Response.Status.FORBIDDEN, "USER0005", "ems.rest.authentication.unauthorized");
        }
        // A host of only spaces trims to empty and is rejected like a missing one, with "host"
        // named in the error.
        if (settings == null || settings.get("host") == null || settings.get("host").toString().trim().isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "host");
        }
        Properties saved = ApiFactoryProvider.getMailSettingAPI().getMailServerDetailsProps();
        Properties props = new Properties();
        // Copying keeps every saved key outside SETTINGS, the password among them, and leaves
        // saved unchanged for the password fallback below.
        props.putAll(saved);
        for (String[] setting : SETTINGS) {
            // Removing first makes the body the whole truth for SETTINGS: a body holding only host
            // leaves port, auth, userName, fromAddress, fromName and footer unset.
            props.remove(setting[1]);
            if (settings.get(setting[0]) != null) {
                // toString turns a JSON number such as port 25 into "25" before trimming.
                props.setProperty(setting[1], settings.get(setting[0]).toString().trim());
            }
        }
        Object password = settings.get("password");
        if (password != null) {
            // Unlike the other values the password is not trimmed, and an empty string is stored
            // as given; only a null or absent password keeps the saved one.
            props.setProperty("mail.smtp.password", password.toString());
        } else if (saved.getProperty("mail.smtp.password") != null) {
            props.setProperty("mail.smtp.password", saved.getProperty("mail.smtp.password"));
        }
        // Without the server.home system property the file resolves under a relative "home"
        // directory.
        File file = new File(System.getProperty("server.home", "home"), "conf" + File.separator + "mail.conf");
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while keeping the mail server settings", ex);
            // The cause goes only to the log; the caller gets a generic internal error.
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return Response.noContent().build();
    }

    @POST
    @Path("testMail")
    @Consumes("application/smtpTestMail.v1+json")
    @Produces("application/smtpTestMail.v1+json")
    public Map<String, Object> sendTestMail(Map<String, Object> testMail) throws APIException {
        // A null body is answered with 400, like a missing toAddress.
        Object toAddress = testMail == null ? null : testMail.get("toAddress");
        if (toAddress == null || toAddress.toString().trim().isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "toAddress");
        }
        String fromAddress = ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails().get("mail.fromAddress");
        MailDetails mailDetails = new MailDetails(fromAddress, toAddress.toString().trim());
        mailDetails.subject = "Test mail";
        mailDetails.bodyContent = "This mail confirms that the server sends mail through this mail server.";
        JSONObject status = ApiFactoryProvider.getMailSettingAPI().sendMail(mailDetails);
        Map<String, Object> result = new HashMap<>();
        // optBoolean and optString fall back to false and null when the API's result lacks
        // "Status" or "Error", so a sent mail usually answers error null.
        result.put("status", status.optBoolean("Status", false));
        result.put("error", status.optString("Error", null));
        return result;
    }
}
