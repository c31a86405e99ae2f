package com.adventnet.sym.server.swpackage;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWPackageHandler implements SDConstants {
  private static Logger out = Logger.getLogger("SWDeploymentLogger");
  private static Logger swdistributelog = Logger.getLogger("SWDistributionLogger");

  /**
   * Unknown codes give ""; a null code throws NullPointerException. HKU maps to the .Default
   * subkey rather than the hive root.
   */
  public static String getHeaderKeyText(String hkValue) {
    String hkText = "";
    if (hkValue.equals("HKLM")) {
      hkText = "HKEY_LOCAL_MACHINE";
    } else if (hkValue.equals("HKCR")) {
      hkText = "HKEY_CLASSES_ROOT";
    } else if (hkValue.equals("HKCC")) {
      hkText = "HKEY_CURRENT_CONFIG";
    } else if (hkValue.equals("HKCU")) {
      hkText = "HKEY_CURRENT_USER";
    } else if (hkValue.equals("HKU")) {
      hkText = "HKEY_USERS\\.Default";
    }
    return hkText;
  }

  /**
   * Adds the entry only when the value is non-blank after trimming; a null value throws
   * NullPointerException.
   */
  private void pushValueIfNotNull(String value, String key, ArrayList detailsArray) {

    if (!value.trim().equals("")) {
      detailsArray.add(key + " : " + value);
    }
  }

  /**
   * Codes not listed here give an empty string.
   */
  private String getRegistryDataType(int dtype) {
    String dataType = "";
    if (dtype == 1) {
      dataType = "REG_SZ";
    } else if (dtype == 2) {
      dataType = "REG_EXPAND_SZ";
    } else if (dtype == 3) {
      dataType = "REG_BINARY";
    } else if (dtype == 4) {
      dataType = "REG_DWORD";
    } else if (dtype == 5) {
      dataType = "REG_DWORD_BIG_ENDIAN";
    } else if (dtype == 7) {
      dataType = "REG_MULTI_SZ";
    } else if (dtype == 11) {
      dataType = "REG_QWORD";
    }
    return dataType;
  }

  private String getActionDetails(JSONObject jobj, int deployType) {
    String actionStr = "";
    try {
      Integer configid = jobj.getInt("config_name");
      Integer processingAction = jobj.getInt("processing_action");
      // Config 501 gets the condition messages unless action_type is kill_process_config or
      // uninstall_software_config. In that branch, any deployType other than 1 uses the uninstall
      // text.
      if (configid.intValue() == 501 && !(jobj.get("action_type").toString()).equals("kill_process_config") && !(jobj.get("action_type")).equals("uninstall_software_config")) {
        if (deployType == 1) {
          if (processingAction.intValue() == 0) {
            actionStr = I18N.getMsg("dc.sd.addpackage.condition_ins_true_proceed", new Object[0]);          //No I18N
          } else {
            actionStr = I18N.getMsg("dc.sd.addpackage.condition_ins_false_proceed", new Object[0]);         //No I18N
          }
        } else {
          if (processingAction.intValue() == 0) {
            actionStr = I18N.getMsg("dc.sd.addpackage.condition_unins_true_proceed", new Object[0]);         //No I18N
          } else {
            actionStr = I18N.getMsg("dc.sd.addpackage.condition_unins_false_proceed", new Object[0]);        //No I18N
          }
        }
      } else if (processingAction.intValue() == 0) {
        if (deployType == 1) {
          actionStr = I18N.getMsg("dc.sd.addpackage.ins_config_fail_skip", new Object[0]);           //No I18N
        } else if (deployType == 3) {
          actionStr = I18N.getMsg("dc.sd.addpackage.unins_config_fail_skip", new Object[0]);         //No I18N
        } else {
          actionStr = I18N.getMsg("dc.sd.addpackage.config_fail_skip", new Object[0]);               //No I18N
        }
      } else {
        if (deployType == 1) {
          actionStr = I18N.getMsg("dc.sd.addpackage.ins_config_fail_proceed", new Object[0]);       //No I18N
        } else if (deployType == 3) {
          actionStr = I18N.getMsg("dc.sd.addpackage.unins_config_fail_proceed", new Object[0]);     //No I18N
        } else {
          actionStr = I18N.getMsg("dc.sd.addpackage.config_fail_proceed", new Object[0]);           //No I18N
        }
      }
    } catch (JSONException ex) {
      swdistributelog.log(Level.WARNING, "Caught Exception while getting Pre Post Action Details", ex);        //No I18N
    } catch (Exception e) {
      swdistributelog.log(Level.WARNING, "Caught Exceptin while getting pre post Action Details", e);          //No I18N
    }
    // Returns "" if a key is missing or reading fails.
    return actionStr;

  }

  private String getComparatorStr(String comp) {
    // A non-numeric comparator throws NumberFormatException, which is not caught here; unlisted
    // codes give "".
    Integer comparator = Integer.parseInt(comp);
    String comparatorStr = "";
    if (comparator.equals(15)) {
      comparatorStr = "=";  //No I18N
    } else if (comparator.equals(16)) {
      comparatorStr = "!=";  //No I18N
    } else if (comparator.equals(21)) {
      comparatorStr = ">";  //No I18N
    } else if (comparator.equals(20)) {
      comparatorStr = "<";  //No I18N
    } else if (comparator.equals(22)) {
      comparatorStr = "<=";  //No I18N
    } else if (comparator.equals(23)) {
      comparatorStr = ">=";  //No I18N
    }

    return comparatorStr;
  }

  private JSONArray getPrePostArray(Long packageID, int filterType) {
    JSONArray arrayFilters = new JSONArray();
    try {
      Column column = Column.getColumn("SWPackage", "PACKAGE_ID");
      Criteria criteria = new Criteria(column, packageID, 0);
      DataObject filterDO = createSWData(criteria);
      // Rows are sorted ascending by ORDER_OF_DEPLOYMENT so the built JSON follows deployment
      // order.
      filterDO.sortRows("SWPkgPrePostConfigRel", new SortColumn[]{new SortColumn(Column.getColumn("SWPkgPrePostConfigRel", "ORDER_OF_DEPLOYMENT"), true)});
      // When filter-expression rows are present, filters are built; otherwise configs are built.
      // Any failure yields an empty array.
      if (filterDO.containsTable("SWPkgToFilterExpRel")) {
        arrayFilters = SWPrePostPackageHandler.getInstance().constructFilterJsonFromDO(filterType, filterDO);
      } else {
        arrayFilters = SWPrePostPackageHandler.getInstance().constructConfigJsonFromDO(filterType, filterDO);
      }
    } catch (Exception e) {
      swdistributelog.log(Level.WARNING, "Caught Exception while getting Pre Post array", e);
    }
    return arrayFilters;
  }

  public boolean isPackageInProgress() {
    DataObject statusDO = null;
    Boolean isInProgress = false;
    try {
      statusDO = getCreationStatusDO();
      // getCreationStatusDO returns null when its query fails; the resulting exception is caught
      // here, so the answer is false.
      if (!statusDO.isEmpty()) {
        isInProgress = true;
      }
    } catch (Exception e) {
      out.log(Level.WARNING, "Exception in getting creation status to check whether any package is in progress :: " + e);          //No I18N
    }

    return isInProgress;
  }

  private DataObject getCreationStatusDO() {
    DataObject statusDO = null;
    try {
      Column locationIDColumn = Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS");         //No I18N
      Criteria criteria = new Criteria(locationIDColumn, 1, 0);
      statusDO = SyMUtil.getPersistence().get("SWPatchPkgCreationSummary", criteria);                     //No I18N
    } catch (Exception e) {
      out.log(Level.WARNING, "Exception in getting creation status :: " + e);           //No I18N
    }
    return statusDO;
  }

  public void updatePkgSummeryRow() {
    DataObject creationStatusDO = getCreationStatusDO();
    Row creationStatusRow;
    try {
      if (!creationStatusDO.isEmpty()) {
        // Only the first in-progress summary row is marked failed; a null DataObject is caught and
        // logged.
        creationStatusRow = creationStatusDO.getFirstRow("SWPatchPkgCreationSummary");             //No I18N
        creationStatusRow.set("DOWNLOAD_STATUS", 2);                                              //No I18N
        creationStatusRow.set("CREATION_STATUS", 2);                                              //No I18N
        creationStatusRow.set("REMARKS", "Failed");                                               //No I18N
        creationStatusDO.updateRow(creationStatusRow);
        SyMUtil.getPersistence().update(creationStatusDO);
      }
    } catch (Exception e) {
      out.log(Level.WARNING, "Exception in updating creation status in SWPatchPkgCreationSummary for locationID :: " + e);       //No I18N
    }
  }

  public String deletePackage(String packID, Long customerID, Long userID) throws Exception {
    Long packageID = null;
    String packageName = "";
    String folderPath = "";
    SWPackageUtil util = SWPackageUtil.getInstance();
    try {
      out.log(Level.INFO, "-------------------------- In Delete Package : " + packID + " -------------------------------");         //No I18N
      packageID = Long.parseLong(packID.trim());
      String usrName = SYMClientUtil.getUserNameforUserID(userID);
      boolean userCanDeletePkg = true;
      // The system user skips the per-user permission check.
      if (!usrName.equalsIgnoreCase("DC-SYSTEM-USER")) {
        userCanDeletePkg = isUserHavingPermission(userID, packageID);
      }
      if (userCanDeletePkg) {
        String fileSystemLocation = "";
        // This must run before SWPackageToPatchRel rows for the package are deleted further down,
        // because it reads that table and would then always report false.
        boolean isAutomated = isAutomated(packageID);
        if (isAutomated) {
          deleteStatusRows(packageID);
        }
        boolean isAllcustomerPkg = isPkgForAllCustomer(packageID);

        Row swPackageRow = new Row("SWPackage");                  		  //No I18N
        swPackageRow.set("PACKAGE_ID", packID);                     	//No I18N
        Column pkgIDColumn = Column.getColumn("SWPackage", "PACKAGE_ID");
        Criteria pkgIDCriteria = new Criteria(pkgIDColumn, packID, 0);
        DataObject swPackageDO = SyMUtil.getPersistence().get("SWPackage", pkgIDCriteria);    //No I18N
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackageSourceURL"));
        selectQuery.addJoin(new Join("SWPackageSourceURL", "DCFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("SWPackageSourceURL", "PACKAGE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("SWPackageSourceURL", "FILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("SWPackageSourceURL", "SWPACKAGE_SOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DCFiles", "FILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DCFiles", "FILE_SYSTEM_LOCATION"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_ID"), packageID, 0));
        DataObject swPackageURLDO = SyMUtil.getPersistence().get(selectQuery);
        packageName = (String) swPackageDO.getFirstValue("SWPackage", "PACKAGE_NAME");               //No I18N
        if (swPackageURLDO != null && !swPackageURLDO.isEmpty()) {
          fileSystemLocation = (String) swPackageURLDO.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
          // The parent folder is taken from the first source file only; a location with no
          // separator makes substring throw, which the outer catch turns into a null return.
          folderPath = fileSystemLocation.substring(0, fileSystemLocation.lastIndexOf(File.separator));
          String repoPath = ""; //No I18N
          String constantPath;
          if (util.getPlatformType(util.getPatchIDFromPackageID(packageID)) == 3) {
            // For platform type 3, folderPath stays the file itself rather than its parent, and
            // the file name must pass the vulnerability check first.
            folderPath = fileSystemLocation;
            String fileName = fileSystemLocation.substring(fileSystemLocation.lastIndexOf(File.separator) + 1);
            if (FileUploadUtil.hasVulnerabilityInFileName(fileName)) {
              out.log(Level.SEVERE, "Deletion failed as linux filename {0} is vulnerable", fileName);
              throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
            }
            if (CustomerInfoUtil.isSAS()) {
              constantPath = new File("").getCanonicalPath(); //No I18N
            } else {
              constantPath = new File(DCMetaDataUtil.getInstance().getClientDataParentDir()).getCanonicalPath() + File.separator + "store" + File.separator + fileName; //No I18N
            }
          } else {
            // The stored path begins with the context path; replaceFirst swaps that prefix for the
            // repository base directory. Its first argument is read as a regular expression.
            folderPath = util.getSWRepositoryBaseDir() + folderPath.replaceFirst(util.getContextPath(), "");
            constantPath = new File(util.getSWRepositoryBaseDir()).getCanonicalPath(); //No I18N
            if ((CustomerInfoUtil.getInstance().isMSP() && util.getCustomerIdOfPackage(packageID) != -1) || (!CustomerInfoUtil.getInstance().isMSP() && util.getPatchIDFromPackageID(packageID) == null)) {
              constantPath = constantPath + File.separator + customerID; //No I18N
            }
            repoPath = constantPath + File.separator + "swuploads" + File.separator + packageName; //No I18N
            constantPath = constantPath + File.separator + "swuploads" + File.separator + "sw" + packageID; //No I18N
          }
          // Canonicalising and normalising resolves ".." segments and links before the prefix
          // test, so a stored location cannot step out of the allowed root and still match
          // startsWith.
          String dcFilePath = Paths.get(new File(folderPath).getCanonicalPath()).normalize().toString();
          // The path is rejected only when it lies outside both the "sw<packageID>" folder and the
          // folder named after the package; with a non-empty repoPath, a path under either one
          // passes.
          if (!dcFilePath.startsWith(constantPath) && !repoPath.isEmpty() && !dcFilePath.startsWith(repoPath)) {
            out.log(Level.SEVERE, "Deletion failed as {0} maybe a vulnerable path", folderPath);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
          }
          // Every source file row is deleted, not just the one used to derive the folder.
          Iterator iter = swPackageURLDO.getRows("SWPackageSourceURL");
          while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Long fileId = (Long) row.get("FILE_ID");   //No I18N
            new FileAccess().deleteFile(fileId);
          }
          PackageUtil.deleteChecksumRow(swPackageURLDO);
        }
        // An HTTP_URL_OPTION of 1 marks an HTTP upload; a null value fails on unboxing and ends in
        // a null return.
        boolean isHTTPUpload = ((Integer) swPackageDO.getFirstValue("SWPackage", "HTTP_URL_OPTION")) == 1;   //No I18N
        String xmlFilePath = (String) SyMUtil.getPersistence().get("SWPackagePath", pkgIDCriteria).getFirstValue("SWPackagePath", "PACKAGE_SOURCEFILE");     //No I18N
        out.log(Level.INFO, "\tPackage Name\t\t : {0}", packageName);      //No I18N
        out.log(Level.INFO, "\tFrom templates?\t\t : {0}", isAutomated);          //No I18N
        out.log(Level.INFO, "\tHTTP Upload?\t\t : {0}", isHTTPUpload);          //No I18N
        out.log(Level.FINE, "Package xml file path which is in DB\t:\t" + xmlFilePath);
        deleteFilters(packageID);
        SWPrePostPackageHandler.getInstance().deleteConfigs(packageID);
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SWPackageToPatchRel", "PACKAGE_ID"), packageID, 0));
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SSPPackagewiseSummary", "PACKAGE_ID"), packageID, 0));
        // The package row is kept and only marked with PACKAGE_STATE 2 and fresh timestamps; the
        // related filters, configs, patch links and summaries above are removed outright.
        Row swPackage = swPackageDO.getRow("SWPackage");
        swPackage.set("PACKAGE_STATE", 2);
        swPackage.set("PKG_STATE_MODIFIED_TIME", SyMUtil.getCurrentTimeInMillis());
        swPackage.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
        swPackageDO.updateRow(swPackage);
        SyMUtil.getPersistence().update(swPackageDO);
        //Deleting Software Package Xml File
        out.log(Level.INFO, "File deletion status :: ");                 //No I18N
        // The upload folder is removed only for HTTP-uploaded packages; the package XML file is
        // deleted in every case.
        if (isHTTPUpload) {
          boolean deleteStatus = ApiFactory.getFileAccessAPI().deleteDirectory(folderPath);
          out.log(Level.INFO, "\t{0}\t: {1}", new Object[]{folderPath.replace("\\", "\\\\"), deleteStatus});
        }
        String serverXmlPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + xmlFilePath;
        boolean deleteStatus = ApiFactory.getFileAccessAPI().deleteFile(serverXmlPath);
        out.log(Level.INFO, "\t{0}\t: {1}", new Object[]{serverXmlPath.replace("\\", "\\\\"), deleteStatus});
        // Update package metadata for all customers
        if (isAllcustomerPkg) {
          // The thread-local flag lifts the customer filter so regeneration covers every customer;
          // the finally block resets it even on failure so later work on this thread is filtered
          // again.
          CustomerInfoThreadLocal.setSkipCustomerFilter("true");
          try {
            generateSWPackageData(-1L);
            DCMetaDataUtil.getInstance().addOrUpdateMasterRepositoryForAllCustomers("swpackage", "swpackage", "swpackage.xml", 100);
            DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();
          } catch (Exception e) {
            throw e;
          } finally {
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
          }
        } else {
          generateSWPackageData(customerID);
          //Updata Package meta data for specific customer
          DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("swpackage", "swpackage", "swpackage.xml", 100, customerID);
          DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
        }
        out.log(Level.INFO, "-------------------------------- Deleted ------------------------------------");      //No I18N
      } else {
        out.log(Level.INFO, "Admin only delete This Package..packgeId-->{0}", packageID);
      }
    } catch (DataAccessException ex) {
      out.log(Level.WARNING, ("Exception while deleting Package with id " + packageID + " :"), ex);
      return null;
    } catch (Exception ex) {
      // DCAPIException is rethrown so callers see path and file-name rejections; any other failure
      // is logged and reported as a null return.
      if (ex instanceof DCAPIException) {
        throw ex;
      }
      out.log(Level.WARNING, ("Exception while deleting Package with id " + packageID + " :"), ex);
      return null;
    }
    // Returns the package name on success, null on failure, and "" when the permission check
    // refuses the deletion.
    return packageName;
  }

  public boolean isAutomated(long packageID) {
    boolean isAutomated = false;
    try {
      Criteria c = new Criteria(Column.getColumn("SWPackageToPatchRel", "PACKAGE_ID"), packageID, 0);
      DataObject preDefinedDO = SyMUtil.getPersistence().get("SWPackageToPatchRel", c);
      isAutomated = !preDefinedDO.isEmpty();
    } catch (Exception e) {
      out.log(Level.WARNING, "Exception in checking if the package is automated", e);
    }
    return isAutomated;
  }

  /**
   * Failures are logged and swallowed, so package deletion continues even if status cleanup fails.
   */
  private void deleteStatusRows(long packageID) {
    try {
      long preDefPkgID = getPackageIDFromRelationTable(packageID, "PACKAGE_ID");
      DataObject applicationDO = getAppLocationDO("" + preDefPkgID); //No I18N

      Iterator iter = applicationDO.get("PMPatchLocation", "PMLOCATIONID"); //No i18N
      ArrayList appLocationList = new ArrayList();
      while (iter.hasNext()) {
        appLocationList.add(iter.next());
      }
      // Clears download status for every location collected above in a single delete.
      Criteria pkgAppCrit = new Criteria(Column.getColumn("PkgAppDownloadStatus", "APP_LOCATION_ID"), appLocationList.toArray(), 8);
      DataAccess.delete(pkgAppCrit);

      Criteria pkgSummaryCrit = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "PATCHID"), preDefPkgID , 0);
      DataAccess.delete(pkgSummaryCrit);

    } catch (Exception e) {
      out.log(Level.WARNING, "Exception while deleting status rows :: ", e);
    }
  }
  public boolean checkPkgRequiresRunAs(Long packageId) {
    boolean isRunAsRequired = false;
    try {
      PatchUtil.getInstance();
      String crawlerStat = PatchUtil.getPatchCrawlerParameter("RunAs_Required_Patch");
      // With no parameter set, no package requires run-as.
      if (crawlerStat != null) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
        Join packagerelJoin = new Join("SWPackage", "SWPackageToPatchRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2);
        selectQuery.addJoin(packagerelJoin);
        Criteria criteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageId, 0);
        // The crawler parameter is a comma-separated list of patch IDs. Entries are not trimmed,
        // so "1, 2" yields " 2", which does not match.
        criteria = criteria.and(new Criteria(Column.getColumn("SWPackageToPatchRel", "PATCHID"), crawlerStat.split(","), 8));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
        selectQuery.addSelectColumn(new Column("SWPackageToPatchRel", "PACKAGE_ID"));
        selectQuery.addSelectColumn(new Column("SWPackageToPatchRel", "PATCHID"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
          isRunAsRequired = true;
        }
      }
    } catch (Exception e) {
      out.log(Level.WARNING, "Exception in checkPkgRequiresRunAs....", e);
    }
    return isRunAsRequired;
  }

  }
