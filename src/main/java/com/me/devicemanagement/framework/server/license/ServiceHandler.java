package com.me.devicemanagement.framework.server.license;

import org.json.JSONObject;

/**
 * A product module's part in a licence: set up at start, and moved or reset when a licence change adds or drops what
 * the module may use (the change described in licenseDiffChecker).
 */
public interface ServiceHandler {

    void StartUp();

    void migrate(JSONObject licenseDiffChecker, License oldLicenseobject, License newLicenseObject);

    void reset(JSONObject licenseDiffChecker, License oldLicenseobject, License newLicenseObject);
}
