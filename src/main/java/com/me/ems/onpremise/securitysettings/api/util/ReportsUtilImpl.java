/*
 * Generates security summary PDFs. It resolves a report ID through the summary report API to its
 * template name, its report-to-PDF mapping, and the PDF and renderer rows and class names, then
 * loads the template JSON from the mapped file. From these it builds a metadata map, including the
 * output path, and a data map, and passes both to writePdfToFile. One variant names the file with
 * the start time and returns the metadata map, with the file name and end time added after
 * writing. The other uses a localized fixed file name, is never scheduled, and returns a
 * one-element list holding the output path.
 */
package com.me.ems.onpremise.securitysettings.api.util;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.onpremise.security.breachnotification.core.SecuritySummaryReportInterface;
import com.me.ems.onpremise.securitysettings.ReportsUtilAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportsUtilImpl implements ReportsUtilAPI {

    protected static Logger logger = Logger.getLogger("SecurityLogger");

    /**
     * This field is set once when the class loads and is shared by both methods and all calls.
     */
    protected static final SecuritySummaryReportInterface securitySummaryReportAPI = ApiFactoryProvider.getSecuritySummaryAPI();

    @Override
    public HashMap initiateSSPDFGeneration(long reportID, Long customerID, Long userID, Boolean isScheduled, HashMap pdfData) throws Exception {
        HashMap pdfMeta = new HashMap();
        try {
            // The lookups have to run in this order, because the PDF and renderer IDs come from
            // the report-to-PDF object and the JSON path comes from the same object.
            DataObject reportTemplateDO = securitySummaryReportAPI.getViewParamsDO(securitySummaryReportAPI.getReportIDCriteria(reportID));
            String reportName = securitySummaryReportAPI.getReportName(reportTemplateDO);
            DataObject reportToPdfDO = securitySummaryReportAPI.getReportToPdfDO(securitySummaryReportAPI.getReportToPdfIDCriteria(reportID));
            int pdfID = securitySummaryReportAPI.getPdfID(reportToPdfDO);
            int pdfRendererID = securitySummaryReportAPI.getPdfRendererID(reportToPdfDO);
            DataObject pdfDO = securitySummaryReportAPI.getPdfDO(securitySummaryReportAPI.getPdfIDCriteria(pdfID));
            DataObject pdfRendererDO = securitySummaryReportAPI.getPDFRendererDO(securitySummaryReportAPI.getPDFRendererIDCriteria(pdfRendererID));
            String reportJSONFilePath = securitySummaryReportAPI.getJSONFilePath(reportToPdfDO);
            String pdfClassName = securitySummaryReportAPI.getPdfClassName(pdfDO);
            String pdfRendererClassName = securitySummaryReportAPI.getPdfRendererClassName(pdfRendererDO);
            HashMap reportJSON = securitySummaryReportAPI.getReportJSONFromFile(reportJSONFilePath);
            long startTime = System.currentTimeMillis();
            String reportOutPath = securitySummaryReportAPI.getReportOutPath(customerID, isScheduled, startTime);
            // A caller map that is not empty gets the report name and template entries written
            // into it, replacing any values already under those keys. A null or empty map is
            // replaced by a fresh one, so an empty map the caller passed in stays unchanged.
            if (pdfData == null || pdfData.isEmpty()) {
                pdfData = new HashMap();
            }
            // The start time is appended directly after the report name. For example, the name
            // "Audit" with a start time of 1000 gives "Audit1000.pdf", stored under the report out
            // path after a file separator.
            String fileName = reportName + startTime + ".pdf";
            String outputFilePath = reportOutPath + File.separator + fileName;
            pdfMeta.put(ReportsUtilConstants.REPORT_ID, reportID);
            pdfMeta.put(ReportsUtilConstants.CUSTOMER_ID, customerID);
            pdfMeta.put(ReportsUtilConstants.USER_ID, userID);
            pdfMeta.put(ReportsUtilConstants.IS_SCHEDULED, isScheduled);
            pdfMeta.put(ReportsUtilConstants.PDF_CLASS, pdfClassName);
            pdfMeta.put(ReportsUtilConstants.PDF_RENDERER_CLASS, pdfRendererClassName);
            pdfMeta.put(ReportsUtilConstants.REPORT_OUTPATH, reportOutPath);
            pdfMeta.put(ReportsUtilConstants.START_TIME, startTime);
            pdfMeta.put(ReportsUtilConstants.REPORT_NAME, reportName);
            pdfMeta.put(ReportsUtilConstants.OUTPUT_FILEPATH, outputFilePath);
            pdfData.put(ReportsUtilConstants.REPORT_NAME, reportName);
            pdfData.put(ReportsUtilConstants.TEMPLATE_CONFIG, reportJSON);
            securitySummaryReportAPI.writePdfToFile(pdfData, pdfMeta);
            // The generated file name and the end time are added only after writePdfToFile
            // returns, so the writer never sees them. Callers get them only when writing succeeds.
            pdfMeta.put(ReportsUtilConstants.GENERATED_PDF, fileName);

            long endTime = System.currentTimeMillis();
            pdfMeta.put(ReportsUtilConstants.END_TIME, endTime);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in Initiating PDF generator", ex);
            throw new Exception("Exception in generating report of reportID : " + reportID, ex);
        }
        return pdfMeta;
    }

    @Override
    public List initiateSSPDFGeneration(long reportID, Long customerID, HashMap pdfData) throws Exception {
        HashMap pdfMeta = new HashMap();
        try {
            DataObject reportTemplateDO = securitySummaryReportAPI.getViewParamsDO(securitySummaryReportAPI.getReportIDCriteria(reportID));
            String reportName = securitySummaryReportAPI.getReportName(reportTemplateDO);
            DataObject reportToPdfDO = securitySummaryReportAPI.getReportToPdfDO(securitySummaryReportAPI.getReportToPdfIDCriteria(reportID));
            int pdfID = securitySummaryReportAPI.getPdfID(reportToPdfDO);
            int pdfRendererID = securitySummaryReportAPI.getPdfRendererID(reportToPdfDO);
            DataObject pdfDO = securitySummaryReportAPI.getPdfDO(securitySummaryReportAPI.getPdfIDCriteria(pdfID));
            DataObject pdfRendererDO = securitySummaryReportAPI.getPDFRendererDO(securitySummaryReportAPI.getPDFRendererIDCriteria(pdfRendererID));
            String reportJSONFilePath = securitySummaryReportAPI.getJSONFilePath(reportToPdfDO);
            String pdfClassName = securitySummaryReportAPI.getPdfClassName(pdfDO);
            String pdfRendererClassName = securitySummaryReportAPI.getPdfRendererClassName(pdfRendererDO);
            HashMap reportJSON = securitySummaryReportAPI.getReportJSONFromFile(reportJSONFilePath);
            long startTime = System.currentTimeMillis();
            // The output path is always resolved for a non-scheduled run, and this variant records
            // no user ID.
            String reportOutPath = securitySummaryReportAPI.getReportOutPath(customerID, false, startTime);
            if (pdfData == null || pdfData.isEmpty()) {
                pdfData = new HashMap();
            }
            // The file name comes from a localized key and, unlike the other variant, does not
            // include the start time. A failed lookup is wrapped by the catch below like any other
            // error.
            String fileName = I18N.getMsg("ems.admin.sec.summary.filename", new Object[0]);
            String outputFilePath = reportOutPath + File.separator + fileName;
            pdfMeta.put(ReportsUtilConstants.REPORT_ID, reportID);
            pdfMeta.put(ReportsUtilConstants.CUSTOMER_ID, customerID);
            pdfMeta.put(ReportsUtilConstants.IS_SCHEDULED, false);
            pdfMeta.put(ReportsUtilConstants.PDF_CLASS, pdfClassName);
            pdfMeta.put(ReportsUtilConstants.PDF_RENDERER_CLASS, pdfRendererClassName);
            pdfMeta.put(ReportsUtilConstants.REPORT_OUTPATH, reportOutPath);
            pdfMeta.put(ReportsUtilConstants.START_TIME, startTime);
            pdfMeta.put(ReportsUtilConstants.REPORT_NAME, reportName);
            pdfMeta.put(ReportsUtilConstants.OUTPUT_FILEPATH, outputFilePath);
            pdfData.put(ReportsUtilConstants.REPORT_NAME, reportName);
            pdfData.put(ReportsUtilConstants.TEMPLATE_CONFIG, reportJSON);
            securitySummaryReportAPI.writePdfToFile(pdfData, pdfMeta);
            // Only the output path is returned; the metadata map is not returned to the caller.
            List<String> reportPaths = new ArrayList<>();
            reportPaths.add(outputFilePath);
            return reportPaths;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in Initiating PDF generator", ex);
            throw new Exception("Exception in generating report of reportID : " + reportID, ex);
        }
    }
}
