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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes inventory sections (shares, drivers) of a computer's details into an export PDF, using
 * rows fetched through InvReportsUtil.
 */
public class InvPDFUtil {
	static Logger out = Logger.getLogger(InvPDFUtil.className);
	private final FontProperties fontProperties = new FontProperties();
	
	
	/**
	 * Method to add the shared information into the export PDF file	
	 */	
	public void setSystemSharesData(Document document,Long resourceID,List conditions,String redactStr ) {
		PdfPCell cell;
		PdfPTable pTable1;
		try {
			InvReportsUtil invReportsUtil = new InvReportsUtil();
			List shares = invReportsUtil.getSystemSharesDetails(resourceID, "InvShares",conditions);
			// The heading is a borderless one-column table so it spans the full width above the
			// share blocks.
			pTable1 = new PdfPTable(1);
			// The share count is passed as the message argument, so an empty list still prints a
			// heading with 0.
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.System_Shares0",new Object[] { Integer.valueOf(shares.size())}),
															this.fontProperties.black_text_bold));
			cell.setColspan(1);
			cell.setBorder(0);
			pTable1.addCell(cell);		
			pTable1.setWidthPercentage(100f);
			pTable1.setSpacingAfter(3f);
			document.add(pTable1);
			// One two-column table is built per share and added on its own, so each share appears
			// as a separate block. The widths 35 and 65 are relative, giving the labels 35% of the
			// row.
			for (int sl = 0; sl < shares.size(); sl++) {
				float[] widths = { 35f, 65f };
				PdfPTable pTable = new PdfPTable(2);
				pTable.setWidths(widths);
				Hashtable sharesList = (Hashtable) shares.get(sl);
				// The title row spans both columns and shows the same masked share name as the
				// value row below it.
				cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) sharesList.get("shareName"), redactStr),fontProperties.white_text_small));
				cell.setBackgroundColor(PDFUtil.rowheadercolor);
				cell.setBorderColor(PDFUtil.rowheadercolor);
			    cell.setPaddingBottom(5f);
				cell.setColspan(2);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SHARE_NAME"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) sharesList.get("shareName"), redactStr),PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SHARE_TYPE"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph((String) sharesList.get("shareType"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PATH"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTable.addCell(cell);				
				cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) sharesList.get("sharePath"),redactStr),PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.User_Limit"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph((String) sharesList.get("shareUserLimit"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTable.addCell(cell);
				cell = new PdfPCell(new Paragraph((String) sharesList.get("shareDesc"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTable.addCell(cell);	
				
				cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SHARE_PERMISSIONS"), PDFUtil.black_text_small));
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				pTable.addCell(cell);
				
				// A missing "sharePermissions" entry makes size() throw. The catch below then logs
				// it and stops the loop, so later shares are not written.
				List permissionList = (ArrayList) sharesList.get("sharePermissions");
				PdfPTable innerTable;
				int listSize = permissionList.size();
				// When there are no permissions, "--" fills the second column so the "Share
				// Permissions" label row still has two cells and is complete.
				if (listSize != 0) { 
					innerTable = new PdfPTable(4);
					// Relative widths summing to 110, so the user name column gets 40/110, about
					// 36% of the nested table.
					float[] innerWidths = { 40f, 20f, 30f, 20f };
					innerTable.setWidths(innerWidths);
					
					cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.USER_NAME"), fontProperties.white_text_small));
					cell.setBackgroundColor(PDFUtil.rowheadercolor);
				    cell.setPaddingBottom(5f);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					innerTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.READ_ACCESS"), fontProperties.white_text_small));
					cell.setBackgroundColor(PDFUtil.rowheadercolor);
				    cell.setPaddingBottom(5f);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					innerTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.CHANGE_ACCESS"), fontProperties.white_text_small));
					cell.setBackgroundColor(PDFUtil.rowheadercolor);
				    cell.setPaddingBottom(5f);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					innerTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FULL_ACCESS"), fontProperties.white_text_small));
					cell.setBackgroundColor(PDFUtil.rowheadercolor);
				    cell.setPaddingBottom(5f);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					innerTable.addCell(cell);
					// The row counter runs one ahead of hs. Even rows, starting with the second
					// permission, are shaded with oddrowcolor.
					int i = 0;
					for (int hs = 0; hs < listSize; hs++) {
						i++;
						Color colour = PDFUtil.WHITE;
						if (i % 2 == 0) {
							colour = PDFUtil.oddrowcolor;
						}
						// Each permission entry is read by the keys shareUserName, read, write and
						// fullControl, matching the four header cells above.
						Hashtable permissionHash = (Hashtable) permissionList.get(hs);
						cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String) permissionHash.get("shareUserName"),redactStr),PDFUtil.black_text_small));
						cell.setBackgroundColor(colour);
						cell.setBorderColor(fontProperties.BLUE_BORDER);
						cell.setColspan(1);
						innerTable.addCell(cell);						
						cell = new PdfPCell(new Paragraph((String) permissionHash.get("read"), PDFUtil.black_text_small));
						cell.setBackgroundColor(colour);
						cell.setBorderColor(fontProperties.BLUE_BORDER);
						cell.setColspan(1);
						innerTable.addCell(cell);
						cell = new PdfPCell(new Paragraph((String) permissionHash.get("write"), PDFUtil.black_text_small));
						cell.setBackgroundColor(colour);
						cell.setBorderColor(fontProperties.BLUE_BORDER);
						cell.setColspan(1);
						innerTable.addCell(cell);
						cell = new PdfPCell(new Paragraph((String) permissionHash.get("fullControl"), PDFUtil.black_text_small));
						cell.setBackgroundColor(colour);
						cell.setBorderColor(fontProperties.BLUE_BORDER);
						cell.setColspan(1);
						innerTable.addCell(cell);
					}
					pTable.setWidthPercentage(95f);
					pTable.setSpacingAfter(10f);
					// The whole permissions grid is nested in one cell, which becomes the value
					// column beside the "Share Permissions" label.
					cell = new PdfPCell(innerTable);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					pTable.addCell(cell);
					pTable.setWidthPercentage(100f);
					pTable.setSpacingAfter(10f);
				} else {
					cell = new PdfPCell(new Paragraph("--", PDFUtil.black_text_small));
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setBackgroundColor(PDFUtil.oddrowcolor);
					pTable.addCell(cell);
				}				
				
				pTable.setWidthPercentage(100f);
				pTable.setSpacingAfter(10f);
				document.add(pTable);
			}

		} catch (DocumentException ex) {
			out.log(Level.SEVERE,
					"Inventory Management : Computer Details Export PDF : Exception occured while setting shares info", ex);
		}  catch (Exception ex) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting shares info", ex);
		}
	}

	/**
	 * Method to add the system drivers information into the export PDF file	
	 */
	public void setSystemDriversData(Document document,Long resourceID) {
		PdfPCell cell;
		PdfPTable pTable;
		try {
			InvReportsUtil invReportsUtil = new InvReportsUtil();
			List sysDriverList = invReportsUtil.getSystemDriversDetails(resourceID);
			pTable = new PdfPTable(1);
			// The count comes from the fetched list, so the heading shows 0 when there are no
			// drivers, followed by a header-only table.
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.System_Drivers0",new Object[] { Integer.valueOf(sysDriverList.size())}),
															this.fontProperties.black_text_bold));
			cell.setColspan(1);
			cell.setBorder(0);
			pTable.addCell(cell);
			pTable.setWidthPercentage(100f);
			pTable.setSpacingAfter(3f);
			document.add(pTable);
					
			// The column count must equal the widths array length. Otherwise setWidths throws a
			// DocumentException and the driver table is skipped.
			pTable = new PdfPTable(9);
			// Relative widths summing to 135, so Remarks at 10 gets about 7.4% of the page width.
			float[] widths = { 15f, 15f, 20f, 20f, 15f, 15f, 10f,15f,10f };
			pTable.setWidths(widths);
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.driver.DEVICE_NAME"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			pTable.setWidths(widths);
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.driver.DEVICE_TYPE"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			pTable.setWidths(widths);
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DRIVER_VERSION"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.driver.DIGITAL_SIGNER"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.driver.DRIVER_DATE"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.views.common.Installed_At"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.driver.DRIVER_PROVIDER"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.REMARKS"), fontProperties.white_text_small));
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setPaddingBottom(5f);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			cell.setColspan(1);
			pTable.addCell(cell);
			
			int i = 0;
			// Each row adds exactly nine cells in header order. A column added or removed must
			// change the count, the widths, the header and this row together.
			for (Iterator iterator = sysDriverList.iterator(); iterator.hasNext();)
			{	
				// The counter starts at 1 before the test, so the first data row is white and
				// every second row gets oddrowcolor.
				i++;
				Color colour = PDFUtil.WHITE;
				if (i % 2 == 0) {
					colour = PDFUtil.oddrowcolor;
				}
				// Each driver entry is a Hashtable read by fixed keys. Its values are cast to
				// String, so a non-String value throws here and ends the table.
				Hashtable swDetailHash = (Hashtable) iterator.next();
						
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("deviceName"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("deviceType"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("manufacturer"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("driverVersion"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("digitalSigner"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("driverDate"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("installedDate"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("driverProvider"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
				cell = new PdfPCell(new Paragraph((String) swDetailHash.get("remarks"), PDFUtil.black_text_small));
				cell.setBackgroundColor(colour);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setColspan(1);
				pTable.addCell(cell);
				
			}
			pTable.setWidthPercentage(100f);
			pTable.setSpacingAfter(10f);				

			// All driver rows go into one table that is added only here. A failure while filling
			// it leaves the heading in the document with no table under it.
			document.add(pTable);			
		}catch (SyMException ex) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems drivers info", ex);
		}catch (DocumentException ex) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems drivers info", ex);
		} catch (Exception ex) {
			out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting systems drivers info", ex);
		}
	}

	
}
