/*
 * Renders two sections of an APD task's PDF export as tables using the lowagie PDF library. Each
 * public method adds a localized heading through PatchPDFUtil and builds a header row of shaded
 * bold labels. It then fetches per-branch detail rows for the task from APDReportUtil and adds one
 * cell per column for each row, alternating white and shaded backgrounds. Finally it appends the
 * table to the caller's Document. Document.add needs an open document, so the caller opens it
 * first. Both methods share the fonts, border colour and PatchPDFUtil instance held in fields.
 */
package com.me.uems.patch_mgmt.deployment.apd.export.util;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.patch.PatchPDFUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.uems.patch_mgmt.deployment.apd.util.APDReportUtil;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APDExportUtil {
	String className = APDExportUtil.class.getName();
	/**
	 * Logger named after this class; every error in both methods is written here.
	 */
	Logger out = Logger.getLogger(className);
	private Logger logger = Logger.getLogger("PatchManagementLogger");
	/**
	 * Border colour applied to every header and data cell in both tables.
	 */
	public final Color BLUE_BORDER =  new Color(16777215);
	public final Color BLUE_BACKGROUND = new Color(686010);
	/**
	 * Bold 8-point font for header labels; data cells use PDFUtil.black_text_small instead.
	 */
	public Font black_text_bold = FontFactory.getFont("Lato", 8, Font.BOLD, Color.BLACK);
	public Font white_text_small = FontFactory.getFont("Lato", 8, Font.NORMAL,
			Color.WHITE);

	/**
	 * Fetched once per APDExportUtil object and used only to write the section headings.
	 */
	PatchPDFUtil patchPDFUtil=PatchPDFUtil.getInstance();

	/**
	 * Appends the patch download summary for taskId in eight columns: branch, patch id, bulletin
	 * id, description, download status, download time, size and remarks. The heading is written
	 * before anything that can fail, so a later failure leaves the heading in the document without
	 * its table.
	 */
	public void setAPDTaskDirectDownloadData(Document doc,Long taskId){
		 try{  
			 patchPDFUtil.addHeading(doc, I18N.getMsg("dc.patch.apd.graph.PATCH_DOWNLOAD_SUMMARY"));     			 
		    	PdfPTable pTable = new PdfPTable(8);
		    	// Widths are relative and sum to 110, so the branch column gets 15/110 of the
		    	// width, about 13.6%, and patch id gets 10/110, about 9.1%. The later
		    	// setWidthPercentage(100) stretches the table across the page's usable width.
		    	float[] widths = new float[] {15, 10,10,10 ,10, 15,  15, 15 };
		    	pTable.setWidths(widths);
		    	// Header cells use the shaded row colour. The order of these eight addCell calls
		    	// fixes the column order, and the data cells below must follow the same order.
		    	PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.REMOTE_OFFICE"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);   
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PATCH_ID"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);  
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.patch.common.BULLETIN_ID"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PATCH_DESCRIPTION"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DOWNLOAD_STATUS"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.patch.xml.Download_Time"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.patch.xml.Size_(in_KB)"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.REMARKS"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);
		    	
		    	// i counts data rows from 1: row 1 (i=1) is white, row 2 (i=2) shaded, row 3
		    	// white, and so on.
		    	int i=0;
		    	APDReportUtil apdReportUtil= new APDReportUtil();
				// Each entry is a Hashtable keyed by the names read below; an empty list yields a
				// table with only the header row.
				List downloadDetailList=apdReportUtil.getAPDBOPatchDownloadDetails(taskId,false,0L);
				for (Iterator iterator = downloadDetailList.iterator(); iterator.hasNext();) {
					i++;

					Color colour = PDFUtil.WHITE;
					if (i % 2 == 0) {
						colour = PDFUtil.oddrowcolor;
					}
					
					Hashtable downloadDetailHash =(Hashtable) iterator.next();
					
					// branchName and patchId go through toString, so they may be any type but must
					// be present. A null value throws, and the catch below then drops the whole
					// table.
					cell = new PdfPCell(new Paragraph(downloadDetailHash.get("branchName").toString(), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
				    		cell.setBorderColor(BLUE_BORDER);
				    		cell.setColspan(1);
					pTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph(downloadDetailHash.get("patchId").toString(), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
					    	cell.setBorderColor(BLUE_BORDER);
					    	cell.setColspan(1);
					pTable.addCell(cell);
					
					// The remaining values are cast to String, so a value of another type raises
					// ClassCastException and the table is not added.
					cell = new PdfPCell(new Paragraph((String)downloadDetailHash.get("bulletinId"), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
				    	    cell.setBorderColor(BLUE_BORDER);
				    	    cell.setColspan(1);
					pTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph((String)downloadDetailHash.get("description"), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
						    cell.setBorderColor(BLUE_BORDER);
						    cell.setColspan(1);
					pTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph((String)downloadDetailHash.get("dloadStatus"), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
						    cell.setBorderColor(BLUE_BORDER);
						    cell.setColspan(1);
					pTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph((String)downloadDetailHash.get("dloadTime"), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
						    cell.setBorderColor(BLUE_BORDER);
						    cell.setColspan(1);
					pTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph((String)downloadDetailHash.get("size"), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
						    cell.setBorderColor(BLUE_BORDER);
						    cell.setColspan(1);
					pTable.addCell(cell);
					
					// Each data row adds exactly eight cells, matching the column count so rows
					// stay aligned. Adding a field means changing the header, the widths array and
					// the PdfPTable size together.
					cell = new PdfPCell(new Paragraph((String)downloadDetailHash.get("remarks"), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
							cell.setBorderColor(BLUE_BORDER);
							cell.setColspan(1);
					pTable.addCell(cell);
					
				}
				pTable.setWidthPercentage(100);
		    	// Leaves 20 points of space below the table before whatever is added next.
		    	pTable.setSpacingAfter(20);
			 // The table reaches the document only here, after every row is built, so a failure
			 // midway adds no partial table.
			 doc.add(pTable);
		 }catch(SyMException ex){
			 // Lookup, table-building and Document.add failures all end here or in the two
			 // handlers below. Each is logged at SEVERE with the same message and not rethrown, so
			 // the caller carries on with its next section.
			 out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting download info", ex);
		 }catch(DocumentException ex){
			 out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting download info", ex);
		 }catch(Exception ex){
			 out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting download info", ex);
		 }
	}
	 /**
	  * Appends the dependency-file download section for taskId in the same layout, with seven
	  * columns: branch, file id, file name, download status, download time, size and remarks.
	  */
	 public void setAPDTaskDSDepFileFailedData(Document doc,Long taskId){
		 try{  
			 patchPDFUtil.addHeading(doc, I18N.getMsg("dc.patch.apd.graph.DEP_FILE_DOWN_FAIL_SUMMARY"));     			 
		    	PdfPTable pTable = new PdfPTable(7);
		    	// These seven relative widths sum to 100, so each equals its percentage: 15% for
		    	// every column except download time, which gets 10%.
		    	float[] widths = new float[] {15, 15,15,15,10 ,15,  15};
		    	pTable.setWidths(widths);
		    	PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.REMOTE_OFFICE"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);   
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.windowslivetools.shares.File_ID"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);  
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.patch.xml.Dep_File_Name"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DOWNLOAD_STATUS"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.patch.xml.Download_Time"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.patch.xml.Size_(in_KB)"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);
		    	cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.REMARKS"),black_text_bold));
		    	cell.setBackgroundColor(PDFUtil.oddrowcolor);
				cell.setBorderColor(BLUE_BORDER);
				cell.setColspan(1);
		    	pTable.addCell(cell);
		    	// Same banding as the patch table: odd-numbered rows white, even-numbered rows
		    	// shaded.
		    	int i=0;
		    	
		    	APDReportUtil apdReportUtil= new APDReportUtil();
				// Rows come from the file-level lookup with the same extra arguments as the patch
				// section; an empty list gives a header-only table.
				List downloadDetailList=apdReportUtil.getAPDBOFileDownloadDetails(taskId,false,0L);
				for (Iterator iterator = downloadDetailList.iterator(); iterator.hasNext();) {
					i++;
					Color colour = PDFUtil.WHITE;
					if (i % 2 == 0) {
						colour = PDFUtil.oddrowcolor;
					}
					
					Hashtable downloadDetailHash =(Hashtable) iterator.next();
					
					cell = new PdfPCell(new Paragraph(downloadDetailHash.get("branchName").toString(), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
				    	    cell.setBorderColor(BLUE_BORDER);
				    	    cell.setColspan(1);
					pTable.addCell(cell);
					
					// fileId is read with toString like branchName, so it need not be a String but
					// must not be null.
					cell = new PdfPCell(new Paragraph(downloadDetailHash.get("fileId").toString(), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
				    	    cell.setBorderColor(BLUE_BORDER);
				    	    cell.setColspan(1);
					pTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph((String)downloadDetailHash.get("fileName"), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
				    	    cell.setBorderColor(BLUE_BORDER);
				    	    cell.setColspan(1);
					pTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph((String)downloadDetailHash.get("dloadStatus"), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
						    cell.setBorderColor(BLUE_BORDER);
						    cell.setColspan(1);
					pTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph((String)downloadDetailHash.get("dloadTime"), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
						    cell.setBorderColor(BLUE_BORDER);
						    cell.setColspan(1);
					pTable.addCell(cell);
					
					cell = new PdfPCell(new Paragraph((String)downloadDetailHash.get("size"), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
						    cell.setBorderColor(BLUE_BORDER);
						    cell.setColspan(1);
					pTable.addCell(cell);
					
					// This is the seventh cell of the row; the cell count must stay equal to the
					// seven columns or later rows shift across columns.
					cell = new PdfPCell(new Paragraph((String)downloadDetailHash.get("remarks"), PDFUtil.black_text_small));
							cell.setBackgroundColor(colour);
							cell.setBorderColor(BLUE_BORDER);
							cell.setColspan(1);
					pTable.addCell(cell);
				}
				pTable.setWidthPercentage(100);
		    	pTable.setSpacingAfter(20);
			 // As in the patch section, the table is added only after all rows succeed.
			 doc.add(pTable);
		 }catch(SyMException ex){
			 // Failures are logged with the same message as the patch section, which does not say
			 // which section failed.
			 out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting download info", ex);
		 }catch(DocumentException ex){
			 out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting download info", ex);
		 }catch(Exception ex){
			 out.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting download info", ex);
		 }
	}	
}
