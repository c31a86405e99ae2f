/*
 * Records patches that users upload by hand, publishes them to agents and builds the queries that
 * find patches still waiting for an upload. processUploadData is the main path: it checks the
 * request, moves an uploaded file into the store, inserts an UploadedPatchDetails row with
 * addUploadedPatch, saves the store path, resets the collection version and regenerates the
 * deleted-patches XML and the uploaded-patches JSON. The JSON holds every STATUS_ID 221 row and is
 * written under the client data directory, zipped and flagged in customer metadata per platform.
 * getUploadRequiredPatchesSelectQuery feeds getUploadPatches, whose row maps are reduced by the
 * Function builders at the end. Every member is static, and the logger is the only shared state.
 */
package com.me.uems.patch_mgmt.upload.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.epm.ScanXmlGenerator;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.compliance.fips.EMSFIPSUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.ChecksumProvider.ChecksumType;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchStoreCleanupUtil;
import com.me.uems.patch_mgmt.common.util.PatchMetaUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.task.UpdateCollectionVersionTask;

import java.io.File;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper with no instance state; every method reads or writes through the persistence,
 * file-access and metadata singletons it calls.
 */
public class PatchUploadUtil {

    /**
     * Obtained by name, so every class that asks java.util.logging for "PatchManagementLogger"
     * writes to this same logger.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Status string passed to storePathToDB after a successful upload, next to status ID 221.
     */
    public static final String STATUS_AVAILABLE = "AVAILABLE";

    /**
     * @description Generating the upload Patch Details as a JSON String
     *  "patchId": [
     *   {"langID": {
     *     "PATCH_NAME": "01C0A43663B#Windows-10#1809",
     *     "TYPE": "0",
     *     "EXTERNAL_DOWNLOAD_URL": "path to external url",
     *     "CHECKSUM": "checksum",
     *     "CHECKSUM_TYPE": "MD5",
     *     "IS_VAL_REQUIRED": 1,
     *     "PMPATCH_LOCATION_ID": 231352000222224333
     *   }}
     * ],
     *
     */
    public static void generateUploadedPatchJSON(ArrayList platforms){
        // Any failure while reading rows, building JSON or writing and zipping the file is logged
        // and swallowed, so callers never learn that publishing failed.
        try{
            // Only rows with STATUS_ID 221 are published, which is the status processUploadData
            // writes for a completed upload.
            Criteria successCriteria=new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"), 221,QueryConstants.EQUAL);
            DataObject uploadDO =DataAccess.get("UploadedPatchDetails",successCriteria);
            byte[] uploadJSONBytes;
            if(uploadDO != null && !uploadDO.isEmpty()){
                JSONObject uploadPatchJSON= getUploadPatchJSONFromDO(uploadDO);
                // org.json escapes each backslash in a value as two backslashes, and the regex
                // here matches that escaped pair. Windows paths therefore come out with forward
                // slashes: the value C:\store\a.exe appears in the JSON text as C:\\store\\a.exe
                // and becomes C:/store/a.exe.
                uploadJSONBytes = uploadPatchJSON.toString().replaceAll("\\\\\\\\", "/").getBytes();
            } else {
                logger.log(Level.INFO, "No rows to in Upload Patch Tables so skipping JSON generation");
                // "{}" is still written and zipped, so a store with no successful uploads
                // overwrites any older JSON instead of leaving stale entries for agents.
                String emptyJSON = "{}";
                uploadJSONBytes = emptyJSON.getBytes();
            }
            // The ArrayList overload of generateUploadPatchJSONFile throws, so its errors land in
            // the catch below.
            generateUploadPatchJSONFile(uploadJSONBytes,platforms);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in generating uploaded patch json.", e);
        }

    }

    /**
     * Builds a map from patch ID to an array of one-key objects, each keyed by language ID. For
     * example, rows (100, lang 1) and (100, lang 2) give {"100":[{"1":{...}},{"2":{...}}]}. Rows
     * with no matching PMPatchLocation entry are skipped silently, and each row costs one
     * PMPatchLocation query plus a getPatchLocationId call.
     */
    private static JSONObject getUploadPatchJSONFromDO(DataObject uploadPatchDO) throws Exception {
        JSONObject uploadJSON = new JSONObject();

        if(uploadPatchDO != null && !uploadPatchDO.isEmpty()) {
            Iterator rowsIterator = uploadPatchDO.getRows("UploadedPatchDetails");
            while (rowsIterator.hasNext()) {
                Row uploadRow = (Row) rowsIterator.next();
                Long patchID = (Long) uploadRow.get("PATCH_ID");
                Integer languageID = (Integer) uploadRow.get("LANGUAGEID");
                Integer uploadType = (Integer) uploadRow.get("TYPE");
                String externalURL = (String) uploadRow.get("EXTERNAL_DOWNLOAD_URL");
                String checkSum = (String) uploadRow.get("CHECKSUM");
                String checkSumType = (String) uploadRow.get("CHECKSUM_TYPE");

                // The lookup matches on patch and language because PMPatchLocation keeps one entry
                // per language of a patch.
                Criteria patchNameCri = new Criteria(new Column("PMPatchLocation", "PATCHID"), patchID, QueryConstants.EQUAL);
                Criteria langIdCri = new Criteria(new Column("PMPatchLocation", "LANGUAGEID"), languageID, QueryConstants.EQUAL);
                patchNameCri = patchNameCri.and(langIdCri);
                DataObject patchNameDO = DataAccess.get("PMPatchLocation", patchNameCri);
                if (!patchNameDO.isEmpty()) {
                    // getRow returns a single row, so if several locations match only one of them
                    // supplies PATCHNAME.
                    Row patchNameRow = patchNameDO.getRow("PMPatchLocation");
                    String patchName = (String) patchNameRow.get("PATCHNAME");
                    Long patchLocationId = EPMPatchUtil.getInstance().getPatchLocationId(patchID, languageID);
                    // The published flag is fixed at 1 for every entry, whatever ISVALREQUIRED
                    // holds in the database.
                    Integer isValReq = 1;
                    JSONObject detailsObject = new JSONObject();
                    detailsObject.put("PATCH_NAME", patchName);
                    // TYPE is published as a string ("0" or "1"), while IS_VAL_REQUIRED and
                    // PMPATCH_LOCATION_ID stay numeric.
                    detailsObject.put("TYPE", uploadType.toString());
                    detailsObject.put("EXTERNAL_DOWNLOAD_URL", externalURL);
                    detailsObject.put("CHECKSUM", checkSum);
                    detailsObject.put("CHECKSUM_TYPE", checkSumType);
                    detailsObject.put("IS_VAL_REQUIRED", isValReq);
                    detailsObject.put("PMPATCH_LOCATION_ID", patchLocationId);
                    //Adding the language object to the patchID keys to the uploadpatchJSON
                    JSONObject langObject = new JSONObject();
                    langObject.put(languageID.toString(), detailsObject);
                    JSONArray patchArray = new JSONArray();
                    // Reusing the existing array lets the later languages of a patch collect under
                    // the same key instead of replacing the first one.
                    if(uploadJSON.has(patchID.toString())){
                        patchArray = uploadJSON.getJSONArray(patchID.toString());
                    }
                    patchArray.put(langObject);
                    uploadJSON.put(patchID.toString(), patchArray);
                }
            }
        }
        return uploadJSON;
    }

    /**
     * Builds the same JSON as the ArrayList overload. It differs only in the publishing step: the
     * metadata update touches just the given customer, and generateCustomerMetaData is not called.
     */
    public static void generateUploadedPatchJSON(Long customerID, Set<Integer> platformIdsForUploadPatch){
        try{
            Criteria successCriteria=new Criteria(Column.getColumn("UploadedPatchDetails", "STATUS_ID"), 221,QueryConstants.EQUAL);
            DataObject uploadDO =DataAccess.get("UploadedPatchDetails",successCriteria);
            byte[] uploadJSONBytes;
            if(uploadDO != null && !uploadDO.isEmpty()){
                JSONObject uploadPatchJSON= getUploadPatchJSONFromDO(uploadDO);
                uploadJSONBytes = uploadPatchJSON.toString().replaceAll("\\\\\\\\", "/").getBytes();
            } else {
                logger.log(Level.INFO, "No rows to in Upload Patch Tables so skipping JSON generation");
                String emptyJSON = "{}";
                uploadJSONBytes = emptyJSON.getBytes();
            }
            generateUploadPatchJSONFile(uploadJSONBytes,customerID,platformIdsForUploadPatch);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in generating uploaded patch json.", e);
        }
    }

