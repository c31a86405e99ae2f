/*
 * GET and PUT work on the same proxy file. GET reads it through the product's settings API and
 * copies three keys. PUT checks the caller, builds new Properties from the body, overwrites the
 * file whole, and only then passes the same Properties to the download manager.
 */
package com.me.ems.onpremise.server.api.v1.controller;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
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
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The proxy the server reaches the internet through (conf/proxy.conf under the server home, read
 * by the product's ServerSettingsAPI): GET proxySettings answers it without the password ("proxyHost"
 * absent: a direct connection); PUT proxySettings keeps it (administrators only; no "proxyHost" for
 * a direct connection, a missing "proxyPass" keeps the one saved) and hands it to the download
 * manager for the following downloads. The path and the media types are chosen here.
 */
@Path("proxySettings")
public class ProxySettingsController {

    private static final Logger LOGGER = Logger.getLogger(ProxySettingsController.class.getName());

    /**
     * Injected per request; PUT casts its principal to User.
     */
    @Context
    SecurityContext securityContext;

    @GET
    @Produces("application/proxySettings.v1+json")
    public Map<String, Object> getProxySettings() {
        Properties proxy = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
        Map<String, Object> settings = new HashMap<>();
        // Only host, port and user are copied, so the saved password never leaves the server; a
        // key missing from the file gives null.
        settings.put("proxyHost", proxy.getProperty("proxyHost"));
        settings.put("proxyPort", proxy.getProperty("proxyPort"));
        settings.put("proxyUser", proxy.getProperty("proxyUser"));
        return settings;
    }

    @PUT
    @Consumes("application/proxySettings.v1+json")
    public Response updateProxySettings(Map<String, Object> settings) throws APIException {
        // Callers who are not administrators get 403 before anything is read or written.
        if (!((User) securityContext.getUserPrincipal()).isAdminUser()) {
            throw new APIException(Response.Status.FORBIDDEN, "USER0005", "ems.rest.authentication.unauthorized");
        }
        Properties proxy = new Properties();
        // A null body or a blank host leaves proxy empty, so the stored file has no entries, which
        // means a direct connection.
        Object host = settings == null ? null : settings.get("proxyHost");
        if (host != null && !host.toString().trim().isEmpty()) {
            Object port = settings.get("proxyPort");
            // The trimmed port must be one to five digits: "8080" passes, while "8080a" or ""
            // gives 400.
            if (port == null || !port.toString().trim().matches("\\d{1,5}")) {
                throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "proxyPort");
            }
            proxy.setProperty("proxyHost", host.toString().trim());
            proxy.setProperty("proxyPort", port.toString().trim());
            // User and password are kept only when the user is not empty; without a user, any
            // password sent is dropped.
            if (settings.get("proxyUser") != null && !settings.get("proxyUser").toString().isEmpty()) {
                proxy.setProperty("proxyUser", settings.get("proxyUser").toString());
                Object password = settings.get("proxyPass");
                // Read before the file is overwritten below, so an omitted proxyPass carries the
                // old value over; an empty string replaces it.
                String savedPassword = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration().getProperty("proxyPass");
                if (password != null) {
                    proxy.setProperty("proxyPass", password.toString());
                } else if (savedPassword != null) {
                    proxy.setProperty("proxyPass", savedPassword);
                }
            }
        }
        // Without server.home, the file goes to home/conf/proxy.conf, relative to the working
        // directory.
        File file = new File(System.getProperty("server.home", "home"), "conf" + File.separator + "proxy.conf");
        try (OutputStream out = new FileOutputStream(file)) {
            // Replaces the whole file, so keys that are absent from proxy are removed.
            proxy.store(out, null);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while keeping the proxy settings", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        // Reached only after the write succeeds, so the download manager never gets settings the
        // file lacks.
        DownloadManager.getInstance().setProxyConfiguration(proxy);
        return Response.noContent().build();
    }
}
