/*
 * Builds the data and PDF attachment for a quarantine compliance email alert about one collection.
 * createEmailAlertDO clears the inherited pdfFile list and then calls getLatestDBData. That method
 * loads the collection, its configurations and its status rows, adds SystemParams rows with
 * machine counts for each compliance and quarantine status plus a footer and a completion time,
 * sets the mail subject, and finally calls generateQuarantinePDFFile. That call appends the
 * rendered PDF's path to pdfFile, so the reset must come first. generateXMLDataFile then writes
 * the assembled DataObject to XML, and updateSystemParamsDO is the helper that adds single
 * name/value rows.
 */
package com.me.dc.compliance.alerts;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.report.ViewDataProvider;
import com.adventnet.sym.server.util.DCUserAuditUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.compliance.core.utils.QuarantineUtil;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertMetaData;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * pdfFile and mailSubject are assigned here but not declared in this class, so they come from
 * DCEMailAlertData and carry state between calls on the same instance.
 */
public class QuarantineEmailAlerts extends DCEMailAlertData {
  /**
   * One instance per alert object; generateQuarantinePDFFile overwrites folderName on every call,
   * so its value always reflects the last collection rendered.
   */
  DCEMailAlertMetaData mAlertMetaData = new DCEMailAlertMetaData();
  private static Logger logger = Logger.getLogger("QuarantineLogger");
  private static String sourceClass = "QuarantineEmailAlerts";

  @Override
  public DataObject createEmailAlertDO(JSONObject jsonObj, DataObject dataObject) {
    String methodName = "createEmailAlertDO";
    try {
      // Clearing pdfFile stops paths from an earlier alert on this object from being prefixed to
      // the new PDF path in generateQuarantinePDFFile.
      pdfFile = "";
      dataObject = getLatestDBData(jsonObj, dataObject);
    } catch (Exception e) {
      SyMLogger.error(logger, sourceClass, methodName,
          "Exception while getting the variables for JSONObject " + jsonObj, e);
    }
    return dataObject;
  }

