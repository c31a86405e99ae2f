/*
 * Builds compliance exports in two formats: streaming XLSX workbooks written to a named file, and
 * PDF documents held in an in-memory byte buffer. Every export first loads the target's group and
 * resource details through ComplianceExportUtil. The XLSX path writes rows into one sheet. The PDF
 * path renders label paragraphs, tables and chapters into an iText Document, with data fetched
 * through ComplianceDataService and direct persistence queries. The PDF generators must call
 * setFonts before building any chunk, because the font fields are instance state that
 * setEndOfDocument also reads. Errors are logged and never thrown to the caller, so a failed
 * export still returns a file or buffer holding whatever was written before the failure.
 */
package com.me.dc.compliance.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.adventnet.sym.webclient.reports.SYMReportUtil;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.me.dc.compliance.core.utils.ComplianceExportUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * The font fields are filled by setFonts on each PDF export, so two PDF exports running at once on
 * one instance share and overwrite the same fonts; the XLSX methods never read them.
 */
public class ComplianceXLSXExportService {

    private int startRow;
    public final int WINDOWS = 1;
    public final int MAC     = 2;
    public final int LINUX   = 3;

    /**
     * Tool ids that setTitleAndDescription maps to the resource-view and summary-view title and
     * description message keys; any other id leaves the hash empty, and getTitleAndDescription
     * then falls back to the report view parameters.
     */
    public static final int COMPLIANCE_RESOURCE_VIEW = 910;
    public static final int COMPLIANCE_SUMMARY_VIEW  = 911;

    public Font normalFont;
    public Font boldFont;
    public Font titleFont;
    public Font blueFont;
    public Font copyright_text;

    private static Logger logger = Logger.getLogger("ComplianceLogger");
    private static String sourceClass = ComplianceXLSXExportService.class.getName();
    /**
     * Helpers are created per instance; the export util does the sheet, row and PDF table
     * rendering that the methods below delegate to.
     */
    ComplianceDataService complianceDataService = new ComplianceDataService();
    PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
    ComplianceExportUtil complianceExportUtil = new ComplianceExportUtil();

    /**
     * Writes the summary view of one profile on one target to fileName and returns that File.
     * Exceptions are only logged, and the finally block still writes the workbook, so the caller
     * can receive a file holding only the headers or a partial sheet. When the output stream could
     * not be opened, nothing is written, yet the File object is still returned.
     */
    public File generateXLSXSummaryView(String fileName,Long profileId, Integer profileType, Long grpResourceId, Long collectionId, Long resourceId, String filter){

        String sourceMethod = "generateXLSXSummaryView";
        FileOutputStream outputStream=null;
        File file = null;
        // A streaming workbook keeps only a window of rows in memory and spills the rest to
        // temporary files; dispose() in the finally block removes those files.
        SXSSFWorkbook workbook = new SXSSFWorkbook();

        try{
            file = new File(fileName);
            outputStream = new FileOutputStream(file);
            SXSSFSheet sheet = workbook.createSheet("Compliance Summary View");

            // Sheet setup and header rows have to be written before any data rows, because a
            // streaming sheet cannot go back to rows it has already flushed.
            complianceExportUtil.generateSheets(sheet);
            complianceExportUtil.generateHeaders(workbook,sheet);

            // One wrapping, left-aligned, vertically centered style is built once and passed to
            // every row writer. A workbook holds a limited number of cell styles, so creating one
            // style per row is avoided.
            XSSFCellStyle cellStyle = workbook.getXSSFWorkbook().createCellStyle();
            cellStyle.setWrapText(true);
            cellStyle.setAlignment(HorizontalAlignment.LEFT);
            cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

            //Scan details of the target
            HashMap<String, String> grpResourceDetails = complianceExportUtil.getResourceDetails(grpResourceId,resourceId);
            // A key missing from the details map yields null here, and that null is passed on
            // unchanged to the row renderer.
            String cgName = grpResourceDetails.get("cgName");
            String resName = grpResourceDetails.get("resName");
            String ipAddress = grpResourceDetails.get("ipAddress");
            String osName = grpResourceDetails.get("osName");
            String platformStr = grpResourceDetails.get("platformStr");

            complianceExportUtil.getSummaryViewDetails(workbook, sheet, cellStyle, cgName, resName, ipAddress, osName, platformStr, profileId, profileType, resourceId, collectionId, filter);

        }catch(Exception e){
            // The failure is logged with the profile and resource ids and not rethrown, so the
            // method goes on to the finally block and returns the file.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting the summary view details for profileId:"+profileId+"and resourceId:"+resourceId,e);
        }finally{
            // Writing happens in finally so partial output still reaches disk. The inner finally
            // closes the stream even when write throws, and the outer catch keeps a write failure
            // from masking the result.
            try{
                if (outputStream != null) {
                    try {
                        workbook.write(outputStream);
                    } finally {
                        outputStream.close();
                    }
                      }
            }catch(Exception e){
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in finally block while fetching summary view details for profileId:"+profileId+"and resourceId:"+resourceId,e);
            }
            // Runs whether or not the write succeeded, so the streaming workbook's temporary files
            // are removed on every path.
            workbook.dispose();
        }
        return file;
    }

