package com.me.dmj.mdm.filter;

import com.me.dmj.core.filter.DmjRestAuthorizationFilter;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.ext.Provider;

/**
 * The MDM API's authorization: the framework's id check, registered in its place.
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class MDMRestAuthorizationFilter extends DmjRestAuthorizationFilter {
}
