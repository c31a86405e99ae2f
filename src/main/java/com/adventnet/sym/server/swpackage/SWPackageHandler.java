/*
 * Stores, publishes and reports software deployment packages. It writes a package's rows across
 * the SWPackage family of tables, keeps the per-package XML files and the swpackage.xml listing in
 * the client data folders in step with those rows, and turns stored package data into localized
 * maps for summary screens. Creation goes through addPackageToRepository, which calls
 * populateSWPackageDO to persist the rows, renames an uploaded package's folder to sw<ID>, adds a
 * version row and only then writes the XML and regenerates master metadata. Edits go through
 * modifySWDataObject, soft deletion through deletePackage, and archiving moves PACKAGE_STATE
 * between 0 and 1. The fileAccess field is shared by the methods that map FILE_ID values to
 * DCFiles rows, and SD parameters are read through an org cache backed by the SdParams table.
 * Several methods that must see every customer's rows set the thread-local skip-customer-filter
 * flag and clear it in a finally block.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import java.io.OutputStream;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.DBUtil;
import java.util.Arrays;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.swpackage.SWPublishTRAction;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.Utils;
import java.sql.Connection;
import java.util.Hashtable;
import com.adventnet.ds.query.QueryConstructionException;
import java.util.LinkedHashMap;
import com.adventnet.sym.webclient.jreport.ConfigReportUtil;
import org.json.JSONArray;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.dc.softwaredeployment.api.v1.util.SWTemplateCreationUtil;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import org.apache.commons.io.FilenameUtils;
import com.adventnet.ds.query.Range;
import com.adventnet.sym.server.config.CollectionUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class SWPackageHandler implements SDConstants {

    private String className = SWPackageHandler.class.getCanonicalName();
    /**
     * Most methods log to the deployment logger; the association queries and the summary-map
     * builders log to the distribution logger instead.
     */
    private static Logger out = Logger.getLogger("SWDeploymentLogger");
  private static Logger swdistributelog = Logger.getLogger("SWDistributionLogger");
    /**
     * OS_PLATFORM codes: getPackageInfoMap labels 2 as Mac and 3 as Linux and shows any other
     * value as Windows.
     */
    public static final int MAC = 2;
    public static final int LINUX = 3;
    /**
     * PACKAGE_TYPE codes, which getPackageInfoMap labels Mac, Ubuntu, Debian and Red Hat. They
     * belong to a different column than the OS platform codes above, so MAC_PACKAGE and LINUX
     * sharing the value 3 is not a clash.
     */
    public static final int MAC_PACKAGE = 3;
    public static final int UBUNTU_PACKAGE = 4;
    public static final int DEBIAN_PACKAGE = 8;
    public static final int REDHAT_PACKAGE = 32;
	// To get the file details from File store
	FileAccess fileAccess = new FileAccess();
    /**
     * Same name as the literal that the SD parameter cache methods below pass to OrgCache.key.
     */
    private static final String SD_PARAMS_CACHE_NAME = "SD_PARAMS_CACHE";

    /**
     * Gets the properties of the given software package, or null if no matching package is found.
     */
    public Properties getPackageProperty(Long packageId) {
        // Stays null when no matching package exists and also when the query itself fails;
        // getPackagePropertyList treats null as a package to skip.
        Properties packProperty = null;

        try {
            // Packages in PACKAGE_STATE 2, the state deletePackage leaves them in, are excluded,
            // so a soft-deleted package also reads as not found.
            Criteria criteria = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(2), QueryConstants.NOT_EQUAL));

            // createSWDataObject inner-joins SWPackagePath, so a package without its path row also
            // comes back empty and yields null.
            DataObject packageDO = createSWDataObject(criteria);
            if (!packageDO.isEmpty()) {
                packProperty = new Properties();
                Row packRow = packageDO.getRow("SWPackage");
                // Properties is a Hashtable and rejects null values, so any column read as null in
                // this block throws; the catch below then returns the properties filled so far
                // instead of null.
                packProperty.put("PACKAGE_TYPE", packRow.get("PACKAGE_TYPE"));
                packProperty.put("PACKAGE_NAME", packRow.get("PACKAGE_NAME"));
                packProperty.put("PACKAGE_CREATION_TIME", (Long) packRow.get("CREATION_TIME"));
                packProperty.put("PACKAGE_MODIFIED_TIME", (Long) packRow.get("MODIFIED_TIME"));
                packProperty.put("OS_PLATFORM", packRow.get("OS_PLATFORM"));
                packProperty.put("ARCHITECTURE", packRow.get("ARCHITECTURE"));
                packProperty.put("TIMEOUTVALUE", packRow.get("TIMEOUTVALUE"));
                packProperty.put("ROOT_PATH", (String) packRow.get("ROOT_PATH"));
                packProperty.put("PACKAGE_PATH", packRow.get("PACKAGE_PATH"));
                packProperty.put("PACKAGE_DESC", (String) packRow.get("PACKAGE_DESC"));
                packProperty.put("PACKAGE_LANGUAGE", (String) packRow.get("PACKAGE_LANGUAGE"));
                packProperty.put("PACKAGE_VERSION", (String) packRow.get("PACKAGE_VERSION"));
                packProperty.put("HTTP_URL_OPTION", packRow.get("HTTP_URL_OPTION"));
                packProperty.put("PACKAGE_MANUFACTURER", (String) packRow.get("PACKAGE_MANUFACTURER"));
                packProperty.put("IS_FOR_ALL_CUSTOMERS", packRow.get("IS_FOR_ALL_CUSTOMERS"));
                // getRow returns the first row of each child table. The child tables are
                // left-joined, so a missing child row gives null here and the following get throws
                // into the same catch.
                Row instRow = packageDO.getRow("SWPackageInstall");
                packProperty.put("INSTALL_CMD_PARAMS", (String) instRow.get("INSTALL_CMD_PARAMS"));

                Row uninstRow = packageDO.getRow("SWPackageUninstall");
                packProperty.put("UNINSTALL_CMD", (String) uninstRow.get("UNINSTALL_CMD"));

                Row settingsRow = packageDO.getRow("SWPackageSettings");
                packProperty.put("INSTALL_MUL_EXIT_CODES", (String) settingsRow.get("INSTALL_MUL_EXIT_CODES"));
                packProperty.put("DISABLE_ADDREMOVE_UNINST", settingsRow.get("DISABLE_ADDREMOVE_UNINST"));
                packProperty.put("ENABLE_LOGGING", settingsRow.get("ENABLE_LOGGING"));

                Iterator iterator1 = packageDO.getRows("SWPackageSourceURL");
                ArrayList sourceUrlList = new ArrayList();
                // Defaults to 1 when the package has no source URL rows; otherwise it ends as the
                // value on the last row iterated, e.g. rows typed 0, 0, 1 leave 1.
                int pack_install_type = 1;
                while (iterator1.hasNext()) {
                    Row sourceUrlRow = (Row) iterator1.next();
                    String sourceUrl = "";
                    // A source row holds either a direct URL or a FILE_ID; for an uploaded file
                    // the value listed is the stored file name from DCFiles, not its path.
                    if (sourceUrlRow.get("URL") != null) {
                        sourceUrl = (String) sourceUrlRow.get("URL");
                    } else {
                        Long fileId = (Long) sourceUrlRow.get("FILE_ID");
                        DataObject dataObject = fileAccess.getFileDetailsDOWithoutCustomerID(fileId, "SWDeploy");
                        sourceUrl = (String) dataObject.getFirstValue("DCFiles", "FILE_NAME");
                    }
                    sourceUrlList.add(sourceUrl);
                    pack_install_type = (Integer) sourceUrlRow.get("PACKAGE_INSTALL_TYPE");
                }
                // The list keeps DataObject row order; getUploadedFilesAsStr later joins it for
                // display.
                packProperty.put("URL", sourceUrlList);
                packProperty.put("PACKAGE_INSTALL_TYPE", pack_install_type);

                Row mstRow = packageDO.getRow("SWPackageTransforms");
                packProperty.put("TRANSFORMS_FILE", mstRow.get("TRANSFORMS_FILE"));

                // An empty list, not null, when the package has no uninstall file rows, so the Mac
                // and Linux map builders can loop over it without a check.
                Iterator it1 = packageDO.getRows("SWUninstallFiles");
                ArrayList unInstallFilePath = new ArrayList();
                while (it1.hasNext()) {
                    Row row = (Row) it1.next();
                    unInstallFilePath.add(row.get("UNINSTALL_FILE_PATH"));
                }
                packProperty.put("UNINSTALL_FILE_PATH", unInstallFilePath);

                Row licRow = packageDO.getRow("SWPkgLicenseDetails");
                packProperty.put("PACKAGE_LICENSE_TYPE", licRow.get("PACKAGE_LICENSE_TYPE"));

            }
        } catch (Exception ex) {
            // Failures are only logged; the caller gets null or a partial result and never an
            // exception.
            out.log(Level.WARNING, "Exception caused getPackageProperty....", ex);
        }
        return packProperty;
    }

    /**
     * Looks up each ID in order and keeps only the packages found. An element that is not a Long
     * throws ClassCastException, which ends the loop and returns the packages gathered before it.
     */
    public List getPackagePropertyList(ArrayList packageIdList) {
        ArrayList packPropertyList = new ArrayList();
        try {
            Iterator iter = packageIdList.iterator();
            while (iter.hasNext()) {
                Long packId = (Long) iter.next();
                Properties packageProperty = getPackageProperty(packId);
                if (packageProperty != null) {
                    packPropertyList.add(packageProperty);
                }
            }

        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception caused getPackagePropertyList....", ex);
        }
        return packPropertyList;
    }

    /**
     * Builds, without running it, the query that lists each software package configured in one
     * collection for one target resource, with its applied status image, label, remarks and time,
     * sorted by package name.
     */
    public SelectQuery getStatusDetailsForSWTarget(Long resourceID, Long collectionID, int status, String search) {
        String tableName = "CfgDataToCollection";
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigData", "SWPackageConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SWPackageConfig", "SWPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));

        // UpdatedConfigHistory is left-joined on both the config data and the resource, so a
        // target with no history still appears with null status columns, which the status-12 case
        // relies on.
        Criteria tempCrt1 = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("UpdatedConfigHistory", "RESOURCE_ID"), QueryConstants.EQUAL);
        Criteria tempCrt2 = new Criteria(new Column("ConfigData", "CONFIG_DATA_ID"), new Column("UpdatedConfigHistory", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
        query.addJoin(new Join("ConfigData", "UpdatedConfigHistory", tempCrt2.and(tempCrt1), Join.LEFT_JOIN));
        query.addJoin(new Join("UpdatedConfigHistory", "AppliedConfigHistory", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AppliedConfigHistory", "ConfigStatusDefn", new String[]{"STATUS"}, new String[]{"STATUS_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        Criteria crit = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        // A status of 0 means no status filter; any other value restricts
        // AppliedConfigHistory.STATUS to that value.
        if (status != 0) {
            Criteria crt = new Criteria(new Column("AppliedConfigHistory", "STATUS"), status, QueryConstants.EQUAL);
            if (status == 12) {
                // status 12 also matches targets that have no applied history yet
                crt = crt.or(new Criteria(new Column("AppliedConfigHistory", "STATUS"), null, QueryConstants.EQUAL));
            }
            crit = crit.and(crt);
        }
        // The collection and resource criteria always apply; the optional status criterion is
        // ANDed onto the resource criterion first.
        criteria = criteria.and(crit);

        query.addSelectColumn(new Column("SWPackageConfig", "PACKAGE_ID"));
        query.addSelectColumn(new Column("SWPackage", "PACKAGE_NAME"));
        query.addSelectColumn(new Column("ConfigStatusDefn", "IMAGE_NAME"));
        query.addSelectColumn(new Column("ConfigStatusDefn", "LABEL"));
        query.addSelectColumn(new Column("AppliedConfigHistory", "REMARKS"));
        query.addSelectColumn(new Column("AppliedConfigHistory", "APPLIED_TIME"));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(new Column("SWPackage", "PACKAGE_NAME"), true));
        return query;
    }

    /**
     * Loads a package with its install, uninstall, transforms, path, settings, source URL,
     * uninstall file and license rows for any criteria on these tables; getPackageProperty and
     * addRootPathToPackage read from the result.
     */
    public DataObject createSWDataObject(Criteria swPakCriteria) throws DataAccessException {

        SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPackage"));

        Column c1 = new Column("SWPackage", "*");
        Column c2 = new Column("SWPackageInstall", "*");
        Column c3 = new Column("SWPackageUninstall", "*");
        Column c4 = new Column("SWPackageTransforms", "*");
        Column c5 = new Column("SWPackagePath", "*");
        Column c6 = new Column("SWPackageSettings", "*");
        Column c7 = new Column("SWPackageSourceURL", "*");
        Column c8 = new Column("SWUninstallFiles", "*");
        Column c9 = new Column("SWPkgLicenseDetails", "*");

        ArrayList colList = new ArrayList();
        colList.add(c1);
        colList.add(c2);
        colList.add(c3);
        colList.add(c4);
        colList.add(c5);
        colList.add(c6);
        colList.add(c7);
        colList.add(c8);
        colList.add(c9);
        selectQuery.addSelectColumns(colList);

        // Only SWPackagePath is an inner join, so packages lacking a path row are dropped while
        // every other child table may be absent.
        Join packagePathJoin = new Join("SWPackage", "SWPackagePath", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN);
        Join packageInstallJoin = new Join("SWPackage", "SWPackageInstall", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
        Join packageUninstallJoin = new Join("SWPackage", "SWPackageUninstall", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
        Join packageTransformsJoin = new Join("SWPackage", "SWPackageTransforms", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
        Join packageSettingsJoin = new Join("SWPackage", "SWPackageSettings", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
        Join packageSourceJoin = new Join("SWPackage", "SWPackageSourceURL", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
        Join packageUninstallFilesJoin = new Join("SWPackage", "SWUninstallFiles", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
        Join packageLicenseJoin = new Join("SWPackage", "SWPkgLicenseDetails", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);

        selectQuery.addJoin(packagePathJoin);
        selectQuery.addJoin(packageInstallJoin);
        selectQuery.addJoin(packageUninstallJoin);
        selectQuery.addJoin(packageTransformsJoin);
        selectQuery.addJoin(packageSettingsJoin);
        selectQuery.addJoin(packageSourceJoin);
        selectQuery.addJoin(packageUninstallFilesJoin);
        selectQuery.addJoin(packageLicenseJoin);

        selectQuery.setCriteria(swPakCriteria);
        // Multi-row children such as SWPackageSourceURL and SWUninstallFiles arrive as several
        // rows of their own table in the returned DataObject.
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

        return dataObject;
    }

    /**
     * Sets the package's version to the current time in whole seconds, inserting the
     * SWPackageVersion row when none exists. Synchronized so that the read-then-insert on one
     * handler instance cannot run twice at the same time.
     */
    public synchronized DataObject addOrUpdateSWPackageVersion(final Long packageID) throws SyMException {
        DataObject resultDO = null;
        try {
            resultDO = getSWPackageVersion(packageID);
            if (resultDO.isEmpty()) {
                Row metaDataRow = new Row("SWPackageVersion");
                metaDataRow.set("PACKAGE_ID", packageID);
                // Milliseconds are divided by 1000 and cast to int, e.g. 5000123 ms gives 5000; a
                // seconds value above Integer.MAX_VALUE would wrap when cast.
                metaDataRow.set("PACKAGE_VERSION", (int) (System.currentTimeMillis() / 1000L));
                resultDO.addRow(metaDataRow);
                SyMUtil.getPersistence().add(resultDO);
            } else {
                Row metaDataRow = resultDO.getRow("SWPackageVersion");
                metaDataRow.set("PACKAGE_ID", packageID);
                metaDataRow.set("PACKAGE_VERSION", (int) (System.currentTimeMillis() / 1000L));
                resultDO.updateRow(metaDataRow);
                SyMUtil.getPersistence().update(resultDO);
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while add/updating repository meta data for given repository name : " + packageID, ex);
        }
        return resultDO;
    }

    /**
     * Removes every SWPackageVersion row of the package; failures are logged and never thrown.
     */
    public synchronized void deleteSWPackageVersion(final Long packageID) throws SyMException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SWPackageVersion", "PACKAGE_ID"), packageID, QueryConstants.EQUAL, false);
            SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while add/updating repository meta data for given repository name : " + packageID, ex);
        }
    }

    /**
     * Returns the package's SWPackageVersion rows, empty when there are none; any error is wrapped
     * in SyMException code 1001 so addOrUpdateSWPackageVersion can tell failure from absence.
     */
    private DataObject getSWPackageVersion(Long packageID) throws SyMException {
        DataObject MasterMetaDataDO = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("SWPackageVersion", "PACKAGE_ID"), packageID, QueryConstants.EQUAL, false);
            MasterMetaDataDO = SyMUtil.getPersistence().get("SWPackageVersion", criteria);
            return MasterMetaDataDO;
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while retrieving master meta data for given repository name : " + packageID, ex);
            throw new SyMException(1001, ex.getMessage(), ex);
        }
    }

    /**
     * The constructed empty DataObject is replaced by the query result; any error is rethrown as
     * SyMException 1001.
     */
    private DataObject getSWPackageToPatchRel(Long packageID) throws SyMException, DataAccessException {
        DataObject swPackagePatchRel = SyMUtil.getPersistence().constructDataObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("SWPackageToPatchRel", "PACKAGE_ID"), packageID, QueryConstants.EQUAL, false);
            swPackagePatchRel = SyMUtil.getPersistence().get("SWPackageToPatchRel", criteria);
            return swPackagePatchRel;
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while retrieving getSWPackageToPatchRel : " + packageID, ex);
            throw new SyMException(1001, ex.getMessage(), ex);
        }
    }

    /**
     * Rewrites the swpackage.xml listing for one scope: -1 writes the global client data folder
     * from packages marked for all customers, another ID writes that customer's folder from its
     * SWPkgToCustomerRel rows, and null writes getClientDataDir(null)'s folder with no customer
     * criteria at all.
     */
    public synchronized void generateSWPackageData(Long customerID) throws SyMException {
        try {
            String clientdatadir = "";//client_data_dir
            if (customerID != null && customerID == -1L) {
                clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();//client_data_dir
            } else {
                clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(customerID);//client_data_dir
            }
            String metaDataXMLFile = clientdatadir + File.separator + "swpackage" + File.separator + "swpackage.xml";
            String baseTblName = "SWPackage";
            SelectQuery query = new SelectQueryImpl(new Table(baseTblName));
            // Both joins are inner, so a package without an SWPackageVersion or SWPackagePath row
            // is left out of the listing; this is why addPackageToRepository adds the version row
            // before calling here.
            query.addJoin(new Join(baseTblName, "SWPackageVersion", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(baseTblName, "SWPackagePath", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("SWPackage", "*"));
            query.addSelectColumn(Column.getColumn("SWPackageVersion", "*"));
            query.addSelectColumn(Column.getColumn("SWPackagePath", "*"));
            if (customerID != null) {
                // The customer relation is left-joined so the -1 case can match all-customer
                // packages, which may have no relation row.
                query.addJoin(new Join(baseTblName, "SWPkgToCustomerRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));
                Criteria customerCriteria = null;
                if (customerID == -1L) {
                    customerCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), true, QueryConstants.EQUAL);
                } else {
                    customerCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                }
                query.setCriteria(customerCriteria);
            }
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            // Errors are logged and rethrown as SyMException 1002, so a listing that cannot be
            // written stops the caller.
            DCMetaDataUtil.getInstance().generateXML(resultDO, metaDataXMLFile);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Caught exception while generating master meta data for customerID : " + customerID, ex);
            throw new SyMException(1002, ex.getMessage(), ex);

        }
    }

    /**
     * Writes deleted-packages.xml from the DeletedSWPkgDetails rows whose CUSTOMER_ID equals the
     * given value, -1 included literally; only the folder choice treats -1 as the global scope.
     */
    public synchronized void generateDelPkgData(Long customerID) throws SyMException {
        try {
            String clientdatadir = "";//client_data_dir
            if (customerID != null && customerID == -1L) {
                clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();//client_data_dir
            } else {
                clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(customerID);//client_data_dir
            }
            String metaDataXMLFile = clientdatadir + File.separator + "swpackage" + File.separator + "deleted-packages.xml";
            String baseTblName = "DeletedSWPkgDetails";
            SelectQuery query = new SelectQueryImpl(new Table(baseTblName));
            query.addSelectColumn(Column.getColumn(baseTblName, "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn(baseTblName, "PACKAGE_ID"));
            query.addSelectColumn(Column.getColumn(baseTblName, "PACKAGE_SOURCEFILE"));
            query.addSelectColumn(Column.getColumn(baseTblName, "DELETED_TIME"));

            Criteria customerCriteria = null;
            customerCriteria = new Criteria(Column.getColumn(baseTblName, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            query.setCriteria(customerCriteria);
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            DCMetaDataUtil.getInstance().generateXML(resultDO, metaDataXMLFile);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Caught exception while generating master meta data for customerID : " + customerID, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

	/**
	 * Writes one sw<ID>.xml per SWPackage row into the given customer's swpackage folder, each
	 * file holding that package's rows from every joined table.
	 */
	public synchronized void generateSWPackageXML(Long customerID) throws SyMException{
		String source = "SWPackageHandler::generateSWPackageXML";
		out.log(Level.INFO,source + "Inside Method ..");
		try {
			String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(customerID);
			
			Criteria crit = null;
			// The null criteria reads every package regardless of customer; crit is reassigned
			// inside the loop only after this iterator has been taken, so the reassignment does
			// not narrow it.
			DataObject swpackageDO = SyMUtil.getPersistence().get("SWPackage", crit);
			Iterator iter = swpackageDO.getRows("SWPackage", crit);
			
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				Long packageId = (Long)row.get("PACKAGE_ID");
				// For package 42 the file is <client data dir>/swpackage/sw42.xml.
				String metaDataXMLFile = clientdatadir+ File.separator + "swpackage" + File.separator + "sw" + packageId + ".xml";
				String baseTblName = "SWPackage";
				SelectQuery query = new SelectQueryImpl(new Table(baseTblName));
				// Only the path join uses a different join type from the rest, the same choice
				// createSWPkgData makes for SWPackagePath.
				query.addJoin(new Join(baseTblName, "SWPackagePath",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 2));
				query.addJoin(new Join(baseTblName, "SWPackageSourceURL",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addJoin(new Join(baseTblName, "SWPackageInstall",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addJoin(new Join(baseTblName, "SWPackageUninstall",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addJoin(new Join(baseTblName, "SWPackageSettings",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addJoin(new Join(baseTblName, "SWPackageTransforms",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addJoin(new Join(baseTblName, "SWPackageToDCUserRel",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addJoin(new Join(baseTblName, "SWPkgToCustomerRel",new String[]{"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, 1));
				query.addSelectColumn(Column.getColumn(null, "*"));
				crit = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, 0);
				query.setCriteria(crit);
				
				DataObject resultDO = SyMUtil.getPersistence().get(query);
				DCMetaDataUtil.getInstance().generateXML(resultDO, metaDataXMLFile);
			}
		}catch(Exception ex) {
			out.log( Level.WARNING,"Caught exception while generating swpackage xmls for customerID : "+customerID, ex);
			throw new SyMException(1002, ex.getMessage(), ex);
		}
	}

	/**
	 * Reads the repository share settings with their credential relation. A null customerId
	 * applies no criteria and returns every customer's rows; a failed query returns null, not an
	 * empty object.
	 */
	public DataObject getSharePathDataObject(Long customerId) {
		
		DataObject resultDO=null;
		try {
			SelectQuery query = new SelectQueryImpl(new Table("SWPackageRepository"));
			query.addJoin(new Join("SWPackageRepository", "RepositoryCredentialRel", new String[] { "SWREPOSITORY_ID" }, new String[] { "SWREPOSITORY_ID" }, 1));
			query.addSelectColumn(Column.getColumn(null, "*"));
			if(customerId != null){
				Criteria customerCriteria = new Criteria(new Column("SWPackageRepository", "CUSTOMER_ID"), customerId, 0);
				query.setCriteria(customerCriteria);
			}
			resultDO = SyMUtil.getPersistence().get(query);
		}
		catch(Exception e){
			out.log(Level.WARNING,"Exception in getSharePathDataObject...",e);
		}
		
		return resultDO;
	}

	/**
	 * Creates or updates the customer's SWPackageRepository row and, when the share is locked and
	 * both credential values are given, its RepositoryCredentialRel row; everything is persisted
	 * by the single update call at the end.
	 */
	public DataObject saveSharePath(Long customerId, String sharePath, Long credentialId, String credentialUUID, Boolean isLocked, Boolean isCreated, String localPath) throws Exception{
		
		DataObject shareDO=null;
		try {
			
			shareDO = getSharePathDataObject(customerId);
			// A failed read makes getSharePathDataObject return null, which throws here and is
			// rethrown below as SyMException 1034.
			if (shareDO.isEmpty()) {

				Row repositoryRow = new Row("SWPackageRepository");
				repositoryRow.set("CUSTOMER_ID", customerId);
				repositoryRow.set("IS_SWREPOSITORY_CREATE", isCreated);
				repositoryRow.set("SWREPOSITORY_NW_PATH",sharePath);
				repositoryRow.set("IS_SWREPOSITORY_LOCKED",isLocked);
				repositoryRow.set("SWREPOSITORY_LOCAL_PATH",localPath);
				shareDO.addRow(repositoryRow);
				// isLocked is unboxed, so it must not be null; an unlocked save adds no credential
				// row.
				if(isLocked && credentialId != null && credentialUUID != null) {
					Row relationRow = new Row("RepositoryCredentialRel");
					relationRow.set("SWREPOSITORY_ID",repositoryRow.get("SWREPOSITORY_ID"));
					relationRow.set("CREDENTIAL_ID",credentialId);
					relationRow.set("CREDENTIAL_UUID",credentialUUID);

					shareDO.addRow(relationRow);
				}
				
			} else {

				Row repositoryRow = shareDO.getRow("SWPackageRepository");
				repositoryRow.set("CUSTOMER_ID",customerId);
				repositoryRow.set("IS_SWREPOSITORY_CREATE",isCreated);
				repositoryRow.set("SWREPOSITORY_NW_PATH",sharePath);
				repositoryRow.set("IS_SWREPOSITORY_LOCKED",isLocked);
				repositoryRow.set("SWREPOSITORY_LOCAL_PATH",localPath);
				shareDO.updateRow(repositoryRow);

				// Unlocking, or omitting a credential value, leaves an existing relation row as it
				// was; only a locked save with both values updates or adds it.
				if(isLocked && credentialId != null && credentialUUID != null) {
					Row relationRow = shareDO.getRow("RepositoryCredentialRel");
					if(relationRow != null){
						relationRow.set("SWREPOSITORY_ID",repositoryRow.get("SWREPOSITORY_ID"));
						relationRow.set("CREDENTIAL_ID",credentialId);
						relationRow.set("CREDENTIAL_UUID",credentialUUID);
						shareDO.updateRow(relationRow);
					}
					else{
						relationRow = new Row("RepositoryCredentialRel");
						relationRow.set("SWREPOSITORY_ID",repositoryRow.get("SWREPOSITORY_ID"));
						relationRow.set("CREDENTIAL_ID",credentialId);
						relationRow.set("CREDENTIAL_UUID",credentialUUID);
						shareDO.addRow(relationRow);
					}		
				}
			}
			// update persists both the newly added and the changed rows of shareDO in one call.
			SyMUtil.getPersistence().update(shareDO);
			return shareDO;
		}
		catch(Exception ex){
			out.log(Level.WARNING,"Exception in saveSharePath with params customerId:{0},sharePath:{1},credentialId:{2},isLocked:{3},isCreated:{4}",new Object[]{customerId,sharePath,credentialId,isLocked,isCreated});
			ex.printStackTrace();
			throw new SyMException(1034,ex.getMessage(),ex);
		}
	}

	/**
	 * Checks across all customers, since no customer ID is passed.
	 */
	public boolean isSharePathPresent(){
		boolean returnValue = false;
		DataObject shareDO = getSharePathDataObject(null);
		if(shareDO != null && !shareDO.isEmpty()){
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Returns the first row's network path, or null when no repository is configured or the read
	 * fails.
	 */
	public String getSharePathValue(Long customerID){
		String returnValue = null;
		DataObject shareDO = getSharePathDataObject(customerID);
		if(shareDO != null && !shareDO.isEmpty()){
			try{
				returnValue = (String)shareDO.getFirstValue("SWPackageRepository","SWREPOSITORY_NW_PATH");
			}
			catch(Exception e){
				out.log(Level.WARNING,"Exception while getting share path value...");
			}
		}
		return returnValue;
	}

	/**
	 * Returns false when no repository row exists; a null IS_SWREPOSITORY_LOCKED fails when
	 * unboxed and is rethrown after logging.
	 */
	public boolean isShareLocked(Long customerId) throws Exception{
			boolean isLocked = false;
			DataObject dataObj = getSharePathDataObject(customerId);
				try{
					if(dataObj != null && !dataObj.isEmpty()){
						Boolean returnValue = (Boolean)dataObj.getFirstValue("SWPackageRepository", "IS_SWREPOSITORY_LOCKED");
						isLocked = returnValue;
					}
				}
				catch(Exception e){
					out.log(Level.WARNING,"Exception while checking the share path lock",e);
					throw e;
				}
					
			return isLocked;
	}

	/**
	 * Writes swpackage-settings.xml from the given rows, or from the stored repository rows when
	 * none are passed, then registers the file in the master repository as global data and
	 * regenerates master metadata; the file has to exist before the metadata step reads the
	 * repository.
	 */
	public void generateSWSettingsXML(Long customerID,DataObject settingsData) throws Exception
    {
        if(settingsData==null || settingsData.isEmpty()) {
            settingsData = getSharePathDataObject(customerID);
        }
        createSWXmlFile(settingsData,"swpackage-settings.xml",customerID); 
        String repositoryDirectory       = "swpackage";
        DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("swpackage-settings", repositoryDirectory, "swpackage-settings.xml",
        		DCMetaDataUtil.DS_GLOBAL_DATA, customerID);
        DCMetaDataUtil.getInstance().generateMasterMetaData(customerID); 
    }

	public void createSWXmlFile(DataObject swDO,String fileName,Long customerID) throws Exception
	{
		out.log(Level.INFO,"createSWXmlFile function called");
        out.log(Level.FINE,"DATA OBJECT\t:\t"+swDO
        			+"\nPacKage file path\t:\t"+fileName+"\t : customerID: "+customerID);
        
        // checkColonInDO runs before writing so the XML is built from the adjusted rows.
        swDO = ConfigUtil.checkColonInDO(swDO);
        OutputStream os = null;
        
        try{
            String serverXMLDir = DCMetaDataUtil.getInstance().getClientDataDir(customerID)+File.separator+"swpackage";
            String serverXMLPath=serverXMLDir+File.separator+fileName;
            
            boolean success     =   ApiFactory.getFileAccessAPI().isFileExists(serverXMLDir);
            
            if(success){
                out.log(Level.INFO,"No need to create the directory."
                			+"Because "+serverXMLDir +"is already present");
            }else{
                success = ApiFactory.getFileAccessAPI().createDirectory(serverXMLDir);
                if(success){
                    out.log(Level.INFO,serverXMLDir+" created");
                }
            }
            
            os = ApiFactory.getFileAccessAPI().writeFile(serverXMLPath);
            // The root element is swpackage-settings whatever fileName is passed.
            Do2XmlConverter.transform(swDO, os,"swpackage-settings",true);
        }catch(Exception exp){
            out.log(Level.WARNING,"Exception creating xml file under webapps...",exp);
            throw new SyMException(1001,exp);
        }finally{
            // The stream is closed even when transform fails; a close error is only logged so it
            // does not replace the original exception.
            if(os!=null) {
				try {
					os.close();
				}catch(Exception e) {
					out.log(Level.WARNING,"Exception while closing streams",e);
				}
			}
        }
	}

	/**
	 * Returns the package's SWPackageFiles rows, empty when there are none.
	 */
	public DataObject getFileFolderData(Long packageId) throws Exception
	{
		Criteria criteria = new Criteria(new Column("SWPackageFiles","PACKAGE_ID"), packageId, 0);
		DataObject dataObject = SyMUtil.getPersistence().get("SWPackageFiles", criteria);
		
		return dataObject;
	}

	/**
	 * Returns null, not an empty list, when the package has no SWPackageFiles rows, so callers
	 * must check for null before iterating.
	 */
	public List getFileFolderList(Long packageId ) throws Exception
	{
		ArrayList fileFolderList = null;
		
		DataObject filesData = getFileFolderData(packageId);
		
		if (!filesData.isEmpty())
		{
			fileFolderList =  new ArrayList();
			Iterator iter = filesData.get("SWPackageFiles", "FILE_PATH");
			while(iter.hasNext())
			{
				String filePath = (String) iter.next();
				fileFolderList.add(filePath);
			}
		}
		
		return fileFolderList;
	}

	/**
	 * Loads a package with the rows used to describe or clone it: path, install, uninstall,
	 * transforms, settings, customer and repository relations, version, uninstall files, license,
	 * and the pre/post collection and config relations.
	 */
	public DataObject createSWPkgData(Criteria swPakCriteria) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
		Join packagePathJoin = new Join("SWPackage","SWPackagePath",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},2);
		Join packageInstallJoin = new Join("SWPackage","SWPackageInstall",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageUninstallJoin = new Join("SWPackage","SWPackageUninstall",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageTransformsJoin = new Join("SWPackage","SWPackageTransforms",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageSettingsJoin = new Join("SWPackage","SWPackageSettings",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageCustomerJoin = new Join("SWPackage","SWPkgToCustomerRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageRepository = new Join("SWPackage","SWPkgToRepositoryRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPackageVersion = new Join("SWPackage","SWPackageVersion",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPackageUninstallFilePath = new Join("SWPackage","SWUninstallFiles",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPkgLicDetails = new Join("SWPackage","SWPkgLicenseDetails",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPackageCollnRel = new Join("SWPackage","SWPkgPrePostCollnRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join SWPkgPrePostConfigRel = new Join("SWPackage","SWPkgPrePostConfigRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		// Sorting by ORDER_OF_DEPLOYMENT keeps the pre/post configuration rows in the order they
		// are to run.
		selectQuery.addSortColumn(new SortColumn(new Column("SWPkgPrePostConfigRel", "ORDER_OF_DEPLOYMENT"),true));
		selectQuery.addJoin(packagePathJoin);
		selectQuery.addJoin(packageInstallJoin);
		selectQuery.addJoin(packageUninstallJoin);
		selectQuery.addJoin(packageTransformsJoin);
		selectQuery.addJoin(packageSettingsJoin);
		selectQuery.addJoin(packageCustomerJoin);
		selectQuery.addJoin(packageRepository);
		selectQuery.addJoin(swPackageVersion);
		selectQuery.addJoin(swPackageUninstallFilePath);
		selectQuery.addJoin(swPkgLicDetails);
		selectQuery.addJoin(swPackageCollnRel);
		selectQuery.addJoin(SWPkgPrePostConfigRel);
		selectQuery.setCriteria(swPakCriteria);
		selectQuery.addSelectColumn(new Column(null, "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		return dataObject;
	}

	/**
	 * A superset of createSWPkgData that also pulls the patch and user relations and the package's
	 * filter tree: filter expressions, their filters, component expressions with parameters, and
	 * uninstall details.
	 */
	public DataObject createSWData(Criteria swPakCriteria) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
		Join packagePathJoin = new Join("SWPackage","SWPackagePath",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},2);
		Join packageInstallJoin = new Join("SWPackage","SWPackageInstall",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageUninstallJoin = new Join("SWPackage","SWPackageUninstall",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageTransformsJoin = new Join("SWPackage","SWPackageTransforms",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageSettingsJoin = new Join("SWPackage","SWPackageSettings",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageCustomerJoin = new Join("SWPackage","SWPkgToCustomerRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join packageRepository = new Join("SWPackage","SWPkgToRepositoryRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPackageVersion = new Join("SWPackage","SWPackageVersion",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPackageUninstallFilePath = new Join("SWPackage","SWUninstallFiles",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPkgLicDetails = new Join("SWPackage","SWPkgLicenseDetails",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPkgtoPatchRel = new Join("SWPackage","SWPackageToPatchRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPkgtoDCUserRel = new Join("SWPackage","SWPackageToDCUserRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join swPackageToFilterRel = new Join("SWPackage","SWPkgToFilterExpRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		// These joins hang off each other, so a filter expression's children are reached through
		// SWPkgToFilterExpRel rather than directly from SWPackage.
		Join filterExpression = new Join("SWPkgToFilterExpRel","FilterExpression",new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},1);
		Join filter = new Join("FilterExpression","Filter",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},1);
		Join filterCompExpr = new Join("FilterExpression","FilterComponentExpr",new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},1);
		Join filterCompExprParams = new Join("FilterComponentExpr","FilterComponentParams",new String[]{"FILTER_COMP_EXPR_ID"},new String[]{"FILTER_COMP_EXPR_ID"},1);
		Join swUnInstallDetails = new Join("FilterExpression","SWUninstallDetails",new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},1);
		Join swPackageCollnRel = new Join("SWPackage","SWPkgPrePostCollnRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		Join SWPkgPrePostConfigRel = new Join("SWPackage","SWPkgPrePostConfigRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		
		// Filter relations sort first and pre/post configs second, both ascending; getPrePostArray
		// sorts the config rows once more in memory.
		selectQuery.addSortColumn(new SortColumn(new Column("SWPkgToFilterExpRel", "ORDER_OF_DEPLOYMENT"),true));
		selectQuery.addSortColumn(new SortColumn(new Column("SWPkgPrePostConfigRel", "ORDER_OF_DEPLOYMENT"),true));
		selectQuery.addJoin(packagePathJoin);
		selectQuery.addJoin(packageInstallJoin);
		selectQuery.addJoin(packageUninstallJoin);
		selectQuery.addJoin(packageTransformsJoin);
		selectQuery.addJoin(packageSettingsJoin);
		selectQuery.addJoin(packageCustomerJoin);
		selectQuery.addJoin(packageRepository);
		selectQuery.addJoin(swPackageVersion);
		selectQuery.addJoin(swPackageUninstallFilePath);
		selectQuery.addJoin(swPkgLicDetails);
		selectQuery.addJoin(swPackageCollnRel);
		selectQuery.addJoin(SWPkgPrePostConfigRel);
		selectQuery.addJoin(swPkgtoPatchRel);
		selectQuery.addJoin(swPkgtoDCUserRel);
		selectQuery.addJoin(swPackageToFilterRel);
		selectQuery.addJoin(filterExpression);
		selectQuery.addJoin(filter);
		selectQuery.addJoin(filterCompExpr);
		selectQuery.addJoin(filterCompExprParams);
		selectQuery.addJoin(swUnInstallDetails);
		selectQuery.setCriteria(swPakCriteria);
		selectQuery.addSelectColumn(new Column(null, "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		return dataObject;
	}

	/**
	 * Package rows plus their customer relation only, for callers that need nothing but ownership.
	 */
	public DataObject createSWPackageDataObject(Criteria criteria) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
		Join packageCustomerJoin = new Join("SWPackage","SWPkgToCustomerRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
		
		selectQuery.addJoin(packageCustomerJoin);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column(null, "*"));
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		return dataObject;
	}

    /*
     *Software handler provides support for software package
     */
    /**
     * return program file list associated to the software package
     */
    public Properties msiPackageFiles(Long packageId) throws Exception {
        // Collects PACKAGE_PATH, ROOT_PATH and TRANSFORMS_FILE only when each holds a real value;
        // an empty string or '--' leaves that key absent, and errors are logged at INFO with the
        // keys gathered so far returned.
        Properties returnProp = new Properties();
        try {
            Criteria customerCriteria = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, 0);
            DataObject data = createSWData(customerCriteria);
            if (!data.isEmpty()) {
                String packagePath = (String) data.getFirstValue("SWPackage", "PACKAGE_PATH");
                if (packagePath != null && !packagePath.equals("")) {
                    returnProp.put("PACKAGE_PATH", packagePath);
                }
                Integer packType = (Integer) data.getFirstValue("SWPackage", "PACKAGE_TYPE");
                String rootColumn = "ROOT_PATH";
                // For PACKAGE_TYPE 2 the root is read from PACKAGE_PATH, matching
                // addRootPathToPackage, which writes both columns for file type 2.
                if ((packType != null) && packType.equals(2)) {
                    rootColumn = "PACKAGE_PATH";
                }
                String rootPath = (String) data.getFirstValue("SWPackage", rootColumn);
                if (rootPath != null && !rootPath.equals("") && !rootPath.equals("--")) {
                    returnProp.put("ROOT_PATH", rootPath);
                }
                // The size check guards the transforms read, since that table is left-joined and
                // may have no row.
                if (data.size("SWPackageTransforms") > 0) {
                    String transformFiles = (String) data.getFirstValue("SWPackageTransforms", "TRANSFORMS_FILE");
                    if (transformFiles != null && !transformFiles.equals("") && !transformFiles.equals("--")) {
                        returnProp.put("TRANSFORMS_FILE", transformFiles);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while getting file list getting copied...");
        }
        return returnProp;
    }

    /**
     * Add the software to the repository.
     * Update package path from temp location to repository location.
     * Add package xml to server.
     */
    public synchronized DataObject addPackageToRepository(Package swPackage, long userID, long packageID) throws Exception {
        // Template shortcut: creates the package for all customers (-1) as a template package
        // linked to packageID, with no source customer.
        return addPackageToRepository(swPackage, userID, Long.valueOf(-1L), true, packageID, null);
    }

     /**
      * Persists a new package and publishes it in a fixed order: rows, then for uploads the
      * relocated folder and file paths, the template link, the version row, the per-package XML,
      * swpackage.xml and master metadata. Returns the package DataObject as written to the XML.
      */
     public synchronized DataObject addPackageToRepository(Package swPackage, long userID,
      Long customerID, boolean isTemplatePkg, long packageID, Long sourceCustId) throws Exception {
        out.log(Level.FINE, "Package Properties :: {0} ", swPackage);
        // Returns the persisted package rows with its checksum and DCFiles rows appended, which
        // the path rewrite below iterates.
        DataObject swPackageDO = populateSWPackageDO(swPackage, userID, customerID, isTemplatePkg, sourceCustId);
        Row swPackageRow = swPackageDO.getRow("SWPackage");
        Long swPackageID = (Long) swPackageRow.getLong("PACKAGE_ID");

        // Runs only for uploaded packages on platforms other than 3; populateSWPackageDO places
        // platform 3 files under the store directory rather than the repository.
        if(swPackage.getPlatform() != 3 && swPackage.getArguments().isHTTPUpload()) {
            SWPackageUtil pkgUtil = SWPackageUtil.getInstance();
            String contextPath = pkgUtil.getContextPath();
            // With '/' as separator, root path <context>/up/tmp1 and package ID 57 give
            // packagePath /up/tmp1, existingPath <base>/up/tmp1 and newPath /up/sw57, so the
            // folder becomes sw<ID> beside its old name.
            String packagePath = swPackage.getArguments().getRootPath().replace(contextPath, "");
            String existingPath = pkgUtil.getSWRepositoryBaseDir() + packagePath;
            String newPath = packagePath.substring(0, packagePath.lastIndexOf(File.separator)) + File.separator + "sw" + swPackageID;
            String modifiedFolder = pkgUtil.getSWRepositoryBaseDir() + newPath;

            // The folder is renamed on disk only when isSAS() is false; when it is true, files are
            // moved one by one in the loop below, and only when packageID is 1.
            if(!CustomerInfoUtil.isSAS()) {
                ApiFactory.getFileAccessAPI().renameFolder(existingPath, modifiedFolder);
            }
            
	    Iterator<Row> dcRows = swPackageDO.getRows("DCFiles");
	    while(dcRows.hasNext()) {
                Row dcFilesRow = dcRows.next();
		String dcFileName = (String) dcFilesRow.getString("FILE_NAME");
		// A file name carrying path characters aborts the whole call before any path is built from
		// it.
		if(FileAccessUtil.isPathHasVulnerableChars(dcFileName)) {
                    out.log(Level.SEVERE, "The move file from {0} to {1} failed due to vulnerability in file name", new String[]{existingPath, newPath});
                    throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR ,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                }
	    	String dcFileLocation = contextPath + newPath + File.separator + dcFileName;
                String modifiedFileLocation = modifiedFolder + File.separator + dcFileName;
                // The canonical destination must lie under the repository's upload directory for
                // this customer, or the shared one when customerID is null; otherwise the call
                // throws. Files handled earlier in this loop have already had their stored path
                // updated by then.
                String normalizedDestPath = Paths.get(new File(modifiedFileLocation).getCanonicalPath()).normalize().toString();
                String destConstantPath = new File(pkgUtil.getSWRepositoryBaseDir()).getCanonicalPath() + File.separator + (customerID == null ? pkgUtil.getSWUploadDirRelative("") : pkgUtil.getSWUploadDirRelative(customerID.longValue(), "")); 
                if(!normalizedDestPath.startsWith(destConstantPath)) {
                    out.log(Level.SEVERE, "The move file from {0} to {1} failed due to vulnerability in destination path", new String[]{existingPath, normalizedDestPath});
                    throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR ,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
                }
		// The new location is written both to the file store record and to the in-memory DCFiles
		// row, so the XML built later carries the same path.
		fileAccess.updateFilePath((Long) dcFilesRow.get("FILE_ID"), dcFileLocation);
		dcFilesRow.set("FILE_SYSTEM_LOCATION", dcFileLocation);
		swPackageDO.updateRow(dcFilesRow);
                if (CustomerInfoUtil.isSAS() && packageID == 1L) {
                    ApiFactoryProvider.getFileAccessAPI().moveFile(existingPath + File.separator + dcFileName, modifiedFileLocation, StandardCopyOption.REPLACE_EXISTING);
                }
            }
                    
            // updatedSWPackageDO is the object persisted at the end of this block; each change is
            // also applied to swPackageDO, which is what goes to the XML.
            DataObject updatedSWPackageDO = swPackageDO.getDataObject("SWPackage", null);
            String rootPath = contextPath + newPath;
            // PACKAGE_TYPE 1 keeps its stored PACKAGE_PATH; every other type has it pointed at the
            // new folder as well.
            if (swPackage.getType() != 1) {
                swPackageRow.set("PACKAGE_PATH", rootPath);
            }
            swPackageRow.set("ROOT_PATH", rootPath);
            updatedSWPackageDO.updateRow(swPackageRow);
            swPackageDO.updateRow(swPackageRow);

            // Each checksum row keeps its value and type but gets a URL rebuilt from the new root
            // and the old URL's file name, e.g. <context>/up/sw57/a.msi.
            Iterator<Row> checkSumRows = swPackageDO.getRows("ChecksumValues");
            while(checkSumRows.hasNext()) {
                Row checkSumRow = checkSumRows.next();
                String checkSumFileName = ApiFactory.getFileAccessAPI().getFileName((String) checkSumRow.getString("DOWNLOAD_URL"));
                String downloadUrl = rootPath + File.separator + checkSumFileName;
                updatedSWPackageDO.merge(ChecksumUtil.getInstance().updateCheckSumForExistingPkgsOrScripts((Long) checkSumRow.getLong("CHECKSUM_ID"), downloadUrl, (String) checkSumRow.getString("CHECKSUM_VAL"), (String) checkSumRow.getString("CHECKSUM_TYPE")));
                swPackageDO.updateRow(updatedSWPackageDO.getRow("ChecksumValues", new Criteria(Column.getColumn("ChecksumValues", "CHECKSUM_ID"), (Long) checkSumRow.getLong("CHECKSUM_ID"), 0)));
            }
            SyMUtil.getPersistence().update(updatedSWPackageDO);
        }
        // Template packages get an SWPackageToPatchRel row tying the new package to packageID;
        // isAutomated, deleteStatusRows and checkPkgRequiresRunAs read it later.
        if (isTemplatePkg) {
            DataObject swPackageToPatchRelDO = addPkgToPreDefPkgRel(swPackageID, packageID);
            swPackageDO.append(swPackageToPatchRelDO);
        }
        // The version row must exist before generateSWPackageData runs, because its inner join on
        // SWPackageVersion would otherwise leave the package out of swpackage.xml.
        DataObject versionDO = addOrUpdateSWPackageVersion(swPackageID);
        swPackageDO.append(versionDO);
        // These rows are removed from the in-memory object only, so they stay in the database but
        // are kept out of the package XML written next.
        Row pkgCloneCountRow = swPackageDO.getRow("PackageCloneCount");
        swPackageDO.deleteRow(pkgCloneCountRow);
        if (swPackageDO.containsTable("PackageToSoftwareRel")) {
            Row pkgtoSoftwareRow = swPackageDO.getRow("PackageToSoftwareRel");
            swPackageDO.deleteRow(pkgtoSoftwareRow);
        }
        if (swPackageDO.containsTable("SWPackageToSoftwareName")) {
            Row pkgtoSoftwareNameRow = swPackageDO.getRow("SWPackageToSoftwareName");
            swPackageDO.deleteRow(pkgtoSoftwareNameRow);
        }
        if (swPackageDO.containsTable("SSPPackagewiseSummary")) { // nor is the package's self-service summary one of the agents' rows
            swPackageDO.deleteRow(swPackageDO.getRow("SSPPackagewiseSummary"));
        }
        // The XML goes to the relative path stored in SWPackagePath, as built by
        // getRelativeXMLPath.
        createXmlFile(swPackageDO, (String) swPackageDO.getFirstRow("SWPackagePath").get("PACKAGE_SOURCEFILE"), customerID);
        generateSWPackageData(customerID);
	// An all-customer package changes every customer's listing, so the customer filter is skipped
	// while each customer's master metadata is regenerated, and the flag is cleared in finally
	// even on failure.
	if (customerID != null && customerID.longValue() == -1L) {
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            try {
                updateDataForAllCustomers();
            } catch (Exception e) {
                throw e;
            } finally {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
	}
	else {
        // A single customer only needs its own swpackage.xml entry refreshed and its master
        // metadata rebuilt.
        DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("swpackage", "swpackage", "swpackage.xml", Integer.valueOf(100), customerID);
        DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
	}
        return swPackageDO;
    }

    /*
     * Builds and persists the rows that describe a software package and its source files, checksums
     * and settings.
     */
	//adds SW Package details, software details, arguments in DB
	private DataObject populateSWPackageDO(Package swPackage, long userID, Long customerID, boolean isTemplatePkg, Long sourceCustID) throws Exception, DataAccessException
	{
		// Local codes written to SWPackageSourceURL.PACKAGE_INSTALL_TYPE: 0 install and 1
		// uninstall; dependency files (2) are stored with the install code.
		int INSTALL_TYPE = 0;
		int UNINSTALL_TYPE = 1;
		int DEPENDENCY_TYPE = 2;
		boolean isForAllCustomers = swPackage.getIsAllCustomerPkg();
		boolean isHTTPUpload = swPackage.getArguments().isHTTPUpload();
		DataObject packageObject = swPackage.getPackageObject();
		Row swPackageRow;
		// A package object supplied by the caller is updated in place; otherwise a fresh object
		// and SWPackage row are created. Either way every child row below is added as new.
		if(packageObject != null && !packageObject.isEmpty()){
			swPackageRow = packageObject.getRow("SWPackage");
			setSWPackageRow(swPackageRow, swPackage, isForAllCustomers, isTemplatePkg);
			packageObject.updateRow(swPackageRow);
		}else{
			packageObject = SyMUtil.getPersistence().constructDataObject();
			swPackageRow = new Row("SWPackage");
			setSWPackageRow(swPackageRow, swPackage, isForAllCustomers, isTemplatePkg);
			packageObject.addRow(swPackageRow);
		}
		
		if(swPackage.getSoftwareId()!=-1) //package linked to a software entry
		{
			Row softwareRow = new Row("PackageToSoftwareRel");
			setSWPkgSoftwareRow(softwareRow, swPackage);
			softwareRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
			softwareRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			packageObject.addRow(softwareRow);
			Row softwareNameRow = new Row("SWPackageToSoftwareName");
			setSWPkgSoftwareNameRow(softwareNameRow, swPackage);
			softwareNameRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
			softwareNameRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			packageObject.addRow(softwareNameRow);
		}

		// Each child row copies PACKAGE_ID from the SWPackage row so the whole set is stored as
		// one package by the update below.
		Row swPkgLicenseRow = new Row("SWPkgLicenseDetails");
		setSWPkgLicenseRow(swPkgLicenseRow, swPackage);
		swPkgLicenseRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		packageObject.addRow(swPkgLicenseRow);

		Row installRow = new Row("SWPackageInstall");
		setSWInstallRow(installRow,swPackage);
		installRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		packageObject.addRow(installRow);

		Row uninstallRow = new Row("SWPackageUninstall");
		setSWUninstallRow(uninstallRow, swPackage);
		uninstallRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		packageObject.addRow(uninstallRow);

		MSIProperties msiProperties = swPackage.getMsiProperties();
		Row msiSettingsRow = new Row("SWPackageSettings");
		setMSISettingsRow(msiSettingsRow, msiProperties, swPackage);
		msiSettingsRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		packageObject.addRow(msiSettingsRow);

		Row transformsRow = new Row("SWPackageTransforms");
		setMSITransformsRow(transformsRow, msiProperties);
		transformsRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		packageObject.addRow(transformsRow);

		// checkSumDO collects rows the checksum helpers have already stored, checkSumRelDO the
		// link rows added after the package update, and dcFilesDO the DCFiles rows handed back to
		// the caller for path rewriting.
		DataObject checkSumRelDO = SyMUtil.getPersistence().constructDataObject();
		DataObject checkSumDO = SyMUtil.getPersistence().constructDataObject();
		DataObject dcFilesDO = SyMUtil.getPersistence().constructDataObject();

		int platform = swPackage.getPlatform();

		// Uploaded packages get a source URL row and a checksum per file; network share packages
		// only get a link to the customer's repository.
		if(isHTTPUpload)
		{
			SWPackageUtil util = SWPackageUtil.getInstance();
			SoftwareArguments arguments = swPackage.getArguments();
			ArrayList<UploadedFile> uploadList =  arguments.getUploadList();
			ArrayList<UploadedFile> depUploadList =  arguments.getUploadDebList();
			ArrayList<UploadedFile> uninstalluploadList =  arguments.getUninstallUploadList();
			Properties serverProperties = getServerProperties();
			String baseDir = ""; String contextPath = "";
			// Platform 3 files live under the store directory with context 'store'; other
			// platforms use the software repository base and its context path.
			if(platform == 3)
			{
				baseDir  = SyMUtil.getSyMParameter("storedir");
				contextPath = "store";
			}
			else
			{
				baseDir  = util.getSWRepositoryBaseDir();
				contextPath = util.getContextPath();
			}
			Map packageUrlMap = new HashMap();
			packageUrlMap.put(INSTALL_TYPE,uploadList);
			packageUrlMap.put(DEPENDENCY_TYPE,depUploadList);
			packageUrlMap.put(UNINSTALL_TYPE,uninstalluploadList);
			packageUrlMap.put(DEPENDENCY_TYPE,depUploadList);
			// Each entry pairs a list from SoftwareArguments with its install-type key; a null
			// list is skipped.
			Iterator iter = packageUrlMap.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry)iter.next();
				Integer install_type  = (Integer)entry.getKey();
				Integer original_type  = install_type ;
				ArrayList<UploadedFile> installList = (ArrayList<UploadedFile>) entry.getValue();
				if(installList !=null){
					for(int i = 0; i < installList.size(); i++)
					{
						UploadedFile file = installList.get(i);
						Long fileID = file.getFileID();
						Row sourceURLRow = new Row("SWPackageSourceURL");
						sourceURLRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
						sourceURLRow.set("HOST", serverProperties.getProperty("serverName"));
						sourceURLRow.set("PORT", serverProperties.getProperty("serverPort"));
						sourceURLRow.set("PROTOCOL", serverProperties.getProperty("protocol"));
						sourceURLRow.set("FILE_ID", fileID);

						// Only real file IDs, neither null nor -1, contribute a DCFiles row.
						if(fileID !=null && fileID != -1){
							Row dcFilesRow = null;
							DataObject dataObject =  fileAccess.getFileDetailsDOWithoutCustomerID(fileID,"SWDeploy");
							dcFilesRow = dataObject.getRow("DCFiles");
							dcFilesDO.addRow(dcFilesRow);
						}
						boolean isDirectDownloadEnabled =  Boolean.TRUE;
						// Template packages have the source row's download type set from the patch
						// ID, the original type (before dependencies are folded into install) and
						// the stored file name.
						if(isTemplatePkg && isDirectDownloadEnabled){
							DataObject dataObject =  fileAccess.getFileDetailsDOWithoutCustomerID(fileID,"SWDeploy");
							String filename = (String)dataObject.getFirstValue("DCFiles", "FILE_NAME");
							sourceURLRow = SWPackageUtil.getInstance().updateSourceDownloadType(sourceURLRow,swPackage.getPatchID(),original_type ,filename);
						}
						// dependency files are stored with the install type
						if(install_type ==DEPENDENCY_TYPE){
							install_type = INSTALL_TYPE;
						}
						sourceURLRow.set("PACKAGE_INSTALL_TYPE", install_type );
						packageObject.addRow(sourceURLRow);
						// The file's stored location is recorded as the checksum's download URL
						// and, rebased below, is the path the SHA-256 is read from.
						DataObject dataObject = PackageUtil.getDCFileDetails(fileID);
						String downloadURL =  (String)dataObject.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
						String fileNameFromDCFiles =  (String)dataObject.getFirstValue("DCFiles", "FILE_NAME");
						String fullPath = "";
						// Platform 3 locations are used as they are with '/' turned into the local
						// separator; others lose the first match of the context path (replaceFirst
						// treats it as a regular expression) and the remainder is appended to the
						// repository base.
						if(platform == 3)
						{
							fullPath = downloadURL.replace('/', File.separatorChar);
						}
						else
						{
							fullPath = baseDir + downloadURL.replace('/', File.separatorChar).replaceFirst(contextPath, "");							
						}
						DataObject checkSumValuesDO = SyMUtil.getPersistence().constructDataObject();
						// When isSAS is true and the file did not come through the server, or the
						// package is a template, or isMSP() is true, a non-template file stores
						// its client-supplied checksum as sha256 and a template file takes the
						// patch data path below; every other case computes SHA-256 from the file
						// at fullPath.
						if(CustomerInfoUtil.isSAS && (!arguments.isUploadViaDCServer() || isTemplatePkg || CustomerInfoUtil.getInstance().isMSP())){
							if(!isTemplatePkg){
								checkSumValuesDO = addOrUpdateCheckSumValuesForSASPkg(downloadURL,file.getCheckSum(),"sha256");
							}else{
								Long patchIdChecksum = swPackage.getPatchID();
								HashMap checkSumMap = getCheckSumValuesForTemplatePkg(patchIdChecksum,fileNameFromDCFiles);	
								// A template checksum is stored when the lookup returns a non-empty
								// map whose checkSumUpdated flag is true; otherwise SHA-256 is
								// computed from fullPath.
								if(!checkSumMap.isEmpty() && (Boolean)checkSumMap.get("checkSumUpdated")){
									checkSumValuesDO =  addOrUpdateCheckSumValuesForSASPkg(downloadURL, (String)checkSumMap.get("checkSum"), (String)checkSumMap.get("checkSumType"));
								}else{
									checkSumValuesDO = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, fullPath);
								}	
							}
						}else{
							checkSumValuesDO = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, fullPath);
						}
						checkSumDO.append(checkSumValuesDO);
						// The link row pairs the first ChecksumValues row just stored with this
						// source row's SWPACKAGE_SOURCE_ID.
						DataObject relDO = addCheckSumRelation(checkSumValuesDO.getRow("ChecksumValues",(Criteria) null).get("CHECKSUM_ID"), sourceURLRow.get("SWPACKAGE_SOURCE_ID"));
						checkSumRelDO.append(relDO);	
					}
				}
			}
			// Uninstall file paths are recorded only for PACKAGE_TYPE 3, 4 and 8.
			if(swPackage.getType() == 3 || swPackage.getType() == 4 || swPackage.getType() == 8){
				String[] uninstallFileList = arguments.getUninstallFileList();
				if(uninstallFileList != null && uninstallFileList.length != 0){
					// A comma-separated first entry is split and later entries are not read, e.g.
					// ['/a,,/b'] gives rows '/a' and '/b'; when the first entry has no comma,
					// every array element is used as given, e.g. ['/a', '/b']. Empty strings never
					// make a row.
					String[] files = uninstallFileList [0].split(",");
					if(files.length > 1){
						for(int i = 0; i < files.length; i++)
						{
							String uninstallFilePath = files[i];
							if(!uninstallFilePath.equals("")){
								Row swuninstallfilesRow =  new Row("SWUninstallFiles");
								swuninstallfilesRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
								swuninstallfilesRow.set("UNINSTALL_FILE_PATH",uninstallFilePath);
								packageObject.addRow(swuninstallfilesRow);	
							}
						}
					}else{
						for(int i = 0; i < uninstallFileList.length; i++)
						{
							String uninstallFilePath = uninstallFileList[i];
							if(!uninstallFilePath.equals("")){
								Row swuninstallfilesRow =  new Row("SWUninstallFiles");
								swuninstallfilesRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
								swuninstallfilesRow.set("UNINSTALL_FILE_PATH",uninstallFilePath);
								packageObject.addRow(swuninstallfilesRow);	
							}
						}
					}
				}
			}
		}
		else{
			// Network share packages are linked to the customer's repository when one is
			// configured; with none, no link row is added.
			DataObject sharePathObject = getSharePathDataObject(customerID);
			if(sharePathObject != null && !sharePathObject.isEmpty()){
				Long repositoryId = (Long) sharePathObject.getFirstValue("SWPackageRepository", "SWREPOSITORY_ID");
				Row repositoryRelRow = new Row("SWPkgToRepositoryRel");
				repositoryRelRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
				repositoryRelRow.set("SWREPOSITORY_ID", repositoryId);
				packageObject.addRow(repositoryRelRow);
			}
		}

		//package mode
		Integer packageMode = getPackageMode(packageObject, swPackage);
		// The mode is computed only after the source URL and uninstall rows are in packageObject,
		// because type 3 packages derive it from those rows.
		swPackageRow.set("PACKAGE_MODE", packageMode);
		packageObject.updateRow(swPackageRow);
		
		
		//Creating collection for pre-post tasks
		out.log(Level.INFO, "collectionDO creation for pre post activities starts..");
		// The pre/post task collection is built for the package and appended so the update below
		// stores it together with the package rows.
		DataObject collectionDoObj = PackageUtil.populatePrePostConfigData(userID,swPackageRow,swPackage, customerID, sourceCustID, false);

		packageObject.append(collectionDoObj);
		out.log(Level.INFO, "collectionDO creation process ended..");
		//PackageCloneCount
		Row clonePackageCountRow = new Row("PackageCloneCount");
		clonePackageCountRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		// Starts the clone counter row with only PACKAGE_ID; addClonePackageCount later increments
		// CLONE_COUNT.
		packageObject.addRow(clonePackageCountRow);
		
		//UserID and last modified UserID
		Row userRelRow = new Row("SWPackageToDCUserRel");
		userRelRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		userRelRow.set("DC_USER_ID", Long.valueOf(userID));
		userRelRow.set("LAST_MODIFIED_USER_ID", Long.valueOf(userID));
		userRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
		packageObject.addRow(userRelRow);
		// every package's self-service summary starts empty for its customer (a template's, made for all customers (-1),
		// for the default customer), as the customer's does
		Row sspSummaryRow = new Row("SSPPackagewiseSummary");
		sspSummaryRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
		sspSummaryRow.set("CUSTOMER_ID", customerID != null && customerID == -1L ? CustomerInfoUtil.getInstance().getDefaultCustomer() : customerID);
		sspSummaryRow.set("TICKET_COUNT", 0L);
		packageObject.addRow(sspSummaryRow);

		if(isForAllCustomers==false) //for a particular customer
		{
			Row cusRelRow = new Row("SWPkgToCustomerRel");
			cusRelRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
			cusRelRow.set("CUSTOMER_ID", customerID);
			cusRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
			packageObject.addRow(cusRelRow);
		}

		// The first update stores the package and its children; the checksum link rows are added
		// next because they reference both stored checksum rows and stored source rows.
		packageObject = SyMUtil.getPersistence().update(packageObject);	
		out.log(Level.INFO, "Table Rows related to Package are stored to DB..");
		SyMUtil.getPersistence().add(checkSumRelDO);
		// PACKAGE_ID is read after that update and names the XML file, which is why the
		// SWPackagePath row is added in a second update.
		long packageID = (Long)swPackageRow.get("PACKAGE_ID");

		Row packagePathRow = new Row("SWPackagePath");
		packagePathRow.set("PACKAGE_ID", Long.valueOf(packageID));
		// For package 57 and customer 3 the stored path is /<relative client data
		// dir>/3/swpackage/sw57.xml.
		String xmlFileName = getRelativeXMLPath(packageID,customerID);
		packagePathRow.set("PACKAGE_SOURCEFILE", xmlFileName);
		packageObject.addRow(packagePathRow);
		SyMUtil.getPersistence().update(packageObject);	
		// The already stored checksum and DCFiles rows are appended after the last update, only so
		// addPackageToRepository can rewrite their paths.
		packageObject.append(checkSumDO);
		if(dcFilesDO.containsTable("DCFiles"))
			packageObject.append(dcFilesDO);
		return packageObject;

	}

	/**
	 * Builds a script filter JSON object; org.json drops a key whose value is null, so a null
	 * argument, flag or exit code simply leaves that key out.
	 */
	public JSONObject constructScriptFilter(String scriptName, String arguments, Boolean isExitCodeEnabled, String exitCode) throws JSONException {
		JSONObject scriptFilter = new JSONObject();
		scriptFilter.put("filter_type", "script_filter");
		scriptFilter.put("script_name", scriptName);
		scriptFilter.put("script_arguments", arguments);
		scriptFilter.put("enabled_exit_code", isExitCodeEnabled);
		scriptFilter.put("exit_code", exitCode);
		return scriptFilter;
	}

	/**
	 * Applies an edited package to its loaded rows and stores them in one update. The loaded
	 * object must already hold the install, uninstall, settings, transforms, license and user
	 * relation rows, since each is fetched and changed without a null check.
	 */
	public void modifySWDataObject(DataObject existingDO, Package modifiedPackage) throws Exception {
		Row swPackageRow =  existingDO.getRow("SWPackage");
		// The all-customer and template flags are kept from the stored package, so an edit cannot
		// change them.
		Boolean isForAllCustomers = (Boolean) existingDO.getRow("SWPackage").get("IS_FOR_ALL_CUSTOMERS");
		Boolean templatePackage = (Boolean) existingDO.getRow("SWPackage").get("IS_CREATED_FROM_TEMPLATE");
		SyMUtil.getPersistence().constructDataObject();
		if(modifiedPackage.getArguments().isHTTPUpload())
		{
			ArrayList<UploadedFile> uploadList = modifiedPackage.getArguments().getUploadList();
			// New install uploads are typed 0 and new uninstall uploads 1; files already linked to
			// the package are skipped, so saving twice adds no duplicate rows. Unlike creation,
			// these rows carry the URL and get no checksum rows here.
			int install_type = 0;
			if(uploadList !=null && !uploadList.isEmpty()){
				Properties serverProperties = getServerProperties();
				for(int i = 0; i < uploadList.size(); i++){
					UploadedFile file = uploadList.get(i);
					String filePath = file.getURL();
					Long fileID = file.getFileID();
					Long packageId = (Long) existingDO.getRow("SWPackage").get("PACKAGE_ID");
					if(!PackageUtil.isFileAddedForSWPkg(fileID, packageId)){
						Row sourceURLRow = new Row("SWPackageSourceURL");
						sourceURLRow.set("PACKAGE_ID", existingDO.getRow("SWPackage").get("PACKAGE_ID"));
						sourceURLRow.set("HOST", serverProperties.getProperty("serverName"));
						sourceURLRow.set("PORT", serverProperties.getProperty("serverPort"));
						sourceURLRow.set("PROTOCOL", serverProperties.getProperty("protocol"));
						sourceURLRow.set("URL", filePath);
						sourceURLRow.set("FILE_ID", fileID);
						sourceURLRow.set("PACKAGE_INSTALL_TYPE", Integer.valueOf(install_type));
						existingDO.addRow(sourceURLRow);
					}
				}
			}	
			ArrayList<UploadedFile> uploadUninstallList = modifiedPackage.getArguments().getUninstallUploadList();
			int uninstall_type = 1;
			if(uploadUninstallList !=null && !uploadUninstallList.isEmpty()){
				Properties serverProperties = getServerProperties();
				for(int i = 0; i < uploadUninstallList.size(); i++){
					UploadedFile file = uploadUninstallList.get(i);
					String filePath = file.getURL();
					Long fileID = file.getFileID();
					Long packageId = (Long) existingDO.getRow("SWPackage").get("PACKAGE_ID");
					if(!PackageUtil.isFileAddedForSWPkg(fileID, packageId)){
						Row sourceURLRow = new Row("SWPackageSourceURL");
						sourceURLRow.set("PACKAGE_ID", existingDO.getRow("SWPackage").get("PACKAGE_ID"));
						sourceURLRow.set("HOST", serverProperties.getProperty("serverName"));
						sourceURLRow.set("PORT", serverProperties.getProperty("serverPort"));
						sourceURLRow.set("PROTOCOL", serverProperties.getProperty("protocol"));
						sourceURLRow.set("URL", filePath);
						sourceURLRow.set("FILE_ID", fileID);
						sourceURLRow.set("PACKAGE_INSTALL_TYPE", Integer.valueOf(uninstall_type));
						existingDO.addRow(sourceURLRow);
					}
				}
			}
			// For PACKAGE_TYPE 3 the uninstall file rows are replaced wholesale: all existing rows
			// are deleted, then rebuilt with the same comma rule as at creation.
			if(modifiedPackage.getType() == 3){
				Criteria crit = null;
				existingDO.deleteRows("SWUninstallFiles",crit);
				String[] uninstallFileList = modifiedPackage.getArguments().getUninstallFileList();
				if(uninstallFileList != null && uninstallFileList.length > 0){
					String[] files = uninstallFileList [0].split(",");
					if(files.length > 1){
						for(int i = 0; i < files.length; i++)
						{
							String uninstallFilePath = files[i];
							if(!uninstallFilePath.equals("")){
								Row swuninstallfilesRow =  new Row("SWUninstallFiles");
								swuninstallfilesRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
								swuninstallfilesRow.set("UNINSTALL_FILE_PATH",uninstallFilePath);
								existingDO.addRow(swuninstallfilesRow);	
							}
						}
					}else{
						for(int i = 0; i < uninstallFileList.length; i++)
						{
							String uninstallFilePath = uninstallFileList[i];
							if(!uninstallFilePath.equals("")){
								Row swuninstallfilesRow =  new Row("SWUninstallFiles");
								swuninstallfilesRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
								swuninstallfilesRow.set("UNINSTALL_FILE_PATH",uninstallFilePath);
								existingDO.addRow(swuninstallfilesRow);	
							}
						}
					}
				}
			}
		}else{
			// Network share packages use the current thread's customer to find the repository and
			// then update or add the link row.
			long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			DataObject sharePathObject = getSharePathDataObject(customerID);
			if(sharePathObject != null && !sharePathObject.isEmpty()){
				Long repositoryId = (Long) sharePathObject.getFirstValue("SWPackageRepository", "SWREPOSITORY_ID");
				Row repositoryRelRow = existingDO.getRow("SWPkgToRepositoryRel");
				if(repositoryRelRow != null){
					repositoryRelRow.set("SWREPOSITORY_ID", repositoryId);
					existingDO.updateRow(repositoryRelRow);
				}else{
					repositoryRelRow = new Row("SWPkgToRepositoryRel");
					repositoryRelRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
					repositoryRelRow.set("SWREPOSITORY_ID", repositoryId);
					existingDO.addRow(repositoryRelRow);	
				}	
			}
		}
		// The SWPackage row is rewritten after the source rows exist, keeping the stored flags
		// read above.
		setSWPackageRow(swPackageRow, modifiedPackage, isForAllCustomers, templatePackage);
		existingDO.updateRow(swPackageRow);

		Row swInstallRow =  existingDO.getRow("SWPackageInstall");
		setSWInstallRow(swInstallRow, modifiedPackage);
		existingDO.updateRow(swInstallRow);

		// Only the last-modified user and time change; the creating user stays.
		Row userRelRow =  existingDO.getRow("SWPackageToDCUserRel");
		userRelRow.set("LAST_MODIFIED_USER_ID", modifiedPackage.getModifiedBy());
		userRelRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
		existingDO.updateRow(userRelRow);
		
		Row swUninstallRow =  existingDO.getRow("SWPackageUninstall");
		setSWUninstallRow(swUninstallRow, modifiedPackage);
		existingDO.updateRow(swUninstallRow);

		MSIProperties msiProperties = modifiedPackage.getMsiProperties();
		Row pkgSettingsRow =  existingDO.getRow("SWPackageSettings");
		setMSISettingsRow(pkgSettingsRow, msiProperties, modifiedPackage);
		existingDO.updateRow(pkgSettingsRow);
		
		Row transformsRow =  existingDO.getRow("SWPackageTransforms");
		setMSITransformsRow(transformsRow, msiProperties);
		existingDO.updateRow(transformsRow);
		
		Row swpkgLicRow =  existingDO.getRow("SWPkgLicenseDetails");
		setSWPkgLicenseRow(swpkgLicRow, modifiedPackage);
		existingDO.updateRow(swpkgLicRow);

		//package mode
		Integer packageMode = getPackageMode(existingDO, modifiedPackage);
		swPackageRow.set("PACKAGE_MODE", packageMode);
		existingDO.updateRow(swPackageRow);
		SyMUtil.getPersistence().update(existingDO);
	}

	/**
	 * Rebuilds the package's pre/post task collection for an edit and stores it together with the
	 * loaded rows.
	 */
	public void modifySWPrePostDataObject(Long userID, Long customerID, DataObject existingDO,Package modifiedPackage, boolean isForAllCustomers) throws Exception {
		Row swPackageRow = existingDO.getRow("SWPackage");
		boolean isModify = true;
		DataObject collectionDO = PackageUtil.populatePrePostConfigData(userID, swPackageRow, modifiedPackage, customerID, null, isModify);
		existingDO.append(collectionDO);
		//Delete from DB and dir only if DO is not having those data and the identifier is there in DB 
		if(collectionDO.isEmpty()){
			Long pkgId = (Long) swPackageRow.get("PACKAGE_ID");
			Long collectionID =SWPrePostPackageHandler.getInstance().getCollectionIdFromPkgId(pkgId);
			if(collectionID != 0){
		 		existingDO.deleteRows("SWPkgPrePostCollnRel", (Criteria) null);
		 		// The collection folder is <client data dir>/collections/<collectionID>, e.g.
		 		// .../collections/812; a collection ID of 0 never reaches here, and the folder is
		 		// deleted only if it exists.
		 		String foldername = DCMetaDataUtil.getInstance().getClientDataDir(customerID)+File.separator+"collections"+File.separator+collectionID;
		 		if(ApiFactory.getFileAccessAPI().isFileExists(foldername)){
		 			ApiFactory.getFileAccessAPI().deleteDirectory(foldername);
		 		}
			}
		 }		
		SyMUtil.getPersistence().update(existingDO);
	}

	/**
	 * Refreshes each customer's swpackage.xml entry and master metadata with the same arguments as
	 * the single-customer path; a null customer list does nothing.
	 */
	public void updateDataForAllCustomers() throws Exception {
		Long[] customers= CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
		if(customers!=null){
			out.log(Level.INFO,"Updating swpackage.xml and generating master-meta-data.xml for customerIDs :: {0} ",Arrays.asList(customers));
			for(int z=0;z < customers.length;z++){
				Long customerids= customers[z];
				DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("swpackage","swpackage","swpackage.xml",100,customerids);
				DCMetaDataUtil.getInstance().generateMasterMetaData(customerids);
			}
		}
	}

	/**
	 * Copies a package's general fields onto a SWPackage row and stamps DB_UPDATED_TIME with the
	 * current time; used for both new and edited rows.
	 */
	public void setSWPackageRow(Row swPackageRow, Package swPackage, boolean isForAllCustomers, boolean isTemplatePkg) {

		SoftwareArguments swArguments = swPackage.getArguments();
		swPackageRow.set("PACKAGE_TYPE", swPackage.getType());
		swPackageRow.set("PACKAGE_PATH", swArguments.getPath());
		swPackageRow.set("PACKAGE_NAME", swPackage.getName());
		// A missing software name is stored as an empty string.
		swPackageRow.set("APPLICATION_NAME", swPackage.getSoftwareName()==null? "":swPackage.getSoftwareName());
		swPackageRow.set("PACKAGE_MANUFACTURER", swPackage.getManufacturer());
		swPackageRow.set("PACKAGE_VERSION", swPackage.getVersion());
		swPackageRow.set("PACKAGE_LANGUAGE", swPackage.getLanguage());
		swPackageRow.set("PACKAGE_DESC", swPackage.getDescription());
		swPackageRow.set("ROOT_PATH", swArguments.getRootPath());
		swPackageRow.set("PACKAGE_SOURCE_URL", swArguments.getSourceURL());
		// HTTP_URL_OPTION is 1 for uploaded packages and 0 for network share ones;
		// getPackageInfoMap and the summary maps read it back as the path type.
		swPackageRow.set("HTTP_URL_OPTION", swArguments.isHTTPUpload() ? 1 : 0);
		// The reboot option is written as 0 on every call.
		swPackageRow.set("REBOOT_OPTION", 0);
		swPackageRow.set("CREATION_TIME", swPackage.getCreatedTime());
		swPackageRow.set("MODIFIED_TIME", swPackage.getModifiedTime());
		swPackageRow.set("SEARCH_ID", swPackage.getSearchID());
		swPackageRow.set("IS_FOR_ALL_CUSTOMERS", isForAllCustomers);
		swPackageRow.set("IS_CREATED_FROM_TEMPLATE",isTemplatePkg);
		swPackageRow.set("OS_PLATFORM", swPackage.getPlatform());
		swPackageRow.set("IS_FOR_ALL_LANG", swPackage.getIsForAllLang());
		swPackageRow.set("ARCHITECTURE",swPackage.getArchitecture());
		swPackageRow.set("TIMEOUTVALUE", swPackage.getTimeout());
		swPackageRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
		swPackageRow.set("FILE_SIZE", swPackage.getFilesize());
	}

	// Package mode: 0 = install only, 1 = uninstall only, 2 = install and uninstall
	private Integer getPackageMode(DataObject packageObject, Package swPackage) {
		// Defaults to 2, which is also the result for any type not handled below, e.g. 32, and for
		// any error.
		int packageMode = 2;

		try {							
			SoftwareArguments swArguments = swPackage.getArguments();
			int packageType = swPackage.getType();
			// Types 1, 4 and 8 are always both install and uninstall.
			if(packageType == 1 || packageType == 4|| packageType ==  8){
				return packageMode; 
			}
			else if(packageType == 2){
				// Type 2 decides from the command strings: install params '/S' with an empty
				// uninstall command give 0, the reverse gives 1, and both or neither give 2.
				boolean installCmd = false;
				boolean uninstallCmd = false;
				String installCmdParams = swArguments.getInstallCommandParams();
				if(installCmdParams != null && !installCmdParams.equals("")){
					installCmd =  true;
				}

				String uninstallCmdParams = swArguments.getUninstallCommand();
				if(uninstallCmdParams != null && !uninstallCmdParams.equals("")){
					uninstallCmd =  true;
				}

				if(installCmd && !uninstallCmd)
					packageMode = 0;
				else if(uninstallCmd && !installCmd)
					packageMode = 1;
				return packageMode; 
			}
			else if(packageType == 3){
				// Type 3 decides from rows: only the first source URL row's install type is
				// examined, and an uninstall command or any uninstall file row counts as
				// uninstall.
				Row packageInstallRow = packageObject.getRow("SWPackageSourceURL");
				Row packageUninstallRow = packageObject.getRow("SWPackageUninstall");
				Row packageUninstallFilesRow = packageObject.getRow("SWUninstallFiles");

				boolean installCmd = false;
				boolean uninstallCmd = false;

				if(packageInstallRow !=null){
					Integer installCommand = (Integer) packageInstallRow.get("PACKAGE_INSTALL_TYPE");
					if(installCommand.equals(0)){
						installCmd =  true;	
					}
				}

				if(packageUninstallRow !=null){
					String uninstallCommand = (String) packageUninstallRow.get("UNINSTALL_CMD");
					if( (uninstallCommand != null && !uninstallCommand.equals("")) || (packageUninstallFilesRow != null) ){
						uninstallCmd =  true;
					}
				}

				if(installCmd && !uninstallCmd)
					packageMode = 0;
				else if(uninstallCmd && !installCmd)
					packageMode = 1;
				return packageMode;
			}
		} catch (Exception e) {
			out.log(Level.WARNING,"Exception getting packagemode of the Swpackage...", e);
		}
		return packageMode;
	}

	/**
	 * Copies the install command and the pre/post install scripts; the package's scripts and each
	 * script object must be non-null.
	 */
	private void setSWInstallRow(Row installRow, Package swPackage) {
		SoftwareArguments swArguments = swPackage.getArguments();
		installRow.set("INSTALL_CMD", swArguments.getInstallCommand());
		installRow.set("INSTALL_CMD_PARAMS", swArguments.getInstallCommandParams());
		// INSTALL_CMD_PARAMS_EX receives the same parameters as INSTALL_CMD_PARAMS.
		installRow.set("INSTALL_CMD_PARAMS_EX", swArguments.getInstallCommandParams());
		ScriptObject preInstallScript = swPackage.getScripts().getPreInstallScript();
		installRow.set("ENABLE_PRE_INSTALL_CMD", preInstallScript.isEnabled());
		installRow.set("PRE_INSTALL_CMD", preInstallScript.getCommand());
		installRow.set("PRE_INSTALL_CMD_PARAMS", preInstallScript.getParams());
		installRow.set("PRE_INSTALL_SUCCESS_EC", preInstallScript.getExitCode());
		// Ignore-exit-code flags are stored as 1 or 0 rather than as booleans.
		installRow.set("PRE_INSTALL_IGNORE_EC", preInstallScript.ignoreExitCode() ? 1 : 0);
		ScriptObject postInstallScript = swPackage.getScripts().getPostInstallScript();
		installRow.set("ENABLE_POST_INSTALL_CMD", postInstallScript.isEnabled());
		installRow.set("POST_INSTALL_CMD", postInstallScript.getCommand());
		installRow.set("POST_INSTALL_CMD_PARAMS", postInstallScript.getParams());
		installRow.set("POST_INSTALL_SUCCESS_EC", postInstallScript.getExitCode());
		installRow.set("POST_INSTALL_IGNORE_EC", postInstallScript.ignoreExitCode() ? 1 : 0);
	}

	/**
	 * Same layout as setSWInstallRow, for the uninstall command and its pre/post scripts.
	 */
	private void setSWUninstallRow(Row uninstallRow, Package swPackage) {
		SoftwareArguments swArguments = swPackage.getArguments();
		uninstallRow.set("UNINSTALL_CMD", swArguments.getUninstallCommand());
		ScriptObject preUninstallScript = swPackage.getScripts().getPreUninstallScript();

		uninstallRow.set("ENABLE_PRE_UNINSTALL_CMD", preUninstallScript.isEnabled());
		uninstallRow.set("PRE_UNINSTALL_CMD", preUninstallScript.getCommand());
		uninstallRow.set("PRE_UNINSTALL_CMD_PARAMS", preUninstallScript.getParams());
		uninstallRow.set("PRE_UNINSTALL_SUCCESS_EC", preUninstallScript.getExitCode());
		uninstallRow.set("PRE_UNINSTALL_IGNORE_EC", preUninstallScript.ignoreExitCode() ? 1 : 0);
		ScriptObject postUninstallScript = swPackage.getScripts().getPostUninstallScript();

		uninstallRow.set("ENABLE_POST_UNINSTALL_CMD", postUninstallScript.isEnabled());
		uninstallRow.set("POST_UNINSTALL_CMD", postUninstallScript.getCommand());
		uninstallRow.set("POST_UNINSTALL_CMD_PARAMS", postUninstallScript.getParams());
		uninstallRow.set("POST_UNINSTALL_SUCCESS_EC", postUninstallScript.getExitCode());
		uninstallRow.set("POST_UNINSTALL_IGNORE_EC", postUninstallScript.ignoreExitCode() ? 1 : 0);
	}

	/**
	 * INSTALL_EXIT_CODE is written as 0 on every call; getPackageProperty reads the real codes
	 * back from INSTALL_MUL_EXIT_CODES.
	 */
	private void setMSISettingsRow(Row msiSettingsRow, MSIProperties msiProperties, Package pkg) {
		msiSettingsRow.set("ENABLE_LOGGING", msiProperties.isEnableLogging());
		msiSettingsRow.set("DISABLE_ADDREMOVE_UNINST", msiProperties.isUninstallDisabled());
		msiSettingsRow.set("INSTALL_EXIT_CODE", 0);
		String code = pkg.getInstallExitcode();
		msiSettingsRow.set("INSTALL_MUL_EXIT_CODES", code);	//Retrieving the exit code as string
	}

	private void setMSITransformsRow(Row transformsRow, MSIProperties msiProperties) {
		transformsRow.set("TRANSFORMS_FILE", msiProperties.getMstPath());
	}

	/**
	 * Stores the license type with the current time; getPackageInfoMap shows 1 as commercial, 2 as
	 * non-commercial and anything else as unknown.
	 */
	private void setSWPkgLicenseRow(Row swPkgLicenseRow, Package swPackage) {
		SoftwareArguments swArguments = swPackage.getArguments();
		swPkgLicenseRow.set("PACKAGE_LICENSE_TYPE", swPackage.getLicenseType());
		swPkgLicenseRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
	}

	private void setSWPkgSoftwareRow(Row swPkgSoftwareRow, Package swPackage) {
		swPkgSoftwareRow.set("SOFTWARE_ID", swPackage.getSoftwareId());
	}

	private void setSWPkgSoftwareNameRow(Row swPkgSoftwareNameRow, Package swPackage) {
		swPkgSoftwareNameRow.set("SOFTWARE_NAME", swPackage.getSoftwareName());
	}

	/**
	 * Stores the link immediately rather than leaving it to a later update, and returns null if
	 * that fails.
	 */
	public DataObject addPkgToPreDefPkgRel(long packageID, long preDefPackageID){
		DataObject dObj = null;
		try{
			DataObject pkgRelDO = SyMUtil.getPersistence().constructDataObject();
			Row preRelRow = new Row("SWPackageToPatchRel");
			preRelRow.set("PACKAGE_ID",packageID);
			preRelRow.set("PATCHID",preDefPackageID);
			pkgRelDO.addRow(preRelRow);
			dObj = SyMUtil.getPersistence().add(pkgRelDO);
		}catch(Exception e){
			out.log(Level.WARNING,"Exception in adding values to SWPackageToPatchRel table.",e);
		}
		return dObj;
	}

	/**
	 * Only builds the link row; populateSWPackageDO gathers these and adds them all in one call
	 * after the package update.
	 */
	private DataObject addCheckSumRelation(Object checkSumID,
			Object packageSourceID) {
		DataObject checkSumMapDO = null;
		try {
			checkSumMapDO = SyMUtil.getPersistence().constructDataObject();
			Row pkgCheckSumRelRow = new Row("CSToSWPackageSourceURL");
			pkgCheckSumRelRow.set("SWPACKAGE_SOURCE_ID", packageSourceID);
			pkgCheckSumRelRow.set("CHECKSUM_ID", checkSumID);
			checkSumMapDO.addRow(pkgCheckSumRelRow);
		} catch (Exception e) {
			out.log(Level.WARNING,"Exception while updating check sum rows :: ",e);
		}
		return checkSumMapDO;
	}

	public Properties getServerProperties() {
		Properties serverProperties = new Properties();
		serverProperties.setProperty("serverName", ApiFactoryProvider
				.getUtilAccessAPI().getServerName());
		serverProperties.setProperty("serverPort", String
				.valueOf(ApiFactoryProvider.getUtilAccessAPI()
						.getHttpServerPort()));
		serverProperties.setProperty("protocol", "http://");
		return serverProperties;
	}

	private String getRelativeXMLPath(long packageID, Long customerID) {
		// The customer folder is added only when a customer ID is given
		String custIDFolder =  ((customerID == null) || (customerID == -1L)) ? "" : (File.separator+customerID);
		// E.g. package 57 gives /<relative client data dir>/3/swpackage/sw57.xml for customer 3
		// and /<relative client data dir>/swpackage/sw57.xml for null or -1.
		String xmlFileName = File.separator+DCMetaDataUtil.getInstance().getClientDataDirRelative()+custIDFolder+File.separator+"swpackage"+File.separator+"sw"+packageID+".xml";

		return xmlFileName;
	}

	/**
	 * Writes a package DataObject as XML to a path relative to the client data parent folder,
	 * creating the scope's swpackage folder first when it is missing.
	 */
	public void createXmlFile(DataObject swDO, String xmlFilePath,Long customerID) throws Exception{
		out.log(Level.INFO,"In createXmlFile function..");
		out.log(Level.FINE,"DATA OBJECT\t:\t"+swDO+"\nPacKage file path\t:\t"+xmlFilePath+"\t : customerID: "+customerID);

		swDO=ConfigUtil.checkColonInDO(swDO);
		try {
			// xmlFilePath starts with a separator, as getRelativeXMLPath builds it, so plain
			// concatenation yields the full path.
			String serverXMLPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + xmlFilePath;
			String serverXMLDir = ""; 
			// Both -1 and null select the global swpackage folder.
			if(customerID != null && customerID != -1L){
				serverXMLDir = DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator+"swpackage";
			}else{
				serverXMLDir = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator+"swpackage";
			}
			boolean exists = ApiFactory.getFileAccessAPI().isFileExists(serverXMLDir);
			if (!exists) {
				boolean success = ApiFactory.getFileAccessAPI().createDirectory(
						serverXMLDir);
				if (success) {
					out.log(Level.INFO,"{0} directory created",serverXMLDir.replace("\\","\\\\"));
				}
			}
			// Any exception becomes SyMException 1001; a false result from createDirectory is only
			// left unlogged, not treated as an error.
			DCMetaDataUtil.getInstance().generateXML(swDO, serverXMLPath);
			out.log(Level.INFO,"{0} - file created.",serverXMLPath.replace("\\","\\\\"));
		} catch (Exception exp) {
			out.log(Level.WARNING,"Exception creating xml file under webapps...", exp);
			throw new SyMException(1001,exp);
		}
	}

	/**
	 * Sets the package's root path, and for file type 2 its package path too, stores the change
	 * and rewrites the package XML from the updated rows.
	 */
	public void addRootPathToPackage(Long packId,Long customerId, String rootPath, int fileType) throws Exception{
		out.log(Level.INFO,"Adding Root_Path to packageId:"+packId+",rootPath:"+rootPath);
		Column column = Column.getColumn("SWPackage", "PACKAGE_ID");
		Criteria criteria = new Criteria(column,packId,0);

		DataObject data = createSWDataObject(criteria);
		if(fileType != 2) {			

			data.set("SWPackage","ROOT_PATH",rootPath);

		} else {
			//Setting both the root path and the package path
			data.set("SWPackage","ROOT_PATH",rootPath);
			data.set("SWPackage","PACKAGE_PATH",rootPath);
		}
		data = SyMUtil.getPersistence().update(data);

		// The XML path comes from the SWPackagePath row of the updated object, so the same
		// sw<ID>.xml file is overwritten.
		Row swPathRow = data.getFirstRow("SWPackagePath");
		String xmlPath = (String) swPathRow.get("PACKAGE_SOURCEFILE");
		createXmlFile(data,xmlPath,customerId);

	}

	/**
	 * A package with no row or a null flag counts as not shared with all customers.
	 */
	public boolean isPkgForAllCustomer(long packID) throws Exception{
		Boolean isAllCustomerPkg=(Boolean)DBUtil.getValueFromDB("SWPackage","PACKAGE_ID",packID,"IS_FOR_ALL_CUSTOMERS");
		return isAllCustomerPkg==null?false:isAllCustomerPkg;
	}

	/**
	 * Checking if the user is having permission for given packageID.
	 * @param userID	DCCoreUserId
	 * @param packID	Package ID
	 * @return true if the user has permission for the package
	 * @throws Exception
	 */
	public boolean isUserHavingPermission(long userID, long packID) throws Exception{

		// Starts as allowed; only the two branches below can deny.
		boolean isUserHavingPermission = true;
		boolean isFlagEnabled = PackageUtil.getRestriction();
		out.log(Level.INFO,"Flag enabled {0}",isFlagEnabled);
		// On isMSP() setups the restriction flag is not consulted at all.
		if(CustomerInfoUtil.getInstance().isMSP())
		{
			/**
			 * For packages of all customers, permission only for admin users
			 * or the same user who created the package
			 */
			Row row = DBUtil.getRowFromDB("SWPackage","PACKAGE_ID",packID);
			boolean isSameUser=false;
			if(row!=null){
				// In this branch packages tied to particular customers are allowed for everyone;
				// shared ones need an admin role or the creating user.
				boolean isAllcustomerPkg=(Boolean)row.get("IS_FOR_ALL_CUSTOMERS");
				if(isAllcustomerPkg){
					long loginID=DCCoreUserHandler.getLoginIdForUserId(userID);
					boolean isAdminUser=DCCoreUserHandler.isUserInAdminRole(loginID);
					row = DBUtil.getRowFromDB("SWPackageToDCUserRel","PACKAGE_ID",packID);
					if(row != null){
						Long tempuserId = (Long)row.get("DC_USER_ID");
						if(tempuserId.equals(userID)){
							isSameUser=true;
						}
					}
					if(!isAdminUser && !isSameUser){
						isUserHavingPermission = false;
					}
				}
			}
		}
		else if(isFlagEnabled){
			/**
			 * SWDeploy admins always have permission, other users
			 * depend on the creator of the package
			 */
			long loginID = DCCoreUserHandler.getLoginIdForUserId(userID);
			boolean isSWDeployAdmin	 = DCCoreUserHandler.isUserInRole(loginID,"SWDeploy_Admin");
			out.log(Level.INFO,"isuserinrole-admin {0}",isSWDeployAdmin);

			// A non-admin passes when packageCreatedByUser is true, meaning the creator was not an
			// SWDeploy admin; e.g. user A may act on a package made by non-admin user B but not on
			// one made by an admin.
			if(!isSWDeployAdmin){
				isUserHavingPermission = packageCreatedByUser(packID);
			}
			out.log(Level.INFO,"isUserhavingpermission {0}",isUserHavingPermission);
		}	
		return isUserHavingPermission;
	}

	/**
	 * Returns true if the package was created by a user who is not an SWDeploy admin
	 * @param packID
	 * @return
	 * @throws Exception
	 */
	public boolean packageCreatedByUser(long packID) throws Exception{

		out.log(Level.INFO,"Entered packageCreatedbyUser method for pkg id {0}",packID);

		// Joins the login table to the package's creator relation so the creator's login ID can be
		// checked for the admin role.
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("AaaLogin"));
		Join userRoleJoin=new Join("AaaLogin","SWPackageToDCUserRel",new String[]{"USER_ID"},new String[]{"DC_USER_ID"},2);
		Criteria criteria=new Criteria(Column.getColumn("SWPackageToDCUserRel","PACKAGE_ID"),packID,0);

		sq.addSelectColumn(new Column("AaaLogin","USER_ID"));
		sq.addSelectColumn(new Column("AaaLogin","LOGIN_ID"));
		sq.addSelectColumn(new Column("SWPackageToDCUserRel","DC_USER_ID"));
		sq.addSelectColumn(new Column("SWPackageToDCUserRel","PACKAGE_ID"));
		sq.addJoin(userRoleJoin);
		sq.setCriteria(criteria);

		DataObject adminDO=SyMUtil.getPersistence().get(sq);
		if(adminDO!=null && !adminDO.isEmpty()){

			Row row=adminDO.getRow("AaaLogin");

			long loginID=(Long)row.get("LOGIN_ID");
			out.log(Level.INFO,"Package created by {0} ",loginID);

			boolean isSWDeployAdmin	 = DCCoreUserHandler.isUserInRole(loginID,"SWDeploy_Admin");
			out.log(Level.INFO,"package created by admin {0} ",isSWDeployAdmin);

			return !isSWDeployAdmin;
		}
		// No creator row gives false, which denies a non-admin caller in isUserHavingPermission.
		return false;
	}

	/*
	 * On MSP setups a package that is not shared with all customers is visible only
	 * to users mapped to one of the package's customers.
	 */
	public boolean isUserHavingPermissionToViewPkg(long userID, long packID) throws Exception {
		// Allowed by default; non-MSP setups, missing packages and packages shared with all
		// customers never reach the query.
		boolean isUserHavingPermission = true;
		if (CustomerInfoUtil.getInstance().isMSP()) {
			Row row = DBUtil.getRowFromDB("SWPackage", "PACKAGE_ID", packID);
			if (row != null) {
				boolean isAllcustomerPkg = (Boolean) row.get("IS_FOR_ALL_CUSTOMERS");
				if (!isAllcustomerPkg) {
					// Any row means the user is mapped to one of the customers the package belongs
					// to.
					SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPackage"));
					Join pkgToCustRel = new Join("SWPackage", "SWPkgToCustomerRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN);
					Join custToLoginUser = new Join("SWPkgToCustomerRel", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN);
					selectQuery.addJoin(pkgToCustRel);
					selectQuery.addJoin(custToLoginUser);
					selectQuery.addSelectColumn(Column.getColumn(null, "*"));
					Criteria packCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), Long.valueOf(packID), QueryConstants.EQUAL);
					Criteria userCri = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), Long.valueOf(userID), QueryConstants.EQUAL);
					selectQuery.setCriteria(packCri.and(userCri));
					DataObject dObj = SyMUtil.getPersistence().get(selectQuery);
					if (dObj.isEmpty()) {
						isUserHavingPermission = false;
					}
				}
			}
		}
		return isUserHavingPermission;
	}

	/**
	 * Delegates filter creation to SWPrePostPackageHandler.
	 */
	private DataObject modifyFilters(Row packageRow, Package swpackage) throws Exception 
	{
		return SWPrePostPackageHandler.getInstance().createFilters(packageRow,swpackage);
	}

	/*
	 * This will delete the first level filter objects corresponding to a package id
	 */
	public void deleteFilters(long packageID) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPkgToFilterExpRel"));
		Join join2 = new Join("SWPkgToFilterExpRel", "FilterExpression", new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},Join.LEFT_OUTER_JOIN);
		selectQuery.addJoin(join2);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

		Criteria criteria = new Criteria(Column.getColumn("SWPkgToFilterExpRel", "PACKAGE_ID"),packageID,QueryConstants.EQUAL,false);
		selectQuery.setCriteria(criteria);

		DataObject filtersDobj = SyMUtil.getPersistence().get(selectQuery);

		//Delete all filters referenced by the package's filter expressions
		Iterator rows = filtersDobj.getRows("FilterExpression");
		// FILTER_ID values are taken from the joined FilterExpression rows before the relation
		// rows are removed, since only that join leads to them.
		Object[] columnValues = DBUtil.getColumnValues(rows, "FILTER_ID");
		SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("Filter","FILTER_ID"),columnValues,QueryConstants.IN));

		//Remove the package to filter expression relations
		SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SWPkgToFilterExpRel","PACKAGE_ID"),packageID,QueryConstants.EQUAL,false));
	}

	/**
	 * @param packageId
	 * @param loginID
	 * @return List
	 *         Contains the details of the custom groups associated with this package.
	 */
	public List getAssociatedGroupDetails(Long packageId,Long loginID) {
		// Lists the custom groups a published package is distributed to, one Hashtable per row
		// with name, type, creator and formatted modified time; an error returns the groups read
		// so far.
		Connection conn = null;
		DataSet ds = null;
		List groupList = new ArrayList();
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		try {
			SelectQuery query = this.getAssociatedGroupDO(packageId);
			
			// Users without the All_Managed_Computer role only see groups inside their scope,
			// through an inner join to the scoped group table.
			boolean isAllManagedComputerUser = DMUserHandler.isUserInRole(loginID,"All_Managed_Computer");
				 if (!isAllManagedComputerUser) { 
					 DerivedTable derivedTable = SWPublishTRAction.scopedCG(loginID,customerID);
			  		 query.addJoin(new Join(Table.getTable("CustomGroup"), derivedTable, new String[]
			  			{ "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, Join.INNER_JOIN));
				 }
			
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			// The query runs on a raw connection; both the data set and the connection are closed
			// in finally.
			ds = relapi.executeQuery(query, conn);
			while (ds.next()) {
				String resourceName = (String) ds.getValue("NAME");
				int configType = (Integer)ds.getValue("COLLECTION_TYPE");
				// COLLECTION_TYPE 1 is labelled computer and anything else user.
				String type  = I18N.getMsg("dc.common.USER",new Object[]{});
				if(configType == 1){
					type = I18N.getMsg("dc.common.COMPUTER",new Object[]{});
				}
				String createdBy = (String)ds.getValue("FIRST_NAME");
				long dateInLong = (Long)ds.getValue("MODIFIED_TIME");
				// Hashtable rejects null values, so a null name or creator throws; the catch then
				// returns the groups read so far.
				Hashtable groupDetailHash = new Hashtable();
				groupDetailHash.put("RESOURCE_NAME", resourceName);
				groupDetailHash.put("GROUP_TYPE", type);
				groupDetailHash.put("CREATED_BY", createdBy);
				
				groupDetailHash.put("MODIFIED_TIME", Utils.getEventTime(dateInLong));
				groupList.add(groupDetailHash);
			}

		} catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				out.log(Level.WARNING,"could not close the connection", e);
			}
		}
		return groupList;
	}

	/**
	 * @param packageId
	 * @param isAdmin
	 * @return List
	 *         Contains the details of the trashed configurations associated with this package.
	 */
	public List getAssociatedTrashDetails(Long packageId,boolean isAdmin) {
		// Lists trashed configurations that use the package, with type, localized status label,
		// creator, deleter and deletion time.
		Connection conn = null;
		DataSet ds = null;
		List trashList = new ArrayList();
		try {
			SelectQuery query = this.getAssociatedTrashDO(packageId,isAdmin);
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);
			while (ds.next()) {
				String configurationName = (String)ds.getValue("COLLECTION_NAME");
				int configType = (Integer)ds.getValue("COLLECTION_TYPE");
				String type  = I18N.getMsg("dc.common.USER",new Object[]{});
				if(configType == 1){
					type = I18N.getMsg("dc.common.COMPUTER",new Object[]{});
				}
				String status = I18N.getMsg((String) ds.getValue("LABEL"),		new Object[] {});
				String createdBy = (String)ds.getValue("FIRST_NAME");
				long dateInLong = (Long)ds.getValue("DELETED_TIME");
				// DELETED_BY is the alias getAssociatedTrashDO gives the deleting user's first
				// name.
				String deletedBy = (String)ds.getValue("DELETED_BY");
				Hashtable groupDetailHash = new Hashtable();
				groupDetailHash.put("CONFIGURATION_NAME", configurationName);
				groupDetailHash.put("GROUP_TYPE", type);
				groupDetailHash.put("STATUS", status);
				groupDetailHash.put("CREATED_BY", createdBy);
				groupDetailHash.put("DELETED_BY", deletedBy);
				groupDetailHash.put("DELETED_TIME", Utils.getEventTime(dateInLong));
				trashList.add(groupDetailHash);
			}

		} catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				out.log(Level.WARNING,"could not close the connection", e);
			}
		}
		return trashList;
		
	}

	/**
	 * @param packageId
	 * @param isAdmin
	 * @return List
	 *         Contains the details of the templates associated with this package.
	 */
	public List getAssociatedTemplateDetails(Long packageId,boolean isAdmin) {
		// Lists configuration templates that use the package, with type, description, creator and
		// modified time.
		Connection conn = null;
		DataSet ds = null;
		List templateList = new ArrayList();
		try {
			SelectQuery query = this.getAssociatedTemplateDO(packageId,isAdmin);
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);
			while (ds.next()) {
				String configurationName = (String)ds.getValue("COLLECTION_NAME");
				int configType = (Integer)ds.getValue("COLLECTION_TYPE");
				String type  = I18N.getMsg("dc.common.USER",new Object[]{});
				if(configType == 1){
					type = I18N.getMsg("dc.common.COMPUTER",new Object[]{});
				}
				String desc = (String)ds.getValue("TEMPLATE_DESC");
				String createdBy = (String)ds.getValue("FIRST_NAME");
				long dateInLong = (Long)ds.getValue("MODIFIED_TIME");
				Hashtable groupDetailHash = new Hashtable();
				groupDetailHash.put("CONFIGURATION_NAME", configurationName);
				groupDetailHash.put("GROUP_TYPE", type);
				groupDetailHash.put("DESCRIPTION", desc);
				groupDetailHash.put("CREATED_BY", createdBy);
				groupDetailHash.put("MODIFIED_TIME", Utils.getEventTime(dateInLong));
				templateList.add(groupDetailHash);
			}

		} catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				out.log(Level.WARNING,"could not close the connection", e);
			}
		}
		return templateList;
	}

	/**
	 * @param packageId
	 * @return List
	 *        Contains the list of Configuration details are associated with this package.
	 */
	public List getAssociatedConfigurationDetails(Long packageId ) {
		// Lists active configurations that use the package, with per-status target counts,
		// platform and localized status.
		Connection conn = null;
		DataSet ds = null;
		List configList = new ArrayList();
		try {
			SelectQuery query = this.getAssociatedConfigDefinedDO(packageId);
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query, conn);
			while (ds.next()) {
				String configName = (String)ds.getValue("COLLECTION_NAME");
				int configType = (Integer)ds.getValue("COLLECTION_TYPE");
				String type  = I18N.getMsg("dc.common.USER",new Object[]{});
				if(configType == 1){
					type = I18N.getMsg("dc.common.COMPUTER",new Object[]{});
				}
				String createdBy = (String)ds.getValue("FIRST_NAME");
				String modifiedBy = (String)ds.getValue("FIRST_NAME");
				long dateInLong = (Long)ds.getValue("MODIFIED_TIME");
				String modifiedTime = Utils.getEventTime(dateInLong);
				// String.valueOf turns a missing count from the left-joined summary into the text
				// 'null' rather than failing.
				String totalTarget = String.valueOf(ds.getValue("TOTAL_TARGET_COUNT"));
				String yetToApply = String.valueOf(ds.getValue("YET_TO_APPLY_COUNT"));
				String successCount = String.valueOf(ds.getValue("SUCCESS_COUNT"));
				String failedCount = String.valueOf(ds.getValue("FAILED_COUNT"));
				String inprogCount = String.valueOf(ds.getValue("RETRY_INPROGRESS_COUNT"));
				String notApplicable = String.valueOf(ds.getValue("NOT_APPLICABLE_COUNT"));
				// STATUS_COUNT_DESC stays null when a collection has no summary row, and putting
				// it into the Hashtable then throws into the catch.
				String statusCount = (String)ds.getValue("STATUS_COUNT_DESC");
				String platform = (String)ds.getValue("OS_PLATFORM_NAME");
				String status = (String)ds.getValue("LABEL");
				status = I18N.getMsg(status,new Object[]{});
				Hashtable configDetailHash = new Hashtable();
				configDetailHash.put("configName", configName);
				configDetailHash.put("configType",type);
				configDetailHash.put("status",status);
				configDetailHash.put("createdBy",createdBy);
				configDetailHash.put("modifiedBy", modifiedBy);
				configDetailHash.put("modifiedTime", modifiedTime);
				configDetailHash.put("totalTarget", totalTarget);
				configDetailHash.put("yetToApply", yetToApply);
				configDetailHash.put("successCount", successCount);
				configDetailHash.put("failedCount", failedCount);
				configDetailHash.put("inprogCount", inprogCount);
				configDetailHash.put("notApplicable", notApplicable);
				configDetailHash.put("statusCount", statusCount);
				configDetailHash.put("platform", platform);
				
				configList.add(configDetailHash);
			}

		} catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				out.log(Level.WARNING,"could not close the connection", e);
			}
		}
		return configList;
	}

	/**
	 * Builds the query behind getAssociatedGroupDetails: published package config to collection,
	 * its filter, the custom group and resource it targets, and the collection's creator.
	 */
	public SelectQuery getAssociatedGroupDO(Long packageId)
	{
		SelectQuery query = null;
		try 
		{
			query = new SelectQueryImpl(Table.getTable("SWPackage"));
			// Published packages join on PUBLISH_PACKAGE_ID, not PACKAGE_ID.
			query.addJoin(new Join("SWPackage","SWPublishPkgConfig", new String[]{"PACKAGE_ID"}, new String[]{"PUBLISH_PACKAGE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("SWPublishPkgConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_OUTER_JOIN));
			query.addJoin(new Join("Collection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("FilterToCustomGroupRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_OUTER_JOIN));
			query.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_OUTER_JOIN));
			query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			Criteria cri = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
			query.setCriteria(cri);
			query.addSelectColumn(Column.getColumn("Resource", "NAME"));
			query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
			query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
			query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			
		} 
		catch (Exception ex) 
		{
			swdistributelog.log(Level.WARNING, "Caught Exception while checking whether any SSP group is defined for that package",ex);
			throw ex;
		}
		return query;
	}

	/**
	 * Builds the query for trashed configurations (COLLECTION_STATE 3) containing the package,
	 * including who deleted each one and when.
	 */
	public SelectQuery getAssociatedTrashDO(Long packageId,boolean isAdmin)
	{
		SelectQuery query = null;
		boolean isDataSharingOn=SYMClientUtil.getTaskSharingSetting();
		try 
		{
			Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();			
			query = new SelectQueryImpl(Table.getTable("SWPackage"));
			query.addJoin(new Join("SWPackage", "SWPackageConfig", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("SWPackageConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Collection","CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Collection","CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("CollectionStatus", "ConfigStatusDefn", new String[]{"STATUS"}, new String[]{"STATUS_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("Collection", "CollectionDeleted", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
			// AaaUser is joined a second time under the alias AaaUserForDelete so the creator's
			// and the deleter's names can both be selected.
			query.addJoin(new Join("CollectionDeleted", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"},"CollectionDeleted","AaaUserForDelete",Join.INNER_JOIN));

			Criteria cri = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
			cri=cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(3), QueryConstants.EQUAL));  
			 // Non-admins see only their own collections unless task sharing is on;
			 // removeArchivedPackagesFromTrash passes isAdmin true to see them all.
			 if(!isAdmin && !isDataSharingOn)
			   {
				 Criteria addUserCrit = new Criteria(new Column("DCUsersCollectionMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL);
				 cri =cri.and(addUserCrit);
			   }
			query.setCriteria(cri);
			query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
			query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
			query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
			query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			query.addSelectColumn(Column.getColumn("ConfigStatusDefn", "STATUS_ID"));
			query.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));
			query.addSelectColumn(Column.getColumn("CollectionDeleted", "COLLECTION_ID"));
			query.addSelectColumn(Column.getColumn("CollectionDeleted", "DELETED_TIME"));
			query.addSelectColumn(Column.getColumn("AaaUserForDelete", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUserForDelete", "FIRST_NAME", "DELETED_BY"));
	
		} 
		 catch (Exception ex) 
		{
			swdistributelog.log(Level.WARNING,"Caught Exception while checking whether any Trash is associated with that package", ex);
		}
		// Returns null when building fails, for example when the user ID lookup throws.
		return query;
	}

  /**
   * Same shape as getAssociatedTrashDO for template collections in COLLECTION_STATE 0, adding each
   * template's ID and description.
   */
  public SelectQuery getAssociatedTemplateDO(Long packageId, boolean isAdmin){
    SelectQuery query = null;
    boolean isDataSharingOn = SYMClientUtil.getTaskSharingSetting();
    try{
        Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        query = new SelectQueryImpl(Table.getTable("SWPackage"));
        query.addJoin(new Join("SWPackage", "SWPackageConfig", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SWPackageConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CollectionTemplate", "DCTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        Criteria cri = new Criteria(new Column("SWPackage","PACKAGE_ID"), packageId,QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
        if (!isAdmin && !isDataSharingOn) {
        Criteria addUserCrit = new Criteria(new Column("DCUsersCollectionMapping","DC_USER_ID"), userID, QueryConstants.EQUAL);
        cri = cri.and(addUserCrit);
        }
        query.setCriteria(cri);
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
        query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("DCTemplate", "TEMPLATE_ID"));
        query.addSelectColumn(Column.getColumn("DCTemplate", "TEMPLATE_DESC"));
    }catch(Exception ex){
        swdistributelog.log(Level.WARNING,"Caught Exception while checking whether any user defined template is associated with that package",ex);
    }
    return query;
  }

  /**
   * Query behind getAssociatedConfigurationDetails: active collections (COLLECTION_STATE 0) with
   * status, platform, creator and, left-joined, their status summary counts.
   */
  public SelectQuery getAssociatedConfigDefinedDO(Long packageId)
 {
    SelectQuery query=null;
    try 
    {
        String baseTableName = "SWPackage";
        Table baseTable = Table.getTable(baseTableName);
        query= new SelectQueryImpl(baseTable);
        query.addJoin(new Join(baseTableName,"SWPackageConfig", new String[] {"PACKAGE_ID" },new String[] { "PACKAGE_ID" },Join.INNER_JOIN));
        query.addJoin(new Join("SWPackageConfig","CfgDataToCollection", new String[] {"CONFIG_DATA_ID"},new String[] { "CONFIG_DATA_ID" },Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollectionStatus", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("CollectionStatus", "ConfigStatusDefn", new String[] {"STATUS"}, new String[] { "STATUS_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollectionStatusSummary", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN));
        query.addJoin(new Join("Collection", "OSPlatformType", new String[] {"PLATFORM_ID"}, new String[] { "OS_PLATFORM_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        Criteria cri = new Criteria(new Column("SWPackage","PACKAGE_ID"), packageId,QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
        query.setCriteria(cri);
        query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_ID"));
        query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_NAME"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
        query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("ConfigStatusDefn","STATUS_ID"));
        query.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));
        query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "TOTAL_TARGET_COUNT"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "YET_TO_APPLY_COUNT"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "SUCCESS_COUNT"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "FAILED_COUNT"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "RETRY_INPROGRESS_COUNT"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "NOT_APPLICABLE_COUNT"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "STATUS_COUNT_DESC"));
        query.addSelectColumn(Column.getColumn("OSPlatformType", "OS_PLATFORM_ID"));
        query.addSelectColumn(Column.getColumn("OSPlatformType", "OS_PLATFORM_NAME"));        
        return query;
    }
    catch (Exception ex) 
    {
      swdistributelog.log(Level.WARNING,"Caught Exception while checking whether any configuration is defined for that package",ex);
      throw ex;
    }
  }

  /**
   * Fetches active, visible collections that use the package. When isSkipCustFilter is true the
   * customer filter is skipped for the query and cleared in finally; it must not be null because
   * it is unboxed. Returns null on a data access error.
   */
  public DataObject isConfigDefinedDO(final Long packageId, final Boolean isSkipCustFilter) {
    DataObject resultDO = null;
      try{
          String baseTableName = "SWPackage";
          Table baseTable = Table.getTable(baseTableName);
          if(isSkipCustFilter){
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
          }
          SelectQuery query = new SelectQueryImpl(baseTable);
          query.addJoin(new Join(baseTableName,"SWPackageConfig", new String[] {"PACKAGE_ID" },new String[] { "PACKAGE_ID" },Join.INNER_JOIN));
          query.addJoin(new Join("SWPackageConfig","CfgDataToCollection", new String[] {"CONFIG_DATA_ID"},new String[] { "CONFIG_DATA_ID" },Join.INNER_JOIN));
          query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          Criteria cri = new Criteria(new Column("SWPackage","PACKAGE_ID"), packageId,QueryConstants.EQUAL);
          cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
          cri = cri.and(new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), true, QueryConstants.EQUAL));
          query.setCriteria(cri);
          query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_ID"));
          query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_NAME"));
          query.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
          query.addSelectColumn(Column.getColumn("Collection", "SHOW_IN_VIEW"));
          query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
          query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"));
          resultDO = SyMUtil.getPersistence().get(query);
      }catch(DataAccessException ex){
          swdistributelog.log(Level.WARNING,"Caught Exception while checking whether any configuration is defined for that package",ex);
      }finally{
          if(isSkipCustFilter){
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
          }
      }
      return resultDO;
    }

  /**
   * Builds the template-collection query with the customer filter flag set only during
   * construction; isConfigUserTemplateDefinedDO sets it again while the query runs.
   */
  public SelectQuery isConfigUserTemplateDefined(final Long packageId, final Boolean isSkipCustFilter) {
    SelectQuery query = null;
      try{
          String baseTableName = "SWPackage";
          Table baseTable = Table.getTable(baseTableName);
          if(isSkipCustFilter){
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
          }
          query = new SelectQueryImpl(baseTable);
          query.addJoin(new Join(baseTableName,"SWPackageConfig", new String[] {"PACKAGE_ID" },new String[] { "PACKAGE_ID" },Join.INNER_JOIN));
          query.addJoin(new Join("SWPackageConfig","CfgDataToCollection", new String[] {"CONFIG_DATA_ID"},new String[] { "CONFIG_DATA_ID" },Join.INNER_JOIN));
          query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          query.addJoin(new Join("Collection", "CollectionTemplate", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          // The user mapping is reached through CollectionTemplate, so only collections with a
          // template row match.
          query.addJoin(new Join("CollectionTemplate", "DCUsersCollectionMapping", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          Criteria cri = new Criteria(new Column("SWPackage","PACKAGE_ID"), packageId,QueryConstants.EQUAL);
          cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
          query.setCriteria(cri);
          query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_ID"));
          query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_NAME"));
          query.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
          query.addSelectColumn(Column.getColumn("Collection", "SHOW_IN_VIEW"));
          query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
          query.addSelectColumn(Column.getColumn("CollectionTemplate", "COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("CollectionTemplate", "TEMPLATE_ID"));
          query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"));
      }finally{
          if(isSkipCustFilter){
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
          }
      }
      return query;
  }

  /**
   * Runs isConfigUserTemplateDefined's query, skipping the customer filter while it runs when
   * asked; returns null on a data access error.
   */
  public DataObject isConfigUserTemplateDefinedDO(final Long packageId, final Boolean isSkipCustFilter) {

          SelectQuery selectQuery = this.isConfigUserTemplateDefined(packageId, isSkipCustFilter);
          DataObject resultDO = null;
      try{
          if(isSkipCustFilter){
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
          }
          resultDO = SyMUtil.getPersistence().get(selectQuery);
      }catch(DataAccessException ex){
          swdistributelog.log(Level.WARNING,"Caught Exception while checking whether any configuration is defined for that package",ex);
      }finally{
          if(isSkipCustFilter){
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
          }
      }
      return resultDO;

  }

/**
 * Fetches trashed collections (COLLECTION_STATE 3) that use the package, starting from
 * SWPackageConfig, with the same customer filter handling as isConfigDefinedDO.
 */
public DataObject isHasTrashedConfigDO(final Long packageId, final Boolean isSkipCustFilter) throws QueryConstructionException {
    DataObject resultDO = null;
    try {
      String baseTableName = "SWPackageConfig";
      Table baseTable = Table.getTable(baseTableName);
      if(isSkipCustFilter){
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
      }
      SelectQuery query = new SelectQueryImpl(baseTable);
      query.addJoin(new Join(baseTableName,"CfgDataToCollection", new String[] {"CONFIG_DATA_ID"},new String[] { "CONFIG_DATA_ID" },Join.INNER_JOIN));
      query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
      query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
      query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
      Criteria cri = new Criteria(new Column("SWPackageConfig","PACKAGE_ID"), packageId,QueryConstants.EQUAL);
      cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(3), QueryConstants.EQUAL));
      query.setCriteria(cri);
      query.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
      query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
      query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
      query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
      query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"));
      query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"));
      resultDO = SyMUtil.getPersistence().get(query);
    }
    catch(DataAccessException ex){
      swdistributelog.log(Level.WARNING,"Caught Exception while checking whether any configuration is defined for that package",ex);
    }
    finally{
      if(isSkipCustFilter){
          CustomerInfoThreadLocal.setSkipCustomerFilter("false");
      }
    }
    return resultDO;
  }

  /**
   * Turns getPackageProperty's result into ordered label-to-value pairs for display; LinkedHashMap
   * keeps the insertion order.
   */
  public LinkedHashMap getPackageInfoMap(Properties packageProps) {
    LinkedHashMap packInfoMap = new LinkedHashMap();
    try{
        packInfoMap.put(I18N.getMsg("dc.sd.addpackage.application_name"), (String)packageProps.get("PACKAGE_NAME"));
        String version = (String)packageProps.get("PACKAGE_VERSION");
        // Empty text fields show as '-'; a missing field throws on equals, and the catch returns
        // the pairs added so far.
        if(version.equals("")){
           version ="-";
        }
        packInfoMap.put(I18N.getMsg("dc.common.VERSION"), version);
        // Type 1 shows as MSI, 3, 4, 8 and 32 as Mac, Ubuntu, Debian and Red Hat, and any other
        // type as EXE, e.g. type 2.
        Integer type = (Integer)packageProps.get("PACKAGE_TYPE");
        String packValue = I18N.getMsg("dc.sd.filter.exe_only");
        if(type.intValue() == 1){
           packValue = I18N.getMsg("dc.sd.filter.msi_only");
        } else if (type == 3) {
           packValue = I18N.getMsg("dc.common.MAC");
        } else if (type == 4) {
           packValue = I18N.getMsg("dc.common.UBUNTU");
        } else if (type == 8) {
           packValue = I18N.getMsg("dc.common.DEBIAN");
        } else if (type == 32) {
           packValue = I18N.getMsg("dc.common.REDHAT");
        }

        packInfoMap.put(I18N.getMsg("desktopcentral.config.windowsInstaller.addMore.Package_Type"), packValue);

        Integer os_type = (Integer)packageProps.get("OS_PLATFORM");
        String osPlatform = I18N.getMsg("dc.common.WINDOWS");
        if(os_type.intValue() == 2){
           osPlatform = I18N.getMsg("dc.common.MAC");
        }else if(os_type.intValue() == 3){
           osPlatform = I18N.getMsg("dc.common.LINUX");
        }
        packInfoMap.put(I18N.getMsg("dc.mdm.device_mgmt.platform"), osPlatform);
        Integer lictype = (Integer)packageProps.get("PACKAGE_LICENSE_TYPE");
        String packLicValue = I18N.getMsg("dc.common.UNKNOWN");
        if(lictype.intValue() == 2){
           packLicValue = I18N.getMsg("dc.common.NON_COMMERCIAL");
        }else if (lictype.intValue() == 1){
           packLicValue = I18N.getMsg("dc.inv.sw.COMMERCIAL");
        }
        packInfoMap.put(I18N.getMsg("dc.sd.addpackage.package_lic_type"), packLicValue);
        // Path type 1 means uploaded over HTTP; any other value shows as network share.
        Integer path_type = (Integer)packageProps.get("HTTP_URL_OPTION");
        String pathTypeStr = I18N.getMsg("dc.common.NETWORK_SHARE");
        if(path_type.intValue() == 1){
            pathTypeStr = I18N.getMsg("dc.sd.addpackage.http_path_summary");
        }
        packInfoMap.put(I18N.getMsg("dc.sd.path_type"), pathTypeStr);
        Long packageCreationTime = (Long)packageProps.get("PACKAGE_CREATION_TIME");
        packInfoMap.put(I18N.getMsg("dc.common.CREATED_TIME"), Utils.getEventTime(packageCreationTime));
        Long packageModifiedTime = (Long)packageProps.get("PACKAGE_MODIFIED_TIME");
        packInfoMap.put(I18N.getMsg("dc.common.MODIFIED_TIME"), Utils.getEventTime(packageModifiedTime));
        String manufacturer = (String)packageProps.get("PACKAGE_MANUFACTURER");
        if(manufacturer.equals("")){manufacturer ="-";}
        packInfoMap.put(I18N.getMsg("dc.common.VENDOR"), manufacturer);
        String lang = (String)packageProps.get("PACKAGE_LANGUAGE");
        if(lang.equals("")){lang ="-";}
        packInfoMap.put(I18N.getMsg("dc.common.LANGUAGE"), lang);
        String desc = (String)packageProps.get("PACKAGE_DESC");
        if(desc.equals("")){desc ="-";}
        packInfoMap.put(I18N.getMsg("dc.common.DESCRIPTION"), desc);
    }catch(Exception ex){
        swdistributelog.log(Level.WARNING,"Caught Exception while getting package general Information",ex);
    }
    return packInfoMap;
  }

	/**
	 * Builds the MSI summary pairs: file name, uploaded files or root path, install and uninstall
	 * properties, an optional transforms file and the two settings flags.
	 */
	public LinkedHashMap getMSIPropertiesMap(Properties packageProps) {
		LinkedHashMap msiPropsMap = new LinkedHashMap();
		try {
			String installCmd = (String) packageProps.get("INSTALL_CMD_PARAMS");
			String uinstallCmd = (String) packageProps.get("UNINSTALL_CMD");
			String rootPath = (String) packageProps.get("ROOT_PATH");
			if (rootPath.equals("")) {
				rootPath = "-";
			}

			String uploadedFileNames = getUploadedFilesAsStr(packageProps);
			String packPath = (String) packageProps.get("PACKAGE_PATH");
			Integer path_type = (Integer) packageProps.get("HTTP_URL_OPTION");

			msiPropsMap.put(I18N.getMsg("dc.sd.addpackage.msi.http_filename", new Object[0]), packPath);
			// Uploaded packages list their uploaded file names; network share packages show the
			// root path instead.
			if (path_type.intValue() == 1) {
				msiPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.uploadedFiles", new Object[0]), uploadedFileNames);
			} else {
				msiPropsMap.put(I18N.getMsg("dc.sd.addpackage.msi.root_path", new Object[0]), rootPath);
			}
			if (installCmd.equals("")) {
				installCmd = "-";
			}
			msiPropsMap.put(I18N.getMsg("dc.sd.addpackage.msi.install_properties", new Object[0]), installCmd);
			if (uinstallCmd.equals("")) {
				uinstallCmd = "-";
			}

			msiPropsMap.put(I18N.getMsg("dc.sd.addpackage.msi.uninstall_properties", new Object[0]), uinstallCmd);
			String mstFile = (String) packageProps.get("TRANSFORMS_FILE");
			// The transforms entry appears only when a file is set.
			if (!mstFile.equals("")) {
				msiPropsMap.put(I18N.getMsg("dc.sd.addpackage.msi.mst_filename", new Object[0]), mstFile);
			}
			msiPropsMap.put("--", "--");

			// Each settings flag appears only when true, shown as 'True'; a null flag fails when
			// unboxed.
			Boolean disable_uninstall = (Boolean) packageProps.get("DISABLE_ADDREMOVE_UNINST");
			Boolean enable_log = (Boolean) packageProps.get("ENABLE_LOGGING");
			String trueStr = "True";
			if (disable_uninstall) {
				msiPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.msi.disable_uninstall", new Object[0]), trueStr);
			}
			if (enable_log) {
				msiPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.msi.enable_logging", new Object[0]), trueStr);
			}
		} catch (Exception ex) {
			swdistributelog.log(Level.WARNING, "Caught Exception while getting MSI package properties", ex);
		}
		return msiPropsMap;
	}

	/**
	 * Joins the package's source file names with ', ', cutting the root path and one following
	 * character from names that contain it.
	 */
	public String getUploadedFilesAsStr(Properties packageProps) {
		String uploadedFileNames = "";
		try {
			ArrayList uploadedFiles = (ArrayList) packageProps.get("URL");
			String rootPath = (String) packageProps.get("ROOT_PATH");
			if (rootPath.equals("")) {
				rootPath = "-";
			}

			for (int i = 0; i < uploadedFiles.size(); i++) {
				String fileName = (String) uploadedFiles.get(i);
				String replacedFiles = fileName;
				// E.g. root /r/sw5 with names /r/sw5/a.msi and b.cab gives 'a.msi, b.cab'.
				if (fileName.contains(rootPath)) {
					replacedFiles = fileName.substring(rootPath.length() + 1);
				}
				if (i == 0) {
					uploadedFileNames = replacedFiles;
				} else {
					uploadedFileNames = uploadedFileNames + ", " + replacedFiles;
				}

			}

		} catch (Exception ex) {
			swdistributelog.log(Level.WARNING, "Caught Exception while getting Uploaded files package properties", ex);
		}
		return uploadedFileNames;
	}

	/**
	 * Mac summary: uploaded files, install and uninstall commands and the comma-joined uninstall
	 * paths, each shown as '-' when empty.
	 */
	public LinkedHashMap getMACPropertiesMap(Properties packageProps) {
		LinkedHashMap macPropsMap = new LinkedHashMap();
		try {
			String installCmd = (String) packageProps.get("INSTALL_CMD_PARAMS");
			String uinstallCmd = (String) packageProps.get("UNINSTALL_CMD");
			String uploadedFileNames = getUploadedFilesAsStr(packageProps);
			macPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.uploadedFiles", new Object[0]), uploadedFileNames);
			ArrayList filePath = (ArrayList) packageProps.get("UNINSTALL_FILE_PATH");
			String filePathStr = "";
			for (int i = 0; i < filePath.size(); i++) {
				String fileName = (String) filePath.get(i);
				if (i == 0) {
					filePathStr = fileName;
				} else {
					filePathStr = filePathStr + "," + fileName;
				}
			}

			if (installCmd.equals("")) {
				installCmd = "-";
			}
			macPropsMap.put(I18N.getMsg("dc.sd.addpackage.mac_installation_command", new Object[0]), installCmd);
			if (uinstallCmd.equals("")) {
				uinstallCmd = "-";
			}
			macPropsMap.put(I18N.getMsg("dc.sd.addpackage.mac_uninstallation_command", new Object[0]), uinstallCmd);
			if (filePathStr.equals("")) {
				filePathStr = "-";
			}
			macPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.mac.path_remove", new Object[0]), filePathStr);
		} catch (Exception ex) {
			swdistributelog.log(Level.WARNING, "Caught Exception while getting Mac package properties", ex);
		}
		return macPropsMap;
	}

	/**
	 * Linux summary with the same entries as the Mac one, except that the uploaded-names text has
	 * its first seven characters removed.
	 */
	public LinkedHashMap getLinuxPropertiesMap(Properties packageProps) {
		LinkedHashMap linuxPropsMap = new LinkedHashMap();
		try {
			String installCmd = (String) packageProps.get("INSTALL_CMD_PARAMS");
			String uinstallCmd = (String) packageProps.get("UNINSTALL_CMD");
			String uploadedFileNames = getUploadedFilesAsStr(packageProps);
			uploadedFileNames = uploadedFileNames.substring(7);
			linuxPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.uploadedFiles", new Object[0]), uploadedFileNames);
			ArrayList filePath = (ArrayList) packageProps.get("UNINSTALL_FILE_PATH");
			String filePathStr = "";
			for (int i = 0; i < filePath.size(); i++) {
				String fileName = (String) filePath.get(i);
				if (i == 0) {
					filePathStr = fileName;
				} else {
					filePathStr = filePathStr + "," + fileName;
				}
			}

			if (installCmd.equals("")) {
				installCmd = "-";
			}
			linuxPropsMap.put(I18N.getMsg("dc.sd.addpackage.mac_installation_command", new Object[0]), installCmd);
			if (uinstallCmd.equals("")) {
				uinstallCmd = "-";
			}
			linuxPropsMap.put(I18N.getMsg("dc.sd.addpackage.mac_uninstallation_command", new Object[0]), uinstallCmd);
			if (filePathStr.equals("")) {
				filePathStr = "-";
			}
			linuxPropsMap.put(I18N.getMsg("dc.sd.pkgSummary.mac.path_remove", new Object[0]), filePathStr);
		} catch (Exception ex) {
			swdistributelog.log(Level.WARNING, "Caught Exception while getting Linux package properties", ex);
		}
		return linuxPropsMap;
	}

	/**
	 * EXE summary: install and uninstall commands, then uploaded files or root path depending on
	 * the path type.
	 */
	public LinkedHashMap getEXEPropertiesMap(Properties packageProps) {
		LinkedHashMap exePropsMap = new LinkedHashMap();
		try {
			String installCmd = (String) packageProps.get("INSTALL_CMD_PARAMS");
			String uninstallCmd = (String) packageProps.get("UNINSTALL_CMD");
			String rootPath = (String) packageProps.get("ROOT_PATH");

			if (rootPath.equals("")) {
				rootPath = "-";
			}

			String uploadedFileNames = getUploadedFilesAsStr(packageProps);
			Integer path_type = (Integer) packageProps.get("HTTP_URL_OPTION");
			if (installCmd.equals("")) {
				installCmd = "-";
			}
			exePropsMap.put(I18N.getMsg("dc.sd.pkgSummary.exe.install_command", new Object[0]), installCmd);

			if (uninstallCmd.equals("")) {
				uninstallCmd = "-";
			}
			exePropsMap.put(I18N.getMsg("dc.sd.pkgSummary.exe.uninstall_command", new Object[0]), uninstallCmd);

			if (path_type.intValue() == 1) {
				exePropsMap.put(I18N.getMsg("dc.sd.pkgSummary.uploadedFiles", new Object[0]), uploadedFileNames);
			} else {
				exePropsMap.put(I18N.getMsg("dc.sd.addpackage.exe.root_path", new Object[0]), rootPath);
			}

			exePropsMap.put("--", "--");
		} catch (Exception ex) {
			swdistributelog.log(Level.WARNING, "Caught Exception while getting EXe package properties", ex);
		}
		return exePropsMap;
	}

	/**
	 * Turns the package's pre/post tasks into display rows keyed 'Row_0', 'Row_1' and so on; each
	 * value is a one-element list holding the Activity, Details and Action entries.
	 */
	public LinkedHashMap getPrePostDetailsMap(Long packageID, int deployType) {
		LinkedHashMap masterMap = new LinkedHashMap();
		try {
			JSONArray array = getPrePostArray(packageID, deployType);
			for (int i = 0; i < array.length(); i++) {
				ArrayList<LinkedHashMap> childList = new ArrayList<LinkedHashMap>();
				LinkedHashMap map = new LinkedHashMap();
				JSONObject jObject = array.getJSONObject(i);
				// config_name 501 marks a condition or action filter identified by action_type;
				// other values are configuration types such as 104 for a path and 105 for an
				// environment variable.
				Integer configType = Integer.valueOf(jObject.getInt("config_name"));
				swdistributelog.log(Level.FINE, "Getting PrePost Details Map : Filter Type", configType);

				if (configType.intValue() == 501) {
					String actionType = jObject.get("action_type").toString();
					if (actionType.equals("software_filter")) {

						map.put("Activity", I18N.getMsg("dc.sd.check_software", new Object[0]));
						// E.g. sw_name Foo, comparator 22 and version 2.0 give 'Foo& (
						// Version<=2.0 ) exists', with the word parts localized.
						String criteria = jObject.get("sw_name").toString() + "& ( "
								+ I18N.getMsg("dc.common.VERSION", new Object[0])
								+ getComparatorStr(jObject.get("sw_version_comp").toString())
								+ jObject.get("sw_version").toString() + " ) "
								+ I18N.getMsg("dc.sd.pkgSummary.prepost_exists", new Object[0]);
						map.put("Details", criteria);
						getActionDetails(jObject, deployType);
					} else if (actionType.equals("registry_exits_filter")) {

						map.put("Activity", I18N.getMsg("dc.sd.check_registry_key", new Object[0]));
						String criteria = I18N.getMsg("desktopcentral.config.registry.addConfig.Header_Key",
								new Object[0]) + " : " + jObject.get("header_key").toString() + " \n "
								+ I18N.getMsg("dc.sd.sub_key", new Object[0]) + " : "
								+ jObject.get("sub_key").toString() + " \n "
								+ I18N.getMsg("dc.conf.regconf.val_name", new Object[0]) + " : "
								+ jObject.get("value_name").toString();

						map.put("Details", criteria);
						getActionDetails(jObject, deployType);
					} else if (actionType.equals("registry_check_filter")) {

						map.put("Activity", I18N.getMsg("dc.sd.check_registry_value", new Object[0]));
						String criteria = I18N.getMsg("desktopcentral.config.registry.addConfig.Header_Key",
								new Object[0]) + " : " + jObject.get("header_key").toString() + " \n "
								+ I18N.getMsg("dc.sd.sub_key", new Object[0]) + " : "
								+ jObject.get("sub_key").toString() + " \n"
								+ I18N.getMsg("dc.conf.regconf.val_name", new Object[0]) + " : "
								+ jObject.get("value_name").toString();

						criteria += " \n " + I18N.getMsg("dc.conf.regconf.data_type", new Object[0]) + " : "
								+ getRegistryDataType(jObject.getInt("data_type")) + " \n "
								+ I18N.getMsg("dc.sd.comparator", new Object[0]) + " : "
								+ getComparatorStr(jObject.get("comparator").toString()) + " \n"
								+ I18N.getMsg("dc.sd.pkgSummary.prepost_regvalue_comp", new Object[0]) + " : "
								+ jObject.get("reg_value_to_compare").toString();

						map.put("Details", criteria);
						getActionDetails(jObject, deployType);
					} else if (actionType.equals("ff_filter")) {

						map.put("Activity", I18N.getMsg("dc.sd.check_file", new Object[0]));
						String criteria = jObject.get("ff_path").toString() + " "
								+ I18N.getMsg("dc.sd.pkgSummary.prepost_exists", new Object[0]);
						map.put("Details", criteria);
						getActionDetails(jObject, deployType);
					} else if (actionType.equals("diskspace_check_filter")) {

						// Disk space checks put the drive letter in the activity and the required
						// space in MB in the details.
						String condition = I18N.getMsg("dc.sd.pkgSummary.prepost_reqmin_space",
								new Object[] { jObject.get("disk_letter").toString() });
						map.put("Activity", condition);
						String criteria = jObject.get("required_space").toString() + " MB";
						map.put("Details", criteria);
					} else if (actionType.equals("kill_process_config")) {

						String condition = I18N.getMsg("manage on-going process", new Object[0]);
						map.put("Activity", condition);
						// killprocess_action 1 shows the wait message and any other value the kill
						// message.
						Integer killProcessAction = Integer.valueOf(jObject.getInt("killprocess_action"));
						String criteria = "";
						String processName = jObject.get("process_name").toString();
						if (killProcessAction.intValue() == 1) {
							criteria = I18N.getMsg("dc.sd.addpackage.process_wait", new Object[] { processName });
						} else {
							criteria = I18N.getMsg("dc.sd.addpackage.process_kill", new Object[] { processName });
						}
						map.put("Details", criteria);
						getActionDetails(jObject, deployType);
					} else if (actionType.equals("uninstall_software_config")) {

						String condition = I18N.getMsg("dc.sd.unins_soft", new Object[0]);
						map.put("Activity", condition);
						String criteria = "";
						// The first software entry gets the uninstall label; each further one is
						// appended on a new line.
						JSONArray swJsonArray = jObject.getJSONArray("uninstalldetails");
						int arrayLength = swJsonArray.length();
						for (int j = 0; j < arrayLength; j++) {
							JSONObject swJson = swJsonArray.getJSONObject(j);
							if (j == 0) {
								criteria = I18N.getMsg("dc.sd.addpackage.uninstall", new Object[0]) + " ( "
										+ swJson.get("sw_name").toString() + ", "
										+ swJson.get("sw_version").toString() + " ) ";

							} else {
								criteria = criteria + "\n ( " + swJson.get("sw_name").toString() + ", "
										+ swJson.get("sw_version").toString() + " ) ";
							}
						}

						map.put("Details", criteria);
					} else if (actionType.equals("script_filter")) {

						String condition = jObject.get("script_name").toString();
						condition = I18N.getMsg("dc.sd.pkgSummary.prepost_run_script", new Object[] { condition });
						map.put("Activity", condition);
						String criteria = I18N.getMsg("dc.sd.pkgSummary.prepost_verifyexit_code",
								new Object[] { jObject.get("exit_code").toString() });

						map.put("Details", criteria);
					}

				} else if (configType.intValue() == 104) {
					String activity = I18N.getMsg("dc.sd.config.path", new Object[0]);
					String details = I18N.getMsg("dc.sd.addpkg.path", new Object[0]) + " : "
							+ jObject.get("PATH_VALUE").toString();
					map.put("Activity", activity);
					map.put("Details", details);
				} else if (configType.intValue() == 105) {
					String activity = I18N.getMsg("dc.sd.config.env_var", new Object[0]);
					String details = I18N.getMsg("desktopcentral.config.environmentVariable.addConfig.Variable",
							new Object[0]) + " : " + jObject.get("variable").toString() + "\n"
							+ I18N.getMsg("dc.common.VALUE", new Object[0]) + " : "
							+ jObject.get("value").toString();
					map.put("Activity", activity);
					map.put("Details", details);
				} else {
					// The remaining configuration types build their details as a list joined by
					// newlines; a type not handled below produces an empty activity and empty
					// details.
					ArrayList detailsArray = new ArrayList();
					String activity = "";
					StringBuilder details = new StringBuilder();
					if (configType.intValue() == 123) {
						String action = "";
						String startupType = "";
						activity = I18N.getMsg("dc.common.SERVICES", new Object[0]);
						pushValueIfNotNull(jObject.get("DISPLAY_NAME").toString(),
								I18N.getMsg("dc.common.DISPLAY_NAME", new Object[0]), detailsArray);
						// ACTION codes 0, 1, 3 and 4 have labels; any other leaves the text empty,
						// and pushValueIfNotNull then omits the line.
						switch (jObject.getInt("ACTION")) {
						case 0: {
							action = I18N.getMsg("dc.common.STOP", new Object[0]);
							break;
						}
						case 1: {
							action = I18N.getMsg("dc.sd.addpackage.dont_mod", new Object[0]);
							break;
						}
						case 3: {
							action = I18N.getMsg("dc.common.RESTART", new Object[0]);
							break;
						}
						case 4: {
							action = I18N.getMsg("dc.conf.legal.start", new Object[0]);
							break;
						}
						}
						pushValueIfNotNull(action, I18N.getMsg("dc.common.ACTION", new Object[0]), detailsArray);
						// SERVICE_TYPE codes 0, 2, 3 and 4 have labels; others are omitted the
						// same way.
						switch (jObject.getInt("SERVICE_TYPE")) {
						case 0: {
							startupType = I18N.getMsg("dc.sd.addpackage.dont_mod", new Object[0]);
							break;
						}
						case 2: {
							startupType = I18N.getMsg("dc.common.AUTOMATIC", new Object[0]);
							break;
						}
						case 3: {
							startupType = I18N.getMsg("dc.common.MANUAL", new Object[0]);
							break;
						}
						case 4: {
							startupType = I18N.getMsg("dc.common.DISABLED", new Object[0]);
							break;
						}
						}
						pushValueIfNotNull(startupType,
								I18N.getMsg("desktopcentral.config.service.addConfig.Service_Startup_Type",
										new Object[0]),
								detailsArray);
					} else if (configType.intValue() == 121) {

						activity = I18N.getMsg("dc.conf.conf_param.Custom_Script", new Object[0]);
						// SCRIPT_OPERATION 1 shows the repository-script label and anything else
						// the command-script label.
						int scriptOperation = jObject.getInt("SCRIPT_OPERATION");

						if (scriptOperation == 1) {
							detailsArray.add(I18N.getMsg("dc.sd.addpackage.repo_script", new Object[0]));
						} else {
							detailsArray.add(I18N.getMsg("dc.sd.addpackage.cmd_script", new Object[0]));
						}
					} else if (configType.intValue() == 114) {

						// SC_OPERATION 1 is shown as creating the shortcut and anything else as
						// deleting it; the shortcut name is the only detail.
						int shrtOperation = jObject.getInt("SC_OPERATION");

						if (shrtOperation == 1) {

							activity = I18N.getMsg("dc.conf.short_det.creat_short", new Object[0]);
						} else {
							activity = I18N.getMsg("dc.conf.short_det.del_short", new Object[0]);
						}
						detailsArray.add(jObject.get("SC_NAME"));

					} else if (configType.intValue() == 130) {
						activity = I18N.getMsg("dc.conf.conf_param.File_Folder_Operation", new Object[0]);
						// ACTION_EXTN 12 or 13 shows the destination folder, 7 or 9 the deleted
						// file and 8 the deleted folder; other values add no detail.
						int actionExtn = jObject.getInt("ACTION_EXTN");

						if (actionExtn == 13 || actionExtn == 12) {
							detailsArray.add(I18N.getMsg("dc.sd.addpackage.copy_to_folder", new Object[0]) + " : "
									+ jObject.get("DEST_FOLDER").toString());
						} else if (actionExtn == 9 || actionExtn == 7) {

							detailsArray.add(I18N.getMsg("dc.sd.addpackage.del_a_file", new Object[0]) + " : "
									+ jObject.get("SRC_FILE").toString());

						} else if (actionExtn == 8) {
							detailsArray.add(I18N.getMsg("dc.sd.addpackage.del_folder", new Object[0]) + " : "
									+ jObject.get("SRC_FOLDER").toString());
						}

					} else if (configType.intValue() == 110) {

						activity = I18N.getMsg("dc.conf.permgmt.registry", new Object[0]);
						// CUSTOM_REGISTRY_TYPE 1 describes a single key action; any other value is
						// shown as a registry import.
						int regType = jObject.getInt("CUSTOM_REGISTRY_TYPE");

						if (regType == 1) {
							String regActionString = "";
							int regAction = jObject.getInt("REG_ACTION");
							regActionString = ConfigReportUtil.getRegistryAction(regAction);
							detailsArray.add(I18N.getMsg("dc.common.ACTION", new Object[0]) + " : "
									+ I18N.getMsg(regActionString, new Object[0]));
							detailsArray.add(
									I18N.getMsg("desktopcentral.config.registry.addConfig.Header_Key", new Object[0])
											+ " : " + getHeaderKeyText(jObject.get("HEADER_KEY").toString()));
							detailsArray.add(I18N.getMsg("dc.sd.sub_key", new Object[0]) + " : "
									+ jObject.get("SUB_KEY").toString());
							// Value name and data appear only for REG_ACTION 2 or 4; DATA_TYPE 7,
							// which getRegistryDataType names REG_MULTI_SZ, reads MULTI_VALUE_DATA
							// instead of VALUE_DATA.
							if (regAction == 2 || regAction == 4) {
								pushValueIfNotNull(jObject.get("KEY_NAME").toString(),
										I18N.getMsg("dc.conf.regconf.val_name", new Object[0]), detailsArray);
								if (jObject.getInt("DATA_TYPE") != 7) {
									pushValueIfNotNull(jObject.get("VALUE_DATA").toString(),
											I18N.getMsg("dc.conf.regconf.val_data", new Object[0]), detailsArray);
								}

								else {
									pushValueIfNotNull(jObject.get("MULTI_VALUE_DATA").toString(),
											I18N.getMsg("dc.conf.regconf.val_data", new Object[0]), detailsArray);
								}
							}
						} else {

							detailsArray.add(I18N.getMsg("dc.conf.regconf.import_reg", new Object[0]));

						}
					}
					map.put("Activity", activity);
					for (Iterator iterator = detailsArray.iterator(); iterator.hasNext();) {
						if (details.length() == 0) {
							details.append(iterator.next());
						} else {
							details.append("\n").append(iterator.next());
						}
					}

					// Details is a StringBuilder in this branch but a String in the filter
					// branches, so readers of the map see either type.
					map.put("Details", details);
				}
				// The action text is computed for every row, whichever branch produced the
				// activity.
				String actionStr = getActionDetails(jObject, deployType);
				map.put("Action", actionStr);
				childList.add(map);
				masterMap.put("Row_" + i, childList);
			}
		} catch (Exception ex) {
			// An exception stops at that row; the rows built before it are still returned.
			swdistributelog.log(Level.WARNING, "Caught Exception while getting Pre Post properties", ex);
		}
		return masterMap;
	}

  /**
   * Maps an abbreviated hive to its full name; HKU is shown as HKEY_USERS\.Default and an unknown
   * value as an empty string.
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
   * Skips blank values only; a null value throws because trim is called on it.
   */
  private void pushValueIfNotNull(String value, String key, ArrayList detailsArray) {

    if (!value.trim().equals("")) {
      detailsArray.add(key + " : " + value);
    }
  }

  /**
   * Data type codes not listed give an empty string.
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

  /**
   * Picks the localized action text from config_name, processing_action and deployType; a JSON
   * error returns an empty string.
   */
  private String getActionDetails(JSONObject jobj, int deployType) {
    String actionStr = "";
    try {
      Integer configid = jobj.getInt("config_name");
      Integer processingAction = jobj.getInt("processing_action");
      // Condition filters (501 other than kill-process and uninstall-software) read as 'if
      // true/false, proceed', worded for install when deployType is 1 and for uninstall otherwise.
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
    return actionStr;

  }

  /**
   * Codes without a symbol give an empty string; a non-numeric string throws
   * NumberFormatException, which the calling method's catch absorbs.
   */
  private String getComparatorStr(String comp) {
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

  /**
   * Loads the package with createSWData and converts either its filters or, when it has no filter
   * relations, its pre/post configs to JSON; errors give an empty array.
   */
  private JSONArray getPrePostArray(Long packageID, int filterType) {
    JSONArray arrayFilters = new JSONArray();
    try {
      Column column = Column.getColumn("SWPackage", "PACKAGE_ID");
      Criteria criteria = new Criteria(column, packageID, 0);
      DataObject filterDO = createSWData(criteria);
      // The config rows are sorted again in memory by deployment order before conversion.
      filterDO.sortRows("SWPkgPrePostConfigRel", new SortColumn[]{new SortColumn(Column.getColumn("SWPkgPrePostConfigRel", "ORDER_OF_DEPLOYMENT"), true)});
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

  /**
   * True when any SWPatchPkgCreationSummary row has CREATION_STATUS 1; a failed read gives false.
   */
  public boolean isPackageInProgress() {
    DataObject statusDO = null;
    Boolean isInProgress = false;
    try {
      statusDO = getCreationStatusDO();
      if (!statusDO.isEmpty()) {
        isInProgress = true;
      }
    } catch (Exception e) {
      out.log(Level.WARNING, "Exception in getting creation status to check whether any package is in progress :: " + e);          //No I18N
    }

    return isInProgress;
  }

  /**
   * Null when the read fails; isPackageInProgress and updatePkgSummeryRow touch it inside their
   * own try blocks.
   */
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

  /**
   * Marks the first in-progress creation summary row with download and creation status 2 and the
   * remark 'Failed'; any other rows in that state are left as they are.
   */
  public void updatePkgSummeryRow() {
    DataObject creationStatusDO = getCreationStatusDO();
    Row creationStatusRow;
    try {
      if (!creationStatusDO.isEmpty()) {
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

  /**
   * Soft-deletes a package after a permission check. Returns its name on success, an empty string
   * when permission is denied, and null on most errors; DCAPIException from the path checks
   * propagates to the caller.
   */
  public String deletePackage(String packID, Long customerID, Long userID) throws Exception {
    Long packageID = null;
    String packageName = "";
    String folderPath = "";
    SWPackageUtil util = SWPackageUtil.getInstance();
    try {
      out.log(Level.INFO, "-------------------------- In Delete Package : " + packID + " -------------------------------");         //No I18N
      // A non-numeric ID throws NumberFormatException, which the general catch turns into null.
      packageID = Long.parseLong(packID.trim());
      String usrName = SYMClientUtil.getUserNameforUserID(userID);
      boolean userCanDeletePkg = true;
      // The system user skips the permission check.
      if (!usrName.equalsIgnoreCase("DC-SYSTEM-USER")) {
        userCanDeletePkg = isUserHavingPermission(userID, packageID);
      }
      if (userCanDeletePkg) {
        String fileSystemLocation = "";
        boolean isAutomated = isAutomated(packageID);
        // Template-created packages first have their download and creation status rows cleared.
        if (isAutomated) {
          deleteStatusRows(packageID);
        }
        // Read before the row changes, to choose which metadata to regenerate at the end.
        boolean isAllcustomerPkg = isPkgForAllCustomer(packageID);

        Row swPackageRow = new Row("SWPackage");                  		  //No I18N
        swPackageRow.set("PACKAGE_ID", packID);                     	//No I18N
        Column pkgIDColumn = Column.getColumn("SWPackage", "PACKAGE_ID");
        Criteria pkgIDCriteria = new Criteria(pkgIDColumn, packID, 0);
        DataObject swPackageDO = SyMUtil.getPersistence().get("SWPackage", pkgIDCriteria);    //No I18N
        // Source URL rows with their DCFiles locations; only the first location decides which
        // folder is validated and later removed.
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
        // Packages without source files skip the path checks and file deletion entirely, leaving
        // folderPath empty.
        if (swPackageURLDO != null && !swPackageURLDO.isEmpty()) {
          fileSystemLocation = (String) swPackageURLDO.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION");
          folderPath = fileSystemLocation.substring(0, fileSystemLocation.lastIndexOf(File.separator));
          String repoPath = ""; //No I18N
          String constantPath;
          // For platform 3 the path checked is the stored file itself, and the call stops when
          // FileUploadUtil rejects its name.
          if (util.getPlatformType(util.getPatchIDFromPackageID(packageID)) == 3) {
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
            // Other platforms map the stored location into the repository base and allow two
            // prefixes: <base>[/<customer>]/swuploads/sw<ID> and
            // <base>[/<customer>]/swuploads/<package name>.
            folderPath = util.getSWRepositoryBaseDir() + folderPath.replaceFirst(util.getContextPath(), "");
            constantPath = new File(util.getSWRepositoryBaseDir()).getCanonicalPath(); //No I18N
            // The customer segment is added for a customer-owned package when isMSP() is true, or
            // for a package without a patch link when it is false; e.g. base /repo, customer 3 and
            // ID 57 allow /repo/3/swuploads/sw57 and /repo/3/swuploads/<name>.
            if ((CustomerInfoUtil.getInstance().isMSP() && util.getCustomerIdOfPackage(packageID) != -1) || (!CustomerInfoUtil.getInstance().isMSP() && util.getPatchIDFromPackageID(packageID) == null)) {
              constantPath = constantPath + File.separator + customerID; //No I18N
            }
            repoPath = constantPath + File.separator + "swuploads" + File.separator + packageName; //No I18N
            constantPath = constantPath + File.separator + "swuploads" + File.separator + "sw" + packageID; //No I18N
          }
          // The folder is canonicalized and normalized so '..' segments are resolved before the
          // prefix test.
          String dcFilePath = Paths.get(new File(folderPath).getCanonicalPath()).normalize().toString();
          // A folder under neither allowed prefix stops the delete before any file or row is
          // removed.
          if (!dcFilePath.startsWith(constantPath) && (repoPath.isEmpty() || !dcFilePath.startsWith(repoPath))) {
            out.log(Level.SEVERE, "Deletion failed as {0} maybe a vulnerable path", folderPath);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
          }
          // Each source file is deleted through FileAccess by its ID, then the package's checksum
          // rows are removed.
          Iterator iter = swPackageURLDO.getRows("SWPackageSourceURL");
          while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Long fileId = (Long) row.get("FILE_ID");   //No I18N
            new FileAccess().deleteFile(fileId);
          }
          PackageUtil.deleteChecksumRow(swPackageURLDO);
        }
        // Read before the state change; only uploaded packages have their folder deleted below.
        boolean isHTTPUpload = ((Integer) swPackageDO.getFirstValue("SWPackage", "HTTP_URL_OPTION")) == 1;   //No I18N
        String xmlFilePath = (String) SyMUtil.getPersistence().get("SWPackagePath", pkgIDCriteria).getFirstValue("SWPackagePath", "PACKAGE_SOURCEFILE");     //No I18N
        out.log(Level.INFO, "\tPackage Name\t\t : {0}", packageName);      //No I18N
        out.log(Level.INFO, "\tFrom templates?\t\t : {0}", isAutomated);          //No I18N
        out.log(Level.INFO, "\tHTTP Upload?\t\t : {0}", isHTTPUpload);          //No I18N
        out.log(Level.FINE, "Package xml file path which is in DB\t:\t" + xmlFilePath);
        // Filters, pre/post configs, the patch link and the self-service summary are removed,
        // while the SWPackage row is kept in state 2 with fresh timestamps, which
        // getPackageProperty then ignores.
        deleteFilters(packageID);
        SWPrePostPackageHandler.getInstance().deleteConfigs(packageID);
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SWPackageToPatchRel", "PACKAGE_ID"), packageID, 0));
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SSPPackagewiseSummary", "PACKAGE_ID"), packageID, 0));
        Row swPackage = swPackageDO.getRow("SWPackage");
        swPackage.set("PACKAGE_STATE", 2);
        swPackage.set("PKG_STATE_MODIFIED_TIME", SyMUtil.getCurrentTimeInMillis());
        swPackage.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
        swPackageDO.updateRow(swPackage);
        SyMUtil.getPersistence().update(swPackageDO);
        //Deleting Software Package Xml File
        out.log(Level.INFO, "File deletion status :: ");                 //No I18N
        // Only HTTP-uploaded packages have a repository folder to delete; the result is logged,
        // not checked.
        if (isHTTPUpload) {
          boolean deleteStatus = ApiFactory.getFileAccessAPI().deleteDirectory(folderPath);
          out.log(Level.INFO, "\t{0}\t: {1}", new Object[]{folderPath.replace("\\", "\\\\"), deleteStatus});
        }
        // The package XML is removed from the client data parent folder using its stored relative
        // path.
        String serverXmlPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + xmlFilePath;
        boolean deleteStatus = ApiFactory.getFileAccessAPI().deleteFile(serverXmlPath);
        out.log(Level.INFO, "\t{0}\t: {1}", new Object[]{serverXmlPath.replace("\\", "\\\\"), deleteStatus});
        // Update package metadata for all customers
        if (isAllcustomerPkg) {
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
          // A customer package only needs that customer's listing and metadata rebuilt.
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
      if (ex instanceof DCAPIException) {
        throw ex;
      }
      out.log(Level.WARNING, ("Exception while deleting Package with id " + packageID + " :"), ex);
      return null;
    }
    return packageName;
  }

  /**
   * A package counts as automated when it has an SWPackageToPatchRel row, which
   * addPackageToRepository writes only for template packages; errors give false.
   */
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
   * Clears the package's patch download status rows by location and its creation summary rows; -1
   * is used as the patch ID when no link exists, and errors are only logged.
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
      // appLocationList holds every PMLOCATIONID of the patch's locations returned by
      // getAppLocationDO.
      Criteria pkgAppCrit = new Criteria(Column.getColumn("PkgAppDownloadStatus", "APP_LOCATION_ID"), appLocationList.toArray(), 8);
      DataAccess.delete(pkgAppCrit);

      Criteria pkgSummaryCrit = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "PATCHID"), preDefPkgID , 0);
      DataAccess.delete(pkgSummaryCrit);

    } catch (Exception e) {
      out.log(Level.WARNING, "Exception while deleting status rows :: ", e);
    }
  }

  /**
   * True when the package's patch ID appears in the comma-separated RunAs_Required_Patch crawler
   * parameter; a missing parameter gives false.
   */
  public boolean checkPkgRequiresRunAs(Long packageId) {
    boolean isRunAsRequired = false;
    try {
      PatchUtil.getInstance();
      String crawlerStat = PatchUtil.getPatchCrawlerParameter("RunAs_Required_Patch");
      if (crawlerStat != null) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
        Join packagerelJoin = new Join("SWPackage", "SWPackageToPatchRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2);
        selectQuery.addJoin(packagerelJoin);
        Criteria criteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageId, 0);
        // E.g. a parameter '11,12' matches a package linked to patch 12.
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

	public boolean checkPkgHasAppxFile(Long packageId) { //checking the source URLs & install parameters for .appx file(s) based on packageId
		boolean isHasAppx = false;
		
		try {
			DataObject dataObject = SyMUtil.getPersistence().get("SWPackageSourceURL", new Criteria(Column.getColumn("SWPackageSourceURL","PACKAGE_ID"),packageId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("SWPackageSourceURL");
				while (itr.hasNext()) {
					Row urlRow = (Row) itr.next();
					String fileName = "";
					if (urlRow.get("FILE_ID") != null){//if file-id is present, file-name comes from the stored file details
						Long fileId = (Long) urlRow.get("FILE_ID");
						DataObject dObj = fileAccess.getFileDetailsDOWithoutCustomerID(fileId, "SWDeploy");
						fileName = (String) dObj.getFirstValue("DCFiles", "FILE_NAME");
					}
					// A URL, when present, replaces the stored file name as the name checked.
					if (urlRow.get("URL") != null){//if URL installer, file-name will be in URL
						fileName = FilenameUtils.getName(urlRow.get("URL").toString());
					}
					// Matching is a case-insensitive substring test, so a.APPX and a.appx.zip both
					// count.
					fileName = fileName.toLowerCase();
					if (fileName.indexOf(".appx") != -1 || fileName.indexOf(".appxbundle") != -1) {
						isHasAppx = true;
					}
				}
			}
			// Install parameters are also checked, using the text after their last slash or
			// backslash as FilenameUtils.getName returns it; a null parameter string throws into
			// the catch, which keeps what was found so far.
			DataObject dObj = SyMUtil.getPersistence().get("SWPackageInstall", new Criteria(Column.getColumn("SWPackageInstall","PACKAGE_ID"),packageId, QueryConstants.EQUAL));
			if (!dObj.isEmpty()) {
				Iterator itr = dObj.getRows("SWPackageInstall");
				while (itr.hasNext()) {
					Row urlRow = (Row) itr.next();
					String cmdParam = FilenameUtils.getName(urlRow.get("INSTALL_CMD_PARAMS").toString());
					cmdParam = cmdParam.toLowerCase();
					if (cmdParam.indexOf(".appx") != -1 || cmdParam.indexOf(".appxbundle") != -1) {//also look for .appx files named in the Command Parameters
						isHasAppx = true;
					}
				}
			}
		} catch(Exception e) {
			out.log(Level.WARNING, "Exception in checkPkgHasAppxFile....",e);
		}
		return isHasAppx;
	}

	/**
	 * Method to get the related ID of a package or patch from the SWPackageToPatchRel table
	 * @param packageID : ID to look up
	 * @param columnToCompare : Column name of the Criteria(PACKAGE_ID or PATCHID)
	 * @role Based on the columnToCompare variable , the field to return will be deduced.
	 * 			Like : If columnToCompare = "PACKAGE_ID"
	 * 						Then "PATCHID" will be returned.
	 * 				 : Otherwise
	 * 						"PACKAGE_ID" will be returned.
	 * 			ExpectedResults : Long (corresponding patch/package Id if available)
	 * 			If no entry is found : Will return -1
	 * 
	 *  */
	public long getPackageIDFromRelationTable(long packageID , String columnToCompare ){
		long returnID = -1;
		
		try{
			String returnColumnName = columnToCompare.equalsIgnoreCase("PACKAGE_ID") ? "PATCHID" : "PACKAGE_ID";
			
			Criteria c = new Criteria(Column.getColumn("SWPackageToPatchRel",columnToCompare), packageID, QueryConstants.EQUAL);
			DataObject preDefinedDO = SyMUtil.getPersistence().get("SWPackageToPatchRel",c);
			if(!preDefinedDO.isEmpty()){
				// When several link rows exist, the first one read is used.
				returnID = (Long)preDefinedDO.getFirstRow("SWPackageToPatchRel").get(returnColumnName);
			}
		}catch(Exception e){
			out.log(Level.WARNING,"Exception in getting ID from SWPackageToPatchRel table..",e);
		}
		
		return returnID;
	}

	/** 
	 * Method to get the AppLocation DO from PMPatchLocation joined with Table PackageExtn
	 * @param packageID - A String holding the comma separated patch IDs
	 * @return appLocationDO - DataObject holding the retrieved Rows
	 */
	public DataObject getAppLocationDO(String packageID){
		DataObject appLocationDO = null;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageExtn"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Join locationJoin= new Join("PackageExtn", "PMPatchLocation",new String[] {"PATCHID"},new String[] { "PATCHID"}, Join.INNER_JOIN);
			selectQuery.addJoin(locationJoin);
			Column packageIDColumn = Column.getColumn("PackageExtn", "PATCHID");
			Criteria criteria = new Criteria(packageIDColumn, packageID.split(","),QueryConstants.IN);
			// Only LANGUAGEID 0 and 1 locations are included; the result is null when the query
			// fails.
			Criteria langIdCriteria = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), new Integer[] { new Integer(0) , new Integer(1)},QueryConstants.IN);
			criteria = criteria.and(langIdCriteria);
			selectQuery.setCriteria(criteria);
			appLocationDO = SyMUtil.getPersistence().get(selectQuery);
		}catch(Exception e){
			out.log(Level.WARNING,"Exception in getting AppLocation rows for package-id :: "+packageID);
		}
		return appLocationDO;
	}

	/**
	 * When checkSSPisUsed is true, deletes the configuration of every SWPackageCollection row as
	 * the current login; a failure stops the loop and is only logged.
	 */
	public void checkProfEditionAndDelPublishPkg() {
		try {
			Boolean isSSPUsed = SWPackageUtil.getInstance().checkSSPisUsed();
			if(isSSPUsed) {
				swdistributelog.log(Level.INFO,"Packages are published. Need to clear the published packages!!");
				DataObject dobj = (DataObject) SyMUtil.getPersistence().get("SWPackageCollection", (Criteria) null);
				Iterator itr = dobj.getRows("SWPackageCollection");
				while(itr.hasNext()) {
					final Row row = (Row) itr.next();
					final Long collectionId = (Long)row.get("COLLECTION_ID");
					final String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
					swdistributelog.log(Level.INFO, "Clearing the Collection Id : " + collectionId);
					ConfigurationUtil cfgUtil = ConfigurationUtil.getInstance();
					cfgUtil.deleteConfiguration(collectionId, loginName);
				}
				swdistributelog.log(Level.INFO,"Published packages in prof edition has been removed!!!");
			} else {
				swdistributelog.log(Level.INFO,"No Packages has been published. So return!");
			}
			
		} catch(Exception ex) {
			swdistributelog.log(Level.WARNING,"Exception got while Clearing in publish package in prof edition ",ex);
		}

	}

	/**
	 * Returns the package's how-to URL, or an empty string when none exists or the ID is not a
	 * number.
	 */
	public String getHowToUrlforPkgId(String pkgId){
		String urlLink = "";
		try{
			Long package_id = Long.valueOf(pkgId);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageExtn"));
			
			Join pkghowtolink= new Join("PackageExtn", "PatchHowToLink",
					new String[] {"PATCHID"},new String[] { "PATCHID"}, Join.INNER_JOIN);
			selectQuery.addJoin(pkghowtolink);
			Column packageIDColumn = Column.getColumn("PackageExtn", "PATCHID");
			Criteria criteria = new Criteria(packageIDColumn, package_id,QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(new Column("PatchHowToLink","PATCHID"));
			selectQuery.addSelectColumn(new Column("PatchHowToLink", "HOWTO_URL"));
			DataObject appLocationDO = SyMUtil.getPersistence().get(selectQuery);
			if (!appLocationDO.isEmpty()) {
				Row r = appLocationDO.getRow("PatchHowToLink");
				urlLink = (String)r.get("HOWTO_URL");
			}
		}catch(Exception ex){
			swdistributelog.log(Level.WARNING,"Exception got while getting HowToUrl for PkgId ",ex);
		}
		return urlLink;
	}

	/**
	 * Source URL rows with their checksum links and values; null on failure.
	 */
	public DataObject getSWPackageResourceURL(long packageId) {
		DataObject pkgResourceDO = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackageSourceURL"));
			Join pkgToCsRel = new Join("SWPackageSourceURL", "CSToSWPackageSourceURL", new String[] { "SWPACKAGE_SOURCE_ID" }, new String[] { "SWPACKAGE_SOURCE_ID" }, 1);
			Join csToCheckSumRel = new Join("CSToSWPackageSourceURL", "ChecksumValues", new String[] { "CHECKSUM_ID" }, new String[] { "CHECKSUM_ID" }, 1);
			selectQuery.addJoin(pkgToCsRel);
			selectQuery.addJoin(csToCheckSumRel);
			Criteria criteria = new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_ID"), Long.valueOf(packageId), QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			pkgResourceDO = SyMUtil.getPersistence().get(selectQuery);
		} catch(Exception ex) {
			swdistributelog.log(Level.WARNING,"Exception got while getSWPackageResourceURL PkgId ",ex);
		}
		return pkgResourceDO;
	}

	/**
	 * Concatenates the repository base, a separator and the relative upload directory for the
	 * customer and package name.
	 */
	public String getDownloadDestination(long customerID, String packageName) {
		SWPackageUtil util = SWPackageUtil.getInstance();
		String baseDir = util.getSWRepositoryBaseDir();
		String swUploadDir = util.getSWUploadDirRelative(customerID, packageName);
		String downloadLocation = baseDir + File.separator + swUploadDir;
		return downloadLocation;
	}

	/**
	 * To add the count of cloned package
	 */
	public void addClonePackageCount(long packageId) throws DataAccessException {
		
		// Increments CLONE_COUNT, e.g. 4 becomes 5, or creates the row with 1 when the package has
		// none; failures are logged and not thrown despite the declared exception.
		DataObject clonePkgCount = null;
		
		try {
			clonePkgCount = SyMUtil.getPersistence().get("PackageCloneCount", new Criteria(Column.getColumn("PackageCloneCount", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
			if(!clonePkgCount.isEmpty()) {
				Row countRow =  clonePkgCount.getRow("PackageCloneCount");
				long cloneCount = ((Long)countRow.get("CLONE_COUNT")).longValue();
				cloneCount = cloneCount + 1;
				countRow.set("CLONE_COUNT",cloneCount);
				clonePkgCount.updateRow(countRow);
			} else {
				Row countRow = new Row("PackageCloneCount");
				countRow.set("PACKAGE_ID",packageId);
				countRow.set("CLONE_COUNT", 1);
				clonePkgCount.addRow(countRow);
			}
			SyMUtil.getPersistence().update(clonePkgCount);
			swdistributelog.log(Level.INFO,"Cloned counted for this Package "+packageId);
		} catch(Exception ex) {
			swdistributelog.log(Level.WARNING,"Exception while add count for Cloning Package addClonePakcageCount PkgId ",ex);
		}
	}

	/**
	 * Returns the flag as the text 'true' or 'false'; a missing package or a null flag gives
	 * 'false'.
	 */
	public String checkIsAllCustPkg( Long packageId) { //checking is available for all customers or other customer
		String isAllCustPkg = "false";
		Row pkgRow;
		try {
			Criteria pkgIdCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get("SWPackage", pkgIdCri);
			if (!dataObject.isEmpty()) {
				pkgRow = dataObject.getRow("SWPackage");
				if(Boolean.parseBoolean(pkgRow.get("IS_FOR_ALL_CUSTOMERS").toString()) == true ) {
					isAllCustPkg = "true";
				}
			}
		} catch(Exception e) {
			out.log(Level.WARNING, "Exception in checkIsAllCustPkg....",e);
			e.printStackTrace();
		}
		return isAllCustPkg;
	}

	/**
	 * Add a new row to the ChecksumValues table in DB
	 * @param downloadURL downloadURL
	 * @param checksum_val checksum_val
	 */
	public DataObject addOrUpdateCheckSumValues(String downloadURL, String checksum_val){

		// Inserts a new ChecksumValues row whenever the checksum is not '--'; no existing row is
		// looked up. A checksum of '--' returns an empty, unsaved object.
		DataObject checksumDO = null;
		try {
			checksumDO = SyMUtil.getPersistence().constructDataObject();
			String downloadURLstr = downloadURL.replace('\\', '/');
			// The MD5 of the URL with '/' separators is stored on every row, so a URL longer than
			// 254 characters, which is not stored itself, can still be matched by its hash.
			String downloadURL_checksum = ChecksumProvider.getInstance().GetMD5hashFromString(downloadURLstr);
			if(checksum_val.equals("--")) {
				return checksumDO;
			}
			checksumDO = SyMUtil.getPersistence().constructDataObject();
			Row checksumTableRow = new Row("ChecksumValues");
			checksumTableRow.set("CHECKSUM_VAL",checksum_val);
			if (downloadURLstr.length() <= 254) {
				checksumTableRow.set("DOWNLOAD_URL", downloadURLstr);
			}
			checksumTableRow.set("DOWNLOAD_URL_CHECKSUM",downloadURL_checksum);
			checksumDO.addRow(checksumTableRow);
			checksumDO = SyMUtil.getPersistence().add(checksumDO);
			return checksumDO;
		} catch (Exception ex) {
			out.log(Level.SEVERE,"Got exception in addOrUpdateCheckSumValues() for template package creation ",ex);
		}
		return checksumDO;
	}

	//It returns URL and checksum map for all the file of given patchid
	public JSONObject getUrlAndChecksumMap(String patchId)
	{
		// Maps each download path of a patch to its checksum, from install locations first and
		// then deployment file details; a later entry for the same path replaces the earlier one.
		JSONObject swPkgSrcUrlCheckSumMap =  new JSONObject();
		out.log(Level.INFO,"Calculating checksum map for patchid {0}",new Object[]{patchId});
		try {
			Iterator iter = null;
			Row pmLocationExtnRow = null;
			// get location DO
			SWTemplateCreationUtil SWTemplateCreationUtil = new SWTemplateCreationUtil();
			// The second argument chooses which rows come back: 0 here yields PMPatchLocation rows
			// and 1 below yields DeploymentFileDetails rows.
			DataObject appLocationDO = SWTemplateCreationUtil.getAppLocationDO(new String[]{String.valueOf(patchId)},0);
			if (!appLocationDO.isEmpty())
			{
				iter = appLocationDO.getRows("PMPatchLocation");
			}
			while (iter.hasNext())
			{
				 Row locationRow = (Row) iter.next();
				 String downloadURL = locationRow.get("PATH").toString();
				 Criteria cri = new Criteria(Column.getColumn("PMPatchLocationExtn", "PMLOCATIONID"), locationRow.get("PMLOCATIONID"),QueryConstants.EQUAL);
				 Iterator locationsExtnIter = appLocationDO.getRows("PMPatchLocationExtn", cri);
				 // Each location is read with its first extension row, whose CHECKSUM becomes the
				 // map value.
				 pmLocationExtnRow = (Row)locationsExtnIter.next();
				 String checkSum = pmLocationExtnRow.get("CHECKSUM").toString();
				 swPkgSrcUrlCheckSumMap.put(downloadURL , checkSum);
			}
			
			DataObject appLocationDO1 = SWTemplateCreationUtil.getAppLocationDO(new String[]{String.valueOf(patchId)},1);
			if(!appLocationDO1.isEmpty()) {
				iter = appLocationDO1.getRows("DeploymentFileDetails");
			}
			while(iter.hasNext()) {
				Row locationRow = (Row) iter.next();
				String downloadURL = locationRow.get("DOWNLOAD_URL").toString();
				String checkSum = locationRow.get("CHECKSUM").toString();
				swPkgSrcUrlCheckSumMap.put(downloadURL, checkSum);
			}
			out.log(Level.INFO,"checksum MAP : " + swPkgSrcUrlCheckSumMap);
			}catch(Exception e){
				out.log(Level.INFO,"Exception while getting checksum for installer and dependency files : ",e);
			}
		return swPkgSrcUrlCheckSumMap;
	}

	/**
	 * Finds a template file's checksum and type from patch data. When found the map holds
	 * checkSum, checkSumType and checkSumUpdated true; otherwise it is empty, and
	 * populateSWPackageDO falls back to computing SHA-256.
	 */
	public HashMap getCheckSumValuesForTemplatePkg(Long patchID, String fileName) {
		HashMap checkSumMap = new HashMap();
		try {
			DataObject locationInstallDO = SWTemplateCreationUtil.getAppLocationDO(new String[]{String.valueOf(patchID)},0);
			boolean checkSumUpdated = false;
			if(!locationInstallDO.isEmpty()) {
				Row rowPatchName = locationInstallDO.getRow("PMPatchLocation");
				Row rowchecksum = locationInstallDO.getRow("PMPatchLocationExtn");
				String fileNameFromPatch = (String) rowPatchName.get("PATCHNAME");
				String checkSumFromPatch = (String) rowchecksum.get("CHECKSUM");
				String checkSumTypeFromPatch = (String) rowchecksum.get("CHECKSUM_TYPE");
				// Only the first location row is compared; a file matches by the patch file name
				// or '<patchID>-<name>', ignoring case, e.g. patch 77 with a.exe matches 'a.exe'
				// or '77-a.exe'.
				String linuxFileName = patchID.toString()+"-"+fileNameFromPatch;
				if(fileNameFromPatch.equalsIgnoreCase(fileName) || linuxFileName.equalsIgnoreCase(fileName)){
					checkSumUpdated = true;
					checkSumMap.put("checkSum", checkSumFromPatch);
					checkSumMap.put("checkSumType", checkSumTypeFromPatch);
					checkSumMap.put("checkSumUpdated", checkSumUpdated);
				}
			}
			DataObject locationDepFileDO = SWTemplateCreationUtil.getAppLocationDO(new String[]{String.valueOf(patchID)},1);
			if(!locationDepFileDO.isEmpty()) {
				// Dependency files drop the '<patchID>-' prefix before the lookup by FILE_NAME; a
				// match here overwrites an install match.
				if(fileName.contains(patchID+"-")) {
					fileName = fileName.replace(patchID+"-", "").trim();
				}
				Row rowPatchName = locationDepFileDO.getRow("DeploymentFileDetails",new Criteria(Column.getColumn("DeploymentFileDetails","FILE_NAME"),fileName,QueryConstants.EQUAL));
				if(rowPatchName != null) {
					String checkSumFromPatch = (String) rowPatchName.get("CHECKSUM");
					String checkSumTypeFromPatch = (String) rowPatchName.get("CHECKSUM_TYPE");
					checkSumUpdated = true;
					checkSumMap.put("checkSum", checkSumFromPatch);
					checkSumMap.put("checkSumType", checkSumTypeFromPatch);
					checkSumMap.put("checkSumUpdated", checkSumUpdated);
				}
			}
		}catch(Exception e){
			out.log(Level.INFO,"Exception while getting checksum for installer and dependency files : ",e);
		}
		return checkSumMap;
	}

	/**
	 * Like addOrUpdateCheckSumValues, but hashes the URL with MD5 or SHA-256 according to
	 * checkSumType (case-insensitive) and records that type; any other type stores '--' as the URL
	 * hash and no type.
	 */
	public DataObject addOrUpdateCheckSumValuesForSASPkg(String downloadURL, String checksum_val, String checkSumType){

		DataObject checksumDO = null;
		try {
			checksumDO = SyMUtil.getPersistence().constructDataObject();
			String downloadURLstr = downloadURL.replace('\\', '/');
			String downloadURL_checksum = "--";
			if(checkSumType.equalsIgnoreCase("MD5")) {
				downloadURL_checksum = ChecksumProvider.getInstance().GetMD5hashFromString(downloadURLstr);
			}
			if(checkSumType.equalsIgnoreCase("sha256")) {
				downloadURL_checksum = ChecksumProvider.getInstance().GetSHA256hashFromString(downloadURLstr);
			}
			if(checksum_val.equals("--")) {
				return checksumDO;
			}
			checksumDO = SyMUtil.getPersistence().constructDataObject();
			Row checksumTableRow = new Row("ChecksumValues");
			checksumTableRow.set("CHECKSUM_VAL",checksum_val);
			if (downloadURLstr.length() <= 254) {
				checksumTableRow.set("DOWNLOAD_URL", downloadURLstr);
			}
			checksumTableRow.set("DOWNLOAD_URL_CHECKSUM",downloadURL_checksum);
			if(checkSumType.equalsIgnoreCase("MD5")) {
				checksumTableRow.set("CHECKSUM_TYPE","MD5");
			}
			if(checkSumType.equalsIgnoreCase("sha256")) {
				checksumTableRow.set("CHECKSUM_TYPE","sha256");
			}
			checksumDO.addRow(checksumTableRow);
			checksumDO = SyMUtil.getPersistence().add(checksumDO);
			return checksumDO;
		} catch (Exception ex) {
			out.log(Level.SEVERE,"Got exception in addOrUpdateCheckSumValuesForSASPkg() for template package creation ",ex);
		}
		return checksumDO;
	}

public String addPackagesToArchivedState(ArrayList pkgList) throws Exception { //Archive the selected packages
		
		// Moves packages in PACKAGE_STATE 0 to 1 (archived) and returns their names joined by
		// commas, e.g. A and B give 'A,B', or an empty string when none qualify; errors are
		// rethrown.
		String pkgNames = "";
		
		try {
			SelectQuery addPkgsToArchivedQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
			
			addPkgsToArchivedQuery.addSelectColumn(new Column("SWPackage","PACKAGE_ID"));
			addPkgsToArchivedQuery.addSelectColumn(new Column("SWPackage","PACKAGE_NAME"));
			addPkgsToArchivedQuery.addSelectColumn(new Column("SWPackage","PACKAGE_STATE"));
			addPkgsToArchivedQuery.addSelectColumn(new Column("SWPackage","PKG_STATE_MODIFIED_TIME"));
			addPkgsToArchivedQuery.addSelectColumn(new Column("SWPackage","DB_UPDATED_TIME"));
			
			Criteria cri = new Criteria(Column.getColumn("SWPackage","PACKAGE_ID"),pkgList.toArray(),8);
			cri = cri.and(new Criteria(Column.getColumn("SWPackage","PACKAGE_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
			addPkgsToArchivedQuery.setCriteria(cri);	

			DataObject swArchivePkgDO = DataAccess.get(addPkgsToArchivedQuery); //Fetching the selected Packages from DB
			
			if(swArchivePkgDO!=null&&!swArchivePkgDO.isEmpty()){
				Iterator itr = swArchivePkgDO.getRows("SWPackage");
				while(itr.hasNext()){
					Row swArchivePkgRow = (Row)itr.next();
					String pkgName = (String) swArchivePkgRow.get("PACKAGE_NAME");
					swArchivePkgRow.set("PACKAGE_STATE", Integer.valueOf(1));//setting the Package State as archived
					swArchivePkgRow.set("PKG_STATE_MODIFIED_TIME",SyMUtil.getCurrentTimeInMillis());//setting the Last Modified Time of Package Variable
					swArchivePkgRow.set("DB_UPDATED_TIME",SyMUtil.getCurrentTimeInMillis());//setting the Last Modified Time of DB
					swArchivePkgDO.updateRow(swArchivePkgRow); //updating the columns of SWPackage Table
					pkgNames=pkgNames+","+pkgName;
				}
				
				DBHandlerFactoryProvider.getDBHandler().update(swArchivePkgDO); //update SWPackage Table
				// Drops the leading comma the loop adds before each name.
				pkgNames=pkgNames.substring(1);	
				
				out.log(Level.INFO, "Successfully archived the packages from Normal State {0}",new Object[]{pkgList});
			}
			return pkgNames;
		} catch (Exception e) {
			out.log(Level.WARNING,"Got exception in addPkgToArchiveState::",e);
			throw e;
		}
	}

    /**
     * Moves archived packages (state 1) back to 0, logs an event naming them and records a
     * security one-line log entry whatever the outcome.
     */
    public HashMap restorePackagesFromArchivedState(ArrayList archivePkgList, DCUser dcUser) throws DCAPIException {
        HashMap resultMap = new HashMap();
        String pkgNames = "";
        org.json.simple.JSONObject oneLineLogData = new org.json.simple.JSONObject();
        String loggerAction = "Restore_Archived_Packages";
        HashMap inputMap = new HashMap();
        inputMap.put("archivedPackageIds", archivePkgList);
        try {

            SWPackageUtil.getInstance().setSDOneLineLoggerProps(loggerAction, oneLineLogData, inputMap);
            String dcUserName = dcUser.getName();
            SelectQuery restorePkgsFromArchivedStateQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
            restorePkgsFromArchivedStateQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
            restorePkgsFromArchivedStateQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_NAME"));
            restorePkgsFromArchivedStateQuery.addSelectColumn(new Column("SWPackage", "PACKAGE_STATE"));
            restorePkgsFromArchivedStateQuery.addSelectColumn(new Column("SWPackage", "PKG_STATE_MODIFIED_TIME"));
            restorePkgsFromArchivedStateQuery.addSelectColumn(new Column("SWPackage", "DB_UPDATED_TIME"));
            Criteria cri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), archivePkgList.toArray(), QueryConstants.IN);
            cri = cri.and(new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(1), QueryConstants.EQUAL));
            restorePkgsFromArchivedStateQuery.setCriteria(cri);
            DataObject swArchivePkgDO = DataAccess.get(restorePkgsFromArchivedStateQuery);
            // IDs not in state 1 are ignored; if none qualify, the status explains that and no
            // event is written.
            if (swArchivePkgDO != null && !swArchivePkgDO.isEmpty()) {

                Iterator itr = swArchivePkgDO.getRows("SWPackage");
                while (itr.hasNext()) {
                    Row swArchivePkgRow = (Row) itr.next();
                    String pkgName = (String) swArchivePkgRow.get("PACKAGE_NAME");
                    swArchivePkgRow.set("PACKAGE_STATE", Integer.valueOf(0));
                    swArchivePkgRow.set("PKG_STATE_MODIFIED_TIME", SyMUtil.getCurrentTimeInMillis());
                    swArchivePkgRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
                    swArchivePkgDO.updateRow(swArchivePkgRow);
                    pkgNames = pkgNames + "," + pkgName;
                }
                DBHandlerFactoryProvider.getDBHandler().update(swArchivePkgDO);
                pkgNames = pkgNames.substring(1);
                out.log(Level.INFO, "Successfully Restored the packages from Archived Stage {0}", new Object[]{archivePkgList});
                resultMap.put("status", "success");
                if (!pkgNames.equalsIgnoreCase("")) {
                    String message = pkgNames;
                    DCEventLogUtil.getInstance().addEvent(602, dcUserName, null, "dc.sd.packageleanup.restored.packages", message, true);
                }

            } else {
                resultMap.put("status", "Package is not in Archive state or PackageId doesn't exist");
            }
            oneLineLogData.put("REMARKS", "Success");
        } catch (Exception e) {
            out.log(Level.WARNING, "Got exception in restorePackagesFromArchivedState::", e);
            oneLineLogData.put("REMARKS", "Failed due to : " + e.getMessage());
            resultMap.put("status", "Failed");
            // Any failure becomes a BAD_REQUEST DCAPIException after the remark is recorded.
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        } finally {
            // The one-line log is written in finally so failures are recorded too.
            SecurityOneLineLogger.log("Software_Deploy", loggerAction, oneLineLogData, Level.INFO);
        }
        return resultMap;
    }

    /**
     * Runs a caller-built association query and returns collection ID to config data ID; for kinds
     * other than SSP and TRASH it returns {isExclude: true} instead when any collection fails the
     * completion check.
     */
    public HashMap getAssociatedConfigTrashSSPUDTDetailsForPkg(SelectQuery query, String cfgUdtTrashSsp) throws Exception {

        Connection conn = null;
        DataSet ds = null;
        Boolean isExcludePkg = false;
        HashMap collCfgDataIdMap = new HashMap();
        HashMap isExcludeMap = new HashMap();
        // Collection status values that count as finished for the exclusion check.
        ArrayList<Integer> configStatusList = new ArrayList(Arrays.asList(1, 9, 4, 6, 75));
        try {

            // The query runs with the customer filter skipped so associations from every customer
            // are found.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            // Config and template kinds get apply-type and status columns for the exclusion check,
            // so the caller's query must already join Collection and CollectionStatus; a null kind
            // adds neither the columns nor the check.
            if (cfgUdtTrashSsp != null && !cfgUdtTrashSsp.equalsIgnoreCase("SSP") && !cfgUdtTrashSsp.equalsIgnoreCase("TRASH")) {
                query.addJoin(new Join("Collection", "CollectionApplyType", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn("CollectionApplyType", "COLLECTION_ID"));
                query.addSelectColumn(Column.getColumn("CollectionApplyType", "APPLY_AT_STARTUP_LOGON"));
                query.addSelectColumn(Column.getColumn("CollectionApplyType", "APPLY_AT_REFRESH"));
                query.addSelectColumn(Column.getColumn("CollectionStatus", "COLLECTION_ID"));
                query.addSelectColumn(Column.getColumn("CollectionStatus", "STATUS"));
            }
            query.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));

            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            Long collectionId;
            Long configDataId;
            while (ds.next()) {
                collectionId = (Long) ds.getValue("COLLECTION_ID");
                configDataId = (Long) ds.getValue("CONFIG_DATA_ID");
                // A collection returned on several rows keeps the last config data ID read.
                collCfgDataIdMap.put(collectionId, configDataId); //collection association details(Trash, SSP) keep information on collectionId and configDataId
                if (cfgUdtTrashSsp != null && !cfgUdtTrashSsp.equalsIgnoreCase("SSP") && !cfgUdtTrashSsp.equalsIgnoreCase("TRASH")) {
                    Integer startupOrLogOn = ((Integer) ds.getValue("APPLY_AT_STARTUP_LOGON") == null) ? 0 : (Integer) ds.getValue("APPLY_AT_STARTUP_LOGON");
                    Integer applyAtReferesh = (ds.getValue("APPLY_AT_REFRESH") == null) ? 0 : (Integer) ds.getValue("APPLY_AT_REFRESH");
                    Integer collectionStatus = (Integer) ds.getValue("STATUS");
                    Long pkgId = (Long) ds.getValue("PACKAGE_ID");
                    Long collId = (Long) ds.getValue("COLLECTION_ID");
                    // A collection applied at startup or logon, applied at refresh, or whose
                    // status is outside the list marks the package excluded; e.g. status 75 passes
                    // and status 2 excludes.
                    if (startupOrLogOn == 1 || applyAtReferesh == 1 || !configStatusList.contains(collectionStatus)) {
                        isExcludePkg = true;
                        HashMap excludeDetails = new HashMap();
                        excludeDetails.put("collectionId", collId);
                        excludeDetails.put("startupOrLogOn", startupOrLogOn);
                        excludeDetails.put("applyAtReferesh", applyAtReferesh);
                        excludeDetails.put("collectionStatus", collectionStatus);
                        excludeDetails.put("PackageId", pkgId);
                        out.log(Level.INFO, "Configuration is not yet completed So Skipped the Configuration::{0}", new Object[]{excludeDetails});
                        isExcludeMap.put("isExclude", isExcludePkg);
                    }
                }

            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Got exception in getAssociatedConfigTrashSSPUDTDetailsForPkg::", e);
            throw e;
        } finally {
            // If getting the connection or running the query failed, ds or conn is still null, so
            // each is closed only when set. Close errors are only logged here.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                out.log(Level.WARNING, "Exception while closing connection:", e);
            }
        }

        // Once any collection excludes the package, only the exclusion flag is returned, not the
        // association map.
        if (isExcludePkg) {
            return isExcludeMap;
        } else {
            return collCfgDataIdMap;  //return collection details with configDataId
        }
    }

    /**
     * Merges collection ID to config data ID pairs into a map of collection ID to lists, e.g.
     * {10=5} into {10=[3]} gives {10=[3, 5]}; the passed map is changed and returned.
     */
    public HashMap getCollectionDetailsForPkgs(HashMap<Long, Long> resultTempMap, HashMap cfgTrashSspUdtMap) throws Exception {
        try {
            for (Long collectionId : resultTempMap.keySet()) {
                Long configDataId = resultTempMap.get(collectionId);
                if (cfgTrashSspUdtMap.containsKey(collectionId)) {
                    ArrayList configDataIdList = (ArrayList) cfgTrashSspUdtMap.get(collectionId);
                    configDataIdList.add(configDataId);
                    cfgTrashSspUdtMap.put(collectionId, configDataIdList);
                } else {
                    ArrayList configDataIdList = new ArrayList();
                    configDataIdList.add(configDataId);
                    cfgTrashSspUdtMap.put(collectionId, configDataIdList);
                }
            }
            return cfgTrashSspUdtMap; //return collections details and configDataId for Trash, SSP
        } catch (Exception e) {
            out.log(Level.WARNING, "Got exception in getCollectionDetailsForPkgs::", e);
            throw e;
        }
    }

    /**
     * Writes the parameter to SdParams, inserting or updating by name, then mirrors it into the
     * cache; failures are logged only.
     */
    public void addOrUpdateSdParams(String paramName, String paramValue) {
        try {

            Criteria criteria = new Criteria(Column.getColumn("SdParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
            DataObject SDPARAMSDO = DataAccess.get("SdParams", criteria);
            Row systemParamRow = SDPARAMSDO.getRow("SdParams");
            if (systemParamRow == null) {
                systemParamRow = new Row("SdParams");
                systemParamRow.set("PARAM_NAME", paramName);
                systemParamRow.set("PARAM_VALUE", paramValue);
                SDPARAMSDO.addRow(systemParamRow);
                out.log(Level.INFO, "Parameter added in DB:- param name: {0}  param value: {1}", new Object[]{paramName, paramValue});
            } else {
                systemParamRow.set("PARAM_VALUE", paramValue);
                SDPARAMSDO.updateRow(systemParamRow);
                out.log(Level.INFO, "Parameter updated in DB:- param name: {0}  param value: {1}", new Object[]{paramName, paramValue});
            }
            SyMUtil.getPersistence().update(SDPARAMSDO);
            // The cache is updated only after the database write has succeeded.
            addOrUpdateSDParamsCache(paramName, paramValue);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Caught exception while updating Parameter: {0} in DB... {1}", new Object[]{paramName, ex});
        }
    }

    /**
     * Reads the cache first; a miss, the text 'null' or a blank value falls back to the database
     * and refreshes the cache with what it finds.
     */
    public String getFromSDParams(String paramKey) {
        String paramValue = CacheAccess.getMapImpl().OrgCache.key("SD_PARAMS_CACHE").get(paramKey);
        if (paramValue == null || paramValue.equals("null") || paramValue.trim().length() <= 0) {
            paramValue = getSdParameterFromDB(paramKey);
            addOrUpdateSDParamsCache(paramKey, paramValue);
        }
        return paramValue;
    }

    /**
     * Returns null when the name has no row or the read fails.
     */
    public String getSdParameterFromDB(String paramKey) {
        try {
            DataObject sdParamsDO = DataAccess.get("SdParams", new Criteria(Column.getColumn("SdParams", "PARAM_NAME"), paramKey, QueryConstants.EQUAL));
            Row sdParamRow = sdParamsDO.getRow("SdParams");
            if (sdParamRow == null) {
                return null;
            }
            return (String) sdParamRow.get("PARAM_VALUE");
        } catch (Exception ex) {
            out.log(Level.WARNING, "Caught exception while retrieving Parameter: {0} in DB... {1}", new Object[]{paramKey, ex});
        }
        return null;
    }

    /**
     * The cache entry is removed before the row, so a read after the delete goes to the database
     * rather than serving the old cached value.
     */
    public void deleteSdParam(String paramKey) {
        try {
            deleteSdParamFromCache(paramKey);
            Criteria criteria = new Criteria(Column.getColumn("SdParams", "PARAM_NAME"), paramKey, QueryConstants.EQUAL, false);
            com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Caught exception while deleting Parameter: {0} in DB... {1}", new Object[]{paramKey, ex});
        }
    }

    /**
     * If storing in the cache fails, the key is removed instead so a later read goes to the
     * database.
     */
    private void addOrUpdateSDParamsCache(String paramKey, String paramValue) {
        try {
            CacheAccess.getMapImpl().OrgCache.key("SD_PARAMS_CACHE").put(paramKey, paramValue);
        } catch (Exception e) {
            CacheAccess.getMapImpl().OrgCache.key("SD_PARAMS_CACHE").removeCache(paramKey);
        }
    }

    private void deleteSdParamFromCache(String paramKey) {
        CacheAccess.getMapImpl().OrgCache.key("SD_PARAMS_CACHE").removeCache(paramKey);
    }

    /**
     * Restores the archived packages held by one trashed collection, for users with the
     * SWDeploy_Write role; returns true only when the restore reports success.
     */
    public boolean restoreArchivedPackagesFromTrashCfg(Long CollnId, DCUser dcUser) throws Exception {
        ArrayList PkgIdsListFromTrash = new ArrayList();
        HashMap resultMap = new HashMap();
        boolean status = false;

        try {
            Boolean sdWriteUser = DMUserHandler.isUserInRole(dcUser.getLoginID(), "SWDeploy_Write");
            if (sdWriteUser) {
                String tableName = "Collection";
                SelectQuery query = new SelectQueryImpl(new Table(tableName));
                query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ConfigData", "SWPackageConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("SWPackageConfig", "SWPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
                // Only a collection in state 3 whose packages are in state 1 matches.
                Criteria collStateCri = new Criteria(new Column("Collection", "COLLECTION_STATE"), 3, QueryConstants.EQUAL);
                Criteria collIdCrit = new Criteria(new Column("Collection", "COLLECTION_ID"), CollnId, QueryConstants.EQUAL);
                Criteria archivedCrit = new Criteria(new Column("SWPackage", "PACKAGE_STATE"), 1, QueryConstants.EQUAL);
                collIdCrit = collIdCrit.and(collStateCri).and(archivedCrit);
                query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
                query.addSelectColumn(new Column("SWPackage", "PACKAGE_ID"));
                query.setCriteria(collIdCrit);
                DataObject pkgDoFromTrash = DataAccess.get(query);
                if (pkgDoFromTrash != null && !pkgDoFromTrash.isEmpty()) {
                    Iterator iterator = pkgDoFromTrash.getRows("SWPackage");
                    while (iterator.hasNext()) {
                        Row packageRow = (Row) iterator.next();
                        PkgIdsListFromTrash.add(packageRow.get("PACKAGE_ID"));
                    }
                }
                if (PkgIdsListFromTrash != null && !PkgIdsListFromTrash.isEmpty()) {
                    resultMap = restorePackagesFromArchivedState(PkgIdsListFromTrash, dcUser);
                }
                if (String.valueOf(resultMap.get("status")).equalsIgnoreCase("success")) {
                    out.log(Level.INFO, "Packages are restored from Trash Configuration:: CollectionId-->{0}::PackageIds-->{1}", new Object[]{CollnId, PkgIdsListFromTrash});
                    status = true;
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Caught exception in restoreArchivedPackagesFromTrashCfg");
            throw e;
        }
        return status;
    }

    /**
     * Disassociates the given archived packages from trashed configurations, skipping those the
     * user may not delete, and returns the processed names with the removal status.
     */
    public HashMap removeArchivedPackagesFromTrash(ArrayList deletePkgsList, DCUser dcUser) throws Exception {
        String pkgNames = "";
        HashMap statusMap = new HashMap();
        ArrayList retainPkgsList = new ArrayList();
        try {
            SelectQuery trashQuery = null;
            HashMap trashResultTemp;
            HashMap trashResultMap = new HashMap();
            HashMap olderPkgsMap = new HashMap();
            for (int iter = 0; iter < deletePkgsList.size(); iter++) {
                trashResultTemp = new HashMap();
                Long swPackageId = (Long) deletePkgsList.get(iter);
                // A package is kept when the user is not the system user and lacks permission; the
                // permission check still runs for the system user.
                boolean isUserCandelete = isUserHavingPermission(dcUser.getUserID(), swPackageId);
                if (!dcUser.getName().equals("DC-SYSTEM-USER") && !isUserCandelete) {
                    retainPkgsList.add(swPackageId);
                }
                else {
                    String pkgName = SWPackageUtil.getInstance().getPackageName(swPackageId);
                    pkgNames = pkgNames + "," + pkgName;
                    // isAdmin true lifts the per-user restriction so every trashed collection with
                    // the package is found, and the 'TRASH' kind skips the exclusion check.
                    trashQuery = getAssociatedTrashDO(swPackageId, true);
                    trashQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
                    trashResultTemp = getAssociatedConfigTrashSSPUDTDetailsForPkg(trashQuery, "TRASH");
                    trashResultMap = getCollectionDetailsForPkgs(trashResultTemp, trashResultMap);
                }
            }
            pkgNames = pkgNames.equals("") ? "" : pkgNames.substring(1);
            olderPkgsMap.put("TRASH", trashResultMap);
            // All collected associations are removed in a single call after the loop.
            boolean removedStatus = CollectionUtil.disassociatePackagesFromConfigUDTSSPTrash(olderPkgsMap, dcUser);
            if (removedStatus) {
                out.log(Level.INFO, "archived packages disassociated from trash:: CollectionMap-->{0}::PackageIds-->{1}", new Object[]{olderPkgsMap, deletePkgsList});
            }
            if (retainPkgsList != null && !retainPkgsList.isEmpty()) {
                out.log(Level.INFO, "Retain archived packages user who don't have permission to delete :: RetainPkgsList-->{0}::UserId-->{1}", new Object[]{retainPkgsList, dcUser.getUserID()});
            }
            statusMap.put("pkgNames", pkgNames);
            statusMap.put("status", removedStatus);

        } catch (Exception e) {
            out.log(Level.WARNING, "Caught exception in removeArchivedPackagesFromTrash:: ", e);
            throw e;
        }
        return statusMap;
    }

    /**
     * Hides everything between the server name and the last folder of a UNC path for logging:
     * \\srv\share\pkgs gives \\srv*****pkgs and \\srv gives \\srv*****.
     */
    public static String maskNetworkPathForLogs(String networkPath) {
        // One trailing backslash is dropped first, so \\srv\share\ gives \\srv*****share.
        networkPath = networkPath.endsWith("\\") ? networkPath.substring(0, (networkPath).length() - 1) : networkPath;
        // Group 2 captures the server name and group 5 the text after the last backslash; a path
        // not starting with two backslashes is returned unchanged.
        Pattern sharePathPattern = Pattern.compile("^\\\\\\\\(([^\\\\\\n]+))(([^\\n]*\\\\([^\\n]*)$)|$)");
        Matcher matcher = sharePathPattern.matcher(networkPath);
        if (matcher.find()) {
            String serverName = matcher.group(2);
            String lastDir = (matcher.group(5) == null) ? "" : matcher.group(5); //No i18n
            return "\\\\" + serverName + "*****" + lastDir; //No i18n
        }
        return networkPath;
    }

    /**
     * Checks that the customGroupId request parameter names a custom group inside the logged-in
     * user's scope for the current customer.
     */
    public static boolean checkPackageScope(HttpServletRequest request) {
        // Parsed outside the try, so a missing or non-numeric parameter throws to the caller
        // instead of returning false.
        Long cgId = Long.parseLong(request.getParameter("customGroupId"));

        try {
            DerivedTable table = SWPublishTRAction.scopedCG(SYMClientUtil.getLoginId(request), CustomerInfoUtil.getInstance().getCustomerId());
            SelectQuery query = (SelectQuery) table.getSubQuery();
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgId, QueryConstants.EQUAL)));
            query.addSortColumn(new SortColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"), true));
            // One row is enough to decide, so the range stops at the first match.
            query.setRange(new Range(0, 1));
            DataObject resultDO = DataAccess.get(query);
            if (resultDO.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Caught exception in checking scope for published packages:: ", e);
            return false;
        }

    }
}
