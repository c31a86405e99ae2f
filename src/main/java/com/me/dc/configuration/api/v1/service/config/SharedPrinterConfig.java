/*
 * Handles a network shared-printer request that either adds a printer connection or deletes one or
 * all of them. setConfigProps checks the input map and fills public fields, including an optional
 * credential reference. getDataObject writes either a SharedPrinterAddConfig row, plus a
 * ConfigDataCredMapping row when an active credential is attached, or a SharedPrinterDelConfig
 * row, under the CONFIG_DATA_ID of the first ConfigData row. populateConfigDetails does the
 * reverse, choosing the branch by which table the DataObject holds and checking the credential
 * against the collection before returning it.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.credential.core.CredentialDAOUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SharedPrinterConfig implements Configuration{
    private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
    public static final String ACTION = "action";
    public static final String SHARED_PRINTER_PATH = "sharedPrinterPath";
    public static final String DEFAULT_PRINTER = "defaultPrinter";
    public static final String USE_CREDENTIALS = "useCredential";
    public static final String DELETE_ALL = "deleteAllExistingNetworkSharedPrinter";
    
    /**
     * These defaults apply when the input map omits a key: "--" marks defaultPrinter and
     * credentialUUID as not set, and -1 does the same for credentialId.
     */
    public String actionString = "add";
    public String sharedPrinterPath = "";
    public String defaultPrinter = "--";
    public Boolean isDefaultPrinterSet = false;
    public Boolean useCredential = false;
    public Boolean deleteAllExistingNetworkSharedPrinter = false;
    
    public Long credentialId = -1L;
    private String credentialUUID = "--";
    
    @Override
    public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
        // Any action other than "delete" is kept as given, and getDataObject treats everything
        // except "add" as a delete. A word such as "remove" therefore produces a delete row
        // without the delete-all flag ever being read.
        actionString = configHash.get(ACTION)== null ? "add" : (String)configHash.get(ACTION);
        
        if (actionString.equalsIgnoreCase("delete")){
            // The flag must arrive as a Boolean; a string such as "true" fails the cast with
            // ClassCastException.
            deleteAllExistingNetworkSharedPrinter = configHash.get(DELETE_ALL)== null ? false : (Boolean)configHash.get(DELETE_ALL);
        }
        // A path is required unless all existing shared printers are being deleted; when
        // delete-all is set, sharedPrinterPath stays "".
        if (!deleteAllExistingNetworkSharedPrinter){
                if(configHash.get(SHARED_PRINTER_PATH) == null || configHash.get(SHARED_PRINTER_PATH).equals("")){
                    configActionlog.log(Level.WARNING, "Input fields missing in Shared Printer Config...");
                    throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
                }else{
                    sharedPrinterPath = (String)configHash.get(SHARED_PRINTER_PATH);
                }
        }
        
        // A supplied empty string is ignored, which leaves the "--" default in place.
        if (configHash.get(DEFAULT_PRINTER)!=null && !configHash.get(DEFAULT_PRINTER).toString().isEmpty()){
            defaultPrinter = (String)configHash.get(DEFAULT_PRINTER);
        }
        // isDefaultPrinterSet is derived rather than read: supplying "printer1" sets it true,
        // while omitting the key or passing "--" in any letter case leaves it false.
        if (!defaultPrinter.equalsIgnoreCase("--")){
            isDefaultPrinterSet = Boolean.TRUE;
        }

        useCredential = configHash.get(USE_CREDENTIALS) == null ? false : (Boolean)configHash.get(USE_CREDENTIALS);
        
        // When credentials are requested, the credentialDetails map is required but its ID and
        // UUID entries are not. Missing entries keep -1 and "--", which getDataObject then treats
        // as no credential.
        if (useCredential){
            if (configHash.get("credentialDetails") == null) {
                configActionlog.log(Level.WARNING, "Input fields missing in Shared Printer Config...");
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
            }
            LinkedHashMap credentialDetails = (LinkedHashMap) configHash.get("credentialDetails");
            // The ID goes through toString and Long.parseLong, so it may arrive as any numeric
            // type or as a numeric string; for example, Integer 42 becomes 42L. A non-numeric
            // value throws NumberFormatException.
            this.credentialId = credentialDetails.get("credentialID") == null ? -1L : Long.parseLong(credentialDetails.get("credentialID").toString());
            this.credentialUUID = credentialDetails.get("credentialUUID") == null ? "--" : credentialDetails.get("credentialUUID").toString();
        }
    }

    @Override
    public DataObject getDataObject(final Configuration[] configDetails, final DataObject dataObject) throws SyMException, DataAccessException {
         // Only the first element is read, so the array must hold at least one
         // SharedPrinterConfig.
         SharedPrinterConfig sharedPrinterConfig=(SharedPrinterConfig) configDetails[0]; //Here configDetails[] has only 1 object
         Row configData = dataObject.getFirstRow("ConfigData");
         Object configDataID = configData.get("CONFIG_DATA_ID");
         // The match is case-insensitive, so "ADD" also takes this branch.
         if (sharedPrinterConfig.actionString.equalsIgnoreCase("add")){
             Row nonReg = new Row("SharedPrinterAddConfig");
             nonReg.set("CONFIG_DATA_ID", configDataID);
             nonReg.set("SHARE_PATH", sharedPrinterConfig.sharedPrinterPath);
             nonReg.set("SET_AS_DEFAULT", sharedPrinterConfig.isDefaultPrinterSet);
             nonReg.set("DEFAULT_SHARE_PATH", sharedPrinterConfig.defaultPrinter);
             int use_share_credentials = sharedPrinterConfig.useCredential ? 1 : 0;
             // The credential is stored only when all of these hold: it was requested, both
             // identifiers are set, and SingleConfigUtil reports it active for collection ID 0. If
             // any check fails, the row records 0, no mapping row is written and no error is
             // raised.
             if (use_share_credentials == 1 && (sharedPrinterConfig.credentialId != -1L && !sharedPrinterConfig.credentialUUID.equals("--")) && SingleConfigUtil.getInstance().isUsedCredentialActive(sharedPrinterConfig.credentialId, sharedPrinterConfig.credentialUUID, 0L)){
                 nonReg.set("USE_SHARE_CREDENTIALS", 1);
                 Row credRow = new Row("ConfigDataCredMapping");
                 // The mapping row takes its ID from the add row, which holds the same
                 // CONFIG_DATA_ID.
                 credRow.set("CONFIG_DATA_ID", nonReg.get("CONFIG_DATA_ID"));
                 credRow.set("CREDENTIAL_ID", sharedPrinterConfig.credentialId);
                 credRow.set("CREDENTIAL_UUID", sharedPrinterConfig.credentialUUID);
                 dataObject.addRow(credRow);
             }
             else{
                 nonReg.set("USE_SHARE_CREDENTIALS", 0);
             }
            dataObject.addRow(nonReg);
         }
         else{
             Row nonReg = new Row("SharedPrinterDelConfig");
             nonReg.set("CONFIG_DATA_ID", configDataID);
             // The path is written even when delete-all is set, and in that case it holds the
             // empty default.
             nonReg.set("SHARE_PATH", sharedPrinterConfig.sharedPrinterPath);
             nonReg.set("DEL_ALL_PRINTER_CONN", sharedPrinterConfig.deleteAllExistingNetworkSharedPrinter);
             dataObject.addRow(nonReg);
         }
        return dataObject;
    }

    @Override
    public ArrayList populateConfigDetails(final DataObject configDO) throws SyMException {
         ArrayList configDetailsArray = new ArrayList();
        try {
            if (!configDO.isEmpty()) 
            {
                LinkedHashMap printerHash = new LinkedHashMap();
                // The collection ID is read before branching because the credential check below is
                // made against it.
                Long collectionId = (Long) configDO.getRow("CfgDataToCollection").get("COLLECTION_ID");
                // The presence of the delete table alone selects the delete branch; otherwise an
                // add row is expected.
                if (configDO.containsTable("SharedPrinterDelConfig")){
                    Row delRow = configDO.getRow("SharedPrinterDelConfig");
                    // The keys are written as literals equal to the class constants, so the
                    // returned map has the input shape that setConfigProps accepts.
                    printerHash.put("action","delete");
                    printerHash.put("sharedPrinterPath",delRow.get("SHARE_PATH"));
                    printerHash.put("deleteAllExistingNetworkSharedPrinter",delRow.get("DEL_ALL_PRINTER_CONN"));
                }
                else{
                    Row addRow = configDO.getRow("SharedPrinterAddConfig");
                    printerHash.put("action","add");
                    String sharePath = (String) addRow.get("DEFAULT_SHARE_PATH");
                    printerHash.put("defaultPrinter",sharePath);
                    printerHash.put("sharedPrinterPath",addRow.get("SHARE_PATH"));
                    Integer shareCredential = (Integer) addRow.get("USE_SHARE_CREDENTIALS");
                    // useCredential starts false and becomes true only once the stored credential
                    // is confirmed active for this collection. A credential that has since become
                    // inactive is therefore reported as unused even though USE_SHARE_CREDENTIALS
                    // is 1.
                    printerHash.put("useCredential", false);
                    if (shareCredential == 1) {
                        Long credential_id = (Long) configDO.getFirstValue("ConfigDataCredMapping", "CREDENTIAL_ID");
                        String credential_uuid = (String) configDO.getFirstValue("ConfigDataCredMapping", "CREDENTIAL_UUID");
                        if (SingleConfigUtil.getInstance().isUsedCredentialActive(credential_id, credential_uuid, collectionId)) {
                            LinkedHashMap credDetails = new LinkedHashMap();
                            credDetails.put("credentialID", credential_id);
                            credDetails.put("credentialUUID", credential_uuid);
                            final CredentialDAOUtil credentialDAOUtil = new CredentialDAOUtil();
                            // credentialName is extra information in the returned map;
                            // setConfigProps does not read it.
                            credDetails.put("credentialName", credentialDAOUtil.getCredentialName(credential_id));
                            printerHash.put("credentialDetails", credDetails);
                            printerHash.put("useCredential", true);
                        }
                    }
                }
                // Each call adds at most one map to the list.
                configDetailsArray.add(printerHash);
            }
            return configDetailsArray;
        }
        catch (Exception exp) {
            // Every failure in the block, including a failed cast, is wrapped as SyMException
            // 1002.
            configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Shared Printer Config.", exp);
            throw new SyMException(1002, exp);
        }
        
    }
    
    
}