    /**
     * Writes the resource view of one target to fileName and returns the File. The sheet takes one
     * of two shapes. When filters are active or the target has no usable scan, it gets one row per
     * listed profile. Otherwise it gets the full benchmark details for the collection. Errors are
     * handled as in generateXLSXSummaryView.
     */
    public File generateXLSXResourceView(String fileName,Long grpResourceId, Long collectionId,Long resourceId, Long customerID, String filter,String appFilter,String scanStatus){

        String sourceMethod = "generateXLSXResourceView";
        FileOutputStream fos = null;
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        File file = null;

        try{
            file = new File(fileName);
            fos = new FileOutputStream(file);
            SXSSFSheet sheet = workbook.createSheet("Compliance Resource View");

            complianceExportUtil.generateSheets(sheet);
            complianceExportUtil.generateHeaders(workbook,sheet);

            XSSFCellStyle cellStyle = workbook.getXSSFWorkbook().createCellStyle();
            cellStyle.setWrapText(true);
            cellStyle.setAlignment(HorizontalAlignment.LEFT);
            cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

            //Scan details of the resource
            HashMap<String, String> grpResourceDetails = complianceExportUtil.getResourceDetails(grpResourceId,resourceId);
            String cgName = grpResourceDetails.get("cgName");
            String resName = grpResourceDetails.get("resName");
            String ipAddress = grpResourceDetails.get("ipAddress");
            String osName = grpResourceDetails.get("osName");
            String platformStr = grpResourceDetails.get("platformStr");
            // Long.valueOf throws on a missing or non-numeric platformID; that exception lands in
            // the catch, and the finally block then writes a sheet holding only its headers.
            Long platformID = Long.valueOf(grpResourceDetails.get("platformID"));
            //To check if pending status
            HashMap<String, Object> graphData = complianceDataService.modifiedGraphValuesForResourceCG(grpResourceId, collectionId, resourceId, customerID);
            HashMap status = (HashMap)graphData.get("status");
            // The cast unboxes an Integer. A missing "scanned" key gives null and a
            // NullPointerException, and any other boxed type gives a ClassCastException; both are
            // caught below.
            int scanned = (int)status.get("scanned");
            String percentage = status.get("percentage").toString();
            // Full benchmark details are written only when every filter is open and a scan exists.
            // The app filter must be null, "all", "undefined" or "1", and the scan status must be
            // null, "all", "undefined" or "SCAN_COMPLETED". The scanned count must also exceed
            // zero and the percentage must not be "NA". Example: appFilter "1", scanStatus
            // "SCAN_COMPLETED", scanned 3 and percentage "75" give full details. Changing
            // appFilter to "0" switches to one row per profile.
            if( !( (appFilter==null || appFilter.equalsIgnoreCase("all") || appFilter.equalsIgnoreCase("undefined") || appFilter.equals("1") ) &&
                    (scanStatus==null || scanStatus.equalsIgnoreCase("all") || scanStatus.equalsIgnoreCase("undefined") || scanStatus.equalsIgnoreCase("SCAN_COMPLETED")) &&
                    (scanned>0) &&
                    (!percentage.equalsIgnoreCase("NA")) ) ){

                //Filtered or not yet scanned: one row per profile
                HashMap<String, String> rulesMap = new HashMap<String, String>();
                // The map is reused for every row: group, OS and platform are set once here, and
                // the per-profile keys are overwritten on each pass of the loop.
                rulesMap.put("cgName",cgName);
                rulesMap.put("osName",osName);
                rulesMap.put("platform",platformStr);

                // The same filters and platform id are passed on, so the listed profiles match
                // what the user filtered on.
                HashMap<String, Object> benchmarkList = complianceDataService.getProfilesDataForRes(grpResourceId, resourceId, customerID, filter,appFilter,scanStatus,platformID);

                // A non-empty redact value replaces the target name and IP address in every row;
                // an empty value leaves the real values in place.
                String maskValue = patchConfigUtil.getRedactValue();
                // Without a "benchmarks" entry, no rows are added and the sheet keeps only its
                // headers.
                if(benchmarkList.containsKey("benchmarks")){
                    List benchmarkJSON = (List)benchmarkList.get("benchmarks");
                    Iterator iterator =  benchmarkJSON.iterator();
                    while(iterator.hasNext()){
                        if(!maskValue.isEmpty()) {
                            ipAddress = maskValue;
                            resName = maskValue;
                        }
                        rulesMap.put("resName",resName);
                        rulesMap.put("ipAddress",ipAddress);
                        // Each benchmark entry is a map; only its "title" is used, and it fills
                        // the profile column of this row.
                        HashMap profileDetails = (HashMap)iterator.next();
                        String title = (String)profileDetails.get("title");
                        rulesMap.put("profileTitle", title);
                        complianceExportUtil.generateRows(workbook, sheet, cellStyle, rulesMap);
                    }
                }

            }else{
                //Display complete benchmark details
                complianceExportUtil.getProfileBenchMarkDetails(workbook,sheet,cellStyle,cgName,resName,ipAddress,osName,platformStr,collectionId,resourceId,filter);
            }

        }catch(Exception e){
            // Logged with the resource and collection ids and not rethrown; the finally block
            // still writes and returns the file.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting the variables for resourceId:"+resourceId+"and collectionId:"+collectionId,e);
        }finally{
            // Same write-then-close order as the summary export: the inner finally closes the
            // stream even when write fails, and the outer catch only logs.
            try{
                if (fos != null) {
                    try {
                        workbook.write(fos);
                    } finally {
                        fos.close();
                    }
                }
            }catch(Exception e){
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in finally block while fetching details of resource view for resourceId:"+resourceId+"and collectionId:"+collectionId,e);
            }
            // Always disposes the streaming workbook so its temporary files do not stay behind.
            workbook.dispose();
        }
        return file;
    }

