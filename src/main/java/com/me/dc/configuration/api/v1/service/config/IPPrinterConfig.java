/*
 * Converts IP printer configuration between an input map and persistence rows, and back again.
 * setConfigProps checks one input map and fills this object's public fields. getDataObject turns
 * an array of these objects into ConfigDataItem and IPPrinterConfig rows; add actions also get an
 * IPPrinterConfigExtn row plus credential, driver file or INF rows, depending on driver type.
 * populateConfigDetails reads those rows back into maps with the same keys as the input. For add
 * actions the PRINTER_OPERATION column holds the driver type code (1, 3 or 4), and for delete it
 * holds 2, so reading one column recovers both action and driver type.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.credential.core.CredentialDAOUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fields start with the defaults of an add action that installs a new driver on a RAW printer port
 * 9100; setConfigProps overwrites only the fields that its chosen branch reads, so the others keep
 * these defaults.
 */
public class IPPrinterConfig implements Configuration{
    
    /**
     * Every validation failure and wrapped exception in this class is logged through this one
     * shared logger before it is thrown.
     */
    private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
    
    /**
     * These names match the keys that setConfigProps reads and populateConfigDetails writes,
     * though those methods spell the keys as literals.
     */
    public static final String ACTION = "action";
    public static final String DELETE_ALL_IP_PRINTER = "deleteAllIPPrinter";
    public static final String DNS_NAME_IP = "dnsNameOrIP";
    public static final String PRINTER_DISPLAY_NAME = "printerDisplayName";
    public static final String PROTOCOL = "protocol";
    public static final String PORT_NUMBER = "portNumber";
    public static final String PORT_NAME = "portName";
    public static final String OVERWRITE = "overWrite";
    public static final String SET_AS_DEFAULT = "setAsDefault";
    public static final String DRIVER_TYPE = "driverType";
    public static final String DRIVER_FILE = "driverFile";
    public static final String DRIVER_FILE_ID = "fileID";
    public static final String DRIVER_FILE_NAME = "fileName";
    public static final String INF_FILE = "infFile";
    public static final String INF_FILE_LIST = "infFileList";
    public static final String DRIVER_NAME = "driverName";
    public static final String SHARED_PRINTER_PATH = "sharedPrinterPath";
    public static final String USE_CREDENTIALS = "useCredential";
    
    /**
     * The three driver type strings map to codes 3, 4 and 1 in getDrivertypeValue and back again
     * in getDrivertypeString.
     */
    public static final String NEW_DRIVER = "newDriver";
    public static final String PRE_INSTALLED_DRIVER = "preInstalledDriver";
    public static final String SHARED_NETWORK_PRINTER = "sharedNetworkPrinter";
    
    /**
     * The string form and the numeric code are kept side by side; "add" gives 1 and "delete" gives
     * 2 through getActionValue.
     */
    public String actionString = "add";
    public Integer action = 1;
    public Boolean deleteAllIPPrinter = false;
    public String dnsName = "";
    public String printerDisplayName = "";
    public String protocolString ="RAW";
    public Integer portNumber = 9100;
    public String portName = "";
    public Boolean overWrite =false;
    public Boolean setAsDefault=false;
    
    public String driverTypeString="newDriver";
    /**
     * Code 3 means a new driver package, 4 a pre-installed driver and 1 a shared network printer.
     */
    public Integer driverType = 3;
    /**
     * The value -1 marks that no driver file was given; it is set only on the new driver branch.
     */
    public Long fileId = -1L;
    public String fileName = "";
    public String infFile = "";
    /**
     * A raw list, so any element type taken from the input map is stored as it is and written out
     * as INF_PATH values.
     */
    public ArrayList infFileList = new ArrayList();
    public String driverName = "";
    public String sharedPrinterPath="";
    /**
     * The values -1 and "--" mark that no credential was chosen; getDataObject writes a credential
     * mapping only when neither marker is present.
     */
    public Long credentialId = -1L;
    public String credentialUUID ="--";
    public Boolean useCredential = false;
    
    
    /**
     * The value -1 means no existing item id, so getDataObject leaves CONFIG_DATA_ITEM_ID unset on
     * the new row.
     */
    public Long detailId = -1L;
    public Long customerId = -1L;
    
    /**
     * Used to look up a stored driver file's name when writing rows, and to register or read file
     * details when reading rows back.
     */
    FileAccess dcFileAccess = new FileAccess();
    
