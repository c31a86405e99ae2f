/*
 * Builds the body of a quarantine compliance PDF report and keeps the quarantine policy tables in
 * the database up to date. setQuarantineReportData drives the report. It adds, in order, a summary
 * table, a status chart, the rule and action tables, and an execution status table. For each
 * action of type "Quarantine" it also adds three resource tables. Each resource-table renderer
 * fetches the first page of a named JSON view and writes a heading through addHeading. It then
 * writes a header row and zebra-striped data rows into the same Document. The remaining methods
 * read, insert, update or delete rows in QuarantineMetaData, QuarantinePolicyStatus,
 * QuarantineCustomGrp and the per-group criteria tables; most log failures and return, while a few
 * wrap them in SyMException.
 */
package com.me.dc.compliance.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.reports.DCPdfDocument;
import com.adventnet.sym.webclient.reports.DCPdfImageSection;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.compliance.api.v1.service.QuarantineService;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil;
import com.me.ems.report.PersistenceUtil;
import com.me.uems.viewapi.util.APIViewJSONUtil;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuarantineUtil {
  /**
   * Class name handed to the SyMLogger calls in convertQuarantineStringToJSONObject, so those log
   * entries carry this class as their source.
   */
  private final String sourceClass = QuarantineUtil.class.getName();
  /**
   * One static logger shared by every method here, including the static ones, so all quarantine
   * messages go to the same named logger.
   */
  private static final Logger logger = Logger.getLogger("QuarantineLogger");
  /**
   * Border colour set on every header, data and summary cell that the table methods create. It is
   * set per instance because getInstance builds a new object each time.
   */
  public final Color BLUE_BORDER = new Color(0xffffff);
  /**
   * Bold 8-point font used only for the header cells of the four resource tables.
   */
  public Font black_text_bold = FontFactory.getFont("Lato", 8f, com.lowagie.text.Font.BOLD, Color.BLACK);
  /**
   * 10-point white font used by addHeading, drawn on the PDFUtil.rowheadercolor background of each
   * section heading.
   */
  public Font tab_title = FontFactory.getFont("Lato", 10f, com.lowagie.text.Font.NORMAL, Color.WHITE);

  /**
   * Tool ID that setTitleAndDescription checks for; only this value produces a title and
   * description.
   */
  public static final int QUARANTINE_COMPLIANCE_EXPORT = 912;

  /**
   * Creates a fresh instance on every call rather than returning a shared one, so the colour and
   * font fields are built again each time.
   */
  public static QuarantineUtil getInstance() {
    return new QuarantineUtil();
  }
  
  /**
   * The toolID is parsed before the try block, so a null or non-numeric value throws
   * NumberFormatException to the caller instead of being logged. Any ID other than 912 returns an
   * empty Hashtable. If an I18N lookup fails, a new empty Hashtable is returned and any entry
   * already put is dropped.
   */
  public Hashtable setTitleAndDescription(String toolID) {
    Hashtable hash = new Hashtable();
    int toolId = Integer.valueOf(toolID);
    try {
      if (toolId==QUARANTINE_COMPLIANCE_EXPORT) {
        hash.put("TITLE", I18N.getMsg("vmp.quarantineCompliance.resource_title", new Object[0]));
        hash.put("DESCRIPTION", I18N.getMsg("vmp.quarantineCompliance.resource_description", new Object[0]));
      }
      return hash;
    } catch (Exception ex) {
      logger.log(Level.SEVERE,"Exception when setting title and description : ", ex);
      return new Hashtable();
    }
  }

  /**
   * The order of calls sets the order of sections in the PDF. Each renderer catches its own
   * exceptions, so one failed table does not stop the next one. An exception thrown directly in
   * this method, such as a failing service call, skips every later section, but sections already
   * written stay in the document.
   */
  public void setQuarantineReportData(Long loginID, Long grpResourceId, Long customerId, Document document) {
    try {
      // The summary map supplies the keys that setQuarantineSummaryDetails reads: name,
      // computerCount, createdBy, createdTime, lastModifiedBy, lastModifiedTime,
      // enableNotification and currentStatus.
      HashMap<String, Object> quarantineSummaryDetails = QuarantineService.getInstance().getCGSummaryDetails(grpResourceId);
      setQuarantineSummaryDetails(document, quarantineSummaryDetails);
      // Wraps the same Document so the chart image lands right after the summary table.
      DCPdfDocument dcPdfDoc = new DCPdfDocument(document);
      DCPdfImageSection imageSection = new DCPdfImageSection();
      // Chart bytes for this group, produced by the static getQuarantineStatusChart helper.
      ByteArrayOutputStream imgStream = getQuarantineStatusChart(String.valueOf(grpResourceId));
      imageSection.imageByteArrayStream = imgStream;
      // The alignment codes are passed as raw ints, and the image is drawn at 50 percent of its
      // size.
      imageSection.horizontalAlignment = 1;
      imageSection.verticalAlignment = 5;
      imageSection.imageScalePercentage = 50f;
      dcPdfDoc.addImage(imageSection);
      // The map is expected to hold "quarantineRules" and "quarantineActions" lists. It feeds both
      // setRuleActionDetails and the action loop below.
      HashMap<String, ArrayList<LinkedHashMap<String, String>>> quarantineRuleActionDetails = QuarantineService.getInstance().getPolicyRulesActions(grpResourceId, customerId);
      setRuleActionDetails(document,quarantineRuleActionDetails);
      // The execution status table is written whatever actions the policy has.
      executionTableRenderer(loginID,"QuarantineExecutionStatusView",grpResourceId,document);
      // If the "quarantineActions" key is missing this is null, and the exception from iterator()
      // is caught at the bottom. In that case the report ends after the execution table.
      ArrayList<LinkedHashMap<String, String>> actionType=quarantineRuleActionDetails.get("quarantineActions");
      for(Iterator actionTypeIterator= actionType.iterator(); actionTypeIterator.hasNext();) {
        LinkedHashMap actionTypeDetails=(LinkedHashMap) actionTypeIterator.next();
        // The three resource tables are written once for every action whose actionType is
        // "Quarantine". For example, actions [Notify, Quarantine] give one set of tables, while
        // two Quarantine entries give the set twice. An action map without actionType throws here
        // and ends the loop.
        if(actionTypeDetails.get("actionType").equals("Quarantine")) {
          quarantineTableRenderer(loginID,"QuarantineResourceView",grpResourceId,document);
          toBeQuarantineTableRenderer(loginID,"ToBeQuarantineResourceView",grpResourceId,document);
          excludeQuarantineTableRenderer(loginID,"ExcludeFromQuarantineResView",grpResourceId,document);
        }
      }
    } catch (Exception ex) {
      // Logged at WARNING and not rethrown, so the caller still gets the partly filled document.
      logger.log(Level.WARNING,"Exception while setting the content of doc..",ex);
    }
  }
  
  /**
   * Renders the execution status view as a seven-column table. It looks up the view ID by name,
   * asks APIViewJSONUtil for page 1 with at most 1000 rows, and adds one PDF row per JSON object.
   * Rows past the first 1000 are never fetched.
   */
  public void executionTableRenderer(Long loginID,String viewName,Long groupResourceId,Document document) {
    try {
      HashMap params = new HashMap();
      // The numeric view ID is looked up from the view name that the caller passes.
      Long viewID = Long.valueOf(PersistenceUtil.getViewId(viewName).intValue());
      params.put("JSONview", "true");
      params.put("isExport", "false");
      // The login ID and group resource ID are passed as strings. groupResourceId limits the view
      // to the group being reported.
      params.put("loginid", loginID.toString());
      params.put("exportsettings", 3); //TODO: constants.
      params.put("groupResourceId", groupResourceId.toString());
      Integer pageLimit = 1000;
      Integer pageNumber = 1;
      // The view name, its ID, the paging values and the params map are passed; every other
      // argument is null.
      String viewData = APIViewJSONUtil.fetchJSON(viewName, null, null, viewID, pageLimit, pageNumber, null, params,
                                                  null);
      JSONObject viewDataJson = SyMUtil.convertStringToJSONObject(viewData);
      // The rows are read from "messageResponse". This happens before the heading is written, so a
      // failed fetch or a missing array adds nothing to the document.
      JSONArray messageResponse = (JSONArray) viewDataJson.get("messageResponse");
      // From here on the heading is already in the document, so a later failure leaves a heading
      // with no table under it.
      addHeading(document, I18N.getMsg("vmp.nwd.deploysummary.execution_status", new Object[0]));
      // JSON keys read from each row, in display order. Their order must match the header cells
      // below, and their count must match the seven columns.
      ArrayList<String> executionColumns = new ArrayList<>(Arrays.asList("ComputerName",
                                                                    "DomainName",
                                                                    "RemoteOffice",
                                                                    "Reason",
                                                                    "MissingQuarantineRule",
                                                                    "ComplianceStatus",
                                                                    "ServicePack")); 
      // The column count must equal the length of the widths array, or setWidths throws
      // DocumentException. It must also equal the number of cells added per row so that rows stay
      // aligned.
      PdfPTable pTable = new PdfPTable(7);
      // Relative widths that iText scales to the table width. They sum to 95, so the first column
      // gets 10/95, about 10.5 percent.
      float[] widths = new float[] {10f, 10f, 10f, 20f, 20f, 10f, 15f};
      pTable.setWidths(widths);
      // The header cells use the shaded odd-row colour and the bold font, in the same order as
      // executionColumns.
      PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.cg.computer_name", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.domain", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.nwd.remote_office", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.REASON", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.compliance.missing_service", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.quarantineCompliance.compliant", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SERVICE_PACK", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      // Rows are counted from 1: odd rows are white and even rows get oddrowcolor, so the first
      // data row stands apart from the shaded header.
      int i = 0;
      for (Object row : messageResponse) {
        JSONObject tableRow = (JSONObject) row;
        i++;
        Color colour = PDFUtil.WHITE;
        if (i % 2 == 0) {
          colour = PDFUtil.oddrowcolor;
        }
        for (String columnData : executionColumns) {
          // Each value is cast to String. A missing key makes JSONObject.get throw, and a
          // non-string value throws ClassCastException; either one drops the whole table, caught
          // below.
          cell = new PdfPCell(new Paragraph((String) tableRow.get(columnData), PDFUtil.black_text_small));
          cell.setBackgroundColor(colour);
          cell.setBorderColor(BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);
        }
      }
      // The table spans the full page width and leaves 20 points of space before the next section.
      pTable.setWidthPercentage(100.0f);
      pTable.setSpacingAfter(20f);
      document.add(pTable);
    } catch (Exception ex) {
      // Logged and swallowed, so setQuarantineReportData goes on with the next section.
      logger.log(Level.WARNING,"Exception while rendering execution status view in quarantine compliance summary ..",ex);
    }
  }
  
  /**
   * Renders the quarantined-resources view as an eight-column table. It follows the same fetch,
   * heading and striping steps as executionTableRenderer, with scan time, OS and isolated time
   * columns.
   */
  public void quarantineTableRenderer(Long loginID,String viewName,Long groupResourceId,Document document) {
    try {
      HashMap params = new HashMap();
      // The view ID is looked up from the name given by the caller, "QuarantineResourceView" in
      // setQuarantineReportData.
      Long viewID = Long.valueOf(PersistenceUtil.getViewId(viewName).intValue());
      params.put("JSONview", "true");
      params.put("isExport", "false");
      params.put("loginid", loginID.toString());
      params.put("exportsettings", 3); //TODO: constants.
      params.put("groupResourceId", groupResourceId.toString());
      Integer pageLimit = 1000;
      Integer pageNumber = 1;
      // Only the first 1000 rows of the view are rendered.
      String viewData = APIViewJSONUtil.fetchJSON(viewName, null, null, viewID, pageLimit, pageNumber, null, params,
                                                  null);
      JSONObject viewDataJson = SyMUtil.convertStringToJSONObject(viewData);
      JSONArray messageResponse = (JSONArray) viewDataJson.get("messageResponse");
      addHeading(document, I18N.getMsg("vmp.quarantineCompliance.systems", new Object[0]));
      // These eight keys must line up with the eight header cells and with the eight widths.
      ArrayList<String> executionColumns = new ArrayList<>(Arrays.asList("ComputerName",
                                                                    "LastScannedTime",
                                                                    "OperatingSystem",
                                                                    "IsolatedTime",
                                                                    "Reason",
                                                                    "MissingQuarantineRule",
                                                                    "DomainName",
                                                                    "ServicePack")); 
      PdfPTable pTable = new PdfPTable(8);
      // These widths sum to 100, so each value is that column's percentage of the table width.
      float[] widths = new float[] {10f, 15f, 15f, 10f, 15f, 15f, 10f,10f};
      pTable.setWidths(widths);
      PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.cg.computer_name", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.quarantineCompliance.scan_time", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_NAME", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      // The fourth header is for the IsolatedTime key, the column that sets this table apart from
      // the other resource tables.
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.quarantineCompliance.isolate_time", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.REASON", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.compliance.missing_service", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.domain", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SERVICE_PACK", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      int i = 0;
      // Same striping rule as the execution table: even-numbered rows are shaded and odd-numbered
      // rows are white.
      for (Object row : messageResponse) {
        JSONObject tableRow = (JSONObject) row;
        i++;
        Color colour = PDFUtil.WHITE;
        if (i % 2 == 0) {
          colour = PDFUtil.oddrowcolor;
        }
        for (String columnData : executionColumns) {
          // A missing or non-string value aborts the whole table, the same as in
          // executionTableRenderer.
          cell = new PdfPCell(new Paragraph((String) tableRow.get(columnData), PDFUtil.black_text_small));
          cell.setBackgroundColor(colour);
          cell.setBorderColor(BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);
        }
      }
      pTable.setWidthPercentage(100.0f);
      pTable.setSpacingAfter(20f);
      document.add(pTable);
    } catch (Exception ex) {
      logger.log(Level.WARNING,"Exception while rendering views in quarantine compliance summary ..",ex);
    }
  }

  /**
   * Renders the resources still pending quarantine. Its layout matches quarantineTableRenderer,
   * except that the fourth column reads ToBeQuarantinedOn instead of IsolatedTime.
   */
  public void toBeQuarantineTableRenderer(Long loginID,String viewName,Long groupResourceId,Document document) {
    try {
      HashMap params = new HashMap();
      Long viewID = Long.valueOf(PersistenceUtil.getViewId(viewName).intValue());
      params.put("JSONview",   "true");
      params.put("isExport",    "false");
      params.put("loginid",      loginID.toString());
      params.put("exportsettings", 3); //TODO: constants.
      params.put("groupResourceId", groupResourceId.toString());
      Integer pageLimit = 1000;
      Integer pageNumber = 1;
      // The fetch uses page 1 with a limit of 1000 and the group filter from params, as in the
      // other renderers.
      String viewData = APIViewJSONUtil.fetchJSON(viewName, null, null, viewID, pageLimit, pageNumber, null, params,
                                                  null);
      JSONObject viewDataJson = SyMUtil.convertStringToJSONObject(viewData);
      JSONArray messageResponse = (JSONArray) viewDataJson.get("messageResponse");
      // The heading is added only after the view fetch and the array read have worked.
      addHeading(document, I18N.getMsg("vmp.quarantineCompliance.to_be_quarantine", new Object[0]));
      // Column keys; the fourth entry is the planned quarantine time.
      ArrayList<String> executionColumns = new ArrayList<>(Arrays.asList("ComputerName",
                                                                    "LastScannedTime",
                                                                    "OperatingSystem",
                                                                    "ToBeQuarantinedOn",
                                                                    "Reason",
                                                                    "MissingQuarantineRule",
                                                                    "DomainName",
                                                                    "ServicePack")); 
      PdfPTable pTable = new PdfPTable(8);
      // These widths are the same as in quarantineTableRenderer and sum to 100.
      float[] widths = new float[] {10f, 15f, 15f, 10f, 15f, 15f, 10f,10f};
      pTable.setWidths(widths);
      PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.cg.computer_name", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.quarantineCompliance.scan_time", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_NAME", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      // This header labels the ToBeQuarantinedOn column.
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.compliance.will_be_isolation", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.REASON", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.compliance.missing_service", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.domain", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SERVICE_PACK", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      int i = 0;
      for (Object row : messageResponse) {
        JSONObject tableRow = (JSONObject) row;
        i++;
        Color colour = PDFUtil.WHITE;
        if (i % 2 == 0) {
          colour = PDFUtil.oddrowcolor;
        }
        for (String columnData : executionColumns) {
          // Every JSON value must be a String for the cast to succeed.
          cell = new PdfPCell(new Paragraph((String) tableRow.get(columnData), PDFUtil.black_text_small));
          cell.setBackgroundColor(colour);
          cell.setBorderColor(BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);
        }
      }
      pTable.setWidthPercentage(100.0f);
      pTable.setSpacingAfter(20f);
      document.add(pTable);
    } catch (Exception ex) {
      logger.log(Level.WARNING,"Exception while rendering views in quarantine compliance summary ..",ex);
    }
  }
  
  /**
   * Renders the resources excluded from quarantine as a seven-column table. It has no scan time
   * column, and its third column is ExcludedOn.
   */
  public void excludeQuarantineTableRenderer(Long loginID,String viewName,Long groupResourceId,Document document) {
    try {
      HashMap params = new HashMap();
      Long viewID = Long.valueOf(PersistenceUtil.getViewId(viewName).intValue());
      params.put("JSONview",   "true");
      params.put("isExport",   "false");
      params.put("loginid",    loginID.toString());
      params.put("exportsettings", 3); //TODO: constants.
      params.put("groupResourceId", groupResourceId.toString());
      Integer pageLimit = 1000;
      Integer pageNumber = 1;
      // The same paging as the other renderers applies: at most 1000 rows, from page 1.
      String viewData = APIViewJSONUtil.fetchJSON(viewName, null, null, viewID, pageLimit, pageNumber, null, params,
                                                  null);
      JSONObject viewDataJson = SyMUtil.convertStringToJSONObject(viewData);
      JSONArray messageResponse = (JSONArray) viewDataJson.get("messageResponse");
      addHeading(document, I18N.getMsg("vmp.quarantineCompliance.excluded", new Object[0]));
      // Seven keys, which must match the seven header cells and widths below.
      ArrayList<String> executionColumns = new ArrayList<>(Arrays.asList("ComputerName",
                                                                     "OperatingSystem",
                                                                     "ExcludedOn",
                                                                     "Reason",
                                                                     "MissingQuarantineRule",
                                                                     "DomainName",
                                                                     "ServicePack")); 
      PdfPTable pTable = new PdfPTable(7);
      // These widths sum to 100; the fifth column, the missing-rule column, gets the widest share
      // at 20 percent.
      float[] widths = new float[] {10f, 15f, 10f, 15f, 20f, 15f, 15f};
      pTable.setWidths(widths);
      PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.cg.computer_name", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.OS_NAME", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      // This header labels the ExcludedOn column.
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.compliance.excluded_on", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.REASON", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.compliance.missing_service", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.domain", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SERVICE_PACK", new Object[0]), black_text_bold));
      cell.setBackgroundColor(PDFUtil.oddrowcolor);
      cell.setBorderColor(BLUE_BORDER);
      cell.setColspan(1);
      pTable.addCell(cell);
      int i = 0;
      for (Object row : messageResponse) {
        JSONObject tableRow = (JSONObject) row;
        i++;
        Color colour = PDFUtil.WHITE;
        if (i % 2 == 0) {
          colour = PDFUtil.oddrowcolor;
        }
        for (String columnData : executionColumns) {
          // A missing or non-string value aborts the table, which is then logged at WARNING.
          cell = new PdfPCell(new Paragraph((String) tableRow.get(columnData), PDFUtil.black_text_small));
          cell.setBackgroundColor(colour);
          cell.setBorderColor(BLUE_BORDER);
          cell.setColspan(1);
          pTable.addCell(cell);
        }
      }
      pTable.setWidthPercentage(100.0f);
      pTable.setSpacingAfter(20f);
      document.add(pTable);
    } catch (Exception ex) {
      logger.log(Level.WARNING,"Exception while rendering views in quarantine compliance summary ..",ex);
    }
  }

  /**
   * Writes a section title as a one-cell, borderless, full-width table with 10 points of space
   * above. Only DocumentException is caught here; any other runtime exception goes up to the
   * calling renderer's handler.
   */
  public void addHeading(Document document,String tabName) {
    try {
      PdfPTable pTable = new PdfPTable(1);
      PdfPCell cell = new PdfPCell(new Paragraph(tabName, tab_title));
      cell.setBackgroundColor(PDFUtil.rowheadercolor);
      cell.setColspan(1);
      cell.setBorder(Rectangle.NO_BORDER);
      pTable.addCell(cell);
      pTable.setWidthPercentage(100.0f);
      pTable.setSpacingBefore(10f);
      document.add(pTable);
    } catch (DocumentException ex) {
      logger.log(Level.SEVERE,"Exception while rendering quarantine views headers ",ex);
    }
  }
  
  /**
   * Produces the status chart image by naming a graph, its XML config file and the producer class
   * that GraphUtil should use. The group ID goes in as a "key=value" string: for group 42 it is
   * "groupResourceID=42". Nothing is caught here, so failures reach the caller.
   */
  public static ByteArrayOutputStream getQuarantineStatusChart(String grpResourceId)
  {
    GraphUtil graphUtil = GraphUtil.getInstance();
    ByteArrayOutputStream imgStream = null;
    
    String graphName = "quarantine_compliance_summary";
    // A relative path with backslash separators, given to GraphUtil as is.
    String graphXMLFile = "conf\\VulnerabilityManagement\\graphs\\quarantine_compliance_summary.xml";
    String graphGenClass = "com.me.dc.vulnerability.core.dashboard.VMPGraphDataProducerImpl";
    imgStream = graphUtil.getGraphImageStream(graphName, graphXMLFile, graphGenClass, "groupResourceID=" + grpResourceId);
    return imgStream;
  }

  /**
   * Writes the policy summary as a two-column label/value table of eight rows. The rows alternate
   * white and oddrowcolor, starting with white. Any failure is logged at SEVERE, and the heading
   * added first stays in the document without its table.
   */
  public void setQuarantineSummaryDetails(Document document,HashMap quarantineSummaryDetails){
    try {
      addHeading(document, I18N.getMsg("vmp.nwd.deployment.summary", new Object[0]));
      String createdBy = (String) quarantineSummaryDetails.get("createdBy");
      String lastModifiedBy = (String) quarantineSummaryDetails.get("lastModifiedBy");
      // When the redact value from PatchConfigUtil is not empty, it replaces both the creator and
      // the last modifier. This keeps user names out of the PDF.
      String maskValue = new PatchConfigUtil().getRedactValue();
      if(!maskValue.isEmpty()) {
        lastModifiedBy = maskValue ;
        createdBy = maskValue;
      }
      float[] widths = new float[] {50.0f, 50.0f};
      PdfPTable pTable = new PdfPTable(2);
      pTable.setWidthPercentage(100.0f);
      pTable.setWidths(widths);
      Color colour = PDFUtil.WHITE;
      PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.customColumn.name",new Object[0]),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      // Values read from the map are cast to String; a value of another type throws
      // ClassCastException, which drops the whole summary table.
      cell = new PdfPCell(new Paragraph((String)quarantineSummaryDetails.get("name"),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      colour = PDFUtil.oddrowcolor;
      cell = new PdfPCell(new Paragraph(I18N.getMsg("xml.report.Computer_Count",new Object[0]),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      // String.valueOf lets a numeric count print as text, and a missing count prints as "null".
      cell = new PdfPCell(new Paragraph(String.valueOf(quarantineSummaryDetails.get("computerCount")),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      colour = PDFUtil.WHITE;
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.nwd.cg.filter",new Object[0]),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(createdBy,PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      colour = PDFUtil.oddrowcolor;
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.created_time",new Object[0]),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph((String)quarantineSummaryDetails.get("createdTime"),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      colour = PDFUtil.WHITE;
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LAST_MODIFIED_BY",new Object[0]),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph(lastModifiedBy,PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      colour = PDFUtil.oddrowcolor;
      cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.networkdevice.lastModifiedTime",new Object[0]),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      // The stored lastModifiedTime value is itself used as an I18N message key before it is
      // shown.
      cell = new PdfPCell(new Paragraph(I18N.getMsg((String)quarantineSummaryDetails.get("lastModifiedTime"),new Object[0]),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      colour = PDFUtil.WHITE;
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.alerts.enable_notify",new Object[0]),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      cell = new PdfPCell(new Paragraph((String)quarantineSummaryDetails.get("enableNotification"),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      colour = PDFUtil.oddrowcolor;
      cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.CURRENT_STATUS",new Object[0]),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      // currentStatus is also looked up as an I18N key, so the map is expected to hold a message
      // key rather than display text.
      cell = new PdfPCell(new Paragraph(I18N.getMsg((String)quarantineSummaryDetails.get("currentStatus"),new Object[0]),PDFUtil.black_text_small));
      cell.setBorderColor(BLUE_BORDER);
      cell.setBackgroundColor(colour);
      pTable.addCell(cell);
      // Adds 10 points of space under the table before the chart image that the caller adds next.
      pTable.setSpacingAfter(10f);
      document.add(pTable);
    } catch(Exception ex) {
      logger.log(Level.SEVERE,"Exception occurred while setting Quarantine Compliance Summary details to PDF",ex);
    }
    }

    /**
     * Writes two key/value tables: one for the applied rules, and one for the applied actions when
     * there are any. Within each rule or action map, every key becomes a row, in the map's
     * insertion order.
     */
    public void setRuleActionDetails(Document document,HashMap<String,ArrayList<LinkedHashMap<String,String>>> quarantineRuleActionDetails) {
      try {
        addHeading(document,I18N.getMsg("vmp.quarantineCompliance.rule_applied",new Object[0]));
        float[] widths = new float[] {50.0f, 50.0f};
        PdfPTable pTable = new PdfPTable(2);
        pTable.setWidthPercentage(100.0f);
        pTable.setWidths(widths);
        // Each element is one rule map. A null list here throws, and the exception is caught at
        // the end, so neither table is written.
        ArrayList<LinkedHashMap<String,String>> quarantineRuleDetails=quarantineRuleActionDetails.get("quarantineRules");
        for(Iterator quarantineIterator=quarantineRuleDetails.iterator(); quarantineIterator.hasNext();) {
          LinkedHashMap quarantineRuleMap=(LinkedHashMap) quarantineIterator.next();
          Set<String> rulesDetails=quarantineRuleMap.keySet();
          // The counter restarts for each rule map. Two maps with two keys each produce rows "Rule
          // 1", "Rule 2", "Rule 1", "Rule 2", and the shading restarts with them.
          int i=0;
          Color colour;
          for (String rules : rulesDetails) {
          i++;
          colour = PDFUtil.WHITE;
          if (i % 2 == 0) {
            colour = PDFUtil.oddrowcolor;
          }
          // The label is the localized word for rule plus the position of the key within its map;
          // the key name itself is not shown.
          PdfPCell cell = new PdfPCell(new Paragraph(I18N.getMsg("vmp.quarantineCompliance.rule",new Object[0])+" "+i,PDFUtil.black_text_small));
          cell.setBorderColor(BLUE_BORDER);
          cell.setBackgroundColor(colour);
          pTable.addCell(cell);
          cell = new PdfPCell(new Paragraph((String)quarantineRuleMap.get(rules),PDFUtil.black_text_small));
          cell.setBorderColor(BLUE_BORDER);
          cell.setBackgroundColor(colour);
          pTable.addCell(cell);
          }
        }
        pTable.setSpacingAfter(10f);
        // The rules table is added even when no rule map has keys, so the heading is then followed
        // by an empty table.
        document.add(pTable);
        ArrayList<LinkedHashMap<String,String>> quarantineActionDetails=quarantineRuleActionDetails.get("quarantineActions");
        // The actions heading and table appear only when at least one action map exists.
        if(quarantineActionDetails.size()>0) {
          addHeading(document,I18N.getMsg("vmp.quarantineCompliance.actions_applied",new Object[0]));
          float[] actionWidths = new float[] {50.0f,50.0f};
          PdfPTable pdfTable = new PdfPTable(2);
          pdfTable.setWidthPercentage(100.0f);
          pdfTable.setWidths(actionWidths);
          for (Iterator quarantineActionsIterator=quarantineActionDetails.iterator(); quarantineActionsIterator.hasNext();) {
          LinkedHashMap quarantineActionMap=(LinkedHashMap) quarantineActionsIterator.next();
          Set<String> actionDetails=quarantineActionMap.keySet();
          // The row counter and shading restart for each action map, as they do for rules.
          int i=0;
          Color baseColor;
          for (String actions : actionDetails) {
          i++;
          baseColor = PDFUtil.WHITE;
          if (i % 2 == 0) {
            baseColor = PDFUtil.oddrowcolor;
          }
            // The camelCase key is turned into an I18N key: it is split before each uppercase
            // letter, joined with spaces, and its first letter is capitalised. For example,
            // "quarantineAfterDays" becomes "Quarantine After Days". An empty key makes substring
            // throw and ends both loops.
            String[] camelCaseWords = actions.toString().split("(?=[A-Z])");
            String snakeCaseWords = String.join(" ", camelCaseWords);
            String splitActions = snakeCaseWords.substring(0, 1).toUpperCase() + snakeCaseWords.substring(1);
          PdfPCell pCell = new PdfPCell(new Paragraph(I18N.getMsg(splitActions, new Object[0]), PDFUtil.black_text_small));
          pCell.setBorderColor(BLUE_BORDER);
          pCell.setBackgroundColor(baseColor);
          pdfTable.addCell(pCell);
          // The value is shown as stored, without translation, and must be a String.
          pCell = new PdfPCell(new Paragraph((String)quarantineActionMap.get(actions),PDFUtil.black_text_small));
          pCell.setBorderColor(BLUE_BORDER);
          pCell.setBackgroundColor(baseColor);
          pdfTable.addCell(pCell);
          }
        }
        pdfTable.setSpacingAfter(10f);
        document.add(pdfTable);
        }
      } catch(Exception ex) {
        logger.log(Level.SEVERE,"Exception occurred while setting Quarantine Compliance rule and action details to PDF",ex);
      }
    }
  
  /**
   * Get QuarantineMetaData of the given policyGrpId and customer
   * 
   * @param policyGrpId
   * @param customerID
   * @return  The QuarantineMetaData rows of the policy group
   * @throws SyMException
   */
  private DataObject getQuarantineMetaData(Long policyGrpId, Long customerID) throws SyMException  {

    // Fetches the QuarantineMetaData rows for one policy group and customer, combining the two
    // conditions with AND. The result may be empty, and addorUpdateQuarantineMetaData checks for
    // that. Failures are logged and rethrown as SyMException with code 1001.
    try {
      Criteria criteria = 
          new Criteria(Column.getColumn("QuarantineMetaData", "POLICY_GRP_ID"), policyGrpId, QueryConstants.EQUAL, false);
      Criteria custCri = new Criteria(Column.getColumn("QuarantineMetaData", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
      criteria = criteria
          .and(custCri);
      DataObject quarantineMetaDO = SyMUtil.getPersistence().get("QuarantineMetaData", criteria);
      return quarantineMetaDO;
      }
    catch (Exception ex) {
      logger.log(Level.SEVERE, "Caught exception while retrieving QuarantineMetaData for given policyGrpId: "
                               + policyGrpId, ex);
      throw new SyMException(1001, ex.getMessage(), ex);
      }
    }

  /**
   * Write the QuarantineMetaData of the customer and platform as JSON to the given file path
   * 
   * @param fileName  Name of the file
   * @param filePath Path the file is written to
   * @param customerId
   * @param platform
   * @throws SyMException
   */
  public void generateQuarantineMetaData(String fileName, String filePath, Long customerId, Integer platform) throws SyMException {
    // Collects every QuarantineMetaData row for the customer and platform and writes them as one
    // JSON file at filePath. The file has the form {"quarantine_meta_data": {"<groupId>": {...}}}.
    // For example, rows for groups 5 and 7 give two entries, keyed "5" and "7". With no rows, an
    // empty inner object is written.
    try {
      //prepare the select query
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QuarantineMetaData"));
      Criteria criteria =
          new Criteria(Column.getColumn("QuarantineMetaData", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
      criteria = criteria.and(new Criteria(Column.getColumn("QuarantineMetaData", "PLATFORM_ID"), platform,QueryConstants.EQUAL));
      selectQuery.setCriteria(criteria);
      selectQuery.addSelectColumn(Column.getColumn("QuarantineMetaData", "*"));
      //fetch the dataobject
      DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
      Iterator iterator = dataObject.getRows("QuarantineMetaData");
      org.json.simple.JSONObject policyGrpDetailsMap = new org.json.simple.JSONObject();
      HashMap refHashMap = new HashMap();
      while(iterator.hasNext()) {
        Row row = (Row) iterator.next();
        Long policygrpId = (Long) row.get("POLICY_GRP_ID");
        String metaFileName = (String) row.get("META_FILE_NAME");
        String metaFilePath = (String) row.get("META_FILE_PATH");
        Long modifiedTime = (Long) row.get("MODIFIED_TIME");
        String checksum = (String) row.get("CHECKSUM");
        String checksumtype = (String) row.get("CHECKSUM_TYPE");
        HashMap templateRefData = new HashMap();
        templateRefData.put("policy_grp_id", policygrpId);
        templateRefData.put("meta_file_name", metaFileName);
        templateRefData.put("meta_file_path", metaFilePath);
        templateRefData.put("modified_time", modifiedTime);
        // customer_id comes from the argument rather than from the row; the query guarantees the
        // two are equal.
        templateRefData.put("customer_id", customerId);
        templateRefData.put("checksum", checksum);
        templateRefData.put("checksum_type", checksumtype);
        String policyGrp=String.valueOf(policygrpId);
        // The entry is keyed by the group ID as a string, so a later row for the same group
        // overwrites an earlier one.
        refHashMap.put(policyGrp, templateRefData);
      }
      //Construct the JSON content and write it to the given file path
      policyGrpDetailsMap.put("quarantine_meta_data", refHashMap);
      // The JSON text is turned into bytes with the platform default charset and handed to the
      // file access API.
      ApiFactoryProvider.getFileAccessAPI().writeFile(filePath,
          policyGrpDetailsMap.toJSONString().getBytes());
    } catch (Exception ex) {
      logger.log(Level.WARNING, "Caught exception while generating QuarantineMetaData for customerID: " + customerId, ex);
      // Failures in the query or the write are logged and rethrown as SyMException with code 1002.
      throw new SyMException(1002, ex.getMessage(), ex);
      }
    }
  
  /**
   * Create/update the QuarantineMetaData row of the given policy group and customer
   * 
   * @param policyGrpName Quarantine policy group name
   * @param policyGrpId Quarantine policy group ID
   * @param fileName Name of the meta file
   * @param filePath Path of the meta file
   * @param customerId 
   * @param platform 
   * @param checksum
   * @param checksumType
   */
  public void addorUpdateQuarantineMetaData(String policyGrpName, Long policyGrpId, String fileName, String filePath,
                                            Long customerId, Integer platform, String checksum, String checksumType) {
    // Upsert keyed on policy group and customer. When no row exists, a full row is inserted.
    // Otherwise only the group name, modified time, checksum and checksum type change; file name,
    // path and platform keep their first stored values. Failures are only logged, so callers
    // cannot tell that the write failed.
    try {
      DataObject resultDO = getQuarantineMetaData(policyGrpId, customerId);
      logger.log(Level.INFO, "Final quarantine meta file Name : " + policyGrpName);
      if (resultDO.isEmpty()) {
          //Prepare the row and insert to the QuarantineMetaData table, if the entry is not present
          Row quarantineMetaDataRow = new Row("QuarantineMetaData");
          quarantineMetaDataRow.set("POLICY_GRP_ID", policyGrpId);
          quarantineMetaDataRow.set("POLICY_GRP_NAME", policyGrpName);
          quarantineMetaDataRow.set("META_FILE_PATH", filePath);
          quarantineMetaDataRow.set("META_FILE_NAME", fileName);
          // The modified time is the current epoch milliseconds taken at the moment of the write.
          quarantineMetaDataRow.set("MODIFIED_TIME", System.currentTimeMillis());
          quarantineMetaDataRow.set("CUSTOMER_ID", customerId);
          quarantineMetaDataRow.set("PLATFORM_ID", platform);
          quarantineMetaDataRow.set("CHECKSUM", checksum);
          quarantineMetaDataRow.set("CHECKSUM_TYPE", checksumType);
          resultDO.addRow(quarantineMetaDataRow);
          SyMUtil.getPersistence().add(resultDO);
        } else {
             //Prepare the row and update the QuarantineMetaData table, if the entry is already present
            Row quarantineMetaDataRow = resultDO.getRow("QuarantineMetaData");
            quarantineMetaDataRow.set("POLICY_GRP_NAME", policyGrpName);
            quarantineMetaDataRow.set("MODIFIED_TIME", System.currentTimeMillis());
            quarantineMetaDataRow.set("CHECKSUM", checksum);
            quarantineMetaDataRow.set("CHECKSUM_TYPE", checksumType);
            resultDO.updateRow(quarantineMetaDataRow);
            SyMUtil.getPersistence().update(resultDO);
          }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while add/updating QuarantineMetaData for given customerID: "
                                     + customerId, ex);
          }
      }
  
  /**
   * Deletes the QuarantineMetaData rows of the given policy group ID
   * @param policyGrpId
   * @throws SyMException
   */
  public void deletePolicyGrpTemplateData(Long policyGrpId) throws SyMException {
    // Deletes every QuarantineMetaData row for the group, for all customers, since only the group
    // ID is matched. Failures are rethrown as SyMException with code 1001.
    try {
      Column policyGrpCol = Column.getColumn("QuarantineMetaData", "POLICY_GRP_ID");
      Criteria criteria = new Criteria(policyGrpCol, policyGrpId, QueryConstants.EQUAL, false);
      DataAccess.delete(criteria);
    } catch (Exception ex) {
        logger.log(Level.SEVERE, "Caught exception while deleting policy group data param  ", ex);
        throw new SyMException(1001, ex.getMessage(), ex);
      }
  }
  
  /**
   * Removes the group's rows from QuarantinePolicyPatchCrit. The five delete helpers here each
   * clear one table and only log failures, so a caller can run them in sequence and one failure
   * does not stop the others.
   */
  public static void deleteosPatchCritFromPolicyGrp(Long policyGrpId){
    try{
      Criteria crt = new Criteria(Column.getColumn("QuarantinePolicyPatchCrit", "POLICY_GRP_ID"), policyGrpId, QueryConstants.EQUAL);
      DataAccess.delete(crt);
      }catch(Exception ex){
      logger.log(Level.WARNING, "Caught exception while deleting quarantine patch rule data",ex);
      }
  }

  /**
   * Removes the group's rows from QuarantinePolicySWServiceCrit. Errors are logged at WARNING and
   * swallowed.
   */
  public static void deleteswServicecritFromPolicyGrp(Long policyGrpId){
    try{
      Criteria crt = new Criteria(Column.getColumn("QuarantinePolicySWServiceCrit", "POLICY_GRP_ID"), policyGrpId, QueryConstants.EQUAL);
      DataAccess.delete(crt);
      }catch(Exception ex){
      logger.log(Level.WARNING, "Caught exception while deleting quarantine software service rule data",ex);
      }
  }

  /**
   * Removes the group's rows from QuarantinePolicyActions. Errors are logged at WARNING and
   * swallowed.
   */
  public static void deletepolicyActionFromPolicyGrp(Long policyGrpId){
    try{
      Criteria crt = new Criteria(Column.getColumn("QuarantinePolicyActions", "POLICY_GRP_ID"), policyGrpId, QueryConstants.EQUAL);
      DataAccess.delete(crt);
      }catch(Exception ex){
      logger.log(Level.WARNING, "Caught exception while deleting quarantine policy action data",ex);
      }
  }

  /**
   * Removes the group's rows from QuarantineRegValFileVerCrit. Errors are logged at WARNING and
   * swallowed.
   */
  public static void deleteregValFileVerFromPolicyGrp(Long policyGrpId){
    try{
      Criteria crt = new Criteria(Column.getColumn("QuarantineRegValFileVerCrit", "POLICY_GRP_ID"), policyGrpId, QueryConstants.EQUAL);
      DataAccess.delete(crt);
      }catch(Exception ex){
      logger.log(Level.WARNING, "Caught exception while deleting quarantine register value/ file version  data",ex);
      }
  }

  /**
   * Removes the group's rows from QuarantineVulCrit. Errors are logged at WARNING and swallowed.
   */
  public static void deletevulCritFromPolicyGrp(Long policyGrpId){
    try{
      Criteria crt = new Criteria(Column.getColumn("QuarantineVulCrit", "POLICY_GRP_ID"), policyGrpId, QueryConstants.EQUAL);
      DataAccess.delete(crt);
      }catch(Exception ex){
      logger.log(Level.WARNING, "Caught exception while deleting quarantine vulnerability rule data",ex);
      }
  }
  
  /**
   * Parses a JSON string into an org.json JSONObject. A null input throws a plain Exception, and
   * malformed text throws JSONException. Both are logged and rethrown, and the "Leaving" debug
   * line is written only on success.
   */
  public JSONObject convertQuarantineStringToJSONObject(String strXML) throws Exception {
    String sourceMethod="convertQuarantineStringToJSONObject";
    SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
    JSONObject QuarantineData;
    try
    {
      if (strXML == null) {
        SyMLogger.warning(logger, sourceClass, sourceMethod, "Converted QuarantineData is null!!");
        throw new Exception("Converted InputSource is null!!");
      }
      QuarantineData = new JSONObject(strXML);
      SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully converted the QuarantineData to JSONObject.");
    }
    catch (JSONException exp) {
      SyMLogger.warning(logger, sourceClass, sourceMethod, "JSONException while converting data to JSONObject.");
      throw exp;
    }
    catch (Exception exp) {
      SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while converting data to JSONObject. ", exp);
      throw exp;
    }
    SyMLogger.debug(logger, sourceClass, sourceMethod, "Leaving the function!!");
    return QuarantineData;
  }
  /**
   * Inserts one new QuarantinePolicyStatus row per resource ID, each with status value 12 and the
   * given remarks, all sent in a single DataAccess.add. The rows are only inserted, never merged.
   * Every list element must be a Long, or the cast throws and nothing is added.
   */
  public void updateQuarantineStatus(Long collectionId,List resourceIDs,String remarks,String remarksArgs) {
    try {
    DataObject dataObject=new WritableDataObject();
    for(int i=0;i<resourceIDs.size();i++){
      Row complianceStatusRow = new Row("QuarantinePolicyStatus");
      Long resourceId=(Long) resourceIDs.get(i);
      complianceStatusRow.set("RESOURCE_ID", resourceId );
      complianceStatusRow.set("COLLECTION_ID", collectionId);
      complianceStatusRow.set("COMPLIANCE_STATUS", Integer.valueOf(12));
      complianceStatusRow.set("REMARKS", remarks);
      complianceStatusRow.set("REMARKS_ARGS", remarksArgs);
      dataObject.addRow(complianceStatusRow);
    }
    DataAccess.add(dataObject);
    }catch(Exception ex) {
      logger.log(Level.WARNING,"Caught exception while updating quarantine status for the resources "+resourceIDs, ex);
    }
  }
  /**
   * Fetches the status rows for the listed resources in the collection; if none exist, nothing is
   * written. Otherwise each listed resource gets a row with status value 12, passed to updateRow,
   * and the batch is saved in one DataAccess.update. Remarks are left unchanged here.
   */
  public void updateQuarantineStatusForModify(Long collectionId,List resourceIDs) {
    try {
    Criteria resCriteria = new Criteria(Column.getColumn("QuarantinePolicyStatus", "RESOURCE_ID"), resourceIDs.toArray(),
    QueryConstants.IN);
    resCriteria = resCriteria
                    .and(new Criteria(Column.getColumn("QuarantinePolicyStatus", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL));
    DataObject dataObject = SyMUtil.getPersistence().get("QuarantinePolicyStatus", resCriteria);
    if(!dataObject.isEmpty()) {
    for(int i=0;i<resourceIDs.size();i++){
      Long resourceId = (Long) resourceIDs.get(i);
      Row complianceStatusRow = new Row("QuarantinePolicyStatus");
      complianceStatusRow.set("RESOURCE_ID", resourceId );
      complianceStatusRow.set("COLLECTION_ID", collectionId);
      complianceStatusRow.set("COMPLIANCE_STATUS", Integer.valueOf(12));
      dataObject.updateRow(complianceStatusRow);
    }
    DataAccess.update(dataObject);
    }
    }catch(Exception ex) {
      logger.log(Level.WARNING,"Caught exception while updating quarantine status for the resources "+resourceIDs, ex);
    }
  }
  /**
   * Deletes the collection's status rows for the listed resources. An empty list skips the delete,
   * so no query is built with an empty IN list.
   */
  public void deleteQuarantineStatus(Long collectionId,List resourceIDs) {
    try {
      if(!resourceIDs.isEmpty()) {
      Criteria criteria = new Criteria(Column.getColumn("QuarantinePolicyStatus", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
      criteria = criteria
                  .and(new Criteria(Column.getColumn("QuarantinePolicyStatus", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
      SyMUtil.getPersistence().delete(criteria);
    } }catch (Exception ex) {
      logger.log(Level.WARNING,"Caught exception while updating quarantine status for the resources "+resourceIDs, ex);
      } 
    }

  /**
   * Returns GROUP_RESOURCE_ID from the first QuarantineCustomGrp row for the collection. It
   * returns null when there is no such row or the lookup fails; failures are printed to standard
   * error rather than logged.
   */
  public static Long getGrpResIdFromQuarantine(Long collectionId) {
    Long grpResId=null;
    Criteria criteria = null;
    try {
      criteria = new Criteria(Column.getColumn("QuarantineCustomGrp", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
      Persistence persistence = SyMUtil.getPersistence();
      DataObject dataObject = persistence.get("QuarantineCustomGrp", criteria);
      if(!dataObject.isEmpty()) {
      Row row = dataObject.getRow("QuarantineCustomGrp");
      grpResId = (Long) row.get("GROUP_RESOURCE_ID");
      }
    }catch (Exception ex) {
      ex.printStackTrace();
    }
    return grpResId;
  }

  /**
   * Reverse of getGrpResIdFromQuarantine: returns COLLECTION_ID from the first QuarantineCustomGrp
   * row for the group. It returns null when there is no match or on error, so callers must handle
   * null.
   */
  public static Long getCollectionIdFromQuarantine(Long grpResourceId) {
    Long collectionId=null;
    Criteria criteria = null;
    try {
      criteria = new Criteria(Column.getColumn("QuarantineCustomGrp", "GROUP_RESOURCE_ID"), grpResourceId, QueryConstants.EQUAL);
      Persistence persistence = SyMUtil.getPersistence();
      DataObject dataObject = persistence.get("QuarantineCustomGrp", criteria);
      if(!dataObject.isEmpty()) {
      Row row = dataObject.getRow("QuarantineCustomGrp");
      collectionId = (Long) row.get("COLLECTION_ID");
      }
    }catch (Exception ex) {
        logger.log(Level.WARNING, "Caught exception while fetching quarantine collection Id ", ex);
    }
    return collectionId;
  }
}