    public ByteArrayOutputStream generateSummaryViewDocument(String toolID, Long userID, Long profileId, Long grpResourceId, Long resourceId, Long collectionId, Long customerID, String filter,
                                                             HttpServletRequest request)
    {

        Document document = new Document();
        ByteArrayOutputStream streamToWritePdf = new ByteArrayOutputStream();

        PdfWriter pdfwriter = null;

        try
        {
            // create a writer that listens to the document
            // and directs a PDF-stream to the byte buffer
            pdfwriter = PdfWriter.getInstance(document, streamToWritePdf);
            // The theme color comes from the request and the user and is set before the header, so
            // the header and tables pick it up.
            PDFUtil.setThemeColorValue(request, userID);
            setFonts();
            // A tool id that matches neither view constant falls back to the report view
            // parameters; if those lack the keys, title and description stay null.
            Hashtable hash = getTitleAndDescription(toolID);
            String title = (String) hash.get("TITLE");
            String desc = (String) hash.get("DESCRIPTION");
            PDFUtil.setDocumentHeaderAndFooter(title, desc, document);

            // Computed once and passed to getSummaryViewDataSet, which renders the detail tables
            // for the profile.
            int maximumGroupLevels = complianceExportUtil.maximumNumberOfGroupLevels();

            //Scan details of the target
            HashMap<String, String> grpResourceDetails = complianceExportUtil.getResourceDetails(grpResourceId,resourceId);
            String cgName = grpResourceDetails.get("cgName");
            String resName = grpResourceDetails.get("resName");
            String ipAddress = grpResourceDetails.get("ipAddress");
            String osName = grpResourceDetails.get("osName");
            String platformStr = grpResourceDetails.get("platformStr");
            //Rendering document
            complianceExportUtil.paragraphRendering(document,cgName, I18N.getMsg("dc.rep.pdf.cg_name"));
            // A non-empty redact value hides the target name and IP address in the header lines
            // that follow; the OS and platform lines are not affected.
            String maskValue = patchConfigUtil.getRedactValue();
            if(!maskValue.isEmpty()) {
                ipAddress = maskValue;
                resName = maskValue;
            }
            complianceExportUtil.paragraphRendering(document,resName, I18N.getMsg("dc.compliance.export.target"));
            complianceExportUtil.paragraphRendering(document,ipAddress, I18N.getMsg("dc.common.IP_ADDRESS"));
            complianceExportUtil.paragraphRendering(document,osName, I18N.getMsg("dc.common.OPERATING_SYSTEM"));
            complianceExportUtil.paragraphRendering(document,platformStr, I18N.getMsg("dc.som.allSoMComputers.os_platform"));

            // A specific filter is a numeric result key that getXCCDFResultText turns into status
            // text. A non-numeric value makes parseInt throw, which ends the export in the catch
            // below. Null, empty, "all" or "undefined" print "All" instead.
            Paragraph filterParagraph = new Paragraph();
            if(filter != null && !filter.isEmpty() && !filter.equalsIgnoreCase("all") && !filter.equalsIgnoreCase("undefined") ) {
                HashMap resultData = new HashMap();
                int resultKey = Integer.parseInt(filter);
                resultData = complianceDataService.getXCCDFResultText(resultData,resultKey);
                filterParagraph.add(new Chunk(I18N.getMsg("dc.compliance.compliance_status")+"   :   ", boldFont));
                String status = (String)resultData.get("status");
                filterParagraph.add(new Chunk(status, normalFont));
            }else{
                filterParagraph.add(new Chunk(I18N.getMsg("dc.compliance.compliance_status")+"   :   ", boldFont));
                filterParagraph.add(new Chunk("All", normalFont));
            }
            filterParagraph.setSpacingBefore(5f);
            filterParagraph.setSpacingAfter(5f);
            document.add(filterParagraph);

            //Selecting Profile and Policy Attributes to display in Policy Name
            SelectQuery policyQuery = new SelectQueryImpl(Table.getTable("XCCDFProfileMetaData"));
            policyQuery.addJoin(new Join("XCCDFProfileMetaData","XCCDFPolicyToProfiles",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.INNER_JOIN));
            policyQuery.addJoin(new Join("XCCDFPolicyToProfiles","CISPolicyDetails",new String[]{"POLICYID"},new String[]{"POLICYID"},Join.INNER_JOIN));
            //Where clause
            Criteria profileCriteria = new Criteria(Column.getColumn("XCCDFProfileMetaData", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
            //Select columns
            policyQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "POLICYNAME"));
            policyQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "POLICYID"));
            policyQuery.addSelectColumn(Column.getColumn("XCCDFProfileMetaData", "TITLE"));
            policyQuery.addSelectColumn(Column.getColumn("XCCDFProfileMetaData", "PROFILE_ID"));
            policyQuery.setCriteria(profileCriteria);
            // When the profile has no linked policy, the result is empty and the policy-name
            // paragraph is left out.
            DataObject policyObject = SyMUtil.getPersistence().get(policyQuery);
            if(!policyObject.isEmpty()){
                Row policyRow = policyObject.getFirstRow("CISPolicyDetails");
                String policyName = (String)policyRow.get("POLICYNAME");
                Row titleRow = policyObject.getFirstRow("XCCDFProfileMetaData");
                String profileTitle = (String)titleRow.get("TITLE");
                // Builds the label from the policy name and the profile title. Underscores become
                // spaces, and only the text before "-xccdf.xml" is kept. Example:
                // "Sample_Policy-xccdf.xml" with title "Level 1" gives "Sample Policy Level 1". A
                // name without that suffix is kept whole.
                policyName = policyName.replaceAll("_", " ");
                profileTitle = policyName.split("-xccdf.xml")[0]+" "+profileTitle;
                Paragraph profileParagraph = new Paragraph();
                profileParagraph.add(new Chunk(I18N.getMsg("dc.common.Policy_NAME")+ "   :   ", boldFont));
                profileParagraph.add(new Chunk(profileTitle, normalFont));
                profileParagraph.setSpacingBefore(5f);
                profileParagraph.setSpacingAfter(15f);
                document.add(profileParagraph);
            }

