package com.adventnet.sym.webclient.inventory;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.inventory.core.pdf.FontProperties;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvPDFUtil
{
    /**
     * Shared by all instances. Both catch blocks of addHardwareDetail log through it at SEVERE.
     */
    static Logger out = Logger.getLogger(className);
    /**
     * Supplies the white header font and the blue border colour for every cell. Each InvPDFUtil
     * instance creates its own FontProperties.
     */
    private final FontProperties fontProperties = new FontProperties();

    //hwName = hardware category deciding which extra rows are added to each table
    //detailsHash = list of hardware records, one Hashtable per record
    //document = PDF document to be populated with hardware related details
    private void addHardwareDetail(String hwName, List detailsHash, Document document, String redactString)
    {
        // A null detailsHash throws here, before the try, so it reaches the caller instead of
        // being logged.
        Iterator it = detailsHash.iterator();
        Hashtable detailsRow = null;
        PdfPCell tempcell = null;
        while (it.hasNext())
        {
            try
            {
                // The whole record is handled inside this try, so any exception drops only this
                // record's table: nothing reaches the document until the add at the end, and the
                // loop moves on to the next record.
                detailsRow = (Hashtable)it.next();
                // Every row after the header is one label cell followed by one value cell. Cells
                // must be added in pairs so each row of this two-column table is filled. A stray
                // single cell would shift every label after it into the value column.
                PdfPTable table = new PdfPTable(2);
                // These are relative widths. The label column gets 35/100 of the table width and
                // the value column 65/100, whatever width the table ends up with.
                float width[] = { 35f, 65f };
                table.setWidths(width);

                // Record fields are read from the Hashtable by table-qualified keys (table name,
                // two underscores, column name). Each cast assumes the stored value has exactly
                // that type.
                tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvHW__HW_NAME"), fontProperties.white_text_small));
                // The record title spans both columns, so it fills one whole row by itself and
                // does not upset the label/value pairing below.
                tempcell.setColspan(2);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                tempcell.setBackgroundColor(PDFUtil.rowheadercolor);
                tempcell.setPaddingBottom(5);
                table.addCell(tempcell);

                tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER", new Object[0]), PDFUtil.black_text_small));
                tempcell.setColspan(1);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                table.addCell(tempcell);

                tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvManufacturer__MANUFACTURER_NAME"), PDFUtil.black_text_small));
                tempcell.setColspan(1);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                table.addCell(tempcell);

                tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DEVICE_STATUS", new Object[0]), PDFUtil.black_text_small));
                tempcell.setColspan(1);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                // Row shading is set on each cell by hand, not derived from the row position. The
                // label and value cells of a row must get the same background, or one row shows
                // two colours.
                tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                table.addCell(tempcell);
                tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvHWComponent__COMPONENT_STATUS"), PDFUtil.black_text_small));
                tempcell.setColspan(1);
                tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                table.addCell(tempcell);

                tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION", new Object[0]), PDFUtil.black_text_small));
                tempcell.setColspan(1);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                table.addCell(tempcell);
                tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvHWComponent__COMPONENT_DESC"), PDFUtil.black_text_small));
                tempcell.setColspan(1);
                tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                table.addCell(tempcell);

                // This check ignores case, unlike the exact equals() tests below. It is also a
                // separate if, not part of the else-if chain that starts at "bios". A new category
                // added to that chain is tested independently of the hard disk rows.
                if ("harddisk".equalsIgnoreCase(hwName))
                {
                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SERIAL_NUMBER", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvDiskDrive__SERIAL_NUMBER"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                }
                // Only one of the branches from here on runs for a given hwName. A category not
                // listed here gets only the common header, manufacturer, status and description
                // rows.
                if ("bios".equals(hwName))
                {
                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvBios__VERSION"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    // This label is fixed text, not an I18N key, so it appears in English in every
                    // locale.
                    tempcell = new PdfPCell(new Paragraph("SMBios Version", PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvBios__SMBIOS_VERSION"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.RELEASE_DATE", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvBios__RELEASE_DATE"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.YEAR_OF_INSTALLATION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    // Calling toString() on the cast value throws if the installation year is
                    // missing. The whole BIOS record is then logged and left out of the PDF, not
                    // just this row.
                    tempcell = new PdfPCell(new Paragraph(((Integer)detailsRow.get("InvBios__YEAR_OF_INSTALLATION")).toString(), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.common.FIRMWARE_TYPE", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvBios__FIRMWARE_TYPE"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                }
                else if ("network".equals(hwName))
                {
                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MAC_ADDRESS", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    // In this branch, the MAC address row reads the DEVICE_ID column. All address,
                    // DNS and gateway values in the network branch go through
                    // maskValuesIfApplicableAndGetResult with redactString. The DHCP lease dates
                    // and the two boolean rows are printed unmasked.
                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvHWComponent__DEVICE_ID"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IP_ADDRESS", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__IP_ADDR"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DNSDOMAIN", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__DNS_DOMAIN"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DNSHOSTNAME", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__DNS_HOST_NAME"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.DNSServer_SearchOrder", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__DNS_SERVER_SEARCH_ORDER"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IS_PRIMARY", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    // A missing IS_PRIMARY value makes this toString() throw, so the whole adapter
                    // record is skipped. The DHCP-enabled row below behaves the same way.
                    tempcell = new PdfPCell(new Paragraph(((Boolean)detailsRow.get("InvNetworkAdapter__IS_PRIMARY")).toString(), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DHCPENABLED", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph(((Boolean)detailsRow.get("InvNetworkAdapter__IS_DHCP_ENABLED")).toString(), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DHCPLEASEOBTAINED", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvNetworkAdapter__DHCP_LEASE_OBTAINED"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DHCPLEASEEXPIRES", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvNetworkAdapter__DHCP_EXPIRED"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DHCPSERVER", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__DHCP_SERVER"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DEFAULTIPGATEWAY", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__DEFAULT_IP_GATEWAY"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IPSUBNET", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)detailsRow.get("InvNetworkAdapter__IP_SUBNET"), redactString), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                }
                else if ("pcmcia".equals(hwName))
                {
                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.config.common.CONFIG_MGR_ERR_CODE", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("PCMCIAErrorCode__DISPLAY_LABEL"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.config.common.CONFIG_MGR_USER_CONFIG", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    // Throws when IS_USER_CONFIG is absent, so the whole PCMCIA record is dropped
                    // rather than showing an empty cell.
                    tempcell = new PdfPCell(new Paragraph(((Boolean)detailsRow.get("InvPCMCIAController__IS_USER_CONFIG")).toString(), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                }
                else if ("processor".equals(hwName))
                {
                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Processor_Speed", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    // This is string concatenation, not toString(). A missing clock speed
                    // therefore does not abort the record; it prints as "null MHz".
                    tempcell = new PdfPCell(new Paragraph((Integer)detailsRow.get("InvProcessor__CLOCK_SPEED") + " MHz", PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.STEPPING", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvProcessor__STEPPING"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FAMILY", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    // A null family is replaced with the localized "unknown" text, so the row
                    // always shows a value. The other processor string columns get no such
                    // fallback.
                    String family = (String)detailsRow.get("InvProcessor__FAMILY");
                    if(family == null)
                    {
                        family = I18N.getMsg("dc.common.UNKNOWN", new Object[0]);
                    }
                    tempcell = new PdfPCell(new Paragraph(family, PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOCKET_DESIGNATION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvProcessor__CHIP_SOCKET_TYPE"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VOLTAGE", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvProcessor__VOLTAGE_CAPABILITY"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvProcessor__VERSION"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                }
                else if ("video".equals(hwName))
                {
                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.nw.ADAPTER_CAPABILITY", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvVideoController__COMPATIBILITY"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.nw.ADAPTER_RAM", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    // The value is concatenated with the localized bytes suffix, so the RAM column
                    // may hold any type. A missing value prints as the text null instead of
                    // throwing.
                    tempcell = new PdfPCell(new Paragraph(detailsRow.get("InvVideoController__ADAPTER_RAM") + I18N.getMsg("dc.inv.hw.BYTES", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HORIZONTAL_RESOLUTION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    // Calling toString() directly on the map value throws when the resolution is
                    // absent, so the video record is skipped. The vertical resolution row behaves
                    // the same way.
                    tempcell = new PdfPCell(new Paragraph(detailsRow.get("InvVideoController__HORIZONTAL_RESOLUTION").toString(), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERTICAL_RESOLUTION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph(detailsRow.get("InvVideoController__VERTICAL_RESOLUTION").toString(), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DRIVER_VERSION", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);
                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvVideoController__DRIVER_VERSION"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    tempcell.setBackgroundColor(PDFUtil.oddrowcolor);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.INSTALL_DATE", new Object[0]), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                    tempcell = new PdfPCell(new Paragraph((String)detailsRow.get("InvVideoController__INSTALL_DATE"), PDFUtil.black_text_small));
                    tempcell.setColspan(1);
                    tempcell.setBorderColor(fontProperties.BLUE_BORDER);
                    table.addCell(tempcell);

                }
                // The width percentage and the spacing must be set before the table is added to
                // the document. Full width plus 5pt of spacing keeps consecutive record tables
                // visually separate.
                table.setWidthPercentage(100f);
                table.setSpacingAfter(5f);
                document.add(table);
            }
            catch (DocumentException ex)
            {
                // The category name is appended to the message, so the log shows which hardware
                // section failed. It does not show which record.
                out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info : " + hwName, ex);
            }
            catch (Exception ex)
            {
                out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info : " + hwName, ex);
            }
        }
    }

}
