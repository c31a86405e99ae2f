package com.me.dc.som.core;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Helpers of the scope-of-management REST services: the answer for a failure, and settings made
 * fit for the log.
 */
public class SoMAPICoreUtil {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    /**
     * Always throws: a WebApplicationException or DCAPIException as it is, anything else as an
     * internal server error.
     */
    public void handleException(Exception exception) throws DCAPIException {
        if (exception instanceof WebApplicationException) {
            throw (WebApplicationException) exception;
        }
        if (exception instanceof DCAPIException) {
            throw (DCAPIException) exception;
        }
        LOGGER.log(Level.SEVERE, "Exception in the scope of management API", exception);
        throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError");
    }

    /**
     * A copy of the settings for the log in which the names of domains, computers and users are
     * masked: each keeps its first and last three characters, the rest become '*' (for example
     * "corp.example" gives "cor******ple"). Other values are copied as they are.
     */
    public Map maskPIIdata(Map settings) {
        Map masked = new HashMap();
        if (settings == null) {
            return masked;
        }
        for (Object entry : settings.entrySet()) {
            Object key = ((Map.Entry) entry).getKey();
            Object value = ((Map.Entry) entry).getValue();
            masked.put(key, isPersonal(key) ? mask(value) : value);
        }
        return masked;
    }

    private static boolean isPersonal(Object key) {
        String name = String.valueOf(key).toLowerCase();
        return name.contains("domain") || name.contains("computer") || name.contains("user") || name.contains("mail");
    }

    private static Object mask(Object value) {
        if (value instanceof String) {
            return ((String) value).replaceAll("(?<=.{3}).(?=.{3})", "*");
        }
        if (value instanceof Collection) {
            List masked = new ArrayList();
            for (Object item : (Collection) value) {
                masked.add(mask(item));
            }
            return masked;
        }
        return value;
    }
}