            // Delegates the rule tables for this profile, filtered by the same result filter that
            // was shown in the header.
            complianceExportUtil.getSummaryViewDataSet(document, maximumGroupLevels, profileId, resourceId, collectionId, filter);
            setEndOfDocument(document, request);
        }
        catch (Exception ex)
        {
            // The buffer is returned after the finally block has closed the document, so the
            // caller gets the content written up to the failure.
            logger.log(Level.WARNING, "Caught exception while generating the summary view document. ",ex);
            return streamToWritePdf;
        }
        finally{
            // Closing the document flushes the remaining pages into the buffer; without it the
            // returned bytes would not form a complete PDF.
            document.close();
            pdfwriter.close();
        }
        return streamToWritePdf;
    }

    /**
     * Renders the resource view as a PDF into a byte buffer. It writes the target details and the
     * three filter labels, then a four-column table with one row per profile. After the table it
     * adds one chapter per linked profile, holding that profile's detail tables. Profile names
     * with results become internal links to their chapters. On any exception it logs and returns
     * the partial buffer.
     */
    public ByteArrayOutputStream generateResourceViewDocument(String toolID, Long userID, Long grpResourceId, Long resourceId, Long collectionId, Long customerID,String filter,String appFilter,String scanStatus,
                                                              HttpServletRequest request)
    {
        Document document = new Document();
        ByteArrayOutputStream streamToWritePdf = new ByteArrayOutputStream();

        PdfWriter pdfwriter = null;

        try
        {
            pdfwriter = PdfWriter.getInstance(document, streamToWritePdf);
            setFonts();
            PDFUtil.setThemeColorValue(request, userID);
            //getting maximum number of group levels
            int maximumLevelGroups = complianceExportUtil.maximumNumberOfGroupLevels();
            //Rendering the PDF title and desc
            Hashtable hash = getTitleAndDescription(toolID);
            String title = (String) hash.get("TITLE");
            String desc = (String) hash.get("DESCRIPTION");
            PDFUtil.setDocumentHeaderAndFooter(title, desc, document);

            //Scan details of the resource
            HashMap<String, String> grpResourceDetails = complianceExportUtil.getResourceDetails(grpResourceId,resourceId);
            String cgName = grpResourceDetails.get("cgName");
            String resName = grpResourceDetails.get("resName");
            String ipAddress = grpResourceDetails.get("ipAddress");
            String osName = grpResourceDetails.get("osName");
            // Parsed before any rendering, so a missing or non-numeric platformID aborts the
            // export through the catch below, leaving only the header.
            Long platformID = Long.valueOf(grpResourceDetails.get("platformID"));
            String platformStr = grpResourceDetails.get("platformStr");
            //Rendering document
            complianceExportUtil.paragraphRendering(document,cgName, I18N.getMsg("dc.rep.pdf.cg_name"));
            String maskValue = patchConfigUtil.getRedactValue();
            // A non-empty redact value replaces the target name and IP address in the header
            // lines.
            if(!maskValue.isEmpty()) {
                ipAddress = maskValue;
                resName = maskValue;
            }
            complianceExportUtil.paragraphRendering(document,resName, I18N.getMsg("dc.compliance.export.target"));
            complianceExportUtil.paragraphRendering(document,ipAddress, I18N.getMsg("dc.common.IP_ADDRESS"));
            complianceExportUtil.paragraphRendering(document,osName, I18N.getMsg("dc.common.OPERATING_SYSTEM"));
            complianceExportUtil.paragraphRendering(document,platformStr, I18N.getMsg("dc.som.allSoMComputers.os_platform"));

            //Rendering Filter Params
            Paragraph filterParagraph = new Paragraph();
            // Handled the same way as in the summary view: a specific filter must be a numeric
            // result key, or parseInt throws and ends the export.
            if(filter != null && !filter.isEmpty() && !filter.equalsIgnoreCase("all") && !filter.equalsIgnoreCase("undefined") ) {
                HashMap resultData = new HashMap();
                int resultKey = Integer.parseInt(filter);
                resultData = complianceDataService.getXCCDFResultText(resultData,resultKey);
                filterParagraph.add(new Chunk(I18N.getMsg("dc.compliance.compliance_status")+"   :   ", boldFont));
                String status = (String)resultData.get("status");
                filterParagraph.add(new Chunk(status, normalFont));
            }else{
                filterParagraph.add(new Chunk(I18N.getMsg("dc.compliance.compliance_status")+"   :   ", boldFont));
                filterParagraph.add(new Chunk("All", normalFont));
            }
            filterParagraph.setSpacingBefore(5f);
            filterParagraph.setSpacingAfter(5f);
            document.add(filterParagraph);

            Paragraph scanParagraph = new Paragraph();
            // "SCAN_COMPLETED" is labelled "Scanned Policies", any other specific value "Yet To
            // Scan Policies", and null, empty, "all" or "undefined" give "All".
            if(scanStatus != null && !scanStatus.isEmpty() && !scanStatus.equalsIgnoreCase("all") && !scanStatus.equalsIgnoreCase("undefined") ) {
                String scanned = scanStatus.equalsIgnoreCase("SCAN_COMPLETED")? "Scanned Policies" : "Yet To Scan Policies";
                scanParagraph.add(new Chunk(I18N.getMsg("dc.common.SCAN_STATUS")+"   :   ", boldFont));
                scanParagraph.add(new Chunk(scanned, normalFont));

            }else{
                scanParagraph.add(new Chunk(I18N.getMsg("dc.common.SCAN_STATUS")+"   :   ", boldFont));
                scanParagraph.add(new Chunk("All", normalFont));
            }
            scanParagraph.setSpacingBefore(5f);
            scanParagraph.setSpacingAfter(5f);
            document.add(scanParagraph);

            Paragraph appParagraph = new Paragraph();
            // "1" is labelled "Applicable" and any other specific value "Not Applicable", matching
            // the value the XLSX export treats as the applicable filter.
            if (appFilter != null && !appFilter.isEmpty() && !appFilter.equalsIgnoreCase("all") && !appFilter.equalsIgnoreCase("undefined") ){
                String applicable = appFilter.equals("1")?"Applicable" : "Not Applicable";
                appParagraph.add(new Chunk(I18N.getMsg("vmp.compliance.applicable_filter") + "   :   ", boldFont));
                appParagraph.add(new Chunk(applicable, normalFont));
            }else{
                appParagraph.add(new Chunk(I18N.getMsg("vmp.compliance.applicable_filter") + "   :  ", boldFont));
                appParagraph.add(new Chunk("All", normalFont));
            }
            appParagraph.setSpacingBefore(5f);
            appParagraph.setSpacingAfter(15f);
            document.add(appParagraph);

            //create a table
            float[] widths = new float[]{67f, 7f, 13f,13f};
            PdfPCell cell = null;
            // Cells fill the table row by row across four columns, so each profile must add
            // exactly four cells or later rows shift out of alignment.
            PdfPTable pTable = new PdfPTable(4);
            pTable.setWidthPercentage(100);
            pTable.setWidths(widths);
            Chunk chunk = new Chunk(I18N.getMsg("dc.common.Policy_NAME"), boldFont);
            cell = new PdfPCell(new Paragraph(chunk));
            cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
            cell.setBorderColor(PDFUtil.BLUE_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPadding(4f);
            pTable.addCell(cell);
            chunk = new Chunk(I18N.getMsg("vmp.compliance.policy_type") , boldFont);
            cell = new PdfPCell(new Paragraph(chunk));
            cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
            cell.setBorderColor(PDFUtil.BLUE_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPadding(4f);
            pTable.addCell(cell);
            chunk = new Chunk(I18N.getMsg("dc.compliance.rules_passed"), boldFont);
            cell = new PdfPCell(new Paragraph(chunk));
            cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
            cell.setBorderColor(PDFUtil.BLUE_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPadding(4f);
            pTable.addCell(cell);
            chunk = new Chunk(I18N.getMsg("vmp.compliance_percentage"), boldFont);
            cell = new PdfPCell(new Paragraph(chunk));
            cell.setBackgroundColor(PDFUtil.ROW_HEADER_BLUE);
            cell.setBorderColor(PDFUtil.BLUE_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPadding(4f);
            pTable.addCell(cell);

            // Uses the same filters and platform id as the header labels, so the table lists
            // exactly the profiles the labels describe.
            HashMap<String, Object> profilesData = ComplianceDataService.getInstance().getProfilesDataForRes(grpResourceId, resourceId, customerID, filter,appFilter,scanStatus,platformID);

            // Keyed by profile id in insertion order, so chapters follow the table order. A
            // repeated profile id keeps its first position and gets a single chapter.
            LinkedHashMap<Long, String> redirectionProfile = new LinkedHashMap();
            // Without a "benchmarks" entry, neither the table nor any chapter is added, and the
            // document gets only its header and footer.
            if(profilesData.containsKey("benchmarks")){
                ArrayList benchmarkList = (ArrayList)profilesData.get("benchmarks");
                Iterator iterator =  benchmarkList.iterator();

                // Counts only entries that have a title, so the stripes alternate over rendered
                // rows: the first row is white, the second uses oddrowcolor, and so on.
                int i=0;
                while(iterator.hasNext()) {
                    HashMap benchmarkRules = (HashMap)iterator.next();
                    if(benchmarkRules.containsKey("title")){
                        i++;
                        Color colour = PDFUtil.WHITE;
                        if(i%2==0){
                            colour = PDFUtil.oddrowcolor;
                        }
                        String profileTitle = (String)benchmarkRules.get("title");
                        Long profileId = (Long)benchmarkRules.get("profileId");
                        // The "%" suffix is added unless the value is "NA". Example: 75 becomes
                        // "75%" and "NA" stays "NA"; a missing value becomes "null%".
                        String percentage = String.valueOf(benchmarkRules.get("successPercentage"));
                        percentage = percentage + (percentage.equalsIgnoreCase("NA")?"":"%");
                        String result = (String)benchmarkRules.get("result");
                        String policyType = (String)benchmarkRules.get("scapType");
                        // Profiles with a real percentage become links at once. "NA" and "0%" fall
                        // through to the stored rule counts to decide whether a chapter is worth
                        // linking.
                        if(!(percentage.equalsIgnoreCase("NA") || percentage.equalsIgnoreCase("0%"))){
                            //Display profiles with data
                            redirectionProfile.put(profileId, profileTitle);
                            chunk = new Chunk(profileTitle, blueFont);
                            // The link target is the title text, and the chapter later registers
                            // the same text as its destination, so the two strings must match
                            // exactly.
                            chunk.setLocalGoto(profileTitle);
                        }
                        else{
                            //No percentage: check the stored rule counts of the profile
                            Criteria criteria = new Criteria(Column.getColumn("ResultsSummaryTable", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                            criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
                            criteria = criteria.and(new Criteria(Column.getColumn("ResultsSummaryTable", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
                            DataObject dataObject = DataAccess.get("ResultsSummaryTable", criteria);
                            if(!dataObject.isEmpty()){
                                Row row = (Row)dataObject.getFirstRow("ResultsSummaryTable");
                                // A count of -1 in either column marks a profile whose rules were
                                // not counted, so it is shown as plain text and gets no chapter. A
                                // null count would fail on unboxing in the comparison and end the
                                // export in the catch.
                                Integer rulesTotal = (Integer)row.get("RULES_TOTAL");
                                Integer rulesPassed = (Integer)row.get("RULES_PASSED");
                                if(rulesTotal==-1 || rulesPassed==-1){
                                    //Display profile without values for passed and failed rules
                                    percentage = percentage.equalsIgnoreCase("NA")? "Not Applicable" : percentage;
                                    if(result != null){
                                        result = result.equalsIgnoreCase("NA") ? "Not Applicable" : result;
                                    }
                                    chunk = new Chunk(profileTitle, normalFont);
                                }else{
                                    // Real counts exist, so even a "0%" profile is linked and gets
                                    // a chapter with its failing rules.
                                    redirectionProfile.put(profileId, profileTitle);
                                    chunk = new Chunk(profileTitle, blueFont);
                                    chunk.setLocalGoto(profileTitle);
                                }
                            }else{
                                //Display profile without values for passed and failed rules
                                percentage = percentage.equalsIgnoreCase("NA")? "Not Applicable" : percentage;
                                if(result != null){
                                    result = result.equalsIgnoreCase("NA") ? "Not Applicable" : result;
                                }
                                chunk = new Chunk(profileTitle, normalFont);

                            }
                        }

                        // Each cell uses the row's stripe color; the first of the four cells
                        // carries the chunk chosen above, linked or plain.
                        cell = new PdfPCell(new Paragraph(chunk));
                        cell.setBackgroundColor(colour);
                        cell.setBorderColor(PDFUtil.BLUE_BORDER);
                        cell.setPadding(8f);
                        pTable.addCell(cell);

                        //appending Policy Type
                        chunk = new Chunk(policyType, normalFont);
                        cell = new PdfPCell(new Paragraph(chunk));
                        cell.setBackgroundColor(colour);
                        cell.setBorderColor(PDFUtil.BLUE_BORDER);
                        cell.setPadding(8f);
                        pTable.addCell(cell);

                        //appending results as pass or fail as in the profile view percentage column
                        result = (result!=null)?result:"";
                        chunk = new Chunk(result, normalFont);
                        cell = new PdfPCell(new Paragraph(chunk));
                        cell.setBackgroundColor(colour);
                        cell.setBorderColor(PDFUtil.BLUE_BORDER);
                        cell.setPadding(8f);
                        pTable.addCell(cell);

                        //appending compliance percentage
                        chunk = new Chunk(percentage, normalFont);
                        cell = new PdfPCell(new Paragraph(chunk));
                        cell.setBackgroundColor(colour);
                        cell.setBorderColor(PDFUtil.BLUE_BORDER);
                        cell.setPadding(8f);
                        pTable.addCell(cell);

                    }
                }//end of while loop

                // The table is added only after every row is built, so it comes before all
                // chapters in the document.
                document.add(pTable);
                //Display a chapter for each linked profile, in table order
                Paragraph paragraph = new Paragraph();
                // One chapter per linked profile, in the order the rows were linked.
                Iterator profileIterator = redirectionProfile.keySet().iterator();
                while(profileIterator.hasNext())
                {
                    Long profileId = (Long)profileIterator.next();
                    String profileName = redirectionProfile.get(profileId);
                    chunk = new Chunk(profileName, titleFont);
                    // Registers the anchor that the table's setLocalGoto on the same title jumps
                    // to.
                    chunk.setLocalDestination(profileName);
                    paragraph = new Paragraph(chunk);
                    paragraph.setSpacingAfter(10);
                    // The chapter number is fixed at 1, and a number depth of 0 hides the
                    // numbering, so headings show only the profile name.
                    Chapter chapter = new Chapter(paragraph, 1);
                    chapter.setNumberDepth(0);
                    document.add(chapter);
                    // Reuses the summary-view detail rendering for each profile, filtered by the
                    // same result filter.
                    complianceExportUtil.getSummaryViewDataSet(document,maximumLevelGroups,profileId,resourceId,collectionId,filter);
                }
            }

            setEndOfDocument(document, request);
        }
        catch (Exception ex)
        {
            // The buffer is returned after finally has closed the document, holding whatever had
            // been rendered before the failure.
            logger.log(Level.WARNING, "Caught exception while generating the resource view document. ",ex);
            return streamToWritePdf;
        }
        finally{
            document.close();
            pdfwriter.close();
        }

        return streamToWritePdf;
    }

    /**
     * Returns the PARAM_VALUE of the first CISDBDetails row whose PARAM_NAME matches paramKey. It
     * returns null when no row matches or the lookup fails; the failure is logged at INFO without
     * its stack trace.
     */
    public String getDBCisDetails(String paramKey) {
        try {
            Column col =    Column.getColumn("CISDBDetails", "PARAM_NAME");
            Criteria criteria = new Criteria(col,paramKey,QueryConstants.EQUAL,false);

            DataObject cisDetailsDO  = DataAccess.get( "CISDBDetails" ,criteria);
            if(cisDetailsDO.isEmpty()) {
                return null;
            }
            Row cisRow = cisDetailsDO.getFirstRow("CISDBDetails");
            String paramValue = (String) cisRow.get("PARAM_VALUE");
            return paramValue;
        }
        catch(Exception ex) {
            logger.log(Level.INFO, "Exception while getting data from table - CISDBDETAILS");
        }
        return null;
    }

    /**
     * Removes CISDBDetails rows whose PARAM_NAME equals paramName; any failure is logged at INFO
     * and not thrown.
     */
    public void deleteCisDetails(String paramName){
        try {
            Criteria cisDelete = new Criteria(new Column("CISDBDetails","PARAM_NAME"),paramName,QueryConstants.EQUAL);
            DeleteQuery cisDeleteQuery = new DeleteQueryImpl("CISDBDetails");
            cisDeleteQuery.setCriteria(cisDelete);
            DataAccess.delete(cisDelete);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while deleting data before insertion of cis-details",ex);

        }
    }

    /**
     * End Of Document
     */

    public void setEndOfDocument(Document doc, HttpServletRequest request) {

        try {
            String conf = PDFUtil.getCopyrightString();

            PdfPTable table = new PdfPTable(1);
            table.setWidthPercentage(100f);
            table.getDefaultCell().setPadding(0f);

            PdfPCell dataCell = new PdfPCell(new Phrase(conf, copyright_text));

            dataCell.setPaddingTop(10f);
            dataCell.setBackgroundColor(PDFUtil.WHITE);
            dataCell.setBorder(Rectangle.NO_BORDER);
            dataCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);

            table.addCell(dataCell);
            doc.add(table);
        } catch (Exception ex) {
            PDFUtil.out.log(Level.WARNING,
                    "Exception while setting the end of doc..", ex);
        }

    }
    /**
     * Tries the local mapping for the two compliance views first. When that yields an empty hash,
     * it uses the report view parameters for the numeric tool id. A SyMException is logged and an
     * empty hash returned. A non-numeric id throws NumberFormatException from
     * setTitleAndDescription, and that exception reaches the caller.
     */
    public Hashtable getTitleAndDescription(String toolID) {

        Hashtable hash = new Hashtable();

        try{
            hash = setTitleAndDescription(toolID);
            if (hash.isEmpty())
            {
                hash = SYMReportUtil.getViewParamHash(new Integer(toolID));
            }
        }
        catch (SyMException ex) {
            PDFUtil.out.log(Level.SEVERE, "SyMException when getting title and description : ",
                    ex);
        }
        return hash;

    }

    /**
     * Property files and Title
     */

    public Hashtable setTitleAndDescription(String toolID) {

        // Integer.valueOf sits outside the try, so a non-numeric toolID throws to the caller
        // instead of returning an empty hash.
        Hashtable hash = new Hashtable();
        int toolId = Integer.valueOf(toolID);

        try {

            // Only the two compliance view ids fill the hash; any other id returns it empty, which
            // triggers the fallback in getTitleAndDescription.
            if (toolId == COMPLIANCE_RESOURCE_VIEW) {
                hash.put("TITLE", I18N.getMsg("vmp.compliance.resource_title"));
                hash.put("DESCRIPTION", I18N.getMsg("vmp.compliance.resource_description"));
            }
            else if (toolId == COMPLIANCE_SUMMARY_VIEW) {
                hash.put("TITLE", I18N.getMsg("vmp.compliance.summary_title"));
                hash.put("DESCRIPTION", I18N.getMsg("vmp.compliance.summary_description"));
            }

            return hash;

        } catch (Exception ex) {
            PDFUtil.out.log(Level.SEVERE, "Exception when setting title and description : ",
                    ex);

            return new Hashtable();

        }

    }

    /**
     * Font Styles
     */
    public void setFonts(){
        BaseFont bf = PDFUtil.getBaseFontForLocale();
        normalFont = new Font(bf, 8, Font.NORMAL, Color.BLACK);
        boldFont = new Font(bf, 9, Font.BOLD, Color.BLACK);
        titleFont = new Font(bf, 8, Font.BOLD, Color.BLACK);
        blueFont = new Font(bf, 8, Font.BOLD, Color.BLUE);
        copyright_text = new Font(bf, 8, Font.NORMAL, new Color(0xA4A4A4));
    }
}
