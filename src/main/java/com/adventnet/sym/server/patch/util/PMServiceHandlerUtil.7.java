package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMScanUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.io.File;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that build queries on the EPM persistence for patch scan data and return the
 * DataObject. Most of them log query failures and return null instead of throwing.
 */
public class PMServiceHandlerUtil {
    private static final Logger logger = Logger.getLogger("PMServiceHandlerUtil");

    /**
     * Generates patch-dependency-details.xml for the given platform from the non-superseded
     * patch dependencies and writes it under the client data directory (patch-resources/...).
     * For Windows the written file is also compressed.
     * @param platform
     */
    public static void generateDependencyXML(Integer platform){  //This platform has values Windows = 1, Mac = 2, Linux = 3
        try {
            logger.log(Level.INFO, "*********************Started Generating patch-dependency-details.xml ***************************");
            DCMetaDataUtil dcmetautil= DCMetaDataUtil.getInstance();
            
            // Keeps only patches whose ISSUPERCEDED is 0, together with the platform filter below.
            Criteria sbidCri = new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            Criteria platformCri = new Criteria(new Column("PMPatchType","PLATFORM_ID"), platform, QueryConstants.EQUAL);
            
            SelectQuery sQuery= new SelectQueryImpl(Table.getTable("PatchDependencies"));
            sQuery.addJoin(new Join("PatchDependencies", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            sQuery.addJoin(new Join("PatchDependencies", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            sQuery.setCriteria(sbidCri.and(platformCri));
            sQuery.addSelectColumn(Column.getColumn("PatchDependencies", "*"));
            DataObject dObj= ApiFactory.getEPMPersistence().get(sQuery);
            
            // With no rows, no file is written and any file already at that path stays as it was.
            if((dObj != null) && (! dObj.isEmpty())){
                String metakey = "patchdependencydetails";     
                String scandataFileName = "patch-dependency-details.xml";  
                String scandataFolder = dcmetautil.getClientDataDir() + File.separator + "patch-resources"  + File.separator + "windows"  + File.separator +  "scan";
                
                // Platform 2 writes under mac/scan and 3 under linux/scan. Any other value,
                // including 1, goes to windows/scan/win-os, which replaces the default set above.
                if (platform == 2) {
                    scandataFolder = dcmetautil.getClientDataDir() + File.separator + "patch-resources" + File.separator + "mac"  + File.separator + "scan";
                }
                else if (platform == 3) {
                    scandataFolder = dcmetautil.getClientDataDir() + File.separator + "patch-resources"  + File.separator + "linux"  + File.separator +  "scan";
                }
                else {
                    scandataFolder = dcmetautil.getClientDataDir() + File.separator + "patch-resources"  + File.separator + "windows"  + File.separator + "scan" + File.separator + "win-os";
                    scandataFileName = "patch-dependency-details.xml";
                }
                OutputStream os = null;
                try {
                    os = ApiFactory.getFileAccessAPI().writeFile(scandataFolder + File.separator + scandataFileName);
                    Do2XmlConverter.transform(dObj, os, metakey);
                    // Only platform 1 gets a compressed copy. The stream is closed first so all of
                    // the XML is flushed to the file before it is compressed.
                    if (platform == 1)//This is applicable only for Windows
                    {  
                        os.close();
                        String filePath = scandataFolder + File.separator + scandataFileName;
                        DCMetaDataUtil.getInstance().generateCompressedFile(filePath, true);
                    } 
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception while converting DO to XML", ex);
                } finally {
                    // Closing here covers the paths with no compression, and failures in writeFile
                    // or transform.
                    if(os!=null){
                        os.close();
                    }
                }            
            }
            else{
                logger.log(Level.INFO, "PatchDependencies DO is empty");
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /*
     * Merges the patch detection, dependency and applicability data of the given patches into the data object, using default device info.
     */
    public static DataObject getMSPatchScanDetailDO(List patchArrayList, DataObject dataObject, boolean discardSupercededPatches) {
        Properties deviceInfoProp = new Properties();
        // Both values are Long 1.
        deviceInfoProp.put("RESOURCE_ID", 1l);
        deviceInfoProp.put("taskId", 1l);
        return getMSPatchScanDetailDO(patchArrayList, dataObject, deviceInfoProp, discardSupercededPatches);

    }

    /*
     * This function will load and add the patch Applicable and patch Detection data of the given patches to data object. 
     */
    private static DataObject getMSPatchScanDetailDO(List patchArrayList, DataObject dataObject, Properties deviceInfoProp, boolean discardSupercededPatches) {
        TableNavigatorModel fileDetailTM = null;
        TableNavigatorModel regKeyDetailTM = null;
        TableNavigatorModel pmFileDetailTM = null;
        TableNavigatorModel pmRegKeyDetailTM = null;
        DataObject patchDetection = null;
        DataObject patchApplicableCheck = null;
        DataObject patchAffAndDepCheck = null;
        new EPMScanUtil();
        logger.log(Level.FINE, "Inside Method getMSPatchScanDetailDO ");
        // Only PMPatchLocation rows with language id 0 or 1 are loaded.
        Integer[] langId = new Integer[] { 0, 1 };
        // A null or empty list returns the given DataObject unchanged, and no queries run.
        if ((patchArrayList != null && patchArrayList.size() > 0)) {
            try {
                // Null product and service pack ids select the patch-list branch in each query.
                // The detection and dependency queries differ only in the check table they join.
                patchDetection = getPatchCheckDataObject(null, null, patchArrayList, langId, discardSupercededPatches, "PatchDetectionCheck");
                patchApplicableCheck = getPatchCheckDataObject(null, null, patchArrayList, langId, discardSupercededPatches, "PatchDependencyCheck");
                patchAffAndDepCheck = getPatchAffAndDepDO(null, null, patchArrayList, langId, discardSupercededPatches);
                // Each part is merged only if its query returned rows. A failed query returns null
                // and is skipped, and the other parts are still merged.
                if ((patchDetection != null) && (!patchDetection.isEmpty())) {
                    dataObject.merge(patchDetection);
                }

                if ((patchApplicableCheck != null) && (!patchApplicableCheck.isEmpty())) {
                dataObject.merge(patchApplicableCheck);
                }
                
                if ((patchAffAndDepCheck != null) && (!patchAffAndDepCheck.isEmpty())) {
                    dataObject.merge(patchAffAndDepCheck);
                }
                return dataObject;
            } catch (Exception dae) {
                logger.log(Level.SEVERE, "Unable to get the MSPatchScanDetailDO", dae);
                return dataObject;
            }
        } else {
            return dataObject;
        }
    }


    /*
     * TO filter not supported patches
     */
    public static DataObject getNotSupportedPatchDO(List patches) {
        DataObject notSupportedPatchesDo = null;
        int productCode = PatchUtil.getInstance().getProductCodeConstant();
        // This sits outside the try. A missing or non-numeric build number throws
        // NumberFormatException to the caller.
        Long productBuildNo = Long.parseLong(SyMUtil.getProductProperty("buildnumber"));
        SelectQuery patchSelectQuery = new SelectQueryImpl(Table.getTable("PatchSupportedBuilds"));
        Criteria criteria = new Criteria(Column.getColumn("PatchSupportedBuilds", "PRODUCT_CODE"), productCode, QueryConstants.EQUAL);
        // Keeps rows whose BUILD_NO is above the running build, so the result lists patches this
        // build does not support yet. Example: with build 100, a row with BUILD_NO 105 is returned
        // and a row with BUILD_NO 100 is not.
        criteria = criteria.and(new Criteria(Column.getColumn("PatchSupportedBuilds", "BUILD_NO"), productBuildNo, QueryConstants.GREATER_THAN));
        // With a null list, every patch for this product code is checked. Otherwise only the given
        // patch ids are checked.
        if (patches != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("PatchSupportedBuilds", "PATCHID"), patches.toArray(), QueryConstants.IN));
        }
        patchSelectQuery.setCriteria(criteria);
        patchSelectQuery.addSelectColumn(Column.getColumn("PatchSupportedBuilds", "PATCH_SUPPORTED_BUILD_ID"));
        patchSelectQuery.addSelectColumn(Column.getColumn("PatchSupportedBuilds", "PATCHID"));
        patchSelectQuery.addSelectColumn(Column.getColumn("PatchSupportedBuilds", "AGENT_VERSION"));
        patchSelectQuery.addSelectColumn(Column.getColumn("PatchSupportedBuilds", "PRODUCT_CODE"));
        patchSelectQuery.setDistinct(true);
        try {
            notSupportedPatchesDo = ApiFactory.getEPMPersistence().get(patchSelectQuery);
            logger.log(Level.FINE, "getNotSupportedProducts DO " + notSupportedPatchesDo);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getNotSupportedPatchDO: ", ex);
        }
        return notSupportedPatchesDo;
    }

    /*
     * TO get the Patch applicable details and product detection checks. 
     */
    public static DataObject getPatchAffAndDepDO(Integer productId, Integer spId, List patchArrayList, Integer[] langId, boolean discardSupercededPatches) {
        SelectQuery selectQuery = null;
        Criteria newcr = null;
        if (patchArrayList != null) {
            selectQuery = new SelectQueryImpl(Table.getTable("Patch"));
            // An empty list adds no PATCHID filter.
            if (patchArrayList.size() > 0) {
                Column column = Column.getColumn("Patch", "PATCHID");
                newcr = new Criteria(column, patchArrayList.toArray(), QueryConstants.IN);
            }
        } else {
            selectQuery = new SelectQueryImpl(Table.getTable("Product"));
            Join join1 = new Join("Product", "MSProduct", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            Join join2 = new Join("MSProduct", "PatchApplicableDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            Join join3 = new Join("PatchApplicableDetails", "MSPatch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
            Join join4 = new Join("PatchApplicableDetails", "MSServicePack", new String[] { "SERVICEPACKID" }, new String[] { "SERVICEPACKID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);
            selectQuery.addJoin(join4);
            Column col1 = Column.getColumn("Product", "PRODUCTID");
            Column col2 = Column.getColumn("MSProduct", "PRODUCTID");
            Column col3 = Column.getColumn("MSServicePack", "SERVICEPACKID");
            selectQuery.addSelectColumn(col1);
            selectQuery.addSelectColumn(col2);
            selectQuery.addSelectColumn(col3);
            newcr = new Criteria(Column.getColumn("Product", "PRODUCTID"), productId, QueryConstants.EQUAL);
            if (spId != null) {
                Criteria cr1 = new Criteria(Column.getColumn("MSServicePack", "SERVICEPACKID"), spId, QueryConstants.EQUAL);
                newcr = newcr.and(cr1);
            }
        }

        // Patches with no PatchApplicableDetails row are dropped. The left joins keep a patch even
        // when it has no detection check, no Checks row or no DetectionEnabledCBSPatch row.
        Join join1 = new Join("Patch", "PatchApplicableDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
        // Matching on both PRODUCTID and SERVICEPACKID ties each detection check to the exact
        // product and service pack pair of the applicability row.
        Join join2 = new Join("PatchApplicableDetails", "ProductDetectionCheck", new String[] { "PRODUCTID", "SERVICEPACKID" }, new String[] { "PRODUCTID", "SERVICEPACKID" },
                Join.LEFT_JOIN);
        Join join3 = new Join("ProductDetectionCheck", "Checks", new String[] { "CHECKID" }, new String[] { "CHECKID" }, Join.LEFT_JOIN);
        Join join4 = new Join("Patch", "DetectionEnabledCBSPatch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.LEFT_JOIN);
        selectQuery.addJoin(join1);
        selectQuery.addJoin(join2);
        selectQuery.addJoin(join3);
        selectQuery.addJoin(join4);

        Column col4 = Column.getColumn("Patch", "PATCHID");
        Column col5 = Column.getColumn("PatchApplicableDetails", "*");
        Column col6 = Column.getColumn("Patch", "SUPERCEDEDBY");
        Column col7 = Column.getColumn("ProductDetectionCheck", "*");
        Column col8 = Column.getColumn("Checks", "*");
        Column col9 = Column.getColumn("DetectionEnabledCBSPatch", "*");
        selectQuery.addSelectColumn(col4);
        selectQuery.addSelectColumn(col5);
        selectQuery.addSelectColumn(col6);
        selectQuery.addSelectColumn(col7);
        selectQuery.addSelectColumn(col8);
        selectQuery.addSelectColumn(col9);
        if (discardSupercededPatches) {
            Column criCol = Column.getColumn("Patch", "ISSUPERCEDED");
            Criteria nonSpcd = new Criteria(criCol, Integer.valueOf(0), QueryConstants.EQUAL);
            newcr = newcr.and(nonSpcd);    
        }
        selectQuery.setCriteria(newcr);
        try {
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            logger.log(Level.FINE, "PatchApplicableCheck DO " + dataObject);
            return dataObject;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getPatchAffAndDepDO : ", ex);
            return null;
        }
    }

    /*
     * TO get the Patch Detections , File Check , Registry check of the DataObject. Checktable is table holds the detection/verificationCheck e.g PatchDependencyCheck/PatchDetectionCheck
     */
    public static DataObject getPatchCheckDataObject(Integer productId, Integer spId, List patchArrayList, Integer[] langId, boolean discardSupercededPatches, String patchCheckTable) {
        SelectQuery selectQuery = null;
        Criteria newcr = null;
        if (patchArrayList != null) {
            selectQuery = new SelectQueryImpl(Table.getTable("MSPatch"));
            if (patchArrayList.size() > 0) {
                Column column = Column.getColumn("MSPatch", "PATCHID");
                newcr = new Criteria(column, patchArrayList.toArray(), QueryConstants.IN);
            }
        } else {
            selectQuery = new SelectQueryImpl(Table.getTable("Product"));
            Join join1 = new Join("Product", "MSProduct", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            Join join2 = new Join("MSProduct", "PatchApplicableDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
            Join join3 = new Join("PatchApplicableDetails", "MSPatch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
            Join join4 = new Join("PatchApplicableDetails", "MSServicePack", new String[] { "SERVICEPACKID" }, new String[] { "SERVICEPACKID" }, Join.INNER_JOIN);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);
            selectQuery.addJoin(join4);
            Column col1 = Column.getColumn("Product", "PRODUCTID");
            Column col2 = Column.getColumn("MSProduct", "PRODUCTID");
            Column col3 = Column.getColumn("MSServicePack", "SERVICEPACKID");
            Column col4 = Column.getColumn("PatchApplicableDetails", "*");
            selectQuery.addSelectColumn(col1);
            selectQuery.addSelectColumn(col2);
            selectQuery.addSelectColumn(col3);
            selectQuery.addSelectColumn(col4);
            newcr = new Criteria(Column.getColumn("Product", "PRODUCTID"), productId, QueryConstants.EQUAL);
            // In the product branch, only applicability rows with AFFECTEDSTATUS 1 are kept.
            Criteria cr0 = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), 1, QueryConstants.EQUAL);
            newcr = newcr.and(cr0);
            if (spId != null) {
                Criteria cr1 = new Criteria(Column.getColumn("MSServicePack", "SERVICEPACKID"), spId, QueryConstants.EQUAL);
                newcr = newcr.and(cr1);
            }
        }

        // Inner joins: a patch with no row in the check table, or whose check has no Checks row,
        // is dropped.
        Join join1 = new Join("MSPatch", patchCheckTable, new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
        Join join2 = new Join(patchCheckTable, "Checks", new String[] { "CHECKID" }, new String[] { "CHECKID" }, Join.INNER_JOIN);
        // Patch is left joined, but the later inner joins from Patch to PMPatchLocation and
        // PMPatchType still drop MSPatch rows that have no Patch row.
        Join join3 = new Join("MSPatch", "Patch", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.LEFT_JOIN);
        selectQuery.addJoin(join1);
        selectQuery.addJoin(join2);
        selectQuery.addJoin(join3);
        // The language filter is part of the join condition, not the WHERE clause. A null langId
        // accepts every language.
        Criteria joincri = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("PMPatchLocation", "PATCHID"), QueryConstants.EQUAL);
        if (langId != null) {
            Criteria maincri = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), langId, QueryConstants.IN);
            joincri = joincri.and(maincri);
        }
        Join join13 = new Join("Patch", "PMPatchLocation", joincri, Join.INNER_JOIN);
        selectQuery.addJoin(join13);

        Column col25 = Column.getColumn("PMPatchLocation", "PATCHID");
        Column col26 = Column.getColumn("PMPatchLocation", "LANGUAGEID");
        selectQuery.addSelectColumn(col25);
        selectQuery.addSelectColumn(col26);

        // Patches with no PMPatchType row are dropped. Only PATCHID and TYPE are selected from
        // that table.
        Join joinPatchType = new Join("Patch", "PMPatchType", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
        Column col27 = Column.getColumn("PMPatchType", "PATCHID");
        Column col28 = Column.getColumn("PMPatchType", "TYPE");
        selectQuery.addSelectColumn(col27);
        selectQuery.addSelectColumn(col28);
        selectQuery.addJoin(joinPatchType);

        Column col4 = Column.getColumn("MSPatch", "PATCHID");
        Column col5 = Column.getColumn(patchCheckTable, "*");
        Column col6 = Column.getColumn("Checks", "*");
        Column col21 = Column.getColumn("Patch", "PATCHID");
        Column col22 = Column.getColumn("Patch", "SUPERCEDEDBY");
        selectQuery.addSelectColumn(col4);
        selectQuery.addSelectColumn(col5);
        selectQuery.addSelectColumn(col6);
        selectQuery.addSelectColumn(col21);
        selectQuery.addSelectColumn(col22);
        // Drops superseded patches when asked. SUPERCEDEDBY is still selected so that callers can
        // see the replacing patch of any superseded rows that remain.
        if (discardSupercededPatches) {
            Criteria nonSpcd = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL);
            newcr = newcr.and(nonSpcd);    
        }
        selectQuery.setCriteria(newcr);
        try {
            DataObject dataObject = ApiFactory.getEPMPersistence().get(selectQuery);
            logger.log(Level.FINE, "PatchDetections DO " + dataObject);
            return dataObject;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getPatchCheckDataObject : ", ex);
            return null;
        }
    }

    /**
     * Returns every PMOfficeEditionType row, since there is no criteria.
     */
    public static DataObject getOfficeEditionTypeDO() throws DataAccessException {
        DataObject dobj = ApiFactory.getEPMPersistence().get("PMOfficeEditionType", (Criteria) null);
        return dobj;
    }

    /**
     * Only edition types whose CHECKID has an MSSoftwareCheck row are returned. A query failure is
     * logged and null is returned, not thrown.
     */
    public static DataObject getOfficeSoftwareChecksDO() throws Exception {
        DataObject dobj = null;
        SelectQuery selectQuery = null;

        try {
            selectQuery = new SelectQueryImpl(Table.getTable("PMOfficeEditionType"));
            Join checkJoin = new Join("PMOfficeEditionType", "MSSoftwareCheck", new String[] { "CHECKID" }, new String[] { "CHECKID" }, Join.INNER_JOIN);
            selectQuery.addJoin(checkJoin);
            selectQuery.addSelectColumn(Column.getColumn("PMOfficeEditionType", "*"));
            selectQuery.addSelectColumn(Column.getColumn("MSSoftwareCheck", "*"));
            dobj = ApiFactory.getEPMPersistence().get(selectQuery);
        } catch (Exception ex) {
            SyMLogger.warning(logger, "BOSummaryUtil", "getOfficeSoftwareChecksDO", "Exception : " + ex);
        }

        return dobj;
    }


    /**
     * Filters by platform, by TYPE in 0, 1, 8 and 9, by ProductFor in 1 and 3, and by
     * PRODUCTAPPLICABILITY in 1 and 2. Rows are distinct. Query failures are thrown to the caller.
     */
    public static DataObject getProductCheckDO(Integer platform) throws DataAccessException {
        SelectQuery selectQuery = null;
        selectQuery = new SelectQueryImpl(Table.getTable("DCSupportedApplications"));
        Join supportedapplicationsjoin = new Join("DCSupportedApplications", "ProductDetectionCheck", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join
                .LEFT_JOIN);
        // This inner join follows the left join, so supported applications with no detection check
        // or no Checks row are dropped.
        Join checkjoin = new Join("ProductDetectionCheck", "Checks", new String[] { "CHECKID" }, new String[] { "CHECKID" }, Join.INNER_JOIN);
        Join pfJoin = new Join("DCSupportedApplications", "ProductDetails", new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, Join.INNER_JOIN);
        selectQuery.addJoin(supportedapplicationsjoin);
        selectQuery.addJoin(checkjoin);
        selectQuery.addJoin(pfJoin);
        selectQuery.addSelectColumn(Column.getColumn("ProductDetectionCheck", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Checks", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ProductDetails", "*"));
        Criteria crt = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), platform, QueryConstants.EQUAL);
        Criteria crt1 = new Criteria(Column.getColumn("ProductDetails", "TYPE"), new int[] { 0, 1, 8, 9 }, QueryConstants.IN);
        Criteria crt2 = new Criteria(Column.getColumn("DCSupportedApplications", "ProductFor"), new Long[] { new Long(1L), new Long(3L) }, QueryConstants.IN);
        Criteria productApplicabilityCrit = new Criteria(Column.getColumn("DCSupportedApplications", "PRODUCTAPPLICABILITY"), new int[] { 1, 2 }, QueryConstants.IN);

        crt = crt.and(crt1).and(crt2).and(productApplicabilityCrit);
        selectQuery.setCriteria(crt);
        selectQuery.setDistinct(Boolean.TRUE);
        DataObject checkDO = ApiFactory.getEPMPersistence().get(selectQuery);
        
        return checkDO;

    }

    /**
     * Replaces each MSSoftwareCheck PATH with its decrypted form and adds a matching
     * DupMSSoftwareCheck row holding the same values. A null DataObject is returned as it is.
     */
    public static DataObject getMSSoftwareCheckDO(DataObject dataObject) throws DataAccessException {

        if (dataObject != null) {
            Iterator itr = dataObject.getRows("MSSoftwareCheck");
            String decodedPath = null;
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String path = (String) row.get("PATH");
                decodedPath = null;
                try {
                    // If decryption throws, decodedPath stays null, and null is written to PATH on
                    // both the original row and the mirror.
                    decodedPath = CryptUtil.decryptString(path, "scheck");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                row.set("PATH", decodedPath);
                // PATH is set again on the mirror so that it holds the decrypted value, whatever
                // getOriginalValues returns for that column.
                List mirrorList = row.getOriginalValues();
                Row mirrorRow = new Row("DupMSSoftwareCheck");
                mirrorRow.setAll(mirrorList);
                mirrorRow.set("PATH", decodedPath);
                dataObject.updateRow(row);
                dataObject.addRow(mirrorRow);
            }
        }
        return dataObject;
    }
}
