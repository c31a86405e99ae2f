/*
 * Runs and stores reports that a user writes as one SELECT statement. Entry points on a saved
 * report first call getReportRow, which gives 404 for a report the user cannot reach. Then
 * validateQuery checks the statement (and checkName checks the name on update), runQuery runs it,
 * and saveReport stores it last, so a statement that fails to run is never saved. runQuery counts
 * and pages rows on its own physical connection in a transaction it always rolls back. The PDF and
 * CSV exports reuse its maps with one page of up to EXPORT_LIMIT rows. Store failures become 500
 * through internalError; SQL errors become 400.
 */
package com.me.dc.reports.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.webclient.reports.query.QueryReportUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.api.v1.model.Node;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.reports.SYMReportUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

/**
 * Query reports: reports the user writes as one SELECT statement, run read-only against the
 * product's database a page at a time, and saved by name (CRSaveViewDetails with the query in
 * QR_QUERY, its customer in CRToCustomerRel). A saved report is the user's own; an administrator
 * reaches every report of the customer. A query report item: reportName, query, description.
 */
public class QueryReportsService {

    private static Logger logger = Logger.getLogger("QueryExecutorLogger");

    /**
     * Upper bound on the trimmed report name length, enforced by checkName: 100 characters pass,
     * 101 give 400.
     */
    private static final int MAX_NAME_LENGTH = 100;

    /**
     * Page size used by the PDF and CSV exports, which always read from row 1; rows past this
     * count are left out of the file.
     */
    private static final int EXPORT_LIMIT = 100000;

