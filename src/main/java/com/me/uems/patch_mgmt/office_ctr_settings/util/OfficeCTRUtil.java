/*
 * Keeps the Office click-to-run (CTR) settings for patch management in the database and publishes
 * them to clients. The settings row, the selected languages and the selected proofing tools each
 * live in their own table. Whenever settings or languages change, generateOfficeCTRSettingsXML
 * rebuilds one XML file from five tables and refreshes per-customer metadata. A re-download of
 * Office content can then be triggered. A global database parameter and per-user UserParams rows
 * together decide whether the Office prompt is shown to a user.
 */
package com.me.uems.patch_mgmt.office_ctr_settings.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.common.util.PatchMetaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no shared mutable state, so each instance works only through the database, the cache and
 * the static loggers.
 */
public class OfficeCTRUtil {

    /**
     * Name of the XML file written under the client data directory by
     * generateOfficeCTRSettingsXML.
     */
    public static final String OFFICE_CTR_SETTINGS_FILE    = "office-ctr-settings.xml";
    private static Logger actionLogger                     = Logger.getLogger("PatchActionLogger");
    private static Logger patchManagementLogger            = Logger.getLogger("PatchManagementLogger");
    /**
     * Unlike the other loggers this one is per instance, but every instance gets the same named
     * logger.
     */
    private Logger logger                                  = Logger.getLogger("PatchReportsLogger");
    private static Logger queueLogger                      = Logger.getLogger("PatchQueueLogger");
		
    /**
     * Passed as the class name to every SyMLogger.error call in this class.
     */
    private static String sourceClass                      = "OfficeCTRUtil";
                                                       	
	/**
	 * Returns a fresh instance on every call rather than a singleton; this is harmless because
	 * instances carry no state of their own.
	 */
	public static OfficeCTRUtil getInstance() {
        return new OfficeCTRUtil();
	}

    /**
     * Upserts the single O365CTRSettings row: the first row is updated if any exists, otherwise a
     * new row is added. The XML is then regenerated. A re-download runs only when
     * reDownloadForNewLanguages and isNewRecordAdded are both true. Failures inside the XML step
     * are logged there and do not reach this caller.
     */
    public void setO365CTRSettings(Boolean autoAddNewLanguages, Boolean reDownloadForNewLanguages, String downloadSource, Integer howToInstall, Boolean isNewRecordAdded) throws DataAccessException {
        SelectQuery ctrSettingsQuery = new SelectQueryImpl(Table.getTable("O365CTRSettings"));
        ctrSettingsQuery.addSelectColumn(Column.getColumn("O365CTRSettings", "*"));
        // Reads every settings row; only the first one is edited below.
        DataObject ctrSettingsDO = DataAccess.get(ctrSettingsQuery);
        if (ctrSettingsDO != null && !ctrSettingsDO.isEmpty()) {
            Row ctrSettingsRow = ctrSettingsDO.getRow("O365CTRSettings");
            ctrSettingsRow.set("AUTO_ADD_NEW_LANG", autoAddNewLanguages);
            ctrSettingsRow.set("REDOWNLOAD_FOR_NEW_LANG", reDownloadForNewLanguages);
            ctrSettingsRow.set("DOWNLOAD_SOURCE", downloadSource);
            ctrSettingsRow.set("HOW_TO_INSTALL", howToInstall);
            ctrSettingsDO.updateRow(ctrSettingsRow);
        } else {
            Row newCtrSettingsRow = new Row("O365CTRSettings");
            newCtrSettingsRow.set("AUTO_ADD_NEW_LANG", autoAddNewLanguages);
            newCtrSettingsRow.set("REDOWNLOAD_FOR_NEW_LANG", reDownloadForNewLanguages);
            newCtrSettingsRow.set("DOWNLOAD_SOURCE", downloadSource);
            newCtrSettingsRow.set("HOW_TO_INSTALL", howToInstall);
            ctrSettingsDO.addRow(newCtrSettingsRow);
        }
        // Persists either the edited row or the new row before the XML is built, so the XML reads
        // the new values.
        DataAccess.update(ctrSettingsDO);
        generateOfficeCTRSettingsXML();

        if(reDownloadForNewLanguages && isNewRecordAdded) {
            PatchAPIFactoryProvider.getOfficeCTRSettingsAPI().reDownloadForNewLang();
        }
    }

