/*
 * Removes downloaded and uploaded patch data from the patch store and its tables, and regenerates
 * the deleted-patch XML afterwards. Each instance reads the direct-download flag and the cleanup
 * settings once when it is built, and getInstance builds a fresh instance, so those values are
 * current as of that call. cleanupPatches sends a patch list to either distribution-server
 * deletion or server-store deletion through the factory API. It then maps the same list to
 * platform and flavour IDs for XML generation. cleanupUploadedPatches gathers uploaded patches
 * that are superseded, or older than the configured period and free of packages and blocking
 * dependents, deletes them, and ends by purging deleted-patch records older than a year.
 */
package com.me.uems.patch_mgmt.cleanup_settings.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.upload.util.UploadPatchCleanupUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchStoreCleanupUtil {
    
    /**
     * Set in the constructor; decides whether cleanupPatches deletes from the distribution-server
     * folder or from the server store.
     */
    private Boolean isDirectDownloadEnabled = Boolean.FALSE;
    /**
     * Settings snapshot loaded at construction and read by constructStoreCleanupMailProps;
     * cleanupUploadedPatches reloads its own copy instead of using this one.
     */
    public  Properties cleanupSettings = null;
    private Logger logger = Logger.getLogger("PatchManagementLogger");

    private PatchStoreCleanupUtil() {
        this.isDirectDownloadEnabled = PatchUtil.getInstance().isDSDirectDownloadEnabled();
        this.cleanupSettings         = PatchCleanupSettingsUtil.getPatchCleanupSettings();
    }

    /**
     * Returns a new object on every call, so each call re-reads the direct-download flag and
     * cleanup settings rather than sharing state between callers.
     */
    public static PatchStoreCleanupUtil getInstance() {
        return new PatchStoreCleanupUtil();
    }
    
    /**
     * Builds mail content from the stored settings, then copies every entry of mailProps over it,
     * so a caller key such as SUBJECT replaces the default. MAX_SPACE_LIMIT must be an integer
     * string; a missing or non-numeric value throws NumberFormatException. Example: a limit of 20
     * becomes LimitSpecified "20 GB".
     */
    public Properties constructStoreCleanupMailProps(Properties mailProps) throws Exception{
        String EMAIL_ADDR = cleanupSettings.getProperty("EMAIL_ADDR");
        Properties mailContentProps = new Properties();
        mailContentProps.put("PatchCleanup", String.valueOf(104));
        mailContentProps.put("EMAIL", EMAIL_ADDR);
        mailContentProps.put("SUBJECT", I18N.getMsg("dc.patch.util.cleanupsubject", new Object[0]));
        final Integer MAX_SPACE_LIMIT = Integer.parseInt(cleanupSettings.getProperty("MAX_SPACE_LIMIT"));
        mailContentProps.put("LimitSpecified", MAX_SPACE_LIMIT + " GB");
        if(mailProps != null && mailProps.size() > 0) {
            mailContentProps.putAll(mailProps);
        }
        return mailContentProps;
    }

    /**
     * Entries of patchDetails are either HashMaps with string PATCHID and LANGUAGEID values or
     * "patchId_langId" strings, as parsed by the helpers below. XML regeneration runs after either
     * deletion branch, so it covers the patches just removed; an exception from deletion skips it.
     */
    public void cleanupPatches(ArrayList patchDetails, Long remoteOfficeID) throws Exception {
        //Cleanup from ds folder
        if(isDirectDownloadEnabled) {
            PatchAPIFactoryProvider.getPatchStoreCleanupAPI().deletePatchesFromDS(patchDetails, remoteOfficeID);
        }
        //Cleanup from server store
        else {
            PatchAPIFactoryProvider.getPatchStoreCleanupAPI().deletePatchesFromServerStore(patchDetails);
        }
        this.generateDeletedPatchesXMLForDirectDownload(getPlatformListForPatches(patchDetails), getFlavorListForPatches(patchDetails));
    }

    /**
     * Collects the leading patch ID of each entry and asks EPMDataProvider for their platform
     * types; "1234_1" and a map with PATCHID "1234" both give 1234. Any entry that is not a
     * HashMap is cast to String, so other element types throw ClassCastException.
     */
    private ArrayList getPlatformListForPatches(final ArrayList patchDetails) {

        ArrayList patchList = new ArrayList();

        for (int i = 0; i < patchDetails.size(); i++) {
            if (patchDetails.get(i) instanceof HashMap) {
                final HashMap hash = (HashMap) patchDetails.get(i);
                final long patchID = Long.parseLong((String) hash.get("PATCHID"));
                patchList.add(patchID);
            } else {
                final String patchValue = (String) patchDetails.get(i);
                final String[] patchVal = patchValue.split("_");
                final long patchID = Long.parseLong(patchVal[0]);
                patchList.add(patchID);
            }
        }
        final ArrayList platformList = EPMDataProvider.getInstance().getPlatformType(patchList);
        return platformList;
    }

    /**
     * Uses the same parsing as getPlatformListForPatches but resolves OS flavour IDs; the list
     * allocated first is replaced by the provider's result.
     */
    private ArrayList getFlavorListForPatches(final ArrayList patchDetails) {

        ArrayList flavourList = new ArrayList();
        ArrayList patchList = new ArrayList();

        for (int i = 0; i < patchDetails.size(); i++) {
            if (patchDetails.get(i) instanceof HashMap) {
                final HashMap patches = (HashMap) patchDetails.get(i);
                Long patchId = Long.parseLong((String) patches.get("PATCHID"));
                patchList.add(patchId);
            }

            else {
                final String patchValue = (String) patchDetails.get(i);
                final String[] patchVal = patchValue.split("_");
                Long patchId = Long.parseLong(patchVal[0]);
                patchList.add(patchId);
            }
        }
        flavourList = EPMPatchUtil.getInstance().getOSFlavorID(patchList);
        return flavourList;
    }
    
    /**
     * Purges deleted-patch records older than one year. The cutoff is in epoch seconds, not
     * milliseconds: one year before now in millis is divided by 1000 with truncation, so
     * 1,000,000,999 ms becomes 1,000,000 s.
     */
    public void deletedPatchesDataCleanup() throws Exception {
        
        Calendar now = Calendar.getInstance();        
        now.add(Calendar.YEAR, -1);
        long cleanupYearBefore = now.getTimeInMillis();
        cleanupYearBefore = (cleanupYearBefore)/1000;
               
        Criteria cleanupYearBeforeCri = EPMCriteriaProvider.getInstance().getDeletedPatchesCleanupCri(cleanupYearBefore);
        
        EPMPatchUtil.getInstance().deletedPatchesTableCleanup(cleanupYearBeforeCri); 
        
    }
    
    /**
     * For each entry, removes the patch's download-status row for one branch office and, when the
     * file check allows it, that office's file-download row too. String entries must hold at least
     * two underscore-separated parts, such as "1234_1" for patch 1234 and language 1; fewer parts
     * throw ArrayIndexOutOfBoundsException.
     */
    public void deletePatchesFromDS(ArrayList patchDetails, Long remoteOfficeID) throws Exception {
        Criteria deleteCriteria = null;
        HashSet patchList = new HashSet();
        HashSet remoteOfficeList = new HashSet();
        remoteOfficeList.add(remoteOfficeID);
        int langId;
        long patchID;
        
        for (int cnt = 0; cnt < patchDetails.size(); cnt++) {
            if (patchDetails.get(cnt) instanceof HashMap) {
                final HashMap hash = (HashMap) patchDetails.get(cnt);
                patchID = Long.parseLong((String) hash.get("PATCHID"));
                langId = Integer.parseInt((String) hash.get("LANGUAGEID"));
            } else {
                final String patchValue = (String) patchDetails.get(cnt);
                final String[] patchVal = patchValue.split("_");
                patchID = Long.parseLong(patchVal[0]);
                langId = Integer.parseInt(patchVal[1]);
            }
            patchList.add(patchID);
            // A file ID of 0 means there is no dependency file, so the file-status delete is
            // skipped.
            Long fileId = EPMPatchUtil.getInstance().getFileIdForPatch(patchID, langId);
            logger.log(Level.INFO, "Going to check other downloaded patch entries for remoteOffice: " + remoteOfficeID + ", FileID: " + fileId + " other than current patch: "+patchID);
            // The file row is removed only when fileHasOtherDSStoreEntries reports no other
            // entries for this file and office.
            if (fileId != 0 && !EPMPatchUtil.getInstance().fileHasOtherDSStoreEntries(fileId, remoteOfficeID)) {
                logger.log(Level.INFO, "Going to delete dependency file for patch: "+patchID+", remoteOffice: " + remoteOfficeID + ", FileID: " + fileId);
                Criteria fileCrit = new Criteria(Column.getColumn("BOFileDownloadStatus", "FILE_ID"), fileId, QueryConstants.EQUAL);
                Criteria roCrit = new Criteria(Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
                SyMUtil.getPersistence().delete(fileCrit.and(roCrit));
                logger.log(Level.INFO, "Dependency file successfully deleted!");
            } else {
                logger.log(Level.INFO, "No Dependency files to delete for patch: " + patchID);
            }
          logger.log(Level.INFO, "Deleting Patch ::"+patchID+" with langId as ::"+langId+" for RO :: "+remoteOfficeID);
          // The patch row is deleted whether or not a file row was. Patch, language and office are
          // matched together, so rows for other languages and offices stay.
          deleteCriteria = new Criteria(Column.getColumn("BODownloadStatus", "PATCHID"), Long.valueOf(patchID), QueryConstants.EQUAL);
          deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("BODownloadStatus", "LANGUAGEID"), Integer.valueOf(langId), QueryConstants.EQUAL));
          deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("BODownloadStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
          SyMUtil.getPersistence().delete(deleteCriteria);
        }
    }
    
    /**
     * Runs two optional selections, superseded uploads and uploads older than
     * DELETE_PATCHES_BY_PERIOD months, and merges them into one list of PATCHID/LANGUAGEID maps.
     * It deletes that list, then purges year-old deleted-patch records. Any exception is logged
     * and swallowed, so steps after the failure do not run and the caller sees no error.
     */
    public void cleanupUploadedPatches() {
        try {
            // Reloads the settings instead of using the field. A missing flag parses as false
            // through Boolean.valueOf, which turns that selection off.
            Properties cleanupSettings = PatchCleanupSettingsUtil.getPatchCleanupSettings();
            logger.log(Level.INFO, "Configured Patch Store Cleanup Task Details ::" + cleanupSettings);
            Boolean cleanupSupercededPatches = Boolean.valueOf(cleanupSettings.getProperty("SUPERSEDE_CLEANUP"));
            Boolean cleanupOldPatches = Boolean.valueOf(cleanupSettings.getProperty("DELETE_NOT_REQUIRED_PATCHES"));
            ArrayList<HashMap<String, String>> uploadPatchData = new ArrayList<>();
            if (cleanupSupercededPatches) {
                // A null result means the query failed and was logged; it is handled the same as
                // no rows.
                DataObject uploadedPatchDO = getSupercededUploadedPatchesToCleanup();
                if (uploadedPatchDO != null && !uploadedPatchDO.isEmpty()) {
                    Iterator uploadPatchRows = uploadedPatchDO.getRows("UploadedPatchDetails");
                    while (uploadPatchRows.hasNext()) {
                        Row uploadedPatchRow = (Row) uploadPatchRows.next();
                        if (uploadedPatchRow != null) {
                            HashMap<String, String> patchData = new HashMap<>();
                            patchData.put("PATCHID", uploadedPatchRow.get("PATCH_ID").toString());
                            patchData.put("LANGUAGEID", uploadedPatchRow.get("LANGUAGEID").toString());
                            uploadPatchData.add(patchData);
                        }
                    } 
                }
            }
            if (cleanupOldPatches) {
                Calendar now = Calendar.getInstance();
                // This cutoff is in milliseconds, unlike the one in deletedPatchesDataCleanup.
                // Example: a period of 3 run on the 31st goes back three months through Calendar,
                // which clamps the day when the target month is shorter.
                final Integer DELETE_PATCHES_BY_PERIOD = Integer.parseInt(cleanupSettings.getProperty("DELETE_PATCHES_BY_PERIOD"));
                now.add(Calendar.MONTH, -DELETE_PATCHES_BY_PERIOD);
                long cleanupBefore = now.getTimeInMillis();
                Criteria cleanupCri = new Criteria(Column.getColumn("UploadedPatchDetails", "UPLOADED_TIME"), Long.valueOf(cleanupBefore), QueryConstants.LESS_EQUAL);
                // Kept apart because cleanupCri is reassigned below. On its own, timeCrit
                // (UPLOADED_TIME <= cutoff) is reused for the later queries and for the dependency
                // lookup.
                Criteria timeCrit = cleanupCri;
                // Derived table holding the highest STATUS_ID per patch in ScopeAffPatchStatus, so
                // each uploaded patch joins to at most one status row.
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
                subQuery.addSelectColumn(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID", "PATCH_ID"));
                Column statusIdMax = Column.getColumn("ScopeAffPatchStatus", "STATUS_ID").maximum();
                statusIdMax.setColumnAlias("STATUS_ID");
                subQuery.addSelectColumn(statusIdMax);
                List<Column> grpByElements = new ArrayList<>();
                grpByElements.add(new Column("ScopeAffPatchStatus", "PATCH_ID"));
                subQuery.setGroupByClause(new GroupByClause(grpByElements));
                String sapStatusDerivedTable = "ScopeAffPatchStatusSubQuery";
                DerivedTable sapDerivedTable = new DerivedTable(sapStatusDerivedTable, subQuery);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UploadedPatchDetails"));
                selectQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "PATCH_ID"));
                selectQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "LANGUAGEID"));
                selectQuery.addSelectColumn(Column.getColumn(sapStatusDerivedTable, "STATUS_ID"));
                // All three joins are LEFT, so patches without status, dependent or package rows
                // stay in the result and the null tests below can detect that absence.
                Join sapsJoin = new Join(Table.getTable("UploadedPatchDetails"), sapDerivedTable, new String[] { "PATCH_ID" }, new String[] { "PATCH_ID" }, Join.LEFT_JOIN);
                selectQuery.addJoin(sapsJoin);
                // Joins on DEPENDENCYPATCHID, so a matched row means some patch
                // (PatchDependencies.PATCHID) depends on this uploaded one.
                Join pdJoin = new Join("UploadedPatchDetails", "PatchDependencies", new String[] { "PATCH_ID" }, new String[] { "DEPENDENCYPATCHID" }, Join.LEFT_JOIN);
                selectQuery.addJoin(pdJoin);
                Join pkgJoin = new Join("UploadedPatchDetails", "SWPackageToPatchRel", new String[] { "PATCH_ID" }, new String[] { "PATCHID" }, Join.LEFT_JOIN);
                selectQuery.addJoin(pkgJoin);
                // First selection: uploaded at or before the cutoff, with a max status of 201 or
                // no status at all, not a dependency of any patch, and not in any software
                // package.
                Criteria statusCri = new Criteria(Column.getColumn(sapStatusDerivedTable, "STATUS_ID"), Integer.valueOf(201), QueryConstants.EQUAL);
                Criteria sapsStatusCriteria = new Criteria(Column.getColumn(sapStatusDerivedTable, "STATUS_ID"), null, QueryConstants.EQUAL);
                Criteria pkgCri = new Criteria(Column.getColumn("SWPackageToPatchRel", "PATCHID"), null, QueryConstants.EQUAL);
                statusCri = statusCri.or(sapsStatusCriteria);
                Criteria pdPatchCriteria = new Criteria(Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID"), null, QueryConstants.EQUAL);
                cleanupCri = cleanupCri.and(statusCri).and(pdPatchCriteria).and(pkgCri);
                selectQuery.setCriteria(cleanupCri);
                selectQuery.setDistinct(true);
                // This result is read only after the dependency-based passes below.
                DMDataSetWrapper oldPatchDS = DMDataSetWrapper.executeQuery(selectQuery);
                ArrayList<Long> cleanupPatchesList = new ArrayList<>();
                // The joins are added once and the criteria are swapped with setCriteria for three
                // runs: all old uploads, then still-needed ones, then removable ones. The later
                // runs rely on the joins added here.
                SelectQuery Query = new SelectQueryImpl(Table.getTable("UploadedPatchDetails"));
                Query.addSelectColumn(Column.getColumn("UploadedPatchDetails", "PATCH_ID"));
                Query.addSelectColumn(Column.getColumn("UploadedPatchDetails", "LANGUAGEID"));
                Query.addJoin(sapsJoin);
                Query.addJoin(pdJoin);
                Query.addJoin(pkgJoin);
                Query.setCriteria(timeCrit);
                Query.setDistinct(true);
                DMDataSetWrapper dob = DMDataSetWrapper.executeQuery(Query);
                ArrayList PatchIds = new ArrayList();
                if (dob != null) {
                    while (dob.next()) {
                        long patchId = ((Long)dob.getValue("PATCH_ID")).longValue();
                        PatchIds.add(Long.valueOf(patchId));
                    } 
                    // Matches dependency rows whose dependent patch is itself an old upload with
                    // DEPENDENCY_TYPE "1"; a patch needed only by such patches may be removed
                    // along with them.
                    Criteria pddCriteria = new Criteria(Column.getColumn("PatchDependencies", "PATCHID"), PatchIds.toArray(), QueryConstants.IN);
                    Criteria dependencyCriteria = new Criteria(Column.getColumn("PatchDependencies", "DEPENDENCY_TYPE"), "1", QueryConstants.EQUAL);
                    Criteria pddDepCriteria = pddCriteria.and(dependencyCriteria);
                    // Patches with any dependency row from outside these old patches, or of another
                    // DEPENDENCY_TYPE, are still needed and are left out of the second set.
                    Criteria otherDepCriteria = new Criteria(Column.getColumn("PatchDependencies", "PATCHID"), PatchIds.toArray(), QueryConstants.NOT_IN);
                    otherDepCriteria = otherDepCriteria.or(new Criteria(Column.getColumn("PatchDependencies", "DEPENDENCY_TYPE"), "1", QueryConstants.NOT_EQUAL));
                    Query.setCriteria(timeCrit.and(otherDepCriteria));
                    DMDataSetWrapper neededDS = DMDataSetWrapper.executeQuery(Query);
                    HashSet<Long> stillNeededPatches = new HashSet<>();
                    while (neededDS != null && neededDS.next()) {
                        stillNeededPatches.add((Long) neededDS.getValue("PATCH_ID"));
                    }
                    // Second set: old, status 201 or none, not packaged, and either no dependents
                    // or only dependents that match pddDepCriteria. Example: if upload A is a type
                    // "1" dependency of old upload B only, A passes and is not in
                    // stillNeededPatches, so it is queued. If a patch outside the old set also
                    // depended on A, A would be in stillNeededPatches and skipped.
                    Query.setCriteria(timeCrit.and(statusCri).and(pddDepCriteria.or(pdPatchCriteria)).and(pkgCri));
                    dob = DMDataSetWrapper.executeQuery(Query);
                    while (dob.next()) {
                        long patchId = ((Long)dob.getValue("PATCH_ID")).longValue();
                        if (stillNeededPatches.contains(Long.valueOf(patchId))) {
                            continue;
                        }
                        int languageId = ((Integer)dob.getValue("LANGUAGEID")).intValue();
                        HashMap<String, String> patchData = new HashMap<>();
                        patchData.put("PATCHID", String.valueOf(patchId));
                        patchData.put("LANGUAGEID", String.valueOf(languageId));
                        uploadPatchData.add(patchData);
                        cleanupPatchesList.add(Long.valueOf(patchId));
                    } 
                } 
                // These rows came from a query that required no dependent rows, so they are added
                // without the stillNeededPatches check.
                if (oldPatchDS != null)
                    while (oldPatchDS.next()) {
                        long patchId = ((Long)oldPatchDS.getValue("PATCH_ID")).longValue();
                        int languageId = ((Integer)oldPatchDS.getValue("LANGUAGEID")).intValue();
                        HashMap<String, String> patchData = new HashMap<>();
                        patchData.put("PATCHID", String.valueOf(patchId));
                        patchData.put("LANGUAGEID", String.valueOf(languageId));
                        uploadPatchData.add(patchData);
                        cleanupPatchesList.add(Long.valueOf(patchId));
                    }  
                // Tests the whole list, so superseded entries alone also trigger the lookup. The
                // lookup still receives only cleanupPatchesList and the same upload-time criteria.
                if (!uploadPatchData.isEmpty()) {
                    ArrayList<HashMap<String, String>> dependencyPatchesList = UploadPatchCleanupUtil.getOldUploadedDependencyPatches(cleanupPatchesList, timeCrit);
                    uploadPatchData.addAll(dependencyPatchesList);
                } 
            } 
            // Both selections are deleted in one call, with null passed as the first argument.
            if (!uploadPatchData.isEmpty())
                UploadPatchCleanupUtil.deleteUploadedPatchForDirectDownload(null, uploadPatchData); 
            // Runs even when nothing was queued, but not when an earlier step threw.
            deletedPatchesDataCleanup();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during upload patch cleanup", e);
        } 
    }
        
    /**
     * Builds a distinct query over uploaded patches that have both a location row and a flavour
     * row (inner joins). It selects patches whose Patch row counts as superseded, plus patches
     * with no Patch row at all. Returns null after logging on any exception, so callers must
     * handle null.
     */
    public DataObject getSupercededUploadedPatchesToCleanup() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UploadedPatchDetails"));
            Join join = new Join("UploadedPatchDetails", "Patch", new String[] {
                        "PATCH_ID"
                    }, new String[] {
                        "PATCHID"
                    }, Join.LEFT_JOIN);
            selectQuery.addJoin(join);
            Join pmJoin = new Join("UploadedPatchDetails", "PMPatchType", new String[] {
                        "PATCH_ID"
                    }, new String[] {
                        "PATCHID"
                    }, Join.LEFT_JOIN);
            selectQuery.addJoin(pmJoin);
            selectQuery.addJoin(new Join("UploadedPatchDetails", "PMPatchLocation", new String[] {
                            "PATCH_ID"
                        }, new String[] {
                            "PATCHID"
                        }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("PMPatchLocation", "PatchToFlavor", new String[] {
                            "PATCHID"
                        }, new String[] {
                            "PATCHID"
                        }, Join.INNER_JOIN));
            // Default rule is ISSUPERCEDED = 1. When the extension is supported, the rule becomes
            // PatchDBHandler's older-than-extension-month criteria, still requiring ISSUPERCEDED =
            // 1, with PatchDetails inner-joined for it.
            Criteria supersededCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(1), QueryConstants.EQUAL);
            Criteria completelySupersededCri = new Criteria(Column.getColumn("PMPatchType", "STATUS"), Integer.valueOf(6), QueryConstants.EQUAL);
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                Criteria excludeNotSupersededPatch = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(1), QueryConstants.EQUAL);
                selectQuery.addJoin(new Join("Patch", "PatchDetails", new String[] {
                                "PATCHID"
                            }, new String[] {
                                "PATCHID"
                            }, Join.INNER_JOIN));
                supersededCri = PatchDBHandler.getCriForSupersededPatchesOlderThanExtensionMonth();
                supersededCri = supersededCri.and(excludeNotSupersededPatch);
            } 
            // When superseded patches are not enabled, patches whose PMPatchType STATUS is 6 are
            // selected as well.
            if (!PatchDBHandler.isSupersededPatchesEnabled())
                supersededCri = supersededCri.or(completelySupersededCri); 
            // Uploads missing from Patch, which the left join shows as a null PATCHID, are
            // selected whatever the superseded settings are.
            Criteria notSupportedCri = new Criteria(Column.getColumn("Patch", "PATCHID"), null, QueryConstants.EQUAL);
            selectQuery.setCriteria(supersededCri.or(notSupportedCri));
            // Selects all columns of the joined tables, so the caller can read
            // UploadedPatchDetails rows from the returned DataObject.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setDistinct(true);
            logger.log(Level.INFO, "Query for superseded uploaded patches cleanup {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
            return SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            logger.log(Level.WARNING, "getSupercededUploadedPatchesToCleanup: Exception when fetching uploaded patches to be cleaned up ", e);
            return null;
        } 
    }
    
    /**
     * Platform 3 gets one XML per flavour; every other platform is generated once with flavour 1.
     * Example: platforms [3, 2] and flavours [5, 7] give the calls (3,5), (3,7) and (2,1).
     * Elements are cast to Integer and unboxed, so null or non-Integer values throw.
     */
    public void generateDeletedPatchesXMLForDirectDownload(ArrayList platformList, ArrayList flavourList) throws Exception {

        Iterator platformIterator = platformList.iterator();
        while(platformIterator.hasNext()){
            int platformID =  (int) platformIterator.next();
            if(platformID == 3){
                Iterator flavourIterator = flavourList.iterator();
                while(flavourIterator.hasNext()){
                    int flavourID =  (int) flavourIterator.next();
                    PatchUtil.getInstance().deletedPatchesXMLGenerator(platformID, flavourID); 
                }
            }
            else{
                PatchUtil.getInstance().deletedPatchesXMLGenerator(platformID, 1); 
            }
        }
    }
  
}