    /**
     * Catches its own exceptions, so a write or zip failure in the customer-scoped path only
     * reaches the log.
     */
    private static void generateUploadPatchJSONFile(byte[] uploadJSONBytes,Long customerId,Set<Integer> platFormIds) {
        try {
            String uploadPatchFileName = getUploadedPatchesJSONPath();
            // The JSON must be written before archiving, because the zip packs the whole
            // uploaded-patches directory, which holds this file.
            ApiFactoryProvider.getFileAccessAPI().writeFile(uploadPatchFileName, uploadJSONBytes);
            String fullClientDataPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "patch-resources";

            // The archive goes next to the directory as uploaded-patches.zip. The Boolean is
            // unboxed by the if below, and any exception from that step is caught by this method's
            // catch.
            Boolean status = new ScanXmlGenerator().archiveCompleteDirToZip(fullClientDataPath + File.separator + "uploaded-patches", fullClientDataPath + File.separator + "uploaded-patches" + ".zip");
            if (status) {
                // Platform ID 1 selects the windows key and 2 the mac key. Other IDs in the set
                // update no metadata, though the zip is still rebuilt.
                if (platFormIds.contains(1)) {
                    DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("windows-uploaded-patches-zip", customerId);
                }
                if(platFormIds.contains(2)){
                    DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("mac-uploaded-patches-zip", customerId);
                }
            }else{
                logger.log(Level.WARNING, "Exception in generating uploaded patch zip.");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while generating uploadPatchJson file ", e);
        }

    }

    /**
     * Raw list: contains(1) boxes to Integer, so the list must hold Integer values. A Long 1L in
     * the list would not match, and no metadata key would be updated.
     */
    private static void generateUploadPatchJSONFile(byte[] uploadJSONBytes,ArrayList platforms) throws Exception {
        String uploadPatchFileName = getUploadedPatchesJSONPath();
        ApiFactoryProvider.getFileAccessAPI().writeFile(uploadPatchFileName, uploadJSONBytes);

        boolean isWindowsPatchUploaded = platforms.contains(1);
        boolean isMacPatchUploaded = platforms.contains(2);
        String fullClientDataPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "patch-resources";

        Boolean status = new ScanXmlGenerator().archiveCompleteDirToZip(fullClientDataPath + File.separator + "uploaded-patches", fullClientDataPath + File.separator + "uploaded-patches" + ".zip");
        if (status) {
            // Marks the zip as changed for every managed customer, then regenerates their metadata
            // so the new entries take effect.
            Long[] customerIds = CustomerInfoUtil.getInstance().getManagedCustomers();
            PatchMetaUtil patchMetaUtil = new PatchMetaUtil();
            if (isWindowsPatchUploaded) {
                patchMetaUtil.addOrUpdateCustomerMeta("windows-uploaded-patches-zip", customerIds);
            }
            if(isMacPatchUploaded){
                patchMetaUtil.addOrUpdateCustomerMeta("mac-uploaded-patches-zip", customerIds);
            }
            DCMetaDataUtil.getInstance().generateCustomerMetaData(customerIds);
        }else{
            logger.log(Level.WARNING, "Exception in generating uploaded patch zip.");
        }
    }

    /**
     * Gives <clientDataDir>/patch-resources/uploaded-patches/uploaded-patches.json, inside the
     * directory that generateUploadPatchJSONFile zips.
     */
    public static String getUploadedPatchesJSONPath(){
        String fileName = "uploaded-patches" + ".json";
        String uploadPatchJSONPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator +
                "patch-resources" + File.separator +
                "uploaded-patches" + File.separator + fileName;
        return uploadPatchJSONPath;
    }
    /**
     * @desc  Generate deleted patches xml and upload resource json for user defined patches
     * @param platformList
     * @param flavorList
     * @throws Exception
     */
    public static void generateXMLsForUploadPatch(ArrayList platformList, ArrayList flavorList) throws Exception {
        // The deleted-patches XML is generated first and the uploaded-patches JSON second, both
        // from the same platform list. The JSON step swallows its own errors, while an exception
        // from the XML step propagates to the caller.
        PatchStoreCleanupUtil.getInstance().generateDeletedPatchesXMLForDirectDownload(platformList, flavorList);
        generateUploadedPatchJSON(platformList);
    }


    /**
     * @param patchId
     * @param langId
     * @return
     * @desc  Get checksum details from UploadedPatchDetails table for a given patchid and langid from the EPM persistence.
     */
    public static HashMap<String, String> getCheckSumAndTypeFromUploadedPatchDetails(Long patchId, Integer langId){
        // Returns an empty map both when no row exists and when the query fails, so callers cannot
        // tell those cases apart. The query goes to the EPM persistence, not to SyMUtil's
        // persistence used by the other table methods here.
        HashMap<String, String> checksum = new HashMap<String, String>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UploadedPatchDetails"));
            Column uploadIDColn = Column.getColumn("UploadedPatchDetails", "UPLOAD_ID");
            Column checksumVal = Column.getColumn("UploadedPatchDetails", "CHECKSUM");
            Column checksumType = Column.getColumn("UploadedPatchDetails", "CHECKSUM_TYPE");
            selectQuery.addSelectColumn(uploadIDColn);
            selectQuery.addSelectColumn(checksumVal);
            selectQuery.addSelectColumn(checksumType);
            Criteria crt = new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"), (Object)patchId, QueryConstants.EQUAL);
            Criteria crt1 = new Criteria(Column.getColumn("UploadedPatchDetails", "LANGUAGEID"), (Object) langId, QueryConstants.EQUAL);
            selectQuery.setCriteria(crt.and(crt1));
            DataObject dobj = ApiFactory.getEPMPersistence().get(selectQuery);
            if(!dobj.isEmpty()){
                // Only the first matching row is read; UPLOAD_ID is selected but not returned.
                Row row = dobj.getFirstRow("UploadedPatchDetails");
                checksum.put("CHECKSUM", (String) row.get("CHECKSUM"));
                checksum.put("CHECKSUM_TYPE", (String) row.get("CHECKSUM_TYPE"));
            }
        } catch(Exception e){
            logger.log(Level.WARNING, "Exception in getting checksum from UPLOADEDPATCHDETAILS : ", e);
        }
        return checksum;
    }



