package com.adventnet.sym.webclient.inventory;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.inventory.BlockExecUtil;
import com.adventnet.sym.server.inventory.InvSWLicenseHandler;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.inventory.core.pdf.FontProperties;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Builds the inventory PDF sections: software summary, hardware details and policy details. Each
 * method appends at most one table to the given document. Every failure is caught and logged or
 * printed, so a failed section is left out of the document and no exception reaches the caller.
 */
public class InvPDFUtil {

    static Logger out = Logger.getLogger(InvPDFUtil.className);
    private final FontProperties fontProperties = new FontProperties();

    public void setSoftwareSummary(Long softwareID, Document doc) {

        try {

            InvSWLicenseHandler swLicenseHandler = new InvSWLicenseHandler();
            Long lic = 0L;
            Long technicianID = DMUserHandler.getLoginId();
            HashMap swDetailHash = swLicenseHandler.getSWLicenseDetails(softwareID, lic);
            Hashtable swDetails = InvSWUtils.getInstance().getSoftwareDetailHash(swDetailHash, softwareID, technicianID);
            PdfPTable pTable = new PdfPTable(1);
            //adding software summary
            String swType = (String) swDetails.get("SOFTWARE_TYPE");
            // Commercial software gets a second outer column so the license table sits beside the
            // summary. The constant is on the left, so a null SOFTWARE_TYPE keeps the
            // single-column layout.
            if ("Commercial".equals(swType)) {
                pTable = new PdfPTable(2);
            }
            PdfPTable innerTable1 = new PdfPTable(2);
            // The header spans both columns, so it fills one whole row. The cells after it must
            // then come in label/value pairs, or every later row shifts by one cell.
            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_SUMMARY"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setColspan(2);
            innerTable1.addCell(cell);
            // These are relative widths, so the label column takes 40% and the value column 60% of
            // the inner table. The license table below reuses this same array.
            float innerWidths[] = {40f, 60f};
            innerTable1.setWidths(innerWidths);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_NAME"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            // The empty-string concatenation turns a missing or null map entry into the text
            // "null" rather than throwing.
            cell = new PdfPCell(new Paragraph("" + swDetails.get("SOFTWARE_NAME"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION"), PDFUtil.black_text_small));
            // Rows alternate between plain and oddrowcolor, and both cells of a shaded row carry
            // the colour. Adding or removing a row means re-checking the shading of every row
            // below it.
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("SOFTWARE_VERSION"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("MANUFACTURER"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.NETWORK_INSTALLATIONS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("INSTALLATIONS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);

            
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.MANAGED_INSTALLATIONS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("MANAGED_INSTALLATIONS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("SOFTWARE_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.ACCESS_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("ACCESS_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.EDITION_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + swDetails.get("EDITION_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            // Left alignment here and right alignment on the license table push the two inner
            // tables to opposite sides of the outer row.
            innerTable1.setHorizontalAlignment(Element.ALIGN_LEFT);
            pTable.addCell(innerTable1);
            //adding licence info
            if ("Commercial".equals(swType)) {

                Object obj = swDetailHash.get("LICENSE_DETAILS");
                if (obj != null) {
                    List licDetailsList = (List) obj;
                    if (licDetailsList != null && !licDetailsList.isEmpty()) {
                        // Only the first license entry is used, even when the list holds several.
                        Object licDetailsHashObj = licDetailsList.get(0);
                        if (licDetailsHashObj != null) {
                            HashMap licDetailsHash = (HashMap) licDetailsHashObj;
                            InvSWUtils.getInstance().getLicenseDetailHash(licDetailsHash);

                            PdfPTable innerTable2 = new PdfPTable(2);
                            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LICENSE_INFORMATION"), fontProperties.white_text_small));
                            cell.setBackgroundColor(PDFUtil.rowheadercolor);
                            cell.setBorderColor(PDFUtil.rowheadercolor);
                            cell.setColspan(2);
                            innerTable2.addCell(cell);

                            innerTable2.setWidths(innerWidths);

                            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LICENSE_OWNER"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);
                            // The license values shown here are read from swDetails, not from
                            // licDetailsHash.
                            cell = new PdfPCell(new Paragraph("" + swDetails.get("LICENSE_OWNER"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);

                            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PURCHASED_COPIES"), PDFUtil.black_text_small));
                            cell.setBackgroundColor(PDFUtil.oddrowcolor);
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);
                            cell = new PdfPCell(new Paragraph("" + swDetails.get("PURCHASED_COPIES"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            cell.setBackgroundColor(PDFUtil.oddrowcolor);
                            innerTable2.addCell(cell);

                            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.No_ofInstallation"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);
                            // The installation count here is the same INSTALLATIONS value shown in
                            // the summary table.
                            cell = new PdfPCell(new Paragraph("" + swDetails.get("INSTALLATIONS"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);

                            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.COMPLIANCE_STATUS"), PDFUtil.black_text_small));
                            cell.setBackgroundColor(PDFUtil.oddrowcolor);
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);
                            cell = new PdfPCell(new Paragraph("" + swDetails.get("COMPLIANCE_STATUS"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            cell.setBackgroundColor(PDFUtil.oddrowcolor);
                            innerTable2.addCell(cell);

                            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.lic.ASSOCIATED_COMP"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);
                            cell = new PdfPCell(new Paragraph("" + swDetails.get("MAPPED_COMPUTER"), PDFUtil.black_text_small));
                            cell.setBorderColor(fontProperties.BLUE_BORDER);
                            innerTable2.addCell(cell);

                            innerTable2.setHorizontalAlignment(Element.ALIGN_RIGHT);

                            pTable.addCell(innerTable2);
                        }
                    }
                }
            }
            // The outer table spans the full page width and leaves 10 points before the next
            // element.
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10);
            // Nothing reaches the document until this call. If an exception is thrown earlier, the
            // whole section is skipped rather than written half-built.
            doc.add(pTable);
        } catch (SyMException ex) {
            out.log(Level.SEVERE, "Inventory Management : Software Details Export PDF : Exception occured while adding software details", ex);
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Software Details Export PDF : Exception occured while adding software details", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Software Details Export PDF : Exception occured while adding software details", ex);
        }
    }

    /**
     * This is the hardware counterpart of setSoftwareSummary, with one fixed inner table and no
     * license column. The details are looked up for the current login id.
     */
    public void setHWDetails(String hwID, Document doc) {

        try {
            Long technicianID = DMUserHandler.getLoginId();
            Hashtable hwDetails = InvUtil.getHardwareDetails(hwID, technicianID);
            // A single-column outer table keeps the same full-width frame and spacing as the
            // software section.
            PdfPTable pTable = new PdfPTable(1);
            //adding hardware details
            PdfPTable innerTable1 = new PdfPTable(2);

            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Hardware_Details"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setColspan(2);
            innerTable1.addCell(cell);
            float innerWidths[] = {40f, 60f};
            innerTable1.setWidths(innerWidths);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_NAME"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            // Hardware keys are camel-case, unlike the upper-case software keys. A missing key
            // prints "null".
            cell = new PdfPCell(new Paragraph("" + hwDetails.get("hardwareName"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_TYPE"), PDFUtil.black_text_small));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + hwDetails.get("componentType"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + hwDetails.get("manufacturer"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.NETWORK_INSTALLATIONS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + hwDetails.get("nwInstallations"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);


            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.MANAGED_INSTALLATIONS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + hwDetails.get("managedInstallations"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);

            innerTable1.setHorizontalAlignment(Element.ALIGN_LEFT);
            pTable.addCell(innerTable1);

            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10);
            doc.add(pTable);
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Hardware Details Export PDF : Exception occured while adding hardware details", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Hardware Details Export PDF : Exception occured while adding hardware details", ex);
        }

    }

    /**
     * Writes the policy section. A non-numeric or null policyID makes Long.parseLong throw, which
     * is caught below, so no table is added.
     */
    public void setPolicyDetails(String policyID, Document doc) {
        PdfPTable innerTable1;
        PdfPCell cell;
        HashMap<String, String> policyDetails;
        try {
            // The id is parsed again for each of the three lookups, and all three must succeed
            // before any cell is built.
            policyDetails = BlockExecUtil.getPolicyDetails(Long.parseLong(policyID));
            JSONObject json = BlockExecUtil.getCustomGroupDetails(Long.parseLong(policyID));
            // JSONObject.get throws when the key is absent, which skips the whole section. A
            // present value is rendered through its toString.
            String customGroup = json.get("cgName").toString();
            JSONObject descObj = BlockExecUtil.getPolicyDescription(Long.parseLong(policyID));
            String description = descObj.get("description").toString();
            // An empty description is shown as "--" so the cell is not blank. A description made
            // only of whitespace is kept as it is.
            if (description.equals("")) {
                description = "--";
            }
            // This table goes straight into the document with no outer wrapper. That is why its
            // own width, alignment and spacing are set below.
            innerTable1 = new PdfPTable(2);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.deploy_templ.policy_details"), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setColspan(2);
            innerTable1.addCell(cell);
            // The label column is narrower here (30/70) than in the other sections, leaving more
            // room for the description.
            float innerWidths[] = {30f, 70f};
            innerTable1.setWidths(innerWidths);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.GROUP_NAME"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(customGroup, PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION"), PDFUtil.black_text_small));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(description, PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.CREATED_TIME"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            // The times are printed exactly as the map holds them. A missing entry prints "null".
            cell = new PdfPCell(new Paragraph("" + policyDetails.get("addedTime"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MODIFIED_TIME"), PDFUtil.black_text_small));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable1.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + policyDetails.get("modifiedTime"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable1.addCell(cell);

            innerTable1.setHorizontalAlignment(Element.ALIGN_LEFT);
            innerTable1.setWidthPercentage(100);
            innerTable1.setSpacingAfter(10);
            doc.add(innerTable1);
        } catch (DataAccessException e) {
            out.log(Level.SEVERE, "Inventory Management : policy Details Export PDF", e);
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
