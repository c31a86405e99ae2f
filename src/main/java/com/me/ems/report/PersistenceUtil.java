package com.me.ems.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The report engine's tables: the reports (ViewParams: VIEW_ID, VIEW_NAME), the PDF each report is
 * written as (ReportToPDF: REPORT_ID, PDF_ID, PDF_RENDERER_ID, JSON_FILE_PATH of the template
 * definition under the server home), the PDF and renderer classes (PDFDetails, PDFRenderer) and the
 * generated files (GeneratedReports).
 */
public class PersistenceUtil {

    private static DataObject get(String tableName, Criteria criteria) throws ReportException {
        try {
            return DataAccess.get(tableName, criteria);
        } catch (Exception e) {
            throw new ReportException("Exception in reading " + tableName, e);
        }
    }

    private static Object getFirstValue(DataObject dataObject, String tableName, String columnName) throws ReportException {
        try {
            if (dataObject == null || dataObject.isEmpty()) {
                throw new ReportException("No row in " + tableName);
            }
            return dataObject.getFirstValue(tableName, columnName);
        } catch (ReportException e) {
            throw e;
        } catch (Exception e) {
            throw new ReportException("Exception in reading " + tableName + "." + columnName, e);
        }
    }

    private static ArrayList<Object> getValues(DataObject dataObject, String tableName, String columnName) throws ReportException {
        ArrayList<Object> values = new ArrayList<>();
        try {
            Iterator rows = dataObject.getRows(tableName);
            while (rows.hasNext()) {
                values.add(((Row) rows.next()).get(columnName));
            }
        } catch (Exception e) {
            throw new ReportException("Exception in reading " + tableName + "." + columnName, e);
        }
        return values;
    }

    public static Criteria getReportIDCriteria(long reportID) {
        return new Criteria(Column.getColumn("ViewParams", "VIEW_ID"), reportID, QueryConstants.EQUAL);
    }

    public static DataObject getViewParamsDO(Criteria criteria) throws ReportException {
        return get("ViewParams", criteria);
    }

    public static String getReportName(DataObject viewParamsDO) throws ReportException {
        return (String) getFirstValue(viewParamsDO, "ViewParams", "VIEW_NAME");
    }

    /** The id of the report (view) of the name; ReportException when there is none. */
    public static Integer getViewId(String viewName) throws ReportException {
        DataObject viewParamsDO = get("ViewParams", new Criteria(Column.getColumn("ViewParams", "VIEW_NAME"), viewName, QueryConstants.EQUAL));
        return ((Number) getFirstValue(viewParamsDO, "ViewParams", "VIEW_ID")).intValue();
    }

    public static Criteria getReportToPdfIDCriteria(long reportID) {
        return new Criteria(Column.getColumn("ReportToPDF", "REPORT_ID"), reportID, QueryConstants.EQUAL);
    }

    public static DataObject getReportToPdfDO(Criteria criteria) throws ReportException {
        return get("ReportToPDF", criteria);
    }

    public static int getPdfID(DataObject reportToPdfDO) throws ReportException {
        return ((Number) getFirstValue(reportToPdfDO, "ReportToPDF", "PDF_ID")).intValue();
    }

    public static int getPdfRendererID(DataObject reportToPdfDO) throws ReportException {
        return ((Number) getFirstValue(reportToPdfDO, "ReportToPDF", "PDF_RENDERER_ID")).intValue();
    }

    public static String getJSONFilePath(DataObject reportToPdfDO) throws ReportException {
        return (String) getFirstValue(reportToPdfDO, "ReportToPDF", "JSON_FILE_PATH");
    }

    public static Criteria getPdfIDCriteria(int pdfID) {
        return new Criteria(Column.getColumn("PDFDetails", "PDF_ID"), pdfID, QueryConstants.EQUAL);
    }

    public static DataObject getPdfDO(Criteria criteria) throws ReportException {
        return get("PDFDetails", criteria);
    }

