/*
 * Builds a PDF table of device locations for one customer and writes it to the given stream. It
 * reads an optional numeric platform parameter, asks LocationReport for its query over four fixed
 * columns, adds a customer condition, then writes a title, a localized header row and one row per
 * result. Any failure is logged and rethrown as IllegalStateException, and the document is closed
 * in the finally block if it was opened.
 */
package com.adventnet.sym.webclient.mdm.reports.schedulereport;

import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.mdm.server.location.LocationReport;

import java.io.OutputStream;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The PDF of the device location report: one row a managed device of the customer (LocationReport) with its name,
 * its user, its last known location (latitude, longitude) and when it was located; the request's
 * platform parameter (a platform type) narrows the devices.
 */
public class LocationReportPdfUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMLocationLogger");

    /**
     * The order of these names sets the table's column count, the header message keys
     * ("mdm.inv.geoLocation.report." plus the name) and the builder's columns; the row cells below
     * are built in the same order, so a change here must be matched there.
     */
    private static final List<String> COLUMNS = Arrays.asList("name", "user_name", "latLong", "last_located_time");

    public void generateDeviceLocationPDFReport(String viewName, HttpReqWrapper reqWrapper, OutputStream os, Long customerId) {
        Document document = new Document(PageSize.A4);
        try {
            Integer platform = null;
            String platformParam = reqWrapper == null ? null : reqWrapper.getParameter("platform");
            // Values with any non-digit character, such as "-1", leave platform null so no
            // platform narrowing is asked for; a digit string beyond int range makes
            // Integer.valueOf throw, which ends in the catch.
            if (platformParam != null && platformParam.matches("\\d+")) {
                platform = Integer.valueOf(platformParam);
            }
            LocationReport report = new LocationReport.LocationReportBuilder().parseAndBuildObject(COLUMNS, platform);
            SelectQuery query = report.getLocationReportQuery();
            Criteria customer = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            // ANDing with the existing criteria keeps whatever conditions the builder set instead
            // of replacing them.
            query.setCriteria(query.getCriteria() == null ? customer : query.getCriteria().and(customer));

            // The writer has to be bound before open() so that everything added afterwards is
            // written to the stream.
            PdfWriter.getInstance(document, os);
            document.open();
            document.add(new Paragraph(I18N.getMsg("mdm.inv.geoLocation.report.title"), PDFUtil.black_text_heading));
            PdfPTable table = new PdfPTable(COLUMNS.size());
            table.setWidthPercentage(100f);
            table.setSpacingBefore(10f);
            for (String column : COLUMNS) {
                PdfPCell header = new PdfPCell(new Phrase(I18N.getMsg("mdm.inv.geoLocation.report." + column), PDFUtil.white_text_small));
                header.setBackgroundColor(PDFUtil.rowheadercolor);
                table.addCell(header);
            }
            // Marks the first row as a header that repeats on every page the table spans.
            table.setHeaderRows(1);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            int rows = 0;
            // The data set and then the connection are closed when the loop ends or throws.
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection)) {
                while (dataSet.next()) {
                    Object latitude = dataSet.getValue("latitude");
                    Object longitude = dataSet.getValue("longitude");
                    Object locatedTime = dataSet.getValue("last_located_time");
                    String[] cells = {
                            valueOf(dataSet.getValue("name")),
                            valueOf(dataSet.getValue("user_name")),
                            latitude == null || longitude == null ? "--" : latitude + ", " + longitude,
                            locatedTime == null ? "--" : dateFormat.format(new Date(((Number) locatedTime).longValue()))};
                    for (String cell : cells) {
                        table.addCell(new Phrase(cell, PDFUtil.black_text_small));
                    }
                    rows++;
                }
            }
            document.add(table);
            LOGGER.log(Level.INFO, "Location report {0} of customer {1}: {2} devices", new Object[]{viewName, customerId, rows});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot write the location report of customer " + customerId, ex);
            throw new IllegalStateException("Cannot write the location report of customer " + customerId, ex);
        } finally {
            // The document is open only if open() was reached; closing it completes the PDF in the
            // stream.
            if (document.isOpen()) {
                document.close();
            }
        }
    }

    /**
     * Shows "--" for a missing value, the same placeholder the location and time cells use.
     */
    private static String valueOf(Object value) {
        return value == null ? "--" : value.toString();
    }
}
