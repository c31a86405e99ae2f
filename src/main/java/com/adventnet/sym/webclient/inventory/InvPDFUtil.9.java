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
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.awt.Color;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvPDFUtil
{
	static Logger out = Logger.getLogger(className);
	private final FontProperties fontProperties = new FontProperties();

	private void addLogicalDriveDetails(List hdHash,Document document) {
		try {
        	int partitions = hdHash.size();

			String partitionStr = I18N.getMsg("dc.wc.inv.common.Logical_Disk_Partitions_") + partitions;
			PdfPTable pTable = new PdfPTable(5);
			// Five relative widths, one per column, summing to 100. Their count must match the
			// five columns of the table.
			float[] widths = {10f, 15f, 15f, 10f, 50f};
			pTable.setWidths(widths);

			PdfPCell cell = new PdfPCell(new Paragraph(partitionStr,fontProperties.black_text_bold));
			// The partition count line spans all five columns, so it takes up a full row on its
			// own.
			cell.setColspan(5);
			cell.setBorderColor(fontProperties.BLUE_BORDER);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Volume_SerialNumber"),fontProperties.white_text_small));
			cell.setColspan(1);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.NAME"),fontProperties.white_text_small));
			cell.setColspan(1);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FILE_SYSTEM"),fontProperties.white_text_small));
			cell.setColspan(1);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Media_Type"),fontProperties.white_text_small));
			cell.setColspan(1);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			pTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.Disk_Usage"),fontProperties.white_text_small));
			cell.setColspan(1);
			cell.setBorderColor(PDFUtil.rowheadercolor);
			cell.setBackgroundColor(PDFUtil.rowheadercolor);
			cell.setPaddingBottom(5);
			pTable.addCell(cell);

			String hdSpace;
			Color color;
			int count = 1;

			for (Iterator iterator = hdHash.iterator(); iterator.hasNext();) {
				color = Color.WHITE;

				// count starts at 1, so the first row is white and the 2nd, 4th, and later even
				// rows use oddrowcolor.
				if(count % 2 == 0) {
					color = PDFUtil.oddrowcolor;
				}

				// Each element must be a Hashtable whose cell values are Strings. Any other type
				// throws ClassCastException, which the catch below only logs, so the whole table
				// is left out of the document.
				Hashtable hdDetail = (Hashtable)iterator.next();

				// Each drive adds exactly five cells in header order, which keeps every row
				// aligned with the five columns.
				cell = new PdfPCell(new Paragraph((String)hdDetail.get("VOLUME_SERIAL_NUMBER"),PDFUtil.black_text_small));
				cell.setColspan(1);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(color);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String)hdDetail.get("NAME"),PDFUtil.black_text_small));
				cell.setColspan(1);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(color);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String)hdDetail.get("FILE_SYSTEM"),PDFUtil.black_text_small));
				cell.setColspan(1);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(color);
				pTable.addCell(cell);

				cell = new PdfPCell(new Paragraph((String)hdDetail.get("MEDIA_TYPE"),PDFUtil.black_text_small));
				cell.setColspan(1);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(color);
				pTable.addCell(cell);

				// Six arguments fill the usage message in this order: total and its units, used
				// space and its units, free space and its units.
				hdSpace = I18N.getMsg("dc.wc.inv.common.Total__01_Used",new Object[]{hdDetail.get("TOTAL"),hdDetail.get("UNITS"),hdDetail.get("USED_SPACE"),hdDetail.get("USED_UNITS"),hdDetail.get("FREE_SPACE"),hdDetail.get("FREE_UNITS")});

				cell = new PdfPCell(new Paragraph(hdSpace,PDFUtil.black_text_small));
				cell.setColspan(1);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(color);
				pTable.addCell(cell);

				count++;
			}

			pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(5);
			document.add(pTable);
		} catch (DocumentException ex) {
			// Failures are logged and not rethrown. The caller gets no signal that the drive table
			// is missing from the document.
			out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex);
        } catch (Exception ex) {
			out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex);
        }
    }

    /**
     * This method is used to create Mac OSX Firewall details PDF.
     * @param document used to add elements to the PDF.
     * @param resourceID Resource ID of the device
     */
    public void setMacFirewallData(Document document, Long resourceID) {
        try {
            List<HashMap<String, String>> macFirewallDetailsList = InvSecurityUtil.getMacFirewallDetailsList(resourceID);
            // The Firewall title is written only when there is at least one entry, so a device
            // with no data gets no empty heading.
            if (macFirewallDetailsList.size() > 0) {
                PdfPTable titleTable = new PdfPTable(1);
                PdfPCell titleCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FIREWALL"), fontProperties.dark_blue_text_small));
                titleCell.setColspan(1);
                titleCell.setBorder(0);
                titleTable.addCell(titleCell);
                titleTable.setWidthPercentage(100);
                titleTable.setSpacingAfter(5);
                titleTable.setSpacingBefore(5);
                document.add(titleTable);
            }
            // Each firewall entry gets its own two-column table of label/value rows: global state,
            // stealth mode, and downloaded signed software.
            for (HashMap<String, String> macFirewallDetails : macFirewallDetailsList) {
                Color colour = PDFUtil.WHITE;
                PdfPTable pTable = new PdfPTable(2);
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(5);
                pTable.setSpacingBefore(10);
                PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.GLOBAL_STATE"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFirewallDetails.get("GLOBAL_STATE"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.STEALTH"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFirewallDetails.get("STEALTH_ENABLED"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.ALLOW_DOWNLOADED_SIGNED_SOFTWARE"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFirewallDetails.get("ALLOW_DOWNLOAD_SIGNED"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100);
                // This call comes after the earlier setSpacingAfter(5), so each firewall table
                // ends up with spacing of 10 after it.
                pTable.setSpacingAfter(10);
                document.add(pTable);
            }
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex);
        }
    }
    
    /**
     * Fetch the FileVault details and add to the Document.
     * @param document document the FileVault tables are added to
     * @param resourceID Resource ID of the device
     */
    public void setMacFileVaultData(Document document, Long resourceID) {
        try {
            List<HashMap<String, String>> macFileVaultDetailsList = InvSecurityUtil.getMacFileVaultDetailsList(resourceID);
            // The FileVault title is written only when the list is non-empty, the same as the
            // firewall section.
            if (macFileVaultDetailsList.size() > 0) {
                PdfPTable titleTable = new PdfPTable(1);
                PdfPCell titleCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.FILEVAULT"), fontProperties.dark_blue_text_small));
                titleCell.setColspan(1);
                titleCell.setBorder(0);
                titleTable.addCell(titleCell);
                titleTable.setWidthPercentage(100);
                titleTable.setSpacingAfter(5);
                titleTable.setSpacingBefore(5);
                document.add(titleTable);
            }
            // Each FileVault entry becomes a separate two-column table with five label/value rows.
            for (HashMap<String, String> macFileVaultDetails : macFileVaultDetailsList) {
                Color colour = PDFUtil.WHITE;
                PdfPTable pTable = new PdfPTable(2);
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(5);
                pTable.setSpacingBefore(10);
                PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.STATUS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFileVaultDetails.get("FILEVAULT_STATUS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.HAS_PRIVATE_RECOVERY_KEY"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFileVaultDetails.get("HAS_PRIVATE_KEY"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.HAS_INSTITUTIONAL_RECOVERY_KEY"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFileVaultDetails.get("HAS_INSTITUTIONAL_KEY"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.AUTHENTICATED_USERS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFileVaultDetails.get("AUTHENTICATED_USERS"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.security.SUPPORT_FOR_AUTHORIZED_RESTART"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(macFileVaultDetails.get("SUPPORT_AUTH_RESTART"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100);
                // This later value replaces the earlier spacing of 5, so each FileVault table has
                // 10 after it.
                pTable.setSpacingAfter(10);
                document.add(pTable);
            }
        } catch (DocumentException ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting software info", ex);
        }
    }
    
    /**
     * Export Mac SIP info into pdf document
     * @param document document the security section is added to
     * @param resourceID Resource ID of the device
     */
    public void setMacSIPStatus(Document document, Long resourceID) {
        try {
            // Header
            PdfPTable headingTable = new PdfPTable(1);
            PdfPCell headerCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SECURITY"), fontProperties.tab_title));
            headerCell.setBackgroundColor(fontProperties.BLUE_BACKGROUND);
            headerCell.setColspan(1);
            headerCell.setBorder(0);
            headingTable.addCell(headerCell);
            headingTable.setWidthPercentage(100);
            headingTable.setSpacingBefore(10);
            headingTable.setSpacingAfter(5);
            document.add(headingTable);
            
            HashMap<String, String> sipMap = InvSecurityUtil.getMacSIPDetail(resourceID);
            // With an empty map only the heading is written and no SIP table follows.
            if (!sipMap.isEmpty()) {
                Color colour = PDFUtil.WHITE;
                PdfPTable pTable = new PdfPTable(2);
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(5);
                pTable.setSpacingBefore(10);
                PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.SIP"), PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                String sipStatus = sipMap.get("MAC_SIP_ENABLED");
                // A map without the MAC_SIP_ENABLED key shows the literal text "Unknown", which is
                // not looked up through I18N.
                if (sipStatus == null) sipStatus = "Unknown";
                cell = new PdfPCell(new Paragraph(sipStatus, PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(10);
                document.add(pTable);
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting Mac SIP info", e);
        }
    }
    
    /**
     * Export missing patch details into pdf document
     * @param document document the missing patches table is added to
     * @param resourceID Resource ID of the device
     */    
    public void setMissingPatchesData(Document document,Long resourceID) {
    	try {
        	addHeading(document,"missingpatches");

			PdfPTable pTable = new PdfPTable(10);
			// Ten relative widths, one per column, summing to 100. Their count must match the ten
			// columns passed to the table.
			float[] widths = {7f, 8f, 15f, 15f, 8f, 7f, 10f, 10f, 10f, 10f};
			pTable.setWidths(widths);

		    // The headers here and the columns array below must keep the same length and order.
		    // Each one fills the same position in the ten-column table, so adding or moving a
		    // column means changing both arrays and the widths.
		    String[] headers = {"dc.common.PATCH_ID","dc.patch.common.BULLETIN_ID","dc.common.PATCH_NAME","dc.common.PATCH_DESCRIPTION","dc.common.SEVERITY","dc.common.VENDOR","dc.common.PATCH_TYPE","dc.common.APPROVE_STATUS","dc.common.DOWNLOAD_STATUS","dc.common.RELEASE_DATE"};
            for(String header: headers) {
            	PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg(header),fontProperties.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }

            List missingPatchesDetails = new InvReportsUtil().getMissingPatchDetails(resourceID);

            int i = 0;
            Color colour;

			String[] columns = {"patchId","bulletinId","patchName","patchDescription","severityName","vendorName","patchType","approvalStatus","downloadStatus","releaseDate"};

            for( Iterator iterator = missingPatchesDetails.iterator();iterator.hasNext();) {
                colour = PDFUtil.WHITE;

                // The counter is raised before the parity test, so the first row stays white and
                // every second row gets oddrowcolor.
                i++;

                if(i % 2 == 0) {
                    colour = PDFUtil.oddrowcolor;
                }

                Hashtable patchDetailsHash = (Hashtable)iterator.next();

                // Every patch row adds exactly ten cells, one per column key. Any other count
                // would shift later cells into the wrong columns.
                for(String column: columns) {
                	Object columnValue = patchDetailsHash.get(column);
                	// String.valueOf turns a missing key into the text "null" in the PDF rather
                	// than throwing, so absent values still keep the row aligned.
                	PdfPCell cell = new PdfPCell(new Paragraph(String.valueOf(columnValue),PDFUtil.black_text_small));
					cell.setBackgroundColor(colour);
					cell.setBorderColor(fontProperties.BLUE_BORDER);
					cell.setColspan(1);
					pTable.addCell(cell);
                }
            }

            // The table is added even when there are no patches, so the header row always appears.
            // The no-data row below is then added as a separate table.
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10);
            document.add(pTable);

            // When no patches are found, a single no-data row is placed under the header-only
            // table.
            if(missingPatchesDetails.size() == 0) {
				PdfPTable pTableNew = new PdfPTable(1);

				String title = I18N.getMsg("dc.conf.resbrowser.no_data_avil");
				PdfPCell cell = new PdfPCell(new Paragraph(title,PDFUtil.black_text_small));
				cell.setColspan(1);
				cell.setBorderColor(fontProperties.BLUE_BORDER);
				cell.setBackgroundColor(PDFUtil.oddrowcolor);
				pTableNew.addCell(cell);
				pTableNew.setWidthPercentage(100);
				pTableNew.setSpacingAfter(15);
				document.add(pTableNew);
            }

        } catch (SyMException e) {
			out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : SyMException occured while setting missing patches info",e);
        } catch (Exception e) {
			out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting missing patches info",e);
        }
    }

}
