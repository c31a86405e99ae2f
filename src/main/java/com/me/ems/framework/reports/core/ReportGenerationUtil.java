package com.me.ems.framework.reports.core;

import com.adventnet.client.view.web.HttpReqWrapper;

import java.io.FileOutputStream;

/**
 * A report's own export of a view into a file: CSV and XLS (answering the number of rows written) and PDF.
 */
public interface ReportGenerationUtil {

    int generateCsvReport(String viewName, HttpReqWrapper requestWrapper, FileOutputStream fileOutputStream, Boolean isEmptyReportNeeded);

    void generatePdfReport(String viewName, HttpReqWrapper reqWrapper, FileOutputStream os, Long customerId);

    int generateXslReport(String viewName, HttpReqWrapper requestWrapper, FileOutputStream fileOutputStream, Boolean isEmptyReportNeeded);
}
