/*
 * Groups the constants used for app feedback. They cover severity codes with their string labels
 * and the JSON field names of a device's feedback message. They also hold configuration template
 * keys, API path names and the numeric sync states. AndroidAppFeedbackMsgProcessor reads the
 * message layout named here: "Feedbacks" entries, each with "PackageName" and a "Feedback" array
 * of per-key objects.
 */
package com.me.mdm.server.apps.config.feedback;

public class AppFeedbackConstants {


    public static class StatusConstants {
        /**
         * Each int severity code is paired with the string label below it, so 1 goes with "INFO"
         * and 2 with "ERROR".
         */
        public static final int SEVERITY_INFO = 1;
        public static final int SEVERITY_ERROR = 2;
        public static final String SEVERITY_INFO_STR = "INFO";
        public static final String SEVERITY_ERROR_STR = "ERROR";
    }

    public static class FeedbackMsgResponseConstants {

        /**
         * "Feedbacks" is the array of per-app entries, and "Feedback" inside each entry is that
         * app's array of per-key objects.
         */
        public static final String FEEDBACKS="Feedbacks";

        public static final String FEEDBACK="Feedback";
        public static final String PACKAGE_NAME="PackageName";

        /**
         * Of these per-key fields, AndroidAppFeedbackMsgProcessor itself reads only "Key" and
         * passes the whole objects on to AppFeedbackUtil.
         */
        public static final String FEEDBACK_KEY="Key";
        public static final String FEEDBACK_SEVERITY="Severity";
        /**
         * This is the same text as the outer "Message" wrapper that holds "Feedbacks", though here
         * it names a field inside one feedback object.
         */
        public static final String FEEDBACK_MESSAGE="Message";
        public static final String FEEDBACK_DATA="Data";
        public static final String FEEDBACK_TIMESTAMP="TimeStamp";
    }

    public static class ConfigurationTemplateConstants {
        public static final String FEEDBACK_KEY_TO_TITLE = "keyToTitle";
        public static final String FEEDBACK_KEY_TO_PATH = "keyToPath";

        public static final String RESTRICTION_SCHEMA_TITLE = "title";
        public static final String RESTRICTION_SCHEMA_NESTED = "nestedRestriction";

    }

    public static class APIConstants {

        public static final String SYNC_FEEDBACK = "sync";
        public static final String FEEDBACK_SETTINGS = "settings";

        public static final String PATH_PARAM_PACKAGE_ID="app_id";
    }

    public static class SyncStatus {
        /**
         * The sync states run from 0 for no sync, through queued and in progress, to 3 for success
         * and 4 for failure.
         */
        public static final int NO_SYNC = 0;
        public static final int FEEDBACK_SYNC_QUEUED = 1;
        public static final int FEEDBACK_SYNC_INPROGRESS = 2;
        public static final int FEEDBACK_SYNC_SUCCESSS = 3;
        public static final int FEEDBACK_SYNC_FAILED = 4;
    }
}
