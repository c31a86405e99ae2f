/*
 * Declares the operations that summary-report code calls through one type. Going by the signatures
 * alone, most of them fall into pairs: one method builds a Criteria from an ID, and a partner
 * fetches a DataObject with that Criteria. Further methods then read names, IDs, class names or
 * paths out of that DataObject. The remaining methods cover exporting charts as images, reading
 * and writing report JSON and PDF data, copying streams, recording generated reports and fetching
 * a Chrome package. No implementation is given here, so behaviour depends entirely on the
 * implementing class.
 */
package com.me.ems.onpremise.security.breachnotification.core;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public interface SecuritySummaryReportInterface {

    /**
     * Takes the class and method to call as strings, with a Properties argument, and returns a
     * plain Object that callers must cast.
     */
    Object invokeMethod(String className, String methodName, Properties componentDetails) throws Exception;
    String exportChartAsImage(String reportHTMLContent, String reportParams, HashMap reportData) throws Exception;
    /**
     * Same export as the three-argument form, plus explicit scale and timeout values.
     */
    String exportChartAsImage(String reportHTMLContent, String reportParams, HashMap reportData, double scale, double timeout) throws Exception;
    boolean checkAndInstallLatestChromePackage();
    Criteria getReportIDCriteria(Long reportID) throws Exception;
    DataObject getViewParamsDO(Criteria criteria) throws Exception;
    String getReportName(DataObject reportParamsDO) throws Exception;
    DataObject getReportToPdfDO(Criteria criteria) throws Exception;
    Criteria getReportToPdfIDCriteria(Long reportID) throws Exception;
    int getPdfID(DataObject reportToPdfDO) throws Exception;
    int getPdfRendererID(DataObject reportToPdfDO) throws Exception;
    DataObject getPdfDO(Criteria pdfIDCriteria) throws Exception;
    /**
     * The PDF and renderer IDs are int here, while report IDs elsewhere in this interface are
     * Long.
     */
    Criteria getPdfIDCriteria(int pdfID) throws Exception;
    DataObject getPDFRendererDO(Criteria pdfRendererIDCriteria) throws Exception;
    String getJSONFilePath(DataObject pdfDO) throws Exception;
    String getPdfClassName(DataObject pdfDO) throws Exception;
    String getPdfRendererClassName(DataObject pdfRendererDO) throws Exception;
    Criteria getPDFRendererIDCriteria(int pdfRendererID) throws Exception;
    void writePdfToFile(HashMap pdfObject, HashMap reportJSON) throws Exception;
    HashMap getReportJSONFromFile(String tempLocation) throws Exception;
    String getReportOutPath(Long reportID, boolean isScheduled, long generatedTime) throws Exception;
    /**
     * Takes an array of generation times rather than one value, so one Criteria can cover several
     * generated reports.
     */
    Criteria getGeneratedReportIDCriteria(Long[] generatedTimes) throws Exception;
    DataObject getGeneratedReportsDO(Criteria generatedTimeCriteria) throws Exception;
    ArrayList<String> getGeneratedReportPaths(DataObject GeneratedReportDO) throws Exception;
    ArrayList<String> getGeneratedReportNames(DataObject generatedReportDO) throws Exception;
    /**
     * The two flags let the caller choose whether the streams are closed afterwards and whether
     * the output is treated as a zip stream.
     */
    void writeToStream(InputStream inputStream, OutputStream outputStream, boolean isStreamClosed, boolean isZipStream) throws Exception;
    Long updateGeneratedReport(HashMap reportProps) throws Exception;
    boolean downloadChromePackage() throws Exception;
    boolean downloadHeadlessChrome() throws Exception;
}