    @Override
    public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
         
        // Taken from props, not from the map; getDataObject later uses it to look up the driver
        // file name.
        customerId = (Long) props.get("customerId");
        
        // A missing action counts as "add"; any value other than "delete", ignoring case, also
        // becomes action 1.
        actionString = configHash.get("action") == null ? "add" : (String) configHash.get("action");
        action = getActionValue(actionString);
        
        detailId = SingleConfigUtil.getInstance().setDetailIdForConfig(configHash, props);

        // Read for both add and delete, because getDataObject writes PRINTER_DISP_NAME for every
        // action.
        printerDisplayName = configHash.get("printerDisplayName") == null ? "" : (String) configHash.get("printerDisplayName");
        
        // Only add actions read printer and driver fields; delete actions read just
        // deleteAllIPPrinter.
        if (action == 1) {
            if (configHash.get("dnsNameOrIP") == null) {
                    configActionlog.log(Level.SEVERE, "Config Input fields missing in IP Printer Config...");
                    throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
            }
            dnsName=(String) configHash.get("dnsNameOrIP");
            protocolString = configHash.get("protocol") == null ? "RAW" : (String) configHash.get("protocol");
            // Going through toString lets the map hold the port either as a number or as a numeric
            // string; anything that does not parse throws NumberFormatException.
            portNumber = configHash.get("portNumber") == null ? 9100 : Integer.parseInt(configHash.get("portNumber").toString());
            portName = configHash.get("portName") == null ? "" : (String) configHash.get("portName");
            // These casts expect real Boolean values; a string such as "true" would throw
            // ClassCastException.
            overWrite = configHash.get("overWrite") == null ? false : (Boolean) configHash.get("overWrite");
            setAsDefault = configHash.get("setAsDefault") == null ? false : (Boolean) configHash.get("setAsDefault");
            
            // A first coarse check needs driverType and at least one of driverFile, driverName or
            // sharedPrinterPath; each branch below then requires the field that belongs to its own
            // type.
            if (configHash.get("driverType") == null || (configHash.get("driverFile") == null && configHash.get("driverName") == null && configHash.get("sharedPrinterPath") == null)) {
                    configActionlog.log(Level.SEVERE, "Config Input fields missing in IP Printer Config...");
                    throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
            }
            driverTypeString=configHash.get("driverType").toString();
            // Any string other than newDriver or preInstalledDriver, ignoring case, becomes code
            // 1, the shared network printer branch.
            driverType = getDrivertypeValue(driverTypeString);
            if(driverType==1){
                if (configHash.get("sharedPrinterPath") == null) {
                    configActionlog.log(Level.SEVERE, "Config Input fields missing in IP Printer Config...");
                    throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
                }
                sharedPrinterPath = (String)configHash.get("sharedPrinterPath");
                useCredential = configHash.get("useCredential") == null ? false : (Boolean) configHash.get("useCredential");
                // Credential details are read only when useCredential is true and the nested map
                // is present; otherwise credentialId and credentialUUID keep their markers.
                if(useCredential && configHash.get("credentialDetails") != null){
                    LinkedHashMap credentialDetails = (LinkedHashMap)configHash.get("credentialDetails");
                    credentialDetails.get("credentialID");
                    // The id goes through toString so that either numeric or string input parses;
                    // a missing id or UUID falls back to -1 or "--".
                    credentialId = credentialDetails.get("credentialID") == null?-1L:Long.parseLong(credentialDetails.get("credentialID").toString());
                    credentialUUID = credentialDetails.get("credentialUUID") == null?"--":credentialDetails.get("credentialUUID").toString();
                }
            }
            else if(driverType==4){
               if (configHash.get("driverName") == null) {
                    configActionlog.log(Level.SEVERE, "Config Input fields missing in IP Printer Config...");
                    throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
                }
                driverName = (String)configHash.get("driverName");
            }
            else{
                if (configHash.get("driverFile") == null) {
                    configActionlog.log(Level.SEVERE, "Config Input fields missing in IP Printer Config...");
                    throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
                }
            
                // driverFile must be a nested map holding fileID; only that id is kept here, and
                // the file name is looked up again when rows are built.
                LinkedHashMap driverFileMap = (LinkedHashMap) configHash.get("driverFile");
                fileId = Long.valueOf(driverFileMap.get("fileID").toString());
                // A missing infFile becomes "--", not an empty string.
                infFile = configHash.get("infFile") == null ? "--" : configHash.get("infFile").toString();
                infFileList = configHash.get("infFileList") == null ? new ArrayList() : (ArrayList) configHash.get("infFileList");
                // With an empty list, the selected INF file becomes the only entry; for example
                // infFile "a.inf" gives ["a.inf"], and a missing infFile gives ["--"].
                if((infFileList).size() == 0 && !infFile.equalsIgnoreCase("")){
                    infFileList.add(infFile);
                }
            }
        }
        else{
             // A delete leaves all printer and driver fields at their defaults.
             deleteAllIPPrinter = configHash.get("deleteAllIPPrinter") == null ? false : (Boolean) configHash.get("deleteAllIPPrinter");
        }

    }

    @Override
    public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException , DataAccessException {
        try {
             int length = configDetails.length;

             // All items link to the first ConfigData row's id.
             Row configData = dataObject.getFirstRow("ConfigData");
             Object configDataID = configData.get("CONFIG_DATA_ID");

             for (int i = 0; i < length; i++) {

                 IPPrinterConfig ipPrinterConfig= (IPPrinterConfig) configDetails[i];
                 Row dataItemRow = new Row("ConfigDataItem");
                 dataItemRow.set("CONFIG_DATA_ID", configDataID);
                 // Array position becomes the execution order, so the first element runs as order
                 // 0.
                 dataItemRow.set("EXECUTION_ORDER", i);
                 // Reuses an existing item id when one was set, so the new rows keep linking to
                 // the same item.
                 if (ipPrinterConfig.detailId != -1) {
                     dataItemRow.set("CONFIG_DATA_ITEM_ID", ipPrinterConfig.detailId);
                 }

                 dataObject.addRow(dataItemRow);

                 Row actionRow = new Row("IPPrinterConfig");
                 // Child rows copy whatever id the item row holds, keeping all of one item's rows
                 // joined on the same key.
                 actionRow.set("CONFIG_DATA_ITEM_ID", dataItemRow.get("CONFIG_DATA_ITEM_ID"));
                 actionRow.set("PRINTER_DISP_NAME", ipPrinterConfig.printerDisplayName);
                 actionRow.set("DEL_ALL_PRINTER_CONN",ipPrinterConfig.deleteAllIPPrinter);
                 // Holds the action code, which stays in place only for deletes; for adds the
                 // driver type replaces it below.
                 actionRow.set("PRINTER_OPERATION",ipPrinterConfig.action);

                 if (ipPrinterConfig.action.intValue() == 1) {
                     Row optionRow = new Row("IPPrinterConfigExtn");
                     optionRow.set("CONFIG_DATA_ITEM_ID", dataItemRow.get("CONFIG_DATA_ITEM_ID"));
                     optionRow.set("SET_AS_DEFAULT",ipPrinterConfig.setAsDefault);
                     optionRow.set("DNS_OR_IP_OF_PRINTER",ipPrinterConfig.dnsName);
                     optionRow.set("PROTOCOL_NAME",ipPrinterConfig.protocolString);
                     optionRow.set("PORT_NUMBER",ipPrinterConfig.portNumber);
                     optionRow.set("PORT_NAME",ipPrinterConfig.portName);
                     optionRow.set("OVERWRITE",ipPrinterConfig.overWrite);
                     // Overwrites the action code 1 with the driver type (1, 3 or 4); because 2 is
                     // never a driver type, populateConfigDetails can still tell deletes apart.
                     actionRow.set("PRINTER_OPERATION",ipPrinterConfig.driverType);
                     
                     if(ipPrinterConfig.driverType == 1){
                        optionRow.set("SHARED_DRIVER_PATH",ipPrinterConfig.sharedPrinterPath);
                        // A credential mapping is written only when both id and UUID were supplied
                        // and isUsedCredentialActive accepts them with collection id 0.
                        if(ipPrinterConfig.credentialId != -1 && !ipPrinterConfig.credentialUUID.equals("--")){
                            if(SingleConfigUtil.getInstance().isUsedCredentialActive(ipPrinterConfig.credentialId, ipPrinterConfig.credentialUUID, 0L)){
                                Row credRow = new Row("ConfigDataItemCredMapping");
                                // Reads the item id from the option row, which holds the same
                                // value as the item row.
                                credRow.set("CONFIG_DATA_ITEM_ID", optionRow.get("CONFIG_DATA_ITEM_ID"));
                                credRow.set("CREDENTIAL_ID", ipPrinterConfig.credentialId);
                                credRow.set("CREDENTIAL_UUID", ipPrinterConfig.credentialUUID);
                                dataObject.addRow(credRow);
                            }
                        }
                     }
                     else if(ipPrinterConfig.driverType ==3){

                         // A new driver needs three kinds of rows: the file mapping, the package
                         // details with the stored file name and selected INF, and one
                         // DriverPkgInfDetails row per listed INF path.
                         Row fileMappingRow = new Row("ConfigDataItemDCFilesMapping");
                         fileMappingRow.set("CONFIG_DATA_ITEM_ID", dataItemRow.get("CONFIG_DATA_ITEM_ID"));
                         fileMappingRow.set("FILE_ID", ipPrinterConfig.fileId);

                         Row driverFileRow = new Row("DriverPkgDetails");
                         driverFileRow.set("CONFIG_DATA_ITEM_ID", dataItemRow.get("CONFIG_DATA_ITEM_ID"));
                         // The file name is looked up from FileAccess using the file id and the
                         // customer id from setConfigProps; an APIException here is wrapped as
                         // SyMException 1001 below.
                         driverFileRow.set("DRIVER_FILE_NAME", dcFileAccess.getFileName(ipPrinterConfig.fileId,ipPrinterConfig.customerId,"Configurations"));
                         driverFileRow.set("SELECTED_INF_PATH", ipPrinterConfig.infFile);
                         Iterator infPathsItr = ipPrinterConfig.infFileList.iterator();
                         while(infPathsItr.hasNext()){
                             Row infPathRow = new Row("DriverPkgInfDetails");
                             infPathRow.set("CONFIG_DATA_ITEM_ID", dataItemRow.get("CONFIG_DATA_ITEM_ID"));
                             infPathRow.set("INF_PATH", infPathsItr.next());
                             dataObject.addRow(infPathRow);
                         }
                        
                         dataObject.addRow(fileMappingRow);
                         dataObject.addRow(driverFileRow);
                     }
                     
                     else if(ipPrinterConfig.driverType ==4){
                         optionRow.set("DRIVER_NAME", ipPrinterConfig.driverName);
                     }
                     // Added for every add action whatever the driver type, and only the
                     // driver-specific columns differ.
                     dataObject.addRow(optionRow);
                 } 
                 dataObject.addRow(actionRow);
            }
            return dataObject;
        } catch (DataAccessException | APIException ex) {
            configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for IPPrinter Config.", ex);
            throw new SyMException(1001, ex);
        }
    }
   
    
    @Override
    public ArrayList populateConfigDetails(DataObject dataObject) throws SyMException {
        ArrayList configDetailsArray = new ArrayList();
        try {
            if (!dataObject.isEmpty()) {
                // Expects customer, collection and config data rows; their ids are needed to build
                // a driver file path when a file mapping is missing.
                Row cusToColRow = dataObject.getFirstRow("CollnToCustomerRel");
                Long customerID = (Long) cusToColRow.get("CUSTOMER_ID");
                Row cnfToColRow = dataObject.getFirstRow("CfgDataToCollection");
                Long collectionId = (Long) cnfToColRow.get("COLLECTION_ID");
                Long configDataId = (Long) cnfToColRow.get("CONFIG_DATA_ID");
                Iterator iterator = dataObject.getRows("IPPrinterConfig");
                Row row;
                // Set when any item registers a new file mapping, so the DataObject is written
                // back once after the loop rather than per item.
                Boolean updateDo = false;

                while (iterator.hasNext()) {
                    LinkedHashMap ipPrinterHash = new LinkedHashMap();
                    row = (Row) iterator.next();
                    Object configDataItemId = row.get("CONFIG_DATA_ITEM_ID");
                    // Stored as a string, unlike the numeric id used in the lookup criteria below.
                    ipPrinterHash.put("detailId", configDataItemId.toString());

                    // The stored value is either the delete code 2 or a driver type code; for
                    // example 3 reads back as action "add" with driverType "newDriver".
                    int operation = ((Integer) row.get("PRINTER_OPERATION")).intValue();
                    ipPrinterHash.put("action", getActionString(operation));
                    ipPrinterHash.put("printerDisplayName",row.get("PRINTER_DISP_NAME"));
                    ipPrinterHash.put("deleteAllIPPrinter",row.get("DEL_ALL_PRINTER_CONN"));
                    
                    // Extension rows exist only for add actions, so deletes skip this block and
                    // their maps carry no printer fields.
                    if(dataObject.containsTable("IPPrinterConfigExtn")){
                        Criteria criteria = new Criteria(Column.getColumn("IPPrinterConfigExtn", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL);
                        Row extnRow = dataObject.getRow("IPPrinterConfigExtn", criteria);
                        
                        if(extnRow !=null){
                            ipPrinterHash.put("dnsNameOrIP",extnRow.get("DNS_OR_IP_OF_PRINTER"));
                            ipPrinterHash.put("protocol",extnRow.get("PROTOCOL_NAME"));
                            ipPrinterHash.put("portName",extnRow.get("PORT_NAME"));
                            ipPrinterHash.put("portNumber",extnRow.get("PORT_NUMBER"));
                            ipPrinterHash.put("setAsDefault",extnRow.get("SET_AS_DEFAULT"));
                            ipPrinterHash.put("overWrite",extnRow.get("OVERWRITE"));
                            // Derived from the same operation value, since the driver type is
                            // stored in PRINTER_OPERATION.
                            ipPrinterHash.put("driverType",getDrivertypeString(operation));

                            if(operation ==1 ){
                                ipPrinterHash.put("sharedPrinterPath",extnRow.get("SHARED_DRIVER_PATH"));

                                if(dataObject.containsTable("ConfigDataItemCredMapping")){
                                    Criteria credCriteria = new Criteria(Column.getColumn("ConfigDataItemCredMapping", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL);
                                    Row credRow = dataObject.getRow("ConfigDataItemCredMapping", credCriteria);
                                    // Credential details are returned only when the mapping exists
                                    // and the credential is still active for this collection;
                                    // otherwise useCredential is false.
                                    if (credRow != null && SingleConfigUtil.getInstance().isUsedCredentialActive((Long)credRow.get("CREDENTIAL_ID"), (String)credRow.get("CREDENTIAL_UUID"), collectionId)) {
                                        Long credential_id = (Long)credRow.get("CREDENTIAL_ID");
                                        String credential_uuid = (String)credRow.get("CREDENTIAL_UUID");
                                        LinkedHashMap credDetails = new LinkedHashMap();
                                        credDetails.put("credentialID", credential_id);
                                        credDetails.put("credentialUUID", credential_uuid);
                                        CredentialDAOUtil credentialDAOUtil = new CredentialDAOUtil();
                                        // The name is added for the output map only;
                                        // setConfigProps reads just the id and UUID back.
                                        credDetails.put("credentialName", credentialDAOUtil.getCredentialName(credential_id));
                                        ipPrinterHash.put("credentialDetails", credDetails);
                                        ipPrinterHash.put("useCredential", true);
                                    }
                                    else{
                                        ipPrinterHash.put("useCredential", false);
                                    }
                                } 
                            }
                            else if(operation ==4 ){
                                ipPrinterHash.put("driverName", extnRow.get("DRIVER_NAME"));
                            }
                        }
                    } //end of IPPrinterConfigExtn
                    
                    // adding driver file and inf list details
                    if(operation==3){
                        Criteria criteria = new Criteria(Column.getColumn("DriverPkgDetails", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL);
                        Row driverRow = dataObject.getRow("DriverPkgDetails", criteria);   
                        
                        Criteria criteria1 = new Criteria(Column.getColumn("ConfigDataItemDCFilesMapping", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL);
                        Row driverFileMappingRow = dataObject.getRow("ConfigDataItemDCFilesMapping", criteria1);
                        
                        if(driverRow !=null){
                            ipPrinterHash.put("infFile", driverRow.get("SELECTED_INF_PATH"));
                        }
                          
                        // Built in the same nested shape that setConfigProps expects under
                        // driverFile, with fileID and fileName.
                        LinkedHashMap fileobj = new LinkedHashMap();
                        if(driverFileMappingRow == null){ //no file mapping yet: register the driver file named in driverRow and add the mapping
                        
                            String fileName = (String) driverRow.get("DRIVER_FILE_NAME");

                            // The path is the collection's config data directory, then the item
                            // id, then the file name from DriverPkgDetails.
                            String filePath = ConfigurationUtil.getInstance().getConfigDataCollectionDirectory(customerID, collectionId, configDataId) + configDataItemId + File.separator + fileName;
                            // When isSAS is set, the client data parent directory prefix is
                            // removed, so the file is registered by a relative path.
                            if (CustomerInfoUtil.isSAS) {
                                filePath = filePath.replace(DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator, "");
                            }
                            // Registers the file and gets a new file id, which the mapping row
                            // then records so later reads take the other branch.
                            Long fileId= dcFileAccess.addDCFile(fileName, filePath, customerID, "Configurations");
                          
                            fileobj.put("fileID", fileId);
                            fileobj.put("fileName", fileName);

                            Row configDataItemFileRow = new Row("ConfigDataItemDCFilesMapping");
                            configDataItemFileRow.set("CONFIG_DATA_ITEM_ID", configDataItemId);
                            configDataItemFileRow.set("FILE_ID", fileId);
                            dataObject.addRow(configDataItemFileRow);

                            updateDo = true;
                        }
                        else{
                            // With a mapping present, the file name comes from the file's DCFiles
                            // details rather than from DriverPkgDetails.
                            Long fileId= (Long)driverFileMappingRow.get("FILE_ID");
                            DataObject fileDO = dcFileAccess.getFileDetailsDO(fileId, customerID, "Configurations");
                            String fileName = (String) fileDO.getFirstValue("DCFiles", "FILE_NAME");
                            fileobj.put("fileID", fileId);
                            fileobj.put("fileName", fileName);
                        }
                        ipPrinterHash.put("driverFile", fileobj);

                        criteria = new Criteria(Column.getColumn("DriverPkgInfDetails", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL);
                        // Collects every INF path stored for this item, in the order the
                        // DataObject returns them.
                        Iterator infRows = dataObject.getRows("DriverPkgInfDetails", criteria);
                        ArrayList infList = new ArrayList();
                        while(infRows.hasNext()){
                            row = (Row) infRows.next();
                            infList.add(row.get("INF_PATH"));
                        }
                        ipPrinterHash.put("infFileList", infList); 
                    }
                    configDetailsArray.add(ipPrinterHash);     
                }
                if (updateDo) {
                    // Saves the mapping rows added above; this only happens when at least one was
                    // added.
                    SyMUtil.getPersistence().update(dataObject);
                }
            }
            return configDetailsArray;
        } catch (Exception exp) {
            configActionlog.log(Level.SEVERE, "Caught exception while populating config details for IPPrinter Config.", exp);
            // Any failure is logged and rethrown as SyMException 1002, carrying the caught
            // exception.
            throw new SyMException(1002, exp);
        }
    }

    
    /**
     * Only "delete", ignoring case, gives 2; every other string gives 1, and a null string would
     * throw NullPointerException.
     */
    public Integer getActionValue(String action) {
        Integer value = 1;
        if (action.equalsIgnoreCase("delete")) {
            value = 2;
        }
        return value;
    }
    
    /**
     * Only 2 maps to "delete", so the driver type codes 1, 3 and 4 stored for adds all read back
     * as "add".
     */
    public String getActionString(Integer value) {
        String action = "add";
        if (value == 2) {
            action = "delete";
        }
        return action;
    }
    
    /**
     * Unknown strings fall through to 1, the same code as sharedNetworkPrinter.
     */
    public Integer getDrivertypeValue(String driverType) {
        Integer value = 1;
        if (driverType.equalsIgnoreCase(NEW_DRIVER)) {
            value = 3;
        }
        else if (driverType.equalsIgnoreCase(PRE_INSTALLED_DRIVER)) {
            value = 4;
        }
        return value;
    }
    
    /**
     * Any code other than 3 or 4, including the delete code 2, reads back as sharedNetworkPrinter.
     */
    public String getDrivertypeString(Integer value) {
        String driverType = SHARED_NETWORK_PRINTER;
        if (value == 3) {
            driverType = NEW_DRIVER;
        }
        else if (value == 4) {
            driverType = PRE_INSTALLED_DRIVER;
        }
        return driverType;
    }
        
}