    /**
     * Replaces the whole language selection: every existing O365CTRLanguages row is deleted, then
     * one row is queued per given ID and persisted. The XML is not regenerated here.
     */
    public void setO365CTRLang(ArrayList langIds) throws DataAccessException {
        SelectQuery ctrLangQuery = new SelectQueryImpl(Table.getTable("O365CTRLanguages"));
        ctrLangQuery.addSelectColumn(Column.getColumn("O365CTRLanguages", "*"));
        DataObject ctrLangDO = DataAccess.get(ctrLangQuery);
        if (ctrLangDO != null && !ctrLangDO.isEmpty()) {
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365CTRLanguages");
            // The delete carries no criteria, so it clears the entire table, not only rows missing
            // from langIds.
            DataAccess.delete(deleteQuery); 
        }
        Row ctrLangRow; 
        Iterator langIter = langIds.iterator();
        while (langIter.hasNext()) {
            ctrLangRow = new Row("O365CTRLanguages");
            ctrLangRow.set("LANGUAGE_ID", langIter.next());
            ctrLangDO.addRow(ctrLangRow);
        }
        DataAccess.update(ctrLangDO);
    }

    /**
     * Same replace-all pattern as setO365CTRLang, applied to O365CTRProofingTools with
     * PROOFING_LANGUAGE_ID values.
     */
    public void setO365CTRProofingTools(ArrayList proofingToolIds) throws DataAccessException {
        SelectQuery ctrProofingToolQuery = new SelectQueryImpl(Table.getTable("O365CTRProofingTools"));
        ctrProofingToolQuery.addSelectColumn(Column.getColumn("O365CTRProofingTools", "*"));
        DataObject ctrProofingToolDO = DataAccess.get(ctrProofingToolQuery);
        if (ctrProofingToolDO != null && !ctrProofingToolDO.isEmpty()) {
            DeleteQuery deleteQuery = new DeleteQueryImpl("O365CTRProofingTools");
            DataAccess.delete(deleteQuery);
        }
        Row ctrProofingToolRow; 
        Iterator proofingToolIter = proofingToolIds.iterator();
        while (proofingToolIter.hasNext()) {
            ctrProofingToolRow = new Row("O365CTRProofingTools");
            ctrProofingToolRow.set("PROOFING_LANGUAGE_ID", proofingToolIter.next());
            ctrProofingToolDO.addRow(ctrProofingToolRow);
        }
        DataAccess.update(ctrProofingToolDO);
    }

    /**
     * Returns the stored LANGUAGE_ID values as the raw column objects. The list is empty when no
     * languages are selected.
     */
    public ArrayList getO365CTRLang() throws DataAccessException {
        SelectQuery ctrLangQuery = new SelectQueryImpl(Table.getTable("O365CTRLanguages"));
        ctrLangQuery.addSelectColumn(Column.getColumn("O365CTRLanguages", "*"));
        ArrayList ctrLangIDs = new ArrayList();
        DataObject ctrLangDO = DataAccess.get(ctrLangQuery);
        if (!ctrLangDO.isEmpty() && ctrLangDO != null) {
            Iterator ctrLangIter = ctrLangDO.getRows("O365CTRLanguages");
            while (ctrLangIter.hasNext()) {
                Row ctrLangRow = (Row)ctrLangIter.next();
                ctrLangIDs.add(ctrLangRow.get("LANGUAGE_ID"));
            } 
        }
        return ctrLangIDs;
    }

    /**
     * Returns the stored PROOFING_LANGUAGE_ID values. The list is empty when no proofing tools are
     * selected.
     */
    public ArrayList getO365CTRProofingTools() throws DataAccessException {
        SelectQuery ctrProofingToolQuery = new SelectQueryImpl(Table.getTable("O365CTRProofingTools"));
        ctrProofingToolQuery.addSelectColumn(Column.getColumn("O365CTRProofingTools", "*"));
        ArrayList ctrProofingToolIDs = new ArrayList();
        DataObject ctrProofingToolDO = DataAccess.get(ctrProofingToolQuery);
        if (!ctrProofingToolDO.isEmpty() && ctrProofingToolDO != null) {
            Iterator ctrProofingToolIter = ctrProofingToolDO.getRows("O365CTRProofingTools");
            while (ctrProofingToolIter.hasNext()) {
                Row ctrProofingToolRow = (Row)ctrProofingToolIter.next();
                ctrProofingToolIDs.add(ctrProofingToolRow.get("PROOFING_LANGUAGE_ID"));
            } 
        }
        return ctrProofingToolIDs;
    }

