/*
 * Deletes a saved query report, and shows or hides a per-customer message by counting that
 * customer's query reports. It also exports the result of a report's query text as PDF or CSV
 * bytes. Both exports take their rows from runQuery, which builds the product's query executor and
 * returns a TableModel. The PDF writes the column names as a header row (when there are columns)
 * and the CSV writes them as a first line; each value then follows as one cell or field.
 */
package com.me.mdm.server.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.devicemanagement.framework.webclient.admin.DBQueryExecutorAPI;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.reports.query.QueryReportHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.table.TableModel;

/**
 * The MDM query reports: deleting a saved one, the message shown when the customer has none left, and the
 * rows of a report's query as a PDF table or as CSV.
 */
public class MDMQueryReportHandler extends QueryReportHandler {

    /** Deletes the saved report and its tie to the customer. */
    public static void deleteQueryReport(Long queryId) throws Exception {
        // The customer tie is removed before the saved view it points to. Both deletes match the
        // same id, one on CR_VIEW_ID and one on CRSAVEVIEW_ID.
        MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("CRToCustomerRel", "CR_VIEW_ID"), queryId, QueryConstants.EQUAL));
        MDMUtil.getPersistence().delete(new Criteria(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"), queryId, QueryConstants.EQUAL));
    }

    /** Shows the message in the query report view while the current customer has no query report, hides it once there is one. */
    public static void setEmptyMessageInQueryReportView(String messageName) throws Exception {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        SelectQuery query = new SelectQueryImpl(Table.getTable("CRSaveViewDetails"));
        query.addJoin(new Join("CRSaveViewDetails", "CRToCustomerRel", new String[]{"CRSAVEVIEW_ID"}, new String[]{"CR_VIEW_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CRSaveViewDetails", "CRSAVEVIEW_ID"));
        // Counts the same reports the report list returns: tied to the current customer and with a
        // non-null QR_QUERY. A saved view with no query therefore never keeps the message hidden.
        query.setCriteria(new Criteria(Column.getColumn("CRToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CRSaveViewDetails", "QR_QUERY"), null, QueryConstants.NOT_EQUAL)));
        // Zero reports unhides the message for this customer only; any count above zero hides it.
        if (DBUtil.getRecordCount(query) == 0) {
            MessageProvider.getInstance().unhideMessage(messageName, customerId);
        } else {
            MessageProvider.getInstance().hideMessage(messageName, customerId);
        }
    }

    /** The report's rows as a PDF: its name, then a table of its columns. */
    public byte[] getPDFQuery(String query, String queryReportName) throws Exception {
        TableModel model = runQuery(query);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        // The writer must be bound to the document before open, and its bytes go to out. They are
        // complete only after close, which is why toByteArray comes last.
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(queryReportName == null ? "" : queryReportName));
        // A PdfPTable needs at least one column, so a query with no columns yields a PDF holding
        // only the name paragraph.
        if (model.getColumnCount() > 0) {
            PdfPTable table = new PdfPTable(model.getColumnCount());
            table.setWidthPercentage(100);
            // The column names go in first. A PdfPTable starts a new row after each column count
            // of cells, so with 3 columns cells 1 to 3 form the header and cells 4 to 6 form the
            // first data row.
            for (int c = 0; c < model.getColumnCount(); c++) {
                table.addCell(model.getColumnName(c));
            }
            for (int r = 0; r < model.getRowCount(); r++) {
                for (int c = 0; c < model.getColumnCount(); c++) {
                    Object value = model.getValueAt(r, c);
                    // A null value prints as -- so the cell is not left empty.
                    table.addCell(value == null ? "--" : String.valueOf(value));
                }
            }
            document.add(table);
        }
        document.close();
        return out.toByteArray();
    }

    /** The report's rows as CSV: a line of its column names, then a line a row. */
    public byte[] getCSVQuery(String query) throws Exception {
        TableModel model = runQuery(query);
        StringBuilder csv = new StringBuilder();
        for (int c = 0; c < model.getColumnCount(); c++) {
            // The comma is written before every field but the first.
            csv.append(c > 0 ? "," : "").append(csvValue(model.getColumnName(c)));
        }
        // Lines end in CRLF; with no rows the output is just the header line.
        csv.append("\r\n");
        for (int r = 0; r < model.getRowCount(); r++) {
            for (int c = 0; c < model.getColumnCount(); c++) {
                csv.append(c > 0 ? "," : "").append(csvValue(model.getValueAt(r, c)));
            }
            csv.append("\r\n");
        }
        // Encoded as UTF-8, with no byte order mark.
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static TableModel runQuery(String query) throws Exception {
        // The executor class is named by a product configuration key, then loaded and built
        // through its no-argument constructor on each call. The query text passes through the
        // inherited modifyQuery before it runs.
        DBQueryExecutorAPI executor = (DBQueryExecutorAPI) Class.forName(ProductClassLoader.getSingleImplProductClass("DM_DB_QUERY_EXECUTOR_IMPL_CLASS")).getDeclaredConstructor().newInstance();
        return executor.getTableModel(modifyQuery(query), null, false);
    }

    private static String csvValue(Object value) {
        String text = value == null ? "" : String.valueOf(value);
        // A field holding a comma, double quote, CR or LF is wrapped in quotes, with each inner
        // quote doubled: say "hi", x becomes "say ""hi"", x". A null value becomes an empty field.
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            text = "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }
}
