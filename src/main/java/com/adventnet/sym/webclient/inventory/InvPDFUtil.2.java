package com.adventnet.sym.webclient.inventory;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.common.api.v1.service.CustomDataService;
import com.me.dc.inventory.core.pdf.FontProperties;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvPDFUtil {

    static Logger out = Logger.getLogger(InvPDFUtil.className);

    private final FontProperties fontProperties = new FontProperties();

    /**
     * Adds the computer's custom fields to the document as one striped two-column table. Any
     * exception, including a DocumentException, is logged and not rethrown, so the rest of the PDF
     * still gets built. DocumentException is caught before Exception because Java rejects a catch
     * for a subclass that comes after its superclass.
     */
    private void setCustomComputerDetails(Long resourceID, Document document, String redactStr) {
        try {
            Hashtable customFields = new CustomDataService().getResourceDetails(resourceID);

            // Widths are relative, so 35f/65f gives the label column 35% and the value column 65%
            // of the table width.
            float colwidth[] = {35f, 65f};
            // PdfPTable fills cells left to right and starts a new row after every two cells. The
            // header spans both columns, and each row after it is one label cell followed by one
            // value cell. Adding or removing a single cell moves every later label into the value
            // column, and iText drops a final row that is not complete.
            PdfPTable pTable = new PdfPTable(2);
            // setWidths needs exactly one entry per column. A different length throws
            // DocumentException, which the first catch handles.
            pTable.setWidths(colwidth);
            // The header cell's border colour matches its background, so the header shows as a
            // solid bar over both columns.
            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.customData.COMPUTER_CUSTOM_FIELDS", new Object[0]), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5);
            cell.setColspan(2);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.COMP_LOC", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);
            // location, owner and ownerEmail go through maskValuesIfApplicableAndGetResult with
            // redactStr. searchTag, productNumber, shippingDate, expiryDate and notes are printed
            // as stored.
            cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) customFields.get("location"), redactStr), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.customData.OWNER", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            // Every second data row sets oddrowcolor on both its label and value cells to make the
            // stripes. Inserting a row means flipping the background on every row after it.
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) customFields.get("owner"), redactStr), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SEARCH_TAG", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);
            // The (String) cast requires a String or null under this key. Any other type throws
            // ClassCastException, which drops the whole table.
            cell = new PdfPCell(new Paragraph((String) customFields.get("searchTag"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OWNER_EMAIL_ID", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);
            // ownerEmail, productNumber and shippingDate are read with toString(), so each of
            // these keys must be present. If one is missing, the exception is logged by the catch
            // below and the whole custom-fields table is left out, because document.add only runs
            // after every row has been built.
            cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult(customFields.get("ownerEmail").toString(), redactStr), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PRODUCT_NUMBER", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(customFields.get("productNumber").toString(), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SHIPPING_DATE", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(customFields.get("shippingDate").toString(), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.VALID_TO", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) customFields.get("expiryDate"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.customData.NOTES", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) customFields.get("notes"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            pTable.addCell(cell);

            pTable.setWidthPercentage(100f);
            pTable.setSpacingAfter(10f);
            // The table is added only once every row is complete, so a failure part-way through
            // never leaves a partial custom-fields table in the document.
            document.add(pTable);

        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting custom fields info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting custom fields info", ex);
        }
    }

    /**
     * Adds a borderless two-column name/domain/IP/primary-owner block. All four values go through
     * maskValuesIfApplicableAndGetResult with redactStr. A failure is logged and the block is left
     * out.
     */
    private void setGeneralInfo(Hashtable detailHash, Document document, String redactStr) {
        try {
            PdfPTable pTable = new PdfPTable(2);
            float colwidth[] = {35f, 65f};
            pTable.setWidths(colwidth);
            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.COMP_NAME", new Object[0]), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);
            // The ":   " prefix sits in the value cell, so each row reads as "label :   value"
            // without a separate colon column.
            cell = new PdfPCell(new Paragraph(":   " + maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_Resource__NAME"), redactStr), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DOMAIN", new Object[0]), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(":   " + maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_Resource__DOMAIN_NETBIOS_NAME"), redactStr), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IP_ADDRESS", new Object[0]), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(":   " + maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_ResourceMACIP__IP_ADDRESS_ALL"), redactStr), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PRIMARY_OWNER", new Object[0]), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);
            cell = new PdfPCell(new Paragraph(":   " + maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_InvComputer__PRIMARY_OWNER_NAME"), redactStr), PDFUtil.black_text_small));
            cell.setBorder(PdfPCell.NO_BORDER);
            pTable.addCell(cell);

            // At 90% this block is narrower than the full-width tables that the other methods add.
            pTable.setWidthPercentage(90f);
            pTable.setSpacingAfter(10f);
            document.add(pTable);

        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting general info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception while setting general info ", ex);
        }
    }

    /**
     * Builds one outer row with three columns: the asset-count table, an empty gap cell, and the
     * OS table. Both inner tables are finished before the outer table is added, so a failure in
     * either one leaves out the whole row.
     */
    private void setOSAndAssetSummary(Hashtable detailHash, Document document, String redactStr) {
        try {
            // The 2f middle column holds only the empty spacer cell. It keeps the two 49f halves
            // apart, with 49 + 2 + 49 = 100.
            float colwidth[] = {49f, 2f, 49f};
            PdfPTable pTable = new PdfPTable(3);
            pTable.setWidths(colwidth);

            PdfPTable innerTable_asset = new PdfPTable(2);
            PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.ASSET_SUMMARY", new Object[0]), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5);
            cell.setColspan(2);
            innerTable_asset.addCell(cell);

            // These widths are set after the header cell has been added. That is still valid,
            // because widths only need to be fixed before the table is laid out.
            float innercolwidth[] = {70f, 30f};
            innerTable_asset.setWidths(innercolwidth);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.TOTAL_HARDWARE", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);
            // Building the string with "" + value never throws. A missing key prints "null", and
            // an Integer 12 prints "12".
            cell = new PdfPCell(new Paragraph("" + detailHash.get("HARDWARE_COUNT"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.TOTAL_SOFTWARE", new Object[0]), PDFUtil.black_text_small));
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + detailHash.get("TOTAL_SW_COUNT"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_asset.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.sw.COMMERCIAL_SW", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + detailHash.get("COMM_SW_COUNT"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Non_CommercialSoftware", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_asset.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + detailHash.get("NONCOMM_SW_COUNT"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_asset.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PROHIBITED_SOFTWARE", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + detailHash.get("PROHIBITEDSW_COUNT"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_asset.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MISSING_PATCHES", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_asset.addCell(cell);
            cell = new PdfPCell(new Paragraph("" + detailHash.get("MISSING_PATCH_COUNT"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_asset.addCell(cell);
            innerTable_asset.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            // The inner table is placed inside a borderless cell, so only the inner table's own
            // borders are drawn. Colspan 1 keeps it within its single outer column.
            PdfPCell innestrtablecell = new PdfPCell(innerTable_asset);
            innestrtablecell.setBorder(PdfPCell.NO_BORDER);
            innestrtablecell.setColspan(1);
            pTable.addCell(innestrtablecell);

            // The empty spacer cell fills the middle column. Without it the outer row would have
            // two cells instead of three and would not be rendered.
            innestrtablecell = new PdfPCell(new Paragraph("", fontProperties.tab_title));
            innestrtablecell.setBorder(PdfPCell.NO_BORDER);
            innestrtablecell.setColspan(1);
            pTable.addCell(innestrtablecell);

            // innerTable_hw holds the OS summary rows. It uses the same 35/65 label/value split as
            // the custom-fields table.
            PdfPTable innerTable_hw = new PdfPTable(2);
            float innercolwidth_hw[] = {35f, 65f};
            innerTable_hw.setWidths(innercolwidth_hw);
            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_SUMMARY", new Object[0]), fontProperties.white_text_small));
            cell.setBackgroundColor(PDFUtil.rowheadercolor);
            cell.setBorderColor(PDFUtil.rowheadercolor);
            cell.setPaddingBottom(5);
            cell.setColspan(2);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OPERATING_SYSTEM", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_Computer__OS_NAME"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_VERSION", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_Computer__OS_VERSION"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.REGISTERED_TO", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);
            // Registered user, product ID and CD key go through maskValuesIfApplicableAndGetResult
            // with redactStr. The other OS values are cast to String and printed as stored.
            cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_InvComputerOSRel__REGISTERED_USER"), redactStr), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SERIAL_NUMBER", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_InvSWInstalledCDKey__PRODUCT_ID"), redactStr), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_CD_KEY", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) detailHash.get("GENERAL_InvSWInstalledCDKey__CD_KEY"), redactStr), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LICENSE_TYPE", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_InvComputerOSRel__LICENSE_TYPE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.LICENSE_STATUS", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_InvOSLicenseStatus__LICENSE_STATUS"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LANGUAGE", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_InvOSLanguage__DESCRIPTION"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.dyna_var.System_Drive", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_InvComputerOSRel__SYSTEM_DRIVE"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_BUILD_NUMBER", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_InvComputerOSRel__BUILD_NUMBER"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            cell.setBackgroundColor(PDFUtil.oddrowcolor);
            innerTable_hw.addCell(cell);

            cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_SERVICE_PACK", new Object[0]), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);
            cell = new PdfPCell(new Paragraph((String) detailHash.get("GENERAL_Computer__SERVICE_PACK"), PDFUtil.black_text_small));
            cell.setBorderColor(fontProperties.BLUE_BORDER);
            innerTable_hw.addCell(cell);

            // The OS table is aligned right and the asset table left, so each one sits against the
            // outer edge of its column.
            innerTable_hw.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            innestrtablecell = new PdfPCell(innerTable_hw);
            innestrtablecell.setBorder(PdfPCell.NO_BORDER);
            innestrtablecell.setColspan(1);
            pTable.addCell(innestrtablecell);

            pTable.setWidthPercentage(100f);
            pTable.setSpacingAfter(10f);
            // This one outer row holds exactly three cells.
            document.add(pTable);

        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting asset and os info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting os and asset info", ex);
        }
    }
}
