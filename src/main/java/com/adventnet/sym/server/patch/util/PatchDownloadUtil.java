/*
 * Manages patch-download settings. It reads the DownloadSettings flags, resets DownloadSettings
 * and DownloadWindowDetails to defaults, and caches the IDs of patches with PMPatchType TYPE 4
 * under AV_PATCHES_LIST. The reset path writes the window first, schedules it, and then rewrites
 * the settings row. It also pushes DOWNLOAD_WINDOW_ENABLED and the two download flags into master
 * metadata for every customer and regenerates it. The update methods only add metadata parameters
 * a customer lacks, then regenerate that customer's metadata.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchDownloadUtil {

    private static final Logger LOGGER = Logger.getLogger("PatchManagementLogger");
    /**
     * Receives the errors that the non-throwing methods catch and log.
     */
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    private final EPMPatchUtil epmPatchUtil = EPMPatchUtil.getInstance();

    /**
     * Read once each time an object is constructed.
     */
    private final String LOCAL_STORE_DIR = SyMUtil.getSyMParameter("storedir"); // NO I18N

    private static final String WEB_STORE_PATH = "/store"; // NO I18N
    private static final String STATUS_AVAILABLE = "AVAILABLE";
    private static final String STATUS_DLOAD_FAILED = "DLOAD_FAILED";

    private static PatchDownloadUtil instance ;

    /**
     * Each call constructs a new object, so the per-object fields above are re-read on every call.
     */
    public static synchronized PatchDownloadUtil getInstance() {
        return new PatchDownloadUtil();
    }

    private PatchDownloadUtil() {
    }

    /**
     * Reads the first DownloadSettings row and returns false when the table is empty. A null
     * column value throws when it is unboxed to the primitive return type.
     */
    public boolean getDownloadApprovedMissingPatchesValue() throws Exception {
        Boolean downloadApprovedMissingPatches = false;
        SelectQuery query = new SelectQueryImpl(Table.getTable("DownloadSettings"));
        query.addSelectColumn(Column.getColumn("DownloadSettings", "*")); //No I18N
        query.setCriteria(null);
        DataObject dataObject = DataAccess.get(query);
        if (!dataObject.isEmpty()) {
            downloadApprovedMissingPatches = (Boolean) dataObject.getFirstValue("DownloadSettings", "DOWNLOAD_APPROVED_MISSING_PATCHES");
        }

        return downloadApprovedMissingPatches;
    }

    /**
     * Same lookup as getDownloadApprovedMissingPatchesValue, but reads the
     * DOWNLOAD_ALL_MISSING_PATCHES column.
     */
    public boolean getDownloadAllMissingPatchesValue() throws Exception {
        Boolean downloadApprovedMissingPatches = false;
        SelectQuery query = new SelectQueryImpl(Table.getTable("DownloadSettings"));
        query.addSelectColumn(Column.getColumn("DownloadSettings", "*")); //No I18N
        query.setCriteria(null);
        DataObject dataObject = DataAccess.get(query);
        if (!dataObject.isEmpty()) {
            downloadApprovedMissingPatches = (Boolean) dataObject.getFirstValue("DownloadSettings", "DOWNLOAD_ALL_MISSING_PATCHES");
        }
        return downloadApprovedMissingPatches;
    }

    public void setAVPatchesInCache(){
        try {
            // The old entry is removed first, so an empty result leaves no key instead of a stale
            // list.
            if(CacheAccess.getListImpl().OrgCache.key("AV_PATCHES_LIST").get() != null){
                CacheAccess.getListImpl().OrgCache.key("AV_PATCHES_LIST").remove();
            }
            // getAvPatches returns an empty list on failure, so a failed query also leaves the
            // cache entry cleared.
            ArrayList<String> avPatches=getAvPatches();
            if(avPatches != null && avPatches.size() > 0){
                CacheAccess.getListImpl().OrgCache.key("AV_PATCHES_LIST").set(avPatches);
            }
        }catch(Exception e) {
            actionLogger.log(Level.SEVERE, "error occurred while setting av patches in cache", e);
        }
    }

    /**
     * Returns patch IDs as strings. A failure is logged and yields whatever IDs were collected
     * before it, possibly none.
     */
    private  ArrayList<String> getAvPatches(){
        ArrayList<String> avPatchesList = new ArrayList<String>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Patch"));
            query.addJoin(new Join("Patch", "PMPatchType",new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
            Criteria avCriteria = new Criteria(Column.getColumn("PMPatchType","TYPE"),Integer.valueOf(4),QueryConstants.EQUAL);
            // When the superseded-patches extension is supported, it joins PatchDetails and uses
            // the criteria from PatchDBHandler. Otherwise it applies the local ISSUPERCEDED and
            // status filters.
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()){
                Join patchDetailsJoin = new Join("Patch","PatchDetails",new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN);
                query.addJoin(patchDetailsJoin);
                query.setCriteria(avCriteria.and(PatchDBHandler.getSupersededPatchExtensionSupportCri()));
            }
            else {
                Criteria patchSupercedCrit = new Criteria(Column.getColumn("Patch","ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL);
                // Keeps only patch types whose STATUS is in the list returned by
                // SupportedPatchTypes.
                Criteria patchTypeCrit = new Criteria(Column.getColumn("PMPatchType","STATUS"), PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN);
                query.setCriteria(avCriteria.and(patchTypeCrit).and(patchSupercedCrit));
            }
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()){
                // Only the Patch rows are read, and each contributes its PATCHID.
                Iterator itr = dobj.getRows("Patch");
                while(itr.hasNext()){
                    Row r = (Row) itr.next();
                    Long PatchId = (Long) r.get("PATCHID");
                    avPatchesList.add(String.valueOf(PatchId));
                }
            }
        }catch(Exception e){
            actionLogger.log(Level.SEVERE ,"error occurred while getting AVPatches",e);
        }
        return avPatchesList;
    }

    /**
     * Replaces every window row with one window covering all seven days from 00:00 to 23:59, then
     * sets HAS_FULL_DOWNLOAD_WINDOW. If the add throws after the delete, the error is logged and
     * the cache flag is not set.
     */
    public void resetDownloadWindowValuesInDB(){
        try {
            Criteria criteria = null;
            // A null criteria deletes all rows of the table.
            DataAccess.delete("DownloadWindowDetails", criteria); //No I18N
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row row = new Row("DownloadWindowDetails");
            row.set("WINDOW_DAY_OF_WEEK", "1,2,3,4,5,6,7"); //No I18N
            row.set("WINDOW_START_TIME", "00:00"); //No i18N
            row.set("WINDOW_END_TIME", "23:59"); //No i18N
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
            CacheAccess.getBooleanImpl().OrgCache.key("HAS_FULL_DOWNLOAD_WINDOW").set(Boolean.TRUE);
        }catch(Exception e){
            actionLogger.log(Level.SEVERE, "error occurred while resetting download settings in DB", e);
        }
    }

    /**
     * Updates the first DownloadSettings row, or inserts one when the table is empty. In both
     * cases the two download flags and notification are off, EMAIL_ADDR is "--" and NOTIFY_TASK_ID
     * is null. Any exception is rethrown unchanged to the caller.
     */
    public void resetDownloadSettingsValuesInDB() throws Exception {
        try {
            Criteria criteria = null;
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("DownloadSettings", criteria); //No I18N
            if(!dataObject.isEmpty()) {
                Row downloadSettingsRow = dataObject.getRow("DownloadSettings");
                downloadSettingsRow.set("DOWNLOAD_ALL_MISSING_PATCHES", false); //No I18N
                downloadSettingsRow.set("DOWNLOAD_APPROVED_MISSING_PATCHES", false); //No I18N
                downloadSettingsRow.set("EMAIL_ADDR", "--");
                downloadSettingsRow.set("NOTIFY_ENABLE", Boolean.FALSE);
                downloadSettingsRow.set("NOTIFY_TASK_ID", null);
                dataObject.updateRow(downloadSettingsRow);
                persistence.update(dataObject);
            }
            else {
                dataObject = persistence.constructDataObject();
                Row downloadSettingsRow = new Row("DownloadSettings");
                downloadSettingsRow.set("DOWNLOAD_ALL_MISSING_PATCHES", false); //No I18N
                downloadSettingsRow.set("DOWNLOAD_APPROVED_MISSING_PATCHES", false); //No I18N
                downloadSettingsRow.set("EMAIL_ADDR", "--");
                downloadSettingsRow.set("NOTIFY_ENABLE", Boolean.FALSE);
                downloadSettingsRow.set("NOTIFY_TASK_ID", null);
                dataObject.addRow(downloadSettingsRow);
                persistence.add(dataObject);
            }
            DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
            // The flags are read back from the database after the write, so both download values
            // propagate as false, and every customer's master metadata is then regenerated.
            metaDataUtil.addOrUpdateMasterMetaDataParamForAllCustomers("DOWNLOAD_WINDOW_ENABLED", String.valueOf(PatchAPIFactoryProvider.getDownloadSettingsAPI().isWindowConfigured()));
            metaDataUtil.addOrUpdateMasterMetaDataParamForAllCustomers("DOWNLOAD_ALL_MISSING_PATCHES", String.valueOf(getDownloadAllMissingPatchesValue()));
            metaDataUtil.addOrUpdateMasterMetaDataParamForAllCustomers("DOWNLOAD_APPROVED_MISSING_PATCHES", String.valueOf(getDownloadApprovedMissingPatchesValue()));
            metaDataUtil.generateMasterMetaDataForAllCustomers();
        }catch(Exception ex){
            throw ex;
        }
    }

    /**
     * Resetting the window before the settings means the DOWNLOAD_WINDOW_ENABLED value pushed by
     * resetDownloadSettingsValuesInDB reflects the new full window. A failure at any step stops
     * the remaining steps and is only logged.
     */
    public void resetDownloadSettingsAndWindow(){
        try{
            resetDownloadWindowValuesInDB();
            PatchAPIFactoryProvider.getDownloadSettingsAPI().scheduleDownloadWindow();
            resetDownloadSettingsValuesInDB();
            // The download-settings scheduler is removed last, after the settings row has been
            // reset.
            PatchAPIFactoryProvider.getDownloadSettingsAPI().deleteSchedulerForDownloadSettings();
        }catch (Exception e){
            actionLogger.log(Level.SEVERE, "error occurred while resetting download settings for professional edition", e);
        }
    }

    /**
     * For each customer, only parameters whose current value is null are written, so existing
     * values are kept. Metadata is regenerated even when nothing was added. An exception stops the
     * loop for the remaining customers and logs only the message, without the stack trace.
     */
    public void updateDownloadWindowValuesForDS(){
        try{
            DCMetaDataUtil dcMetaDataUtil = new DCMetaDataUtil();
            List customers = CustomerInfoUtil.getInstance().getCustomerInfoList();
            for(int i = 0; i < customers.size(); i++){
                Properties customerProp = (Properties) customers.get(i);
                Long customerId = (Long)customerProp.get("CUSTOMER_ID");
                if(dcMetaDataUtil.getMasterMetaDataParam("DOWNLOAD_WINDOW_ENABLED", customerId) == null) {
                    dcMetaDataUtil.addOrUpdateMasterMetaDataParam("DOWNLOAD_WINDOW_ENABLED", String.valueOf(PatchAPIFactoryProvider.getDownloadSettingsAPI().isWindowConfigured()),customerId);
                }
                if(dcMetaDataUtil.getMasterMetaDataParam("DOWNLOAD_ALL_MISSING_PATCHES", customerId) == null) {
                    dcMetaDataUtil.addOrUpdateMasterMetaDataParam("DOWNLOAD_ALL_MISSING_PATCHES", String.valueOf(getDownloadAllMissingPatchesValue()),customerId);
                }
                if(dcMetaDataUtil.getMasterMetaDataParam("DOWNLOAD_APPROVED_MISSING_PATCHES", customerId) == null){
                    dcMetaDataUtil.addOrUpdateMasterMetaDataParam("DOWNLOAD_APPROVED_MISSING_PATCHES", String.valueOf(getDownloadApprovedMissingPatchesValue()),customerId);
                }
                if(dcMetaDataUtil.getMasterMetaDataParam("ManualApproveEnabled", customerId) == null) {
                    // The approval flag is read per customer, unlike the three download values,
                    // which come from global state.
                    String isManualApproveEnabled = String.valueOf(PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL"));
                    DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParam("ManualApproveEnabled", isManualApproveEnabled, customerId);
                }
                dcMetaDataUtil.generateMasterMetaData(customerId);
            }
        }catch(Exception e) {
            actionLogger.log(Level.SEVERE, "Exception while updating downloadWindowValues"+ e.getMessage());
        }
    }

    /**
     * Same fill-missing-then-regenerate steps as updateDownloadWindowValuesForDS, applied to a
     * single customer ID.
     */
    public void updateDownloadWindowValuesForCustomer(Long customerId){
        try{
            DCMetaDataUtil dcMetaDataUtil = new DCMetaDataUtil();
                if(dcMetaDataUtil.getMasterMetaDataParam("DOWNLOAD_WINDOW_ENABLED", customerId) == null) {
                    dcMetaDataUtil.addOrUpdateMasterMetaDataParam("DOWNLOAD_WINDOW_ENABLED", String.valueOf(PatchAPIFactoryProvider.getDownloadSettingsAPI().isWindowConfigured()),customerId);
                }
                if(dcMetaDataUtil.getMasterMetaDataParam("DOWNLOAD_ALL_MISSING_PATCHES", customerId) == null) {
                    dcMetaDataUtil.addOrUpdateMasterMetaDataParam("DOWNLOAD_ALL_MISSING_PATCHES", String.valueOf(getDownloadAllMissingPatchesValue()),customerId);
                }
                if(dcMetaDataUtil.getMasterMetaDataParam("DOWNLOAD_APPROVED_MISSING_PATCHES", customerId) == null){
                    dcMetaDataUtil.addOrUpdateMasterMetaDataParam("DOWNLOAD_APPROVED_MISSING_PATCHES", String.valueOf(getDownloadApprovedMissingPatchesValue()),customerId);
                }
                if(dcMetaDataUtil.getMasterMetaDataParam("ManualApproveEnabled", customerId) == null) {
                    String isManualApproveEnabled = String.valueOf(PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL"));
                    DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParam("ManualApproveEnabled", isManualApproveEnabled, customerId);
                }
                dcMetaDataUtil.generateMasterMetaData(customerId);
        }catch(Exception e) {
            actionLogger.log(Level.SEVERE, "Exception while updating downloadWindowValues"+ e.getMessage());
        }
    }


}