    /**
     * @param patchId
     * @param languageID
     * @return
     * @desc Checks if patch is already uploaded to UploadedPatchDetails for the given patchID and languageID.
     */
    public static boolean isUploadedPatch(long patchId, int languageID){
        // Also returns false when the query throws, so an error reads the same as "not uploaded".
        boolean isUploadedPatch=false;
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UploadedPatchDetails"));
            Criteria uploadCrit = new Criteria(Column.getColumn("UploadedPatchDetails","PATCH_ID"),patchId,QueryConstants.EQUAL);
            uploadCrit = uploadCrit.and(new Criteria(Column.getColumn("UploadedPatchDetails","LANGUAGEID"),languageID,QueryConstants.EQUAL));
            selectQuery.setCriteria(uploadCrit);
            selectQuery.addSelectColumn(Column.getColumn("UploadedPatchDetails", "*"));
            DataObject dao = SyMUtil.getPersistence().get(selectQuery);
            if(!dao.isEmpty()) {
                isUploadedPatch=true;
            }
        }catch(Exception ex){
            logger.log(Level.WARNING,"Exception while fetching patch from the uploaded patch table",ex);
        }
        return isUploadedPatch;
    }

    /**
     * @param uploadDetails
     * @return
     * @desc To insert a row in the table "UploadedPatchDetails"
     */
    public static boolean addUploadedPatch(HashMap uploadDetails){
        // Returns true both on insert and when a row already exists for the patch and language;
        // false means an exception, such as a missing patchID, fileID or languageID, or an int key
        // that is absent and fails to unbox.
        boolean status = true;
        try{
            Long patchID = (Long)uploadDetails.get("patchID");
            Long fileID = (Long)uploadDetails.get("fileID");
            int languageID = (int)uploadDetails.get("languageID");
            Criteria uploadCrit = new Criteria(Column.getColumn("UploadedPatchDetails","PATCH_ID"),patchID,QueryConstants.EQUAL);
            uploadCrit = uploadCrit.and(Column.getColumn("UploadedPatchDetails","LANGUAGEID"),languageID,QueryConstants.EQUAL);
            DataObject uploadPatchDO = SyMUtil.getPersistence().get("UploadedPatchDetails",uploadCrit);
            // Check-then-insert keyed on patch and language: a second upload of the same pair
            // leaves the first row, with its status and checksum, unchanged.
            if(uploadPatchDO.isEmpty()){
                // statusID and uploadType are unboxed to int, so they must be present only on the
                // insert path. Absent values raise an exception that is caught below and returns
                // false.
                int statusID = (int)uploadDetails.get("statusID");
		int uploadType = (int) uploadDetails.get("uploadType");
                String externalURL = (String)uploadDetails.get("externalURL");
		Long uploadedTime = (Long) uploadDetails.get("uploadedTime");
		Long uploadedBy = (Long) uploadDetails.get("uploadedBy");
		Long fileSize = (Long) uploadDetails.get("fileSize");
		String remarks = (String) uploadDetails.get("remarks");
                String remarksArgs = (String)uploadDetails.get("remarksArgs");
                String checksum = (String) uploadDetails.get("checksum");
                String checksumType = (String) uploadDetails.get("checksumType");
                Row uploadPatchRow = new Row("UploadedPatchDetails");
                uploadPatchRow.set("PATCH_ID", patchID);
                uploadPatchRow.set("LANGUAGEID", languageID);
                uploadPatchRow.set("FILE_ID", fileID);
                uploadPatchRow.set("STATUS_ID", statusID);
                uploadPatchRow.set("EXTERNAL_DOWNLOAD_URL", externalURL);
                uploadPatchRow.set("SIZE", fileSize);
                uploadPatchRow.set("TYPE", uploadType);
                uploadPatchRow.set("UPLOADED_TIME", uploadedTime);
                uploadPatchRow.set("UPLOADED_BY",uploadedBy);
                uploadPatchRow.set("REMARKS", remarks);
                uploadPatchRow.set("REMARKS_ARGS", remarksArgs);
                uploadPatchRow.set("CHECKSUM", checksum);
                uploadPatchRow.set("CHECKSUM_TYPE", checksumType);
                // The new row goes into the empty DataObject returned by the lookup, which is then
                // persisted as a whole.
                uploadPatchDO.addRow(uploadPatchRow);
                SyMUtil.getPersistence().add(uploadPatchDO);
            } else{
                logger.log(Level.INFO,"Data already available in UploadedPatchDetails for the given patchID: "+patchID+" and languageID: "+languageID);
            }

        }catch(Exception ex){
            logger.log(Level.WARNING,"Exception while inserting data to the uploaded patch table",ex);
            status = false;
        }
        return status;
    }

    /**
     * @param patch_id
     * @param languageID
     * @desc To delete a patch from the  table "UploadedPatchDetails"
     */
    public static void deleteUploadedPatch(long patch_id, int languageID){
        try{
            Criteria criteria = new Criteria(Column.getColumn("UploadedPatchDetails","PATCH_ID"),patch_id,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UploadedPatchDetails","LANGUAGEID"),languageID,QueryConstants.EQUAL));
            // Deleting by criteria on both key columns removes every row for that patch and
            // language; with no match it does nothing. Errors are only logged.
            SyMUtil.getPersistence().delete(criteria);
        }catch(Exception ex){
            logger.log(Level.WARNING,"Exception while deleting patch from the uploaded patch table",ex);
        }
    }



    /**
     * @return
     * @description To check the flag, whether the upload feature is enabled or not
     */
    public static boolean isUploadEnabled(){
        String uploadPatchEnabled = PatchUtil.getInstance().getPatchDBParameter("UploadPatchEnabled");
        // Only the exact lowercase string "true" enables uploads; null, "TRUE" or any other value
        // gives false.
        boolean uploadEnabled = (uploadPatchEnabled != null && uploadPatchEnabled.equals("true")) ? Boolean.TRUE : Boolean.FALSE;
        return uploadEnabled;
    }

    /**
     * @param languagesInNetwork
     * @return
     * @description  To get all the patches for the view only connects.
     */
    public static ArrayList getMissingUploadPatch(ArrayList languagesInNetwork) {
        // Works in three steps: enabled, non-superseded patches with scope status 202 or 203;
        // those patches plus their dependencies; and the ones with a location entry in
        // UploadPatchList for the given languages. The result is de-duplicated through a HashSet,
        // so its order is unspecified. On an exception it returns whatever was collected so far,
        // which is empty unless the final loop had started.
        Set patches = new HashSet();

        try{
            Set allPatches = new HashSet();
            Set mainPatches = new HashSet();
            //fetching enabled patches.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ScopeAffPatchStatus"));
            selectQuery.addJoin(new Join("ScopeAffPatchStatus", "CustomerScopeRel", new String[]{"SUMMARY_SCOPE_ID"}, new String[]{"SUMMARY_SCOPE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ScopeAffPatchStatus", "Patch", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));

            Criteria criteria;
            // Which superseded filter applies depends on whether the superseded-patches extension
            // is supported. The extension criteria need PatchDetails and PMPatchType joined, so
            // those joins are added only in that branch.
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                selectQuery.addJoin(new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
                criteria = PatchDBHandler.getSupersededPatchExtensionSupportCri();
            } else {
                criteria = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
            }
            criteria = criteria.and(new Criteria(Column.getColumn("ScopeAffPatchStatus", "STATUS_ID"), new int[]{202, 203}, QueryConstants.IN));
            selectQuery.setCriteria(criteria);
            // DISTINCT because the scope join can return the same patch once per scope.
            selectQuery.setDistinct(Boolean.TRUE);
            selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
            DataObject mainPatchDO = SyMUtil.getPersistence().get(selectQuery);
            if (!mainPatchDO.isEmpty()) {
                Iterator iterator = mainPatchDO.getRows("Patch");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    long patchId = (Long) row.get("PATCHID");
                    mainPatches.add(patchId);
                }
            }
            allPatches.addAll(mainPatches);
            // Dependencies are added so that patches needed by the affected patches are reported
            // too, when they also need a manual upload.
            ArrayList dependencyPatches = EPMPatchUtil.getInstance().getDependencyPatchesList(new ArrayList<>(mainPatches));
            allPatches.addAll(dependencyPatches);
            SelectQuery uploadQuery = new SelectQueryImpl(Table.getTable("UploadPatchList"));
            uploadQuery.addJoin(new Join("UploadPatchList", "PMPatchLocation", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.INNER_JOIN));
            Criteria uploadCriteria = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), allPatches.toArray(), QueryConstants.IN);
            // languagesInNetwork limits the match to location entries whose language is present in
            // the network.
            uploadCriteria = uploadCriteria.and(Column.getColumn("PMPatchLocation", "LANGUAGEID"), languagesInNetwork.toArray(), QueryConstants.IN);
            uploadQuery.setCriteria(uploadCriteria);
            uploadQuery.setDistinct(Boolean.TRUE);
            uploadQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PMLOCATIONID"));
            uploadQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATCHID"));
            DataObject uploadDO = SyMUtil.getPersistence().get(uploadQuery);
            if (!uploadDO.isEmpty()) {
                Iterator uploadIterator = uploadDO.getRows("PMPatchLocation");
                while (uploadIterator.hasNext()) {
                    Row row = (Row) uploadIterator.next();
                    long patchId = (Long) row.get("PATCHID");
                    patches.add(patchId);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception while fetching missing patch for the upload patch view. ",exp);
        }
        return new ArrayList<>(patches);
    }

    // Values of ISVALREQUIRED: whether PMPatchLocation already holds a checksum for the patch
    private static final int CONTAINS_CHECKSUM_IN_DB = 1;
    /**
     * ISVALREQUIRED 0: there is no stored checksum, so the user supplies one for external URLs, or
     * one is generated for uploaded files.
     */
    private static final int NOT_CONTAINS_CHECKSUM_IN_DB = 0;

    /**
     * @description To upload the patches
     */
    public static HashMap processUploadData(HashMap uploadDetails) throws Exception {
        // Returns a map with "statuscode" and a localized "status": "200" on success, "405" for
        // rejected input and "500" for any exception. Steps run in order: read the request, look
        // up the patch name and checksum state, reject Linux patches, settle the checksum, require
        // https for external URLs, log the start event, move and check an uploaded file, then
        // record it and republish.
        HashMap hashMap = new HashMap();
        try {
            // A missing userName or patchName throws here and ends in the "500" response.
            String owner = uploadDetails.get("userName").toString();
            Long customerID = (Long) uploadDetails.get("customerId");
            String storePath = "";
            String webPathUrl = "";
            // The uploader's ID comes from the authentication API, not from uploadDetails.
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            Long patchId = (Long) uploadDetails.get("patchId");
            // Fails early when no patch name is given in the request
            uploadDetails.get("patchName").toString();
            int languageId = (int) uploadDetails.get("languageId");
            int uploadType = (int) uploadDetails.get("uploadType");
            Long fileID = (Long) uploadDetails.get("fileID");
            Boolean uploadViaDCServer = (Boolean) uploadDetails.get("uploadViaDCServer");
            String checksum = (String) uploadDetails.get("checksum");
            String checksumType = (String) uploadDetails.get("checksumType");
            // "--" marks a missing path; the https check below rejects it for external URLs.
            String path = (String) uploadDetails.getOrDefault("path", "--"); //Give Path Parameter in the Request Object in case of External URL
            // This map supplies PATCHNAME, ISVALREQUIRED, CHECKSUM and CHECKSUM_TYPE from the
            // patch location extension data.
            HashMap<String, String> checksumDetails = EPMPatchUtil.getInstance().getCheckSumAndTypeFromPMPatchLocationExtn(patchId, languageId);
            if(checksumDetails.get("PATCHNAME")==null || checksumDetails.get("PATCHNAME").isEmpty()){
                logger.log(Level.SEVERE, "Upload failed, due to no patch name present. For the given patch id");
	        throw new Exception("Patch name not available in tableName");
            }
            // A missing ISVALREQUIRED counts as 0 (no stored checksum), and a non-numeric value
            // throws and gives "500". Values other than 0 and 1 match neither branch below, so the
            // checksum and type from the request are kept as given.
            int isValRequired = Integer.parseInt(checksumDetails.getOrDefault("ISVALREQUIRED","0"));
            // The stored name is the patch ID, a hyphen, then the patch name: patch 1001 named
            // abc.msu becomes 1001-abc.msu.
            String fileName = patchId + "-" + checksumDetails.get("PATCHNAME");
            Long fileSize = 0L;
            FileAccess dcFileAccess = new FileAccess();
            // Stays true for external URLs, which have no file to move, so they go straight to
            // being recorded.
            boolean storeFile = Boolean.TRUE;
            ArrayList patches = new ArrayList<>();
            patches.add(patchId);
            boolean isExternalUrl = uploadType == 1;

            logger.log(Level.INFO, "Initiated the upload patch for patchid- {0}, UploadDetails : {1}", new Object[]{patchId, uploadDetails.toString()});

            // Linux patches are rejected with "405" before anything is logged or changed.
            if (!EPMDataProvider.getInstance().isLinuxPlatFormPatches(patches)) {
                if (isValRequired == NOT_CONTAINS_CHECKSUM_IN_DB && (isExternalUrl)) // No checksum in DB and the patch is given as an external URL.
                {
                    //Priority 1 . we will take checksum provided by the user.
                    if (checksum.isEmpty() || checksumType.isEmpty()) {
                        hashMap.put("statuscode", "405");
                        hashMap.put("status", I18N.getMsg("dc.patch.checksum_details_required", new Object[]{}));
                        return hashMap;
                    }
                    boolean  isFIPSEnabled=  EMSFIPSUtils.isFIPSModeEnabled();
                    // Turns the numeric type code from the request into a name, for example "3"
                    // gives "SHA256". A non-numeric code throws and gives "500".
                    checksumType = getChecksumType(checksumType);
                    // The FIPS comparison runs on the name returned by getChecksumType.
                    if(isFIPSEnabled && !ChecksumType.SHA_256.getValue().equals(checksumType)){// MD5,SHA-1 hash are weak algorithm so they should be not accepted.
                        hashMap.put("statuscode", "405");
                        hashMap.put("status", I18N.getMsg("dc.patch.sha256_checksum_required", new Object[]{}));
                        return hashMap;
                    }
                    logger.log(Level.INFO, "IsValRequired = 0 DBChecksum - {0}, ChecksumType - {1}", new Object[]{checksum, checksumType});
                } else if (isValRequired == CONTAINS_CHECKSUM_IN_DB) { //Priority 2 . we will take  checksum already stored in db
                    // With a stored checksum, the database value wins over anything in the request
                    // and is lowercased before validation.
                    checksum = checksumDetails.get("CHECKSUM").toLowerCase();
                    checksumType = checksumDetails.get("CHECKSUM_TYPE");
                    logger.log(Level.INFO, "IsValRequired = 1 Provided Checksum - {0}, Provided ChecksumType - {1}", new Object[]{checksum, checksumType});
                }
                if (isExternalUrl) {
                    if(path.equals("--") || !path.startsWith("https")) {
                        hashMap.put("statuscode", "405");
                        hashMap.put("status", I18N.getMsg("dc.patch.https_url_required", new Object[]{}));
                        logger.log(Level.INFO, "External URL Not in HTTPS, URL : {0}", new Object[]{path});
                        return hashMap;
                    }
                }
                // Event argument format is "<patchId>@@@<owner>", for example 1001@@@admin. It is
                // also reused as the remarks arguments on the stored row.
                String remarkArgs = patchId + "@@@" + owner;
                // The start event is written before any file handling, so a later failure leaves a
                // start event with no matching event 3120.
                DCEventLogUtil.getInstance().addEvent(3121, owner, null, "dc.patch.common.PATCH_UPLOAD_INITIATED", remarkArgs, true, customerID);

                // Type 0 is a file already uploaded into DCFiles; external URLs (type 1) skip this
                // block, keeping fileSize 0 and empty storePath and webPathUrl.
                if (uploadType == 0) {
                    DataObject fileDO = dcFileAccess.getFileDetailsDOWithoutCustomerID(fileID, "PatchMgmt");
                    Row dcfilesRow = fileDO.getRow("DCFiles");
                    path = (String) dcfilesRow.get("FILE_SYSTEM_LOCATION");
                    fileSize =(Long) dcfilesRow.get("CONTENT_LENGTH");
                    if (isValRequired == CONTAINS_CHECKSUM_IN_DB) {
                        // If the file does not match the stored checksum, or validation throws,
                        // the uploaded file is deleted and the request ends with "405".
                        if(isChecksumValid(path, checksum, checksumType) == false) {
                            dcFileAccess.deleteFile(fileID);
                            hashMap.put("statuscode", "405");
                            hashMap.put("status", I18N.getMsg("dc.patch.upload_failed_invalid_file", new Object[]{}));
                            logger.log(Level.INFO, "Checksum Validation Failed, File Deleted.");
                            return hashMap;
                        }
                    } else if (isValRequired == NOT_CONTAINS_CHECKSUM_IN_DB) {
                        // Without a stored checksum, a SHA-256 of the uploaded file replaces any
                        // checksum sent in the request.
                        checksum = ChecksumProvider.getInstance().GetSHA256CheckSum(path);
                        checksumType = ChecksumType.SHA_256.getValue();
                        logger.log(Level.INFO, "IsValRequired = 0 Generated Checksum - {0}, Generated ChecksumType - {1}", new Object[]{checksum, checksumType});
                    }
                    boolean isSAS = CustomerInfoUtil.isSAS();
                    String storeDir = SyMUtil.getSyMParameter("storedir");
                    String cloudPatchRepo = "patchrepository" + File.separator + CustomerInfoUtil.getInstance().getCustomerId() + File.separator + "patchuploads";
                    // The target is a per-customer cloud folder
                    // (patchrepository/<customerId>/patchuploads) on SAS, and the storedir
                    // parameter otherwise. The directory is created only in the non-SAS case.
                    String locationDir = isSAS ? cloudPatchRepo : storeDir;
                    String uploadPath = locationDir + File.separator + fileName;
                    storePath = uploadPath;
                    if (!isSAS && !ApiFactoryProvider.getFileAccessAPI().isFileExists(locationDir)) {
                        ApiFactoryProvider.getFileAccessAPI().createDirectory(locationDir);
                    }
                    // REPLACE_EXISTING lets a re-upload of the same patch name overwrite the
                    // earlier file. The move result decides whether the upload is recorded.
                    storeFile = ApiFactoryProvider.getFileAccessAPI().moveFile(path, uploadPath, StandardCopyOption.REPLACE_EXISTING);
                    // The recorded path is the full upload path on SAS, or /store/<fileName>
                    // otherwise. On Windows, \store\1001-abc.msu becomes the web path
                    // /store/1001-abc.msu on the next line.
                    path = isSAS? uploadPath : File.separator + "store" + File.separator + fileName;
                    webPathUrl = path.replace("\\", "/");
                    dcFileAccess.updateFilePathAndName(fileID, path, fileName);
                }

                // For external URLs, path still holds the user's https URL, which is stored as
                // EXTERNAL_DOWNLOAD_URL.
                if (storeFile) {
                    HashMap uploadProps = new HashMap();
                    uploadProps.put("patchID", patchId);
                    uploadProps.put("languageID", languageId);
                    uploadProps.put("fileID", fileID);
                    // Writes 221, the status that generateUploadedPatchJSON and
                    // uploadedPatchDetailJoin select.
                    uploadProps.put("statusID", 221);
                    uploadProps.put("externalURL", path);
                    uploadProps.put("uploadType", uploadType);
                    uploadProps.put("fileSize", fileSize);
                    uploadProps.put("uploadedTime", System.currentTimeMillis());
                    uploadProps.put("uploadedBy", userId);
                    uploadProps.put("remarks", "dc.common.SUCCESS");
                    uploadProps.put("remarksArgs", remarkArgs);
                    uploadProps.put("checksum", checksum);
                    uploadProps.put("checksumType", checksumType);
                    boolean isUploadPatchSuccess = PatchUploadUtil.addUploadedPatch(uploadProps);

                    // addUploadedPatch also returns true when a row already exists, so a repeat
                    // upload still refreshes the store path through storePathToDB.
                    if (isUploadPatchSuccess) {
                        EPMPatchUtil.getInstance().storePathToDB(patchId, languageId, fileSize, webPathUrl, storePath, STATUS_AVAILABLE, 221, true, "dc.patch.uploaded_successfully", null, 0, false, userId, customerID);
                    }
                    // The steps from here to the end of the block run whether or not the row was
                    // added, and the response is "200" unless one of them throws.
                    ArrayList platformList = new ArrayList();
                    platformList.add(EPMDataProvider.getInstance().getPlatformType(patchId));
                    ArrayList flavourList = new ArrayList();
                    flavourList.add(EPMPatchUtil.getInstance().getOSFlavorID(patchId));
                    // Removes deleted-patch entries that match the new file name, so the upload is
                    // not listed as deleted in the XML generated next.
                    Criteria cri = EPMCriteriaProvider.getInstance().getDeletedPatchesCleanupCri(fileName);
                    EPMPatchUtil.getInstance().deletedPatchesTableCleanup(cri);
                    // Resets collection versions before the XML and JSON are regenerated.
                    PatchUploadUtil.updateUploadedPatchCollectionResetVersion(patchId, languageId);
                    PatchUploadUtil.generateXMLsForUploadPatch(platformList, flavourList);
                    hashMap.put("statuscode", "200");
                    hashMap.put("status", I18N.getMsg("dc.patch.uploaded_successfully", new Object[]{}));
                    DCEventLogUtil.getInstance().addEvent(3120, owner, null, "dc.patch.common.PATCH_UPLOAD", remarkArgs, true, customerID);
                    logger.log(Level.INFO, "Patch Uploaded Successfully");
                } else {
                    hashMap.put("statuscode", "405");
                    hashMap.put("status", I18N.getMsg("dc.patch.upload_failed", new Object[]{}));
                }

            } else {
                hashMap.put("statuscode", "405");
                hashMap.put("status", I18N.getMsg("dc.patch.upload_linux_patch_not_supported", new Object[]{}));
                return hashMap;
            }
        } catch (Exception e) {
            // Any exception, including bad casts of request values, is turned into "500" with a
            // generic failure message.
            hashMap.put("statuscode", "500");
            hashMap.put("status", I18N.getMsg("dc.patch.upload_failed", new Object[]{}));
            logger.log(Level.SEVERE, "PATCH UPLOAD FAILED", e);
        }
        return hashMap;
    }

    /**
     * Returns false on any exception, so an unreadable file is treated like a checksum mismatch
     * and gets deleted by the caller.
     */
    private static boolean isChecksumValid(String path, String checksum, String checksumType) {
        try {
            return ChecksumProvider.getInstance().ValidateFileCheckSum(path, checksum, checksumType);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "checksum validation failed", e);
            return false;
        }
    }

    /**
     * Maps 1 to "MD5", 2 to "SHA1" and 3 to "SHA256". null or any other number falls back to
     * "MD5", and a non-numeric string throws NumberFormatException.
     */
    private static String getChecksumType(String checksumTypeString) {
        if(checksumTypeString!=null) {
            Integer checksumType = Integer.parseInt(checksumTypeString);
            if (checksumType.equals(1)) {
                return "MD5";
            } else if (checksumType.equals(2)) {
                return "SHA1";
            } else if (checksumType.equals(3)) {
                return "SHA256";
            }
        }
        return "MD5";
    }

    /**
     * @param patchId
     * @param languageId
     * @description To update the collection version for the uploaded patch
     */

    private static void updateUploadedPatchCollectionResetVersion(long patchId, int languageId) {
        // Calls UpdateCollectionVersionTask.executeTask directly with one patch-and-language entry
        // in "failedPatches", isBinaryUpdated "true" and an empty collectionID.
        Properties customProps = new Properties();
        HashMap patchDetails = new HashMap();
        patchDetails.put("patchId", patchId);
        patchDetails.put("languageId", languageId);
        customProps.put("failedPatches", new ArrayList<>(Arrays.asList(patchDetails)));
        customProps.put("isBinaryUpdated", "true");
        customProps.put("collectionID", "");
        UpdateCollectionVersionTask updateCollectionVersionTask = new UpdateCollectionVersionTask();
        updateCollectionVersionTask.executeTask(customProps);
    }

    /**
     * @return uploadPatchList
     * @description To get the IDs of the patches in PMPatchLocation that are listed in UploadPatchList
     */

    public static List<String> getUploadPatchList(){
        // Returns IDs as strings, one per joined location row, so a patch uploaded for several
        // languages appears once per language. Errors give an empty or partial list, logged at
        // INFO.
        List<String> uploadPatchList = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PMPatchLocation"));
            selectQuery.addJoin(new Join("PMPatchLocation", "UploadPatchList",
                    new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PMLOCATIONID"));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchLocation", "PATCHID"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("PMPatchLocation");

            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                uploadPatchList.add(String.valueOf(row.get("PATCHID")));
            }
        }catch (Exception e){
            logger.log(Level.INFO,"Exception in getUploadPatchList :" + e);
        }
        return uploadPatchList;
    }



    /**
     * Runs getUploadRequiredPatchesSelectQuery and turns each row into a map keyed
     * "Patch.PATCHID", "UploadedPatchDetails.STATUS_ID", "PMPatchLocation.LANGUAGEID" and
     * "dependencyFor", with nulls turned into "". The function then reduces the maps; empty input
     * returns early without querying.
     */
    public static <T> List<T> getUploadPatches(List<Long> patchIds, Function<List<HashMap<String, String>>, List<T>> function) {
        logger.log(Level.INFO, () -> "PatchUploadUtil::getUploadPatches called. patchIDs=" + patchIds);

        if (patchIds.isEmpty()) {
            return new ArrayList<>();
        }

        Column patchPatchID = Column.getColumn("Patch", "PATCHID");
        Column statusIDCol = Column.getColumn("UploadedPatchDetails","STATUS_ID");
        Column pmPatchLocationLangIDCol = Column.getColumn("PMPatchLocation","LANGUAGEID");
        Column dependencyForCol = Column.getColumn("PatchDependencies","PATCHID");

        SelectQuery sq = getUploadRequiredPatchesSelectQuery(patchIds);
        List<HashMap<String, String>> data = new ArrayList<>();

        // Try-with-resources closes both the DataSet and the connection; the DataSet is declared
        // second, so it closes first.
        try(Connection conn = RelationalAPI.getInstance().getConnection();
            DataSet ds = RelationalAPI.getInstance().executeQuery(sq, conn)) {
            while (ds.next()) {
                HashMap<String, String> hm = new HashMap<>();
                // Values are read by Column.toString(), which only works because the query aliased
                // each column with that same string.
                Optional<Object> patchID = Optional.ofNullable(ds.getValue(patchPatchID.toString()));
                Optional<Object> statusID = Optional.ofNullable(ds.getValue(statusIDCol.toString()));
                Optional<Object> langID = Optional.ofNullable(ds.getValue(pmPatchLocationLangIDCol.toString()));
                // Holds PatchDependencies.PATCHID from the left join on DEPENDENCYPATCHID, meaning
                // the patch that depends on this row's patch.
                Optional<Object> dependencyFor = Optional.ofNullable(ds.getValue(dependencyForCol.toString()));

                hm.put(patchPatchID.toString(), patchID.map(Object::toString).orElse(""));
                hm.put(statusIDCol.toString(), statusID.map(Object::toString).orElse(""));
                hm.put(pmPatchLocationLangIDCol.toString(), langID.map(Object::toString).orElse(""));
                hm.put("dependencyFor", dependencyFor.map(Object::toString).orElse(""));

                data.add(hm);
            }
        } catch (SQLException | QueryConstructionException e) {
            logger.log(Level.SEVERE, "Exception occurred in PatchUploadUtil::getUploadRequiredPatches", e);
            // On query failure the function is not applied and an empty list is returned.
            return new ArrayList<>();
        }
        return function.apply(data);
    }

    /**
     * With strictUploadCheck, only dependency patches without a status-221 upload row are
     * returned; otherwise every dependency patch that has an UploadPatchList entry is returned.
     * patchIDs is cast to ArrayList, so another List type raises ClassCastException, which is
     * caught and gives an empty list.
     */
    public static List<Long> getUploadReqDepPatchesFor(List<Long> patchIDs, boolean strictUploadCheck) {
        try {
            Function<List<HashMap<String, String>>, List<Long>> function = strictUploadCheck
                    ? uploadRequiredPatchId()
                    : uploadPatch();
            List depPatches = EPMPatchUtil.getInstance().getDependencyPatchesList((ArrayList) patchIDs);
            return depPatches.isEmpty() ? new ArrayList<>() : getUploadPatches(depPatches, function);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in PatchUploadUtil::getUploadReqDepPatchesFor", e);
            return new ArrayList<>();
        }
    }

    /**
     * Counts by stepping through the rows; the query groups by PMLOCATIONID, so this is the number
     * of distinct location entries. Errors return 0.
     */
    public static Integer getUploadRequiredPatchesCount() {
        SelectQuery sq = PatchUploadUtil.getUploadRequiredPMLocationIDSelectQuery();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery(sq, c)) {
            int count = 0;
            while (ds.next()) {
                count++;
            }
            return count;
        } catch (SQLException | QueryConstructionException e) {
            logger.log(Level.SEVERE, "Exception occurred in PatchUploadUtil::getUploadRequiredPatchesCount", e);
            return 0;
        }
    }
    /**
     * Lists patch IDs from UploadPatchList whose location's patch appears in CollectionToPatch or
     * InstallPatchConfig. Grouping keeps each patch once even when it has several languages or
     * configurations.
     */
    public static List<Long> getUploadRequiredPatchFromCollection(){
        Column pmpatchLocationPatchId = Column.getColumn("PMPatchLocation", "PATCHID");
        Join pmpatchLocation = new Join(
                "UploadPatchList",
                "PMPatchLocation",
                new String[]{"PMLOCATIONID"},
                new String[]{"PMLOCATIONID"},
                Join.INNER_JOIN
        );

        SelectQuery sq = new SelectQueryImpl(Table.getTable("UploadPatchList"));
        sq.addJoin(pmpatchLocation);
        sq.addJoin(getUploadRequiredPatchWithDependencyJoin(Table.getTable("PMPatchLocation"),"PATCHID"));
        sq.addSelectColumn(pmpatchLocationPatchId);
        sq.setGroupByClause(new GroupByClause( Arrays.asList(pmpatchLocationPatchId)));

        try (Connection connection = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery(sq, connection)) {

            List<Long> patchList = new ArrayList<>();
            while (ds.next()) {
                // Column 1 is the only selected column, PMPatchLocation.PATCHID.
                Optional.ofNullable(ds.getValue(1))
                        .ifPresent(patch -> patchList.add(Long.parseLong(patch.toString())));
            }

            return patchList;
        } catch (SQLException | QueryConstructionException e) {
            logger.log(Level.WARNING, "Exception occurred during PatchID extraction from collection", e);
            return new ArrayList<>();
        }
    }

    /**
     * Lists the distinct dependency patch IDs of every patch that appears in CollectionToPatch or
     * InstallPatchConfig.
     */
    public static List<Long> getDependencyPatchesFromCollections(){
        Column dependencyPatchId = Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID");
        Table patchDependencies = Table.getTable("PatchDependencies");
        SelectQuery sq = new SelectQueryImpl(patchDependencies);
        sq.addJoin(getUploadRequiredPatchWithDependencyJoin(patchDependencies,"PATCHID"));
        sq.addSelectColumn(dependencyPatchId);
        sq.setGroupByClause(new GroupByClause(Collections.singletonList(dependencyPatchId)));

        try (Connection connection = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery(sq, connection)) {

            List<Long> patchList = new ArrayList<>();
            while (ds.next()) {
                Optional.ofNullable(ds.getValue(1))
                        .ifPresent(patch -> patchList.add(Long.parseLong(patch.toString())));
            }

            return patchList;
        } catch (SQLException | QueryConstructionException e) {
            logger.log(Level.WARNING, "Exception occurred during PatchID extraction from collection", e);
            return new ArrayList<>();
        }
    }


    /**
     * @param selectedPatchIDs PatchID's to limit records
     * @return select query joining UploadPatchList with PMPatchLocation, Patch, PatchDetails,
     *         UploadedPatchDetails and PatchDependencies; every selected column is aliased by its "Table.COLUMN" name
     */
    public static SelectQuery getUploadRequiredPatchesSelectQuery(List<Long> selectedPatchIDs) {
        // Language "0" is appended to the languages found in the network, so location entries with
        // that language ID always pass the filter.
        List<String> langIDs = PatchUtil.getInstance().getLanguagesInNetwork();
        langIDs.add("0");

        Column patchPatchID = new Column("Patch", "PATCHID");
        Column patchDetailsPatchID = new Column("PatchDetails", "PATCHID");
        Column pmPatchLocationPatchID = new Column("PMPatchLocation", "PATCHID");
        Column pmPatchLocationLangID = new Column("PMPatchLocation", "LANGUAGEID");
        Column pmPatchLocationPMLocationID = new Column("PMPatchLocation", "PMLOCATIONID");
        Column uploadPatchListPMLocationID = new Column("UploadPatchList", "PMLOCATIONID");
        Column uploadedPatchDetailsUploadID = new Column("UploadedPatchDetails", "UPLOAD_ID");
        Column statusID = new Column("UploadedPatchDetails","STATUS_ID");
        Column dependencyID = new Column("PatchDependencies","DEPENDENCYID");
        Column dependencyPatchID = new Column("PatchDependencies","DEPENDENCYPATCHID");
        Column patchDependencyPatchID = new Column("PatchDependencies","PATCHID");
        Column uploadedPatchDetailsPatchID = new Column("UploadedPatchDetails","PATCH_ID");
        Column uploadedPatchDetailsLangID = new Column("UploadedPatchDetails","LANGUAGEID");

        List<Column> columnArrayList = Stream.of(
                patchPatchID, pmPatchLocationPatchID, pmPatchLocationLangID, pmPatchLocationPMLocationID, uploadPatchListPMLocationID, uploadedPatchDetailsUploadID, statusID,
                patchDetailsPatchID, dependencyID, dependencyPatchID, patchDependencyPatchID).collect(Collectors.toList());

        // Each column is aliased to its "Table.COLUMN" string, which is the key getUploadPatches
        // reads back.
        columnArrayList.forEach(column -> column.setColumnAlias(column.toString()));

        // UploadedPatchDetails sub query table
        SelectQuery uploadPatchDetailsSQ = new SelectQueryImpl(Table.getTable("UploadedPatchDetails"));

        uploadPatchDetailsSQ.addSelectColumn(Column.getColumn("UploadedPatchDetails", "PATCH_ID"));
        uploadPatchDetailsSQ.addSelectColumn(Column.getColumn("UploadedPatchDetails", "LANGUAGEID"));
        uploadPatchDetailsSQ.addSelectColumn(Column.getColumn("UploadedPatchDetails", "UPLOAD_ID"));
        uploadPatchDetailsSQ.addSelectColumn(Column.getColumn("UploadedPatchDetails", "STATUS_ID"));

        // The derived table reuses the base table's name, so the "UploadedPatchDetails.*" columns
        // in the criteria and selects resolve against this subquery.
        DerivedTable updDerivedTable = new DerivedTable("UploadedPatchDetails", uploadPatchDetailsSQ);

        // Join criteria
        Criteria pmPatchLocationJoinCri = new Criteria(uploadPatchListPMLocationID, pmPatchLocationPMLocationID, QueryConstants.EQUAL).and(new Criteria(pmPatchLocationLangID, langIDs.toArray(), QueryConstants.IN));
        // The patch-ID filter sits in the inner-join condition, so location entries of patches
        // outside selectedPatchIDs drop out of the result.
        Criteria patchJoinCri = new Criteria(patchPatchID, pmPatchLocationPatchID, QueryConstants.EQUAL).and(patchPatchID, selectedPatchIDs.toArray(), QueryConstants.IN);
        Criteria uploadPatchDetailsCri = new Criteria(uploadedPatchDetailsPatchID, patchPatchID,QueryConstants.EQUAL).and(new Criteria(pmPatchLocationLangID, uploadedPatchDetailsLangID, QueryConstants.EQUAL));

        // JOIN
        Join pmPatchLocation = new Join("UploadPatchList", "PMPatchLocation",pmPatchLocationJoinCri, Join.INNER_JOIN);
        Join patch = new Join("PMPatchLocation", "Patch", patchJoinCri, Join.INNER_JOIN);
        Join patchDetails = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
        // A left join keeps patches with no upload row; their STATUS_ID comes back null and
        // becomes "" in getUploadPatches.
        Join uploadedPatchDetails = new Join(Table.getTable("Patch"), updDerivedTable, uploadPatchDetailsCri, Join.LEFT_JOIN);
        // A left join on DEPENDENCYPATCHID fans out: a patch with two dependent patches gives two
        // rows, which the reducing functions collapse with distinct() where they need to.
        Join patchDependencies = new Join("Patch","PatchDependencies", new String[]{"PATCHID"},new String[]{"DEPENDENCYPATCHID"},Join.LEFT_JOIN);

        SelectQuery sq = new SelectQueryImpl(Table.getTable("UploadPatchList"));
        columnArrayList.forEach(sq::addSelectColumn);
        sq.addJoin(pmPatchLocation);
        sq.addJoin(patch);
        sq.addJoin(patchDetails);
        sq.addJoin(uploadedPatchDetails);
        sq.addJoin(patchDependencies);

        return sq;
    }

    /**
     * Selects UploadPatchList location IDs that pass several filters together: a network language
     * or "0", the superseded filter, no successful upload row, and a patch that either appears in
     * CollectionToPatch or InstallPatchConfig or matched through the dependency joins.
     */
    private static SelectQuery getUploadRequiredPMLocationIDSelectQuery() {
        final int yetToUpload = 1;

        List<String> langIDs = PatchUtil.getInstance().getLanguagesInNetwork();
        langIDs.add("0");

        Column uploadPatchListPMLocationID = Column.getColumn("UploadPatchList", "PMLOCATIONID");
        Column pmPatchLocationLangID = Column.getColumn("PMPatchLocation", "LANGUAGEID");
        Column uploadPatchDetailsStatusID = Column.getColumn("UploadedPatchDetails", "STATUS_ID");

        Criteria pmPatchLocationCri = new Criteria(pmPatchLocationLangID, langIDs.toArray(), QueryConstants.IN);
        Criteria supersedeCri = getSupersede();
        // The joined UploadedPatchDetails table only holds status-221 rows, so a location with no
        // successful upload gets null here and passes.
        Criteria yetToUploadCri = new Criteria(uploadPatchDetailsStatusID, yetToUpload, QueryConstants.EQUAL).or(new Criteria(uploadPatchDetailsStatusID, null, QueryConstants.EQUAL));

        Join pmpatchLocation = new Join("UploadPatchList", "PMPatchLocation", new String[]{"PMLOCATIONID"}, new String[]{"PMLOCATIONID"}, Join.INNER_JOIN);
        Join patch = new Join("PMPatchLocation", "Patch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
        Join patchDetails = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
        Join pmpatchType = new Join("Patch","PMPatchType", new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN);

        SelectQuery sq = new SelectQueryImpl(Table.getTable("UploadPatchList"));
        sq.addJoin(pmpatchLocation);
        sq.addJoin(patch);

        // Both union branches alias their column to this name, so the derived table exposes a
        // single PATCH_ID_1 column to join on.
        String PATCH_ID = "PATCH_ID_1";

        SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
        SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("InstallPatchConfig"));

        subQuery1.addSelectColumn(new Column("CollectionToPatch", "PATCHID", PATCH_ID));
        subQuery2.addSelectColumn(new Column("InstallPatchConfig", "PATCH_ID", PATCH_ID));

        UnionQuery subQuery = new UnionQueryImpl(subQuery1, subQuery2,true);
        DerivedTable derivedTable = new DerivedTable("UploadPatchQuery",subQuery);

        final String UPLOAD_PATCH_QUERY = "UploadPatchQuery";
        Column uploadPatchQueryPatchId = new Column(UPLOAD_PATCH_QUERY, PATCH_ID);
        Column pmpatchLocationPatchID = Column.getColumn("PMPatchLocation", "PATCHID");
        Criteria joinCri = new Criteria(uploadPatchQueryPatchId, pmpatchLocationPatchID, QueryConstants.EQUAL);

        Table baseTable = new Table("PMPatchLocation");
        // A left join keeps every location, and the criteria below then keep only those matched by
        // this join or by the dependency join.
        sq.addJoin(new Join(baseTable,derivedTable,joinCri,Join.LEFT_JOIN));
        sq.addJoin(new Join(derivedTable,new Table("PatchDependencies"), new String[]{PATCH_ID},new String[]{"PATCHID"},Join.LEFT_JOIN));
        // The alias "dependencies" separates the location entries of dependency patches from the
        // main PMPatchLocation table in the same query.
        sq.addJoin(new Join(Table.getTable("PatchDependencies"),Table.getTable("PMPatchLocation","dependencies"), new String[]{"DEPENDENCYPATCHID"},new String[]{"PATCHID"},Join.LEFT_JOIN));
        sq.addJoin(uploadedPatchDetailJoin());
        sq.addJoin(patchDetails);
        sq.addJoin(pmpatchType);

        sq.addSelectColumn(uploadPatchListPMLocationID);
        // Grouping by location ID removes the duplicates created by the union and dependency
        // joins.
        sq.setGroupByClause(new GroupByClause(Arrays.asList(uploadPatchListPMLocationID)));

        Criteria loadCri = pmPatchLocationCri.and(supersedeCri).and(yetToUploadCri);
        Criteria criteria = new Criteria(new Column("dependencies", "PATCHID"), null, QueryConstants.NOT_EQUAL);
        criteria = criteria.or(new Criteria(new Column(UPLOAD_PATCH_QUERY, PATCH_ID), null, QueryConstants.NOT_EQUAL));
        loadCri = loadCri.and(criteria);
        sq.setCriteria(loadCri);
        return sq;

    }

    /**
     * Returns "patchId_languageId" keys, for example 1001_3, for store entries with status 221 or
     * 222. Statuses are compared as strings, and an empty set comes back when nothing matches or
     * the query fails.
     */
    public static Set<String> getDownloadSuccessPatches(List<String> patches) {
        Set<String> result = new HashSet<>();
        Column patch = new Column("PatchStoreLocation","PATCHID");
        Column language = new Column("PatchStoreLocation","LANGUAGEID");
        Column statusID = new Column("PatchStoreLocation","STATUS_ID");
        Criteria includePatch = new Criteria(
                patch,
                patches.toArray(),
                QueryConstants.IN
        );
        Criteria downloadSuccess = new Criteria(
                statusID,
                Arrays.asList("221", "222").toArray(),
                QueryConstants.IN
        );
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
        sq.setCriteria(includePatch.and(downloadSuccess));
        sq.addSelectColumn(patch);
        sq.addSelectColumn(language);

        try {
            DataObject dataObject = DataAccess.get(sq);
            if (dataObject.isEmpty()) {
                return result;
            }
            Iterator rows= dataObject.getRows("PatchStoreLocation");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                result.add(
                        row.get("PATCHID") + "_" + row.get("LANGUAGEID")
                );
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception occurred in PatchUploadUtil::getDownloadSuccessPatches", e);
        }
        return result;
    }

    /**
     * Three cases: the extension's own criteria when it is supported; otherwise non-superseded
     * patches of the supported patch types when superseded patches are enabled; otherwise
     * non-superseded patches with PMPatchType STATUS 0.
     */
    private static Criteria getSupersede() {
        Column patchIsSuperseded = Column.getColumn("Patch", "ISSUPERCEDED");
        Column pptStatus = Column.getColumn("PMPatchType", "STATUS");
        Criteria criteria;
        if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
            criteria = PatchDBHandler.getSupersededPatchExtensionSupportCri();
        } else if (PatchDBHandler.isSupersededPatchesEnabled()) {
            criteria = new Criteria(patchIsSuperseded, 0, QueryConstants.EQUAL)
                    .and(new Criteria(pptStatus, PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
        } else {
            criteria = new Criteria(patchIsSuperseded, 0, QueryConstants.EQUAL)
                    .and(new Criteria(pptStatus, 0, QueryConstants.EQUAL));
        }
        return criteria;
    }

    /**
     * An inner join on joinColumn = PATCH_ID_1 keeps only rows whose patch appears in
     * CollectionToPatch or InstallPatchConfig.
     */
    private static Join getUploadRequiredPatchWithDependencyJoin(Table joinTable, String joinColumn){
        final String PATCH_ID = "PATCH_ID_1";
        return new Join(
                joinTable,
                getUploadPatchQueryDT(),
                new String[]{joinColumn},
                new String[]{PATCH_ID},
                Join.INNER_JOIN
        );
    }

    /**
     * Builds a fresh union derived table on each call, with the same alias used inside
     * getUploadRequiredPMLocationIDSelectQuery.
     */
    private static DerivedTable getUploadPatchQueryDT() {
        final String PATCH_ID = "PATCH_ID_1";
        SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
        SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("InstallPatchConfig"));

        subQuery1.addSelectColumn(new Column("CollectionToPatch", "PATCHID", PATCH_ID));
        subQuery2.addSelectColumn(new Column("InstallPatchConfig", "PATCH_ID", PATCH_ID));

        UnionQuery subQuery = new UnionQueryImpl(subQuery1, subQuery2, true);
        return new DerivedTable("UploadPatchQuery",subQuery);
    }

    /**
     * The join condition also accepts locations whose patch is a dependency of a collection patch.
     * getDependencyPatchesFromCollections runs its query while this join is being built, and the
     * IDs are fixed into the condition at that point.
     */
    private static Join getUploadRequiredPatchWithDependencyJoin(){
        final String PATCH_ID = "PATCH_ID_1";
        final String UPLOAD_PATCH_QUERY = "UploadPatchQuery";
        Column uploadPatchQueryPatchId = new Column(UPLOAD_PATCH_QUERY, PATCH_ID);
        Column pmpatchLocationPatchID = Column.getColumn("PMPatchLocation", "PATCHID");
        Criteria joinCri = new Criteria(uploadPatchQueryPatchId, pmpatchLocationPatchID, QueryConstants.EQUAL)
                .or(new Criteria(pmpatchLocationPatchID,getDependencyPatchesFromCollections().toArray(),QueryConstants.IN));

        Table baseTable = new Table("PMPatchLocation");
        return new Join(
                baseTable,
                getUploadPatchQueryDT(),
                joinCri,
                Join.INNER_JOIN
        );
    }

    /**
     * Left-joins each location to its status-221 UploadedPatchDetails row on patch and language.
     * The ConfigStatusDefn join adds no selected column, and the derived table keeps the base
     * table's name so outer criteria can use UploadedPatchDetails.STATUS_ID.
     */
    private static Join uploadedPatchDetailJoin(){
        Column uploadPatchDetailsUploadID = Column.getColumn("UploadedPatchDetails", "UPLOAD_ID");
        Column uploadPatchDetailsPatchID = Column.getColumn("UploadedPatchDetails", "PATCH_ID");
        Column uploadPatchDetailsLangID = Column.getColumn("UploadedPatchDetails", "LANGUAGEID");
        Column uploadPatchDetailsStatusID = Column.getColumn("UploadedPatchDetails", "STATUS_ID");

        Criteria subQueryCri = new Criteria(uploadPatchDetailsStatusID, 221, QueryConstants.EQUAL);
        // Left outer join of uploadedPatchDetails
        Join configStatusDefn = new Join("UploadedPatchDetails", "ConfigStatusDefn", new String[]{"STATUS_ID"}, new String[]{"STATUS_ID"}, Join.LEFT_JOIN);
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UploadedPatchDetails"));
        subQuery.addJoin(configStatusDefn);

        Stream.of(uploadPatchDetailsUploadID, uploadPatchDetailsPatchID, uploadPatchDetailsLangID, uploadPatchDetailsStatusID)
                .forEachOrdered(subQuery::addSelectColumn);
        subQuery.setCriteria(subQueryCri);

        DerivedTable subQueryDT = new DerivedTable("UploadedPatchDetails", subQuery);
        return new Join(
                Table.getTable("PMPatchLocation"),
                subQueryDT,
                new String[] { "PATCHID", "LANGUAGEID" },
                new String[] { "PATCH_ID", "LANGUAGEID" },
                Join.LEFT_JOIN
        );
    }

    /**
     * Returns every distinct patch ID in row order; for example, rows for 5, 5 and 7 give [5, 7].
     */
    public static Function<List<HashMap<String, String>>, List<Long>> uploadPatch() {
        Column patchPatchID = Column.getColumn("Patch", "PATCHID");
        return patchData -> patchData.stream()
                .map(map -> map.get(patchPatchID.toString()))
                .mapToLong(patchId -> Long.parseLong(patchId.toString()))
                .boxed()
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Keeps rows whose status is anything but "221", including the "" produced for patches with no
     * upload row. For example, (5,"221"), (7,"") and (7,"") give [7].
     */
    public static Function<List<HashMap<String, String>>, List<Long>> uploadRequiredPatchId() {
        final String UPLOAD_SUCCESS = "221";
        Column patchPatchID = Column.getColumn("Patch", "PATCHID");
        Column statusIDCol = Column.getColumn("UploadedPatchDetails","STATUS_ID");
        return patchData -> patchData.stream()
                .filter(map -> !map.get(statusIDCol.toString()).equals(UPLOAD_SUCCESS))
                .map(map -> map.get(patchPatchID.toString()))
                .mapToLong(patchId -> Long.parseLong(patchId.toString()))
                .boxed()
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Keeps only the successful-upload row maps whole, language and dependencyFor included.
     */
    public static Function<List<HashMap<String, String>>, List<HashMap<String, String>>> uploadedPatchData() {
        final String UPLOAD_SUCCESS = "221";
        Column statusIDCol = Column.getColumn("UploadedPatchDetails","STATUS_ID");
        return patchData -> patchData.stream()
                .filter(map -> map.get(statusIDCol.toString()).equals(UPLOAD_SUCCESS))
                .collect(Collectors.toList());
    }

    /**
     * Maps rows to patch ID strings without removing duplicates.
     */
    public static Function<List<HashMap<String, String>>, List<String>> toPatchId() {
        String patchId = Column.getColumn("Patch", "PATCHID").toString();
        return uploadPatchData -> uploadPatchData.stream()
                .map(patchData -> patchData.get(patchId))
                .collect(Collectors.toList());
    }

    /**
     * Returns the IDs from patchIds, as strings and in their order, that the input list lacks; for
     * example, patchIds [5,7] with input ["5"] gives ["7"]. It fits after toPatchId through
     * andThen.
     */
    public static Function<List<String>, List<String>> findIdsOnlyPresentIn(List<Long> patchIds) {
        return ids -> patchIds.stream()
                .map(Object::toString)
                .filter(id -> !ids.contains(id))
                .collect(Collectors.toList());
    }

    /**
     * Like toPatchId but parsed to Long; an empty patch ID string would throw
     * NumberFormatException.
     */
    public static Function<List<HashMap<String, String>>, List<Long>> toLongPatchId() {
        String patchId = Column.getColumn("Patch", "PATCHID").toString();
        return uploadPatchData -> uploadPatchData.stream()
                .map(patchData -> patchData.get(patchId))
                .mapToLong(Long::parseLong)
                .boxed()
                .collect(Collectors.toList());
    }

    /**
     * Collects the PMPatchType platform IDs of every UploadedPatchDetails row, whatever its
     * status, in the form generateUploadedPatchJSON(Long, Set) expects. Errors leave the set empty
     * or partial.
     */
    public static Set<Integer> getPlatformIdsForUploadedPatches() {
        Set<Integer> platformIds = new HashSet<>(3);
        SelectQuery platformIdsForUploadedPatchesQuery = new SelectQueryImpl(new Table("UploadedPatchDetails"));

        Column updPatchIdCol = Column.getColumn("UploadedPatchDetails", "PATCH_ID");
        Column pmptPatchIdCol = Column.getColumn("PMPatchType", "PATCHID");
        Criteria criteriaForPMPTJoin = new Criteria(updPatchIdCol, pmptPatchIdCol, QueryConstants.EQUAL);
        Join pmptJoin = new Join(new Table("UploadedPatchDetails"), new Table("PMPatchType"), criteriaForPMPTJoin, Join.INNER_JOIN);
        platformIdsForUploadedPatchesQuery.addJoin(pmptJoin);

        Column platformId = Column.getColumn("PMPatchType", "PLATFORM_ID");
        platformIdsForUploadedPatchesQuery.addSelectColumn(platformId);

        GroupByColumn grpByPlatformId = new GroupByColumn(platformId, false);
        List<GroupByColumn> groupByColumnList = new ArrayList<>();
        groupByColumnList.add(grpByPlatformId);
        GroupByClause groupByClause0 = new GroupByClause(groupByColumnList);
        platformIdsForUploadedPatchesQuery.setGroupByClause(groupByClause0);

        try {
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(platformIdsForUploadedPatchesQuery);
            while (dmDataSetWrapper.next()) {
                platformIds.add((Integer) dmDataSetWrapper.getValue("PLATFORM_ID"));
            }

            logger.log(Level.INFO, "Uploaded Patches Platform Id's are : " + platformIds);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Caught Exception in getPlatformIdsForUploadedPatches : ", e);
        }
        return platformIds;
    }

    /**
     * This method will return the linked How-To URL for a patch if uploaded with a URL. Otherwise it will return null.
     *
     * @param pmlocationId PMLocationId of patch
     * @return how-To URL
     */
    public static String isHowToURLLinkedForPatch(Long pmlocationId) {
        // Returns the HOWTOURL of the first UploadPatchList row for the location; it is null when
        // there is no row, when the column is empty or when the query fails.
        String URLString = null;
        try {
            Criteria criteria = new Criteria(
                    Column.getColumn("UploadPatchList", "PMLOCATIONID"),
                    pmlocationId,
                    QueryConstants.EQUAL
            );
            DataObject dataObject = DataAccess.get("UploadPatchList", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("UploadPatchList");
                URLString = (String) row.get("HOWTOURL");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception occurred in isHowToURLLinkedForPatch: " + e);
        }
        return URLString;
    }
}
