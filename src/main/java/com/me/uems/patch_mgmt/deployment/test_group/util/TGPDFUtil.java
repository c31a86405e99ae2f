/*
 * Writes three sections of a test-group task report into an iText PDF document: its systems, the
 * patches already approved, and the patches not yet approved. Each section adds a localized
 * heading through PatchPDFUtil, then a table whose first row holds bold localized column titles.
 * The following rows come from the matching TestGroupUtil query for the task id and alternate
 * between white and the shared odd-row colour. Each method appends to the document it is given, so
 * the caller's call order sets the order of the sections. Any exception is logged and swallowed
 * rather than passed back.
 */
package com.me.uems.patch_mgmt.deployment.test_group.util;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.patch.PatchPDFUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TGPDFUtil
{
    /**
     * A shared named logger, so these messages go to the same log as any other code that asks for
     * the PatchManagementLogger name.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    
    public void setTGSystemDetails(Document doc, Long taskId)
    {
        try
        {
            PatchPDFUtil patchPDFUtil = new PatchPDFUtil();
            patchPDFUtil.addHeading(doc, I18N.getMsg("dc.patch.apd.SYSTEM_DETAILS_TITLE"));
            PdfPTable pTable	= new PdfPTable(8);
            float []widths = {12.5f,12.5f,12.5f,12.5f,12.5f,12.5f,12.5f,12.5f};
            // The widths are relative, so eight equal values give eight equal columns. The array
            // length must match the eight columns given to the table, or setWidths throws a
            // DocumentException.
            pTable.setWidths(widths);
            //Data for the PDF
            PdfPCell 		cell 	= new PdfPCell();
            ArrayList<String> keysList = new ArrayList<String>();
            keysList.add(I18N.getMsg("dc.common.COMP_NAME"));
            keysList.add(I18N.getMsg("dc.common.LOGGED_ON_USERS"));
            keysList.add(I18N.getMsg("dc.common.DOMAIN"));
            keysList.add(I18N.getMsg("dc.common.OPERATING_SYSTEM"));
            keysList.add(I18N.getMsg("dc.common.MISSING_PATCHES"));
            keysList.add(I18N.getMsg("dc.common.INSTALLED_PATCHES"));
            keysList.add(I18N.getMsg("dc.patch.xml.Failed_Patches"));
            keysList.add(I18N.getMsg("dc.common.SERVICE_PACK"));
            // The header row gets one bold cell per title with the odd-row background, and it
            // fills exactly the first table row because there are as many titles as columns.
            for(int i = 0; i<keysList.size(); i++) 
            {
                cell = new PdfPCell(new Paragraph(keysList.get(i),patchPDFUtil.black_text_bold));
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }
            // Each element is cast to a list of Strings for one system, and an empty result leaves
            // a table with only the header row.
            List scanDetailList = new TestGroupUtil().getTestGroupSystemViewDetails(taskId);
            int i = 0;
            for(Iterator iterator2 = scanDetailList.iterator(); iterator2.hasNext();){
                i++;
                Color colour= PDFUtil.WHITE;
                // The counter is 1 for the first data row, so rows 1, 3 and 5 stay white while
                // rows 2, 4 and 6 get the odd-row colour, the same colour as the header.
                if (i%2==0) {
                    colour= PDFUtil.oddrowcolor;
                }
                ArrayList systemDetailsList = (ArrayList)iterator2.next();
                // Cells fill the table left to right and wrap after eight, so a row list of any
                // other size shifts every later value into the wrong column. A non-String element
                // throws ClassCastException, which the last catch handles.
                for (int j = 0; j < systemDetailsList.size(); j++){
                    cell = new PdfPCell(new Paragraph((String)systemDetailsList.get(j),PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);
                }
            }
            // Stretches the table to the full width between the page margins and leaves 10 points
            // of space before whatever the next section adds.
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10);
            doc.add(pTable);
        }
        catch(SyMException ex1){
                logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting system deploy info", 
                    ex1);
        } 
        catch (DocumentException ex2) {
                logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting system deploy info", 
                    ex2);
        }
        catch(Exception ex2){
                logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting system deploy info", 
                    ex2);
        }
    }
    /**
     * Same layout as the system table, but with nine columns filled from
     * getTGApprovedPatchesDetails for the task.
     */
    public void setTGApprovedPatchesDetails(Document doc, Long taskId){
        try
        {
            PatchPDFUtil patchPDFUtil = new PatchPDFUtil();
            patchPDFUtil.addHeading(doc, I18N.getMsg("dc.admin.testgrp.recently_approved_patches"));
            PdfPTable pTable	= new PdfPTable(9);
            // Nine relative widths of 11.1 sum to 99.9, not 100, but only their ratios matter, so
            // the columns are still equal.
            float []widths = {11.1f,11.1f,11.1f,11.1f,11.1f,11.1f,11.1f,11.1f,11.1f};
            pTable.setWidths(widths);
            //Data for the PDF
            PdfPCell 		cell 	= new PdfPCell();
            ArrayList<String> keysList = new ArrayList<String>();
            keysList.add(I18N.getMsg("dc.common.PATCH_ID"));
            keysList.add(I18N.getMsg("dc.patch.common.BULLETIN_ID"));
            keysList.add(I18N.getMsg("dc.common.PATCH_DESCRIPTION"));
            keysList.add(I18N.getMsg("dc.admin.testgrp.approved_on"));
            keysList.add(I18N.getMsg("dc.admin.testgrp.approved_by"));
            keysList.add(I18N.getMsg("dc.common.MISSING_SYSTEMS"));
            keysList.add(I18N.getMsg("dc.common.INSTALLED_SYSTEMS"));
            keysList.add(I18N.getMsg("dc.common.FAILED_SYSTEMS"));
            keysList.add(I18N.getMsg("dc.common.RELEASE_DATE"));
            for(int i = 0; i<keysList.size(); i++) 
            {
                cell = new PdfPCell(new Paragraph(keysList.get(i),patchPDFUtil.black_text_bold));
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }
            List patchDetailList = new TestGroupUtil().getTGApprovedPatchesDetails(taskId);
            int i = 0;
            for(Iterator iterator2 = patchDetailList.iterator(); iterator2.hasNext();){
                i++;
                Color colour= PDFUtil.WHITE;
                if (i%2==0) {
                    colour= PDFUtil.oddrowcolor;
                }
                ArrayList patchDetailsHash = (ArrayList)iterator2.next();
                // Each row list must hold nine Strings to stay aligned under the nine titles,
                // since the table wraps to a new row after every ninth cell.
                for (int j = 0; j < patchDetailsHash.size(); j++){
                    cell = new PdfPCell(new Paragraph((String)patchDetailsHash.get(j),PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);
                }
            }
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10);
            doc.add(pTable);
        }
        catch(SyMException ex1){
                logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting approved patches info", 
                    ex1);
        } 
        catch (DocumentException ex2) {
                logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting approved patches info", 
                    ex2);
        }
        catch(Exception ex2){
                logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting approved patches info", 
                    ex2);
        }
    }
    
    
    /**
     * A seven-column variant whose header has no approved-on or approved-by columns, filled from
     * getTGNotApprovedPatchesDetails.
     */
    public void setTGNotApprovedPatchesDetails(Document doc, Long taskId){
        try
        {
            PatchPDFUtil patchPDFUtil = new PatchPDFUtil();
            patchPDFUtil.addHeading(doc, I18N.getMsg("dc.admin.testgrp.patches_not_approved"));
            PdfPTable pTable	= new PdfPTable(7);
            // Seven widths of 14.2 sum to 99.4, and as relative widths they still give seven equal
            // columns.
            float []widths = {14.2f,14.2f,14.2f,14.2f,14.2f,14.2f,14.2f};
            pTable.setWidths(widths);
            //Data for the PDF
            ArrayList<String> keysList = new ArrayList<String>();
            PdfPCell 		cell 	= new PdfPCell();
            keysList.add(I18N.getMsg("dc.common.PATCH_ID"));
            keysList.add(I18N.getMsg("dc.patch.common.BULLETIN_ID"));
            keysList.add(I18N.getMsg("dc.common.PATCH_DESCRIPTION"));
            keysList.add(I18N.getMsg("dc.common.MISSING_SYSTEMS"));
            keysList.add(I18N.getMsg("dc.common.INSTALLED_SYSTEMS"));
            keysList.add(I18N.getMsg("dc.common.FAILED_SYSTEMS"));
            keysList.add(I18N.getMsg("dc.common.RELEASE_DATE"));
            for(int i = 0; i<keysList.size(); i++) 
            {
                cell = new PdfPCell(new Paragraph(keysList.get(i),patchPDFUtil.black_text_bold));
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
            }
            List patchDetailList = new TestGroupUtil().getTGNotApprovedPatchesDetails(taskId);
            int i = 0;
            for(Iterator iterator2 = patchDetailList.iterator(); iterator2.hasNext();){
                i++;
                Color colour= PDFUtil.WHITE;
                if (i%2==0) {
                    colour= PDFUtil.oddrowcolor;
                }
                ArrayList patchDetailsHash = (ArrayList)iterator2.next();
                // Each row list must have seven Strings, matching the seven titles above, or
                // values drift under the wrong headers.
                for (int j = 0; j < patchDetailsHash.size(); j++){
                    cell = new PdfPCell(new Paragraph((String)patchDetailsHash.get(j),PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(patchPDFUtil.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);
                }
            }
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10);
            doc.add(pTable);
        }
        catch(SyMException ex1){
                logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting unapproved patches info", 
                    ex1);
        } 
        catch (DocumentException ex2) {
                logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting unapproved patches info", 
                    ex2);
        }
        catch(Exception ex2){
                logger.log(Level.SEVERE, "Patch Management : Task Details Export PDF : Exception occured while setting unapproved patches  info", 
                    ex2);
        }
    }
}
