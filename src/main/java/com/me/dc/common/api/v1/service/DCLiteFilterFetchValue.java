package com.me.dc.common.api.v1.service;

import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.uac.api.v1.model.DCUser;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Reads the values of the lite filters of one module for a user; paramMap holds the request's query
 * parameters and the customer IDs the user may see.
 */
public interface DCLiteFilterFetchValue {

    DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap);
}
