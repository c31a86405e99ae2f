/*
 * Defines string keys, URL fragments and a CSV status enum with fixed integer codes, adding to the
 * inherited CSVConstants.
 */
package com.me.mdm.api.core.csv;

import com.me.devicemanagement.framework.server.csv.CSVConstants;

public class MDMCSVConstants extends CSVConstants {
    public static final String STATUS = "STATUS";
    public static final String DETAILS = "DETAILS";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    public static final String CODE = "CODE";
    public static final String CAUSE = "CAUSE";
    public static final String TOTAL_KEY = "TOTAL";
    public static final String STATUS_ID = "status_id";
    public static final String COMPLETED = "completed";
    public static final String TOTAL = "total";
    public static final String CSV_FILE = "csv_file";
    public static final String CSV_FILE_EXTENSION = ".csv";
    public static final String ERROR_CSV = "error_csv";
    public static final String TEMPLATE_TYPE = "template_type";
    public static final String IS_URL_CHANGE = "is_url_change";
    /**
     * Begins with '?' while BULK_ASSIGN_TEMPLATE_QP_KEY begins with '&', so when both are appended
     * to one URL this fragment has to come first.
     */
    public static final String ERROR_REPORT_QUERY_PARAM = "?fileName=ErrorReport";
    public static final String BULK_ASSIGN_TEMPLATE_QP_KEY = "&enrollmentTemplate=";
    public static final String BULK_ASSIGN_ERROR_CSV = "/assignUserErrorDetails.csv";

    public enum CSVStatus
    {
        /**
         * Each code is passed explicitly and currently equals the declaration position, but
         * reordering constants would not change these values.
         */
        NO_HISTORY(0), IN_PROGRESS(1), COMPLETED(2), FAILED(3);

        private final int ordinal;
        CSVStatus(int ord) {this.ordinal = ord;}

        /**
         * Returns the constructor-supplied code rather than Enum.ordinal(), so FAILED gives 3.
         */
        public int getOrdinal() {return ordinal;}
    }
}
