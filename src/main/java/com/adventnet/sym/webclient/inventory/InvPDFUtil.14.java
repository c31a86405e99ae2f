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

/**
 * Builds PDF sections of the computer inventory export. Header fonts and the border colour come
 * from this instance's FontProperties. Row text and background colours come from PDFUtil.
 */
public class InvPDFUtil {

    static Logger out = Logger.getLogger(InvPDFUtil.className);
    private final FontProperties fontProperties = new FontProperties();

    /**
     * Writes the system users section for one resource: a title line with the user count, then one
     * 15-column table with a header row and one row per user. On an empty list the title shows 0
     * and the table has only its header row. Every exception is caught and logged, so the caller
     * never learns that the section failed.
     */
    public void setSystemUsersData(Document document, Long resourceID,String redactStr) {
        try {
          // If this returns null, size() throws a NullPointerException below. The last catch logs
          // it and nothing is added to the document.
          List sysUserList = new InvReportsUtil().getSystemUsersDetails(resourceID, "InvSystemUsers");

          //System Users Field Header
          PdfPTable pTable = new PdfPTable(1);

          // The message is given the list size as its only argument. A single borderless cell then
          // spans the full-width title table.
          PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.System_Users0",new Object[]{ Integer.valueOf(sysUserList.size()) }), fontProperties.black_text_bold));
          cell.setColspan(1);
          cell.setBorder(0);
          pTable.addCell(cell);
          pTable.setWidthPercentage(100);
          pTable.setSpacingAfter(3);
          // The title table is written before any row is built. If a later step throws, the
          // document keeps this title with its count but has no user table under it.
          document.add(pTable);

          //system users column header data
          pTable = new PdfPTable(15);
          // These 15 relative widths must match the 15 columns, or setWidths throws a
          // DocumentException. They sum to 113, so Description, for example, gets 12/113, about
          // 10.6% of the table width.
          float[] widths = new float[] {9,8,9,12,10,10,12,5,8,5,5,5,5,5,5};
          pTable.setWidths(widths);

          // The header cells fix the column order. Each data row below must add its 15 cells in
          // this same order, since PdfPTable fills cells left to right and wraps after 15. An
          // extra or missing cell shifts every later value into the wrong column. An incomplete
          // last row is not rendered at all.
          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.NAME", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.common.ACC_TYPE", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.CAPTION", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DESCRIPTION", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.DOMAIN", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FULL_NAME", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SID", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SID_TYPE", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.STATUS", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IS_DISABLED", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Is_LocalAcc", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IS_LOCKED_OUT", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.IS_PWD_CHANGEABLE", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.Does_PwdExpire", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.compDetails.IS_PWD_REQ", new Object[0]), fontProperties.white_text_small));
          cell.setBackgroundColor(PDFUtil.rowheadercolor);
          cell.setPaddingBottom(5);
          cell.setBorderColor(fontProperties.BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);

          Hashtable swDetailHash;
          int i=0;
          Iterator iterator = sysUserList.iterator();
          while(iterator.hasNext()) {
              // The counter is increased before the test, so the first row (i=1) is white, the
              // second (i=2) uses oddrowcolor, and the colours alternate from there.
              i++;
              Color colour = PDFUtil.WHITE;
              if (i % 2 == 0) {
                  colour = PDFUtil.oddrowcolor;
              }
              // Each entry is cast to Hashtable and each value to String. A value of another type
              // throws ClassCastException, which the last catch logs, and the user table is then
              // dropped.
              swDetailHash = (Hashtable) iterator.next();

              // Name, caption, domain, full name and SID go through
              // maskValuesIfApplicableAndGetResult with redactStr. The other ten columns are
              // written exactly as stored.
              cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)swDetailHash.get("userName"),redactStr), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);


              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userAccType"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)swDetailHash.get("userCaption"),redactStr), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userDesc"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)swDetailHash.get("userDomain"),redactStr), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)swDetailHash.get("userFullName"),redactStr), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph(maskValuesIfApplicableAndGetResult((String)swDetailHash.get("userSID"),redactStr), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userSIDType"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userStatus"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userIsDis"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userIsLocAcc"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userIsLO"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userIsPwdChan"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userIsPwdExp"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

              cell = new PdfPCell(new Paragraph((String)swDetailHash.get("userIsPwdReq"), PDFUtil.black_text_small));
              cell.setBackgroundColor(colour);
              cell.setBorderColor(fontProperties.BLUE_BORDER);
              cell.setColspan(1);
              pTable.addCell(cell);

          }
          // Add the newTable to the document.
          pTable.setWidthPercentage(100);
          // This gap separates the user table from whatever section the caller adds next. The
          // title table uses only 3 so that it sits close to its table.
          pTable.setSpacingAfter(10);
          document.add(pTable);
      }
      catch(SyMException ex) {
          out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting system user info", ex);
      }
      catch(DocumentException ex) {
          out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting system user info", ex);
      }
      catch(Exception ex) {
          // This catch also takes runtime failures, such as a null list or a bad cast, so they are
          // logged rather than stopping the rest of the export.
          out.log(Level.SEVERE, "Inventory Management : Computer Details Export PDF : Exception occured while setting system user info", ex);
      }
  }
}
