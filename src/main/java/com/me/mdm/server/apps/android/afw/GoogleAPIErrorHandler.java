package com.me.mdm.server.apps.android.afw;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import org.json.JSONObject;

/**
 * The error a Google API answered, as a JSON: its HTTP status (code), message and first reason.
 * The tree names no API error code for a Google error, so the JSON carries no apiErrorCode and its
 * callers answer with their own.
 */
public class GoogleAPIErrorHandler {

    public static JSONObject getErrorResponseJSON(GoogleJsonResponseException ex) {
        JSONObject errorJSON = new JSONObject();
        errorJSON.put("code", ex.getStatusCode());
        GoogleJsonError details = ex.getDetails();
        errorJSON.put("message", details != null && details.getMessage() != null ? details.getMessage() : ex.getStatusMessage());
        if (details != null && details.getErrors() != null && !details.getErrors().isEmpty()) {
            errorJSON.put("reason", details.getErrors().get(0).getReason());
        }
        return errorJSON;
    }
}
