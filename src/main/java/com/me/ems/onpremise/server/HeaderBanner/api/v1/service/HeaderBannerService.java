/*
 * Thin service layer that turns any failure in banner selection into a uniform REST error.
 */
package com.me.ems.onpremise.server.HeaderBanner.api.v1.service;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.server.HeaderBanner.util.HeaderBannerUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class HeaderBannerService {

    public static Logger logger = Logger.getLogger(HeaderBannerService.class.getName());

    /**
     * Every exception from HeaderBannerUtil, checked or not, is logged with its stack trace here.
     * It is then replaced by an INTERNAL_SERVER_ERROR APIException, so clients never see the
     * underlying cause.
     */
    public Map<String, Object> getBannerDetails(User user) throws APIException {
        try{
            return HeaderBannerUtil.getBannerDetails(user);
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Exception occurred while getting header banner details", ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

}
