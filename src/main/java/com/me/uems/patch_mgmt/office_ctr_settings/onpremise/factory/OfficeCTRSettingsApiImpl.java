/*
 * Provides the on-premise implementation of OfficeCTRSettingsAPI over the persistence layer. It
 * reads the configured download source from O365CTRSettings, finds downloaded Office patches by
 * joining PatchStoreLocation with PMPatchAppType, and can queue an asynchronous task that
 * downloads those patches again as the system user. It also maps language and proofing-tool IDs to
 * their abbreviation strings. The lookup of downloaded patches is shared by the availability check
 * and the re-download, and it returns null when the query fails.
 */
package com.me.uems.patch_mgmt.office_ctr_settings.onpremise.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.me.uems.patch_mgmt.office_ctr_settings.factory.OfficeCTRSettingsAPI;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OfficeCTRSettingsApiImpl implements OfficeCTRSettingsAPI {

    private static Logger actionLogger = Logger.getLogger("PatchActionLogger");

    @Override
    public Boolean isMicrosoftCDNEnabled() throws DataAccessException {
        // With no settings row, the source stays "microsoftCDN", so the CDN counts as enabled by
        // default.
        Boolean isMicrosoftCDNEnabled = Boolean.FALSE;
        String downloadSource = "microsoftCDN";

        SelectQuery selectedCTRSettingsQuery = new SelectQueryImpl(Table.getTable("O365CTRSettings"));
        selectedCTRSettingsQuery.addSelectColumn(Column.getColumn("O365CTRSettings", "*"));

        DataObject selectedCTRSettingsQueryDO = DataAccess.get(selectedCTRSettingsQuery);
        if (selectedCTRSettingsQueryDO != null && !selectedCTRSettingsQueryDO.isEmpty()) {
            Row selectedCTRSettingsRow =  selectedCTRSettingsQueryDO.getRow("O365CTRSettings");
            downloadSource = (String) selectedCTRSettingsRow.get("DOWNLOAD_SOURCE");
            
        }
        // The comparison ignores case, so "MICROSOFTCDN" also matches; a null DOWNLOAD_SOURCE in
        // the stored row throws NullPointerException here.
        if(downloadSource.equalsIgnoreCase("microsoftCDN")) {
            isMicrosoftCDNEnabled = Boolean.TRUE;
        }

        return isMicrosoftCDNEnabled;
    }

    @Override
    public void reDownloadForNewLang() {
        // Get latest download office patch list from PatchStorelocation join PMPatchApptype
        try {
            // A failed lookup returns null, so in that case nothing is scheduled and nothing is
            // logged here beyond the lookup's own warning.
            DataObject downloadedOffPatchDO = getDownloadedOfficePatchDO();
            if (downloadedOffPatchDO != null && !downloadedOffPatchDO.isEmpty()) {
                ArrayList patchList = EPMPatchUtil.getInstance().getColumnValuesAsList(downloadedOffPatchDO, "PatchStoreLocation", "PATCHID");
                // The operation type is passed to the task executor as a string in the task
                // properties.
                String opType = new String(Integer.toString(3));

                //Adding a redownload Task to download newly added languages
                if (patchList.size() > 0) {
                    Long taskId = null;
                    // The task ID is not used further; a scheduling failure is logged inside
                    // scheduleNow and yields null.
                    taskId = scheduleNow(patchList, opType, "DC-SYSTEM-USER");
                }
            }
        } catch (Exception ex) {
            // Every failure is logged as a warning and swallowed, so callers never see an
            // exception from this method.
            actionLogger.log(Level.WARNING, "Exception while getting downloaded patch data", ex);
        }
    }

    
    @Override
    public Boolean isAlreadyDownloadedOfficePatchAvail()
    {
        Boolean isAlreadyDownloadedOfficePatchAvail = Boolean.FALSE;
        // True when at least one row is found; a failed query yields null and therefore false.
        DataObject downloadedOffPatchDO = getDownloadedOfficePatchDO();
        if (downloadedOffPatchDO != null && !downloadedOffPatchDO.isEmpty()) {
            isAlreadyDownloadedOfficePatchAvail = Boolean.TRUE;
        }
        return isAlreadyDownloadedOfficePatchAvail;  
    }
     
    private DataObject getDownloadedOfficePatchDO()
    {
        // Get downloaded office patches from PatchStoreLocation joined with PMPatchAppType
        DataObject downloadedOffPatchDO = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchStoreLocation"));
            Join officePatchJoin = new Join("PatchStoreLocation", "PMPatchAppType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            selectQuery.addJoin(officePatchJoin);
            selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "PATCHID"));
            selectQuery.addSelectColumn(Column.getColumn("PatchStoreLocation", "LANGUAGEID"));
            selectQuery.addSelectColumn(Column.getColumn("PMPatchAppType", "*"));

            // The app type only has to contain the substring "office", which is what makes a patch
            // count as an Office patch.
            Criteria officePatchCrit = new Criteria(Column.getColumn("PMPatchAppType", "APPTYPE"), "office", QueryConstants.CONTAINS);
            selectQuery.setCriteria(officePatchCrit);
            downloadedOffPatchDO = DataAccess.get(selectQuery);
        }
        catch (Exception ex) {
            actionLogger.log(Level.WARNING, "Exception while getting downloaded office patch data", ex);
        }
        
        // Returns null if building or running the query threw.
        return downloadedOffPatchDO;
    }
    
    //Scheduling download task for already downloaded patches, that will download  the newly added language
    private static Long scheduleNow(ArrayList patchList, String opType, String userName) {
        // downloadAgain is set to "true" so the executor downloads patches that are already
        // stored, which picks up newly added languages.
        Properties prop = new Properties();
        prop.put("operationType", opType);
        prop.put("patches", patchList);
        prop.put("userName", userName);
        prop.put("downloadAgain", "true");
        PatchGeneralTaskExecutor scheduler = new PatchGeneralTaskExecutor();
        try {
            Long taskId = scheduler.executeAsync(prop);
            return taskId;
        } catch (Exception ex) {
            actionLogger.log(Level.SEVERE, "Exception while scheduling re-download of Office patches for newly added languages", ex);
        }
        // Reached only when executeAsync throws.
        return null;
    }

    @Override
    public String[] proofingToolIdToO365Lang(ArrayList langIds) throws DataAccessException {
        // The result is sized to the input list. Unknown IDs leave trailing entries null, so [a,
        // b, unknown] gives two abbreviations followed by null.
        String[] o365Lang = new String[langIds.size()];
        SelectQuery officeLangQuery = new SelectQueryImpl(Table.getTable("O365ProofingLanguages"));
        officeLangQuery.addSelectColumn(Column.getColumn("O365ProofingLanguages", "*"));
        Criteria langIDCrit = new Criteria(Column.getColumn("O365ProofingLanguages", "PROOFING_LANGUAGE_ID"), langIds.toArray(), QueryConstants.IN);
        DataObject langDO = DataAccess.get("O365ProofingLanguages", langIDCrit);
        int iter = 0;
        // Abbreviations appear in the order rows come back from the query, not in the order of
        // langIds.
        if (!langDO.isEmpty()) {
            Iterator langIDItr = langDO.getRows("O365ProofingLanguages");
            while (langIDItr.hasNext()) {
                Row langIDRow = (Row) langIDItr.next();
                o365Lang[iter++] = (String) langIDRow.get("ABBREVIATION");
            }
        }
        return o365Lang;
    }

    @Override
    public String[] langIdToO365Lang(ArrayList langIds) throws DataAccessException {

        // Follows the same sizing and ordering rules as proofingToolIdToO365Lang, but reads
        // O365Languages and its O365_ABBREVIATION column.
        String[] o365Lang = new String[langIds.size()];
        SelectQuery officeLangQuery = new SelectQueryImpl(Table.getTable("O365Languages"));
        officeLangQuery.addSelectColumn(Column.getColumn("O365Languages", "*"));
        Criteria langIDCrit = new Criteria(Column.getColumn("O365Languages", "LANGUAGE_ID"), langIds.toArray(), QueryConstants.IN);
        DataObject langDO = DataAccess.get("O365Languages", langIDCrit);
        int iter = 0;
        if (!langDO.isEmpty()) {
            Iterator langIDItr = langDO.getRows("O365Languages");
            while (langIDItr.hasNext()) {
                Row langIDRow = (Row) langIDItr.next();
                // Unmatched IDs leave null entries at the end of the array, and a null result from
                // the query throws NullPointerException at the isEmpty check above.
                o365Lang[iter++] = (String) langIDRow.get("O365_ABBREVIATION");
            }
        }
        return o365Lang;
    }
}
