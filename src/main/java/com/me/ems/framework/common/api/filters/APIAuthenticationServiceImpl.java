/*
 * Empty implementation of APIAuthenticationService; it adds no members of its own.
 */
package com.me.ems.framework.common.api.filters;

import com.me.ems.framework.common.factory.APIAuthenticationService;

public class APIAuthenticationServiceImpl implements APIAuthenticationService {
}
