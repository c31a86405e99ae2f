package com.me.mdm.server.profiles.config;

import com.adventnet.persistence.DataObject;
import com.me.mdm.api.error.APIHTTPException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts one payload type of a profile between its API form and its stored form, and removes
 * its items. ProfileConfigurationUtil hands out the handler of a payload by the payload's name.
 */
public interface ConfigHandler {

    /**
     * The API form of every payload item of the configuration held in the DataObject, one JSON
     * object per ConfigDataItem row.
     */
    JSONArray DOToAPIJSON(DataObject dataObject, String configName) throws APIHTTPException;

    /**
     * The stored (server) form of one payload item given in its API form.
     */
    JSONObject apiJSONToServerJSON(String configName, JSONObject apiJSON) throws APIHTTPException;

    /**
     * Removes the payload item named in the JSON (CONFIG_DATA_ITEM_ID, CONFIG_DATA_ID) from the
     * collection, with the files it refers to.
     */
    void deletePayloadItems(Long collectionId, JSONObject payloadJSON, Long customerId) throws APIHTTPException;
}
