/*
 * Contract that reads an MSI file's properties, given its location, as JSON.
 */
package com.me.mdm.server.factory;

import org.json.JSONObject;

public interface MDMWinAppExtractorAPI {
    JSONObject getMSIProperties(String msiloc) throws Exception;
}
