package com.adventnet.sym.server.patch.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that build patch-scan XML files and keep the PatchScanData and local last-updated
 * rows in step with them.
 */
public class PMServiceHandlerUtil {
    private static final Logger logger = Logger.getLogger("PMServiceHandlerUtil");

    /**
     * Writes one XML file per product and service pack for the platform, then the summary file.
     * Platform 1 uses the Windows folders and any other value uses the Mac folders.
     */
    public static boolean generateAllPatchScanXML(final Integer platform) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMProductLastUpdated"));
            final Join Join1 = new Join("PMProductLastUpdated", "ProductDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, 2);
            selectQuery.addJoin(Join1);
            final Join patchAppJoin = new Join("PMProductLastUpdated", "PatchApplicableDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, 2);
            final Join patchTypeJoin = new Join("PatchApplicableDetails", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, 2);
            final Join dcSupportJoin = new Join("PMProductLastUpdated", "DCSupportedApplications", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, 2);
            selectQuery.addJoin(patchAppJoin);
            selectQuery.addJoin(patchTypeJoin);
            selectQuery.addJoin(dcSupportJoin);
            final Column productLastUpdatedCol = Column.getColumn("PMProductLastUpdated", "*");
            selectQuery.addSelectColumn(productLastUpdatedCol);
            Criteria crit = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), platform, 0);
            final Criteria prodTypeCrit = new Criteria(Column.getColumn("ProductDetails", "TYPE"), new int[] { 0, 1 }, 8);
            crit = crit.and(prodTypeCrit);
            // Only platform 1 is narrowed by affected status and ProductFor. The other platform
            // keeps every product and service pack that passes the type and applicability filters.
            if (platform == 1) {
                final Criteria crt2 = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), new Integer(1), 0);
                final Criteria crt3 = new Criteria(Column.getColumn("DCSupportedApplications", "ProductFor"), new Long[] { new Long(1L), new Long(3L) }, 8);
                crit = crit.and(crt2).and(crt3);
            }
            final Criteria productApplicabilityCrit = new Criteria(Column.getColumn("DCSupportedApplications", "PRODUCTAPPLICABILITY"), new int[] { 1, 2 }, 8);
            crit = crit.and(productApplicabilityCrit);
            selectQuery.setCriteria(crit);
            // One product and service pack joins to many patch rows. Distinct keeps one row per
            // selected PMProductLastUpdated record, so each file is generated once.
            selectQuery.setDistinct(true);
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            String scandataFolder = null;
            String metakey = null;
            if (platform == 1) {
                metakey = "patchdetails";
                scandataFolder = "windows" + File.separator + "scan" + File.separator + "win-os" + File.separator + "patch-scan-data";
            }
            else {
                metakey = "macpatchdetails";
                scandataFolder = "mac" + File.separator + "scan" + File.separator + "patch-scan-data";
            }
            if (!dataObject.isEmpty()) {
                final Iterator rows = dataObject.getRows("PMProductLastUpdated");
                int count = 0;
                while (rows.hasNext()) {
                    ++count;
                    final Row row = (Row)rows.next();
                    final Integer proId = (Integer)row.get("PRODUCTID");
                    final Integer spId = (Integer)row.get("SERVICEPACKID");
                    final Integer version = (Integer)row.get("VERSION");
                    // The name is built from the two ids. For example, product 12 and service pack
                    // 3 give "pr12-sp3.xml", which matches the key "pr12-sp3" stored by
                    // addOrUpdatePatchScanData.
                    final String productfilename = "pr" + proId.toString() + "-sp" + spId.toString() + ".xml";
                    PMServiceHandlerUtil.logger.log(Level.INFO, "Generating file ::" + productfilename + " and file count is ::" + count);
                    // The rows iterator was taken from the first query result, so reusing this
                    // variable for the per-product data does not change which rows the loop
                    // visits.
                    dataObject = getProductSPDO(proId, spId);
                    final String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
                    final String metaDataXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + scandataFolder + File.separator + productfilename;
                    DCMetaDataUtil.getInstance().generateXML(dataObject, metaDataXMLFile);
                    DCMetaDataUtil.getInstance().generateCompressedFile(metaDataXMLFile, true);
                    // The scan-data row is refreshed before the local last-updated row. If
                    // generating either file throws, the catch below ends the whole run and
                    // neither row is touched for that product.
                    addOrUpdatePatchScanData(proId, spId);
                    addOrUpdateLocalProductLastUpdated(proId, spId, version);
                    // Stop generating once a database update has started
                    final String dbupdate_inprogress = DBCrawlerSyncUtil.getStaticCrawlerParam("dbupdate_inprogress");
                    // The check runs after each file is finished and recorded, so a stop never
                    // leaves a half-written product file. Returning false also skips the summary
                    // file at line 89, which is written only after every product and service pack
                    // has gone through.
                    if (dbupdate_inprogress == null || !dbupdate_inprogress.equalsIgnoreCase("true")) {
                        continue;
                    }
                    return false;
                }
                // Type 11 makes generatePatchScanDataXML compress the summary as well as write it.
                generatePatchScanDataXML(platform, 11);
                return true;
            }
            // An empty result returns true without rewriting the summary file.
            return true;
        }
        catch (Exception ee) {
            ee.printStackTrace();
            return true;
        }
    }

    /**
     * Writes the summary patch-scan-data.xml for a platform from PatchScanData rows. Any exception
     * is printed and the method returns normally, possibly without writing a file.
     */
    public static void generatePatchScanDataXML(final Integer platform, final int generationType) {
        DataObject patchScanDO = null;
        try {
            DataObject patchScanDataTableDO = null;
            DataObject hardwareDetailsDO = null;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchScanData"));
            final Join Join1 = new Join("PatchScanData", "ProductDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, 2);
            selectQuery.addJoin(Join1);
            final Join patchAppJoin = new Join("PatchScanData", "PatchApplicableDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, 2);
            final Join patchTypeJoin = new Join("PatchApplicableDetails", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, 2);
            selectQuery.addJoin(patchAppJoin);
            selectQuery.addJoin(patchTypeJoin);
            final Column col = Column.getColumn("PatchScanData", "*");
            selectQuery.addSelectColumn(col);
            Criteria crit = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), platform, 0);
            // Only rows with source id 1 go into the summary, matching the rows that
            // addOrUpdatePatchScanData creates.
            final Criteria crt2 = new Criteria(Column.getColumn("PatchScanData", "SOURCE_FILE_ID"), new Integer(1), 0);
            final Criteria crt3 = new Criteria(Column.getColumn("ProductDetails", "TYPE"), new int[] { 0, 1 }, 8);
            crit = crit.and(crt2).and(crt3);
            patchScanDataTableDO = DCMetaDataUtil.getInstance().createOrUpdatePatchScanDataTable();
            hardwareDetailsDO = DCMetaDataUtil.getInstance().getHardwarePatchDo();
            selectQuery.setCriteria(crit);
            selectQuery.setDistinct(true);
            patchScanDO = ApiFactory.getEPMPersistence().get(selectQuery);
            final String clientdatadir = DCMetaDataUtil.getInstance().getClientDataDir();
            String metaDataXMLFile = null;
            if (platform == 1) {
                metaDataXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "windows" + File.separator + "scan" + File.separator + "win-os" + File.separator + "patch-scan-data.xml";
                // These extra objects are appended only on the Windows path. The scan-data table
                // is appended even when it is empty, but hardware details are appended only when
                // they have rows.
                if (patchScanDataTableDO != null) {
                    patchScanDO.append(patchScanDataTableDO);
                }
                if (hardwareDetailsDO != null && !hardwareDetailsDO.isEmpty()) {
                    patchScanDO.append(hardwareDetailsDO);
                }
            }
            else {
                metaDataXMLFile = clientdatadir + File.separator + "patch-resources" + File.separator + "mac" + File.separator + "scan" + File.separator + "patch-scan-data.xml";
            }
            DCMetaDataUtil.getInstance().generateXML(patchScanDO, metaDataXMLFile);
            // Other generation types write only the plain XML.
            if (generationType == 11) {
                DCMetaDataUtil.getInstance().generateCompressedFile(metaDataXMLFile, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts or updates the local version for one product and service-pack pair. Failures are
     * printed and not passed on, despite the throws clause.
     */
    public static void addOrUpdateLocalProductLastUpdated(final Integer productId, final Integer servicePackId, final Integer version) throws Exception {
        DataObject localProductLastUpdatedDO = null;
        try {
            DataObject localProductLastUpdatedDO2 = null;
            Criteria crit = new Criteria(Column.getColumn("LocalPMProductLastUpdated", "PRODUCTID"), productId, 0);
            final Criteria crit2 = new Criteria(Column.getColumn("LocalPMProductLastUpdated", "SERVICEPACKID"), servicePackId, 0);
            crit = crit.and(crit2);
            localProductLastUpdatedDO2 = ApiFactory.getEPMPersistence().get("LocalPMProductLastUpdated", crit);
            if (localProductLastUpdatedDO2.isEmpty()) {
                localProductLastUpdatedDO = new WritableDataObject();
                final Row localRow = new Row("LocalPMProductLastUpdated");
                localRow.set("PRODUCTID", productId);
                localRow.set("SERVICEPACKID", servicePackId);
                localRow.set("VERSION", version);
                localProductLastUpdatedDO.addRow(localRow);
                ApiFactory.getEPMPersistence().add(localProductLastUpdatedDO);
            }
            else {
                final Row localRow = localProductLastUpdatedDO2.getRow("LocalPMProductLastUpdated");
                localRow.set("VERSION", version);
                localProductLastUpdatedDO2.updateRow(localRow);
                ApiFactory.getEPMPersistence().update(localProductLastUpdatedDO2);
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Inserts or refreshes the PatchScanData row for one product and service pack. Errors are
     * printed and not thrown.
     */
    public static void addOrUpdatePatchScanData(final Integer productId, final Integer servicePackId) throws Exception {
        DataObject patchScanDO = null;
        try {
            final int sourceFileId = 1;
            // The stored file name adds ".xml.gz" to the same key, for example "pr12-sp3.xml.gz",
            // so it has to stay in step with the name built in generateAllPatchScanXML.
            final String fileName = "pr" + productId.toString() + "-sp" + servicePackId.toString() + ".xml.gz";
            final String key = "pr" + productId.toString() + "-sp" + servicePackId.toString();
            Criteria crit = new Criteria(Column.getColumn("PatchScanData", "PRODUCTID"), productId, 0);
            final Criteria crit2 = new Criteria(Column.getColumn("PatchScanData", "SERVICEPACKID"), servicePackId, 0);
            // Existing rows are matched with source ids 1, 2 or 3, but new rows are always created
            // with 1. An existing row with 2 or 3 gets a new version but keeps its id, so the
            // summary query at line 115 still leaves it out.
            final Criteria crit3 = new Criteria(Column.getColumn("PatchScanData", "SOURCE_FILE_ID"), new Integer[] { Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3) }, 8);
            crit = crit.and(crit2).and(crit3);
            patchScanDO = ApiFactory.getEPMPersistence().get("PatchScanData", crit);
            if (patchScanDO.isEmpty()) {
                patchScanDO = new WritableDataObject();
                final Row scanDataRow = new Row("PatchScanData");
                scanDataRow.set("PRODUCTID", productId);
                scanDataRow.set("SERVICEPACKID", servicePackId);
                scanDataRow.set("PATCH_DATA_KEY", key);
                scanDataRow.set("PATCH_DATA_FILE_NAME", fileName);
                // This path is fixed and does not include the platform folder that the XML is
                // actually written under.
                scanDataRow.set("PATCH_DATA_FILE_PATH", "client-data/patch-resources/patch-scan-data");
                // The version is whole seconds since the epoch. For example, 12345678 ms becomes
                // 12345, so two updates within the same second store the same value.
                scanDataRow.set("PATCH_DATA_VERSION", Long.valueOf(System.currentTimeMillis() / 1000L));
                scanDataRow.set("SOURCE_FILE_ID", Integer.valueOf(sourceFileId));
                patchScanDO.addRow(scanDataRow);
                ApiFactory.getEPMPersistence().add(patchScanDO);
            }
            else {
                final Row scanDataRow = patchScanDO.getRow("PatchScanData");
                scanDataRow.set("PATCH_DATA_VERSION", Long.valueOf(System.currentTimeMillis() / 1000L));
                patchScanDO.updateRow(scanDataRow);
                ApiFactory.getEPMPersistence().update(patchScanDO);
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Returns the ids of patches for one product and service pack that are affected, not
     * superseded, and whose type status is either supported or equal to 1. The list is empty,
     * never null, when nothing matches or the query fails.
     */
    public static List getPatchesForProdAndServicePack(final Integer productId, final Integer servicePackId) {
        final List patchList = new ArrayList();
        try {
            DataObject getproductDO = null;
            final Persistence persistence = ApiFactory.getEPMPersistence();
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchApplicableDetails"));
            final Join join = new Join("PatchApplicableDetails", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, 2);
            selectQuery.addJoin(join);
            final Join join2 = new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, 2);
            selectQuery.addJoin(join2);
            final Column affectedCols = Column.getColumn("PatchApplicableDetails", "*");
            final Column patchCols = Column.getColumn("Patch", "*");
            selectQuery.addSelectColumn(affectedCols);
            selectQuery.addSelectColumn(patchCols);
            Criteria crit = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), productId, 0);
            final Criteria crit2 = new Criteria(Column.getColumn("PatchApplicableDetails", "SERVICEPACKID"), servicePackId, 0);
            final Criteria crit3 = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), 8);
            final Criteria crit4 = new Criteria(Column.getColumn("PMPatchType", "STATUS"), Integer.valueOf(1), 0);
            final Criteria crit5 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(0), 0);
            // The two status tests are combined with OR first, so that either one passes before
            // the AND with the other filters.
            final Criteria crit6 = crit3.or(crit4);
            final Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), new Integer(1), 0);
            crit = crit.and(crit2).and(crit6).and(crit5).and(affCrit);
            selectQuery.setCriteria(crit);
            selectQuery.setDistinct(Boolean.TRUE);
            getproductDO = persistence.get(selectQuery);
            if (!getproductDO.isEmpty()) {
                final Iterator rows = getproductDO.getRows("PatchApplicableDetails");
                while (rows.hasNext()) {
                    final Row row = (Row)rows.next();
                    final Long patchId = (Long)row.get("PATCHID");
                    patchList.add(patchId);
                }
            }
        }
        catch (Exception ee) {
            PMServiceHandlerUtil.logger.log(Level.WARNING, "Exception in getPatchesForProdAndServicePack : ", ee);
        }
        return patchList;
    }

    public static DataObject getMSPatchFileRegCheckDO(final List patchArrayList) throws DataAccessException {
        SelectQuery selectQuery = null;
        final String[] patchTableColumns = { "PATCHID" };
        final String[] fileChangeTableColumns = { "FILECHANGEID" };
        final String[] regChangeTableColumns = { "REGCHANGEID" };
        Column criteriaColumn = null;
        PMServiceHandlerUtil.logger.log(Level.FINE, "Select Query for file reg check query in getMSPatchInventoryCheckSQ() : ");
        selectQuery = new SelectQueryImpl(Table.getTable("MSPatch"));
        criteriaColumn = Column.getColumn("MSPatch", "PATCHID");
        final Join msPatchToMSRegChangeJoin = new Join("MSPatch", "MSPMRegChange", patchTableColumns, patchTableColumns, 1);
        final Join msPatchToMSFileChangeJoin = new Join("MSPatch", "MSPMFileChange", patchTableColumns, patchTableColumns, 1);
        final Join msPatchToMSFileChgJoin = new Join("MSPatch", "MSFileChg", patchTableColumns, patchTableColumns, 1);
        final Join msFileChgToMSFileChangeJoin = new Join("MSFileChg", "MSFileChange", fileChangeTableColumns, fileChangeTableColumns, 1);
        final Join msPatchToMSRegChgJoin = new Join("MSPatch", "MSRegChg", patchTableColumns, patchTableColumns, 1);
        final Join msRegChgToMSRegChangeJoin = new Join("MSRegChg", "MSRegChange", regChangeTableColumns, regChangeTableColumns, 1);
        final Join msPatchToPts = new Join("MSPatch", "PatchToSwitchRel", patchTableColumns, patchTableColumns, 1);
        final Join ptsToISwitch = new Join("PatchToSwitchRel", "ISwitch", new String[] { "SWITCHID" }, new String[] { "SWITCHID" }, 1);
        selectQuery.addJoin(msPatchToMSRegChgJoin);
        selectQuery.addJoin(msRegChgToMSRegChangeJoin);
        selectQuery.addJoin(msPatchToMSRegChangeJoin);
        selectQuery.addJoin(msPatchToMSFileChangeJoin);
        selectQuery.addJoin(msPatchToMSFileChgJoin);
        selectQuery.addJoin(msFileChgToMSFileChangeJoin);
        selectQuery.addJoin(msPatchToPts);
        selectQuery.addJoin(ptsToISwitch);
        final ArrayList mspatchcolumnList = new ArrayList();
        mspatchcolumnList.add(Column.getColumn("MSPatch", "PATCHID"));
        mspatchcolumnList.add(Column.getColumn("MSPatch", "SQNUMBER"));
        final Column msfilechangecolumns = Column.getColumn("MSFileChange", "*");
        final Column msregchangecolumns = Column.getColumn("MSRegChange", "*");
        final Column mspmfilechgcolumns = Column.getColumn("MSPMFileChange", "*");
        final Column mspmregchgcolumns = Column.getColumn("MSPMRegChange", "*");
        selectQuery.addSelectColumns(mspatchcolumnList);
        selectQuery.addSelectColumn(msfilechangecolumns);
        selectQuery.addSelectColumn(msregchangecolumns);
        selectQuery.addSelectColumn(mspmfilechgcolumns);
        selectQuery.addSelectColumn(mspmregchgcolumns);
        selectQuery.addSelectColumn(Column.getColumn("ISwitch", "SWITCHID"));
        selectQuery.addSelectColumn(Column.getColumn("ISwitch", "VALUE"));
        // A null or empty list adds no criteria, so every MSPatch row is loaded.
        if (patchArrayList != null && patchArrayList.size() > 0) {
            final Criteria criteria = new Criteria(criteriaColumn, patchArrayList.toArray(), 8);
            selectQuery.setCriteria(criteria);
        }
        PMServiceHandlerUtil.logger.log(Level.FINE, selectQuery.toString());
        final DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
        PMServiceHandlerUtil.logger.log(Level.FINE, "getMSPatchFileRegCheckDO, dataobject : " + dataObject);
        // Colons in switch values become semicolons, for example "a:b" becomes "a;b". The change
        // is made only in the returned DataObject, and nothing here writes it back to the
        // database.
        if (dataObject != null) {
            final Iterator iterator = dataObject.getRows("ISwitch");
            while (iterator.hasNext()) {
                final Row mspatchrow = (Row)iterator.next();
                String iswitch = (String)mspatchrow.get("VALUE");
                if (iswitch != null) {
                    iswitch = iswitch.replaceAll(":", ";");
                    mspatchrow.set("VALUE", iswitch);
                    dataObject.updateRow(mspatchrow);
                }
            }
        }
        return dataObject;
    }

}
