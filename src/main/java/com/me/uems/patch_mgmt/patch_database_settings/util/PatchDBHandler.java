/*
 * Keeps the single-row PatchDBSettings record in step with an organisation-level cache map and
 * with the per-customer settings XML. The record switches patch coverage per platform (1 Windows,
 * 2 Mac, 3 Linux, as mapped in getTPPlatforms) and per update kind. Readers such as
 * getPatchDBSettings, getSelectedIDs and getSupersededMonthsFromCache look in the cache first,
 * then in the table, and finally call updateStaticVariables, which rebuilds every cache key from
 * the stored row. A save runs addOrUpdatePatchDataBaseSettings, then getChangedUpdatesJson and
 * patchDBSettingsHandling, which log the change and purge patch data for kinds switched off, and
 * then the generate methods that publish the row. Cached values are strings, so readers see a
 * table change only after updateStaticVariables rewrites the cache, or while a key is absent from
 * it.
 */
package com.me.uems.patch_mgmt.patch_database_settings.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.vulnerability.core.handler.VMPApplicationAddOnHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.common.util.PatchMetaUtil;
import com.me.uems.patch_mgmt.decline_patch.core.PatchDeclineHandler;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;
import com.me.uems.patch_mgmt.system_health_policy.util.SystemHealthPolicyUtil;
import com.me.uems.patch_mgmt.task.UpdateDBTaskUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PatchDBHandler {

    public static Boolean is_msp_customer = Boolean.FALSE;

    /**
     * Joined to each customer's client data directory to form the settings XML path, in
     * generatePatchDatabaseSettingsXML and in generatePatchDBSettingsWithoutMetaGeneration.
     */
    public static final String PATCH_DB_SETTINGS_FILE = "patch-database-settings.xml";

    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    /**
     * Instance logger, written only while patchDBSettingsHandling starts a patch summary
     * regeneration.
     */
    private Logger reportlogger = Logger.getLogger("PatchReportsLogger");
    /**
     * Records each settings change and the full text of every delete SQL that
     * performCleanUpForCrit runs.
     */
    private static Logger actionLogger = Logger.getLogger("PatchActionLogger");

    /**
     * Returns a new object on every call. Instances hold only a logger, so any instance behaves
     * the same and no state is shared through them.
     */
    public static PatchDBHandler getInstance() {
        return new PatchDBHandler();
    }

    /**
     * Three-stage lookup for a boolean column. The cache holds strings such as "true", so any
     * non-null cached value is parsed with Boolean.valueOf and ends the search. On a miss the
     * table row is read, and a non-null column value is put back into the cache. If that also
     * fails, updateStaticVariables rebuilds the cache and it is read again; a key still unknown
     * after all stages returns false, so missing settings read as disabled.
     */
    public static Boolean getPatchDBSettings(String columnName) 
    {
        HashMap patchDBStatus = getPatchDBSettingsCache();
        Boolean status = null;
        if(patchDBStatus.get(columnName)!= null){
            status = Boolean.valueOf(patchDBStatus.get(columnName).toString());
        }
        if (status == null) 
        {
            try 
            {
                Persistence persistence = (Persistence) SyMUtil.getPersistence();
                // A null criteria fetches the whole table; getRow then takes its first row, as the
                // code expects a single settings row.
                DataObject dataObject = persistence.get("PatchDBSettings", (Criteria) null);
                if (!dataObject.isEmpty()) 
                {
                    Row patchDbSettingsRow = dataObject.getRow("PatchDBSettings");
                    // A null column value leaves status null, so the rebuild stage below still
                    // runs.
                    Boolean dbValue = (Boolean) patchDbSettingsRow.get(columnName);
                    if (dbValue != null) 
                    {                        
                        status = dbValue;
                        // Stored in string form, the same form setPatchDBSettings writes, so later
                        // reads go through the Boolean.valueOf branch above.
                        patchDBStatus.put(columnName, status.toString());
                        // The whole map is written back because getPatchDBSettingsCache returns a
                        // new, unattached map when the cache has no entry, and changes to it would
                        // otherwise be lost.
                        setPatchDBSettingsCache(patchDBStatus);                       
                    }
                }
            }
            catch (Exception e) 
            {
                // Any read or cast failure here is logged and treated as a miss, so the rebuild
                // below still gets its chance.
                logger.log(Level.SEVERE,"Exception occurred ",e);
            }
            if(status == null)
            {
                // updateStaticVariables stores every enable flag before it calls
                // getPatchDBSettings itself. Those nested calls therefore find their keys in the
                // cache and do not come back into this rebuild path.
                PatchDBHandler.getInstance().updateStaticVariables(null);
                patchDBStatus = getPatchDBSettingsCache();
                 if(patchDBStatus.get(columnName)!= null){
                     status = Boolean.valueOf(patchDBStatus.get(columnName).toString());
                 }                
            }
        }
        // Reached when the first rebuild still left the key absent; a second rebuild is tried
        // before giving up.
        if (status == null) {
                PatchDBHandler.getInstance().updateStaticVariables(null);
                patchDBStatus = getPatchDBSettingsCache();
                status = (Boolean)patchDBStatus.get(columnName);
            }        
        return status != null ? status.booleanValue(): false;
    }
        
    /**
     * Cached ENABLE_SUPERSEDED flag read through getPatchDBSettings, so an unset value gives
     * false.
     */
    public static boolean isSupersededPatchesEnabled()
    {
        return getPatchDBSettings("ENABLE_SUPERSEDED");
    }
    /**
     * Delegates to getSupersededMonthsFromCache, so it may read the table when the cached value is
     * 0.
     */
    public static int getSupersededMonths()
    {       
        return getSupersededMonthsFromCache();
    }
    /**
     * Cutoff time for supported superseded patches: the first day of the month that lies
     * getSupersededMonths() months before the current month, at local midnight. The day is set to
     * 1 before the months are subtracted, so the result is a month start whatever today's day is.
     * For example, on day 20 of month 7 with 3 months the result is day 1 of month 4 at
     * 00:00:00.000; with 0 months it is the start of the current month.
     */
    public static long getSupersededMonthsInMills()
    {    
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -getSupersededMonths());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
    public static Criteria getSupersededPatchExtensionSupportCri(){
        // Matches a patch either when PatchDetails.RELEASEDTIME, compared with comparator code 4,
        // passes the cutoff from getSupersededMonthsInMills, or when Patch.ISSUPERCEDED and
        // PMPatchType.STATUS are each tested against 0 with code 0. The criteria name columns of
        // three tables, so the query it joins must include PatchDetails, Patch and PMPatchType.
        Criteria supercededCriteria = new Criteria(new Column("PatchDetails", "RELEASEDTIME"), getSupersededMonthsInMills(), 4);
        Criteria supercededCriteria2 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0,0).and(new Criteria(Column.getColumn("PMPatchType", "STATUS"),0,0));
        return supercededCriteria.or(supercededCriteria2);
    }
    /**
     * Same as the overload above, except that PMPatchType.STATUS is tested against the given array
     * with comparator code 8 instead of against 0, so the caller chooses the status values.
     */
    public static Criteria getSupersededPatchExtensionSupportCri(int[] supportedPMPatchType){
        Criteria supercededCriteria = new Criteria(new Column("PatchDetails", "RELEASEDTIME"), getSupersededMonthsInMills(), 4);
        Criteria supercededCriteria2 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0,0).and(new Criteria(Column.getColumn("PMPatchType", "STATUS"),supportedPMPatchType,8));
        return supercededCriteria.or(supercededCriteria2);
    }
    /**
     * Tests only the release time, with comparator code 7 against the same cutoff. Unlike the two
     * criteria above, it carries no superseded or status condition.
     */
    public static Criteria getCriForSupersededPatchesOlderThanExtensionMonth(){
        Column releaseTimeCol = new Column("PatchDetails", "RELEASEDTIME");
        return new Criteria(releaseTimeCol, PatchDBHandler.getSupersededMonthsInMills(), 7);
    }        
    /**
     * Reads the months value that updateStaticVariables caches as a one-element list string. For
     * "[6]" the brackets are stripped, "6" becomes [6] and 6 is returned; "[]" gives an empty list
     * and 0. When the result is 0 but superseded patches are enabled, the table value is read and,
     * if nonzero, cached again in bracketed form.
     */
    public static int getSupersededMonthsFromCache()
    {
        HashMap patchDBStatus = getPatchDBSettingsCache();
        ArrayList arrayList = new ArrayList();
        if(patchDBStatus.get("SUPERSEDED_MONTHS")!= null){
            String supercededMonthstr = patchDBStatus.get("SUPERSEDED_MONTHS").toString();
            if(supercededMonthstr != null)
            {
                    // Strips every "[" and "]" so that the list string written by
                    // setPatchDBSettings can be parsed by convertStrToIntegerList.
                    supercededMonthstr = supercededMonthstr.replaceAll("\\[|\\]", "");
                    arrayList = new ArrayList(convertStrToIntegerList(supercededMonthstr)); 
            }                
         }
        int status =0;
        if (!arrayList.isEmpty())
        {
            // Only the first element counts, because the cache holds a one-element list.
            status = Integer.parseInt(String.valueOf(arrayList.get(0)));
        }
        // The table is consulted only in the 0 case, so a nonzero cached value is used even if the
        // row has changed since it was cached.
        if(isSupersededPatchesEnabled() && status==0)
        {
          try 
          {
              Persistence persistence = (Persistence) SyMUtil.getPersistence();
              DataObject dataObject = persistence.get("PatchDBSettings", (Criteria)null);
              if (!dataObject.isEmpty()) {
                  Row patchDbSettingsRow = dataObject.getRow("PatchDBSettings");
                  // String.valueOf lets the column arrive as any numeric wrapper. A null column
                  // becomes "null", parseInt throws, and the catch below logs it and leaves 0.
                  int dbValue = Integer.parseInt(String.valueOf(patchDbSettingsRow.get("SUPERSEDED_MONTHS")));
                  if (dbValue != 0)
                  {
                      status = dbValue;
                      // Written in the same bracketed form, for example "[6]", that the parsing
                      // above expects.
                      patchDBStatus.put("SUPERSEDED_MONTHS", new ArrayList<Integer>(Collections.singletonList(status)).toString());
                      setPatchDBSettingsCache(patchDBStatus);
                  }
              }
          }
          catch(Exception e)
          {
            logger.log(Level.SEVERE, "Exception occurred ", e);
          }
        }
        return status;
    }    
    /**
     * True only when superseded patches are enabled, more than 3 months are configured, and either
     * the vulnerability add-on is on or CustomerInfoUtil.isVMPProduct() holds. For example, 3
     * months gives false and 4 months gives true when the other conditions hold.
     */
    public static boolean isSupersededPatchesExtensionSupported(){
        return isSupersededPatchesEnabled() && getSupersededMonths() > 3 && (VMPApplicationAddOnHandler.isVulnerabilityEnabled() || CustomerInfoUtil.isVMPProduct());
    }
    /**
     * With the extension supported, a patch qualifies when its Patch.ISSUPERCEDED is 1 or its
     * PMPatchType.STATUS is 6, and its release time is at or after the cutoff. Without the
     * extension only STATUS 6 counts. Each value is fetched separately by patch id, and any lookup
     * or parse failure is logged and gives false.
     */
    public static boolean isSupportedSupersededPatch(Long patchId){
        boolean isSupportedSupersededPatch = false;
        try {
            if(isSupersededPatchesExtensionSupported()){
                // If the lookup yields null, String.valueOf gives "null", which parseLong rejects,
                // so the patch falls through to the catch and the result is false.
                long releasedTime = Long.parseLong(String.valueOf((Object) DBUtil.getValueFromDB("PatchDetails", "PATCHID", (Object) patchId, "RELEASEDTIME")));
                int status = Integer.parseInt(String.valueOf((Object) DBUtil.getValueFromDB("PMPatchType", "PATCHID", (Object) patchId, "STATUS")));
                int isSuperseded = Integer.parseInt(String.valueOf((Object) DBUtil.getValueFromDB("Patch", "PATCHID", (Object) patchId, "ISSUPERCEDED")));
                return (isSuperseded == 1 || status == 6) && releasedTime >= getSupersededMonthsInMills();
            } else {
                int status = Integer.parseInt(String.valueOf((Object) DBUtil.getValueFromDB("PMPatchType", "PATCHID", (Object) patchId, "STATUS")));
                return status == 6;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in isSupportedSupersededPatch : ", ex);
        }
        return isSupportedSupersededPatch;
    }
    /**
     * Same three-stage lookup as getPatchDBSettings, but for list columns. A cached value like
     * "[1, 2, 5]" is stripped of brackets and parsed to [1, 2, 5]. A cached "[]" parses to an
     * empty list, which is not null, so it counts as found and the table is not consulted. The
     * result is never null; an empty list stands for nothing selected or nothing found.
     */
    public static List getSelectedIDs(String patchType) 
    {
       HashMap patchDBStatus = getPatchDBSettingsCache();
       List selectedIDs = null;
       String statusStr=null;
       if(patchDBStatus.get(patchType)!= null){
           statusStr = patchDBStatus.get(patchType).toString();
           if(statusStr != null)
           {
                statusStr = statusStr.replaceAll("\\[|\\]", "");
                selectedIDs = convertStrToIntegerList(statusStr); 
           } 
        }
        if (selectedIDs == null) 
        {
            try 
            {
                Persistence persistence = (Persistence) SyMUtil.getPersistence();
                DataObject dataObject = persistence.get("PatchDBSettings", (Criteria) null);
                if (!dataObject.isEmpty()) 
                {
                    Row patchDbSettingsRow = dataObject.getRow("PatchDBSettings");
                    String dbValue = (String) patchDbSettingsRow.get(patchType);                    
                    // "--" is the sentinel that addOrUpdatePatchDataBaseSettings and
                    // disablePatchDbSettingsForDriverAndBIOS store for an empty selection, so it
                    // is skipped here and left to the rebuild below.
                    if (dbValue != null && !dbValue.equals("--")) 
                    {
                        selectedIDs = convertStrToIntegerList(dbValue);
                        // Cached in list toString form, such as "[1, 5]", so the next call takes
                        // the bracket-stripping path above.
                        patchDBStatus.put(patchType, selectedIDs.toString());
                        setPatchDBSettingsCache(patchDBStatus);
                    }
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE,"Exception occurred ",e);
            }
        }
        // updateStaticVariables derives these lists, adding ids for enabled third-party, driver
        // and BIOS updates, so the rebuilt value can differ from the raw column.
        if (selectedIDs == null) {
            PatchDBHandler.getInstance().updateStaticVariables(null);
            patchDBStatus = getPatchDBSettingsCache();
            if(patchDBStatus.get(patchType)!= null){
                statusStr = patchDBStatus.get(patchType).toString();
                if(statusStr != null)
                {
                     statusStr = statusStr.replaceAll("\\[|\\]", "");
                     selectedIDs = convertStrToIntegerList(statusStr); 
                } 
             }
        }
        return selectedIDs != null ? selectedIDs : new ArrayList();
    }
    
    /**
     * Boolean form, storing "true" or "false". The value must be non-null because toString is
     * called on it.
     */
    private static void setPatchDBSettings(String columnName, Boolean value) 
    {
        HashMap patchDBStatus = getPatchDBSettingsCache();
        patchDBStatus.put(columnName, value.toString());
        setPatchDBSettingsCache(patchDBStatus);       
    }
    
    /**
     * List form, storing the list's toString; for example [1, 2, 9] becomes "[1, 2, 9]", which the
     * readers strip of brackets before parsing.
     */
    private static void setPatchDBSettings(String columnName, List value) 
    {
        HashMap patchDBStatus = getPatchDBSettingsCache();
        patchDBStatus.put(columnName, value.toString());
        setPatchDBSettingsCache(patchDBStatus);       
    }
    
    /**
     * Returns the map cached under "PatchDBStatus" in the organisation cache, or a new empty map
     * when there is none. That new map is stored only if setPatchDBSettingsCache is later called
     * with it.
     */
    public static HashMap getPatchDBSettingsCache(){
        HashMap cacheValue = (HashMap) CacheAccess.getMapImpl().OrgCache.key("PatchDBStatus").get();
        return cacheValue!= null?cacheValue:new HashMap();
    }
    
    /**
     * Replaces the whole entry, so callers read the map, change it and hand the full map back.
     */
    public static void setPatchDBSettingsCache(HashMap dbStatus){
        CacheAccess.getMapImpl().OrgCache.key("PatchDBStatus").set(dbStatus);
    }

    /**
     * Writes the single settings row from the JSON, updating the existing row or inserting one
     * when the table is empty. Missing boolean keys become false through optBoolean. Driver and
     * BIOS values are taken from the JSON only when the feature flags allow them, and are
     * otherwise stored as false. Failures are logged, not thrown; the result is the row's
     * DataObject, or null when the initial read failed, which callers such as
     * updatePatchDBSettings check.
     */
    public DataObject addOrUpdatePatchDataBaseSettings(JSONObject updatesJson) {
        DataObject dataObject = null;
         try {
	        int supersededMonths = 0;
	        // Months are kept only when superseded patches are enabled, defaulting to 3 when
	        // absent. {"ENABLE_SUPERSEDED":true} stores 3, adding "SUPERSEDED_MONTHS":6 stores 6,
	        // and a false or missing flag stores 0 and hides the extension message.
	        if(updatesJson.optBoolean("ENABLE_SUPERSEDED")){
		        supersededMonths = updatesJson.optInt("SUPERSEDED_MONTHS", 3);
	        }else{
		        MessageProvider.getInstance().hideMessage("SUPERSEDED_PATCH_SUPPORT_EXTENSION_ENABLED");
	     }
            PatchFeatureFlags flags = PatchFeatureFlags.getInstance();
            Criteria criteria = null;
            Persistence persistence = (Persistence) SyMUtil.getPersistence();
            dataObject = persistence.get("PatchDBSettings", criteria);
            if (!dataObject.isEmpty()) {
                Row patchdbSettingsRow = (Row) dataObject.getRow("PatchDBSettings");
                patchdbSettingsRow.set("ENABLE_WIN_OS_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_WIN_OS_UPDATES")));
                patchdbSettingsRow.set("ENABLE_WIN_TP_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_WIN_TP_UPDATES")));

                patchdbSettingsRow.set("ENABLE_MAC_OS_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_MAC_OS_UPDATES")));
                patchdbSettingsRow.set("ENABLE_MAC_TP_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_MAC_TP_UPDATES")));

                patchdbSettingsRow.set("ENABLE_LINUX_OS_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_LINUX_OS_UPDATES")));
                patchdbSettingsRow.set("ENABLE_LINUX_TP_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_LINUX_TP_UPDATES")));

                // The update path stores these strings as given, so a missing key or an empty
                // selection is saved as "" rather than the "--" the insert path uses.
                // getPatchDataBaseSetting treats only null and "--" as all selected.
                patchdbSettingsRow.set("WINDOWS_OS_SELECTED_UPDATE_IDS", updatesJson.optString("WINDOWS_OS_SELECTED_UPDATE_IDS")); //No I18N
                patchdbSettingsRow.set("MAC_OS_SELECTED_UPDATE_IDS", updatesJson.optString("MAC_OS_SELECTED_UPDATE_IDS")); //No I18N
                patchdbSettingsRow.set("LINUX_OS_SELECTED_UPDATE_IDS", updatesJson.optString("LINUX_OS_SELECTED_UPDATE_IDS")); //No I18N
                // When allowed, the value goes through optString, so a JSON true is stored as the
                // string "true"; when not allowed, Boolean.FALSE is stored.
                patchdbSettingsRow.set("ENABLE_WIN_DRIVER_UPDATES", flags.isWindowsDRIVERUpdateAllowed() ? updatesJson.optString("ENABLE_WIN_DRIVER_UPDATES") :  Boolean.FALSE);
                patchdbSettingsRow.set("ENABLE_WIN_BIOS_UPDATES", flags.isWindowsBIOSUpdateAllowed() ? updatesJson.optString("ENABLE_WIN_BIOS_UPDATES") : Boolean.FALSE);
                