    /**
     * Tells whether every ID in givenLangList is a known O365Languages ID. Known IDs are held as
     * strings, so the given list must hold strings too. For example ["1033"] can match, but an
     * Integer 1033 never equals "1033". An empty given list always returns true.
     */
    public boolean checkLangList(ArrayList givenLangList) throws DataAccessException {
        SelectQuery langQuery = new SelectQueryImpl(Table.getTable("O365Languages"));
        langQuery.addSelectColumn(Column.getColumn("O365Languages", "LANGUAGE_ID"));
        DataObject langDO = DataAccess.get(langQuery);
        int iter = 0;
        ArrayList langArr = new ArrayList();
        Iterator langIter = langDO.getRows("O365Languages");
        while(langIter.hasNext()) {
            Row langRow = (Row)langIter.next();
            // iter stays 0, so each ID is inserted at the front and the list ends up in reverse
            // order; containsAll ignores order, so the result is unaffected.
            langArr.add(iter, langRow.get("LANGUAGE_ID").toString());
        }
        boolean isLang = langArr.containsAll(givenLangList);
        return isLang;
    }

    /**
     * Proofing-tool counterpart of checkLangList, checked against O365ProofingLanguages with the
     * same rule that the given IDs must be strings.
     */
    public boolean checkProofingToolList(ArrayList givenLangList) throws DataAccessException {
        SelectQuery langQuery = new SelectQueryImpl(Table.getTable("O365ProofingLanguages"));
        langQuery.addSelectColumn(Column.getColumn("O365ProofingLanguages", "PROOFING_LANGUAGE_ID"));
        DataObject langDO = DataAccess.get(langQuery);
        int iter = 0;
        ArrayList langArr = new ArrayList();
        Iterator langIter = langDO.getRows("O365ProofingLanguages");
        while (langIter.hasNext()) {
            Row langRow = (Row)langIter.next();
            langArr.add(iter, langRow.get("PROOFING_LANGUAGE_ID").toString());
        }
        boolean isLang = langArr.containsAll(givenLangList);
        return isLang;
    }

    /**
     * Returns the REDOWNLOAD_FOR_NEW_LANG flag from the first settings row. It returns FALSE when
     * no settings row exists.
     */
    public Boolean isReDownloadEnabled() throws DataAccessException {
        Boolean isReDownloadEnabled = Boolean.FALSE;
        SelectQuery selectedCTRSettingsQuery = new SelectQueryImpl(Table.getTable("O365CTRSettings"));
        selectedCTRSettingsQuery.addSelectColumn(Column.getColumn("O365CTRSettings", "*"));
        DataObject selectedCTRSettingsQueryDO = DataAccess.get(selectedCTRSettingsQuery);
        if (selectedCTRSettingsQueryDO != null && !selectedCTRSettingsQueryDO.isEmpty()) {
            Row selectedCTRSettingsRow = selectedCTRSettingsQueryDO.getRow("O365CTRSettings");
            isReDownloadEnabled = (Boolean) selectedCTRSettingsRow.get("REDOWNLOAD_FOR_NEW_LANG");
        }
        return isReDownloadEnabled;
    }