    /** Query reports are offered to the user: otherwise 401. */
    public boolean showQueryReport(DCUser dcUser) throws DCAPIException {
        // The check depends only on QueryReportUtil.isQueryReportEnabled; dcUser is not consulted.
        if (!QueryReportUtil.isQueryReportEnabled()) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.REPORT_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        }
        return true;
    }

    /** The saved query reports the user reaches, as the properties ("reports": id, name, description) of one node. */
    public Node getAvailableQueryReports(DCUser dcUser, Long customerID) throws DCAPIException {
        // Any failure while listing is logged and turns into a null result rather than an
        // exception, so callers must handle null.
        try {
            List reports = new ArrayList();
            // With null criteria getReportsDO applies only the user and customer rules, so an
            // administrator sees every report of the customer and other users see only their own.
            Iterator rows = getReportsDO(dcUser, customerID, null).getRows("CRSaveViewDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // LinkedHashMap keeps reportID, reportName and description in this order in the
                // response.
                Map report = new LinkedHashMap();
                report.put("reportID", row.get("CRSAVEVIEW_ID"));
                report.put("reportName", row.get("DISPLAY_CRVIEWNAME"));
                report.put("description", row.get("CRVIEW_DESCRIPTION"));
                reports.add(report);
            }
            Node node = new Node();
            node.setId("queryReports");
            node.setLabel(I18N.getMsg("dc.common.Query_Reports"));
            Map properties = new HashMap();
            properties.put("reports", reports);
            node.setProperties(properties);
            return node;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot list the query reports", ex);
            return null;
        }
    }

    /** The report needs a name of at most 100 characters that no other report of the user and customer has. */
    public void reportNameCheck(Map queryReport, DCUser dcUser, Long customerID) throws DCAPIException {
        // A null ownID excludes no report, so any reachable report with the same name counts as a
        // conflict.
        checkName(queryReport, dcUser, customerID, null);
    }

    /** Runs the report's query from startIndex (1 is the first row), limit rows; saves it first when save. */
    public Map executeQueryReport(Map queryReport, Integer startIndex, Integer limit, DCUser dcUser, Long customerID, boolean save) throws DCAPIException {
        // The statement is checked and run before anything is saved, so a query the database
        // rejects ends with 400 and no stored report.
        String query = validateQuery(queryReport);
        Map result = runQuery(query, startIndex, limit);
        if (save) {
            // saveReport gets a null id, so it inserts a new report and its customer link; the new
            // id and the submitted name are added to the page result.
            result.put("reportID", saveReport(null, queryReport, query, dcUser, customerID));
            result.put("reportName", queryReport.get("reportName"));
        }
        return result;
    }

    /** Runs the saved report. */
    public Map getQueryReportResultWithID(Long crSaveViewID, Integer startIndex, Integer limit, DCUser dcUser, Long customerID) throws DCAPIException {
        // getReportRow gives 404 for an id the user cannot reach, so only reachable reports run;
        // the stored QR_QUERY is run as it stands.
        Row row = getReportRow(crSaveViewID, dcUser, customerID);
        return runQuery((String) row.get("QR_QUERY"), startIndex, limit);
    }

    /** The saved report (reportID, reportName, query, description); without its id when it is to be saved as a new one. */
    public Map getQueryReportWithID(Long crSaveViewID, DCUser dcUser, Long customerID, boolean saveAsNew) throws DCAPIException {
        Row row = getReportRow(crSaveViewID, dcUser, customerID);
        Map report = new LinkedHashMap();
        // Leaving out reportID lets the client submit the content as a new report instead of
        // overwriting this one.
        if (!saveAsNew) {
            report.put("reportID", row.get("CRSAVEVIEW_ID"));
        }
        report.put("reportName", row.get("DISPLAY_CRVIEWNAME"));
        report.put("query", row.get("QR_QUERY"));
        report.put("description", row.get("CRVIEW_DESCRIPTION"));
        return report;
    }

    /** Stores the changed report and runs it. */
    public Map updateQueryReport(Long crSaveViewID, Map queryReport, DCUser dcUser, Long customerID, Integer startIndex, Integer limit) throws DCAPIException {
        // Called only for its 404 check; saveReport reads the row again.
        getReportRow(crSaveViewID, dcUser, customerID);
        // Passing the report's own id excludes it from the duplicate search, so keeping the
        // current name is allowed while taking another report's name gives 409.
        checkName(queryReport, dcUser, customerID, crSaveViewID);
        String query = validateQuery(queryReport);
        // Runs before the save, so a failing statement leaves the stored report unchanged.
        Map result = runQuery(query, startIndex, limit);
        result.put("reportID", saveReport(crSaveViewID, queryReport, query, dcUser, customerID));
        result.put("reportName", queryReport.get("reportName"));
        return result;
    }

    /** Runs the query given for the saved report, without storing it. */
    public Map executeQueryReportWithID(Long crSaveViewID, Map queryReport, DCUser dcUser, Long customerID, Integer startIndex, Integer limit) throws DCAPIException {
        getReportRow(crSaveViewID, dcUser, customerID);
        // The given statement is checked and run while the stored report stays as it is.
        return runQuery(validateQuery(queryReport), startIndex, limit);
    }

    public void deleteQueryReport(Long crSaveViewID, DCUser dcUser, Long customerID) throws DCAPIException {
        // The 404 check stops users from deleting reports they cannot reach.
        getReportRow(crSaveViewID, dcUser, customerID);
        try {
            // The customer link is removed before the view row it refers to.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("CRToCustomerRel", "CR_VIEW_ID"), crSaveViewID, QueryConstants.EQUAL));
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), crSaveViewID, QueryConstants.EQUAL));
        } catch (Exception ex) {
            throw internalError("Cannot delete the query report " + crSaveViewID, ex);
        }
    }

    /** Writes the report's rows (up to 100000) as a PDF table to the response. */
    public void writePDFQueryResult(Map queryReport, DCUser dcUser, Long customerID, HttpServletResponse response) throws Exception {
        // A bad statement throws here, before the content type or any header is written.
        Map result = runQuery(validateQuery(queryReport), 1, EXPORT_LIMIT);
        List<String> columns = (List<String>) result.get("columns");
        String fileName = fileName(queryReport);
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + ".pdf\"");
        Document document = new Document();
        OutputStream out = response.getOutputStream();
        // The writer must be bound to the response stream before open so the document content goes
        // to the response.
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(String.valueOf(queryReport.get("reportName"))));
        // A result with no columns yields a PDF holding only the title paragraph.
        if (!columns.isEmpty()) {
            // The table has one column per result column and fills cells left to right, so the
            // header cells come first and each row then adds exactly columns.size() cells.
            PdfPTable table = new PdfPTable(columns.size());
            table.setWidthPercentage(100);
            for (String column : columns) {
                table.addCell(column);
            }
            for (Object rowObject : (List) result.get("rows")) {
                Map row = (Map) rowObject;
                for (String column : columns) {
                    // Missing values print as "--". Rows are keyed by column label, so two result
                    // columns with the same label both show the later column's value.
                    table.addCell(row.get(column) == null ? "--" : String.valueOf(row.get(column)));
                }
            }
            document.add(table);
        }
        // Closing the document writes its remaining content to the response stream before the
        // flush.
        document.close();
        out.flush();
    }

    /** Writes the report's rows (up to 100000) as CSV to the response. */
    public void writeCSVQueryResult(Map queryReport, DCUser dcUser, Long customerID, HttpServletResponse response) throws Exception {
        // The whole CSV is built in memory first, so a query error throws before the content type
        // or any header is set.
        ByteArrayOutputStream csv = getCSVQueryResult(queryReport, dcUser, customerID);
        response.setContentType("text/csv");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName(queryReport) + ".csv\"");
        OutputStream out = response.getOutputStream();
        csv.writeTo(out);
        out.flush();
    }

    /** The report's rows (up to 100000) as CSV: a header line of the columns, then a line a row. */
    public ByteArrayOutputStream getCSVQueryResult(Map queryReport, DCUser dcUser, Long customerID) throws DCAPIException {
        Map result = runQuery(validateQuery(queryReport), 1, EXPORT_LIMIT);
        List<String> columns = (List<String>) result.get("columns");
        StringBuilder csv = new StringBuilder();
        csv.append(csvLine(columns));
        for (Object rowObject : (List) result.get("rows")) {
            Map row = (Map) rowObject;
            List<Object> values = new ArrayList<>();
            for (String column : columns) {
                values.add(row.get(column));
            }
            csv.append(csvLine(values));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The text is encoded as UTF-8, and no byte order mark is added.
        out.writeBytes(csv.toString().getBytes(StandardCharsets.UTF_8));
        return out;
    }

    /**
     * Joins values with commas and ends the line with CRLF. A null becomes an empty field. A value
     * holding a comma, quote, CR or LF is wrapped in quotes with inner quotes doubled, so He said
     * "hi", ok becomes "He said ""hi"", ok".
     */
    private static String csvLine(List values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                line.append(',');
            }
            String value = values.get(i) == null ? "" : String.valueOf(values.get(i));
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            line.append(value);
        }
        return line.append("\r\n").toString();
    }

    private static String fileName(Map queryReport) {
        Object name = queryReport.get("reportName");
        // Every character other than letters, digits, underscore, hyphen and space becomes an
        // underscore, so Q1/Q2: sales gives Q1_Q2_ sales; a missing name gives QueryReport.
        return name == null ? "QueryReport" : String.valueOf(name).replaceAll("[^A-Za-z0-9_\\- ]", "_");
    }

    /**
     * The query of the report: one SELECT (or WITH ... SELECT) statement, a trailing ";" allowed.
     * Anything else is an invalid query (400).
     */
    static String validateQuery(Map queryReport) throws DCAPIException {
        Object queryObject = queryReport == null ? null : queryReport.get("query");
        String query = queryObject == null ? "" : String.valueOf(queryObject).trim();
        // Trailing semicolons are stripped one at a time, trimming between them: "select 1 ;;"
        // becomes "select 1 ;" and then "select 1".
        while (query.endsWith(";")) {
            query = query.substring(0, query.length() - 1).trim();
        }
        // Locale.ROOT keeps the lower-casing independent of the server's default locale.
        String lower = query.toLowerCase(Locale.ROOT);
        // Any semicolon left after stripping, even one inside a string literal, is rejected, which
        // limits the input to one statement. Only the start of the text is tested, without regard
        // to case.
        if (query.isEmpty() || query.contains(";") || !(lower.startsWith("select") || lower.startsWith("with"))) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_QUERY, "dc.reports.query_report.invalid_query", new String[0]);
        }
        return query;
    }

    /**
     * Runs the query in a read-only transaction of its own connection: the rows from startIndex (1 the first), at most
     * limit of them, as maps by column label; "columns", "rows", "startIndex", "limit" and "total".
     */
    private Map runQuery(String query, Integer startIndex, Integer limit) throws DCAPIException {
        // Null or non-positive arguments fall back to row 1 and to pages of 100 rows.
        int start = startIndex == null || startIndex < 1 ? 1 : startIndex;
        int pageSize = limit == null || limit < 1 ? 100 : limit;
        Map result = new LinkedHashMap();
        // The physical connection is closed by try-with-resources after the rollback below.
        try (Connection conn = RelationalAPI.getInstance().openPhysicalConnection()) {
            // Without auto-commit both statements share one transaction, which the finally block
            // rolls back whatever the statements did; the read-only flag is set as well.
            conn.setAutoCommit(false);
            conn.setReadOnly(true);
            try {
                // The count wraps the statement as a derived table, so total is the row count of
                // the whole query, not of the page. COUNT(*) returns exactly one row, so next() is
                // called without a check.
                try (PreparedStatement count = conn.prepareStatement("SELECT COUNT(*) FROM (" + query + ") qr_count");
                     ResultSet countSet = count.executeQuery()) {
                    countSet.next();
                    result.put("total", countSet.getLong(1));
                }
                List<String> columns = new ArrayList<>();
                List rows = new ArrayList();
                try (PreparedStatement page = conn.prepareStatement("SELECT * FROM (" + query + ") qr_page LIMIT ? OFFSET ?")) {
                    page.setInt(1, pageSize);
                    // OFFSET is start minus 1, so startIndex 21 with limit 10 returns rows 21 to
                    // 30.
                    page.setInt(2, start - 1);
                    try (ResultSet resultSet = page.executeQuery()) {
                        ResultSetMetaData meta = resultSet.getMetaData();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            // Column labels are used, so an alias such as count(*) AS n appears as
                            // n.
                            columns.add(meta.getColumnLabel(i));
                        }
                        while (resultSet.next()) {
                            Map row = new LinkedHashMap();
                            for (int i = 1; i <= columns.size(); i++) {
                                row.put(columns.get(i - 1), resultSet.getObject(i));
                            }
                            rows.add(row);
                        }
                    }
                }
                result.put("columns", columns);
                result.put("rows", rows);
                result.put("startIndex", start);
                result.put("limit", pageSize);
            } finally {
                // Runs on success and failure alike, before the connection is closed.
                conn.rollback();
            }
        } catch (java.sql.SQLException ex) {
            logger.log(Level.INFO, "Query report failed: {0}", ex.getMessage());
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_QUERY, ex.getMessage(), new String[0]);
        }
        return result;
    }

    private void checkName(Map queryReport, DCUser dcUser, Long customerID, Long ownID) throws DCAPIException {
        Object nameObject = queryReport == null ? null : queryReport.get("reportName");
        String name = nameObject == null ? "" : String.valueOf(nameObject).trim();
        // The name is trimmed first, so "   " fails as empty and the length limit applies to the
        // trimmed text.
        if (name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "dc.reports.query_report.invalid_name", new String[0]);
        }
        // The duplicate search goes through getReportsDO, so it covers only reports the user
        // reaches: all of the customer's reports for an administrator, the user's own otherwise.
        Criteria nameCriteria = new Criteria(Column.getColumn("CRSaveViewDetails", "DISPLAY_CRVIEWNAME"), name, QueryConstants.EQUAL, false);
        if (ownID != null) {
            // On update the report's own row is excluded, so it does not conflict with itself.
            nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), ownID, QueryConstants.NOT_EQUAL));
        }
        try {
            if (!getReportsDO(dcUser, customerID, nameCriteria).isEmpty()) {
                throw new DCAPIException(Response.Status.CONFLICT, DCAPIErrorCodes.INVALID_DATA, "dc.reports.query_report.name_exists", new String[]{name});
            }
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw internalError("Cannot check the name of the query report " + name, ex);
        }
    }

    /** The query reports of the customer that the user reaches (own ones; all for an administrator), under the criteria. */
    private DataObject getReportsDO(DCUser dcUser, Long customerID, Criteria criteria) throws Exception {
        // The base query comes from SYMReportUtil, built from the user id, the customer and the
        // administrator flag; extra criteria are ANDed onto its own criteria and never replace
        // them.
        SelectQuery query = SYMReportUtil.getCRSaveDetailsQuery(dcUser.getUserID(), customerID, dcUser.isAdminUser(), true);
        if (criteria != null) {
            query.setCriteria(query.getCriteria().and(criteria));
        }
        return SyMUtil.getPersistence().get(query);
    }

    /** The saved query report the user reaches; 404 when there is none. */
    private Row getReportRow(Long crSaveViewID, DCUser dcUser, Long customerID) throws DCAPIException {
        try {
            // The id is ANDed onto the access rules, so an existing report that the user cannot
            // reach also yields no row and thus 404.
            Row row = getReportsDO(dcUser, customerID, new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), crSaveViewID, QueryConstants.EQUAL)).getRow("CRSaveViewDetails");
            if (row == null) {
                throw new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.NOT_FOUND, "dc.reports.query_report.not_found", new String[0]);
            }
            return row;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw internalError("Cannot read the query report " + crSaveViewID, ex);
        }
    }

    /** Adds the report (crSaveViewID null) or stores its changes; gives its id. */
    private Long saveReport(Long crSaveViewID, Map queryReport, String query, DCUser dcUser, Long customerID) throws DCAPIException {
        String name = String.valueOf(queryReport.get("reportName")).trim();
        Object description = queryReport.get("description");
        try {
            // A null id means a new report: the view row is inserted first to get its generated
            // id, and the customer link is added in a second call.
            if (crSaveViewID == null) {
                Row row = new Row("CRSaveViewDetails");
                row.set("CRVIEWNAME", name);
                row.set("DISPLAY_CRVIEWNAME", name);
                row.set("CRVIEW_DESCRIPTION", description == null ? null : String.valueOf(description));
                row.set("USER_ID", dcUser.getUserID());
                row.set("QR_QUERY", query);
                DataObject reportDO = new WritableDataObject();
                reportDO.addRow(row);
                reportDO = SyMUtil.getPersistence().add(reportDO);
                Long id = (Long) reportDO.getFirstValue("CRSaveViewDetails", "CRSAVEVIEW_ID");
                Row customerRow = new Row("CRToCustomerRel");
                customerRow.set("CR_VIEW_ID", id);
                customerRow.set("CUSTOMER_ID", customerID);
                DataObject customerDO = new WritableDataObject();
                customerDO.addRow(customerRow);
                SyMUtil.getPersistence().add(customerDO);
                return id;
            }
            // The update reads the stored row and changes only the name, description and query.
            // USER_ID is not touched, so the report keeps its owner when an administrator edits
            // it.
            DataObject reportDO = SyMUtil.getPersistence().get("CRSaveViewDetails", new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), crSaveViewID, QueryConstants.EQUAL));
            Row row = reportDO.getRow("CRSaveViewDetails");
            row.set("CRVIEWNAME", name);
            row.set("DISPLAY_CRVIEWNAME", name);
            // A null description keeps the stored text, whereas a new report without one stores
            // null.
            row.set("CRVIEW_DESCRIPTION", description == null ? row.get("CRVIEW_DESCRIPTION") : String.valueOf(description));
            row.set("QR_QUERY", query);
            reportDO.updateRow(row);
            SyMUtil.getPersistence().update(reportDO);
            return crSaveViewID;
        } catch (Exception ex) {
            throw internalError("Cannot save the query report " + name, ex);
        }
    }

    /**
     * Logs at WARNING and returns the exception rather than throwing it, so callers write throw
     * internalError(...).
     */
    private static DCAPIException internalError(String message, Exception ex) {
        logger.log(Level.WARNING, message, ex);
        return new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rc.viewer.error_internalServerError", new String[0]);
    }
}
