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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvPDFUtil {

	static Logger out = Logger.getLogger(className);

	private final FontProperties fontProperties = new FontProperties();

	/**
	 * Adds the services section for one resource: a one-cell title table carrying the row count,
	 * then a seven-column table with one row per service. Any exception is logged and not
	 * rethrown, so a failure after the title is added leaves the title in the document without the
	 * table.
	 */
	public void setSystemServicesData(Document document, Long resourceID, String redactStr) {
		PdfPTable pTable = null;
		PdfPCell descCell = null;
		float columnWidths[] = null;
		try {

			List sysServiceList = (new InvReportsUtil()).getSystemServicesDetails(resourceID, "InvServices");

			pTable = new PdfPTable(1);
			// The title is filled from the list size, so a null list throws here and is caught
			// below before anything is added to the document.
			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.System_Services0", new Object[] { sysServiceList.size() }), fontProperties.black_text_bold));
			descCell.setColspan(1);
			descCell.setBorder(0);
			pTable.addCell(descCell);
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(3);
			document.add(pTable);

			pTable = new PdfPTable(7);

			// These widths are relative weights, not percentages. They sum to 110, so Name gets
			// 15/110 of the table width. The array length must equal the column count of 7, or
			// setWidths throws DocumentException.
			columnWidths = new float[] { 15f, 15f, 20f, 20f, 15f, 10f, 15f };
			pTable.setWidths(columnWidths);
			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.NAME"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			pTable.setWidths(columnWidths);
			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DISPLAY_NAME"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			pTable.setWidths(columnWidths);
			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PATH_NAME"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SERVICE_TYPE"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Startup_Mode"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LOGON_NAME"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			// The counter is incremented before the colour is picked, so row 1 is white and row 2
			// gets oddrowcolor, alternating from there.
			int i = 0;
			for (Iterator iter = sysServiceList.iterator(); iter.hasNext();) {
				i++;
				Color colour = (i % 2 == 0) ? PDFUtil.oddrowcolor : PDFUtil.WHITE;
				Hashtable swDetailHash = (Hashtable) iter.next();

				// PdfPTable fills cells left to right and wraps every seven cells, so these adds
				// must follow the header order. Adding one cell more or fewer shifts every later
				// row.
				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("serviceName"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("serviceDispName"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("serviceDesc"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

				// Only the path and the logon name are passed through masking with redactStr. The
				// other service fields are written as stored.
				descCell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) swDetailHash.get("servicePath"), redactStr), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);
				
				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("serviceSerType"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("serviceStartMode"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

				descCell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) swDetailHash.get("serviceLogName"), redactStr), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

			}
			// The table is added only after every row is built, so an exception inside the loop
			// drops the whole table.
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10f);
			document.add(pTable);
		} catch (SyMException sme) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems services info", sme);
		} catch (DocumentException de) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems services info", de);
		} catch (Exception ex) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems services info", ex);
		}
	}

	/**
	 * Adds the groups section for one resource: a title with the group count, then a five-column
	 * table. The error handling matches the services section, and a failure after the title still
	 * leaves the title in place.
	 */
	public void setSystemGroupsData(Document document, Long resourceID, String redactStr) {
		PdfPTable pTable = null;
		PdfPCell descCell = null;
		float columnWidths[] = null;
		try {
			List sysGroupList = (new InvReportsUtil()).getSystemGroupsDetails(resourceID, "InvGroups");
			pTable = new PdfPTable(1);
			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.System_Groups0", new Object[] { sysGroupList.size() }), fontProperties.black_text_bold));
			descCell.setColspan(1);
			descCell.setBorder(0);
			pTable.addCell(descCell);
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(3);
			document.add(pTable);

			pTable = new PdfPTable(5);
			// These are relative weights that sum to 105, so Members gets 40/105 of the width and
			// Status gets 5/105. The array length must stay at 5 to match the column count.
			columnWidths = new float[] { 20f, 20f, 20f, 05f, 40f };
			pTable.setWidths(columnWidths);
			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.NAME"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SID"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.STATUS"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			descCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MEMBERS"), fontProperties.white_text_small));
			descCell.setBackgroundColor(PDFUtil.rowheadercolor);
			descCell.setPaddingBottom(5f);
			descCell.setBorderColor(fontProperties.BLUE_BORDER);
			descCell.setColspan(1);
			pTable.addCell(descCell);

			int i = 0;
			// The row colour alternates the same way as in the services table, with the first row
			// white.
			for (Iterator iter = sysGroupList.iterator(); iter.hasNext();) {
				i++;
				Color colour = (i % 2 == 0) ? PDFUtil.oddrowcolor : PDFUtil.WHITE;
				Hashtable swDetailHash = (Hashtable) iter.next();
				// The five cells per row must follow the header order Name, Description, SID,
				// Status, Members, because the table wraps every five cells.
				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("groupName"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);
				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("groupDesc"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);

				// The SID and the member list are masked with redactStr. Name, description and
				// status are written as stored.
				descCell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) swDetailHash.get("groupSID"), redactStr), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);
				descCell = new PdfPCell(new Paragraph((String) swDetailHash.get("groupStatus"), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);
				descCell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) swDetailHash.get("groupMembers"), redactStr), PDFUtil.black_text_small));
				descCell.setBackgroundColor(colour);
				descCell.setBorderColor(fontProperties.BLUE_BORDER);
				descCell.setColspan(1);
				pTable.addCell(descCell);
			}
			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10f);
			document.add(pTable);
		} catch (SyMException sme) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems info", sme);
		} catch (DocumentException de) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems info", de);
		} catch (Exception ex) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems info", ex);
		}
	}
}
