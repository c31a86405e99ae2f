package com.adventnet.sym.webclient.inventory;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.inventory.InvSecurityUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.inventory.core.pdf.FontProperties;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the security section of a computer's PDF export: BitLocker drives, antivirus products,
 * Windows Firewall profiles and other firewall products. Each method reads its rows from
 * InvSecurityUtil by resource ID. It adds tables straight to the given document and logs any
 * failure instead of throwing it.
 */
public class InvPDFUtil {
    static Logger out = Logger.getLogger(InvPDFUtil.className);
    /**
     * Fonts and colours come from this per-instance FontProperties, mixed with the static fonts
     * and colours in PDFUtil.
     */
    private final FontProperties fontProperties = new FontProperties();

    /**
     * Adds the Security title and then one table per BitLocker drive. The document must already be
     * open for add to succeed. Values are looked up by fixed map keys, so a renamed key in the
     * detail maps shows up here as a missing value.
     */
    public void setBitlockerData(Document document, Long resourceID) {
        try {
            PdfPTable pTable = new PdfPTable(1);
            // This title is the section heading for the whole security part. The antivirus and
            // firewall methods add no title of their own, so they rely on this one being written
            // before them.
            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SECURITY", new Object[0]), this.fontProperties.tab_title));
            cell.setBackgroundColor(this.fontProperties.BLUE_BACKGROUND);
            cell.setColspan(1);
            // Border 0 keeps the heading as plain text rather than a boxed cell.
            cell.setBorder(0);
            pTable.addCell(cell);
            pTable.setWidthPercentage(100.0f);
            pTable.setSpacingBefore(10.0f);
            pTable.setSpacingAfter(5.0f);
            document.add(pTable);

            List<List> parentBitlockerDetailsList = InvSecurityUtil.getParentBitlockerDetailsList(resourceID);

            // The BitLocker sub-heading is added only when at least one detail list exists. The
            // Security title above is added in every case, so a computer with no data still gets
            // that title with nothing under it.
            if (parentBitlockerDetailsList.size() > 0) {
                pTable = new PdfPTable(1);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.BITLOCKER", new Object[0]), fontProperties.dark_blue_text_small));
                cell.setColspan(1);
                cell.setBorder(0);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100.0f);
                pTable.setSpacingAfter(5.0f);
                pTable.setSpacingBefore(5.0f);
                document.add(pTable);
            }
            // parentBitlockerDetailsList is a raw List<List>, so each inner list is taken as a
            // list of string maps without a compile-time check. An element of another type fails
            // with ClassCastException here, which the generic catch below logs. Each map becomes
            // its own two-column table, one per drive.
            for (List<HashMap<String, String>> bitlockerDetailsList : parentBitlockerDetailsList) {
                for (HashMap<String, String> bitlockerDetails : bitlockerDetailsList) {
                    // The colour is fixed to white for every value row. Only the header row uses
                    // PDFUtil.rowheadercolor.
                    Color colour = PDFUtil.WHITE;

                    pTable = new PdfPTable(2);
                    pTable.setWidthPercentage(100.0f);
                    pTable.setSpacingAfter(5.0f);
                    pTable.setSpacingBefore(10.0f);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("LOGICAL_DRIVE"), this.fontProperties.black_text_bold));
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(2);
                    // The header cell spans both columns, so it fills one full row on its own.
                    // Every cell added after it must come in label/value pairs so each row of the
                    // two-column table is filled. An odd cell count leaves a half-filled last row.
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.DRIVE_ENCRYPTION", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("PROTECTION_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.ENCRYPTION_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("ENCRYPTION_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.ENCRYPTION_METHOD", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("ENCRYPTION_METHOD"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.LOCK_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("LOCK_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("desktopcentral.inventory.computerDetails.hardware.DRIVE_TYPE", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("VOLUME_TYPE"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.RECOVERY_KEY_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(bitlockerDetails.get("RECOVERY_KEY_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    // This setSpacingAfter replaces the 5.0f set when the table was created, so
                    // each drive table ends with 10 points of space. setWidthPercentage repeats
                    // the 100.0f already set.
                    pTable.setWidthPercentage(100.0f);
                    pTable.setSpacingAfter(10.0f);
                    document.add(pTable);
                }
            }
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        }
    }

