package com.adventnet.sym.webclient.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.inventory.InvSWMeteringUtil;
import com.adventnet.sym.webclient.reports.DCPdfDocument;
import com.adventnet.sym.webclient.reports.DCPdfHorizontalSection;
import com.adventnet.sym.webclient.reports.DCPdfVerticalSection;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.inventory.core.pdf.FontProperties;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.awt.Color;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the PDF sections for the inventory software, license and metering reports, each written
 * straight into the passed iText Document.
 */
public class InvPDFUtil {

	static Logger							out						= Logger.getLogger(InvPDFUtil.className);
	private final FontProperties	fontProperties			= new FontProperties();

	public void setSoftwareMeteringDetails(Long appDefID, Document document){
		try{			
			// The keys read below must exist in this table. A null TOTAL_RUN_COUNT or
			// TOTAL_RUN_TIME, or a non-String name value, throws. The exception is caught and
			// logged, and the document keeps the title bar already added without the detail table.
			Hashtable appDetails = InvSWMeteringUtil.getInstance().getRulesDetails(appDefID,"reports");
			PdfPTable pTable = new PdfPTable(1);			
			String tabName = I18N.getMsg("dc.wc.inv.common.Details_of_Rule_",new Object[]{})+appDetails.get("DEFINITION_NAME");
			PdfPCell cell = new PdfPCell(new Paragraph(tabName, fontProperties.tab_title));
			cell.setBackgroundColor(fontProperties.BLUE_BACKGROUND);
			cell.setColspan(1);
			cell.setBorder(0);
			pTable.addCell(cell);
			pTable.setWidthPercentage(100);
			pTable.setSpacingBefore(10.0f);
			pTable.setSpacingAfter(5.0f);
			document.add(pTable);	
			
			pTable = new PdfPTable(6);	
			// Six widths for six columns, summing to 100 so they act as percentages. iText fills
			// cells left to right, so the six header cells and the six value cells below must keep
			// the same order.
			float[] widths = new float[] {20f, 17f,18f,15f,15f,15f};
			pTable.setWidths(widths);	
		    
			cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.RULE_NAME",new Object[]{}), fontProperties.white_text_small));            
		    cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    pTable.setWidths(widths);	
		    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.FILE_NAME",new Object[]{}), fontProperties.white_text_small));            
		    cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);		 
		    
		    pTable.setWidths(widths);	
		    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.ORIGINAL_FILE_NAME",new Object[]{}), fontProperties.white_text_small));            
		    cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);	
		    
		    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PRODUCT_NAME",new Object[]{}), fontProperties.white_text_small));            
		    cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);	
		    
		    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.USAGE_COUNT",new Object[]{}), fontProperties.white_text_small));            
		    cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);	
		    
		    cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.swm.USAGE_TIME_HRS",new Object[]{}), fontProperties.white_text_small));            
		    cell.setBackgroundColor(PDFUtil.rowheadercolor);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    // One data row, taken from the single rule in appDetails.
		    Color colour = PDFUtil.WHITE;	
		    cell = new PdfPCell(new Paragraph((String) appDetails.get("DEFINITION_NAME"), PDFUtil.black_text_small));
		    cell.setBackgroundColor(colour);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    cell = new PdfPCell(new Paragraph((String) appDetails.get("FILE_NAME"), PDFUtil.black_text_small));
		    cell.setBackgroundColor(colour);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);

		    cell = new PdfPCell(new Paragraph((String) appDetails.get("ORIGINAL_FILE_NAME"), PDFUtil.black_text_small));
		    cell.setBackgroundColor(colour);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    cell = new PdfPCell(new Paragraph((String) appDetails.get("PRODUCT_NAME"), PDFUtil.black_text_small));
		    cell.setBackgroundColor(colour);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    cell = new PdfPCell(new Paragraph(appDetails.get("TOTAL_RUN_COUNT").toString(), PDFUtil.black_text_small));
		    cell.setBackgroundColor(colour);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    cell = new PdfPCell(new Paragraph(appDetails.get("TOTAL_RUN_TIME").toString(), PDFUtil.black_text_small));
		    cell.setBackgroundColor(colour);
		    cell.setBorderColor(fontProperties.BLUE_BORDER);
		    cell.setColspan(1);
		    pTable.addCell(cell);
		    
		    pTable.setWidthPercentage(100);
			pTable.setSpacingAfter(10.0f);
			document.add(pTable);	
						
		} catch(DocumentException ex){
			// Document errors and all other errors are only logged. The caller gets no signal that
			// the section is missing or partial.
			out.log(Level.SEVERE, "Inventory Management : Exception while generating software metering report for Inventory Reports > Application metering rules summary > Software Details for Software Metering report",ex);
		} catch(Exception ex){
			out.log(Level.SEVERE, "Inventory Management : Exception while generating software metering report for Inventory Reports > Application metering rules summary > Software Details for Software Metering report",ex);
		}
}

	public LinkedHashMap setSoftwareDetails(Hashtable swDetails)
		    throws Exception
		  {
		    // Labels are translated at call time and used as keys. Insertion order sets the row
		    // order, and a missing field maps to null.
		    LinkedHashMap hashMap = new LinkedHashMap();
		    hashMap.put(I18N.getMsg("dc.common.LICENSE_OWNER",new Object[]{}), swDetails.get("LICENSE_OWNER"));
		    hashMap.put(I18N.getMsg("dc.common.PURCHASED_COPIES",new Object[]{}), swDetails.get("PURCHASED_COPIES"));
		    hashMap.put(I18N.getMsg("dc.inv.common.No_ofInstallation",new Object[]{}), swDetails.get("INSTALLATIONS"));
		    hashMap.put(I18N.getMsg("dc.inv.common.COMPLIANCE_STATUS",new Object[]{}), swDetails.get("COMPLIANCE_STATUS"));
		    hashMap.put(I18N.getMsg("dc.inv.lic.ASSOCIATED_COMP",new Object[]{}), swDetails.get("MAPPED_COMPUTER"));
		    return hashMap;
		  }

	public LinkedHashMap setLicenseDetails(Hashtable swDetails) throws Exception{
		  
		    LinkedHashMap hashMap = new LinkedHashMap();		    
		    hashMap.put(I18N.getMsg("dc.common.SOFTWARE_NAME",new Object[]{}), swDetails.get("SOFTWARE_NAME"));
		    hashMap.put(I18N.getMsg("dc.common.VERSION",new Object[]{}), swDetails.get("SOFTWARE_VERSION"));
		    hashMap.put(I18N.getMsg("dc.common.MANUFACTURER",new Object[]{}), swDetails.get("MANUFACTURER"));
		    hashMap.put(I18N.getMsg("dc.inv.common.ACCESS_TYPE",new Object[]{}), swDetails.get("ACCESS_TYPE"));
		    hashMap.put(I18N.getMsg("dc.common.SOFTWARE_TYPE",new Object[]{}), swDetails.get("SOFTWARE_TYPE"));
		    hashMap.put(I18N.getMsg("dc.inv.views.EDITION_TYPE",new Object[]{}), swDetails.get("EDITION_TYPE"));
		    return hashMap;
	}

	public LinkedHashMap setPurchasedLicense()
	    throws Exception
	  {
	    LinkedHashMap hashMap = new LinkedHashMap();
	    // Each key maps to itself. The LinkedHashMap keeps insertion order, which sets the column
	    // order of the purchased license table. If two keys translate to the same text, the later
	    // put replaces the value but keeps the first position, so one column disappears.
	    hashMap.put(I18N.getMsg("dc.common.LICENSE_NAME", new Object[0]), I18N.getMsg("dc.common.LICENSE_NAME", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.common.LICENSED_TO", new Object[0]), I18N.getMsg("dc.common.LICENSED_TO", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.inv.views.common.Purchased", new Object[0]), I18N.getMsg("dc.inv.views.common.Purchased", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.common.PURCHASE_DATE", new Object[0]), I18N.getMsg("dc.common.PURCHASE_DATE", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.common.EXPIRY_DATE", new Object[0]), I18N.getMsg("dc.common.EXPIRY_DATE", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.inv.lic.ASSOCIATED_COMP", new Object[0]), I18N.getMsg("dc.inv.lic.ASSOCIATED_COMP", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.common.LICENSE_KEY", new Object[0]), I18N.getMsg("dc.common.LICENSE_KEY", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.common.LICENSE_FILE", new Object[0]), I18N.getMsg("dc.common.LICENSE_FILE", new Object[0]));
	    hashMap.put(I18N.getMsg("dc.common.INVOICE_FILE", new Object[0]), I18N.getMsg("dc.common.INVOICE_FILE", new Object[0]));
	    return hashMap;
	  }

	 public ArrayList getPurchasedLicenseValues(long softwareID)
	    throws DataAccessException
	  {
	    Connection c = null;
	    
	    DataSet ds = null;
	    ArrayList purchasedLicense = new ArrayList();
	    try
	    {
	      SelectQuery licenseSQ = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));
	     
	      // These nine columns are read back by index (1 to 9) below, and must stay in the same
	      // order as the headers in setPurchasedLicense, since each row is matched to the headers
	      // by position.
	      ArrayList selectColumns = new ArrayList();
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "LICENSE_NAME"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "LICENSED_TO"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "NO_OF_COPIES"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "PURCHASE_DATE"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE"));
	      selectColumns.add(Column.getColumn("InvSWLicToResourceSummary", "MAPPED_RESOURCE_COUNT"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "LICENSE_KEY"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails", "LICENSE_FILE_NAME"));
	      selectColumns.add(Column.getColumn("InvSWLicenseDetails","INVOICE_FILE_NAME"));	      
	      licenseSQ.addSelectColumns(selectColumns);
	      licenseSQ.addSortColumn(new SortColumn(Column.getColumn("InvSWLicenseDetails", "LICENSE_NAME"), true));
	      
	      Join invSwJoin = new Join("InvLicenseToSWRel", "InvSW", new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" }, 2);
	      Join invSWLicenseJoin = new Join("InvLicenseToSWRel", "InvSWLicense", new String[] { "LICENSE_ID" }, new String[] { "LICENSE_ID" }, 2);
	      Join invSWLicenseDetailsJoin = new Join("InvSWLicense", "InvSWLicenseDetails", new String[] { "LICENSE_ID" }, new String[] { "LICENSE_ID" }, 2);
	      // Uses a different join type (1) from the other joins (2). When a summary row is
	      // missing, MAPPED_RESOURCE_COUNT can come back null and is added to the row unchanged.
	      Join invSwLicToResourceSummaryJoin = new Join("InvSWLicenseDetails", "InvSWLicToResourceSummary", new String[] { "LICENSE_DETAILS_ID" }, new String[] { "LICENSE_DETAILS_ID" }, 1);
	     
	      licenseSQ.addJoin(invSwJoin);
	      licenseSQ.addJoin(invSWLicenseJoin);
	      licenseSQ.addJoin(invSWLicenseDetailsJoin);
	      licenseSQ.addJoin(invSwLicToResourceSummaryJoin);
	     
	      // The id is passed as a decimal string, for example 42 becomes "42".
	      Criteria softwareIDCri = new Criteria(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"),Long.toString(softwareID), 0);
	      licenseSQ.setCriteria(softwareIDCri);
	     
	      c = RelationalAPI.getInstance().getConnection();
	      ds = RelationalAPI.getInstance().executeQuery(licenseSQ, c);
	      if (ds != null) {
	        while (ds.next())
	        {
	          ArrayList innerList = new ArrayList();
	          innerList.add(ds.getString(1));
	          innerList.add(ds.getString(2));
	          innerList.add(ds.getString(3));
	          innerList.add(getDate(ds.getString(4)));
	          innerList.add(getDate(ds.getString(5)));
	          innerList.add(ds.getString(6));
	          innerList.add(ds.getString(7));
	          innerList.add(ds.getString(8));
	          innerList.add(ds.getString(9));

	          purchasedLicense.add(innerList);
	        }
	      }
	    }
	    catch (QueryConstructionException ex)
	    {
	      out.log(Level.SEVERE, "Inventory Management : Exception while generating values list for purchased license", ex);
	      // The list may already hold rows read before the failure. The finally block still runs
	      // and closes both resources before this return.
	      return purchasedLicense;
	    }
	    catch (SQLException ex)
	    {
	      out.log(Level.SEVERE, "Inventory Management : Exception while generating values list for purchased license", ex);
	      return purchasedLicense;
	    }
	    finally
	    {
	      // The dataset is closed before the connection it was read from. Each close has its own
	      // catch, so a failing dataset close does not skip the connection close.
	      if (ds != null)
	      {
	        try
	        {
	          ds.close();
	        }
	        catch (SQLException ex)
	        {
	          out.log(Level.SEVERE, "Inventory Management : Exception while closing the dataset while generating purchased license", ex);
	        }
        }
        if (c != null)
        {
          try
          {
            c.close();
          }
          catch (SQLException ex)
          {
            out.log(Level.SEVERE, "Inventory Management : Exception while closing the connection while generating purchased license", ex);
          }
        }
      }
      return purchasedLicense;
  }

	 /**
	  * Turns an epoch-millisecond string into display text, or "-" for 0. Example: "86400000" in
	  * an English locale and a UTC default zone gives "Fri, Jan 02 1970, 12:00:00". Minutes and
	  * seconds are kept from the input.
	  */
	 public String getDate(String longDate) {
		  String date ="-";
		  // A null or non-numeric string throws NumberFormatException. This method does not catch
		  // it.
		  long dateAsLong =Long.parseLong(longDate);
		  if(dateAsLong ==0)
		  return date;
		  Calendar cal=Calendar.getInstance();
		  cal.setTimeInMillis(dateAsLong);
		  Date date1=cal.getTime();
		  // The hour is forced to 12 in the default time zone, so the "hh" field always prints 12.
		  date1.setHours(12);
		  SimpleDateFormat sdf=new SimpleDateFormat("EEE, MMM dd yyyy, hh:mm:ss");
		  date=sdf.format(date1);
		  return date;
		 }

	  public void setLicenseDetails(HttpServletRequest request, long softwareID, Hashtable swDetails, Document document)
			    throws Exception
			  {
		   
			    // The map from setSoftwareDetails fills the section titled LICENSE_DETAILS. The
			    // overload setLicenseDetails(Hashtable) fills the one titled SOFTWARE_DETAILS.
			    LinkedHashMap hashedMap = setSoftwareDetails(swDetails);
			    DCPdfVerticalSection licenseVerticalSection = new DCPdfVerticalSection();
			    licenseVerticalSection.title = I18N.getMsg("dc.common.LICENSE_DETAILS",new Object[]{});
			    licenseVerticalSection.verticalColumnCount = 1;
			    licenseVerticalSection.sectionDetails = hashedMap;
			    licenseVerticalSection.sectionWidth = 25.0F;
			    licenseVerticalSection.columnWidths = new float[] { 10.0F, 15.0F };
			    DCPdfDocument pdfDocument = new DCPdfDocument(document);
			    Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			    // The theme color is set on this wrapper before any section is added through it.
			    pdfDocument.setThemeColorValue(request, userID);
			    hashedMap = setLicenseDetails(swDetails);		   
			    DCPdfVerticalSection softwareVerticalSection = new DCPdfVerticalSection();
			    softwareVerticalSection.title = I18N.getMsg("dc.common.SOFTWARE_DETAILS",new Object[]{});
			    softwareVerticalSection.verticalColumnCount = 1;
			    softwareVerticalSection.sectionDetails = hashedMap;
			    softwareVerticalSection.sectionWidth = 25.0F;
			    softwareVerticalSection.columnWidths = new float[] { 10.0F, 15.0F };
			   
			    // The array order sets the layout order: software details first, then license
			    // details.
			    DCPdfVerticalSection[] licenseSections = { softwareVerticalSection, licenseVerticalSection };
			    pdfDocument.addMultipleVerticalPdfSection(licenseSections);
			    
			    hashedMap = setPurchasedLicense();
			    DCPdfHorizontalSection purchasedLicenseSection = new DCPdfHorizontalSection();
			    purchasedLicenseSection.title = I18N.getMsg("dc.inv.common.Purchased_License",new Object[]{});
			    purchasedLicenseSection.columnDetails = hashedMap;
			    ArrayList dateCols = new ArrayList();
			    // These strings must equal the translated keys from setPurchasedLicense to point
			    // at the two date columns. Rows at positions 4 and 5 are already formatted by
			    // getDate.
			    dateCols.add(I18N.getMsg("dc.common.PURCHASE_DATE",new Object[]{}));
			    dateCols.add(I18N.getMsg("dc.common.EXPIRY_DATE",new Object[]{}));
			    purchasedLicenseSection.dateColumns = dateCols;
			    purchasedLicenseSection.valuesList = getPurchasedLicenseValues(softwareID);
			    pdfDocument.addHorizontalPdfSection(purchasedLicenseSection);
			    
			    //for Heading Associated Computers
			    PdfPTable table_associatedComputers = new PdfPTable(1);
			    // A borderless one-cell table that holds only the "Associated Computers :"
			    // heading. No rows are added here.
			    table_associatedComputers.setWidthPercentage(100);
			    Phrase ph_associatedComputers = new Phrase();
			    ph_associatedComputers.add(new Chunk(I18N.getMsg("dc.inv.lic.ASSOCIATED_COMP",new Object[]{})+ " : ", PDFUtil.black_text_heading));						
			    PdfPCell associatedComputersCell = new PdfPCell(ph_associatedComputers);
			    associatedComputersCell.setBorder(0);
			    
			    table_associatedComputers.addCell(associatedComputersCell);
			    table_associatedComputers.setHorizontalAlignment(Element.ALIGN_LEFT);
			    document.add(table_associatedComputers);
			}

	 public void setGroupDetails(HttpServletRequest request, String groupID, Document document)
			    throws Exception
			  {
			    LinkedHashMap hashedMap = setGroupColumnDetails();
			    DCPdfHorizontalSection groupHorizontalSection = new DCPdfHorizontalSection();
			    groupHorizontalSection.title = I18N.getMsg("dc.rep.viewparams.group_details",new Object[]{});
			    groupHorizontalSection.columnDetails = hashedMap;
			    // An empty list means no column in the group section is treated as a date.
			    ArrayList dateCols = new ArrayList();
			    groupHorizontalSection.dateColumns = dateCols;
			    DCPdfDocument pdfDocument = new DCPdfDocument(document);
			    Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			    pdfDocument.setThemeColorValue(request, userID);
			    pdfDocument.addHorizontalPdfSection(groupHorizontalSection);
			}

	}
