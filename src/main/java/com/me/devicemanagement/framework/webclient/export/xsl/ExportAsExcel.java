package com.me.devicemanagement.framework.webclient.export.xsl;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Writes report views and tables as Excel (xlsx) workbooks, streaming rows so large views fit
 * in memory. Subclasses change the look through getStyleForHeaders and getStyleForRows.
 */
public class ExportAsExcel {

    private static final Logger LOGGER = Logger.getLogger(ExportAsExcel.class.getName());
    /** Rows kept in memory while streaming. */
    protected static final int WINDOW_SIZE = 100;
    /** Excel's limit on the characters of one cell. */
    protected static final int MAX_CELL_LENGTH = 32767;

    /** Header cells: bold on grey, thin borders. */
    protected XSSFCellStyle getStyleForHeaders(SXSSFWorkbook wb) {
        XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
        XSSFFont font = (XSSFFont) wb.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        setBorders(style);
        return style;
    }

    /** Data cells: thin borders, wrapped text. */
    protected XSSFCellStyle getStyleForRows(SXSSFWorkbook wb) {
        XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
        style.setWrapText(true);
        setBorders(style);
        return style;
    }

    private static void setBorders(XSSFCellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }

    /**
     * Writes the header row and the rows into the sheet from its first row; values are written as
     * numbers when they are numbers and as text otherwise (null as empty), text cut to Excel's cell
     * limit. Returns the index of the next free row.
     */
    public int writeTable(SXSSFWorkbook wb, SXSSFSheet sheet, List<String> headers, List<List<Object>> rows) {
        XSSFCellStyle headerStyle = getStyleForHeaders(wb);
        XSSFCellStyle rowStyle = getStyleForRows(wb);
        int rowIndex = 0;
        SXSSFRow headerRow = sheet.createRow(rowIndex++);
        for (int c = 0; c < headers.size(); c++) {
            SXSSFCell cell = headerRow.createCell(c);
            cell.setCellValue(headers.get(c));
            cell.setCellStyle(headerStyle);
        }
        for (List<Object> values : rows) {
            SXSSFRow row = sheet.createRow(rowIndex++);
            for (int c = 0; c < values.size(); c++) {
                setCell(row.createCell(c), values.get(c), rowStyle);
            }
        }
        return rowIndex;
    }

    protected static void setCell(SXSSFCell cell, Object value, XSSFCellStyle style) {
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            String text = value == null ? "" : String.valueOf(value);
            cell.setCellValue(text.length() > MAX_CELL_LENGTH ? text.substring(0, MAX_CELL_LENGTH) : text);
        }
        cell.setCellStyle(style);
    }

    /**
     * Writes the client view (as the request asks for it: paging, search, sort) into the stream as
     * one sheet named after the view: a header of the column titles (DISPLAYNAME of each column's
     * configuration, translated; else the column alias) and one row per view row. The stream is
     * not closed.
     */
    public void generateXLS(String viewName, HttpServletRequest request, OutputStream out) throws Exception {
        ViewContext viewContext = ViewContext.getViewContext(viewName, request);
        Object model = viewContext.getViewModel();
        if (!(model instanceof TableViewModel)) {
            throw new IllegalArgumentException("View " + viewName + " is not a table view");
        }
        TableViewModel table = (TableViewModel) model;
        SXSSFWorkbook wb = new SXSSFWorkbook(WINDOW_SIZE);
        try {
            SXSSFSheet sheet = wb.createSheet(safeSheetName(viewName));
            java.util.List<String> headers = new java.util.ArrayList<>();
            for (int c = 0; c < table.getColumnCount(); c++) {
                headers.add(columnTitle(table, c));
            }
            java.util.List<java.util.List<Object>> rows = new java.util.ArrayList<>();
            for (int r = 0; r < table.getRowCount(); r++) {
                java.util.List<Object> values = new java.util.ArrayList<>();
                for (int c = 0; c < table.getColumnCount(); c++) {
                    values.add(table.getValueAt(r, c));
                }
                rows.add(values);
            }
            writeTable(wb, sheet, headers, rows);
            wb.write(out);
            out.flush();
        } finally {
            wb.dispose();
            wb.close();
        }
    }

    private static String columnTitle(TableViewModel table, int column) {
        try {
            Row config = table.getColumnConfigRow(column);
            Object title = config == null ? null : config.get("DISPLAYNAME");
            if (title != null && !title.toString().isEmpty()) {
                return I18N.getMsg(title.toString());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "No title for column " + column, ex);
        }
        return table.getColumnAlias(column);
    }

    /** A sheet name Excel accepts: at most 31 characters, none of []:*?/\ . */
    protected static String safeSheetName(String name) {
        String safe = name == null || name.trim().isEmpty() ? "Sheet1" : name.replaceAll("[\\[\\]:*?/\\\\]", "_");
        return safe.length() > 31 ? safe.substring(0, 31) : safe;
    }
}
