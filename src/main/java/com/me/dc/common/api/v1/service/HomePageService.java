/*
 * Serves home-page data to API callers. The dashboard path builds a new HomePageUtil on each call
 * and returns its graph details for the given login and customer. Any exception becomes an
 * internal-server-error API exception.
 */
package com.me.dc.common.api.v1.service;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.core.HomePageUtil;

import java.util.HashMap;

import javax.ws.rs.core.Response;

public class HomePageService {

    public HashMap homePageDetails() throws DCAPIException {
        return null;
    }

    public HashMap dashboard(Long loginID, Long customerID) throws DCAPIException {
        try {
            HomePageUtil util = new HomePageUtil();
            return util.getHomePageGraphDetails(loginID,customerID);
        } catch (Exception e) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[]{});
        }
    }
}
