package com.adventnet.sym.webclient.inventory;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.inventory.core.pdf.FontProperties;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.awt.Color;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the inventory sections of a computer-details PDF. Each public method appends a heading
 * and a table to the given Document and logs failures instead of throwing them, so one broken
 * section does not stop the rest of the export.
 */
public class InvPDFUtil {

    static Logger out = Logger.getLogger(InvPDFUtil.className);
    private final FontProperties fontProperties = new FontProperties();

    /**
     * Appends the Microsoft Store apps heading and a 6-column table for the resource. Location,
     * user name and user domain are passed through the masking call with redactStr.
     */
    public void setMetroAppsData(Document document, Long resourceID, String redactStr) {
        try {
            this.addHeading(document, "Microsoft Store Apps");

            // PdfPTable fills cells left to right and starts a new row every 6 cells. Each data
            // row must add exactly six cells, in the same order as the six header cells below.
            PdfPTable pTable = new PdfPTable(6);

            // These are relative widths, one per column; setWidths throws DocumentException if the
            // array length differs from the column count. They sum to 100, so the name column gets
            // 25% of the table width and the others 15% each.
            float[] widths = new float[]{25f, 15f, 15f, 15f, 15f, 15f};
            pTable.setWidths(widths);

            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_NAME"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.common.Installed_Location"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.swSummary.INSTALLED_USER"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.swSummary.INSTALLED_USER_DOMAIN"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            List swDetailList = new InvReportsUtil().getSoftwareDetails(resourceID, 3);
            Hashtable swDetailHash;
            int i = 0;
            for (Iterator iterator = swDetailList.iterator(); iterator.hasNext();) {
                i++;
                Color colour = PDFUtil.WHITE;
                // i is incremented before this test, so the first data row (i=1) stays white and
                // the second (i=2) gets oddrowcolor. Rows 1, 3, 5 are white and rows 2, 4, 6 are
                // shaded.
                if (i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }
                swDetailHash = (Hashtable) iterator.next();

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("swName"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("swVersion"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("manufacturer"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                // Only these last three columns are masked; name, version and manufacturer are
                // printed unmasked.
                cell = new PdfPCell(new Paragraph(this.maskValuesIfApplicableAndGetResult((String) swDetailHash.get("location"), redactStr), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(this.maskValuesIfApplicableAndGetResult((String) swDetailHash.get("userName"), redactStr), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(this.maskValuesIfApplicableAndGetResult((String) swDetailHash.get("userDomain"), redactStr), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

            }
            // The table spans the full content width, with a 10pt gap before whatever follows.
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10f);
            // The table is added only after every row is built. An exception inside the loop, such
            // as a ClassCastException when a value is not a String, drops the whole table, while
            // the heading added above stays in the document.
            document.add(pTable);
            // An empty list still writes the header row above. This separate one-cell table then
            // shows the no-data message beneath it.
            if (swDetailList.size() == 0) {
                PdfPTable pTableNew = new PdfPTable(1);
                String title = I18N.getMsg("dc.conf.resbrowser.no_data_avil");
                cell = new PdfPCell(new Paragraph(title, PDFUtil.black_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                pTableNew.addCell(cell);
                pTableNew.setWidthPercentage(100);
                pTableNew.setSpacingAfter(15f);
                document.add(pTableNew);
            }
        } catch (SyMException ex1) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex1);
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        }
    }

    /**
     * The processor table is written before the memory table. Each method catches its own
     * exceptions, so a failure in the first still lets the second run. The memory table takes no
     * redactStr and masks nothing.
     */
    public void setVMData(Document document, Long resourceID, String redactStr) {
        this.setVMProcessorData(document, resourceID, redactStr);
        this.setVMMemoryData(document, resourceID);
    }

    /**
     * Appends the VM processor heading and a 7-column table for the resource. With no rows only
     * the header row is written; no no-data message is added here.
     */
    public void setVMProcessorData(Document document, Long resourceID, String redactStr) {
        PdfPCell cell;
        try {
            this.addHeading(document, I18N.getMsg("dc.common.VM_PROCESSOR"));
            PdfPTable pTable = new PdfPTable(7);

            // The widths sum to 100: the machine name gets 25%, the name, OS and IP columns 15%
            // each, and the reservation, limit and weight columns 10% each.
            float[] widths = new float[]{25f, 15f, 15f, 15f, 10f, 10f, 10f};
            pTable.setWidths(widths);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.VM_MACHINE_NAME"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.VM_NAME"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.OS"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IP_ADDRESS"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.RESERVATION_IN_PERCENTAGE"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.LIMIT_IN_PERCENTAGE"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.WEIGHT"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            List vmDetailList = new InvReportsUtil().getVMProcessorDetails(resourceID);

            Hashtable swDetailHash;
            int i = 0;
            for (Iterator iterator = vmDetailList.iterator(); iterator.hasNext();) {
                i = i + 1;
                Color colour = PDFUtil.WHITE;
                // Same striping as the software table: odd-numbered rows are white and
                // even-numbered rows are shaded.
                if (i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }
                swDetailHash = (Hashtable) iterator.next();

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("vmMachineName"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("vmName"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("os"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                // In this table only the IP address goes through the masking call; the other six
                // columns are printed as stored.
                cell = new PdfPCell(new Paragraph(this.maskValuesIfApplicableAndGetResult((String) swDetailHash.get("ipAddress"), redactStr), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("reservation"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("limit"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("weight"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }

            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10f);
            document.add(pTable);
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting Virtual Machine info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting Virtual Machine info", ex2);
        }
    }

    /**
     * Appends the VM memory heading and a 5-column table for the resource. As with the processor
     * table, an empty list leaves just the header row.
     */
    public void setVMMemoryData(Document document, Long resourceID) {
        PdfPCell cell;
        try {
            this.addHeading(document, I18N.getMsg("dc.common.VM_MEMORY"));
            PdfPTable pTable = new PdfPTable(5);

            // Five equal relative widths, so each column takes 20% of the table width.
            float[] widths = new float[]{20f, 20f, 20f, 20f, 20f};
            pTable.setWidths(widths);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.VM_NAME"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.RESERVATION_IN_MB"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.LIMIT_IN_MB"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.WEIGHT"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.MEMORY_IN_MB"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5f);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setColspan(1);
            pTable.addCell(cell);

            List vmDetailList = new InvReportsUtil().getVMMemoryDetails(resourceID);
            Hashtable swDetailHash;
            int i = 0;
            for (Iterator iterator = vmDetailList.iterator(); iterator.hasNext();) {
                i++;
                Color colour = PDFUtil.WHITE;
                // Same striping rule: odd-numbered rows are white and even-numbered rows are
                // shaded.
                if (i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }
                swDetailHash = (Hashtable) iterator.next();

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("vmMachineName"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("reservation"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("limit"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("weight"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph((String) swDetailHash.get("memoryInMB"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }

            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10f);
            document.add(pTable);
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting Virtual Machine info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting Virtual Machine info", ex2);
        }
    }

    /**
     * Appends a logon history title and a 3-column table of user name, logon time and logoff time.
     * The user name is masked with redactStr.
     */
    public void setUserLogonHistoryData(Document document, Long resourceID, String redactStr) {
        try {
            // The data is fetched before the title is written. A failure here therefore leaves
            // nothing of this section in the PDF, unlike the other sections, which add their
            // heading before querying.
            List<List> userLogonHistoryList = new InvReportsUtil().getUserLogonHistoryDetails(resourceID);
            // The title uses a borderless one-cell table rather than addHeading, with 5pt spacing
            // before and after it.
            PdfPTable titleTable = new PdfPTable(1);
            PdfPCell titleCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.rep.viewparams.logon_histroy"), fontProperties.dark_blue_text_small));
            titleCell.setColspan(1);
            titleCell.setBorder(0);
            titleTable.addCell(titleCell);
            titleTable.setWidthPercentage(100);
            titleTable.setSpacingAfter(5f);
            titleTable.setSpacingBefore(5f);
            document.add(titleTable);
            PdfPTable pTable = new PdfPTable(3);

            float[] widths = new float[]{15f, 20f, 20f};
            pTable.setWidths(widths);

            String[] headers = new String[]{
                "dc.common.USER_NAME", "dc.common.LOGON_TIME", "dc.common.LOGOFF_TIME"
            };

            PdfPCell cell;
            for (String header : headers) {
                cell = new PdfPCell(new Paragraph(I18N.getMsg(header), fontProperties.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5f);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }
            
            // These keys must stay in the same order as the header keys above, because each row is
            // filled cell by cell from left to right.
            String[] columns = new String[]{
                 "USER_NAME", "LOG_ON_TIME", "LOG_OFF_TIME"
            };

            HashMap logonHash;
            int i = 0;

            for (Iterator iterator = userLogonHistoryList.iterator(); iterator.hasNext();) {
                i++;
                Color colour = PDFUtil.WHITE;
                // Same striping rule as the other tables: the first row is white and the second is
                // shaded.
                if (i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }
                logonHash = (HashMap) iterator.next();

                for (String column : columns) {
                	// String.valueOf turns a missing key into the text "null". That text is
                	// printed, and for USER_NAME it is also passed to the masking call, instead of
                	// the row failing.
                	String value = String.valueOf(logonHash.get(column));
                	// Only the user name is masked; the logon and logoff times are printed as
                	// stored.
                	if(column.equalsIgnoreCase("USER_NAME"))
                		value = this.maskValuesIfApplicableAndGetResult(value, redactStr);
                	
                	cell = new PdfPCell(new Paragraph(value, PDFUtil.black_text_small));
                   
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);
                }
            }
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10f);
            document.add(pTable);
            
            // With no history rows, the header row is still written, followed by this no-data
            // table.
            if (userLogonHistoryList.size() == 0) {
                PdfPTable pTableNew = new PdfPTable(1);
                String title = I18N.getMsg("dc.conf.resbrowser.no_data_avil");
                cell = new PdfPCell(new Paragraph(title, PDFUtil.black_text_small));
                cell.setColspan(1);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                pTableNew.addCell(cell);
                pTableNew.setWidthPercentage(100);
                pTableNew.setSpacingAfter(15f);
                document.add(pTableNew);
            }
        } catch (SyMException ex1) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting user logon history info", ex1);
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting user logon history info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting user logon history info", ex2);
        }
    }
}
