/*
 * Shared constants for the queue framework: queue names, property keys, numeric codes for where
 * queued data is held and whether a queue runs, and the pieces used to build Redis key names.
 * Every field of an interface is implicitly public, static and final. Each value here is a
 * compile-time constant that gets inlined into the classes using it, so changing one means
 * recompiling those classes too.
 */
package com.me.devicemanagement.framework.server.queue;

public interface DCQueueConstants
{
    public String QUEUE_SDP_INVENTORY_DATA = "sdp-inv-data";
    public String QUEUE_SDPOD_ZIP_PROCESSING_DATA = "sdpod-zip-data";
    public String QUEUE_ROOT_DIR_NAME = "dc-queue";
    public String QUEUE_CONTAINS_PRIORITY_DATA = "QUEUE_CONTAINS_PRIORITY_DATA";
    public String PROCESSED_PRIORITY_QUEUE = "PROCESSED_PRIORITY_QUEUE";
    public String PROCESSED_PRIORITY_QUEUE_REDIS = "PROCESSED_PRIORITY_QUEUE_REDIS";
    public String QUEUE_MAX_FILE_SIZE = "QUEUE_MAX_FILE_SIZE";

    /**
     * The value 3 equals 1 | 2, the two location codes above it combined.
     */
    public int Q_DATA_IN_MEMORY = 1;
    public int Q_DATA_IN_DB = 2;
    public int Q_DATA_IN_ANY_STATE = 3;
    /**
     * Queue state codes start at 100, so they never coincide with the data-location codes 1 to 3.
     */
    public int QUEUE_ACTIVE = 100;
    public int QUEUE_SUSPENDED = 101;

    public int SDP_INV_MDM_IOS = 18;
    public int SDP_INV_MDM_ANDROID = 19;
    public int SDP_INV_MDM_WP = 20;
    public int SDP_INV_MDM_CHROME = 21;
    
    //Redis common constants
    public String REDIS_EXECUTION = "EXECUTION";
    public String REDIS_INPUT = "INPUT";
    public String REDIS_INPUT_PRIORITY = "PRIORITY";
    public String REDIS_PROCESS = "PROCESS";
    public String REDIS_FILENAMEQ = "FILENAMEQ";
    public String REDIS_FILENAME = "FILENAME";
    public String REDIS_FILELOCATION = "AGENTFILELOCATION";
    public String REDIS_REF_ID = "QREF_ID";
    /**
     * Joining INPUT and PRIORITY with this separator would give INPUT_PRIORITY. It is the same
     * character as CACHE_NAME_SEPERATOR.
     */
    public String REDIS_KEY_NAME_SEPERATOR = "_";   
    /**
     * The delimiter is two characters long. Any code that splits on it with String.split must
     * escape it, since | is a regex metacharacter.
     */
    public String QERROR_LOGGER_DELIMITER = "||";
    public String CACHE_NAME_SEPERATOR = "_";
    
    public String MAIL_QUEUE = "mail-queue";
    public String QUEUE_PROCESS = "queue_process";
    public String ENABLE_FULLSCAN_JSON = "enable_fullscan_json";
    public String CONTEXT_BASED_QUEUES = "context_based_queues";
    public String AVERAGE_ADDITION_TIME_THRESHOLD = "average_addition_time_threshold";
    public String MAXIMUM_QUEUE_COUNT_LIMIT = "maximum_queue_count_limit";
    public String DELETION_FW_DATA = "deletion-fw-data";
    public String QUEUE_SOM_LISTENER = "som-listener-data";
    public String QUEUE_UM_LISTENER = "um-listener-data";
    public String QUEUE_CG_LISTENER = "cg-listener-data";
    public String SOM_AD_QUEUE = "som-ad-listener-data";
    public String SOM_AGENT_QUEUE = "som-agent-listener-data";
    public String SOM_OTHER_EVENTS_QUEUE = "som-mgr-listener-data";
    public String SOM_CG_QUEUE = "som-cg-listener-data";
    
    /**
     * Sixteen numbered names follow one pattern, push-to-probe-N for N from 1 to 16.
     */
    public String QUEUE_PUSH_TO_PROBE_1 = "push-to-probe-1";
    public String QUEUE_PUSH_TO_PROBE_2 = "push-to-probe-2";
    public String QUEUE_PUSH_TO_PROBE_3 = "push-to-probe-3";
    public String QUEUE_PUSH_TO_PROBE_4 = "push-to-probe-4";
    public String QUEUE_PUSH_TO_PROBE_5 = "push-to-probe-5";
    public String QUEUE_PUSH_TO_PROBE_6 = "push-to-probe-6";
    public String QUEUE_PUSH_TO_PROBE_7 = "push-to-probe-7";
    public String QUEUE_PUSH_TO_PROBE_8 = "push-to-probe-8";
    public String QUEUE_PUSH_TO_PROBE_9 = "push-to-probe-9";
    public String QUEUE_PUSH_TO_PROBE_10 = "push-to-probe-10";
    public String QUEUE_PUSH_TO_PROBE_11 = "push-to-probe-11";
    public String QUEUE_PUSH_TO_PROBE_12 = "push-to-probe-12";
    public String QUEUE_PUSH_TO_PROBE_13 = "push-to-probe-13";
    public String QUEUE_PUSH_TO_PROBE_14 = "push-to-probe-14";
    public String QUEUE_PUSH_TO_PROBE_15 = "push-to-probe-15";
    public String QUEUE_PUSH_TO_PROBE_16 = "push-to-probe-16";
    public String PUSH_TO_SUMMARY_QUEUE = "push-to-summary";
    public String QUEUE_PROBE_ACTION_DATA = "probe-action-data";
}