    /**
     * Collects the selected languages, selected proofing tools, settings, all known languages and
     * all known proofing languages into one DataObject. It writes that object as XML, then marks
     * "office-ctr-settings" as changed for every managed customer and regenerates their metadata.
     * Any exception is logged as a warning and swallowed, so callers proceed even if publishing
     * fails.
     */
    public void generateOfficeCTRSettingsXML() {
        try {
            SelectQuery officeCTRLangQuery = new SelectQueryImpl(Table.getTable("O365CTRLanguages"));
            officeCTRLangQuery.addSelectColumn(Column.getColumn("O365CTRLanguages", "*"));
            DataObject officeCTRLangDO = DataAccess.get(officeCTRLangQuery);

            SelectQuery officeCTRProofingToolQuery = new SelectQueryImpl(Table.getTable("O365CTRProofingTools"));
            officeCTRProofingToolQuery.addSelectColumn(Column.getColumn("O365CTRProofingTools", "*"));
            DataObject officeCTRProofingToolDO = DataAccess.get(officeCTRProofingToolQuery);

            SelectQuery officeCTRQuery = new SelectQueryImpl(Table.getTable("O365CTRSettings"));
            officeCTRQuery.addSelectColumn(Column.getColumn("O365CTRSettings", "*"));
            DataObject officeCTRDO = DataAccess.get(officeCTRQuery);

            SelectQuery officeLangQuery = new SelectQueryImpl(Table.getTable("O365Languages"));
            officeLangQuery.addSelectColumn(Column.getColumn("O365Languages", "*"));
            DataObject officeLangDO =  DataAccess.get(officeLangQuery);

            SelectQuery officeProofingToolQuery = new SelectQueryImpl(Table.getTable("O365ProofingLanguages"));
            officeProofingToolQuery.addSelectColumn(Column.getColumn("O365ProofingLanguages", "*"));
            DataObject officeProofingToolDO =  DataAccess.get(officeProofingToolQuery);

            // merge gathers all five result sets into officeCTRLangDO, so the generated XML holds
            // the rows of every table.
            officeCTRLangDO.merge(officeCTRProofingToolDO);
            officeCTRLangDO.merge(officeLangDO);
            officeCTRLangDO.merge(officeProofingToolDO);
            officeCTRLangDO.merge(officeCTRDO);

            DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
            String clientDataDir = metaDataUtil.getClientDataDir();
            String fileName = clientDataDir+File.separator+OFFICE_CTR_SETTINGS_FILE;
            metaDataUtil.generateXML(officeCTRLangDO, fileName);

            // Customer metadata is refreshed only after the file is written, so customers are
            // notified about the current file.
            Long[] customerIds = CustomerInfoUtil.getInstance().getManagedCustomers();
            PatchMetaUtil patchMetaUtil = new PatchMetaUtil();
            patchMetaUtil.addOrUpdateCustomerMeta("office-ctr-settings", customerIds);
            DCMetaDataUtil.getInstance().generateCustomerMetaData(customerIds);

        } catch (Exception ee) {
           patchManagementLogger.log(Level.WARNING, "Exception occurred while generating OfficeCTRSettingsXML : ",ee);
        } 
    }

    /**
     * The prompt shows only when the global Office_CTR_PPM_Prompt parameter is "true" and the user
     * has no UserParams entry for it. A missing parameter defaults to "false".
     */
    public boolean isOfficePromptApplicable(Long userId) { 
        String officeCTRPrompt = PatchUtil.getPatchDBParameter("Office_CTR_PPM_Prompt","false");
        if(officeCTRPrompt != null && officeCTRPrompt.equals("true")){
            return checkShowForUser(userId);
        }
        return false;
    }

    /**
     * Any UserParams row for this user and parameter hides the prompt, whatever its PARAM_VALUE
     * is. On a lookup failure it returns false, so errors hide the prompt.
     */
    private boolean checkShowForUser(Long userID) {
        try {
             DataObject userparamsDO = getUserParamsDOOfficeCtr(userID);
             if(!userparamsDO.isEmpty()) {
                 actionLogger.log(Level.INFO, "OfficePrompt not Applicable for logged ON user,Entry in USERPARMS"); 
                 return false;
             }
             actionLogger.log(Level.INFO, "OfficePrompt Applicable for logged ON user,NO Entry in USERPARMS");
             return true;
        }
        catch (Exception ex) {
            actionLogger.log(Level.SEVERE, "Exception thrown while checking OfficePromptApplicable for users about write role restrictions",ex);
        }
        return false;
    }

    /**
     * Selects UserParams rows whose PARAM_NAME is Office_CTR_PPM_Prompt and whose USER_ACCOUNT_ID
     * is the given user. The result is empty when the user has not dismissed the prompt.
     */
    private DataObject getUserParamsDOOfficeCtr(Long userID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("UserParams"));
        selectQuery.addSelectColumn(new Column("UserParams", "USER_ACCOUNT_ID"));
        selectQuery.addSelectColumn(new Column("UserParams", "PARAM_NAME"));
        selectQuery.addSelectColumn(new Column("UserParams", "PARAM_VALUE"));
        Criteria criteria = new Criteria(new Column("UserParams", "PARAM_NAME"), "Office_CTR_PPM_Prompt", QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("UserParams", "USER_ACCOUNT_ID"), userID, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject userparamsDO = SyMUtil.getPersistence().get(selectQuery);
        return userparamsDO;
    }

