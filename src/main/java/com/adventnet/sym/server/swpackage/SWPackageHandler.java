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

public class SWPackageHandler implements SDConstants {

    private String className = SWPackageHandler.class.getCanonicalName();
    private static Logger out = Logger.getLogger("SWDeploymentLogger");
    private static Logger swdistributelog = Logger.getLogger("SWDistributionLogger");
    public static final int MAC = 2;
    public static final int LINUX = 3;
    public static final int MAC_PACKAGE = 3;
    public static final int UBUNTU_PACKAGE = 4;
    public static final int DEBIAN_PACKAGE = 8;
    public static final int REDHAT_PACKAGE = 32;
    FileAccess fileAccess = new FileAccess();
    private static final String SD_PARAMS_CACHE_NAME = "SD_PARAMS_CACHE";

    /**
     * Gets the properties of the given software package, or null if no matching package is found.
     */
    public Properties getPackageProperty(Long packageId) {
        Properties packProperty = null;

        try {
            // Packages whose PACKAGE_STATE is 2 are excluded, so a package in that state reads the
            // same as a missing one and this returns null.
            Criteria criteria = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), Integer.valueOf(2), QueryConstants.NOT_EQUAL));

            DataObject packageDO = createSWDataObject(criteria);
            // SWPackagePath is inner-joined in createSWDataObject, so a package with no path row
            // also gives an empty DataObject and a null result.
            if (!packageDO.isEmpty()) {
                // Properties rejects null values. A null column read after this point throws, and
                // the exception is logged below. The caller then gets this partly filled object
                // rather than null.
                packProperty = new Properties();
                Row packRow = packageDO.getRow("SWPackage");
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
                // The remaining tables are left-joined, so getRow can return null here when the
                // package has no such row. The exception that follows ends the filling in the same
                // way.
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
                int pack_install_type = 1;
                while (iterator1.hasNext()) {
                    Row sourceUrlRow = (Row) iterator1.next();
                    String sourceUrl = "";
                    // A source row holds either a URL or a FILE_ID. For a FILE_ID, the file name
                    // stored in DCFiles is listed in place of the URL.
                    if (sourceUrlRow.get("URL") != null) {
                        sourceUrl = (String) sourceUrlRow.get("URL");
                    } else {
                        Long fileId = (Long) sourceUrlRow.get("FILE_ID");
                        // The file lookup is made without a customer ID, under the "SWDeploy"
                        // module.
                        DataObject dataObject = fileAccess.getFileDetailsDOWithoutCustomerID(fileId, "SWDeploy");
                        sourceUrl = (String) dataObject.getFirstValue("DCFiles", "FILE_NAME");
                    }
                    sourceUrlList.add(sourceUrl);
                    // Each source row overwrites this value, so the last row read decides it. With
                    // no source rows it stays 1.
                    pack_install_type = (Integer) sourceUrlRow.get("PACKAGE_INSTALL_TYPE");
                }
                // The URL list keeps the order in which source rows are read. It is empty, not
                // absent, when the package has no sources.
                packProperty.put("URL", sourceUrlList);
                packProperty.put("PACKAGE_INSTALL_TYPE", pack_install_type);

                Row mstRow = packageDO.getRow("SWPackageTransforms");
                packProperty.put("TRANSFORMS_FILE", mstRow.get("TRANSFORMS_FILE"));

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
            out.log(Level.WARNING, "Exception caused getPackageProperty....", ex);
        }
        return packProperty;
    }

    /**
     * Results stay in input order, and ids with no package are skipped. A non-Long id makes the
     * cast throw. That is logged and ends the loop, and the list built so far is returned.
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
     * Only builds the query; the caller runs it. A status of 0 applies no status filter. Rows are
     * sorted by package name, ascending.
     */
    public SelectQuery getStatusDetailsForSWTarget(Long resourceID, Long collectionID, int status, String search) {
        String tableName = "CfgDataToCollection";
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "CollnToResources", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigData", "SWPackageConfig", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SWPackageConfig", "SWPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));

        // History is matched on both config data and resource. Without the resource term, every
        // other resource's history for the same config would add rows.
        Criteria tempCrt1 = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), new Column("UpdatedConfigHistory", "RESOURCE_ID"), QueryConstants.EQUAL);
        Criteria tempCrt2 = new Criteria(new Column("ConfigData", "CONFIG_DATA_ID"), new Column("UpdatedConfigHistory", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
        // A left join keeps targets that have no history yet. Their status columns come back null,
        // which the status 12 case relies on.
        query.addJoin(new Join("ConfigData", "UpdatedConfigHistory", tempCrt2.and(tempCrt1), Join.LEFT_JOIN));
        query.addJoin(new Join("UpdatedConfigHistory", "AppliedConfigHistory", new String[]{"HISTORY_ID"}, new String[]{"HISTORY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AppliedConfigHistory", "ConfigStatusDefn", new String[]{"STATUS"}, new String[]{"STATUS_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(new Column("CfgDataToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
        Criteria crit = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        if (status != 0) {
            Criteria crt = new Criteria(new Column("AppliedConfigHistory", "STATUS"), status, QueryConstants.EQUAL);
            if (status == 12) {
                // status 12 also matches targets that have no applied history yet
                crt = crt.or(new Criteria(new Column("AppliedConfigHistory", "STATUS"), null, QueryConstants.EQUAL));
            }
            crit = crit.and(crt);
        }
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
     * Fetches a package with all its detail tables in one query. Only SWPackagePath is required;
     * each other table may be absent for a package.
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

        // An inner join, so any package without a path row is left out of the result entirely.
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
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

        return dataObject;
    }

    /**
     * Synchronized so the read-then-add-or-update pair cannot interleave with another call on this
     * instance.
     */
    public synchronized DataObject addOrUpdateSWPackageVersion(final Long packageID) throws SyMException {
        DataObject resultDO = null;
        try {
            resultDO = getSWPackageVersion(packageID);
            // If the lookup throws, the catch below logs it and null is returned. Failures here
            // are never rethrown, despite the throws clause.
            if (resultDO.isEmpty()) {
                Row metaDataRow = new Row("SWPackageVersion");
                metaDataRow.set("PACKAGE_ID", packageID);
                // The version is the current time in whole seconds, cast to int. For example,
                // 1,700,000,123,456 ms gives 1,700,000,123. Two calls within the same second store
                // the same version.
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

    public synchronized void deleteSWPackageVersion(final Long packageID) throws SyMException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("SWPackageVersion", "PACKAGE_ID"), packageID, QueryConstants.EQUAL, false);
            SyMUtil.getPersistence().delete(criteria);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while add/updating repository meta data for given repository name : " + packageID, ex);
        }
    }

    /**
     * Wraps any lookup failure as SyMException 1001. An absent row gives an empty DataObject, not
     * an exception.
     */
    private DataObject getSWPackageVersion(Long packageID) throws SyMException {
        DataObject MasterMetaDataDO = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("SWPackageVersion", "PACKAGE_ID"), packageID, QueryConstants.EQUAL, false);
            MasterMetaDataDO = SyMUtil.getPersistence().get("SWPackageVersion", criteria);
            return MasterMetaDataDO;
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while retrieving master meta data for given repository name : " + packageID, ex);
            throw new SyMException(1001, ex.getMessage(), ex.fillInStackTrace());
        }
    }

    private DataObject getSWPackageToPatchRel(Long packageID) throws SyMException, DataAccessException {
        DataObject swPackagePatchRel = SyMUtil.getPersistence().constructDataObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("SWPackageToPatchRel", "PACKAGE_ID"), packageID, QueryConstants.EQUAL, false);
            swPackagePatchRel = SyMUtil.getPersistence().get("SWPackageToPatchRel", criteria);
            return swPackagePatchRel;
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while retrieving getSWPackageToPatchRel : " + packageID, ex);
            throw new SyMException(1001, ex.getMessage(), ex.fillInStackTrace());
        }
    }

    public synchronized void generateSWPackageData(Long customerID) throws SyMException {
        try {
            String clientdatadir = "";//client_data_dir
            // A customerID of -1 selects the shared client data directory. Any other value,
            // including null, goes to the per-customer overload.
            if (customerID != null && customerID == -1L) {
                clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();//client_data_dir
            } else {
                clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(customerID);//client_data_dir
            }
            // The output is the file swpackage/swpackage.xml under the chosen client data
            // directory.
            String metaDataXMLFile = clientdatadir + File.separator + "swpackage" + File.separator + "swpackage.xml";
            String baseTblName = "SWPackage";
            SelectQuery query = new SelectQueryImpl(new Table(baseTblName));
            // An inner join, so only packages that already have a SWPackageVersion row are written
            // out. addOrUpdateSWPackageVersion must run first for a package to appear.
            query.addJoin(new Join(baseTblName, "SWPackageVersion", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(baseTblName, "SWPackagePath", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("SWPackage", "*"));
            query.addSelectColumn(Column.getColumn("SWPackageVersion", "*"));
            query.addSelectColumn(Column.getColumn("SWPackagePath", "*"));
            // With a null customerID no criteria are set, so every package that has a version and
            // a path is written.
            if (customerID != null) {
                // A left join, so the -1 case can still match packages that have no customer
                // relation rows.
                query.addJoin(new Join(baseTblName, "SWPkgToCustomerRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));
                Criteria customerCriteria = null;
                // -1 selects packages flagged for all customers. Any other id selects packages
                // related to that customer only.
                if (customerID == -1L) {
                    customerCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), true, QueryConstants.EQUAL);
                } else {
                    customerCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                }
                query.setCriteria(customerCriteria);
            }
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            DCMetaDataUtil.getInstance().generateXML(resultDO, metaDataXMLFile);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Caught exception while generating master meta data for customerID : " + customerID, ex);
            // Unlike the add, update and delete methods, failures here are rethrown to the caller,
            // as code 1002.
            throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());

        }
    }

    public synchronized void generateDelPkgData(Long customerID) throws SyMException {
        try {
            String clientdatadir = "";//client_data_dir
            if (customerID != null && customerID == -1L) {
                clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();//client_data_dir
            } else {
                clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir(customerID);//client_data_dir
            }
            // Written to deleted-packages.xml, next to swpackage.xml in the same swpackage
            // directory.
            String metaDataXMLFile = clientdatadir + File.separator + "swpackage" + File.separator + "deleted-packages.xml";
            String baseTblName = "DeletedSWPkgDetails";
            SelectQuery query = new SelectQueryImpl(new Table(baseTblName));
            query.addSelectColumn(Column.getColumn(baseTblName, "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn(baseTblName, "PACKAGE_ID"));
            query.addSelectColumn(Column.getColumn(baseTblName, "PACKAGE_SOURCEFILE"));
            query.addSelectColumn(Column.getColumn(baseTblName, "DELETED_TIME"));

            Criteria customerCriteria = null;
            // customerID is compared as given. -1 matches rows stored with CUSTOMER_ID -1, not
            // rows of every customer, so this differs from generateSWPackageData.
            customerCriteria = new Criteria(Column.getColumn(baseTblName, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            query.setCriteria(customerCriteria);
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            DCMetaDataUtil.getInstance().generateXML(resultDO, metaDataXMLFile);
        } catch (Exception ex) {
            out.log(Level.WARNING, "Caught exception while generating master meta data for customerID : " + customerID, ex);
            throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
        }
    }
}