patchdbSettingsRow.set("ENABLE_SUPERSEDED", Boolean.valueOf(updatesJson.optBoolean("ENABLE_SUPERSEDED")));
 patchdbSettingsRow.set("SUPERSEDED_MONTHS", supersededMonths);            
                // updateRow marks the edited row in the DataObject so that persistence.update
                // writes it.
                dataObject.updateRow(patchdbSettingsRow);
                persistence.update(dataObject);

            } else {
                // No row exists yet, so a fresh DataObject with a new row is built here and added
                // below.
                dataObject = SyMUtil.getPersistence().constructDataObject();
                Row patchdbSettingsRow = new Row("PatchDBSettings");
                patchdbSettingsRow.set("ENABLE_WIN_OS_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_WIN_OS_UPDATES")));
                patchdbSettingsRow.set("ENABLE_WIN_TP_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_WIN_TP_UPDATES")));

                patchdbSettingsRow.set("ENABLE_MAC_OS_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_MAC_OS_UPDATES")));
                patchdbSettingsRow.set("ENABLE_MAC_TP_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_MAC_TP_UPDATES")));

                patchdbSettingsRow.set("ENABLE_LINUX_OS_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_LINUX_OS_UPDATES")));
                patchdbSettingsRow.set("ENABLE_LINUX_TP_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_LINUX_TP_UPDATES")));

                patchdbSettingsRow.set("ENABLE_WIN_DRIVER_UPDATES", flags.isWindowsDRIVERUpdateAllowed() ? updatesJson.optString("ENABLE_WIN_DRIVER_UPDATES") : Boolean.FALSE);
                patchdbSettingsRow.set("ENABLE_WIN_BIOS_UPDATES", flags.isWindowsBIOSUpdateAllowed() ? updatesJson.optString("ENABLE_WIN_BIOS_UPDATES") : Boolean.FALSE);