    public static String getPdfClassName(DataObject pdfDO) throws ReportException {
        return (String) getFirstValue(pdfDO, "PDFDetails", "PDF_CLASS");
    }

    public static Criteria getPDFRendererIDCriteria(int pdfRendererID) {
        return new Criteria(Column.getColumn("PDFRenderer", "PDF_RENDERER_ID"), pdfRendererID, QueryConstants.EQUAL);
    }

    public static DataObject getPDFRendererDO(Criteria criteria) throws ReportException {
        return get("PDFRenderer", criteria);
    }

    public static String getPdfRendererClassName(DataObject pdfRendererDO) throws ReportException {
        return (String) getFirstValue(pdfRendererDO, "PDFRenderer", "RENDERER_CLASS");
    }

    public static Criteria getGeneratedReportIDCriteria(Long[] generationIDs) {
        return new Criteria(Column.getColumn("GeneratedReports", "GENERATION_ID"), generationIDs, QueryConstants.IN);
    }

    public static Criteria getGeneratedReportEndTimeCriteria(long endTime) {
        return new Criteria(Column.getColumn("GeneratedReports", "END_TIME"), endTime, QueryConstants.LESS_THAN);
    }

    public static DataObject getGeneratedReportsDO(Criteria criteria) throws ReportException {
        return get("GeneratedReports", criteria);
    }

    /** The full path of each generated file, in row order. */
    public static ArrayList<String> getGeneratedReportPaths(DataObject generatedReportsDO) throws ReportException {
        ArrayList<String> paths = new ArrayList<>();
        try {
            Iterator rows = generatedReportsDO.getRows("GeneratedReports");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                paths.add(row.get("FILE_PATH") + File.separator + row.get("FILE_NAME"));
            }
        } catch (Exception e) {
            throw new ReportException("Exception in reading the generated reports' paths", e);
        }
        return paths;
    }

    public static ArrayList<String> getGeneratedReportNames(DataObject generatedReportsDO) throws ReportException {
        ArrayList<String> names = new ArrayList<>();
        for (Object name : getValues(generatedReportsDO, "GeneratedReports", "FILE_NAME")) {
            names.add((String) name);
        }
        return names;
    }

    public static ArrayList getGeneratedFileNames(DataObject generatedReportsDO) throws ReportException {
        return getGeneratedReportNames(generatedReportsDO);
    }

    /**
     * Records a generated PDF from the generation's meta data ("reportID", "customerID", "userID",
     * "taskID", "generatedPDF", "reportOutPath", "startTime", "endTime") and returns its
     * generation id.
     */
    public static Long updateGeneratedReport(HashMap reportDetails) throws ReportException {
        try {
            Row row = new Row("GeneratedReports");
            row.set("REPORT_ID", reportDetails.get("reportID"));
            row.set("CUSTOMER_ID", reportDetails.get("customerID"));
            row.set("USER_ID", reportDetails.get("userID"));
            row.set("TASK_ID", reportDetails.get("taskID"));
            row.set("FILE_NAME", reportDetails.get("generatedPDF"));
            row.set("FILE_PATH", reportDetails.get("reportOutPath"));
            row.set("START_TIME", reportDetails.get("startTime"));
            row.set("END_TIME", reportDetails.get("endTime"));
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            dataObject = DataAccess.add(dataObject);
            return (Long) dataObject.getFirstValue("GeneratedReports", "GENERATION_ID");
        } catch (Exception e) {
            throw new ReportException("Exception in recording the generated report", e);
        }
    }

    public static void deleteGeneratedReports(DataObject generatedReportsDO) throws ReportException {
        ArrayList<Object> generationIDs = getValues(generatedReportsDO, "GeneratedReports", "GENERATION_ID");
        if (generationIDs.isEmpty()) {
            return;
        }
        try {
            DataAccess.delete("GeneratedReports", new Criteria(Column.getColumn("GeneratedReports", "GENERATION_ID"), generationIDs.toArray(), QueryConstants.IN));
        } catch (Exception e) {
            throw new ReportException("Exception in deleting the generated reports", e);
        }
    }
}
