/*
 * Syncs Patch Tuesday message parameters and roadmap links from the patch-management update JSON
 * into the PatchTuesdayMsgs and PatchRoadMap tables. updateTuesdayParamsAndRoadmaps drives the
 * flow. It picks the product's section of the file and skips each part whose "time" stamp equals
 * the stored one. For a changed part it takes the first entry whose buildno/criteria rule matches
 * the product build number, upserts rows, and then shows or hides the PATCH_TUESDAY_MSG message.
 * Static helpers read and write single parameters and the file's meta values through the patch DB
 * sync API. Most database writes log exceptions instead of rethrowing them.
 */
package com.me.dc.patch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchTuesdayUtil {
    
    /**
     * Shared by every method, static ones included, so all output goes to the patch management
     * log.
     */
    private static Logger logger=Logger.getLogger("PatchManagementLogger");
    /**
     * Key passed to SyMUtil.getProductProperty; its value must parse as a long, or the build
     * comparisons throw NumberFormatException.
     */
    private static final String BUILDNUMBER = "buildnumber";
    private static final String PRODUCT_CODE = "productcode";
    	
    /**
     * Order matters: Tuesday parameters are handled first, then roadmaps. Each section is guarded
     * by its own stored time stamp, so an unchanged message section does not stop a changed
     * roadmap section from being applied. Any JSON error, such as a missing "messages" or product
     * key, jumps to the catch and skips everything after it, roadmaps included. The finally block
     * still copies the file's meta time into the patch DB parameter unless the file content was
     * null.
     */
    public void updateTuesdayParamsAndRoadmaps() {
        
        Long currTime=System.currentTimeMillis();
        logger.log(Level.INFO,"updateTuesdayParams method  is invoked at {0}.", SyMUtil.getDate(currTime));
        boolean isFileNull = false;
        try {
             String productCode = ProductUrlLoader.getInstance().getValue(PRODUCT_CODE);
             JSONObject rootObj = getPatchMgmtFileUpdateContent();
            if (rootObj != null) {
                // The product code from ProductUrlLoader selects which product's block is used;
                // getJSONObject throws if that key is absent.
                JSONObject  productRootObj = rootObj.getJSONObject("messages").getJSONObject(productCode);
                JSONObject  patchTuesdayObj = productRootObj.getJSONObject("patch_tuesday_messages");

                // A missing stored LAST_MODIFIED_TIME counts as 0, so on first run any nonzero
                // file time counts as a change.
                long lastModifiedTIme=0;
                String lastModifiedTimeFromDB = getTuesdayParameter("LAST_MODIFIED_TIME");
                if (lastModifiedTimeFromDB != null) {
                    lastModifiedTIme = Long.parseLong(lastModifiedTimeFromDB);
                }
                // Both conditions are required. For example, stored 1700 against file time 1800
                // with a "messages" array present proceeds. Equal times, or no "messages" key,
                // skip straight to the roadmaps.
                if (lastModifiedTIme != patchTuesdayObj.getLong("time") && patchTuesdayObj.has("messages")) {
                    String lastModifiedPatchTuesdayMessagesTime = patchTuesdayObj.get("time").toString();
                    JSONArray patchTuesdayJsonArray = patchTuesdayObj.getJSONArray("messages");
                    // The new time is stored before the content rows are written, and
                    // bulkUpdateTuesdayParameter swallows its own errors, so a failed content
                    // write still leaves the new time recorded.
                    if (lastModifiedPatchTuesdayMessagesTime != null && lastModifiedPatchTuesdayMessagesTime.trim().length() > 0) {
                        updateTuesdayParameter("LAST_MODIFIED_TIME", lastModifiedPatchTuesdayMessagesTime);
                    }
                    // The helper always puts both keys; the empty defaults below only matter if
                    // either value comes back null.
                    HashMap<String, Object> properties = (HashMap) getPatchTuesdayMessagesContent(patchTuesdayJsonArray);
                    HashMap<String, String> patchTuesdayContent = new HashMap<String, String>();
                    List<String> patchParamList = new ArrayList<String>();

                    if (properties.containsKey("Patch_Tuesday_Content") && properties.get("Patch_Tuesday_Content") != null) {
                        patchTuesdayContent = (HashMap) properties.get("Patch_Tuesday_Content");
                    }
                    if (properties.containsKey("Patch_Param_List") && properties.get("Patch_Param_List") != null) {
                        patchParamList = (ArrayList) properties.get("Patch_Param_List");
                    }
                    // bulkUpdateTuesdayParameter removes updated names from patchParamList, so the
                    // list must not be reused after this call.
                    bulkUpdateTuesdayParameter(patchParamList, patchTuesdayContent);
                    // Null when no entry matched or the matched entry had a blank
                    // PATCH_TUESDAY_ACTIVE; showPatchTuesdayMessage then hides the message.
                    String patchTuesdayActive = patchTuesdayContent.get("PATCH_TUESDAY_ACTIVE");

                    showPatchTuesdayMessage(patchTuesdayActive);
                }
                // Reached whenever the file was found, whether or not the message section changed.
                JSONObject  roadMapObj = productRootObj.getJSONObject("roadmaps");
                updateRoadMaps(roadMapObj);
            }else{
                isFileNull = true;
                logger.log(Level.WARNING, "patchmgmt-updates file not found in server.");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while updating tuesday params", ex);
        }finally{
            logger.log(Level.INFO, "End of patch tuesday updates updating in DB");
            // Executes even after an exception above, as long as the content was not null, so the
            // file's meta time is copied in either case.
            String lastModifiedTimeForPatchMgmt = getLastModifiedTimeForPatchMgmt();
            if(!isFileNull && lastModifiedTimeForPatchMgmt != null){
                PatchUtil.getInstance().setPatchDBParam("patch_tuesday_last_modified_time",lastModifiedTimeForPatchMgmt);
            }
        }
    }
    
    /**
     * Reads the meta value under the same key name that updateTuesdayParamsAndRoadmaps later
     * writes as a patch DB parameter; these are two separate stores.
     */
    public static String getLastModifiedTimeForPatchMgmt() {
        String fileVersion = PatchAPIFactoryProvider.getPatchDBSyncApi().getPatchMgmtUpdatesFileMeta("patch_tuesday_last_modified_time");
        return fileVersion;
    }

    public static void setLastModifedTimeForPatchMgmt(String paramValue) {
        PatchAPIFactoryProvider.getPatchDBSyncApi().setPatchMgmtUpdatesFileMeta("patch_tuesday_last_modified_time",paramValue);
    }

    /**
     * Stores the update file's checksum through the sync API; getPatchMgmtUpdatesChecksum reads it
     * back under the same key.
     */
    public static void storePatchMgmtUpdatesChecksum(String fileChecksum) {
        PatchAPIFactoryProvider.getPatchDBSyncApi().setPatchMgmtUpdatesFileMeta("patch_mgmt_file_checksum", fileChecksum);
    }
    
    public static String getPatchMgmtUpdatesChecksum(){
        return PatchAPIFactoryProvider.getPatchDBSyncApi().getPatchMgmtUpdatesFileMeta("patch_mgmt_file_checksum");
    }

    public JSONObject getPatchMgmtFileUpdateContent(){
        return PatchAPIFactoryProvider.getPatchDBSyncApi().getPatchMgmtFileContent();
    }

    /**
     * Rebuilds the "home" and "patch" roadmap links only when the file's roadmap time differs from
     * patch_roadmap_last_modified_time. For each page it keeps the first array entry whose rule
     * matches the build. For example, with build 11200, an entry {buildno 11100, criteria "<="} is
     * skipped and a later {buildno 11000, criteria ">"} is chosen. A criteria value other than ">"
     * or "<=" never matches. Errors are logged and the stored time is left unchanged.
     */
    private void updateRoadMaps(JSONObject roadMapObj) {
        try {
            Long productBuildNo = Long.parseLong(SyMUtil.getProductProperty(BUILDNUMBER));
            String oldLastModifiedTime = PatchUtil.getInstance().getPatchDBParameter("patch_roadmap_last_modified_time");
            // A null or empty stored time is treated as "0" so the parse below cannot fail on it.
            oldLastModifiedTime = oldLastModifiedTime == null || oldLastModifiedTime.equals("") ? "0" : oldLastModifiedTime;
            long newLastModifiedTime = roadMapObj.getLong("time");
            
            if(Long.parseLong(oldLastModifiedTime) != newLastModifiedTime){
                HashMap<String,JSONObject> roadMaps = new HashMap<String,JSONObject>();
                if(roadMapObj.has("home")){
                    JSONArray homePageJsonArray = roadMapObj.getJSONArray("home");
                    for (int i = 0; i < homePageJsonArray.length(); i++) {
                        JSONObject roadmap = (JSONObject) homePageJsonArray.get(i);
                        long jsonBuildNo = roadmap.getLong("buildno");
                        String criteria = roadmap.get("criteria").toString();
                        if ((">".equals(criteria) && productBuildNo > jsonBuildNo) || ("<=".equals(criteria) && productBuildNo <= jsonBuildNo)) {
                            roadMaps.put("home", roadmap);
                            break;
                        }
                    }
                }
                // Matched with the same build rule as the home array. A page with no matching
                // entry is left out of the map, and its existing table row stays as it was.
                if(roadMapObj.has("patch")){
                    JSONArray patchPageJsonArray = roadMapObj.getJSONArray("patch");
                        for (int i = 0; i < patchPageJsonArray.length(); i++) {
                        JSONObject roadmap = (JSONObject) patchPageJsonArray.get(i);
                        long jsonBuildNo = roadmap.getLong("buildno");
                        String criteria = roadmap.get("criteria").toString();
                        if ((">".equals(criteria) && productBuildNo > jsonBuildNo) || ("<=".equals(criteria) && productBuildNo <= jsonBuildNo)) {
                            roadMaps.put("patch", roadmap);
                            break;
                        }
                    }
                }
                addOrUpdateRoadMaps(roadMaps);
                // Written after addOrUpdateRoadMaps returns; that method logs its own failures, so
                // the time is recorded even if the table write failed.
                PatchUtil.getInstance().setPatchDBParam("patch_roadmap_last_modified_time",String.valueOf(newLastModifiedTime));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while updating roadmap entries", ex);
        }
    }

    /**
     * Loads the existing rows for both pages once. For each page in the map it edits the matching
     * row in place, or builds a new row in a separate insert DataObject. Changes are persisted
     * with at most one update call and one add call. Rows are never deleted here.
     */
    private void addOrUpdateRoadMaps(HashMap<String, JSONObject> roadMaps) {
        try {
            Criteria pageCriteria = new Criteria(Column.getColumn("PatchRoadMap", "PAGE"),new String[]{"patch", "home"},QueryConstants.IN);
            DataObject roadMapDO=SyMUtil.getPersistence().get("PatchRoadMap",pageCriteria);
            DataObject roadMapInsertDO=SyMUtil.getPersistence().constructDataObject();
            boolean checkIfUpdateRequired = false;
            boolean checkIfInsertRequired = false;
            for(String roadMap : roadMaps.keySet()){
                Criteria roadCriteria = new Criteria(Column.getColumn("PatchRoadMap", "PAGE"),roadMap,QueryConstants.EQUAL);
                // Picks this page's row from the rows already loaded, avoiding a query per page.
                Row patchRoadMapRow = roadMapDO.getRow("PatchRoadMap",roadCriteria);
                JSONObject roadMapObject = roadMaps.get(roadMap);
                
                if (patchRoadMapRow != null) {
                    patchRoadMapRow.set("ROADMAP_TITLE", roadMapObject.get("title").toString());
                    patchRoadMapRow.set("ROADMAP_URL", roadMapObject.get("url").toString());
                    patchRoadMapRow.set("PAGE", roadMap);
                    roadMapDO.updateRow(patchRoadMapRow);
                    checkIfUpdateRequired = true;
                } else {
                    Row roadMapRow = new Row("PatchRoadMap");
                    roadMapRow.set("ROADMAP_TITLE", roadMapObject.get("title").toString());
                    roadMapRow.set("ROADMAP_URL", roadMapObject.get("url").toString());
                    roadMapRow.set("PAGE", roadMap);
                    roadMapInsertDO.addRow(roadMapRow);
                    checkIfInsertRequired=true;
                }
            }
            if(checkIfUpdateRequired){
                SyMUtil.getPersistence().update(roadMapDO);
            }
            if(checkIfInsertRequired){
                SyMUtil.getPersistence().add(roadMapInsertDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while add Or Update in ROADMAPS table.", e);
        }
    }

    /**
     * Returns title and url of the first PatchRoadMap row whose PAGE matches the argument under
     * LIKE, so wildcard characters in page are honoured. The map is empty when no row matches, or
     * when the disableRoadMap parameter is anything other than "false", compared ignoring case.
     */
    public Map<String,String> getRoadMap(String page) throws DataAccessException{
        Map<String,String> roadmap = new HashMap<String,String>();
        if (PatchUtil.getPatchDBParameter("disableRoadMap", "false").equalsIgnoreCase("false")) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchRoadMap"));
            Criteria pageCriteria = new Criteria(Column.getColumn("PatchRoadMap", "PAGE"), page, QueryConstants.LIKE);
            selectQuery.setCriteria(pageCriteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject roadmapDO = SyMUtil.getPersistence().get(selectQuery);
            if (!roadmapDO.isEmpty()) {
                Row row = roadmapDO.getFirstRow("PatchRoadMap");
                roadmap.put("title", row.get("ROADMAP_TITLE").toString());
                roadmap.put("url", row.get("ROADMAP_URL").toString());
            }
        }
        return roadmap;
    }
    
    /**
     * Any value other than null, empty or "false" (ignoring case) unhides the message. For
     * example, "true" or "yes" show it, while "FALSE" hides it.
     */
    public void showPatchTuesdayMessage(String patchTuesdayActive){
        if (patchTuesdayActive != null && !"".equals(patchTuesdayActive) && !patchTuesdayActive.equalsIgnoreCase("false")) {
            MessageProvider.getInstance().unhideMessage("PATCH_TUESDAY_MSG");
            logger.log(Level.INFO,"Patch tuesday message is enabled at : {0}",System.currentTimeMillis());
        } else {
            MessageProvider.getInstance().hideMessage("PATCH_TUESDAY_MSG");
            logger.log(Level.INFO,"Patch tuesday message is hidden at : {0}",System.currentTimeMillis());
        }
    }
    
    /**
     * Scans the messages for the first entry whose buildno/criteria rule matches the product build
     * and takes its four values. A missing key in that entry throws to the caller. Only non-blank
     * values go into the content map, and each stored name is also appended to the name list, so
     * the two always hold the same keys. If no entry matches, both are returned empty.
     */
    private static Map<String, Object> getPatchTuesdayMessagesContent(JSONArray patchTuesdayJsonArray) {
        String patchTuesdayTitle = null;
        String patchTuesdayMsg = null;
        String patchTuesdayUrl = null;
        String patchTuesdayActive = null;
        HashMap<String, Object> tuesdayMessageProperties = new HashMap<String, Object>();
        List<String> patchParamList = new ArrayList<String>();
        Long productBuildNo = Long.parseLong(SyMUtil.getProductProperty(BUILDNUMBER));
        for (int i=0;i<patchTuesdayJsonArray.length();i++) {
            JSONObject message = (JSONObject) patchTuesdayJsonArray.get(i);
            long jsonBuildNo = message.getLong("buildno");
            String criteria = message.get("criteria").toString();
            // ">" selects builds newer than buildno and "<=" selects buildno and older. For
            // example, build 11200 matches {buildno 11000, ">"} but not {buildno 11000, "<="}.
            if ((">".equals(criteria) && productBuildNo > jsonBuildNo) || ("<=".equals(criteria) && productBuildNo <= jsonBuildNo)) {
                patchTuesdayTitle = message.get("PATCH_TUESDAY_TITLE").toString();
                patchTuesdayMsg = message.get("PATCH_TUESDAY_MSG").toString();
                patchTuesdayUrl = message.get("PATCH_TUESDAY_URL").toString();
                patchTuesdayActive = message.get("PATCH_TUESDAY_ACTIVE").toString();
                break;
            }
        }
        HashMap<String, String> patchTuesdayContent = new HashMap<String, String>();
        if (patchTuesdayTitle != null && patchTuesdayTitle.trim().length() > 0) {
            patchTuesdayContent.put("PATCH_TUESDAY_TITLE", patchTuesdayTitle);
            patchParamList.add("PATCH_TUESDAY_TITLE");
        }
        if (patchTuesdayMsg != null && patchTuesdayMsg.trim().length() > 0) {
            patchTuesdayContent.put("PATCH_TUESDAY_MSG", patchTuesdayMsg);
            patchParamList.add("PATCH_TUESDAY_MSG");
        }
        if (patchTuesdayUrl != null && patchTuesdayUrl.trim().length() > 0) {
            patchTuesdayContent.put("PATCH_TUESDAY_URL", patchTuesdayUrl);
            patchParamList.add("PATCH_TUESDAY_URL");
        }
        if (patchTuesdayActive != null && patchTuesdayActive.trim().length() > 0) {
            patchTuesdayContent.put("PATCH_TUESDAY_ACTIVE", patchTuesdayActive);
            patchParamList.add("PATCH_TUESDAY_ACTIVE");
        }
        // Both keys are always present in the result, which updateTuesdayParamsAndRoadmaps relies
        // on when unpacking.
        tuesdayMessageProperties.put("Patch_Tuesday_Content", patchTuesdayContent);
        tuesdayMessageProperties.put("Patch_Param_List", patchParamList);
        return tuesdayMessageProperties;
    }
    public static boolean checkAndDownloadPatchMgmtUpdates(boolean onDemand){
         return PatchAPIFactoryProvider.getPatchDBSyncApi().downloadPatchMgmtUpdates(onDemand);
    }
    
    /**
     * Returns PARAM_VALUE of the first row whose PARAM_NAME matches paramKey. It returns null when
     * no row matches or when any exception occurs, so callers cannot tell a missing value from a
     * failed query.
     */
    public static String getTuesdayParameter(String paramKey){
        try
        {
            Column col = Column.getColumn("PatchTuesdayMsgs","PARAM_NAME");
            Criteria criteria =  new Criteria(col, paramKey, QueryConstants.EQUAL,false);
            
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchTuesdayMsgs"));
            selectQuery.addSelectColumn(new Column("PatchTuesdayMsgs", "PATCH_PARAM_ID"));
            selectQuery.addSelectColumn(new Column("PatchTuesdayMsgs", "PARAM_VALUE"));
            selectQuery.setCriteria(criteria);
            
            DataObject patchDO = SyMUtil.getPersistence().get(selectQuery);
            if(patchDO.isEmpty()){
                return null;
            }
            Row patchrow = patchDO.getFirstRow("PatchTuesdayMsgs");
            return (String)patchrow.get("PARAM_VALUE");
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while retrieving data from PatchTuesdayMsgs for param: {0}", paramKey);
            logger.log(Level.SEVERE,"Exception: ", ex);
            return null;
        }
    }
    
    /**
     * Upserts one parameter. It inserts a new row when no row has this name; otherwise it
     * overwrites only the first matching row. It writes through DataAccess directly, unlike the
     * bulk method, and logs failures instead of throwing them.
     */
    public static void updateTuesdayParameter(String paramName, String paramValue){
        try
        {
            Column col = Column.getColumn("PatchTuesdayMsgs", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL,false);
            DataObject patchParamDO = SyMUtil.getPersistence().get("PatchTuesdayMsgs", criteria);
            if (patchParamDO.isEmpty()) {
                    patchParamDO = SyMUtil.getPersistence().constructDataObject();
                    Row patchParamRow = new Row("PatchTuesdayMsgs");
                    patchParamRow.set("PARAM_NAME", paramName);
                    patchParamRow.set("PARAM_VALUE", paramValue);
                    patchParamDO.addRow(patchParamRow);
                    DataAccess.add(patchParamDO);
            }
            else {
                    Row patchParamRow = patchParamDO.getFirstRow("PatchTuesdayMsgs");
                    patchParamRow.set("PARAM_VALUE", paramValue);
                    patchParamDO.updateRow(patchParamRow);
                    DataAccess.update(patchParamDO);
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while add/update in PatchTuesdayMsgs Table.", ex);
        }
    }

    /**
     * Upserts several parameters in two passes. Existing rows whose name is in the list have
     * PARAM_VALUE overwritten and their name removed from paramNameList, which mutates the
     * caller's list. Every name still left is then inserted as a new row when it has a value in
     * paramList.
     */
    private void bulkUpdateTuesdayParameter(List<String> paramNameList, HashMap<String, String> paramList) {
        try {
            Column col = Column.getColumn("PatchTuesdayMsgs", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramNameList.toArray(), QueryConstants.IN, false);
            DataObject tuesdayParamDO = SyMUtil.getPersistence().get("PatchTuesdayMsgs", criteria);

            Iterator<Row> iterator = tuesdayParamDO.getRows("PatchTuesdayMsgs");
            boolean checkIfUpdateRequired = false;
            boolean checkIfInsertRequired = false;
            while (iterator.hasNext()) {
                Row patchTuesdayRow = iterator.next();
                // The parameter name is read from the row's column at index 2, not by column name.
                String paramName = String.valueOf(patchTuesdayRow.get(2));
                String paramValue = paramList.get(paramName);
                if (paramValue != null) {
                    patchTuesdayRow.set("PARAM_VALUE", paramValue);
                    tuesdayParamDO.updateRow(patchTuesdayRow);
                    paramNameList.remove(paramName);
                    checkIfUpdateRequired = true;
                }
            }
            if (checkIfUpdateRequired) {
                SyMUtil.getPersistence().update(tuesdayParamDO);
            }
            // A fresh DataObject is used so the insert pass does not resend the rows just updated.
            tuesdayParamDO = SyMUtil.getPersistence().constructDataObject();
            // Names left in the list have no existing row. Names without a value get no row, yet
            // the add below still runs whenever any name remains.
            for (String paramName : paramNameList) {
                    Row patchParamRow = new Row("PatchTuesdayMsgs");
                    patchParamRow.set("PARAM_NAME", paramName);
                    String paramValue = paramList.get(paramName);
                    if (paramValue != null) {
                        patchParamRow.set("PARAM_VALUE", paramValue);
                        tuesdayParamDO.addRow(patchParamRow);
                    }
                    checkIfInsertRequired = true;
            }
            if (checkIfInsertRequired) {
                SyMUtil.getPersistence().add(tuesdayParamDO);
            }
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in bulk upsert PATCHTUESDAYMSGS table", e);
        }
    }
}
