package com.adventnet.sym.webclient.inventory;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.me.dc.inventory.core.pdf.FontProperties;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes inventory sections for one computer into an iText document, one PdfPTable per section.
 * Each section method catches and logs its own exceptions, so none of them reach the caller.
 */
public class InvPDFUtil {

	static Logger out = Logger.getLogger(InvPDFUtil.className);
	/**
	 * Per-instance font set. Its white text is used on the dark title cells and its blue border on
	 * body cells.
	 */
	private final FontProperties fontProperties = new FontProperties();
	
	/**
	 * this method is for export Hardware Summary information
	 * @param detailHash
	 * @param diskHash
	 * @param processorList
	 * @param document
	 * @param redactStr
	 */

	private void setHardwareSummary(Hashtable detailHash, Hashtable diskHash,
			java.util.List processorList, Document document,
			String redactStr) {

		// Any exception below is logged and the table is never added, because document.add runs
		// last. This includes a ClassCastException from a non-String value and a failed message
		// lookup.
		try {

			com.lowagie.text.pdf.PdfPTable pTable = null;
			com.lowagie.text.pdf.PdfPCell cell = null;

			// Relative widths for the label and value columns. The array length must equal the
			// column count given to PdfPTable, or setWidths throws DocumentException.
			float[] widths = { 35, 65 };
			pTable = new com.lowagie.text.pdf.PdfPTable(2);
			pTable.setWidths(widths);
			
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.HARDWARE_SUMMARY"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			// The border takes the background colour, so the title bar shows no separate border
			// line.
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			// Spans both columns so the title fills one complete row. Every later step adds cells
			// in label/value pairs to keep rows complete.
			cell.setColspan(2);
			pTable.addCell(cell);

			// Hardware Details
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.DEVICE_MANUFACTURER"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
					(String) detailHash
							.get("GENERAL_InvManufacturer__MANUFACTURER_NAME"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.DEVICE_MODEL"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			// Every second label/value pair is shaded with oddrowcolor on both cells, and this is
			// hand-coded. Model, Disk Space, Memory, Product Number and Expiry Date are shaded.
			// Inserting or removing a pair means shifting the backgrounds of every pair after it.
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
					(String) detailHash.get("GENERAL_InvComputer__MODEL"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.DEVICE_TYPE"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
					(String) detailHash
							.get("GENERAL_ComputerType__DISPLAY_LABEL"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			// Disk Space
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.wc.inv.common.Disk_Space"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			// The three disk values are passed as positional message arguments in this order:
			// total, free, used. Reordering them changes which number appears where in the text.
			String diskSpaceStr = I18N.getMsg(
					"dc.wc.inv.common.Total__0GB__Free", new Object[] {
							diskHash.get("totalSize"),
							diskHash.get("freeSpace"),
							diskHash.get("usedSpace") });
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(diskSpaceStr,
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			// Processor
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N.getMsg(
					"dc.wc.inv.common.Processor_0", new Object[] { processorList
							.size() }), PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			// Joins processor names with ", " and no trailing separator. For example, entries "A"
			// and "B" give "A, B". An empty list gives an empty cell while the label shows a count
			// of 0. A missing HW_NAME is appended as the text "null".
			String processorStr = "";
			for (int i = 0; i < processorList.size(); i++) {
				Hashtable processorHash = (Hashtable) processorList.get(i);
				processorStr += ((processorHash.get("HW_NAME")));
				if (i != processorList.size() - 1) {
					processorStr += ", ";
				}
			}
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
					processorStr, PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			// Memory
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.MEMORY"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			// Uses string concatenation, so the RAM value needs no cast. For example, 4096 is
			// followed directly by the MB_OF_RAM message text. An absent key prints "null".
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
					(detailHash.get("GENERAL_InvComputer__TOTAL_RAM_MEMORY"))
							+ I18N.getMsg("dc.common.MB_OF_RAM"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			// Service Tag
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.SERVICE_TAG"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
					(String) detailHash.get("GENERAL_InvComputer__SERVICETAG"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			// Product Number
			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.PRODUCT_NUMBER"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(
					(String) detailHash
							.get("GENERAL_InvComputerExtn__PRODUCT_NUMBER"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);
			// Shipping Date
			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.SHIPPING_DATE"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(
					(String) detailHash
							.get("GENERAL_InvComputerExtn__SHIPPING_DATE"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);
			// Expiry Date
			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.EXPIRY_DATE"), PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(
					(String) detailHash
							.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE"),
					PDFUtil.black_text_small));
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			pTable.addCell(cell);

			// The asset tag pair is written only when the value is neither "-" nor "--". The key
			// must be present, because equals is called on the value directly. This is the last
			// pair, so leaving it out does not disturb the shading of the rows above.
			if (!detailHash.get("GENERAL_InvComputer__ASSET_TAG").equals("-")
					&& !detailHash.get("GENERAL_InvComputer__ASSET_TAG")
							.equals("--")) {
				// Asset Tag
				cell = new PdfPCell(new Paragraph(I18N
						.getMsg("dc.inv.views.common.Asset_Tag"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph(
						(String) detailHash
								.get("GENERAL_InvComputer__ASSET_TAG"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);
			}

			// Set before document.add, which lays the table out at that point. A value of 100
			// makes the table span the full text width.
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);

			document.add(pTable);

		} catch (DocumentException ex) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",
							ex);
		} catch (Exception ex) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",
							ex);
		}

	}

	/**
	 * Writes one table: a title row, a shaded column-header row, then one six-cell row per map in
	 * networksList. An empty list yields only the two header rows.
	 */
	private void setNetworkInfo(java.util.List networksList, Document document) {

		try {

			com.lowagie.text.pdf.PdfPTable pTable = null;
			com.lowagie.text.pdf.PdfPCell cell = null;

			// Six relative widths that sum to 100, one per column. The count must match the 6
			// passed to PdfPTable.
			float[] widths = { 25, 15, 15, 15, 15, 15 };
			pTable = new com.lowagie.text.pdf.PdfPTable(6);
			pTable.setWidths(widths);
			
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.NETWORK_ADAPTERS"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			// Colspan 6 makes the title a full row. Changing the column count means changing this
			// value as well.
			cell.setColspan(6);
			pTable.addCell(cell);

			// Table Header
			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.inv.nw.ADAPTER_NAME"),
					PDFUtil.black_text_bold));
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.MAC_ADDRESS"),
					PDFUtil.black_text_bold));
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.IP_ADDRESS"),
					PDFUtil.black_text_bold));
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.GATEWAY"),
					PDFUtil.black_text_bold));
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.DHCP_STATUS"),
					PDFUtil.black_text_bold));
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.DHCP_SERVER"),
					PDFUtil.black_text_bold));
			cell.setBackgroundColor(PDFUtil.oddrowcolor);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			Iterator iter = networksList.iterator();
			// The counter starts at 0 and is incremented before the test. So the first adapter row
			// (i = 1) is white, the second is shaded, and so on. The header row above is shaded,
			// so the body stripes begin with white.
			int i = 0;

			while (iter.hasNext()) {
				i++;
				Color colour = PDFUtil.WHITE;
				if (i % 2 == 0) {
					colour = PDFUtil.oddrowcolor;
				}
				// Each map must give String values for all six keys. A non-String value throws
				// ClassCastException, and the whole table is left out.
				Hashtable detailHash = (Hashtable) iter.next();
				// Adapter Details

				cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
						(String) detailHash.get("HW_NAME"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				cell.setBackgroundColor(colour);
				pTable.addCell(cell);

				cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
						(String) detailHash.get("MAC_ADDR"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				cell.setBackgroundColor(colour);
				pTable.addCell(cell);

				cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
						(String) detailHash.get("IP_ADDR"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				cell.setBackgroundColor(colour);
				pTable.addCell(cell);

				cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
						(String) detailHash.get("GATEWAY"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				cell.setBackgroundColor(colour);
				pTable.addCell(cell);

				cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
						(String) detailHash.get("DHCP_STATUS"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				cell.setBackgroundColor(colour);
				pTable.addCell(cell);

				cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(
						(String) detailHash.get("DHCP_SERVER"),
						PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				cell.setBackgroundColor(colour);
				pTable.addCell(cell);
			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);
			document.add(pTable);
		} catch (DocumentException ex) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting network info",
							ex);
		} catch (Exception ex) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting network info",
							ex);
		}

	}

	/**
	 * Public entry for the software section. It adds a heading, then a seven-column table of the
	 * rows returned by InvReportsUtil.getSoftwareDetails. The heading is written first, so it
	 * stays in the document even when building the table fails.
	 */
	public void setSoftwareData(Document document, final Long resourceID) {
		try {
			
			addHeading(document, I18N.getMsg("dc.common.SOFTWARE"));
			
			com.lowagie.text.pdf.PdfPTable pTable = null;
			com.lowagie.text.pdf.PdfPCell cell = null;

			pTable = new com.lowagie.text.pdf.PdfPTable(7);
			// Seven relative widths that sum to 100. Here the table is built before the widths are
			// set; only the array length of 7 has to match.
			float[] widths = { 25, 15, 15, 15, 10, 10, 10 };
			pTable.setWidths(widths);

			// Header

			cell = new com.lowagie.text.pdf.PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.SOFTWARE_NAME"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			// Unlike the other section titles, these header cells keep the blue border instead of
			// one matching their background.
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.VERSION"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.MANUFACTURER"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.common.INSTALL_DATE"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.wc.inv.common.Frequency_ofUse"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.inv.common.COMPLIANT_STATUS"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N
					.getMsg("dc.inv.common.ACCESS_TYPE"),
					fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);

			// Contents
			java.util.List swDetailList = new InvReportsUtil()
					.getSoftwareDetails(resourceID, 1);
			Iterator iterator = swDetailList.iterator();

			int i = 0;
			// Uses the same striping as the network table: odd-numbered rows are white and
			// even-numbered rows are shaded.
			while (iterator.hasNext()) {
				i++;
				Color colour = PDFUtil.WHITE;
				if (i % 2 == 0) {
					colour = PDFUtil.oddrowcolor;
				}
				Hashtable swDetailHash = (Hashtable) iterator.next();

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("swName"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("swVersion"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("manufacturer"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("installDate"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("usage"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("compliantStatus"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String) swDetailHash
						.get("access"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);

			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10);
			document.add(pTable);
		} catch (SyMException ex1) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting software info",
							ex1);
		} catch (DocumentException ex2) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting software info",
							ex2);
		} catch (Exception ex2) {
			out
					.log(
							Level.SEVERE,
							"Inventory Management : Computer Details Export PDF : Exception occured while setting software info",
							ex2);
		}

	}

}
