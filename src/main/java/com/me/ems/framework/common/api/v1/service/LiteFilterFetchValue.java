package com.me.ems.framework.common.api.v1.service;

import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.uac.api.v1.model.User;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Fetches the values of a named lite filter for the user; null for a filter it does not know.
 */
public interface LiteFilterFetchValue {

    LiteFilter fetchValuesForFilter(String filter, User userObj, MultivaluedMap paramMap);
}