patchdbSettingsRow.set("ENABLE_SUPERSEDED", Boolean.valueOf(updatesJson.optBoolean("ENABLE_SUPERSEDED")));
 patchdbSettingsRow.set("SUPERSEDED_MONTHS", supersededMonths); 
                // optString also gives "" for a missing key, so both absent and empty selections
                // are stored as the "--" sentinel.
                if (updatesJson.optString("WINDOWS_OS_SELECTED_UPDATE_IDS").equalsIgnoreCase("")) {
                    patchdbSettingsRow.set("WINDOWS_OS_SELECTED_UPDATE_IDS", "--");
                } else {
                    patchdbSettingsRow.set("WINDOWS_OS_SELECTED_UPDATE_IDS", updatesJson.optString("WINDOWS_OS_SELECTED_UPDATE_IDS"));
                }
                if (updatesJson.optString("MAC_OS_SELECTED_UPDATE_IDS").equalsIgnoreCase("")) {
                    patchdbSettingsRow.set("MAC_OS_SELECTED_UPDATE_IDS", "--");
                } else {
                    patchdbSettingsRow.set("MAC_OS_SELECTED_UPDATE_IDS", updatesJson.optString("MAC_OS_SELECTED_UPDATE_IDS"));
                }
                if (updatesJson.optString("LINUX_OS_SELECTED_UPDATE_IDS").equalsIgnoreCase("")) {
                    patchdbSettingsRow.set("LINUX_OS_SELECTED_UPDATE_IDS", "--");
                } else {
                    patchdbSettingsRow.set("LINUX_OS_SELECTED_UPDATE_IDS", updatesJson.optString("LINUX_OS_SELECTED_UPDATE_IDS"));
                }

                dataObject.addRow(patchdbSettingsRow);
                SyMUtil.getPersistence().add(dataObject);

            }
        } catch (Exception ee) {
            logger.log(Level.SEVERE, "Exception occurred while Updating PatchDataBaseSettings", ee);
        }
        return dataObject;
    }

    /**
     * Parses a comma-separated id string; null, "" and "--" give an empty list. Each item is
     * trimmed, so "1, 2 ,5" gives [1, 2, 5]. Brackets are not accepted, which is why the cache
     * readers strip them first. An empty or non-numeric item, as in "1,,2", throws
     * NumberFormatException to the caller. The result is a new ArrayList that callers go on to
     * modify.
     */
    public static List<Integer> convertStrToIntegerList(String listStr) {
        if (!(listStr != null && !listStr.equals("") && !listStr.equals("--"))) { //No I18N
            return new ArrayList();
        }
        String[] items = listStr.split(",");
        List<Integer> list = new ArrayList();
        for (String item : items) {
            item = item.trim();
            list.add(Integer.parseInt(item));
        }
        return list;
    }

    /**
     * Same ids as the string form of getSupportedOSUpdateIds, parsed to a list; an empty result
     * becomes an empty list.
     */
    public List<Integer> getSupportedOSUpdateIds(int platform) {
        String str = (String) getSupportedOSUpdateIds(platform, false);
        return convertStrToIntegerList(str);
    }

    /**
     * Queries UpdateDefinition joined with UpdateDefToPlatform for the platform, with CATEGORY
     * tested against 0. With returnMap the result is a Map from UPDATETYPE to UPDATEID, in which a
     * later row with the same type replaces an earlier one. Otherwise it is a comma-joined String
     * of ids. A DataAccessException is logged and whatever was collected is returned, so callers
     * cast to the type that matches returnMap.
     */
    public Object getSupportedOSUpdateIds(int platform, boolean returnMap) {
        Map<String, Integer> supportedIdMap = new HashMap();
        StringBuilder updateIds = new StringBuilder();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UpdateDefinition"));
            Join updateDefJoin = new Join("UpdateDefinition", "UpdateDefToPlatform",
                    new String[]{"UPDATEID"}, new String[]{"UPDATEID"}, 2);
            selectQuery.addJoin(updateDefJoin);
            Column updateIdColumn = Column.getColumn("UpdateDefinition", "UPDATEID");
            Column updateTypeColumn = Column.getColumn("UpdateDefinition", "UPDATETYPE");

            selectQuery.addSelectColumn(updateIdColumn);
            selectQuery.addSelectColumn(updateTypeColumn);

            Criteria platCriteria = new Criteria(Column.getColumn("UpdateDefToPlatform", "PLATFORM_ID"), platform, 0);
            Criteria defUpdCriteria = new Criteria(Column.getColumn("UpdateDefinition", "CATEGORY"), 0, 0);
            if(LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition()){
                // Only professional editions get this extra condition on UPDATEID, with the value
                // 4 and comparator code 9. removeDefUpdateIdFromJson, called from
                // updateProfLicPatchDBSettings, likewise drops id 4 from the stored Windows
                // selection.
                defUpdCriteria = defUpdCriteria.and(new Criteria(Column.getColumn("UpdateDefToPlatform", "UPDATEID"), new Integer[]{4}, 9));
            }
            selectQuery.setCriteria(platCriteria.and(defUpdCriteria));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator dataItr = dataObject.getRows("UpdateDefinition");
                while (dataItr.hasNext()) {
                    Row row = (Row) dataItr.next();
                    int updateId = (Integer) row.get("UPDATEID");
                    if (returnMap) {
                        String updateType = (String) row.get("UPDATETYPE");
                        supportedIdMap.put(updateType, updateId);
                    } else {
                        updateIds.append(updateId).append(",");
                    }
                    
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"Exception occurred ",e);
        }
        if (returnMap) {
            return supportedIdMap;
        }
        // For ids 1, 3 and 5 the builder holds "1,3,5,". lastIndexOf finds the comma after the
        // final id and the substring gives "1,3,5". With no rows the result is "".
        if (!updateIds.toString().equals("")) {
            int idx = updateIds.lastIndexOf(",");
            if (idx != -1) {
                updateIds = new StringBuilder(updateIds.substring(0, idx));
            }
        }
        return updateIds.toString();
    }

    /**
     * Reads the row into a JSON object for callers and for updateStaticVariables. With no row the
     * defaults apply: Windows and Mac OS and third-party on and all selected, Linux off, driver
     * and BIOS following the feature flags, and superseded off with 0 months. The IS_*_OS_ALL_SEL
     * keys are derived, not stored. A failure while reading the row leaves the object empty,
     * because the puts come only after all reads.
     */
    public JSONObject getPatchDataBaseSetting() {
        JSONObject updatesData = new JSONObject();
        PatchFeatureFlags flags = PatchFeatureFlags.getInstance();
        try {
            Criteria criteria = null;
            Persistence persistence = (Persistence) SyMUtil.getPersistence();
            
            boolean isWinOSUpdateEnabled = Boolean.TRUE; 
            boolean isWinTPUpdateEnabled = Boolean.TRUE;
            boolean isMacOSUpdateEnabled = Boolean.TRUE;
            boolean isMacTPUpdateEnabled = Boolean.TRUE;
            boolean isLinuxOSUpdateEnabled = Boolean.FALSE;
            boolean isLinuxTPUpdateEnabled = Boolean.FALSE;

            boolean isWinOSAllSel = Boolean.TRUE;
            boolean isMacOSAllSel = Boolean.TRUE;
            boolean isLinuxOSAllSel = Boolean.FALSE;

            boolean isWinDriverUpdateEnabled = flags.isWindowsDRIVERUpdateAllowed();
            boolean isWinBIOSUpdateEnabled = flags.isWindowsBIOSUpdateAllowed();
            
boolean isSupersededEnabled = false;
int supersededMonths = 0; 
            
            String winUpdateIds = null;
            String macUpdateIds = null;
            String linuxUpdateIds = null;

            DataObject dataObject = persistence.get("PatchDBSettings", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("PatchDBSettings");
                isWinOSUpdateEnabled = (Boolean) row.get("ENABLE_WIN_OS_UPDATES");
                isWinTPUpdateEnabled = (Boolean) row.get("ENABLE_WIN_TP_UPDATES");
                isMacOSUpdateEnabled = (Boolean) row.get("ENABLE_MAC_OS_UPDATES");
                isMacTPUpdateEnabled = (Boolean) row.get("ENABLE_MAC_TP_UPDATES");
                isLinuxOSUpdateEnabled = (Boolean) row.get("ENABLE_LINUX_OS_UPDATES");
                isLinuxTPUpdateEnabled = (Boolean) row.get("ENABLE_LINUX_TP_UPDATES");
                winUpdateIds = (String) row.get("WINDOWS_OS_SELECTED_UPDATE_IDS"); //No I18N
                macUpdateIds = (String) row.get("MAC_OS_SELECTED_UPDATE_IDS"); //No I18N
                linuxUpdateIds = (String) row.get("LINUX_OS_SELECTED_UPDATE_IDS"); //No I18N
                // Once a row exists, the stored driver and BIOS flags replace the feature-flag
                // defaults.
                isWinDriverUpdateEnabled = (Boolean) row.get("ENABLE_WIN_DRIVER_UPDATES");
                isWinBIOSUpdateEnabled = (Boolean) row.get("ENABLE_WIN_BIOS_UPDATES");
isSupersededEnabled = (Boolean) row.get("ENABLE_SUPERSEDED");
// String.valueOf accepts any numeric wrapper. A null column becomes "null", parseInt throws, and
// the returned object stays empty.
supersededMonths = Integer.parseInt(String.valueOf(row.get("SUPERSEDED_MONTHS")));
                
                // For example, enabled with ids "--" gives true, enabled with "1,5" gives false,
                // and a disabled OS gives false whatever the ids; an empty string "" also gives
                // false.
                isWinOSAllSel = isWinOSUpdateEnabled && (winUpdateIds == null || "--".equals(winUpdateIds)); //No I18N
                isMacOSAllSel = isMacOSUpdateEnabled && (macUpdateIds == null || "--".equals(macUpdateIds)); //No I18N
                isLinuxOSAllSel = isLinuxOSUpdateEnabled && (linuxUpdateIds == null || "--".equals(linuxUpdateIds)); //No I18N
            }

            updatesData.put("ENABLE_WIN_OS_UPDATES", isWinOSUpdateEnabled); //No I18N
            updatesData.put("ENABLE_WIN_TP_UPDATES", isWinTPUpdateEnabled); //No I18N

            updatesData.put("ENABLE_MAC_OS_UPDATES", isMacOSUpdateEnabled); //No I18N
            updatesData.put("ENABLE_MAC_TP_UPDATES", isMacTPUpdateEnabled); //No I18N

            updatesData.put("ENABLE_LINUX_OS_UPDATES", isLinuxOSUpdateEnabled); //No I18N
            updatesData.put("ENABLE_LINUX_TP_UPDATES", isLinuxTPUpdateEnabled); //No I18N

            // JSONObject.put with a null value removes the key, so a null id column leaves the key
            // out of the result rather than storing null.
            updatesData.put("WINDOWS_OS_SELECTED_UPDATE_IDS", winUpdateIds); //No I18N
            updatesData.put("MAC_OS_SELECTED_UPDATE_IDS", macUpdateIds); //No I18N
            updatesData.put("LINUX_OS_SELECTED_UPDATE_IDS", linuxUpdateIds); //No I18N
            updatesData.put("IS_WIN_OS_ALL_SEL", isWinOSAllSel); //No I18N
            updatesData.put("IS_MAC_OS_ALL_SEL", isMacOSAllSel); //No I18N
            updatesData.put("IS_LINUX_OS_ALL_SEL", isLinuxOSAllSel); //No I18N
            updatesData.put("ENABLE_WIN_DRIVER_UPDATES", isWinDriverUpdateEnabled); //No I18N
            updatesData.put("ENABLE_WIN_BIOS_UPDATES", isWinBIOSUpdateEnabled); //No I18N
updatesData.put("ENABLE_SUPERSEDED", isSupersededEnabled);
updatesData.put("SUPERSEDED_MONTHS", supersededMonths);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in getPatchDataBaseSetting", ex);
        }
        return updatesData;
    }

    /**
     * Builds a display form of getPatchDataBaseSetting with string values. A flag is "false"
     * whenever optBoolean returns false, which includes a missing key, so the "true" defaults
     * survive only for keys that are present and true. Selected ids are "" when that OS is
     * disabled, "ALL" when it is enabled and the ids are absent or "--", and the stored string
     * otherwise.
     */
    public JSONObject getPatchDataBaseSettingString() {
        JSONObject updatesData = new JSONObject();
        try {

            JSONObject booleanData = getPatchDataBaseSetting();
            String isWinOSUpdateEnabled = "true";
            String isWinTPUpdateEnabled = "true";
            String isMacOSUpdateEnabled = "true";
            String isMacTPUpdateEnabled = "true";
            String isLinuxOSUpdateEnabled = "true";
            String isLinuxTPUpdateEnabled = "true";
           
            String isWinDriverUpdateEnabled = "true";
            String isWinBIOSUpdateEnabled = "true";
            
String isSupersededEnabled = booleanData.optBoolean("ENABLE_SUPERSEDED")?"true":"false";	
int supersededMonths = booleanData.optInt("SUPERSEDED_MONTHS");
            String winUpdateIds = "";
            String macUpdateIds = "";
            String linuxUpdateIds = "";
            if (!booleanData.optBoolean("ENABLE_WIN_OS_UPDATES")) {
                isWinOSUpdateEnabled = "false"; //No I18N
            }
            if (!booleanData.optBoolean("ENABLE_WIN_TP_UPDATES")) {
                isWinTPUpdateEnabled = "false"; //No I18N
            }
            if (!booleanData.optBoolean("ENABLE_MAC_OS_UPDATES")) {
                isMacOSUpdateEnabled = "false"; //No I18N
            }
            if (!booleanData.optBoolean("ENABLE_MAC_TP_UPDATES")) {
                isMacTPUpdateEnabled = "false"; //No I18N
            }
            if (!booleanData.optBoolean("ENABLE_LINUX_OS_UPDATES")) {
                isLinuxOSUpdateEnabled = "false"; //No I18N
            }
            if (!booleanData.optBoolean("ENABLE_LINUX_TP_UPDATES")) {
                isLinuxTPUpdateEnabled = "false"; //No I18N
            }
            if (!booleanData.optBoolean("ENABLE_WIN_DRIVER_UPDATES")) {
                isWinDriverUpdateEnabled = "false"; //No I18N
            }
            if (!booleanData.optBoolean("ENABLE_WIN_BIOS_UPDATES")) {
                isWinBIOSUpdateEnabled = "false"; //No I18N
            }
            if (isWinOSUpdateEnabled.equals("true")) {
                // optString with a null default detects the key that getPatchDataBaseSetting
                // leaves out for a null column. Such a key, like "--", maps to "ALL". A stored ""
                // is neither, so it is passed through as "".
                if (booleanData.optString("WINDOWS_OS_SELECTED_UPDATE_IDS", null) != null && !"--".equals(booleanData.optString("WINDOWS_OS_SELECTED_UPDATE_IDS"))) { //No I18N
                    winUpdateIds = booleanData.optString("WINDOWS_OS_SELECTED_UPDATE_IDS");
                } else {
                    winUpdateIds = "ALL"; //No I18N
                }
            }
            if (isMacOSUpdateEnabled.equals("true")) {
                if (booleanData.optString("MAC_OS_SELECTED_UPDATE_IDS", null) != null && !"--".equals(booleanData.optString("MAC_OS_SELECTED_UPDATE_IDS"))) { //No I18N
                    macUpdateIds = booleanData.optString("MAC_OS_SELECTED_UPDATE_IDS");
                } else {
                    macUpdateIds = "ALL"; //No I18N
                }
            }
            if (isLinuxOSUpdateEnabled.equals("true")) {
                if (booleanData.optString("LINUX_OS_SELECTED_UPDATE_IDS", null) != null && !"--".equals(booleanData.optString("LINUX_OS_SELECTED_UPDATE_IDS"))) { //No I18N
                    linuxUpdateIds = booleanData.optString("LINUX_OS_SELECTED_UPDATE_IDS");
                } else {
                    linuxUpdateIds = "ALL"; //No I18N
                }
            }

            updatesData.put("ENABLE_WIN_OS_UPDATES", isWinOSUpdateEnabled); //No I18N
            updatesData.put("ENABLE_WIN_TP_UPDATES", isWinTPUpdateEnabled); //No I18N

            updatesData.put("ENABLE_MAC_OS_UPDATES", isMacOSUpdateEnabled); //No I18N
            updatesData.put("ENABLE_MAC_TP_UPDATES", isMacTPUpdateEnabled); //No I18N

            updatesData.put("ENABLE_LINUX_OS_UPDATES", isLinuxOSUpdateEnabled); //No I18N
            updatesData.put("ENABLE_LINUX_TP_UPDATES", isLinuxTPUpdateEnabled); //No I18N

            updatesData.put("WINDOWS_OS_SELECTED_UPDATE_IDS", winUpdateIds); //No I18N
            updatesData.put("MAC_OS_SELECTED_UPDATE_IDS", macUpdateIds); //No I18N
            updatesData.put("LINUX_OS_SELECTED_UPDATE_IDS", linuxUpdateIds); //No I18N

            updatesData.put("ENABLE_WIN_DRIVER_UPDATES", isWinDriverUpdateEnabled); //No I18N
            updatesData.put("ENABLE_WIN_BIOS_UPDATES", isWinBIOSUpdateEnabled); //No I18N
updatesData.put("ENABLE_SUPERSEDED", isSupersededEnabled); //No I18N
updatesData.put("SUPERSEDED_MONTHS", supersededMonths);
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception occurred ",ex);
        }
        return updatesData;
    }

    /**
     * Returns only the settings whose values differ, taking the values from savedJson. Booleans
     * and months are compared with optBoolean and optInt, so a missing key equals false or 0. Id
     * lists are parsed and sorted before comparing, so "2,1" and "1,2" count as equal while "1,1"
     * and "1" do not. A parse failure in a list is logged and the differences found so far are
     * returned.
     */
    public JSONObject getChangedUpdatesJson(JSONObject existingJson, JSONObject savedJson) {
        JSONObject diffJson = new JSONObject();
        try {
            if (existingJson.optBoolean("ENABLE_WIN_OS_UPDATES") != savedJson.optBoolean("ENABLE_WIN_OS_UPDATES")) { //No I18N
                diffJson.put("ENABLE_WIN_OS_UPDATES", savedJson.optBoolean("ENABLE_WIN_OS_UPDATES")); //No I18N
            }
            if (existingJson.optBoolean("ENABLE_WIN_TP_UPDATES") != savedJson.optBoolean("ENABLE_WIN_TP_UPDATES")) { //No I18N
                diffJson.put("ENABLE_WIN_TP_UPDATES", savedJson.optBoolean("ENABLE_WIN_TP_UPDATES")); //No I18N
            }
            if (existingJson.optBoolean("ENABLE_MAC_OS_UPDATES") != savedJson.optBoolean("ENABLE_MAC_OS_UPDATES")) { //No I18N
                diffJson.put("ENABLE_MAC_OS_UPDATES", savedJson.optBoolean("ENABLE_MAC_OS_UPDATES")); //No I18N
            }
            if (existingJson.optBoolean("ENABLE_MAC_TP_UPDATES") != savedJson.optBoolean("ENABLE_MAC_TP_UPDATES")) { //No I18N
                diffJson.put("ENABLE_MAC_TP_UPDATES", savedJson.optBoolean("ENABLE_MAC_TP_UPDATES")); //No I18N
            }
            if (existingJson.optBoolean("ENABLE_LINUX_OS_UPDATES") != savedJson.optBoolean("ENABLE_LINUX_OS_UPDATES")) { //No I18N
                diffJson.put("ENABLE_LINUX_OS_UPDATES", savedJson.optBoolean("ENABLE_LINUX_OS_UPDATES")); //No I18N
            }
            if (existingJson.optBoolean("ENABLE_LINUX_TP_UPDATES") != savedJson.optBoolean("ENABLE_LINUX_TP_UPDATES")) { //No I18N
                diffJson.put("ENABLE_LINUX_TP_UPDATES", savedJson.optBoolean("ENABLE_LINUX_TP_UPDATES")); //No I18N
            }
            if (existingJson.optBoolean("ENABLE_WIN_DRIVER_UPDATES") != savedJson.optBoolean("ENABLE_WIN_DRIVER_UPDATES")) { //No I18N
                diffJson.put("ENABLE_WIN_DRIVER_UPDATES", savedJson.optBoolean("ENABLE_WIN_DRIVER_UPDATES")); //No I18N
            }
            if (existingJson.optBoolean("ENABLE_WIN_BIOS_UPDATES") != savedJson.optBoolean("ENABLE_WIN_BIOS_UPDATES")) { //No I18N
                diffJson.put("ENABLE_WIN_BIOS_UPDATES", savedJson.optBoolean("ENABLE_WIN_BIOS_UPDATES")); //No I18N
            }
            if (existingJson.optBoolean("ENABLE_SUPERSEDED") != savedJson.optBoolean("ENABLE_SUPERSEDED")) { //No I18N
                diffJson.put("ENABLE_SUPERSEDED", savedJson.optBoolean("ENABLE_SUPERSEDED")); //No I18N
            }
            if (existingJson.optInt("SUPERSEDED_MONTHS") != savedJson.optInt("SUPERSEDED_MONTHS")) { //No I18N
                diffJson.put("SUPERSEDED_MONTHS", savedJson.optInt("SUPERSEDED_MONTHS")); //No I18N
            }
            // convertStrToIntegerList returns fresh lists, so sorting them in place leaves both
            // input objects untouched; "--", "" and a missing key all parse to an empty list.
            List<Integer> msSelIdsExisList = convertStrToIntegerList(existingJson.optString("WINDOWS_OS_SELECTED_UPDATE_IDS")); //No I18N
            List<Integer> msSelIdsSavedList = convertStrToIntegerList(savedJson.optString("WINDOWS_OS_SELECTED_UPDATE_IDS")); //No I18N
            Collections.sort(msSelIdsExisList);
            Collections.sort(msSelIdsSavedList);
            if (!msSelIdsExisList.equals(msSelIdsSavedList)) {
                diffJson.put("WINDOWS_OS_SELECTED_UPDATE_IDS", savedJson.optBoolean("WINDOWS_OS_SELECTED_UPDATE_IDS")); //No I18N
            }

            List<Integer> macSelIdsExisList = convertStrToIntegerList(existingJson.optString("MAC_OS_SELECTED_UPDATE_IDS")); //No I18N
            List<Integer> macSelIdsSavedList = convertStrToIntegerList(savedJson.optString("MAC_OS_SELECTED_UPDATE_IDS")); //No I18N
            Collections.sort(macSelIdsExisList);
            Collections.sort(macSelIdsSavedList);
            if (!macSelIdsExisList.equals(macSelIdsSavedList)) {
                diffJson.put("MAC_OS_SELECTED_UPDATE_IDS", savedJson.optBoolean("MAC_OS_SELECTED_UPDATE_IDS")); //No I18N
            }

            List<Integer> linuxSelIdsExisList = convertStrToIntegerList(existingJson.optString("LINUX_OS_SELECTED_UPDATE_IDS")); //No I18N
            List<Integer> linuxSelIdsSavedList = convertStrToIntegerList(savedJson.optString("LINUX_OS_SELECTED_UPDATE_IDS")); //No I18N
            Collections.sort(linuxSelIdsExisList);
            Collections.sort(linuxSelIdsSavedList);
            if (!linuxSelIdsExisList.equals(linuxSelIdsSavedList)) {
                diffJson.put("LINUX_OS_SELECTED_UPDATE_IDS", savedJson.optBoolean("LINUX_OS_SELECTED_UPDATE_IDS")); //No I18N
            }

        } catch (Exception ee) {
            logger.log(Level.SEVERE,"Exception occurred ",ee);
        }
        return diffJson;
    }

    /**
     * Acts on each changed key from getChangedUpdatesJson. A superseded change is logged with its
     * months, and SUPERSEDED_MONTHS on its own needs no action. Other keys are mapped to a
     * platform and update type by their text and logged as an event; when switched off, they
     * trigger performCleanUpForCrit for that platform and type under the owner's user id. After
     * the loop, any switch-off regenerates the declined-patch XMLs and a full patch summary per
     * customer; otherwise only the patch counts are refreshed.
     */
    public void patchDBSettingsHandling(JSONObject diffJson, String owner) {
        try {
            Iterator<String> keys = diffJson.keys();
            String key;
            Boolean isSummaryGenReq = Boolean.FALSE;
            Boolean isApprovePatchreq = Boolean.FALSE;
            while (keys.hasNext()) {
                key = keys.next();
                Boolean value = diffJson.optBoolean(key);
                
if (key.equalsIgnoreCase("ENABLE_SUPERSEDED")) {
		// The months come from diffJson, so optInt gives 0 when SUPERSEDED_MONTHS did not change
		// along with the flag.
		DCEventLogUtil.getInstance().addEvent(123, owner, null, "dc.patch.patchdbhandler.enable_superseded_status", new Object[]{value?"enabled":"disabled",diffJson.optInt("SUPERSEDED_MONTHS")},false, CustomerInfoUtil.getInstance().getCustomerId());
		actionLogger.log(Level.INFO, "PatchDBSettings : superseded patches {0} , Supported for {1} months",new Object[]{(value ? "enabled" : "disabled"),diffJson.optInt("SUPERSEDED_MONTHS")});
    			continue;
                }
                if (key.equalsIgnoreCase("SUPERSEDED_MONTHS")) {
                    continue;
                }

                // Platform comes from the key text: "MAC" gives 2, "LINUX" gives 3, and anything
                // else, including the WIN, driver and BIOS keys, gives 1.
                int platform = 1;
                if (key.contains("MAC")) {//No I18N
                    platform = 2;
                } else if (key.contains("LINUX")) {//No I18N
                    platform = 3;
                }

                // Update type is 1 when the key contains "TP", else 0. ENABLE_MAC_TP_UPDATES gives
                // platform 2 type 1, and ENABLE_WIN_BIOS_UPDATES gives platform 1 type 0.
                int updateType = 0;
                if (key.contains("TP")) {//No I18N
                    updateType = 1;
                }

                // A switch-off purges data fully, with onlyAffectedPatchStatus false, and marks
                // the summary for regeneration after the loop. A switch-on needs no purge here.
                if (!value) {
                    isSummaryGenReq = Boolean.TRUE;
                    Long userId = DCCoreUserHandler.getUserID(owner);
                    performCleanUpForCrit(platform, updateType,Boolean.FALSE,userId);
                } else {
                    isApprovePatchreq = Boolean.TRUE;
                }

                // The remark joins the localised state, platform and update type with "@@@", for
                // example Disabled@@@Linux@@@ followed by the third-party text for
                // ENABLE_LINUX_TP_UPDATES. The log line then reads "Disabled Linux Third Party
                // Applications". Platform 2 falls into the final else and is labelled Mac.
                String loggerText = "";
                Object remarksArgs;
                if (value) {
                    remarksArgs = I18N.getMsg("dc.common.ENABLED", new Object[0]);
                    loggerText = "Enabled ";
                } else {
                    remarksArgs = I18N.getMsg("dc.common.DISABLED", new Object[0]);
                    loggerText = "Disabled ";
                }
                if (platform == 1) {
                    remarksArgs = remarksArgs + "@@@" + I18N.getMsg("dc.common.WINDOWS", new Object[0]);//No I18N
                    loggerText = loggerText + "Windows ";
                } else if (platform == 3) {
                    remarksArgs = remarksArgs + "@@@" + I18N.getMsg("dc.common.LINUX", new Object[0]);//No I18N
                    loggerText = loggerText + "Linux ";
                } else {
                    remarksArgs = remarksArgs + "@@@" + I18N.getMsg("dc.common.MAC", new Object[0]);//No I18N
                    loggerText = loggerText + "Mac ";
                }

		if (updateType == 0) {
                    remarksArgs = remarksArgs + "@@@" + I18N.getMsg("desktopcentral.patch.deviceInventory.os_Apps", new Object[0]);
                    loggerText = loggerText + "Os and Applications";
                } else {
                    remarksArgs = remarksArgs + "@@@" + I18N.getMsg("dc.patch.patchViews.third_party_apps", new Object[0]);
                    loggerText = loggerText + "Third Party Applications";
                }
                DCEventLogUtil.getInstance().addEvent(123,owner,null,"dc.patch.patchdbhandler.Patch_db_settings_status",
                        remarksArgs,false, CustomerInfoUtil.getInstance().getCustomerId());
                // A second event names what was removed. WIN_BIOS and WIN_DRIVER are tested before
                // WIN_OS and WIN_TP, and Linux keys match no branch, leaving dispValue null.
                if (!value) {
                    String dispValue = null;
                    if (key.contains("WIN_BIOS")) {
                        dispValue = "WINDOWS BIOS";
                    } else if (key.contains("WIN_DRIVER")) {
                        dispValue = "WINDOWS DRIVER";
                    } else if (key.contains("WIN_OS")) {
                        dispValue = "WINDOWS MICROSOFT_UPDATES";
                    } else if (key.contains("WIN_TP")) {
                        dispValue = "WINDOWS THIRD_PARTY_UPDATES";
                    } else if (key.contains("MAC_TP")) {
                        dispValue = "MAC THIRD_PARTY_UPDATES";
                    } else if (key.contains("MAC_OS")) {
                        dispValue = "MAC APPLE_PATCHES";
                    }
                    DCEventLogUtil.getInstance().addEvent(123, owner, null, "dc.pm.vul_db_delete_all_patch",
                            dispValue, false, CustomerInfoUtil.getInstance().getCustomerId());
                }
                actionLogger.log(Level.INFO, "PatchDBSettings : " + loggerText);
            }
            // The summary work runs once per customer id from the database, and only when some key
            // was switched off.
            Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            DCCoreUserHandler.getUserID("DC-SYSTEM-USER");
            for (Long customerId : customerIds) {
                if (isSummaryGenReq) {
                    PatchDeclineHandler patchHandler = new PatchDeclineHandler();
                    patchHandler.generateDeclinedPatchesXML(customerId, Boolean.FALSE);
                    patchHandler.generateDeclinedApplicationesXML(customerId, Boolean.FALSE);
                    patchHandler.generateDeclinedFamilyXML(customerId, Boolean.FALSE);
                    patchHandler.generateXMLforAllComputersGroup(customerId, Boolean.FALSE);
                    PatchReportHandler reportHandler = new PatchReportHandler();
                    reportlogger.log(Level.INFO, "Generating patch summary after updating Patch DB Settings");
                    Properties prop = new Properties();
                    prop.put("userName", owner);
                    prop.put("IS_FULL_SUMMARY", "true");
                    reportHandler.updatePatchStatus(prop);
                }
            }
            // With no switch-off, only the two report counts are refreshed, once rather than per
            // customer.
            if (Boolean.FALSE.equals(isSummaryGenReq)) {
                PatchUtil patchutil = PatchUtil.getInstance();
                patchutil.updatePatchReportParameter("NEW_PATCHES_COUNT", EPMPatchUtil.getInstance().getNewPatchesCount());
                patchutil.updatePatchReportParameter("ALL_PATCHES_COUNT", EPMPatchUtil.getInstance().getAllPatchesCount());
            }
        } catch (Exception ee) {
            logger.log(Level.SEVERE,"Exception occurred ",ee);
        }
    }

    /**
     * Rebuilds every cache key from the JSON, or from the stored row via getPatchDataBaseSetting
     * when updatesJson is null. Flags and months are stored first, so the getPatchDBSettings calls
     * below read these new values from the cache. Each platform's list starts from all supported
     * OS ids when IS_*_OS_ALL_SEL is true, or from the stored ids, and gains 2 when third-party
     * updates are on. For example, Windows OS on with ids "1,5", third-party and driver on, BIOS
     * off, outside professional editions, caches [1, 5, 2, 9].
     */
    public void updateStaticVariables(JSONObject updatesJson) 
    {
        if (updatesJson == null) 
        {
            updatesJson = getPatchDataBaseSetting();
        }
        List<Integer> supersede_months = new ArrayList<Integer>();
        // Months are cached as a one-element list, such as [6], which getSupersededMonthsFromCache
        // parses back.
        supersede_months.add(updatesJson.optInt("SUPERSEDED_MONTHS",0));
        setPatchDBSettings("ENABLE_WIN_OS_UPDATES",Boolean.valueOf(updatesJson.optBoolean("ENABLE_WIN_OS_UPDATES")));
        setPatchDBSettings("ENABLE_WIN_TP_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_WIN_TP_UPDATES")));
        setPatchDBSettings("ENABLE_MAC_OS_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_MAC_OS_UPDATES")));
        setPatchDBSettings("ENABLE_MAC_TP_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_MAC_TP_UPDATES")));
        setPatchDBSettings("ENABLE_LINUX_OS_UPDATES",Boolean.valueOf(updatesJson.optBoolean("ENABLE_LINUX_OS_UPDATES")));
        setPatchDBSettings("ENABLE_LINUX_TP_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_LINUX_TP_UPDATES")));
	setPatchDBSettings("ENABLE_WIN_DRIVER_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_WIN_DRIVER_UPDATES")));
        setPatchDBSettings("ENABLE_WIN_BIOS_UPDATES", Boolean.valueOf(updatesJson.optBoolean("ENABLE_WIN_BIOS_UPDATES")));
        setPatchDBSettings("ENABLE_SUPERSEDED",Boolean.valueOf(updatesJson.optBoolean("ENABLE_SUPERSEDED")));
        setPatchDBSettings("SUPERSEDED_MONTHS", supersede_months);
        boolean isWinOSAllSel = updatesJson.optBoolean("IS_WIN_OS_ALL_SEL"); //No I18N
        boolean isMacOSAllSel = updatesJson.optBoolean("IS_MAC_OS_ALL_SEL"); //No I18N
        boolean isLinuxOSAllSel = updatesJson.optBoolean("IS_LINUX_OS_ALL_SEL"); //No I18N
        List<Integer> selected_win_update_ids = new ArrayList();
        List<Integer> selected_mac_update_ids = new ArrayList();
        List<Integer> selected_linux_update_ids = new ArrayList();
        if (getPatchDBSettings("ENABLE_WIN_OS_UPDATES")) { //No I18N
            if (isWinOSAllSel) {
                selected_win_update_ids = convertStrToIntegerList((String) getSupportedOSUpdateIds(1, false));
            } else if (updatesJson.optString("WINDOWS_OS_SELECTED_UPDATE_IDS") != null && !updatesJson.optString("WINDOWS_OS_SELECTED_UPDATE_IDS").equals("--")) { //No I18N
                selected_win_update_ids = convertStrToIntegerList(updatesJson.optString("WINDOWS_OS_SELECTED_UPDATE_IDS")); //No I18N
            }
        }
        // With the OS part off but third-party on, the Windows list is just [2] at this point.
        if (getPatchDBSettings("ENABLE_WIN_TP_UPDATES") && !selected_win_update_ids.contains(2)) { //No I18N
            selected_win_update_ids.add(2);
        }
        // Professional editions force the cached driver and BIOS flags to false even when the JSON
        // has them on, and drop 9 and 12 from the Windows list. Other editions add 9 and 12
        // according to those flags.
        if(LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition()){
            setPatchDBSettings("ENABLE_WIN_DRIVER_UPDATES", Boolean.valueOf(false));
            setPatchDBSettings("ENABLE_WIN_BIOS_UPDATES", Boolean.valueOf(false));
            if(selected_win_update_ids.contains(9)) {
                // Integer.valueOf makes List.remove(Object) remove the value 9; remove(9) with an
                // int would remove the element at index 9 instead.
                selected_win_update_ids.remove(Integer.valueOf(9));
            }
            if(selected_win_update_ids.contains(12)){
                selected_win_update_ids.remove(Integer.valueOf(12));
            }
        } else{
            if (getPatchDBSettings("ENABLE_WIN_DRIVER_UPDATES") && !selected_win_update_ids.contains(9)) { //No I18N
                selected_win_update_ids.add(9);
            }
            if (getPatchDBSettings("ENABLE_WIN_BIOS_UPDATES") && !selected_win_update_ids.contains(12)) { //No I18N
                selected_win_update_ids.add(12);
            }
        }
        if (getPatchDBSettings("ENABLE_MAC_OS_UPDATES")) { //No I18N
            if (isMacOSAllSel) {
                selected_mac_update_ids = convertStrToIntegerList((String) getSupportedOSUpdateIds(2, false));
            } else if (updatesJson.optString("MAC_OS_SELECTED_UPDATE_IDS") != null && !updatesJson.optString("MAC_OS_SELECTED_UPDATE_IDS").equals("--")) { //No I18N
                selected_mac_update_ids = convertStrToIntegerList(updatesJson.optString("MAC_OS_SELECTED_UPDATE_IDS"));//No I18N
            }
        }
        if (getPatchDBSettings("ENABLE_MAC_TP_UPDATES") && !selected_mac_update_ids.contains(2)) { //No I18N
            selected_mac_update_ids.add(2);
        }
        if (getPatchDBSettings("ENABLE_LINUX_OS_UPDATES")) { //No I18N
            if (isLinuxOSAllSel) {
                selected_linux_update_ids = convertStrToIntegerList((String) getSupportedOSUpdateIds(3, false));
            } else if (updatesJson.optString("LINUX_OS_SELECTED_UPDATE_IDS") != null && !updatesJson.optString("LINUX_OS_SELECTED_UPDATE_IDS").equals("--")) { //No I18N
                selected_linux_update_ids = convertStrToIntegerList(updatesJson.optString("LINUX_OS_SELECTED_UPDATE_IDS"));//No I18N
            }
        }
        if (getPatchDBSettings("ENABLE_LINUX_TP_UPDATES") && !selected_linux_update_ids.contains(2)) { //No I18N
            selected_linux_update_ids.add(2);
        }

        setPatchDBSettings("WINDOWS_OS_SELECTED_UPDATE_IDS", selected_win_update_ids);
        setPatchDBSettings("MAC_OS_SELECTED_UPDATE_IDS", selected_mac_update_ids);
        setPatchDBSettings("LINUX_OS_SELECTED_UPDATE_IDS", selected_linux_update_ids);
    }

    /**
     * Finds the distinct collections whose ConfigData CONFIG_ID is tested against type and whose
     * tasks have APDTaskToUpdates rows with UPDATE_ID matching critValue under queryConstant. It
     * returns their COLLECTION_ID values, and no match or any failure, logged at INFO, gives an
     * empty list. performCleanUpForCrit passes its own critValue and comparator, so both select
     * the same update ids.
     */
    public ArrayList<Long> affectedTGCollns(int type, Object[] critValue, int queryConstant) {
        ArrayList<Long> collIds = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ConfigDataToTask"));
            Join Join1 = new Join("ConfigDataToTask", "APDTaskToUpdates",
                    new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2);
            Join join2 = new Join("ConfigDataToTask", "CfgDataToCollection",
                    new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2);

            Join join3 = new Join("CfgDataToCollection", "Collection",
                    new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);

            Join join4 = new Join("CfgDataToCollection", "ConfigData",
                    new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2);

            selectQuery.addJoin(Join1);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);
            selectQuery.addJoin(join4);
            Criteria typeCrit = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), type, 0);
            Criteria UpdateCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"), critValue, queryConstant);
            selectQuery.setCriteria(typeCrit.and(UpdateCrit));

            selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
            // Distinct, so a collection reached through several tasks or update ids appears once.
            selectQuery.setDistinct(true);
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if (!dobj.isEmpty()) {
                collIds = EPMPatchUtil.getInstance().getColumnValuesAsList(dobj, "Collection", "COLLECTION_ID");
            }
        } catch (Exception ee) {
            logger.log(Level.INFO, "Exception while fetching affected collections", ee);
        }
        return collIds;
    }

    /**
     * Null or empty lists are ignored. For the given collections, versions are updated and then
     * version-dependent XMLs are regenerated, and failures are logged.
     */
    public void updatePartiallyAffectedCollns(ArrayList<Long> CollnList) {
        try {
            if (CollnList != null && !CollnList.isEmpty()) {
                ConfigHandler configHandler = new ConfigHandler();
                configHandler.updateCollectionAndTargetVersions(CollnList, true, true, false);
                configHandler.regenerateVersionDependentXMLs(CollnList, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while updating versions for Collections", ex);
        }
    }

    /**
     * Purges patch data tied to update ids no longer managed for a platform and update type. It
     * builds one update-id criterion and reuses it, as text for SQL templates and as values for
     * the APD and test-group helpers. With onlyAffectedPatchStatus true it stops after the first
     * two deletes. Otherwise it also runs the deletes for customer status, declined patches and
     * applications, APD and test-group mappings, and third-party health data for type 1, then
     * refreshes affected collections; no transaction is opened here, and a failure skips the
     * remaining steps.
     */
    private void performCleanUpForCrit(int platForm, int updateType,Boolean onlyAffectedPatchStatus,Long techId) {
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            int queryConstant = 9;
            PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
            List<Integer> selectedUpdateIds = getSelectedUpdateIds(platForm);
            Object[] critValue;
            // Type 1 targets id 2 alone with comparator code 8. Otherwise the criterion uses code
            // 9 with the ids still selected for the platform from getSelectedUpdateIds, plus 2,
            // plus 3 when 1 is present. A Windows selection of [1, 5] gives critValue [1, 5, 2,
            // 3].
            if (updateType == 1) {
                queryConstant = 8;
                critValue = new Integer[]{2};
            } else {
                if (!selectedUpdateIds.contains(2)) {
                    selectedUpdateIds.add(2);
                }
                // update type 3 always goes along with update type 1
                if (selectedUpdateIds.contains(1)) {
                    selectedUpdateIds.add(3);
                }
                critValue = selectedUpdateIds.toArray();
            }
            String deleteSQL;
            Criteria patchTypeCrit = new Criteria(Column.getColumn("PMPatchType", "TYPE"),
                    critValue, queryConstant);
            Criteria pfPatchCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), platForm,
                    0);
            Criteria patchCriteria = pfPatchCrit.and(patchTypeCrit);
            Properties variableProps = new Properties();
            // Each template receives the criterion text through %SCRITERIA%, with every single
            // quote removed.
            variableProps.setProperty("%SCRITERIA%", patchCriteria.toString().replaceAll("'", ""));
            deleteSQL = SQLProvider.getInstance().getSQLString(6007, variableProps);

            actionLogger.log(Level.INFO, "AffectedPatchStatus Delete query is :: " + deleteSQL);
            relapi.execute(deleteSQL);
            
            deleteSQL = SQLProvider.getInstance().getSQLString(6017, variableProps);

            actionLogger.log(Level.INFO, "AffectedPatchStatus Delete query is :: " + deleteSQL);
            relapi.execute(deleteSQL);
            // checkAndCleanAffectedPatchStatus uses this early return to run only the two deletes
            // above.
            if (onlyAffectedPatchStatus){
                return;
            }
            deleteSQL = SQLProvider.getInstance().getSQLString(6008, variableProps);
           

            actionLogger.log(Level.INFO, "CustomerPatchStatus Delete query is :: " + deleteSQL);
            relapi.execute(deleteSQL);

            deleteSQL = SQLProvider.getInstance().getSQLString(6009, variableProps);
            actionLogger.log(Level.INFO, "DeclinedPatches Delete query is :: " + deleteSQL);

            relapi.execute(deleteSQL);
            variableProps = new Properties();

            Criteria pfProductCrit = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), platForm,
                    0);
            // Product rows are matched on updateType itself, not on the update-id list.
            Criteria productTypeCrit = new Criteria(Column.getColumn("ProductDetails", "TYPE"), updateType,
                    0);
            Criteria proCriteria = pfProductCrit.and(productTypeCrit);
            variableProps.setProperty("%SCRITERIA%", proCriteria.toString().replaceAll("'", ""));
            deleteSQL = SQLProvider.getInstance().getSQLString(6010, variableProps);
            actionLogger.log(Level.INFO, "DcDeclinedApplications Delete query is :: " + deleteSQL);
            relapi.execute(deleteSQL);

            // Tasks affected by the update-id criterion are captured before their mapping rows are
            // deleted. The second call further down, with Boolean.FALSE, finds the tasks left with
            // nothing mapped.
            List<Long> affAPDTasksList = APDUtil.getAPDTasksWithOutUpdateTypeMapped(platForm, critValue, queryConstant, Boolean.TRUE);
            if (affAPDTasksList != null && !affAPDTasksList.isEmpty()) {
                Criteria pfApdCrit = new Criteria(Column.getColumn("APDTasks", "PLATFORM_ID"), platForm, 0);
                variableProps = new Properties();
                Criteria apdUpdateTypeCrit = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"),
                        critValue, queryConstant);
                Criteria apdUpdateCriteria = apdUpdateTypeCrit.and(pfApdCrit);
                variableProps.setProperty("%SCRITERIA%", apdUpdateCriteria.toString().replaceAll("'", ""));
                deleteSQL = SQLProvider.getInstance().getSQLString(6011, variableProps);
                actionLogger.log(Level.INFO, "APDTaskToUpdates Delete query is :: " + deleteSQL);
                relapi.execute(deleteSQL);
                variableProps = new Properties();
                Criteria apdUpdateTypeForSeverityCrit = new Criteria(Column.getColumn("APDTaskToSeverity", "UPDATE_ID"), critValue, queryConstant);
                Criteria apdseverityCriteria = apdUpdateTypeForSeverityCrit.and(pfApdCrit);
                variableProps.setProperty("%SCRITERIA%", apdseverityCriteria.toString().replaceAll("'", ""));
                deleteSQL = SQLProvider.getInstance().getSQLString(6012, variableProps);
                actionLogger.log(Level.INFO, "APDTaskToSeverities Delete query is :: " + deleteSQL);
                relapi.execute(deleteSQL);
            }

            // Config type by platform: 154 for platform 1 and any other value, 454 for 2, and 854
            // for 3. It selects the configurations used by affectedTGCollns and by the deletes
            // below.
            int type = 154;
            if (platForm == 2) {
                type = 454;
            } else if (platForm == 3) {
                type = 854;
            }
            String username = DCCoreUserHandler.getUserNameFromUserID(techId);
	     // Computed before the test-group deletes that use the same APDTaskToUpdates criterion, so
	     // it sees the mappings as they were before those deletes.
	     ArrayList<Long> affTGCollnsList = affectedTGCollns(type, critValue, queryConstant);
            if (affTGCollnsList != null && !affTGCollnsList.isEmpty()) {
                Criteria testGroupCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),
                        type, 0);

                variableProps = new Properties();
                Criteria testGroupUpdateTypeCriteria = new Criteria(Column.getColumn("APDTaskToUpdates", "UPDATE_ID"),
                        critValue, queryConstant);
                testGroupUpdateTypeCriteria = testGroupCriteria.and(testGroupUpdateTypeCriteria);
                variableProps.setProperty("%SCRITERIA%", testGroupUpdateTypeCriteria.toString().replaceAll("'", ""));
                deleteSQL = SQLProvider.getInstance().getSQLString(6019, variableProps);
                actionLogger.log(Level.INFO, "APDTaskToUpdates Delete query for test group config is :: " + deleteSQL);
                relapi.execute(deleteSQL);
                variableProps = new Properties();
                Criteria testGrpSeverityCrit = new Criteria(Column.getColumn("APDTaskToSeverity", "UPDATE_ID"), critValue, queryConstant);
                testGrpSeverityCrit = testGrpSeverityCrit.and(testGroupCriteria);
                variableProps.setProperty("%SCRITERIA%", testGrpSeverityCrit.toString().replaceAll("'", ""));
                deleteSQL = SQLProvider.getInstance().getSQLString(6020, variableProps);
                actionLogger.log(Level.INFO, "APDTaskToSeverities Delete query for test group config is :: " + deleteSQL);
                relapi.execute(deleteSQL);
                // One event is logged for the test-group cleanup as a whole, under the user name
                // resolved from techId.
                DCEventLogUtil.getInstance().addEvent(123, username, null, "The test group has been deleted", null, false, CustomerInfoUtil.getInstance().getCustomerId());
                logger.log(Level.INFO,"Deleted patches for collection");
                ArrayList<Long> testGroupCollnToDel = TestGroupUtil.deleteTestGroupTasksWithOutUpdateTypes(type, platForm, techId);
                // Collections returned by deleteTestGroupTasksWithOutUpdateTypes are dropped from
                // the list, so they are not passed on to the version refresh at the end.
                affTGCollnsList.removeAll(testGroupCollnToDel);
                // Given the same config type, update type, platform and critValue as the deletes
                // above.
                new PatchConfigUtil().removePatchesForColln(type, updateType, platForm, critValue);
                logger.log(Level.INFO,"Deleted patches for testgroup");
            }

            if (updateType == 1) {
                variableProps = new Properties();
                Criteria appPlatform = new Criteria(Column.getColumn("ProductDetails", "PLATFORMID"), platForm, 0);
                variableProps.setProperty("%SCRITERIA%", appPlatform.toString().replaceAll("'", ""));
                // For third-party cleanup one more template runs, with only the ProductDetails
                // platform criterion and no update-id filter.
                deleteSQL = SQLProvider.getInstance().getSQLString(6018, variableProps);
                actionLogger.log(Level.INFO, "TPAPP Delete for health calculation query is :: " + deleteSQL);
                relapi.execute(deleteSQL);
            }
	    //Do not change the position of affAPDTasksList. Need to remove the invalid
            //tasks from affAPDTask list as it is removed after deleting the invalid tasks
            if (affAPDTasksList != null && !affAPDTasksList.isEmpty()) {
                List apdTasksToDel = APDUtil.getAPDTasksWithOutUpdateTypeMapped(platForm, critValue, queryConstant, Boolean.FALSE);
                int taskSize = apdTasksToDel.size();
                for (int i = 0; i < taskSize; i++) 
                {
                    Long taskId = (Long) apdTasksToDel.get(i);
                    // Each deleted task is also logged as its own event under the user name
                    // resolved from techId.
                    APDUtil.deleteAutomatePatchTask(taskId);
                    actionLogger.log(Level.INFO, "Deleted APD task");
                    DCEventLogUtil.getInstance().addEvent(123, username, null,
                                "The Automate Patch Deployment (APD) task has been deleted ", null, false,
                                CustomerInfoUtil.getInstance().getCustomerId());
                    actionLogger.log(Level.INFO, "Deleted APD Task :: " + taskId + " as no updates are mapped to this task");
                }
                if (apdTasksToDel != null && apdTasksToDel.size() > 0) {
                    // Deleted tasks are removed from the affected list, so only surviving tasks
                    // contribute collections below.
                    affAPDTasksList.removeAll(apdTasksToDel);
                }
            //To remove the thereby invalid patches for the remaining APD tasks.
            APDUtil.removePatchesForAPDTask(updateType, platForm, critValue);
            }
            // Collections of the remaining APD tasks and of the test groups are merged into one
            // list for updatePartiallyAffectedCollns.
            ArrayList<Long> collnList = new ArrayList<>();
            if(affAPDTasksList.size()>0)
            {
                collnList = patchConfigUtil.getCollnListFromTaskList(affAPDTasksList);
            }
            if(affTGCollnsList.size()>0)
            {
                collnList.addAll(affTGCollnsList);
            }
            if (collnList != null && collnList.size() > 0) {
                updatePartiallyAffectedCollns(collnList);
            }
        } catch (Exception ee) {
            logger.log(Level.SEVERE,"Exception occurred ",ee);
        }
    }

    /**
     * Runs the partial cleanup once for each of the six OS and third-party flags that is off, with
     * platform and type fixed per flag. Driver and BIOS flags are not checked here.
     */
    public void checkAndCleanAffectedPatchStatus(Long techId){
        if (!getPatchDBSettings("ENABLE_WIN_OS_UPDATES") || !getPatchDBSettings("ENABLE_WIN_TP_UPDATES") ||
                            !getPatchDBSettings("ENABLE_MAC_OS_UPDATES") || !getPatchDBSettings("ENABLE_MAC_TP_UPDATES") ||
                            !getPatchDBSettings("ENABLE_LINUX_OS_UPDATES") || !getPatchDBSettings("ENABLE_LINUX_TP_UPDATES") ){
                    actionLogger.log(Level.INFO, "Cleaning AffectedPatchStatus table ,for unmanaged updates");
                    //We have to perform affectedPatchStatus table clean alone excluding all other tables and since their
                    //original flow depends on own criteria we are explicitly calling it 
                    if (!getPatchDBSettings("ENABLE_WIN_OS_UPDATES")){
                        performCleanUpForCrit(1, 0,Boolean.TRUE,techId);

                    }
                    if (!getPatchDBSettings("ENABLE_WIN_TP_UPDATES"))
                        performCleanUpForCrit(1, 1,Boolean.TRUE,techId);
                    if (!getPatchDBSettings("ENABLE_MAC_OS_UPDATES"))
                            performCleanUpForCrit(2, 0,Boolean.TRUE,techId);
                    if (!getPatchDBSettings("ENABLE_MAC_TP_UPDATES"))
                        performCleanUpForCrit(2, 1,Boolean.TRUE,techId);
                    if (!getPatchDBSettings("ENABLE_LINUX_OS_UPDATES"))
                        performCleanUpForCrit(3, 0,Boolean.TRUE,techId);
                    if (!getPatchDBSettings("ENABLE_LINUX_TP_UPDATES"))
                        performCleanUpForCrit(3, 1,Boolean.TRUE,techId);
                }
    }

    /**
     * Writes the settings XML for each managed customer, then updates the patchdbsettings meta
     * entry for all of them in one call. After that it regenerates customer metadata and runs the
     * direct-download handling when that is enabled. A SyMException is handled per customer inside
     * generatePatchDatabaseSettingsXML; any other exception stops the loop and skips the later
     * steps.
     */
    public void generatePatchDataBaseSettingsForAllCustomers(DataObject patchDBDO) {
        try {

            // Uses getManagedCustomers, while patchDBSettingsHandling iterates over
            // getCustomerIdsFromDB.
            Long[] customerIds = CustomerInfoUtil.getInstance().getManagedCustomers();
            for (Long customerId : customerIds) {
                generatePatchDatabaseSettingsXML(patchDBDO, customerId);
            }
            new PatchMetaUtil().addOrUpdateCustomerMeta("patchdbsettings",customerIds);
            DCMetaDataUtil.getInstance().generateCustomerMetaData(customerIds);
	     if(PatchUtil.getInstance().isDSDirectDownloadEnabled()){
	           UpdateDBTaskUtil.getInstance().handleForDirectDownload();
        	 }
        } catch (Exception ee) {
            logger.log(Level.SEVERE,"Exception occurred ",ee);
        }
    }

    public void generatePatchDataBaseSettingsForSingleCustomer(DataObject patchDBDO, Long customerId) {
        // Delegates with metadata regeneration turned on.
        generatePatchDataBaseSettingsForSingleCustomer(patchDBDO, customerId, true);
    }

    /**
     * Generates the Patch Database Settings XML and updates the Customer Meta.
     */
    public void generatePatchDataBaseSettingsForSingleCustomer(DataObject patchDBDO, Long customerId, boolean isCustomerMetaRegeneration) {
          DCMetaDataUtil metadatautil=null;
        try {
            metadatautil = DCMetaDataUtil.getInstance();
            generatePatchDatabaseSettingsXML(patchDBDO, customerId);
            metadatautil.addOrUpdateCustomerMeta("patchdbsettings", customerId.longValue());
            // With isCustomerMetaRegeneration false, the meta entry is still updated but customer
            // metadata is not regenerated.
            if (isCustomerMetaRegeneration) {
                metadatautil.generateCustomerMetaData(customerId);
            }
            if(PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                       UpdateDBTaskUtil.getInstance().handleForDirectDownload();
                 }
        } catch (Exception ee) {
            logger.log(Level.SEVERE,"Exception occurred ",ee);
    }
    }

    /**
     * Writes patchDBDO as XML to the customer's client data directory joined with
     * PATCH_DB_SETTINGS_FILE. Only SyMException is caught here; other exceptions reach the caller.
     */
    public void generatePatchDatabaseSettingsXML(DataObject patchDBDO, Long customerId) {
        try {
            DCMetaDataUtil metadatautil = DCMetaDataUtil.getInstance();
            String clientdatadir = metadatautil.getClientDataDir(customerId);
            String fileName = clientdatadir + File.separator + PATCH_DB_SETTINGS_FILE;
            metadatautil.generateXML(patchDBDO, fileName);
        } catch (SyMException e) {
            logger.log(Level.SEVERE,"Exception occurred ",e);
        }

    }

    /**
     * Generates the Patch Database settings XML for all managed customers
     * without regenerating the customer meta data.
     */
    public void generatePatchDatabaseDOWithoutMetaGeneration(DataObject patchDBDO) {
        // Delegates unchanged to generatePatchDBSettingsWithoutMetaGeneration.
        generatePatchDBSettingsWithoutMetaGeneration(patchDBDO);
    }

    /**
     * Like generatePatchDataBaseSettingsForAllCustomers, but it neither regenerates customer
     * metadata nor runs the direct-download step. The XML is written inline rather than through
     * generatePatchDatabaseSettingsXML, so a SyMException for one customer is caught outside the
     * loop. It then skips the rest, including the meta update.
     */
    public void generatePatchDBSettingsWithoutMetaGeneration(DataObject patchDBDO) {
        try {
            Long[] customerIds = CustomerInfoUtil.getInstance().getManagedCustomers();
            DCMetaDataUtil metadatautil = DCMetaDataUtil.getInstance();
            for (Long customerId : customerIds) {
                String clientdatadir = metadatautil.getClientDataDir(customerId);
                String fileName = clientdatadir + File.separator + PATCH_DB_SETTINGS_FILE;
                metadatautil.generateXML(patchDBDO, fileName);
            }
            new PatchMetaUtil().addOrUpdateCustomerMeta("patchdbsettings", customerIds);
        } catch (Exception ee) {
            logger.log(Level.SEVERE,"Exception occurred ",ee);
        }
    }

    /**
     * Clears the third-party health-calculation flags only when third-party updates are off on all
     * three platforms; one enabled platform keeps them.
     */
    public void checkTPExcluded() {
        if (!getPatchDBSettings("ENABLE_WIN_TP_UPDATES") && !getPatchDBSettings("ENABLE_MAC_TP_UPDATES") && !getPatchDBSettings("ENABLE_LINUX_TP_UPDATES")) { //No i18N
            removeExcludeTPForHealthCalc();
        }
    }

    /**
     * Clears the BIOS health-calculation flag whenever Windows BIOS updates are off.
     */
    public void checkBIOSExcluded() {
        if (!getPatchDBSettings("ENABLE_WIN_BIOS_UPDATES")) { //No i18N
            removeBIOSForHealthCalc();
        }
    }

    /**
     * Sets IS_EXCLUDE_TP and IS_INCLUDE_TP_CONFIGURED to false on the AdvSysHealthSettings rows of
     * the current customer. It then clears that customer's cached health settings so the next read
     * sees the change.
     */
    public void removeExcludeTPForHealthCalc() {
        Long custID = CustomerInfoUtil.getInstance().getCustomerId();
        try {
            UpdateQuery updateAdvHealthQuery = new UpdateQueryImpl("AdvSysHealthSettings"); //No i18N
            Criteria cr = new Criteria(Column.getColumn("AdvSysHealthSettings", "CUSTOMER_ID"), custID, 0); //No i18N
            updateAdvHealthQuery.setCriteria(cr);
            updateAdvHealthQuery.setUpdateColumn("IS_EXCLUDE_TP", false); //No i18N
            updateAdvHealthQuery.setUpdateColumn("IS_INCLUDE_TP_CONFIGURED", false); //No i18N
            SyMUtil.getPersistence().update(updateAdvHealthQuery);
            logger.log(Level.INFO, "Removed TP patches for HealthCalc as it is removed from patchDBSettings");
            SystemHealthPolicyUtil.clearAdvSystemHealthSettingsCache(custID);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred ",e);
        }
    }

    /**
     * Same pattern as removeExcludeTPForHealthCalc, changing only IS_EXCLUDE_BIOS.
     */
    public void removeBIOSForHealthCalc() {
        Long custID = CustomerInfoUtil.getInstance().getCustomerId();
        try {
            UpdateQuery updateAdvHealthQuery = new UpdateQueryImpl("AdvSysHealthSettings"); //No i18N
            Criteria cr = new Criteria(Column.getColumn("AdvSysHealthSettings", "CUSTOMER_ID"), custID, 0); //No i18N
            updateAdvHealthQuery.setCriteria(cr);
            updateAdvHealthQuery.setUpdateColumn("IS_EXCLUDE_BIOS", false); //No i18N
            SyMUtil.getPersistence().update(updateAdvHealthQuery);
            logger.log(Level.INFO, "Removed BIOS patches for HealthCalc as it is removed from patchDBSettings");
            SystemHealthPolicyUtil.clearAdvSystemHealthSettingsCache(custID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in removeBIOSForHealthCalc : {0}", new Object[]{e});
        }
    }

    /**
     * A customer id of 0 means publishing to all managed customers.
     */
    public void updatePatchDBSettings(int platform, boolean isEnable) {
        updatePatchDBSettings(platform, isEnable, 0l);
    }

    /**
     * Sets both the OS and third-party flags for Mac (platform 2) or Linux (platform 3) to
     * isEnable, then saves and publishes only when one of those four flags actually changed. Other
     * platform values change no flag but still rebuild the cache. Linux schedulers are added or
     * disabled for platform 3 on every call, changed or not, and nothing happens when
     * CustomerInfoUtil reports isRAP. Enabling platform 3 while both Linux flags are false saves
     * the row, publishes it to all customers when customerId is 0, and adds the schedulers.
     */
    public void updatePatchDBSettings(int platform, boolean isEnable, Long customerId) {
        try {
            if (CustomerInfoUtil.getInstance().isRAP()) {
                return;
            }
            JSONObject patchDBSettingObj = PatchDBHandler.getInstance().getPatchDataBaseSetting();
            boolean isMacOSUpdateEnabled = patchDBSettingObj.optBoolean("ENABLE_MAC_OS_UPDATES");
            boolean isMacTPUpdateEnabled = patchDBSettingObj.optBoolean("ENABLE_MAC_TP_UPDATES");
            boolean isLinuxOSUpdateEnabled = patchDBSettingObj.optBoolean("ENABLE_LINUX_OS_UPDATES");
            boolean isLinuxTPUpdateEnabled = patchDBSettingObj.optBoolean("ENABLE_LINUX_TP_UPDATES");
            if (isEnable) {
                if (platform == 2) {
                    patchDBSettingObj.put("ENABLE_MAC_OS_UPDATES", Boolean.TRUE);
                    patchDBSettingObj.put("ENABLE_MAC_TP_UPDATES", Boolean.TRUE);
                    actionLogger.log(Level.INFO, "MAC agent settings enabled, Patch database settings MAC TU and OS checks enabled ");
                } else if (platform == 3) {
                    patchDBSettingObj.put("ENABLE_LINUX_OS_UPDATES", Boolean.TRUE);
                    patchDBSettingObj.put("ENABLE_LINUX_TP_UPDATES", Boolean.TRUE);
                    actionLogger.log(Level.INFO, "Linux agent settings enabled, Patch database settings Linux TU and OS checks enabled ");
                }
            } else {
                if (platform == 2) {
                    patchDBSettingObj.put("ENABLE_MAC_OS_UPDATES", Boolean.FALSE);
                    patchDBSettingObj.put("ENABLE_MAC_TP_UPDATES", Boolean.FALSE);
                    actionLogger.log(Level.INFO, "MAC agent settings disabled, Patch database settings MAC TU and OS checks disabled ");
                } else if (platform == 3) {
                    patchDBSettingObj.put("ENABLE_LINUX_OS_UPDATES", Boolean.FALSE);
                    patchDBSettingObj.put("ENABLE_LINUX_TP_UPDATES", Boolean.FALSE);
                    actionLogger.log(Level.INFO, "Linux agent settings disabled, Patch database settings Linux TU and OS checks disabled ");
                }
            }
            // The four flags captured before the edits are compared with the edited JSON.
            boolean isModified = (isMacOSUpdateEnabled != patchDBSettingObj.optBoolean("ENABLE_MAC_OS_UPDATES"))
                    || (isMacTPUpdateEnabled != patchDBSettingObj.optBoolean("ENABLE_MAC_TP_UPDATES"))
                    || (isLinuxOSUpdateEnabled != patchDBSettingObj.optBoolean("ENABLE_LINUX_OS_UPDATES"))
                    || (isLinuxTPUpdateEnabled != patchDBSettingObj.optBoolean("ENABLE_LINUX_TP_UPDATES"));

            if (isModified) {
                DataObject patchDBDO = PatchDBHandler.getInstance().addOrUpdatePatchDataBaseSettings(patchDBSettingObj);
                if (patchDBDO != null && !patchDBDO.isEmpty()) {
                    // customerId is unboxed for this comparison, so it must be non-null.
                    if (customerId != 0l) {
                        generatePatchDataBaseSettingsForSingleCustomer(patchDBDO, customerId);
                    } else {
                        generatePatchDataBaseSettingsForAllCustomers(patchDBDO);
                    }
                }
            }

            // Outside the isModified check, so the scheduler change runs even when the flags were
            // already in the requested state.
            if (platform == 3) {
                if (isEnable) {
                    PatchAPIFactoryProvider.getPatchDatabaseSettingsApi().addOrUpdateLinuxSchedulers();
                    actionLogger.log(Level.INFO, "Linux agent settings enabled, So Linux scheduele enabled");
                } else {
                    PatchAPIFactoryProvider.getPatchDatabaseSettingsApi().updateLinuxSchedulers(SchedulerConstants.DISABLE);
                    actionLogger.log(Level.INFO, "Linux agent settings disabled, So Linux scheduele disabled");
                }
            }
        // Rebuilds the cache from the table, so readers see the saved flags.
        getInstance().updateStaticVariables(null);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception while updating Linux Schedulers : " + ex);
        }
    }

    /**
     * Raw DataObject of the settings table, or null when the read fails.
     */
    public DataObject getPatchDataBaseSettingDO() {
        DataObject dobj = null;
        try {
            Criteria criteria = null;
            Persistence persistence = (Persistence) SyMUtil.getPersistence();
            dobj = persistence.get("PatchDBSettings", criteria);
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception occurred ",ex);
        }
        return dobj;
    }

    /**
     * True when any LinuxAgentSettings row has IS_LINUX_ENABLED tested equal to 1. When the
     * thread's skip-customer-filter value is "false", it is set to "true" for the read and reset
     * to "false" in finally; a null or other value is left alone. Failures are logged and give
     * false.
     */
    public static boolean isLinuxEnabled() throws Exception {
        boolean isEnabled = Boolean.FALSE;
        String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        boolean flagSet = false;
        try {
            if (skipCustomerFilter != null && skipCustomerFilter.equals("false")) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
                flagSet = true;
            }
            Column col = Column.getColumn("LinuxAgentSettings", "IS_LINUX_ENABLED");
            Criteria criteria = new Criteria(col, 1, 0);
            DataObject settingsDO = DataAccess.get("LinuxAgentSettings", criteria);
            if (!settingsDO.isEmpty()) {
                isEnabled = Boolean.TRUE;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE," Exception while getting isLinuxEnabled  : " + ex);
        }
         finally{
            if (flagSet) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
        return isEnabled;
    }

    /**
     * Same derivation as updateStaticVariables for one platform, but from the stored row and the
     * current cache flags, and without the professional-edition check, so 9 and 12 follow the
     * flags directly. Windows OS off, third-party on, driver off and BIOS on gives [2, 12]. Any
     * platform other than 1, 2 or 3 gives an empty list. The list is mutable, and
     * performCleanUpForCrit adds to it.
     */
    public List<Integer> getSelectedUpdateIds(int platFormID) {
        JSONObject patchDataBaseSetting = getPatchDataBaseSetting();
        List<Integer> selectedUpdateIds = new ArrayList();
        if (platFormID == 1) {
            if (getPatchDBSettings("ENABLE_WIN_OS_UPDATES")) {
                if (patchDataBaseSetting.optBoolean("IS_WIN_OS_ALL_SEL")) {
                    selectedUpdateIds = convertStrToIntegerList((String) getSupportedOSUpdateIds(1, false));
                } else {
                    selectedUpdateIds = PatchDBHandler.convertStrToIntegerList(patchDataBaseSetting.optString("WINDOWS_OS_SELECTED_UPDATE_IDS"));
                }
            }
            if (getPatchDBSettings("ENABLE_WIN_TP_UPDATES") && !selectedUpdateIds.contains(2)) {
                selectedUpdateIds.add(2);
            }
            if (getPatchDBSettings("ENABLE_WIN_DRIVER_UPDATES") && !selectedUpdateIds.contains(9)) {
                selectedUpdateIds.add(9);
            }
            if (getPatchDBSettings("ENABLE_WIN_BIOS_UPDATES") && !selectedUpdateIds.contains(12)) {
                selectedUpdateIds.add(12);
            }
        }
        if (platFormID == 2) {
            if (getPatchDBSettings("ENABLE_MAC_OS_UPDATES")) {
                if (patchDataBaseSetting.optBoolean("IS_MAC_OS_ALL_SEL")) {
                    selectedUpdateIds = convertStrToIntegerList((String) getSupportedOSUpdateIds(2, false));
                } else {
                    selectedUpdateIds = PatchDBHandler.convertStrToIntegerList(patchDataBaseSetting.optString("MAC_OS_SELECTED_UPDATE_IDS"));
                }
            }
            if (getPatchDBSettings("ENABLE_MAC_TP_UPDATES") && !selectedUpdateIds.contains(2)) {
                selectedUpdateIds.add(2);
            }
        }

        if (platFormID == 3) {
            if (getPatchDBSettings("ENABLE_LINUX_OS_UPDATES")) {
                if (patchDataBaseSetting.optBoolean("IS_LINUX_OS_ALL_SEL")) {
                    selectedUpdateIds = convertStrToIntegerList((String) getSupportedOSUpdateIds(3, false));
                } else {
                    selectedUpdateIds = PatchDBHandler.convertStrToIntegerList(patchDataBaseSetting.optString("LINUX_OS_SELECTED_UPDATE_IDS"));
                }
            }
            if (getPatchDBSettings("ENABLE_LINUX_TP_UPDATES") && !selectedUpdateIds.contains(2)) {
                selectedUpdateIds.add(2);
            }
        }
        return selectedUpdateIds;
    }

    /**
     * Turns off driver and BIOS updates in the table. With no row, one is created from the cached
     * OS and third-party flags, with "--" selections and driver and BIOS off; superseded columns
     * are not set. The cache is not touched, so the cached driver and BIOS flags stay as they were
     * until updateStaticVariables runs.
     */
    public void disablePatchDbSettingsForDriverAndBIOS() {
        DataObject dataObject = null;
        try {
            dataObject = SyMUtil.getPersistence().get("PatchDBSettings", (Criteria) null);
            if (dataObject.isEmpty()) {
                dataObject = SyMUtil.getPersistence().constructDataObject();
                Row patchDBSettingsRow = new Row("PatchDBSettings");
                patchDBSettingsRow.set("ENABLE_WIN_OS_UPDATES",getPatchDBSettings("ENABLE_WIN_OS_UPDATES"));
                patchDBSettingsRow.set("ENABLE_WIN_TP_UPDATES",getPatchDBSettings("ENABLE_WIN_TP_UPDATES"));
                patchDBSettingsRow.set("ENABLE_MAC_OS_UPDATES",getPatchDBSettings("ENABLE_MAC_OS_UPDATES"));
                patchDBSettingsRow.set("ENABLE_MAC_TP_UPDATES",getPatchDBSettings("ENABLE_MAC_TP_UPDATES"));
                patchDBSettingsRow.set("ENABLE_LINUX_OS_UPDATES",getPatchDBSettings("ENABLE_LINUX_OS_UPDATES"));
                patchDBSettingsRow.set("ENABLE_LINUX_TP_UPDATES",getPatchDBSettings("ENABLE_LINUX_TP_UPDATES"));
                patchDBSettingsRow.set("WINDOWS_OS_SELECTED_UPDATE_IDS", "--");
                patchDBSettingsRow.set("MAC_OS_SELECTED_UPDATE_IDS", "--");
                patchDBSettingsRow.set("LINUX_OS_SELECTED_UPDATE_IDS", "--");
                patchDBSettingsRow.set("ENABLE_WIN_DRIVER_UPDATES",  false);
                patchDBSettingsRow.set("ENABLE_WIN_BIOS_UPDATES", false);
                dataObject.addRow(patchDBSettingsRow);
                SyMUtil.getPersistence().add(dataObject);
            }
            else{
                Row patchDBSettingsRow = dataObject.getRow("PatchDBSettings");
                patchDBSettingsRow.set("ENABLE_WIN_DRIVER_UPDATES",  false);
                patchDBSettingsRow.set("ENABLE_WIN_BIOS_UPDATES", false);
                dataObject.updateRow(patchDBSettingsRow);
                SyMUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while disabling driver and bios for professional users. ", ex);
        }
    }

    /**
     * Works only when Windows OS updates are on. It resolves the Windows selection, taking all
     * supported Windows ids when it is "--" or missing, removes id 4 and adds 3 when 1 is present
     * without it. The list is joined with plain commas, and IS_WIN_OS_ALL_SEL is cleared because
     * the selection is now explicit. For example, "1,4,5" becomes "1,5,3"; the given object is
     * changed and returned.
     */
    public static JSONObject removeDefUpdateIdFromJson(JSONObject patchDataBaseSetting) throws JSONException 
    {
        PatchDBHandler patchDBHandler = PatchDBHandler.getInstance();
        if (patchDataBaseSetting.has("ENABLE_WIN_OS_UPDATES") && patchDataBaseSetting.optBoolean("ENABLE_WIN_OS_UPDATES")) //No I18N 
        {
            String selectedUpdateIdsStr;
            if (patchDataBaseSetting.has("WINDOWS_OS_SELECTED_UPDATE_IDS")) //No I18N
            {
                selectedUpdateIdsStr = patchDataBaseSetting.optString("WINDOWS_OS_SELECTED_UPDATE_IDS");//No I18N
                if (selectedUpdateIdsStr.equals("--")) {
                    selectedUpdateIdsStr = (String) patchDBHandler.getSupportedOSUpdateIds(1, false);
                }
            } else {
                selectedUpdateIdsStr = (String) patchDBHandler.getSupportedOSUpdateIds(1, false);
            }
            List<Integer> selectedUpdateIdsList = PatchDBHandler.convertStrToIntegerList(selectedUpdateIdsStr);
            if (selectedUpdateIdsList.contains(4)) {
                // The Integer cast selects List.remove(Object), removing the value 4 rather than
                // the element at index 4.
                selectedUpdateIdsList.remove((Integer) 4);
            }
            if(selectedUpdateIdsList.contains(1) && !selectedUpdateIdsList.contains(3)) {
                selectedUpdateIdsList.add(3);
            }
            selectedUpdateIdsStr = StringUtils.join(selectedUpdateIdsList.iterator(), ",");
            patchDataBaseSetting.put("WINDOWS_OS_SELECTED_UPDATE_IDS", selectedUpdateIdsStr);
            if (patchDataBaseSetting.has("IS_WIN_OS_ALL_SEL") && patchDataBaseSetting.optBoolean("IS_WIN_OS_ALL_SEL")) {
                patchDataBaseSetting.put("IS_WIN_OS_ALL_SEL", false);
            }
        }
        return patchDataBaseSetting;
    }

    /**
     * Reads the settings, keeps a copy, and rewrites the Windows selection with
     * removeDefUpdateIdFromJson. When the two differ, it saves the rewritten JSON, rebuilds the
     * cache from it and publishes it to all customers. Nothing is saved when Windows OS updates
     * are off or nothing changed.
     */
    public static void updateProfLicPatchDBSettings() throws Exception {
        PatchDBHandler patchDBHandler = PatchDBHandler.getInstance();
        JSONObject patchDataBaseSetting = patchDBHandler.getPatchDataBaseSetting();
        // The copy keeps the values from before removeDefUpdateIdFromJson changes
        // patchDataBaseSetting in place, giving getChangedUpdatesJson something to compare
        // against.
        JSONObject patchDataBaseSetting1 = new JSONObject(patchDataBaseSetting, JSONObject.getNames(patchDataBaseSetting));
        if (patchDataBaseSetting.has("ENABLE_WIN_OS_UPDATES") && patchDataBaseSetting.optBoolean("ENABLE_WIN_OS_UPDATES")) { //No I18N
            removeDefUpdateIdFromJson(patchDataBaseSetting);
            JSONObject changedUpdatesJson = patchDBHandler.getChangedUpdatesJson(patchDataBaseSetting, patchDataBaseSetting1);
            if (changedUpdatesJson.length() > 0) {
                DataObject patchDBDO = patchDBHandler.addOrUpdatePatchDataBaseSettings(patchDataBaseSetting);
                // The rewritten JSON is passed directly. With IS_WIN_OS_ALL_SEL now false, the
                // explicit list is what gets cached.
                patchDBHandler.updateStaticVariables(patchDataBaseSetting);
                if (!patchDBDO.isEmpty()) {
                    patchDBHandler.generatePatchDataBaseSettingsForAllCustomers(patchDBDO);
                }
            }
        }
    }

    /**
     * Platforms whose third-party flag is false, as platform id to name.
     */
    public static HashMap<Integer, String> getDisabledTPPlatforms() {

        return getTPPlatforms(Boolean.FALSE);
    }

    /**
     * @param isEnable third party updates state to match
     * @return HashMap of platformId, platFormName for the platforms whose third
     * party updates setting equals isEnable.
     */
    public static HashMap<Integer, String> getTPPlatforms(Boolean isEnable) {
        // Keys are platform ids 1, 2 and 3 with display names. Each flag is compared after
        // unboxing isEnable, which must be non-null.
        HashMap<Integer, String> disabledPlatformIdList = new HashMap(3);
        if (PatchDBHandler.getPatchDBSettings("ENABLE_WIN_TP_UPDATES") == isEnable) { //No i18N
            disabledPlatformIdList.put(1, "Windows"); //No i18N
        }
        if (PatchDBHandler.getPatchDBSettings("ENABLE_MAC_TP_UPDATES") == isEnable) { //No i18N
            disabledPlatformIdList.put(2, "Mac");//No i18N
        }
        if (PatchDBHandler.getPatchDBSettings("ENABLE_LINUX_TP_UPDATES") == isEnable) { //No i18N
            disabledPlatformIdList.put(3, "Linux"); //No i18N
        }
        // Logs the flag and the map together, for example "falseThird party platform list
        // {1=Windows}".
        logger.info(isEnable + "Third party platform list " + disabledPlatformIdList);
        return disabledPlatformIdList;
    }

    /**
     * Hashes the first settings row as a column-to-value map without SETTINGS_ID, so two rows with
     * equal settings but different ids give the same hash. HashMap.hashCode sums its entries'
     * hashes, so column order does not matter. Nothing is caught, so query and row failures reach
     * the caller.
     */
    public static int getHashCodeForTableData() throws Exception
    {
        HashMap hashMap = new HashMap();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchDBSettings")); //No I18N
        selectQuery.addSelectColumn(new Column("PatchDBSettings", "*")); //No I18N
        DataObject dataObject = (SyMUtil.getPersistence()).get(selectQuery);
        Row row = dataObject.getFirstRow("PatchDBSettings"); //No I18N
        List colList = row.getColumns();
        Iterator colIter = colList.iterator();
        while(colIter.hasNext()) {
            String colName = (String) colIter.next();
            hashMap.put(colName,row.get(colName));
           }
        hashMap.remove("SETTINGS_ID");
        return hashMap.hashCode();
       }
}
