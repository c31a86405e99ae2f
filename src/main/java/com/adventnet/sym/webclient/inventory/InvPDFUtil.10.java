package com.adventnet.sym.webclient.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.inventory.core.pdf.FontProperties;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvPDFUtil {

    static Logger out = Logger.getLogger(className);
    private final FontProperties fontProperties = new FontProperties();

    /**
     * Writes the history section for one computer: a heading, an "audit history" title, one block
     * per audit entry, and a single "no changes" row when no entry exists. Every exception is
     * logged and swallowed, so the document may already hold the heading and some blocks when a
     * failure stops the section.
     */
    public void setHistoryData(Document document, Long resourceID) {
        try {
            addHeading(document, I18N.getMsg("dc.wc.inv.common.history"));

            //--To set the audit history title--
            PdfPTable pTable;
            PdfPCell cell;
            pTable = new PdfPTable(1);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("desktopcentral.inventory.prohibitedSW.AUDIT_HISTORY"), fontProperties.dark_blue_text_small));
            cell.setColspan(1);
            cell.setBorder(0);
            pTable.addCell(cell);
            pTable.setWidthPercentage(100f);
            pTable.setSpacingAfter(5f);
            pTable.setSpacingBefore(5f);
            document.add(pTable);

            SelectQuery sq = new SelectQueryImpl(Table.getTable("InvAuditEntry"));
            // The inner join keeps only audit entries that have a history row. Together with the
            // COMPUTER_ID criteria, this limits the result to audits recorded for this computer.
            Join historyJoin = new Join("InvAuditEntry", "InvAuditHistory", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.INNER_JOIN);
            sq.addJoin(historyJoin);
            // false sorts descending, so the newest audit end time is requested first.
            SortColumn sc = new SortColumn(Column.getColumn("InvAuditEntry", "AUDIT_END_TIME"), false);
            sq.addSortColumn(sc);
            //getting all columns of the joined tables
            sq.addSelectColumn(Column.getColumn(null, "*"));

            Criteria criteria = new Criteria(Column.getColumn("InvAuditHistory", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
            if (criteria != null) {
                sq.setCriteria(criteria);
            }

            DataObject dataObject = SyMUtil.getPersistence().get(sq);
            out.log(Level.INFO, "Dataobject for Audit History: " + dataObject);

            Iterator iter;
            Hashtable hwHistory;
            Hashtable swHistory;
            String auditTime;
            boolean historyAvailable;
            int count = 0;

            // Only the InvAuditEntry rows are walked. The joined history rows serve as the filter
            // and are not read here.
            iter = dataObject.getRows("InvAuditEntry");
            while (iter.hasNext()) {
                // These values are reset for each entry so a previous entry's time or history
                // cannot carry over into this block. "--" is shown when the end time is null.
                auditTime = "--";
                hwHistory = null;
                swHistory = null;
                historyAvailable = true;
                count++;
                Row auditentryRow = (Row) iter.next();
                List columns = auditentryRow.getColumns();

                // The columns are scanned by name. Only AUDIT_END_TIME and AUDIT_ID are used, and
                // the other selected columns are ignored.
                for (int j = 0; j < columns.size(); j++) {
                    String columnName = (String) columns.get(j);
                    if (columnName.equals("AUDIT_END_TIME")) {
                        Object obj = auditentryRow.get(columnName);
                        if (obj != null) {
                            // The value is unboxed as a Long. Any other type throws
                            // ClassCastException, which the outer catch logs, and that ends the
                            // whole history section rather than this one entry.
                            long dateInLong = (Long) obj;
                            auditTime = Utils.getEventTime(dateInLong);
                        }
                    }
                    if (columnName.equals("AUDIT_ID")) {
                        Object obj = auditentryRow.get(columnName);
                        if (obj != null) {
                            Long auditID = (Long) obj;
                            InvReportsUtil invReportsUtil = new InvReportsUtil();
                            // Each audit entry costs four count lookups, plus two detail lookups
                            // when any count is non-zero.
                            int hwAddedCount = invReportsUtil.getHWHistoryCounts(auditID, resourceID, 1);
                            int hwRemovedCount = invReportsUtil.getHWHistoryCounts(auditID, resourceID, 3);
                            int swAddedCount = invReportsUtil.getSWHistoryCounts(auditID, resourceID, 1);
                            int swRemovedCount = invReportsUtil.getSWHistoryCounts(auditID, resourceID, 3);
                            // When all four counts are zero, the detail tables are never fetched
                            // and the entry is shown as a single "No changes detected on <time>"
                            // row.
                            if (hwAddedCount == 0 && hwRemovedCount == 0 && swAddedCount == 0 && swRemovedCount == 0) {
                                historyAvailable = false;
                            } else {
                                historyAvailable = true;
                                //Get history for this auditID
                                InventoryHistoryDetails historyDetails = new InventoryHistoryDetails();
                                hwHistory = historyDetails.getHardwareHistory(auditID, resourceID);
                                swHistory = historyDetails.getSoftwareHistory(auditID, resourceID);
                            }
                        }
                    }
                }
                // This branch is also taken when the row has no AUDIT_ID, because historyAvailable
                // starts true. In that case hwHistory and swHistory are still null.
                if (historyAvailable) {
                    setHistoryDetails(auditTime, hwHistory, swHistory, document);
                } else {
                    String title = I18N.getMsg("dc.wc.inv.common.No_changes_detected_on") + auditTime;
                    pTable = new PdfPTable(1);
                    cell = new PdfPCell(new Paragraph(title, PDFUtil.black_text_small));
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.oddrowcolor);
                    pTable.addCell(cell);
                    pTable.setWidthPercentage(100f);
                    pTable.setSpacingAfter(5f);
                    pTable.setSpacingBefore(10f);
                    document.add(pTable);
                }
            }
            // count counts audit entries, not entries with changes. This row appears only when the
            // computer has no audit entry at all. Entries without changes get their own row inside
            // the loop instead.
            if (count == 0) {
                pTable = new PdfPTable(1);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.NO_CHANGES_DETECTED"), PDFUtil.black_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100f);
                pTable.setSpacingAfter(15f);
                document.add(pTable);
            }
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while setting history details", ex);
        } catch (SyMException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while setting history details", ex);
        } catch (DataAccessException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while setting history details", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while setting history details", ex);
        }
    }

    /**
     * Adds a "Change history on <time>" title row, then the hardware blocks, then the software
     * blocks, in that order. A failure is logged here, so the caller's loop moves on to the next
     * audit entry.
     */
    private void setHistoryDetails(String auditTime, Hashtable hwHistory, Hashtable swHistory, Document document) {
        try {
            PdfPTable pTable;
            PdfPCell cell;
            String title = I18N.getMsg("dc.wc.inv.common.Change_Historyon") + auditTime;
            pTable = new PdfPTable(1);
            cell = new PdfPCell(new Paragraph(title, PDFUtil.black_text_small));
            cell.setColspan(1);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);
            pTable.setWidthPercentage(100f);
            pTable.setSpacingAfter(5f);
            pTable.setSpacingBefore(10f);
            document.add(pTable);

            addHardwareHistory(hwHistory, document);
            addSoftwareHistory(swHistory, document);
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting history info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting history info", ex);
        }
    }

    /**
     * Expects hwHistory to hold hwAddedCount and hwRemovedCount as Integer values, and hwAddedList
     * and hwRemovedList as lists of Hashtables. The count unboxing sits outside the try blocks, so
     * a missing count key throws to the caller. A failure inside the "added" try is logged and the
     * "removed" part still runs.
     */
    private void addHardwareHistory(Hashtable hwHistory, Document document) {
        //For Hardware History - Added
        int hwAddedCount = (Integer) hwHistory.get("hwAddedCount");
        if (hwAddedCount > 0) {
            try {
                PdfPTable pTable;
                PdfPCell cell;
                pTable = new PdfPTable(1);
                // The count fills the message's first placeholder. For example, 3 produces a title
                // reporting three added items.
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Hardware_Added0", new Object[]{hwAddedCount}), fontProperties.black_text_bold));
                cell.setColspan(1);
                cell.setBorder(0);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100f);
                pTable.setSpacingAfter(3f);
                document.add(pTable);

                // This is a four-column table, and cells fill it row by row. The header adds four
                // cells and each data row adds four more, so any new column must be added to the
                // header, both loops and this width together.
                pTable = new PdfPTable(4);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_NAME"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_TYPE"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MESSAGE"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);

                Hashtable hwHistoryHash;
                Color rowColour = PDFUtil.WHITE;
                List hwAddedList = (List) hwHistory.get("hwAddedList");
                Iterator iter2 = hwAddedList.iterator();
                while (iter2.hasNext()) {
                    hwHistoryHash = (Hashtable) iter2.next();
                    // Striping comes from the STYLE value in the data, not from the row position.
                    // "zebra" gives the odd-row colour and anything else, including null, gives
                    // white.
                    String style = (String) hwHistoryHash.get("STYLE");
                    rowColour = PDFUtil.WHITE;
                    if ("zebra".equals(style)) {
                        rowColour = PDFUtil.oddrowcolor;
                    }

                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("HARDWARE_NAME"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("MANUFACTURER"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("HARDWARE_TYPE"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("MESSAGE"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                }
                // The table is added only after all its rows are built. An empty list still prints
                // the header row under the title.
                pTable.setWidthPercentage(100f);
                pTable.setSpacingAfter(5f);
                document.add(pTable);
            } catch (DocumentException ex) {
                out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting history info", ex);
            } catch (Exception ex) {
                out.log(Level.SEVERE, "Inventory Management : Exception occured :", ex);
            }
        }

        //For Hardware History - Removed
        int hwRemovedCount = (Integer) hwHistory.get("hwRemovedCount");
        // Mirrors the "added" block with the removed count, title key and list. A change to the
        // column layout must be made in both blocks.
        if (hwRemovedCount > 0) {
            try {
                PdfPTable pTable;
                PdfPCell cell;
                pTable = new PdfPTable(1);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Hardware_Removed0", new Object[]{hwRemovedCount}), fontProperties.black_text_bold));
                cell.setColspan(1);
                cell.setBorder(0);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100f);
                pTable.setSpacingAfter(3f);
                document.add(pTable);

                pTable = new PdfPTable(4);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_NAME"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_TYPE"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MESSAGE"), fontProperties.white_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                pTable.addCell(cell);

                Hashtable hwHistoryHash;
                Color rowColour = PDFUtil.WHITE;
                List hwRemovedList = (List) hwHistory.get("hwRemovedList");
                Iterator iter2 = hwRemovedList.iterator();
                while (iter2.hasNext()) {
                    hwHistoryHash = (Hashtable) iter2.next();
                    String style = (String) hwHistoryHash.get("STYLE");
                    rowColour = PDFUtil.WHITE;
                    if ("zebra".equals(style)) {
                        rowColour = PDFUtil.oddrowcolor;
                    }

                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("HARDWARE_NAME"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("MANUFACTURER"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("HARDWARE_TYPE"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                    cell = new PdfPCell(new Paragraph((String) hwHistoryHash.get("MESSAGE"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);
                }
                pTable.setWidthPercentage(100f);
                pTable.setSpacingAfter(5f);
                document.add(pTable);
            } catch (DocumentException ex) {
                out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting history info", ex);
            } catch (Exception ex) {
                out.log(Level.SEVERE, "Inventory Management : Exception occured :", ex);
            }
        }
    }
}
