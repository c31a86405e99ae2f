/*
 * Contract for reading, adding and removing a password policy, each driven by a JSON request and
 * reporting errors as APIHTTPException.
 */
package com.me.mdm.server.factory;

import com.me.mdm.api.error.APIHTTPException;

import org.json.JSONObject;

public interface PasswordPolicyAPI
{
    public JSONObject getPasswordPolicyDetails(final JSONObject p0) throws APIHTTPException;
    
    public JSONObject addPasswordPolicy(final JSONObject p0) throws APIHTTPException;
    
    public void removePasswordPolicy(final JSONObject p0) throws APIHTTPException;
}
