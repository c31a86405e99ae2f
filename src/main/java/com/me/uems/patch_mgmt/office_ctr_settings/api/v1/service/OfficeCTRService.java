/*
 * Builds the Office Click-To-Run settings view and applies updates to it. getOfficeCTRInfo gathers
 * every Office language and proofing tool, the currently selected IDs (from OfficeCTRUtil), the
 * stored settings row (with defaults) and whether Office patches have already been downloaded, all
 * in one HashMap. updateOfficeCTRInfo validates the requested IDs and download source, compares
 * them with the stored selection to decide whether anything new was added, saves the lists and
 * settings through OfficeCTRUtil, and then refreshes the "OFFICE_CTR" cache from what is stored.
 * The two prompt methods pass a user ID through to OfficeCTRUtil.
 */
package com.me.uems.patch_mgmt.office_ctr_settings.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.office_ctr_settings.util.OfficeCTRUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OfficeCTRService {

    private Logger logger = Logger.getLogger("PatchManagementLogger"); 
    
    /**
     * Each list entry is a Hashtable holding one ID and one description, so callers read the fixed
     * keys put below rather than the table's column names.
     */
    public HashMap getOfficeCTRInfo() throws DataAccessException {
       
        HashMap officeCTRMap = new HashMap();
        List availLangList = new ArrayList();
        List availProofingToolList = new ArrayList();
        ArrayList selectedLangID = new ArrayList();
        ArrayList selectedProofingToolID = new ArrayList();
        
        OfficeCTRUtil officeCTRUtil = OfficeCTRUtil.getInstance();
        // These defaults are returned unchanged when O365CTRSettings has no row, for example
        // before the settings have ever been saved.
        Boolean autoAddNewLanguages = Boolean.TRUE;
        Boolean reDownloadForNewLanguages = Boolean.TRUE;
        String downloadSource = "microsoftCDN";
        Integer howToInstall = PatchConstants.ASK_PERMISSION_FROM_USER;
        
        SelectQuery officeLangQuery = new SelectQueryImpl(Table.getTable("O365Languages"));
        officeLangQuery.addSelectColumn(Column.getColumn("O365Languages", "*"));
        
        SelectQuery officeProofingToolQuery = new SelectQueryImpl(Table.getTable("O365ProofingLanguages"));
        officeProofingToolQuery.addSelectColumn(Column.getColumn("O365ProofingLanguages", "*"));
        
        DataObject officeLangDO = DataAccess.get(officeLangQuery);
        if (officeLangDO != null && !officeLangDO.isEmpty()) {
            Iterator officeLangIter = officeLangDO.getRows("O365Languages");
            while (officeLangIter.hasNext()) {
                Row officeLangRow = (Row) officeLangIter.next();
                Integer langID = (Integer) officeLangRow.get("LANGUAGE_ID");
                String langName = (String) officeLangRow.get("DESCRIPTION");
                // Hashtable rejects null values, so a row whose ID or DESCRIPTION is null raises
                // NullPointerException and ends the whole read.
                Hashtable availLang = new Hashtable();
                availLang.put("languageID", langID);
                availLang.put("languageName", langName);
                availLangList.add(availLang);
            }
        }
        officeCTRMap.put("availableOfficeLang", availLangList); //List of ht
        
        DataObject officeProofingToolDO = DataAccess.get(officeProofingToolQuery);
        if(officeProofingToolDO != null &&!officeProofingToolDO.isEmpty()) {
            Iterator officeProofingToolIter = officeProofingToolDO.getRows("O365ProofingLanguages");
            while(officeProofingToolIter.hasNext()) {
                Row officeProofingToolRow = (Row) officeProofingToolIter.next();
                Integer langID = (Integer) officeProofingToolRow.get("PROOFING_LANGUAGE_ID");
                String langName = (String) officeProofingToolRow.get("DESCRIPTION");
                Hashtable availProofingTool = new Hashtable();
                availProofingTool.put("proofingToolID", langID);
                availProofingTool.put("proofingToolName", langName);
                availProofingToolList.add(availProofingTool);
            }
        }
        officeCTRMap.put("availableOfficeProofingTool", availProofingToolList); // list of property hashtables
        
        // The selected IDs come from OfficeCTRUtil rather than from a query here, so their element
        // type is whatever that utility returns.
        selectedLangID = officeCTRUtil.getO365CTRLang();
        selectedProofingToolID = officeCTRUtil.getO365CTRProofingTools();
        
        officeCTRMap.put("selectedOfficeLanguageID", selectedLangID);
        officeCTRMap.put("selectedOfficeProofingToolID", selectedProofingToolID);
        
        SelectQuery selectedCTRSettingsQuery = new SelectQueryImpl(Table.getTable("O365CTRSettings"));
        selectedCTRSettingsQuery.addSelectColumn(Column.getColumn("O365CTRSettings", "*"));
        
        DataObject selectedCTRSettingsQueryDO = DataAccess.get(selectedCTRSettingsQuery);
        if (selectedCTRSettingsQueryDO != null && !selectedCTRSettingsQueryDO.isEmpty()) {
            // Only the first row is read, and any null column in it replaces the matching default
            // with null.
            Row selectedCTRSettingsRow =  selectedCTRSettingsQueryDO.getRow("O365CTRSettings");
            autoAddNewLanguages = (Boolean) selectedCTRSettingsRow.get("AUTO_ADD_NEW_LANG");
            reDownloadForNewLanguages = (Boolean) selectedCTRSettingsRow.get("REDOWNLOAD_FOR_NEW_LANG");
            downloadSource = (String) selectedCTRSettingsRow.get("DOWNLOAD_SOURCE");
            howToInstall = (Integer) selectedCTRSettingsRow.get("HOW_TO_INSTALL");
        }
        
        // Set when at least one downloaded patch whose app type contains "office" exists, as
        // reported by the settings API factory.
        Boolean isAlreadyDownloadedOfficePatchAvail = PatchAPIFactoryProvider.getOfficeCTRSettingsAPI().isAlreadyDownloadedOfficePatchAvail();
        
        officeCTRMap.put("autoAddNewLanguages", autoAddNewLanguages);
        officeCTRMap.put("reDownloadForNewLanguages", reDownloadForNewLanguages);
        officeCTRMap.put("downloadSource", downloadSource);
        officeCTRMap.put("howToInstall", howToInstall);
        officeCTRMap.put("isAlreadyDownloadedOfficePatchAvailable", isAlreadyDownloadedOfficePatchAvail);
        return officeCTRMap;
    }
    
    /**
     * Validation failures and exceptions are logged, the cache is refreshed, and then the failure
     * is rethrown; the "success" map is returned only when the update completes.
     */
    public HashMap updateOfficeCTRInfo(HashMap map, Long loginId) throws DCAPIException {
        // The resolved user name is used as the owner of the event-log entries written below.
        String owner = DMUserHandler.getUserName(loginId);
        HashMap officeLangMap = new HashMap();

        ArrayList langIDs;
        ArrayList proofingToolIDs;

        // The incoming ID lists are compared below with stored IDs turned into strings, so new
        // additions are detected correctly only when these lists hold String IDs.
        langIDs = (ArrayList) map.get("officeLanguageID");
        proofingToolIDs = (ArrayList) map.get("officeProofingToolID");
        
        Boolean autoAddNewLanguages = (Boolean) map.get("autoAddNewLanguages");
        Boolean reDownloadForNewLanguages = (Boolean) map.get("reDownloadForNewLanguages");
        String downloadSource = (String) map.get("downloadSource");
        Integer howToInstall = (Integer) map.get("howToInstall");
        
        int oldLangCount = 0;
        int newLangCount = 0;
        int oldPTCount = 0;
        int newPTCount = 0;
        boolean isRecordChanged = Boolean.FALSE;
        boolean isNewRecordAdded = Boolean.FALSE;
        
        OfficeCTRUtil officeCTRUtil = OfficeCTRUtil.getInstance();
        // Runs before validation, so the prompt is closed even when the request is later rejected.
        officeCTRUtil.closeOfficePrompt();
        Exception updateError = null;
        try {
            // Only the two exact, case-sensitive sources are accepted; a null downloadSource
            // throws NullPointerException, which the catch below wraps the same way as a
            // validation failure.
            if( officeCTRUtil.checkLangList(langIDs) && officeCTRUtil.checkProofingToolList(proofingToolIDs) && (downloadSource.equals("microsoftCDN") || downloadSource.equals("centralServer")))
            {
                ArrayList oldLangIDs = officeCTRUtil.getO365CTRLang();
                oldLangCount= oldLangIDs.size();
                ArrayList oldProofingToolIDs = officeCTRUtil.getO365CTRProofingTools();
                oldPTCount = oldProofingToolIDs.size();
                
                //Check if given language list or proofing list has any new addition
                ArrayList givenLangIDs = (ArrayList) langIDs.clone();
                ArrayList givenProofingToolIDs = (ArrayList)proofingToolIDs.clone();
                // The requested lists are copied so the diff does not alter the lists that are
                // saved. For example, stored [1033, 1036] and requested ["1033", "1040"] leave
                // ["1040"], so a new language is detected; when nothing is stored, every requested
                // ID counts as new.
                if(oldLangCount > 0) {
                   givenLangIDs.removeAll(integerArrayToStringArrayList(oldLangIDs));
                }
                if(oldPTCount > 0) {
                    givenProofingToolIDs.removeAll(integerArrayToStringArrayList(oldProofingToolIDs));
                }
                // An ID that is only dropped leaves both diff lists empty, so a pure removal does
                // not set isRecordChanged.
                if((givenLangIDs.size() > 0) || (givenProofingToolIDs.size() > 0)) //one of them can be still unchanged mostly
                {
                    isRecordChanged = Boolean.TRUE;
                    logger.log(Level.INFO, "New office languages added = "+ givenLangIDs);
                    logger.log(Level.INFO, "New office proofing tools added = "+ givenProofingToolIDs);
                }

                // An empty stored language list marks the first save, which is logged as enabling
                // the settings; any later save is logged as an update.
                if(oldLangCount == 0)
                {
                    // patch settings enabled events
                    DCEventLogUtil.getInstance().addEvent(123, owner, null, "dc.pm.office_ctr_settings_enable", owner, true);
                    
                }
                else
                {
                    // office langs updated
                    DCEventLogUtil.getInstance().addEvent(123, owner, null, "dc.pm.office_ctr_settings_update", owner, true);
                }
                
                officeCTRUtil.setO365CTRLang(langIDs);
                officeCTRUtil.setO365CTRProofingTools(proofingToolIDs);
                // Counts are read back from the tables after saving, so they reflect what
                // setO365CTRLang and setO365CTRProofingTools actually stored.
                newLangCount = DBUtil.getRecordCount("O365CTRLanguages", "LANGUAGE_ID", (Criteria) null);
                newPTCount = DBUtil.getRecordCount("O365CTRProofingTools", "PROOFING_LANGUAGE_ID", (Criteria) null);
                
                // A larger count catches growth even when the diff missed it. isRecordChanged
                // catches a swap at equal size: removing one language and adding another keeps the
                // count at two but still counts as an addition.
                if ( (oldLangCount < newLangCount) || (oldPTCount < newPTCount) || isRecordChanged) {
                    isNewRecordAdded = Boolean.TRUE;
                }
                
                // isNewRecordAdded is passed along with the settings, so the utility learns
                // whether new languages or tools were added in this call.
                officeCTRUtil.setO365CTRSettings(autoAddNewLanguages, reDownloadForNewLanguages, downloadSource, howToInstall, isNewRecordAdded);
            }
            else
            {
                // This is caught below and rethrown to the caller after the cache is refreshed.
                throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Improper input", new String[0]);
            }
        } catch (Exception e) {
            // The error is held rather than thrown, so the cache refresh below still runs after a
            // failed validation or save.
            logger.log(Level.SEVERE, "Error in getting office language/proofing tool data" + e.getMessage());
            updateError = e;
        }
        try {
            // The cache is reloaded from stored data, not from the request, so after a failure it
            // matches what the database still holds; a cache error is only logged and does not
            // turn a successful update into a failure.
            ApiFactory.getCacheAccessAPI().putCache("OFFICE_CTR", officeCTRUtil.getO365CTRLang(), 1);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in saving office languages in cache " + ex.getMessage());
        }
        if (updateError != null) {
            // The held exception is wrapped in a new DCAPIException, including the INVALID_DATA
            // one raised above.
            throw new DCAPIException(updateError);
        }

        officeLangMap.put("success", "Office Click-To-Run data is added");
        logger.info("Office Click-To-Run data is added");
        return officeLangMap;
    }
    
    
    /**
     * Converts stored Integer IDs into strings so that removeAll can match them against request
     * IDs by equals; a null element becomes the string "null", and a null list throws
     * NullPointerException.
     */
    public static ArrayList<String> integerArrayToStringArrayList(ArrayList<Integer> integerArray) {
        ArrayList<String> stringArrayList = new ArrayList<>();
        
        for (Integer i : integerArray) {
            stringArrayList.add(String.valueOf(i));
        }
        
        return stringArrayList;
    }
    
    public HashMap<String, String> getOfficeCTRPMPrompt(Long userId)
    {
        HashMap<String, String> map = new HashMap<>();
        // The boolean from isOfficePromptApplicable is returned as the string "true" or "false"
        // under a single key.
        map.put("officeCTRPPMPrompt", String.valueOf(OfficeCTRUtil.getInstance().isOfficePromptApplicable(userId)));

        return map;
    }
    
    /**
     * Closes the office Click-To-Run prompt for the given user.
     * @param userID
     */
    public HashMap<String, String> setOfficeCTRPPMPrompt(Long userID)
    {
        // The response map is produced entirely by OfficeCTRUtil and returned unchanged.
        return OfficeCTRUtil.getInstance().closeOfficeCTRPromptForUser(userID);
    }
}
