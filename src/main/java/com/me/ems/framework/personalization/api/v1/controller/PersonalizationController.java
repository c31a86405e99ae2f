/*
 * Reads and writes the signed-in user's profile settings. The user id is taken from the JAX-RS
 * security context's principal, cast to the framework's User. GET queries AaaUserProfile by
 * USER_ID, and PUT checks its input before delegating the write. Any failure in persistence or in
 * the write is logged and answered as a 500 with GENERIC0005.
 */
package com.me.ems.framework.personalization.api.v1.controller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashMap;
import java.util.Map;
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
 * The signed-in user's language, country and time zone (AaaUserProfile): GET
 * personalization/profile answers them ("language", "country", "timeZone"; null where the user has
 * none); PUT personalization/profile with the three keys keeps them through
 * DMOnPremiseUserUtil.changeAAAProfile. The path and the media types are chosen here.
 */
@Path("personalization")
public class PersonalizationController {

    private static final Logger LOGGER = Logger.getLogger(PersonalizationController.class.getName());

    @Context
    SecurityContext securityContext;

    /**
     * Assumes the principal is the framework's User; the user id here is used, not the login id.
     */
    private Long getUserID() {
        return ((User) securityContext.getUserPrincipal()).getUserID();
    }

    @GET
    @Path("profile")
    @Produces("application/personalizationProfile.v1+json")
    public Map<String, Object> getProfile() throws APIException {
        Map<String, Object> profile = new HashMap<>();
        try {
            DataObject profileDO = SyMUtil.getPersistence().get("AaaUserProfile", new Criteria(Column.getColumn("AaaUserProfile", "USER_ID"), getUserID(), QueryConstants.EQUAL));
            // A null or empty result gives all three values as null instead of an error, and if
            // several rows match only the first is read.
            Row row = profileDO == null || profileDO.isEmpty() ? null : profileDO.getFirstRow("AaaUserProfile");
            profile.put("language", row == null ? null : row.get("LANGUAGE_CODE"));
            profile.put("country", row == null ? null : row.get("COUNTRY_CODE"));
            profile.put("timeZone", row == null ? null : row.get("TIMEZONE"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the user's profile", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        return profile;
    }

    @PUT
    @Path("profile")
    @Consumes("application/personalizationProfile.v1+json")
    public Response updateProfile(Map<String, String> profile) throws APIException {
        // Only null is checked, so an empty string passes. For example,
        // {"language":"en","country":"US"} is rejected with a 400 that lists all three keys.
        if (profile == null || profile.get("language") == null || profile.get("country") == null || profile.get("timeZone") == null) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "language, country, timeZone");
        }
        try {
            // The three values are passed on exactly as received; no format check happens here.
            DMOnPremiseUserUtil.changeAAAProfile(getUserID(), profile.get("language"), profile.get("country"), profile.get("timeZone"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while keeping the user's profile", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        // Success answers 204 with no body.
        return Response.noContent().build();
    }
}
