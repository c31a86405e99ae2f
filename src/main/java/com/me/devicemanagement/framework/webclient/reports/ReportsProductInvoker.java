package com.me.devicemanagement.framework.webclient.reports;

import org.json.JSONObject;

/**
 * The product's part of the reports: which report views its edition offers, and the link by which a
 * scheduled report's file is fetched.
 */
public abstract class ReportsProductInvoker {

    /** Whether the edition the server runs offers the report view. */
    public abstract boolean isValidViewForThisEdition(Integer viewID);

    /** The link to download the scheduled report's file (file_name, task_id of the details); "" when there is none. */
    public abstract String getDownloadUrlForFile(JSONObject taskRelevantDetails);
}