    /**
     * Records that the user dismissed the prompt by adding a UserParams row with value "false",
     * but only if none exists, so repeated calls add no duplicates. The map gets userID and status
     * "Success" on both paths. If an exception occurs the map is returned empty.
     */
    public HashMap<String,String> closeOfficeCTRPromptForUser(Long userID) {
        HashMap<String, String> returnMap = new HashMap<String, String>();
        try {
            DataObject userParamsDO = getUserParamsDOOfficeCtr(userID);
             if(userParamsDO.isEmpty()) {
                 actionLogger.log(Level.INFO, "closeOfficeCTRPromptForUser for logged ON user in USERPARMS as userparamsDO is Empty");
                 Row userParamsRow = new Row("UserParams");
                 userParamsRow.set("USER_ACCOUNT_ID", userID);
                 userParamsRow.set("PARAM_NAME", "Office_CTR_PPM_Prompt");
                 userParamsRow.set("PARAM_VALUE", "false");
                 userParamsDO.addRow(userParamsRow);
                 SyMUtil.getPersistence().add(userParamsDO);
             }
             else {
                 actionLogger.log(Level.INFO, "closeOfficeCTRPromptForUser for logged ON user in USERPARMS as userparamsDO is Not Empty");
             }
            // A null userID would throw here; that exception is caught below and the map comes
            // back empty.
            returnMap.put("userID", userID.toString());
            returnMap.put("status", "Success");
        }
        catch (Exception ex) {
            actionLogger.log(Level.SEVERE, "Exception thrown while closeOfficeCTRPromptForUser users about write role restrictions",ex);
        }
        return returnMap;
    }
    
    /**
     * Turns the prompt off for all users by setting the global parameter to "false";
     * isOfficePromptApplicable then returns false without checking per-user rows.
     */
    public void closeOfficePrompt() {
        PatchSummaryUtil.addOrUpdatePatchDBDetails("Office_CTR_PPM_Prompt", "false");
    }
    
    /**
     * When auto-add is on, finds languages of Office products that are not yet selected and
     * inserts them into O365CTRLanguages. It caches the union under OFFICE_CTR, regenerates the
     * XML and may re-download. Example: stored [1033] and Office products in languages 1033, 1036
     * and 1031 give new rows 1036 and 1031, with the cache holding both plus 1033. Any failure,
     * including a non-numeric ID, is logged and nothing is rethrown.
     */
    public void addOrUpdateOfficeLanguages() {
      if(isAutoAddNewLanguageEnabled()) {
        try {
          logger.log(Level.INFO, "Office CTR Settings has been enabled so going to update Office Languages");
          List oldLanguages =  getO365CTRLang();
          Set<String> officeLanguages = new HashSet<>();
          // The NOT_IN criterion already excludes stored IDs, and the Set removes duplicates
          // across products, so only new IDs are left.
          addOfficeProductLanguages(officeLanguages, oldLanguages);
           List<String> languages = new ArrayList<>(officeLanguages);
            // Integer.valueOf throws NumberFormatException on a non-numeric ID; the outer catch
            // then ends the whole run before any insert.
            Integer[] newLanguages = languages.stream().map(Integer::valueOf).toArray(Integer[]::new);   
            // Builds a second, mutable integer copy of the same new IDs, so oldLanguages can be
            // appended for the cache.
            List<Integer> langToBeCached = getIntegerArrayList(officeLanguages);
            if (newLanguages!= null && newLanguages.length > 0)
            {
                // A fresh DataObject holds only the new rows, so updating it inserts them and
                // leaves the existing selection untouched.
                DataObject dataObject = DataAccess.constructDataObject();
                for(int i=0; i<newLanguages.length; i++)
                {
                    Integer langID = newLanguages[i];  
                    Row row = new Row("O365CTRLanguages");  
                    row.set("LANGUAGE_ID", langID);   
                    dataObject.addRow(row);   
                }
                DataAccess.update(dataObject);
				// Adds the previously stored IDs, so the cached list covers the full selection
				// rather than only the additions.
				langToBeCached.addAll(oldLanguages);
                ApiFactory.getCacheAccessAPI().putCache("OFFICE_CTR", new ArrayList<>(langToBeCached), 1);   
                generateOfficeCTRSettingsXML(); 

                // The length check repeats the enclosing condition, so only the stored re-download
                // flag decides here.
                if (newLanguages.length > 0 && isReDownloadEnabled()) {
                    PatchAPIFactoryProvider.getOfficeCTRSettingsAPI().reDownloadForNewLang();
                }
            }
        }
        catch(Exception e)
        {	
	        SyMLogger.error(queueLogger,sourceClass, "addOrUpdateOfficeLanguages",  "Exception while adding the Data to o365Languages table. ", e);
            patchManagementLogger.log(Level.INFO, "Exception occurred in addOrUpdateOfficeLanguages");
        }
      } else {
          logger.log(Level.FINE, "Office CTR Settings has been disabled");
      }
    }
    
