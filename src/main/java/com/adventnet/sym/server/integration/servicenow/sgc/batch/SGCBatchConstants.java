/*
 * Holds the names and paths used by ServiceNow SGC batch processing: workflow, scheduler and task
 * names, data directory locations, the JSON file extension and tracking counter keys.
 */
package com.adventnet.sym.server.integration.servicenow.sgc.batch;

import java.io.File;

public class SGCBatchConstants {
    public static final String WORKFLOW_NAME = "SGCBatchProcessorWorkflow";
    public static final String SCHEDULER_NAME = "SGCBatchProcessorScheduler";

    public static final String TASK_NAME = "SGCBatchProcessorTask";

    /**
     * Relative paths are joined with File.separator, so the separator matches the host OS.
     */
    public static final String WEB_APPS_DIR = "webapps" + File.separator + "DesktopCentral";
    public static final String SGC_DATA_DIR = "server-data" + File.separator + "servicenow-sgc-data";
    public static final String JSON_EXTN = ".json";

    public static final String SGC_BATCH_FILE_UTIL = "SGC_BATCH_FILE_UTIL";


    public static class METrackConstants {
        public static final String SGC_BATCH_REACHED_COUNT = "SGC_BATCH_REACHED_COUNT";
        public static final String SGC_BATCH_NOT_REACHED_COUNT = "SGC_BATCH_NOT_REACHED_COUNT";
    }
}
