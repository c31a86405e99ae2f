package com.adventnet.sym.webclient.inventory;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.inventory.core.pdf.FontProperties;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes inventory details into an iText PDF document, using the fonts and colours from
 * FontProperties and PDFUtil.
 */
public class InvPDFUtil {

    private final FontProperties fontProperties = new FontProperties();

    static Logger out = Logger.getLogger(className);
    
    
       /**
        * Renders the software history as two sections, added and then removed. A section appears
        * only when its count is above zero. Keys read from swHistory are swAddedCount and
        * swRemovedCount (Integer) and swAddedList and swRemovedList (List of Hashtable). Failures
        * inside a section are logged and not rethrown, so the caller is never told that a section
        * is missing.
        */
       private void addSoftwareHistory(Hashtable swHistory, com.lowagie.text.Document document) {
        // This line sits outside the try, so a missing count key causes a NullPointerException on
        // unboxing, and that exception reaches the caller.
        int swAddedCount=(Integer)swHistory.get("swAddedCount");
        if(swAddedCount>0){
        try{
                    // A one-column, borderless table holds the section heading. The count fills
                    // the message argument, for example a count of 4 is passed as {4}.
                    PdfPTable pTable = new PdfPTable(1);
                     PdfPCell cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Software_Added0",new Object[]{swAddedCount}),fontProperties.black_text_bold));                            
                    cell.setColspan(1);
                    cell.setBorder(0);
                    pTable.addCell(cell);
                    pTable.setWidthPercentage(100);
                    pTable.setSpacingAfter(3f);
                    // The heading is added before the rows are built. If anything later in this
                    // section fails, the PDF shows the heading with no table under it.
                    document.add(pTable);
                    // Seven columns. The seven header cells and the seven cells added for each row
                    // below must stay in step, or cells shift into the wrong columns.
                    pTable=new PdfPTable(7);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_NAME",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.VERSION",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.ACCESS_TYPE",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LICENSE_TYPE",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.USAGE",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.INSTALLED_DATE",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                List swAddedList=(List)swHistory.get("swAddedList");
                Hashtable swHistoryHash=null;
                Color rowColour=PDFUtil.WHITE;
                // A missing swAddedList throws a NullPointerException here. The generic catch
                // below logs it.
                Iterator iterator=swAddedList.iterator();
                while(iterator.hasNext()){
                    swHistoryHash=(Hashtable)iterator.next();
                    String style=(String)swHistoryHash.get("STYLE");
                    // This is reset on every row so that a row without the "zebra" style is white
                    // even when it follows a zebra row. Shading follows each row's STYLE value,
                    // not its position in the list.
                    rowColour = PDFUtil.WHITE;
                    if ("zebra".equals(style)) {
                         rowColour = PDFUtil.oddrowcolor;
                     }
                     // Every value is cast to String. A value of another type throws a
                     // ClassCastException, and the whole table for this section is dropped.
                     cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("SOFTWARE_NAME"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("VERSION"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);   
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("MANUFACTURER"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);   
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("ACCESS_TYPE"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);   
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("LICENSE_TYPE"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell); 
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("USAGE"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("INSTALLED_DATE"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);
                    
                }
                pTable.setWidthPercentage(100);
                pTable.setSpacingAfter(5f);
                // The table reaches the document only after every row is built, so the rows of a
                // section are either all written or none are.
                document.add(pTable);
    }
    catch (com.lowagie.text.DocumentException  ex) {
         out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting history info", ex);
    }
    catch(Exception ex){
        out.log(Level.SEVERE, "Inventory Management : Exception occured :", ex);
    }        
        }
                // This is outside the added section's try, so it runs even if that section failed.
                // As with the added count, a missing key throws a NullPointerException to the
                // caller.
                int swRemovedCount=(Integer)swHistory.get("swRemovedCount");
        if(swRemovedCount>0){
        try{
                    PdfPTable pTable = new PdfPTable(1);
                     PdfPCell cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Software_Removed0",new Object[]{swRemovedCount}),fontProperties.black_text_bold));                            
                    cell.setColspan(1);
                    cell.setBorder(0);
                    pTable.addCell(cell);
                    pTable.setWidthPercentage(100);
                    pTable.setSpacingAfter(5f);
                    document.add(pTable);
                    // Five columns. Removed rows carry no USAGE or INSTALLED_DATE, so the header
                    // and each row must add exactly five cells.
                    pTable=new PdfPTable(5);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_NAME",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    // This header uses the SOFTWARE_VERSION label, while each row still reads the
                    // VERSION key.
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SOFTWARE_VERSION",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.ACCESS_TYPE",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    cell=new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LICENSE_TYPE",new Object[]{}),fontProperties.white_text_small));                            
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    pTable.addCell(cell);
                    
                List swRemovedList=(List)swHistory.get("swRemovedList");
                Hashtable swHistoryHash=null;
                Color rowColour=PDFUtil.WHITE;                
                // A missing swRemovedList throws a NullPointerException here, after the heading
                // has already been added.
                Iterator iterator=swRemovedList.iterator();
                while(iterator.hasNext()){
                    swHistoryHash=(Hashtable)iterator.next();
                    String style=(String)swHistoryHash.get("STYLE");
                    // This is reset on every row, as in the added section, so shading depends only
                    // on each row's STYLE.
                    rowColour = PDFUtil.WHITE;
                    if ("zebra".equals(style)) {
                         rowColour = PDFUtil.oddrowcolor;
                     }
                     cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("SOFTWARE_NAME"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("VERSION"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);   
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("MANUFACTURER"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);   
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("ACCESS_TYPE"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell);   
                    
                    cell=new PdfPCell(new Paragraph((String)swHistoryHash.get("LICENSE_TYPE"),PDFUtil.black_text_small));                                                
                    cell.setBackgroundColor(rowColour);
                    cell.setColspan(1);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    pTable.addCell(cell); 
                    
                }
                
                pTable.setWidthPercentage(100);
                 pTable.setSpacingAfter(3f);
                // As with the added section, this table is written only after all of its rows are
                // built.
                document.add(pTable);
    }
    catch (com.lowagie.text.DocumentException  ex) {
         out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting history info", ex);
    }
    catch(Exception ex){
        out.log(Level.SEVERE, "Inventory Management : Exception occured :", ex);
    }        
        }

           
       }
}
