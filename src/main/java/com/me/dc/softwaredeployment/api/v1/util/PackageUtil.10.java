package com.me.dc.softwaredeployment.api.v1.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PackageUtil {
    private static Logger logger = Logger.getLogger("SWDeploymentLogger");

    /**
     * Moves the MD5 checksums of packages whose HTTP_URL_OPTION is 1 to SHA-256 or to the patch's
     * own checksum. Writes go out in batches of ten packages. Package times are then bumped and
     * the XML is regenerated for every package touched.
     */
    public static void updateChecksumValuesForCreatedPkg() {
        DataObject checkSumDO = null;
        Boolean isCheckSumUpdated = false;
        ArrayList<Long> pkgList = new ArrayList<Long>();
        HashMap pkgMap = new HashMap<>();
        try {
            DataObject csDO = SyMUtil.getPersistence().constructDataObject();
            SWPackageUtil util = SWPackageUtil.getInstance();
            DataObject checksumDO = null, packDO = null;
            SelectQuery selectQueryPack = new SelectQueryImpl(Table.getTable("SWPackage"));
            selectQueryPack.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
            selectQueryPack.addSelectColumn(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"));
            selectQueryPack.addSelectColumn(Column.getColumn("SWPackage", "OS_PLATFORM"));

            Criteria crit = new Criteria(new Column("SWPackage", "HTTP_URL_OPTION"), 1, QueryConstants.EQUAL);
            selectQueryPack.setCriteria(crit);
            packDO = SyMUtil.getPersistence().get(selectQueryPack);
            if (!packDO.isEmpty() && packDO.size("SWPackage") > 0) {
                int pkgCountFromDB = packDO.size("SWPackage");
                logger.log(Level.INFO, "Total Created Packages Count For Updating Checksum: {0}", pkgCountFromDB);
                Iterator<Row> rowIteratorPkg = packDO.getRows("SWPackage");
                int pkgCount = 0;

                // Built once and reused for every package; only the criteria change per iteration.
                // Inner joins drop any source URL without both a DCFiles row and an MD5 checksum
                // link.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
                selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("SWPackageSourceURL", "SWPACKAGE_SOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CSToSWPackageSourceURL", "SWPACKAGE_SOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CSToSWPackageSourceURL", "CHECKSUM_ID"));
                selectQuery.addSelectColumn(Column.getColumn("DCFiles", "FILE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("DCFiles", "FILE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("DCFiles", "FILE_SYSTEM_LOCATION"));
                selectQuery.addSelectColumn(Column.getColumn("ChecksumValues", "CHECKSUM_ID"));

                Join[] joins = new Join[4];
                joins[0] = new Join("SWPackage", "SWPackageSourceURL", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN);
                joins[1] = new Join("SWPackageSourceURL", "CSToSWPackageSourceURL", new String[]{"SWPACKAGE_SOURCE_ID"}, new String[]{"SWPACKAGE_SOURCE_ID"}, Join.INNER_JOIN);
                joins[2] = new Join("SWPackageSourceURL", "DCFiles", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN);
                joins[3] = new Join("CSToSWPackageSourceURL", "ChecksumValues", new String[]{"CHECKSUM_ID"}, new String[]{"CHECKSUM_ID"}, Join.INNER_JOIN);
                for (Join join : joins) {
                    selectQuery.addJoin(join);
                }

                while (rowIteratorPkg.hasNext()) {
                    Row rowPkg = rowIteratorPkg.next();
                    Long packageId = (Long) rowPkg.get("PACKAGE_ID");
                    Boolean isTemplatePkg = (Boolean) rowPkg.get("IS_CREATED_FROM_TEMPLATE");
                    Integer platform = (Integer) rowPkg.get("OS_PLATFORM");

                    // Only MD5 rows are selected, so checksum rows of any other type are never
                    // touched here.
                    Criteria criteria = new Criteria(new Column("ChecksumValues", "CHECKSUM_TYPE"), "MD5", QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
                    selectQuery.setCriteria(criteria);
                    checksumDO = SyMUtil.getPersistence().get(selectQuery);
                    if (!checksumDO.isEmpty()) {
                        // The two iterators are walked in step, so each checksum row is paired
                        // with the DCFiles row at the same position in the result.
                        Iterator<Row> rowIteratorChecksum = checksumDO.getRows("ChecksumValues");
                        Iterator<Row> rowIteratorDcFiles = checksumDO.getRows("DCFiles");
                        ArrayList<Long> checkSumIdList = new ArrayList<>();
                        while (rowIteratorChecksum.hasNext()) {
                            Row row = rowIteratorChecksum.next();
                            Row rowDc = rowIteratorDcFiles.next();
                            Long checkSumId = (Long) row.get("CHECKSUM_ID");
                            String downloadURL = (String) rowDc.get("FILE_SYSTEM_LOCATION");
                            Long fileId = (Long) rowDc.get("FILE_ID");
                            String fileName = (String) rowDc.get("FILE_NAME");
                            String baseDir = "";
                            String contextPath = "";
                            // Platform 3 resolves files against the "storedir" parameter with
                            // context "store"; every other platform uses the repository base dir
                            // and context path.
                            if (platform == 3) {
                                baseDir = SyMUtil.getSyMParameter("storedir");
                                contextPath = "store";
                            } else {
                                baseDir = util.getSWRepositoryBaseDir();
                                contextPath = util.getContextPath();
                            }

                            String fullPath;
                            if (platform == 3) {
                                fullPath = downloadURL.replace('/', File.separatorChar);
                            } else {
                                // replaceFirst treats contextPath as a regex and runs after
                                // separators are converted. With contextPath "ctx" and downloadURL
                                // "ctx/1/a.msi" on a '/' system, fullPath is baseDir + "/1/a.msi".
                                fullPath = baseDir + (downloadURL.replace('/', File.separatorChar).replaceFirst(contextPath, ""));
                            }
                            DataObject checkSumValuesDO = SyMUtil.getPersistence().constructDataObject();
                            boolean exists = ApiFactory.getFileAccessAPI().isFileExists(fullPath);
                            // A missing file skips the update, except for SAS template packages.
                            // Its checksum id is still added to the list below either way.
                            if (exists || (CustomerInfoUtil.isSAS && isTemplatePkg)) {
                                if (CustomerInfoUtil.isSAS && isTemplatePkg) {
									Long patchID = SWPackageUtil.getInstance().getPatchIDFromPackageID(packageId);
									DataObject locationInstallDO = SWTemplateCreationUtil.getAppLocationDO(
											new String[] { String.valueOf(patchID) }, 0);
                                    boolean checkSumUpdated = false;
                                    if (!locationInstallDO.isEmpty()) {
										Row rowPatchName = locationInstallDO.getRow("PMPatchLocation");
										Row rowCheckSum = locationInstallDO.getRow("PMPatchLocationExtn");
                                        String fileNameFromPatch = (String) rowPatchName.get("PATCHNAME");
										String checkSumFromPatch = (String) rowCheckSum.get("CHECKSUM");
										String checkSumTypeFromPatch = (String) rowCheckSum.get("CHECKSUM_TYPE");
                                        String fileNameWithPatchId = patchID.toString() + "-" + fileNameFromPatch;
                                        // Matches the patch file name either bare or prefixed with
                                        // the patch id, ignoring case. For patch 123 and PATCHNAME
                                        // "a.msi", both "a.msi" and "123-a.msi" match.
                                        if (fileNameFromPatch.equalsIgnoreCase(fileName) || fileNameWithPatchId.equalsIgnoreCase(fileName)) {
                                                checkSumValuesDO = ChecksumUtil.getInstance().updateCheckSumForExistingPkgsOrScripts(checkSumId, downloadURL, checkSumFromPatch, checkSumTypeFromPatch);
                                            checkSumUpdated = true;
                                        }
                                    }
									// This lookup runs even when the first one matched. If both
									// match, this result replaces the earlier one, and only the
									// last result is merged.
									DataObject locationDepFileDO = SWTemplateCreationUtil.getAppLocationDO(
											new String[] { String.valueOf(patchID) }, 1);
                                    if (!locationDepFileDO.isEmpty()) {
										Row rowPatchName = locationDepFileDO.getRow("DeploymentFileDetails");
                                        String fileNameFromPatch = (String) rowPatchName.get("FILE_NAME");
										String checkSumFromPatch = (String) rowPatchName.get("CHECKSUM");
										String checkSumTypeFromPatch = (String) rowPatchName.get("CHECKSUM_TYPE");
                                        String fileNameWithPatchId = patchID.toString() + "-" + fileNameFromPatch;
                                        if (fileNameFromPatch.equalsIgnoreCase(fileName) || fileNameWithPatchId.equalsIgnoreCase(fileName)) {
                                                checkSumValuesDO = ChecksumUtil.getInstance().updateCheckSumForExistingPkgsOrScripts(checkSumId, downloadURL, checkSumFromPatch, checkSumTypeFromPatch);
                                            checkSumUpdated = true;
                                        }
                                    }
                                    // Neither patch lookup matched this file, so the checksum is
                                    // computed from the file itself.
                                    if (!checkSumUpdated) {
                                        String checksumValFromSha256 = ChecksumProvider.getInstance().GetSHA256HashFromFile(fullPath);
                                            checkSumValuesDO = ChecksumUtil.getInstance().updateCheckSumForExistingPkgsOrScripts(checkSumId, downloadURL, checksumValFromSha256, "sha256");
                                    }
                                } else {
                                    String checksumValFromSha256 = ChecksumProvider.getInstance().GetSHA256HashFromFile(fullPath);
                                        checkSumValuesDO = ChecksumUtil.getInstance().updateCheckSumForExistingPkgsOrScripts(checkSumId, downloadURL, checksumValFromSha256, "sha256");
                                }
                                csDO.merge(checkSumValuesDO);
                            }
                            checkSumIdList.add(checkSumId);
                        }
                        // Only packages that had MD5 rows are counted. pkgCountFromDB holds the
                        // packages not yet flushed. With 25 packages, flushes happen at 10 (15
                        // left), 10 (5 left) and 5 (0 left).
                        ++pkgCount;
                        if (pkgCount == 10 || ((pkgCountFromDB - pkgCount) == 0)) {
                            SyMUtil.getPersistence().update(csDO);
                                csDO = SyMUtil.getPersistence().constructDataObject();
                            pkgCountFromDB = pkgCountFromDB - pkgCount;
                            logger.log(Level.INFO, "Number Of SHA256Checksum Updated Packages: {0} and Number Of Remaining Packages to be Updated: {1}", new Object[]{pkgCount, pkgCountFromDB});
                            pkgCount = 0;
                        }
                        // Keeps the unflushed batch reachable from the finally block.
                        checkSumDO = csDO;
                        pkgList.add(packageId);
                        pkgMap.put(packageId, checkSumIdList);
                    }
                }
                // Reaches zero only if every selected package had MD5 rows and was flushed. If one
                // package is skipped, the last partial batch never meets the flush condition and
                // is left to the finally block.
                if (pkgCountFromDB == 0) {
                    updateExistingPkgTime(pkgList);
                    regenerateXMLForMD5ToSHA256Pkgs(pkgMap);
                    logger.log(Level.INFO, "All Packages are Updated as SHA256CHECKSUM: {0}", pkgCountFromDB);
                    isCheckSumUpdated = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating checksum values For Pkg:: ", e);
        } finally {
            try {
                // Runs after an exception or an incomplete final batch. Writes whatever is
                // pending, then bumps times and regenerates XML for all packages seen, including
                // ones already flushed.
                if (!isCheckSumUpdated && checkSumDO != null && pkgList.size() > 0 && pkgMap.size() > 0) {
                    SyMUtil.getPersistence().update(checkSumDO);
                    updateExistingPkgTime(pkgList);
                    regenerateXMLForMD5ToSHA256Pkgs(pkgMap);
                    logger.log(Level.INFO, "Finally Block-->Number Of SHA256Checksum Updated Packages: {0}", pkgList.size());
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while updating checksum values For Pkg:: ", e);
            }
        }

    }

    /**
     * Bumps the update and modified times of each listed package and its related rows, and sets
     * its version to the current epoch seconds. The database is written every ten packages and
     * after the last one.
     */
    public static void updateExistingPkgTime(ArrayList<Long> packageIdList) {
        try {
            int pkgCount = 0;
            int pkgListCount = packageIdList.size();
            logger.log(Level.INFO, "Packages Count For updating DB and Modified Time: {0}", pkgListCount);
            DataObject existingDOFinal = SyMUtil.getPersistence().constructDataObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "DB_UPDATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "MODIFIED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPkgToCustomerRel", "DB_UPDATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageToDCUserRel", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageToDCUserRel", "DB_UPDATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageVersion", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageVersion", "PACKAGE_VERSION"));
            selectQuery.addSelectColumn(Column.getColumn("SWPkgLicenseDetails", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPkgLicenseDetails", "DB_UPDATED_TIME"));

            // Left joins, so a package with no customer, user, version or license row still loads
            // and the missing row comes back null.
            Join[] joins = new Join[4];
            joins[0] = new Join("SWPackage", "SWPkgToCustomerRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
            joins[1] = new Join("SWPackage", "SWPackageToDCUserRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
            joins[2] = new Join("SWPackage", "SWPackageVersion", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
            joins[3] = new Join("SWPackage", "SWPkgLicenseDetails", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
            for (Join join : joins) {
                selectQuery.addJoin(join);
            }
            for (int iter = 0; iter < packageIdList.size(); iter++) {
                DataObject existingDO = SyMUtil.getPersistence().constructDataObject();
                Long packageId = packageIdList.get(iter);
                Criteria criteria = new Criteria(new Column("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
                selectQuery.setCriteria(criteria);
                existingDO = SyMUtil.getPersistence().get(selectQuery);
                if (!existingDO.isEmpty()) {

                    Row swpackRow = existingDO.getRow("SWPackage");
                    Row swpackCustRow = existingDO.getRow("SWPkgToCustomerRel");
                    Row swpackUserRow = existingDO.getRow("SWPackageToDCUserRel");
                    Row swpackVersionRow = existingDO.getRow("SWPackageVersion");
                    Row swpackLicenseRow = existingDO.getRow("SWPkgLicenseDetails");

                    if (swpackRow != null) {
                        swpackRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
                        swpackRow.set("MODIFIED_TIME", SyMUtil.getCurrentTimeInMillis());
                        existingDO.updateRow(swpackRow);
                    }
                    if (swpackCustRow != null) {
                        swpackCustRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
                        existingDO.updateRow(swpackCustRow);
                    }
                    if (swpackUserRow != null) {
                        swpackUserRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
                        existingDO.updateRow(swpackUserRow);
                    }
                    if (swpackVersionRow != null) {
                        // Epoch seconds cast to int. For example, 1,700,000,000,000 ms becomes
                        // 1,700,000,000. The value wraps negative once seconds pass 2,147,483,647.
                        swpackVersionRow.set("PACKAGE_VERSION", (int) (System.currentTimeMillis() / 1000));
                        existingDO.updateRow(swpackVersionRow);
                    }
                    if (swpackLicenseRow != null) {
                        swpackLicenseRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTimeInMillis());
                        existingDO.updateRow(swpackLicenseRow);
                    }
                }
                // Merged even when nothing was found, so every id counts toward the batch. With 23
                // ids the database is written at 10, 20 and 23.
                existingDOFinal.merge(existingDO);
                ++pkgCount;
                // Every id is counted, so the remainder always reaches zero on the last id and the
                // final partial batch is written. An exception stops the loop, but batches already
                // written stay.
                if (pkgCount == 10 || ((pkgListCount - pkgCount) == 0)) {
                    SyMUtil.getPersistence().update(existingDOFinal);
                        existingDOFinal = SyMUtil.getPersistence().constructDataObject();
                    pkgListCount = pkgListCount - pkgCount;
                    logger.log(Level.INFO, "Modify-DB Time Updated Packages Count: {0} and Modify-DB Time to be Updated Packages Count: {1}", new Object[]{pkgCount, pkgListCount});
                    pkgCount = 0;
                }

            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating time For existing Pkg:: ", e);
        }

    }

    /**
     * Rebuilds each package's data object with its source URLs, its checksum rows and its DCFiles
     * rows, then regenerates its XML and metadata. The SHA-256 flag is set only after every
     * package succeeds.
     */
    public static void regenerateXMLForMD5ToSHA256Pkgs(HashMap pkgMap) {
        try {

            Iterator<Long> it = (Iterator<Long>) pkgMap.keySet().iterator();
            SWPackageHandler pkgHandler = new SWPackageHandler();
            while (it.hasNext()) {
                Long packageId = it.next();
                ArrayList<Long> checkSumIdList = (ArrayList<Long>) pkgMap.get(packageId);
                // The id list is never empty here, because a package is only added to the map
                // after its checksum query returned rows.
                Criteria existingCheckSumCri = new Criteria(Column.getColumn("ChecksumValues", "CHECKSUM_ID"), checkSumIdList.toArray(), QueryConstants.IN);
                SelectQuery query = new SelectQueryImpl(new Table("ChecksumValues"));
                query.setCriteria(existingCheckSumCri);
                query.addSelectColumn(new Column(null, "*"));
                DataObject csDO = SyMUtil.getPersistence().get(query);
                Long customerId = SWPackageUtil.getInstance().getCustomerIdOfPackage(packageId);
                Column packageIDColumn = Column.getColumn("SWPackage", "PACKAGE_ID");
                Criteria cri = new Criteria(packageIDColumn, packageId, QueryConstants.EQUAL);
                DataObject existingDO = pkgHandler.createSWData(cri);
                // Unboxed directly, so the SWPackage row must exist and the column must be
                // non-null.
                boolean isForAllCustomers = (Boolean) existingDO.getRow("SWPackage").get("IS_FOR_ALL_CUSTOMERS");
                Criteria critSourceUrl = new Criteria(Column.getColumn("SWPackageSourceURL", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
                DataObject pkgSourceDO = SyMUtil.getPersistence().get("SWPackageSourceURL", critSourceUrl);
                existingDO.merge(pkgSourceDO);
                if (!csDO.isEmpty()) {
                    existingDO.append(csDO);
                }
                existingDO = getDCFilesListObjForPackageId(existingDO);

                if (isForAllCustomers) {
                    // Customer filtering is skipped on this thread so the XML and data cover all
                    // customers.
                    CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                    try {
                        pkgHandler.createXmlFile(existingDO, (String) existingDO.getFirstRow("SWPackagePath").get("PACKAGE_SOURCEFILE"), null);
                        pkgHandler.updateDataForAllCustomers();
                        pkgHandler.generateSWPackageData(-1L);
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        // Reset in finally so later work on the same thread is filtered by
                        // customer again, even after a failure.
                        CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                    }
                } else {
                    // For a single customer, package data and that customer's master metadata are
                    // regenerated before the XML file is written.
                    pkgHandler.generateSWPackageData(customerId);
                    DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("swpackage", "swpackage", "swpackage.xml", 100, customerId);
                    DCMetaDataUtil.getInstance().generateMasterMetaData(customerId);
                    pkgHandler.createXmlFile(existingDO, (String) existingDO.getFirstRow("SWPackagePath").get("PACKAGE_SOURCEFILE"), customerId);
                }
            }
            // Reached only if no package threw. The flag is written only when it is absent or
            // holds a different value.
            String isCheckSumUpdatedForCreatedPkgs = com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameterFromDB("Package-SHA256");
            if (isCheckSumUpdatedForCreatedPkgs == null || !isCheckSumUpdatedForCreatedPkgs.equalsIgnoreCase("updated as SHA256")) {
                com.me.devicemanagement.framework.server.util.SyMUtil.updateSyMParameter("Package-SHA256", "updated as SHA256");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while regenerating XML For existing Pkg:: ", e);
        }
    }

}
