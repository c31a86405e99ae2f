/*
 * Contract for reading, adding and removing two-factor authentication settings from JSON input;
 * removal reports success as a boolean.
 */
package com.me.mdm.server.factory;

import com.me.mdm.api.error.APIHTTPException;

import org.json.JSONObject;

public interface TwoFactorAuthenticationAPI
{
    public JSONObject getTFADetails(final JSONObject p0) throws APIHTTPException;
    
    public JSONObject addTFA(final JSONObject p0) throws APIHTTPException;
    
    public boolean removeTFA(final JSONObject p0) throws APIHTTPException;
}
