package com.me.ems.onpremise.security.securityadvisory.api.v1.factory;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.security.securityadvisory.api.v1.model.AdvisoryContactDetails;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Implemented by the classes named in SecurityAdvisoryFactoryConstants; each needs an accessible
 * no-argument constructor because the factory creates it by reflection.
 */
public interface SecurityAdvisoryAPI {

    /**
     * Get security advisory details
     *
     * @return Map
     * @throws APIException
     */
    Map getSecurityAdvisoryDetails() throws APIException;

    /**
     * Set security advisory details
     *
     * @param advisoryContactDetails
     * @param request
     * @throws APIException
     */
    Map setSecurityAdvisoryDetails(AdvisoryContactDetails advisoryContactDetails, HttpServletRequest request) throws APIException;

}
