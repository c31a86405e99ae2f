/*
 * Answers a search box's suggestions by mapping its ID to a class name through the suggest search
 * handler. It creates that class by reflection on every request and returns the list it produces
 * under the key "suggestions". The checks run in a fixed order: missing text gives 400, an unknown
 * box gives 404, and any failure to load, create or query the class gives 500.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.search.SuggestQueryIfc;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Suggestions for a search box of the console: GET suggestSearch/{searchBoxID}?searchValue=
 * &amp;params= answers the entries the search box's suggestion class (SuggestSearchHandler,
 * suggest-search.properties) finds for the text typed so far. The path and the media type are
 * chosen here.
 */
@Path("suggestSearch")
public class SuggestSearchController {

    private static final Logger LOGGER = Logger.getLogger(SuggestSearchController.class.getName());

    @GET
    @Path("{searchBoxID}")
    @Produces("application/suggestSearch.v1+json")
    public Map<String, Object> getSuggestions(@PathParam("searchBoxID") String searchBoxID, @QueryParam("searchValue") String searchValue,
            @QueryParam("params") String params) throws APIException {
        // This check comes before the class lookup, so an unknown box with empty text gets 400,
        // not 404.
        if (searchValue == null || searchValue.isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "searchValue");
        }
        String className = ApiFactoryProvider.getSuggestSearchHandler().getClassNameFromId(searchBoxID);
        if (className == null) {
            throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api.resource_not_found", searchBoxID);
        }
        List suggestions;
        try {
            // A new instance is made through the no-argument constructor on each call. A class
            // that is not a SuggestQueryIfc fails the cast inside the try and so gives 500. params
            // is passed on as raw text.
            suggestions = ((SuggestQueryIfc) Class.forName(className).getDeclaredConstructor().newInstance()).getSuggestData(searchValue, params);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the suggestions of " + searchBoxID, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        Map<String, Object> result = new HashMap<>();
        // A null result becomes an empty list, so clients always get an array.
        result.put("suggestions", suggestions == null ? new ArrayList() : suggestions);
        return result;
    }
}
