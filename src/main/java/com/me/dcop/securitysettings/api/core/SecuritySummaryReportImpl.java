/*
 * Implements SecuritySummaryReportInterface by forwarding every call unchanged to a report-engine
 * helper. PersistenceUtil builds criteria and DataObjects and reads values from them,
 * PDFiTextUtils and ReportGenerator handle report JSON, output paths and PDF writing, and
 * ReportUtils copies streams. ChromeExportUtil and HeadlessChromeUtil turn chart data into images,
 * and ExternalDLLUtil and PatchDBSyncApiImpl fetch or install the package they need. The class
 * holds no fields, so calls share no state here. Lookups chain through their types: an ID gives a
 * Criteria, a Criteria gives a DataObject, and a getter reads an ID, name, path or class name from
 * that DataObject.
 */
package com.me.dcop.securitysettings.api.core;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.patch.util.ExternalDLLUtil;
import com.me.galderel.server.crawler.PatchDBSyncApiImpl;
import com.me.galderel.server.reports.HeadlessChrome.ChromeExportUtil;
import com.me.galderel.server.reports.HeadlessChrome.HeadlessChromeUtil;
import com.me.ems.onpremise.security.breachnotification.core.SecuritySummaryReportInterface;
import com.me.ems.report.PersistenceUtil;
import com.me.ems.report.ReportException;
import com.me.ems.report.ReportGenerator;
import com.me.ems.report.ReportUtils;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.itext.PDFiTextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class SecuritySummaryReportImpl implements SecuritySummaryReportInterface {

    /**
     * A new HeadlessChromeUtil is built on each call, and the class name, method name and
     * Properties go to it as given; whatever it returns or throws comes back as is.
     */
    @Override
    public Object invokeMethod(String className, String methodName, Properties ce) throws Exception {
        return new HeadlessChromeUtil().invokeMethod(className, methodName, ce);
    }

    /**
     * Returns the string from the shared ChromeExportUtil instance without change, using that
     * helper's default canvas size.
     */
    @Override
    public String exportChartAsImage(String chartName, String moduleName, HashMap chartData) throws Exception {
        return ChromeExportUtil.getInstance().exportChartAsImage(chartName, moduleName, chartData);
    }

    /**
     * Same as the three-argument form, except that the canvas width and height go to the helper as
     * well.
     */
    @Override
    public String exportChartAsImage(String chartName, String moduleName, HashMap chartData, double canvasWidth, double canvasHeight) throws Exception {
        return ChromeExportUtil.getInstance().exportChartAsImage(chartName, moduleName, chartData, canvasWidth, canvasHeight);
    }

    /**
     * Only this method and the two report-lookup helpers around it declare no exception, so any
     * failure inside ExternalDLLUtil can show here only as its boolean result or as an unchecked
     * exception.
     */
    @Override
    public boolean checkAndInstallLatestChromePackage() {
        return ExternalDLLUtil.checkAndInstallLatestChromePackage();
    }

    @Override
    public Criteria getReportIDCriteria(Long reportID) throws ReportException {
        return PersistenceUtil.getReportIDCriteria(reportID);
    }

    @Override
    public DataObject getViewParamsDO(Criteria criteria) throws ReportException {
        return PersistenceUtil.getViewParamsDO(criteria);
    }

    @Override
    public String getReportName(DataObject reportTemplateDO) throws ReportException {
        return PersistenceUtil.getReportName(reportTemplateDO);
    }

    @Override
    public DataObject getReportToPdfDO(Criteria criteria) throws ReportException {
        return PersistenceUtil.getReportToPdfDO(criteria);
    }

    @Override
    public Criteria getReportToPdfIDCriteria(Long reportID) throws ReportException {
        return PersistenceUtil.getReportToPdfIDCriteria(reportID);
    }

    /**
     * The int this returns is the input for getPdfIDCriteria, and the result of that feeds
     * getPdfDO and then getPdfClassName.
     */
    @Override
    public int getPdfID(DataObject reportToPdfDO) throws ReportException {
        return PersistenceUtil.getPdfID(reportToPdfDO);
    }

    /**
     * The returned int goes to getPDFRendererIDCriteria, then getPDFRendererDO, then
     * getPdfRendererClassName.
     */
    @Override
    public int getPdfRendererID(DataObject reportToPdfDO) throws ReportException {
        return PersistenceUtil.getPdfRendererID(reportToPdfDO);
    }

    @Override
    public DataObject getPdfDO(Criteria criteria) throws ReportException {
        return PersistenceUtil.getPdfDO(criteria);
    }

    @Override
    public Criteria getPdfIDCriteria(int pdfID) throws ReportException {
        return PersistenceUtil.getPdfIDCriteria(pdfID);
    }

    @Override
    public DataObject getPDFRendererDO(final Criteria criteria) throws ReportException {
        return PersistenceUtil.getPDFRendererDO(criteria);
    }

    @Override
    public String getJSONFilePath(DataObject reportToPdfDO) throws ReportException {
        return PersistenceUtil.getJSONFilePath(reportToPdfDO);
    }

    @Override
    public String getPdfClassName(DataObject pdfDO) throws ReportException {
        return PersistenceUtil.getPdfClassName(pdfDO);
    }

    @Override
    public String getPdfRendererClassName(DataObject pdfRendererDO) throws ReportException {
        return PersistenceUtil.getPdfRendererClassName(pdfRendererDO);
    }

    @Override
    public Criteria getPDFRendererIDCriteria(int pdfRendererID) throws ReportException {
        return PersistenceUtil.getPDFRendererIDCriteria(pdfRendererID);
    }

    @Override
    public void writePdfToFile(HashMap pdfData, HashMap pdfMeta) throws PDFException {
        ReportGenerator.writePdfToFile(pdfData, pdfMeta);
    }

    @Override
    public HashMap getReportJSONFromFile(String filePath) throws ReportException {
        return PDFiTextUtils.getInstance().getReportJSONFromFile(filePath);
    }

    /**
     * The customer ID, the scheduled flag and the millisecond value go unchanged to the shared
     * PDFiTextUtils instance, which builds the path.
     */
    @Override
    public String getReportOutPath(Long customerID, boolean isScheduled, long millis) throws ReportException {
        return PDFiTextUtils.getInstance().getReportOutPath(customerID, isScheduled, millis);
    }

    /**
     * The array of generation IDs gives a Criteria whose DataObject supplies the lists from
     * getGeneratedReportPaths and getGeneratedReportNames.
     */
    @Override
    public Criteria getGeneratedReportIDCriteria(Long[] generationIDs) throws ReportException {
        return PersistenceUtil.getGeneratedReportIDCriteria(generationIDs);
    }

    @Override
    public DataObject getGeneratedReportsDO(Criteria criteria) throws ReportException {
        return PersistenceUtil.getGeneratedReportsDO(criteria);
    }

    @Override
    public ArrayList<String> getGeneratedReportPaths(DataObject generatedReportsDO) throws ReportException {
        return PersistenceUtil.getGeneratedReportPaths(generatedReportsDO);
    }

    @Override
    public ArrayList<String> getGeneratedReportNames(DataObject generatedReportsDO) throws ReportException {
        return PersistenceUtil.getGeneratedReportNames(generatedReportsDO);
    }

    /**
     * The two flags pass straight through, and the helper decides whether it closes each stream
     * after copying.
     */
    @Override
    public void writeToStream(final InputStream inStream, final OutputStream outStream, final boolean closeInStream, final boolean closeOutStream) throws ReportException {
        ReportUtils.writeToStream(inStream, outStream, closeInStream, closeOutStream);
    }

    @Override
    public Long updateGeneratedReport(HashMap reportDetails) throws ReportException {
        return PersistenceUtil.updateGeneratedReport(reportDetails);
    }

    /**
     * Returns the update-check result from a new PatchDBSyncApiImpl built for this call.
     */
    @Override
    public boolean downloadChromePackage() throws ReportException {
        return new PatchDBSyncApiImpl().checkForNewChromePackageUpdate();
    }
    
    @Override
    public boolean downloadHeadlessChrome() throws ReportException {
        return new PatchDBSyncApiImpl().downloadHeadlessChrome();
    }
}