    /**
     * Reads AUTO_ADD_NEW_LANG through toString and a case-insensitive compare with "true". It is
     * false when there is no settings row or the read fails.
     */
    private boolean isAutoAddNewLanguageEnabled() {
        Boolean isAutoAddNewLanguageEnabled = false;
        DataObject officeCTRDO=null;
        Row officeCTRRow;
        try {
            officeCTRDO = DataAccess.get("O365CTRSettings", (Criteria)null);
            if (officeCTRDO != null && !officeCTRDO.isEmpty()) { 
                officeCTRRow = officeCTRDO.getRow("O365CTRSettings");
                isAutoAddNewLanguageEnabled = officeCTRRow.get("AUTO_ADD_NEW_LANG").toString().equalsIgnoreCase("true");
            }
        } catch (DataAccessException ex) {
            patchManagementLogger.log(Level.INFO, "Exception occurred in isAutoAddNewLanguageEnabled");
        }
       return isAutoAddNewLanguageEnabled ;
    }

    /**
     * Adds to the caller's set the LANGUAGE_ID (as a string) of each ResourceAppLanguage row
     * joined to an applicable patch whose APPTYPE contains "office". IDs already in oldLanguages
     * are skipped. Products join on PRODUCT_ID to PRODUCTID, then patches join on PATCHID. Inner
     * joins drop languages with no matching patch.
     */
    public void addOfficeProductLanguages(Set<String> languages, List oldLanguages) throws DataAccessException {
    	 SelectQuery officeProductQuery = new SelectQueryImpl(Table.getTable("ResourceAppLanguage"));
    	 Join productJoin = new Join("ResourceAppLanguage","PatchApplicableDetails",new String[]{"PRODUCT_ID"},new String[]{"PRODUCTID"}, Join.INNER_JOIN);
  		Join patchJoin = new Join("PatchApplicableDetails","PMPatchAppType",new String[]{"PATCHID"},new String[]{"PATCHID"}, Join.INNER_JOIN);
  	    Criteria officeCrit = new Criteria(Column.getColumn("PMPatchAppType", "APPTYPE"), "office", QueryConstants.CONTAINS);
        Criteria noOldLangsCrit = new Criteria(Column.getColumn("ResourceAppLanguage","LANGUAGE_ID"), oldLanguages.toArray(), QueryConstants.NOT_IN);
        officeProductQuery.addSelectColumn(Column.getColumn("ResourceAppLanguage", "*"));
        officeProductQuery.addJoin(productJoin);
        officeProductQuery.addJoin(patchJoin);
        officeProductQuery.setCriteria(officeCrit.and(noOldLangsCrit));
        DataObject officeDO = DataAccess.get(officeProductQuery);
        if(officeDO!= null && !officeDO.isEmpty()){
             Iterator officeIter = officeDO.getRows("ResourceAppLanguage");
             while(officeIter.hasNext()) {
             Row officeRow = (Row)officeIter.next();
             String languageId = officeRow.get("LANGUAGE_ID").toString();
             languages.add(languageId);
             }
        }
    }
    
    /**
     * Converts each string to an Integer in the set's iteration order. On the first non-numeric
     * string the loop stops and the integers converted so far are returned, after logging the
     * error.
     */
    private List<Integer> getIntegerArrayList(Set<String> languages) {
         String sourceMethod="getIntegerArrayList";
         ArrayList<Integer> intList = new ArrayList<Integer>();
         try {
               for(String s : languages)
        	           intList.add(Integer.valueOf(s));
         } catch( NumberFormatException nfe) {  
               SyMLogger.error(queueLogger,sourceClass, sourceMethod,  "Exception while converting the given String ArrayList to Integer ArrayList  ", nfe);
        }

        return intList;

    }

    /**
     * Treats CTR settings as enabled whenever at least one language is selected, whatever the
     * settings row says. It returns false if the read fails.
     */
    public boolean isOfficeCTRSettingsEnabled() { 
        boolean isOfficeCTRSettingsEnabled=Boolean.FALSE;
        try {
            if(!getO365CTRLang().isEmpty()) {
                isOfficeCTRSettingsEnabled = Boolean.TRUE;
            }
        } catch (Exception e) {
            SyMLogger.error(logger,sourceClass, "isOfficeCTRSettingsEnabled",  "Exception : ", e);
        }
        return isOfficeCTRSettingsEnabled;
    }

}
