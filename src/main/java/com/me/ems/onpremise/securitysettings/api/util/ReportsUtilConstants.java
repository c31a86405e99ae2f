/*
 * Holds the string keys for the metadata and data maps that ReportsUtilImpl builds and passes to
 * the summary report API's writePdfToFile. Those maps are keyed by these names, so changing a
 * value changes what the writer can look up.
 */
package com.me.ems.onpremise.securitysettings.api.util;

public class ReportsUtilConstants {
    public static final String REPORT_ID = "reportID";
    public static final String CUSTOMER_ID = "customerID";
    public static final String IS_SCHEDULED = "isScheduled";
    public static final String PDF_CLASS = "pdfClass";
    public static final String PDF_RENDERER_CLASS = "pdfRendererClass";
    public static final String REPORT_OUTPATH = "reportOutPath";
    public static final String START_TIME = "startTime";
    public static final String REPORT_NAME = "reportName";
    public static final String OUTPUT_FILEPATH = "outputFilePath";
    public static final String TEMPLATE_CONFIG = "templateConfig";
    public static final String GENERATED_PDF = "generatedPDF";
    public static final String END_TIME = "endTime";
    public static final String USER_ID = "userID";
}
