package com.me.mdm.server.util;

import org.json.JSONObject;

/**
 * The details of the server an edition runs: its product, product build and MDM build.
 */
public interface MDMServerDetailsUtil {

    JSONObject getServerDetails();
}
