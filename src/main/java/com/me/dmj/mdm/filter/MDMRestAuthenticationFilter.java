package com.me.dmj.mdm.filter;

import com.me.dmj.core.filter.DmjRestAuthenticationFilter;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.ext.Provider;

/**
 * The MDM API's authentication: the framework's check, registered in its place.
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class MDMRestAuthenticationFilter extends DmjRestAuthenticationFilter {
}