  /**
   * The passed-in dataObject is replaced, not extended: everything is rebuilt from the collection
   * details for jsonObj's collectionID. On any exception the partly built data is dropped and null
   * is returned.
   */
  public DataObject getLatestDBData(JSONObject jsonObj, DataObject dataObject) {
    String methodName = "getLatestDBData";
    Long collectionID = null;
    try {
      // getLong throws when the key is missing or not numeric, which lands in the catch below and
      // yields null.
      collectionID = jsonObj.getLong("collectionID");
      dataObject = ViewDataProvider.getCollectionDetails(collectionID); // getting the collection
                                                                        // and its attributes with
                                                                        // given one collection ID
      List configDOs = ConfigUtil.getConfigurations(collectionID);
      // Each configuration DataObject is merged into the result; those holding a ConfigData row
      // first get the ConfigurationParams rows that share its CONFIG_ID, so their LABEL can be
      // localized below.
      for (int i = 0; i < configDOs.size(); i++) {
        DataObject configDO = (DataObject) configDOs.get(i);
        if (configDO.containsTable("ConfigData")) {
          Criteria crit = null;
          // crit is still null here; it is only reused afterwards to hold the ConfigurationParams
          // filter.
          int configId = (Integer) configDO.getValue("ConfigData", "CONFIG_ID", crit);
          Column col = Column.getColumn("ConfigurationParams", "CONFIG_ID");
          crit = new Criteria(col, configId, QueryConstants.EQUAL);
          configDO.merge(SyMUtil.getPersistence().get("ConfigurationParams", crit));
        }
        dataObject.merge(configDO);
      }

      // The collection's STATUS value selects the matching ConfigStatusDefn row, whose LABEL is
      // turned into a localized string a few lines down.
      int collnStatusId = (Integer) dataObject.getFirstValue("CollectionStatus", "STATUS");
      Criteria crit =
          new Criteria(Column.getColumn("ConfigStatusDefn", "STATUS_ID"), collnStatusId,
              QueryConstants.EQUAL);
      dataObject.merge(SyMUtil.getPersistence().get("ConfigStatusDefn", crit));

      Column col = Column.getColumn("CollectionStatusSummary", "COLLECTION_ID");
      Criteria criteria = new Criteria(col, collectionID, QueryConstants.EQUAL);
      dataObject.merge(SyMUtil.getPersistence().get("CollectionStatusSummary", criteria));
      // These conversions act on rows already in the DataObject, so they must stay after all the
      // merges above or the merged rows would keep their raw long times and label keys.
      dataObject = PatchUtil.getInstance().changeLongToDate(dataObject, "Collection", "CREATION_TIME");
      dataObject = PatchUtil.getInstance().changeLongToDate(dataObject, "Collection", "MODIFIED_TIME");
      dataObject = PatchUtil.getInstance().getI18NString(dataObject, "ConfigStatusDefn", "LABEL");
      dataObject = PatchUtil.getInstance().getI18NString(dataObject, "ConfigurationParams", "LABEL");

      // Counts distinct resources per COMPLIANCE_STATUS for this collection. Example: resources
      // 101 and 102 at status 6 and resource 103 at status 7 give result rows (6, 2) and (7, 1).
      SelectQuery complianceQuery = new SelectQueryImpl(Table.getTable("QuarantinePolicyStatus"));
      complianceQuery.setCriteria(new Criteria(new Column("QuarantinePolicyStatus", "COLLECTION_ID"), collectionID,
          QueryConstants.EQUAL));

      Column countColumn = new Column("QuarantinePolicyStatus", "RESOURCE_ID").distinct().count(); // getting
                                                                                                  // the
                                                                                                  // distinct
                                                                                                  // count
                                                                                                  // of
                                                                                                  // resource
                                                                                                  // id
                                                                                                  // grouped
                                                                                                  // by
                                                                                                  // compliance
                                                                                                  // status
      countColumn.setColumnAlias("COMPLIANCE_MACHINE_COUNT");
      Column complianceColumn = new Column("QuarantinePolicyStatus", "COMPLIANCE_STATUS");
      complianceColumn.setColumnAlias("COMPLIANCE_STATUS");
      complianceQuery.addSelectColumn(complianceColumn);
      complianceQuery.addSelectColumn(countColumn);
      List grpByList = new ArrayList();
      grpByList.add(complianceColumn);
      GroupByClause grpBY = new GroupByClause(grpByList);
      complianceQuery.setGroupByClause(grpBY);
      HashMap<String, Integer> complianceStatusMap = new HashMap<>();
      // Every compliance name the output should contain; any name the query did not return gets a
      // zero row after the loop, so all four always appear.
      ArrayList<String> allComplianceStatus = new ArrayList<String>(Arrays.asList("COMPLIANT", "FAILURE_STATUS", "YET_TO_APPLY", "NON_COMPLAINT"));
      // Column 1 is the status and column 2 the count, following the order of addSelectColumn
      // above.
      DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(complianceQuery);
      int machineCount=0;
      while (dataSet.next()) {
        Row row = new Row("SystemParams");
        // Each recognised status code becomes a SystemParams row named after it with its count;
        // the map only records which names were seen, and only its keys are checked later.
        if (((Integer) dataSet.getValue(1)).intValue()==6) {
          row.set("PARAM_NAME", "COMPLIANT");
          row.set("PARAM_VALUE", dataSet.getValue(2));
          complianceStatusMap.put("COMPLIANT", 6);
        } else if (((Integer) dataSet.getValue(1)).intValue()==7) {
          row.set("PARAM_NAME", "FAILURE_STATUS");
          row.set("PARAM_VALUE", dataSet.getValue(2));
          complianceStatusMap.put("FAILURE_STATUS", 7);
        } else if(((Integer) dataSet.getValue(1)).intValue()==12) {
          row.set("PARAM_NAME", "YET_TO_APPLY");
          row.set("PARAM_VALUE", dataSet.getValue(2));
          complianceStatusMap.put("YET_TO_APPLY", 12);
        }
       else if(((Integer) dataSet.getValue(1)).intValue()==24) {
       row.set("PARAM_NAME", "NON_COMPLAINT");
       row.set("PARAM_VALUE", dataSet.getValue(2));
       complianceStatusMap.put("NON_COMPLAINT", 24);     
        }
        // The running total adds the count of every returned group. With the example above it is 2
        // + 1 = 3.
        machineCount+=(((Integer) dataSet.getValue(2)).intValue());
        dataObject.addRow(row);
      }
        // The total is written once, after all groups, as TOTAL_MACHINES.
        Row systemsCount = new Row("SystemParams");
        systemsCount.set("PARAM_NAME", "TOTAL_MACHINES");
        systemsCount.set("PARAM_VALUE", machineCount);
        dataObject.addRow(systemsCount);
        // Example: if only COMPLIANT and FAILURE_STATUS came back, YET_TO_APPLY and NON_COMPLAINT
        // are added here with value 0.
        Iterator itr=allComplianceStatus.iterator();
        while(itr.hasNext()) {
          String complianceStatusKeys=(String)itr.next();
          if(complianceStatusMap.containsKey(complianceStatusKeys)==false) {
            Row complianceRow=new Row("SystemParams");
            complianceRow.set("PARAM_NAME", complianceStatusKeys);
            complianceRow.set("PARAM_VALUE", 0);
            dataObject.addRow(complianceRow);
          }
        }

      // The inner join limits the count to resources that also have a QuarantineResourceStatus
      // row; results are grouped by QUARANTINE_STATUS, still restricted to this collection.
      SelectQuery quarantineQuery = new SelectQueryImpl(Table.getTable("QuarantinePolicyStatus"));
      quarantineQuery.addJoin(new Join("QuarantinePolicyStatus", "QuarantineResourceStatus",
          new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
      quarantineQuery.setCriteria(new Criteria(new Column("QuarantinePolicyStatus", "COLLECTION_ID"), collectionID,
          QueryConstants.EQUAL));

      Column quarantineCountColumn = new Column("QuarantineResourceStatus", "RESOURCE_ID").distinct().count(); // getting
                                                                                                               // the
                                                                                                               // distinct
                                                                                                               // count
                                                                                                               // of
                                                                                                               // resource
                                                                                                               // id
                                                                                                               // grouped
                                                                                                               // by
                                                                                                               // quarantine
                                                                                                               // status
      quarantineCountColumn.setColumnAlias("QUARANTINE_MACHINE_COUNT");
      Column quarantineColumn = new Column("QuarantineResourceStatus", "QUARANTINE_STATUS");
      quarantineColumn.setColumnAlias("QUARANTINE_STATUS");
      quarantineQuery.addSelectColumn(quarantineColumn);
      quarantineQuery.addSelectColumn(quarantineCountColumn);
      List grpByQuarantineStatus = new ArrayList();
      grpByQuarantineStatus.add(quarantineColumn);
      GroupByClause groupBy = new GroupByClause(grpByQuarantineStatus);
      quarantineQuery.setGroupByClause(groupBy);
      HashMap<String, Integer> quarantineStatusMap = new HashMap<>();
      // The five quarantine names that are padded with zero rows when absent, as for the
      // compliance names; unlike that section, no total row is written here.
      ArrayList<String> allQuarantineStatus = new ArrayList<String>(Arrays.asList("UN_QUARANTINED", "QUARANTINED",
          "EXCLUDED_FROM_QUARANTINE", "QUARANTINE_FAILED", "UNQUARANTINE_FAILED"));
      DMDataSetWrapper quarantineDataSet = DMDataSetWrapper.executeQuery(quarantineQuery);
      while (quarantineDataSet.next()) {
        Row QuarantineRow = new Row("SystemParams");
        // Same scheme as the compliance loop: each recognised code maps to one named SystemParams
        // row carrying its distinct resource count.
        if (((Integer) quarantineDataSet.getValue(1)).intValue()==25) {
          QuarantineRow.set("PARAM_NAME", "UN_QUARANTINED");
          QuarantineRow.set("PARAM_VALUE", quarantineDataSet.getValue(2));
          quarantineStatusMap.put("UN_QUARANTINED",
              25);
        } else if (((Integer) quarantineDataSet.getValue(1)).intValue()==26) {
          QuarantineRow.set("PARAM_NAME", "QUARANTINED");
          QuarantineRow.set("PARAM_VALUE", quarantineDataSet.getValue(2));
          quarantineStatusMap.put("QUARANTINED",
              26);
        } else if(((Integer) quarantineDataSet.getValue(1)).intValue()==27) {
          QuarantineRow.set("PARAM_NAME", "EXCLUDED_FROM_QUARANTINE");
          QuarantineRow.set("PARAM_VALUE", quarantineDataSet.getValue(2));
          quarantineStatusMap.put("EXCLUDED_FROM_QUARANTINE",
              27);
        }
       else if(((Integer) quarantineDataSet.getValue(1)).intValue()==28) {
       QuarantineRow.set("PARAM_NAME", "QUARANTINE_FAILED");
       QuarantineRow.set("PARAM_VALUE", quarantineDataSet.getValue(2));
       quarantineStatusMap.put("QUARANTINE_FAILED",
          28);
        }
       else if(((Integer) quarantineDataSet.getValue(1)).intValue()==29) {
         QuarantineRow.set("PARAM_NAME", "UNQUARANTINE_FAILED");
         QuarantineRow.set("PARAM_VALUE", quarantineDataSet.getValue(2));
       quarantineStatusMap.put("UNQUARANTINE_FAILED",
        29);
        }
        dataObject.addRow(QuarantineRow);
      }
      Iterator quarantineIterator = allQuarantineStatus.iterator();
      while (quarantineIterator.hasNext()) {
        String quarantineStatusKeys = (String) quarantineIterator.next();
        if (quarantineStatusMap.containsKey(quarantineStatusKeys) == false) {
          Row quarantineStatusRow = new Row("SystemParams");
          quarantineStatusRow.set("PARAM_NAME", quarantineStatusKeys);
          quarantineStatusRow.set("PARAM_VALUE", 0);
          dataObject.addRow(quarantineStatusRow);
        }
      }

      String serverURL = PatchUtil.getInstance().getBaseServerUrl();
      // HTML footer linking back to the server's base URL, stored as the FOOTERTAG parameter for
      // the mail template.
      String footerTag = "<span style=\"color:#999;font:13px Lato;\">This is an auto-generated mail from <a href='" + serverURL + "'> " // No I18N
          + I18N.getMsg("dc.common.MANAGEENGINE_DESKTOP_CENTRAL") + "</a>.</span></br>";  // No I18N
      updateSystemParamsDO("FOOTERTAG", footerTag, dataObject); // No I18N
      // Completion time is the moment this data was built, formatted by Date.toString in the
      // server's default time zone.
      String reportedTime = new Date(System.currentTimeMillis()).toString();
      updateSystemParamsDO("COMPLETIONTIME", reportedTime, dataObject);
      // Without a user for the collection the config details link is not added, and only a warning
      // is logged; the rest of the data is still returned.
      Long userId = DCUserAuditUtil.getInstance().getUserIdForCollection(collectionID);
      String configName = ConfigUtil.getCollectionName(collectionID);
      if (userId != null) {
        PatchUtil.getInstance().setConfigDetailsLink(dataObject, collectionID, userId);
      } else {
        SyMLogger.warning(logger, sourceClass, "QuarantineEMailAlerts", "User is null for this action and collectionID :: " + collectionID);
      }
      // Subject is the localized quarantine report title, a dash, then the collection name, for
      // example "<title> - MyPolicy".
      mailSubject =
          I18N.getMsg("dc.alerts.quarantine_compliance_report_sub") + " - " + configName;
      // The boolean result is not checked: if PDF generation fails, pdfFile stays as it was and
      // the data is still returned.
      generateQuarantinePDFFile(collectionID, 53L, null);
    } catch (Exception e) {
      // Any failure above discards everything gathered so far, so callers never receive a partly
      // filled DataObject.
      dataObject = null;
      SyMLogger.error(logger, sourceClass, methodName,
          "Exception while getting the variables for JSONObject " + jsonObj + " and collection Id  " + collectionID, e);
    }
    return dataObject;
  }

  @Override
  public boolean generateXMLDataFile(String fileName, DataObject dataObject) {
    String methodName = "generateXMLDataFile";
    boolean generated = false;
    try {
      if (dataObject != null) {
        File file = new File(fileName);
        if (!file.getParentFile().exists()) {
          file.getParentFile().mkdirs();
        }
        Do2XmlConverter.transform(dataObject, fileName, true);
        generated = true;
      }
    } catch (Exception e) {
      SyMLogger.error(logger, sourceClass, methodName,
          "Exception while getting the variables for fileName " + fileName, e);
    }
    return generated;
  }

  /**
   * Renders the QuarantineExecutionStatusView as a PDF for one collection. It looks up the
   * collection name, fills a request wrapper with the parameters the view reads, writes the file
   * under the installation directory, and records its path in pdfFile. Returns true only when the
   * PDF was written.
   */
  public boolean generateQuarantinePDFFile(Long collectionID, Long viewID, JSONObject filters) {
    String methodName = "generatePDFFile";
    boolean generated = false;
    FileOutputStream fos = null;
    try {
      SelectQuery queryTask = new SelectQueryImpl(Table.getTable("Collection"));
      Column clmCollId = Column.getColumn("Collection", "COLLECTION_ID");
      queryTask.addSelectColumn(clmCollId);
      queryTask.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME")); // No I18N
      queryTask.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE")); // No I18N
      Criteria crtConfig = new Criteria(clmCollId, collectionID, QueryConstants.EQUAL);
      queryTask.setCriteria(crtConfig);
      DataObject dataObjectConfig = SyMUtil.getPersistence().get(queryTask);
      Iterator iterConfig = dataObjectConfig.getRows("Collection");
      String configName = "";
      String viewName = "QuarantineExecutionStatusView";
      // If several rows came back, the last COLLECTION_NAME wins.
      while (iterConfig.hasNext()) {
        Row tableRows = (Row) iterConfig.next();
        configName = (String) tableRows.get("COLLECTION_NAME");
      }
      // Only the part before the first underscore names the file, for example "Policy_17" becomes
      // "Policy".
      configName = configName.split("_")[0];
      // Example: collection 42 gives <install dir>/webapps/DesktopCentral/Config/42/. This folder
      // is not created here; if it is missing, the FileOutputStream below throws and the method
      // returns false.
      mAlertMetaData.folderName = "webapps/DesktopCentral/Config/" + collectionID.toString() + "/";
      String destinationFolder = SyMUtil.getInstallationDir() + File.separator + mAlertMetaData.folderName;
      String toolID = "53";
      // Rendering runs under the collection owner's credentials when a login is found, and uses
      // that user's theme when the account has one; otherwise the default theme from SyMUtil is
      // used.
      Long userId = SYMConfigUtil.getUserIDForCollection(collectionID);
      HttpReqWrapper requestWrapper = new HttpReqWrapper("/" + System.getProperty("contextDIR"));
      if (userId != null) {
        String[] loginDetails = ScheduleReportUtil.getInstance().getLoginName(userId);
        if (loginDetails != null) {
          // These credentials are always cleared in the finally block, including on early return
          // or exception.
          ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential(loginDetails[0], "system", loginDetails[1], userId); // No I18N
          Row userSettings = SyMUtil.getUserAccountSettings(userId);
          if (userSettings != null) {
            String theme = (String) userSettings.get("THEME");
            if (theme != null) {
              requestWrapper.setParameter("scheduleReportTheme", theme);
            } else {
              requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
            }
          }
        } else {
          requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
        }
      } else {
        requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
      }
      // The group resource id is sent to the view as groupResourceId next to the collection id.
      Long grpResId = QuarantineUtil.getGrpResIdFromQuarantine(collectionID);
      requestWrapper.setParameter("toolID", toolID); // No I18N
      requestWrapper.setParameter("collectionID", collectionID.toString()); // No I18N
      requestWrapper.setParameter("groupResourceId", grpResId.toString());
      requestWrapper.setParameter("status", "All"); // No I18N
      requestWrapper.setParameter("exportType", "pdf"); // No I18N
      requestWrapper.setParameter("selectedTreeElem", toolID); // No I18N
      requestWrapper.setParameter("accessType", "2"); // No I18N
      requestWrapper.setParameter("isExport", "true"); // No I18N
      requestWrapper.setParameter("selectedskin", "sdp-blue"); // No I18N
      // The name is checked before any file is opened, so a rejected name writes nothing; the
      // finally block still runs and clears credentials.
      if (FileUploadUtil.hasVulnerabilityInFileName(configName)) {
        configName = String.valueOf(collectionID);
        logger.log(Level.SEVERE, "pdf generation failed due to vulnerability in file name : " + configName);
        return false;
      }
      // Example: configuration "Policy" for collection 42 gives <install
      // dir>/webapps/DesktopCentral/Config/42/Policy.pdf.
      String pdfFileName = destinationFolder + configName + ".pdf"; // No I18N
      File pf = new File(pdfFileName);
      fos = new FileOutputStream(pf);
      PDFUtil.generatePDF(viewName, requestWrapper, fos);
      // pdfFile is a comma-separated list with the newest path first: the first call stores
      // "a.pdf", a second one makes it "b.pdf,a.pdf".
      if (!pdfFile.equals("")) {
        pdfFile = pdfFileName + ',' + pdfFile;
      } else {
        pdfFile = pdfFileName;
      }
      generated = true;

    } catch (Exception e) {
      SyMLogger.error(logger, sourceClass, methodName,
          "Exception while getting the variables for collectionID " + collectionID, e);
    } finally {
      // The stream is closed whether or not generatePDF succeeded; a close failure is only logged
      // and does not change the returned result.
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (Exception e) {
        SyMLogger.error(logger, sourceClass, methodName,
            "Exception while getting the variables for collectionID " + collectionID, e);
      }
      ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
    }
    return generated;
  }

  /**
   * Adds one SystemParams name/value row, used for FOOTERTAG and COMPLETIONTIME. A null dataObject
   * is ignored, and errors are logged rather than thrown, so callers get no sign that a row was
   * skipped.
   */
  public void updateSystemParamsDO(String param, String value, DataObject dataObject) {
    String methodName = "updateSystemParamsDO";
    try {
      if (dataObject != null) {
        Row symParamRow = new Row("SystemParams");
        symParamRow.set("PARAM_NAME", param); // No I18N
        symParamRow.set("PARAM_VALUE", value); // No I18N
        dataObject.addRow(symParamRow);
      }
    } catch (Exception e) {
      SyMLogger.error(logger, sourceClass, methodName,
          "Exception while getting the variables for param " + param + " value " + value, e);
    }
   }
}