    /**
     * Adds the antivirus sub-heading and one table per product found for the resource. redactStr
     * is handed on unchanged for the installation path only. An empty parent list adds nothing at
     * all, not even the heading.
     */
    public void setAntivirusData(Document document, Long resourceID,String redactStr) {
        try {
            PdfPTable pTable;
            PdfPCell cell;

            List<List> parentAntivirusDetailsList = InvSecurityUtil.getParentAntivirusDetailsList(resourceID);
            if (parentAntivirusDetailsList.size() > 0) {
                pTable = new PdfPTable(1);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.ANTIVIRUS", new Object[0]), this.fontProperties.dark_blue_text_small));
                cell.setColspan(1);
                cell.setBorder(0);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100.0f);
                pTable.setSpacingAfter(5.0f);
                pTable.setSpacingBefore(5.0f);
                document.add(pTable);
            }
            // This raw nested list has the same cast as the BitLocker loop: a non-map element ends
            // the section with a logged ClassCastException.
            for (List<HashMap<String, String>> antivirusDetailsList : parentAntivirusDetailsList) {
                for (HashMap<String, String> antivirusDetails : antivirusDetailsList) {
                    Color colour = PDFUtil.WHITE;

                    pTable = new PdfPTable(2);
                    pTable.setWidthPercentage(100.0f);
                    pTable.setSpacingAfter(5.0f);
                    pTable.setSpacingBefore(10.0f);

                    cell = new PdfPCell(new Paragraph(antivirusDetails.get("ANTIVIRUS_NAME"), this.fontProperties.black_text_bold));
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(2);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.PROTECTION_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(antivirusDetails.get("PROTECTION_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.LICENSE_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(antivirusDetails.get("LICENSE_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(antivirusDetails.get("VERSION"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(antivirusDetails.get("MANUFACTURER"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.INSTALLATION_PATH", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    // Only the installation path goes through maskValuesIfApplicableAndGetResult
                    // with redactStr. The other values are written as returned in the map.
                    cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult(antivirusDetails.get("INSTALLATION_PATH"),redactStr), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    pTable.setWidthPercentage(100.0f);
                    pTable.setSpacingAfter(10.0f);
                    document.add(pTable);
                }
            }
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        }
    }

    /**
     * Adds the Windows Firewall sub-heading and one table per profile record. Unlike the other
     * sections, this list is flat and each table has no spanning name row, only three label/value
     * rows.
     */
    public void setWindowsFirewallData(Document document, Long resourceID) {
        try {
            PdfPTable pTable;
            PdfPCell cell;

            List<HashMap<String, String>> windowsFirewallDetailsList = InvSecurityUtil.getWindowsFirewallDetailsList(resourceID);
            if (windowsFirewallDetailsList.size() > 0) {
                pTable = new PdfPTable(1);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.WINDOWS_FIREWALL", new Object[0]), this.fontProperties.dark_blue_text_small));
                cell.setColspan(1);
                cell.setBorder(0);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100.0f);
                pTable.setSpacingAfter(5.0f);
                pTable.setSpacingBefore(5.0f);
                document.add(pTable);
            }
            for (HashMap<String, String> windowsFirewallDetails : windowsFirewallDetailsList) {
                Color colour = PDFUtil.WHITE;

                pTable = new PdfPTable(2);
                pTable.setWidthPercentage(100.0f);
                pTable.setSpacingAfter(5.0f);
                pTable.setSpacingBefore(10.0f);

                // Labels in this table use the bold font and white background, because there is no
                // header row to set them apart.
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.STANDARD_PROFILE_STATUS", new Object[0]), this.fontProperties.black_text_bold));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(windowsFirewallDetails.get("STANDARD_PROFILE_STATUS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.DOMAIN_PROFILE_STATUS", new Object[0]), this.fontProperties.black_text_bold));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(windowsFirewallDetails.get("DOMAIN_PROFILE_STATUS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.PUBLIC_PROFILE_STATUS", new Object[0]), this.fontProperties.black_text_bold));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(windowsFirewallDetails.get("PUBLIC_PROFILE_STATUS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                pTable.setWidthPercentage(100.0f);
                pTable.setSpacingAfter(10.0f);
                document.add(pTable);
            }
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        }
    }

    /**
     * Adds the firewall sub-heading and one table per firewall product. It has the same pair
     * layout as the antivirus table plus a last-access-time row. redactStr is used only for the
     * installation path.
     */
    public void setFirewallData(Document document, Long resourceID,String redactStr) {
        try {
            PdfPTable pTable;
            PdfPCell cell;

            List<List> parentFirewallDetailsList = InvSecurityUtil.getParentFirewallDetailsList(resourceID);
            if (parentFirewallDetailsList.size() > 0) {
                pTable = new PdfPTable(1);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FIREWALL", new Object[0]), this.fontProperties.dark_blue_text_small));
                cell.setColspan(1);
                cell.setBorder(0);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100.0f);
                pTable.setSpacingAfter(5.0f);
                pTable.setSpacingBefore(5.0f);
                document.add(pTable);
            }
            // The nested raw list is handled the same way as in the BitLocker and antivirus
            // sections.
            for (List<HashMap<String, String>> firewallDetailsList : parentFirewallDetailsList) {
                for (HashMap<String, String> firewallDetails : firewallDetailsList) {
                    Color colour = PDFUtil.WHITE;

                    pTable = new PdfPTable(2);
                    pTable.setWidthPercentage(100.0f);
                    pTable.setSpacingAfter(5.0f);
                    pTable.setSpacingBefore(10.0f);

                    // The product name spans both columns as the table's header row, so the
                    // label/value pairs below start on a fresh row.
                    cell = new PdfPCell(new Paragraph(firewallDetails.get("FIREWALL_NAME"), this.fontProperties.black_text_bold));
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(2);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.PROTECTION_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(firewallDetails.get("PROTECTION_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.LICENSE_STATUS", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(firewallDetails.get("LICENSE_STATUS"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(firewallDetails.get("VERSION"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(firewallDetails.get("MANUFACTURER"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.INSTALLATION_PATH", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    // As in the antivirus section, the installation path is the only value passed
                    // through maskValuesIfApplicableAndGetResult with redactStr.
                    cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult(firewallDetails.get("INSTALLATION_PATH"),redactStr), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.windowslivetools.LAST_ACCESS_TIME", new Object[0]), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    pTable.addCell(cell);

                    cell = new PdfPCell(new Paragraph(firewallDetails.get("LAST_ACCESS_TIME"), PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(this.fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);

                    // Each firewall table ends with 10 points of space, replacing the 5.0f set
                    // when it was created.
                    pTable.setWidthPercentage(100.0f);
                    pTable.setSpacingAfter(10.0f);
                    document.add(pTable);
                }
            }
        } catch (DocumentException ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        } catch (Exception ex2) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex2);
        }
    }
}
