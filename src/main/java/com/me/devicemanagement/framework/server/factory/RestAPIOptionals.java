package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.util.FrameworkStatusCodes;
import com.me.devicemanagement.framework.webclient.api.util.DMApi;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The product's REST API part with the steps a product may add: a check before an API call, users that an
 * integration keeps hidden, and a bundled help desk integration. Without them, every call goes on, no user is
 * hidden and no integration is bundled.
 */
public abstract class RestAPIOptionals implements DMApi {

    /** Runs before an API call; SUCCESS_RESPONSE_CODE lets it go on. */
    public int preInvoker(HashMap parameterList, JSONObject apiDetails) {
        return FrameworkStatusCodes.SUCCESS_RESPONSE_CODE;
    }

    /** Whether the login belongs to a user that an integration manages and keeps hidden. */
    public boolean isHiddenUser(long loginId) {
        return false;
    }

    /** Whether the product runs bundled with its help desk integration. */
    public boolean isBundledIntegration() {
        return false;
    }
}
