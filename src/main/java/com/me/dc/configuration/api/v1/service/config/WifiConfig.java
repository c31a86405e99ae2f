/*
 * Converts a Wi-Fi configuration between a request map, database rows and back. setConfigProps
 * parses the map into an on/off action and an array of WifiProfile objects. getDataObject reads
 * those values from configDetails[0] and adds WirelessConfig, ConfigDataItem,
 * WirelessSettingsConfig, WirelessConfigProps and file-mapping rows to a DataObject that already
 * holds a ConfigData row. populateConfigDetails goes the other way: it rebuilds the map from
 * stored rows, registers any profile or certificate file that has no mapping yet, and saves the
 * DataObject when it added one. The two query helpers read an item's stored props row and
 * encryption type, so a kept password can be re-encrypted as type 9.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * setConfigProps fills the instance state. getDataObject then reads that state from the instance
 * passed as configDetails[0], which need not be this object.
 */
public class WifiConfig implements Configuration {

    private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
    /**
     * The map keys WIRELESS_ACTION and WIFI_PROFILE are used both when parsing input and when
     * building the map that populateConfigDetails returns.
     */
    public static final String WIRELESS_ACTION = "wirelessAction";
    public static final String WIFI_PROFILE = "wifiProfiles";
    /**
     * ENABLE and DISABLE are the values written to WIFI_ACTION. getWifiActionString maps 2 back to
     * "disable" and any other value to "enable".
     */
    private static final int ENABLE = 1;
    private static final int DISABLE = 2;

    private int wirelessAction;
    private String wirelessActionStr; // enable, disable
    /**
     * Stays null when the action is disable, because only the enable path builds it. getDataObject
     * reads it only when the action is ENABLE.
     */
    public WifiProfile[] wifiProfileArray = null;

    @Override
    public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
        // A missing key defaults to "enable". Any other text, such as "off", becomes DISABLE,
        // because only a case-insensitive "enable" selects ENABLE.
        wirelessActionStr = configHash.get("wirelessAction") == null ? "enable" : configHash.get("wirelessAction").toString();
        if (wirelessActionStr.equalsIgnoreCase("enable")) { //No i18n
            wirelessAction = ENABLE;
        } else {
            wirelessAction = DISABLE;
        }
        if (wirelessAction == ENABLE) {
            // When enabled, the wifiProfiles list must be present. Each element is a LinkedHashMap
            // handed to WifiProfile.setConfigProps with the same props. The list order is kept and
            // later becomes EXECUTION_ORDER.
            ArrayList wifiProfileList = (ArrayList) configHash.get(WIFI_PROFILE);
            wifiProfileArray = new WifiProfile[wifiProfileList.size()];
            for (int i = 0; i < wifiProfileList.size(); i++) {
                WifiProfile wifiProfObj = new WifiProfile();
                wifiProfObj.setConfigProps((LinkedHashMap) wifiProfileList.get(i), props);
                wifiProfileArray[i] = wifiProfObj;
            }
        }
    }

    @Override
    public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
        try {
            // The caller must already have added a ConfigData row. Its CONFIG_DATA_ID links the
            // WirelessConfig row and every ConfigDataItem row added below.
            Row configData = dataObject.getFirstRow("ConfigData"); //No I18N

            Object configDataID = configData.get("CONFIG_DATA_ID");
            Row wirelessRow = new Row("WirelessConfig"); //No I18N
            wirelessRow.set("CONFIG_DATA_ID", configDataID);
            // ENC_TYPE is always stamped 9, matching the type-9 encryption applied to passwords
            // below. getOldEncryptionType later reads this column back when a password is kept.
            wirelessRow.set("ENC_TYPE", 9);
            WifiConfig wifiConfig = (WifiConfig) configDetails[0];
            wirelessRow.set("WIFI_ACTION", wifiConfig.wirelessAction); // No I18N
            dataObject.addRow(wirelessRow);
            if (wifiConfig.wirelessAction == ENABLE) { // Enable Wireless Settings

                // Each profile yields one ConfigDataItem and one WirelessSettingsConfig row.
                // Depending on its action it may also yield a WirelessConfigProps row and
                // file-mapping rows.
                for (int i = 0; i < wifiConfig.wifiProfileArray.length; i++) {

                    WifiProfile wifiProfile = wifiConfig.wifiProfileArray[i];
                    Row dataItemRow = new Row("ConfigDataItem"); //No i18N
                    dataItemRow.set("CONFIG_DATA_ID", configDataID); //No i18N
                    // The order is the 0-based array index. For example, the third profile in the
                    // request gets EXECUTION_ORDER 2.
                    dataItemRow.set("EXECUTION_ORDER", i);

                    // A detailId of -1 marks an item with no existing id. Any other value is
                    // reused so the row keeps its stored id.
                    if (wifiProfile.detailId != -1) {
                        dataItemRow.set("CONFIG_DATA_ITEM_ID", wifiProfile.detailId);
                    }
                    dataObject.addRow(dataItemRow);
                    // The id is read only after addRow, so the child rows below get whatever id
                    // the DataObject holds for this item, including when none was set above.
                    Object dataItemId = dataItemRow.get("CONFIG_DATA_ITEM_ID"); //No i18N

                    Row wifiRow = new Row("WirelessSettingsConfig"); //No i18N
                    wifiRow.set("CONFIG_DATA_ITEM_ID", dataItemId); //No i18N
                    wifiRow.set("WIRELESS_SETTING_ACTION", wifiProfile.wifiSettingAction); //No i18N
                    // Action 5 ("deleteAll" in getWifiSettingsActionString) names no single
                    // profile, so no profile name is stored.
                    if (wifiProfile.wifiSettingAction != 5){
                        wifiRow.set("WIFI_PROFILE_NAME", wifiProfile.wifiProfileName); //No i18N
                    }
                    //Set the Overwrite value
                    if (wifiProfile.applyAlways == Boolean.TRUE || wifiProfile.overwrite) {
                        wifiRow.set("OVERWRITE", 1); //No i18N
                    } else {
                        wifiRow.set("OVERWRITE", 0); //No i18N
                    }
                    //Set the Default profile priority to highest priority
                    if (wifiProfile.isDefault) {
                        // PRIORITY is written only for the default profile. populateConfigDetails
                        // treats a stored PRIORITY of 0 as not default and any other value as
                        // default.
                        wifiRow.set("PRIORITY", 1); //No i18N
                    }
                    // For action 2 ("import"), a profile file id other than -1 is linked to the
                    // item through a file-mapping row.
                    if (wifiProfile.wifiSettingAction == 2 && wifiProfile.profFileId != -1) {
                        Row configDataFileRow = new Row("ConfigDataItemDCFilesMapping");
                        configDataFileRow.set("CONFIG_DATA_ITEM_ID", dataItemId);
                        configDataFileRow.set("FILE_ID", wifiProfile.profFileId);
                        dataObject.addRow(configDataFileRow);

                    }
                    //WifiConfigProps row
                    Row wifiPropsRow = new Row("WirelessConfigProps"); //No i18N
                    // Only actions 1 ("new") and 3 ("modify") get a props row. For other actions
                    // wifiPropsRow is built but never added.
                    if (wifiProfile.wifiSettingAction == 1 || wifiProfile.wifiSettingAction == 3) {
                        wifiPropsRow.set("CONFIG_DATA_ITEM_ID", dataItemId); //No i18N
                        wifiPropsRow.set("SECURITY_TYPE", wifiProfile.securityType); //No i18N
                        wifiPropsRow.set("ENCRYPTION_TYPE", wifiProfile.encryptType); //No i18N


                        // The enterprise security types carry a certificate file and a certificate
                        // password. The personal types handled below carry a profile password
                        // instead.
                        if(wifiProfile.securityType.equals("WPA2 - Enterprise") || wifiProfile.securityType.equals("WPA - Enterprise") || wifiProfile.securityType.equals("802.1x")) {
                            if (wifiProfile.certificateFileId != -1) { //No i18N
                                Row configDataFileRow = new Row("ConfigDataItemDCFilesMapping");
                                configDataFileRow.set("CONFIG_DATA_ITEM_ID", dataItemId);
                                configDataFileRow.set("FILE_ID", wifiProfile.certificateFileId);
                                dataObject.addRow(configDataFileRow);
                            }
                             // Keeping the old password takes the stored value of the item given
                             // by oldDetailId, so the submitted certificatePassword is replaced.
                             if (wifiProfile.retainOldPassword && wifiProfile.oldDetailId != -1) {
                                //Retaining the old password
                                Row oldCertRow = getOldWifiConfigPropsRow(wifiProfile.oldDetailId);
                                Integer oldEncType = getOldEncryptionType(wifiProfile.oldDetailId);
                                String oldPassword = (String) oldCertRow.get("CERTIFICATE_PASSWORD");

                                // The stored value ends up in type 9 whatever its source. A value
                                // of type other than 8 or 9 is decoded with
                                // Encoder.convertFromBase and then encrypted as 9. A type 8 value
                                // is decrypted as 8 and encrypted as 9. A type 9 value passes
                                // through unchanged.
                                if (!(oldEncType == 8 || oldEncType == 9)) {
                                    oldPassword = Encoder.convertFromBase(oldPassword);
                                    oldPassword = ApiFactoryProvider.getCryptoAPI().encrypt(oldPassword, 9);
                                }
                                if (oldEncType == 8) { // Enc_type is set to 8
                                    oldPassword = ApiFactoryProvider.getCryptoAPI().decrypt(oldPassword, 8);
                                    oldPassword = ApiFactoryProvider.getCryptoAPI().encrypt(oldPassword, 9);
                                }
                                wifiProfile.certificatePassword = oldPassword;
                                //Retaining the old password - ends
                            } else {
                                //For setting new password
                                if(!wifiProfile.certificatePassword.isEmpty()){
                                wifiProfile.certificatePassword = ApiFactoryProvider.getCryptoAPI().encrypt(wifiProfile.certificatePassword, 9);
                                }
                            }
                        }
                        // The same keep-or-encrypt rules apply here as in the enterprise branch,
                        // but to PROFILE_PASSWORD and the profilePassword field.
                        if(wifiProfile.securityType.equals("WEP") || wifiProfile.securityType.equals("WPA - Personal") || wifiProfile.securityType.equals("WPA2 - Personal") ) {
                             if (wifiProfile.retainOldPassword && wifiProfile.oldDetailId != -1) {
                                //Retaining the old password
                                Row oldCertRow = getOldWifiConfigPropsRow(wifiProfile.oldDetailId);
                                Integer oldEncType = getOldEncryptionType(wifiProfile.oldDetailId);
                                String oldPassword = (String) oldCertRow.get("PROFILE_PASSWORD");

                                if (!(oldEncType == 8 || oldEncType == 9)) {
                                    oldPassword = Encoder.convertFromBase(oldPassword);
                                    oldPassword = ApiFactoryProvider.getCryptoAPI().encrypt(oldPassword, 9);
                                }

                                if (oldEncType == 8) { // Enc_type is set to 8
                                    oldPassword = ApiFactoryProvider.getCryptoAPI().decrypt(oldPassword, 8);
                                    oldPassword = ApiFactoryProvider.getCryptoAPI().encrypt(oldPassword, 9);
                                }

                                wifiProfile.profilePassword = oldPassword;

                                //Retaining the old password - ends
                            } else {
                                // Only a non-empty new password is encrypted. An empty one is
                                // written as is.
                                if(!wifiProfile.profilePassword.isEmpty()){
                                wifiProfile.profilePassword = ApiFactoryProvider.getCryptoAPI().encrypt(wifiProfile.profilePassword, 9);
                            }
                            }
                        }

                        wifiPropsRow.set("AUTO_CONNECT", wifiProfile.autoConnect); //No i18N
                        wifiPropsRow.set("CONNECT_HIDDEN", wifiProfile.connectHidden); //No i18N
                        // Both password columns are always written. For a security type handled by
                        // only one branch above, the other password is written exactly as the
                        // profile holds it.
                        wifiPropsRow.set("PROFILE_PASSWORD", wifiProfile.profilePassword); //No i18N
                        wifiPropsRow.set("CERTIFICATE_PASSWORD", wifiProfile.certificatePassword); //No i18N
                        dataObject.addRow(wifiPropsRow);
                    }
                    // The settings row is added after any props and file rows. For actions 2, 4
                    // and 5 it is added without a props row.
                    dataObject.addRow(wifiRow);
                }
            }
            return dataObject;
        } catch (Exception ex) {
            // Any failure, including a missing ConfigData row or an empty configDetails, is logged
            // and rethrown as SyMException code 1001.
            configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Wifi Config.", ex);
            throw new SyMException(1001, ex);
        }
    }

    @Override
    public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
        ArrayList configDetailsArray = new ArrayList();
        LinkedHashMap wirelessHash = new LinkedHashMap();
        FileAccess dcFileAccess = new FileAccess();
        // If there is no WirelessConfig table, actionString stays the empty string rather than
        // "enable".
        int wirelessAction = ENABLE;
        try {
            // customerID stays 0 when the DataObject holds no CollnToCustomerRel table. It is
            // passed to every file lookup and registration below.
            Long customerID = 0L;
            ArrayList wifiProfileList = new ArrayList();
            if (configDO.containsTable("CollnToCustomerRel")) {
                customerID = (Long) configDO.getRow("CollnToCustomerRel").get("CUSTOMER_ID");
            }
            // The DataObject must contain a CfgDataToCollection row. Otherwise getFirstRow's
            // result is dereferenced and the method ends in SyMException 1002.
            Long collectionId = (Long) configDO.getFirstRow("CfgDataToCollection").get("COLLECTION_ID");
            String actionString = "";
            if (configDO.containsTable("WirelessConfig")) {
                Row wirelessRow = configDO.getFirstRow("WirelessConfig"); //No i18N
                wirelessAction = (Integer) wirelessRow.get("WIFI_ACTION"); //No I18N
                actionString = getWifiActionString(wirelessAction);
            }
            wirelessHash.put(WIRELESS_ACTION, actionString);
            if (configDO.containsTable("WirelessSettingsConfig")) { // No I18N
                // updateDo records whether any file-mapping row was added, so the database is
                // written only in that case.
                Boolean updateDo = false;
                Iterator iterator = configDO.getRows("WirelessSettingsConfig"); //No I18N
                while (iterator.hasNext()) {
                    LinkedHashMap wirelessProfileHash = new LinkedHashMap();
                    Row wifiSettingRow = (Row) iterator.next();
                    // The stored action code goes through getWifiSettingsActionString. For
                    // example, 3 becomes "modify".
                    int action = (Integer) wifiSettingRow.get("WIRELESS_SETTING_ACTION");
                    String settingsAction = getWifiSettingsActionString(action);

                    wirelessProfileHash.put("detailId", wifiSettingRow.get("CONFIG_DATA_ITEM_ID")); // No I18N
                    wirelessProfileHash.put("wirelessSettingAction", settingsAction); //No i18N
                    if (action != 5){
                        wirelessProfileHash.put("wifiProfileName", wifiSettingRow.get("WIFI_PROFILE_NAME")); // No I18N
                    }
                    Integer overwrite = (Integer) wifiSettingRow.get("OVERWRITE"); //No I18N
                    if (overwrite == 1) {
                        wirelessProfileHash.put("overwrite", true); //No i18N
                    } else {
                        wirelessProfileHash.put("overwrite", false); //No i18N
                    }
                    Integer priority = (Integer) wifiSettingRow.get("PRIORITY"); //No I18N
                    if (priority == 0) {
                        wirelessProfileHash.put("isDefault", false); //No i18N
                    } else {
                        wirelessProfileHash.put("isDefault", true); //No i18N
                    }
                    Long dataItemID = (Long) wifiSettingRow.get("CONFIG_DATA_ITEM_ID"); //No I18N
                    // wifiPropsRow is null when the item has no props row, as for actions 2, 4 and
                    // 5 written by getDataObject.
                    Row wifiPropsRow = configDO.getRow("WirelessConfigProps", new Criteria(new Column("WirelessConfigProps", "CONFIG_DATA_ITEM_ID"), dataItemID, QueryConstants.EQUAL)); // No I18N
                    // For an import, an existing mapping supplies the file id and name. Without
                    // one, the file at PROFILE_XML_FILE_PATH is registered, prefixed by the client
                    // data parent directory unless CustomerInfoUtil.isSAS is set, and a mapping
                    // row is added for it.
                    if (action == 2) {
                        Criteria criteria = new Criteria(Column.getColumn("ConfigDataItemDCFilesMapping", "CONFIG_DATA_ITEM_ID"), dataItemID, QueryConstants.EQUAL);
                        Row fileMappingRow = configDO.getRow("ConfigDataItemDCFilesMapping", criteria);
                        LinkedHashMap fileobj = new LinkedHashMap();
                        if (fileMappingRow == null) {
                            String profXMLPath = wifiSettingRow.get("PROFILE_XML_FILE_PATH").toString();
                            if (!CustomerInfoUtil.isSAS) {
                                profXMLPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + profXMLPath;
                            }
                            String fileName = ApiFactory.getFileAccessAPI().getFileName(profXMLPath);
                            // The new file id goes into the returned map and into the mapping row,
                            // so later calls find the mapping instead of registering the file
                            // again.
                            Long newfileId = dcFileAccess.addDCFile(fileName, profXMLPath, customerID, "Configurations");
                            fileobj.put("fileID", newfileId); //No i18N
                            fileobj.put("fileName", fileName); //No i18N
                            Row configDataItemFileRow = new Row("ConfigDataItemDCFilesMapping");
                            configDataItemFileRow.set("CONFIG_DATA_ITEM_ID", dataItemID);
                            configDataItemFileRow.set("FILE_ID", newfileId);
                            configDO.addRow(configDataItemFileRow);
                            updateDo = true;
                        } else {
                            Long fileId = (Long) fileMappingRow.get("FILE_ID");
                            fileobj.put("fileID", fileId); //No i18N
                            fileobj.put("fileName", dcFileAccess.getFileName(fileId, customerID, "Configurations")); //No i18N
                        }

                        wirelessProfileHash.put("profileFile", fileobj); //No I18N
                    } else if (action != 4 && action != 5 && wifiPropsRow != null) {
                        String secureType = wifiPropsRow.get("SECURITY_TYPE").toString();
                        wirelessProfileHash.put("securityType", secureType); //No i18N
                        wirelessProfileHash.put("encryptionType", wifiPropsRow.get("ENCRYPTION_TYPE")); //No i18N
                        if (secureType.equals("WPA2 - Enterprise") || secureType.equals("WPA - Enterprise") || secureType.equals("802.1x")) {
                            Criteria criteria = new Criteria(Column.getColumn("ConfigDataItemDCFilesMapping", "CONFIG_DATA_ITEM_ID"), dataItemID, QueryConstants.EQUAL);
                            Row fileMappingRow = configDO.getRow("ConfigDataItemDCFilesMapping", criteria);
                            LinkedHashMap fileobj = new LinkedHashMap();
                            if (fileMappingRow == null) {
                                // The certificate path is resolved and registered the same way as
                                // the import profile path above.
                                String certFilePath = wifiPropsRow.get("SECURITY_CERTIFICATE_FILE").toString();
                                if (!CustomerInfoUtil.isSAS) {
                                    certFilePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + certFilePath;
                                }
                                String fileName = ApiFactory.getFileAccessAPI().getFileName(certFilePath);
                                Long newfileId = dcFileAccess.addDCFile(fileName, certFilePath, customerID, "Configurations"); //No i18N
                                fileobj.put("fileID", newfileId); //No i18N
                                fileobj.put("fileName", fileName); //No i18N
                                Row configDataItemFileRow = new Row("ConfigDataItemDCFilesMapping");
                                configDataItemFileRow.set("CONFIG_DATA_ITEM_ID", dataItemID);
                                configDataItemFileRow.set("FILE_ID", newfileId);
                                configDO.addRow(configDataItemFileRow);
                                updateDo = true;
                            } else {
                                Long fileId = (Long) fileMappingRow.get("FILE_ID");
                                fileobj.put("fileID", fileId); //No i18N
                                fileobj.put("fileName", dcFileAccess.getFileName(fileId, customerID, "Configurations")); //No i18N
                            }

                            wirelessProfileHash.put("securityCertificateFile", fileobj); //No I18N
                        }

                        // Passwords are not returned, only whether one is set
                        String certPass = wifiPropsRow.get("CERTIFICATE_PASSWORD").toString();
                        Boolean isPasswordAvail = Boolean.FALSE;
                        // isPasswordAvail is true if either password column is non-empty. For
                        // example, an empty certificate password and a non-empty profile password
                        // give true.
                        if(certPass!=null && !certPass.equals("")){
                            isPasswordAvail = Boolean.TRUE;
                        }
                        String profPass = wifiPropsRow.get("PROFILE_PASSWORD").toString();  
                         if(profPass!=null && !profPass.equals("")){
                            isPasswordAvail = Boolean.TRUE;
                        }
                        wirelessProfileHash.put("isPasswordAvail", isPasswordAvail);
                        wirelessProfileHash.put("autoConnect", wifiPropsRow.get("AUTO_CONNECT")); // No I18N
                        wirelessProfileHash.put("connectHidden", wifiPropsRow.get("CONNECT_HIDDEN")); // No I18N

                    }
                    wifiProfileList.add(wirelessProfileHash);
                }
                //Only if any file is imported DO should be updated
                if (updateDo) {
                    // Persists the mapping rows added above. It runs only after every row has been
                    // read, and only when at least one file was registered.
                    SyMUtil.getPersistence().update(configDO);
                }
            }
            // When there is no WirelessSettingsConfig table, the profile list is empty.
            wirelessHash.put(WIFI_PROFILE, wifiProfileList);
            configDetailsArray.add(wirelessHash);
            return configDetailsArray;
        } catch (Exception exp) {
            // Any failure, such as a missing column value or a file-registration error, is logged
            // and wrapped as shown.
            configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Wifi Config.", exp);
            // The caught exception is wrapped under code 1002.
            throw new SyMException(1002, exp);
        }
    }

    /**
     * Maps only 2 to "disable". Every other code, for example 1, gives "enable".
     */
    private String getWifiActionString(Integer action) {
        String actionStr = "enable";
        if (action == 2) {
            actionStr = "disable";
        }
        return actionStr;
    }

    /**
     * Codes 2 to 5 map to import, modify, delete and deleteAll. Code 1, and any unknown code,
     * gives "new".
     */
    private String getWifiSettingsActionString(Integer action) {
        String actionStr = "new";
        if (action == 2) {
            actionStr = "import";
        } else if (action == 3) {
            actionStr = "modify";
        } else if (action == 4) {
            actionStr = "delete";
        } else if (action == 5) {
            actionStr = "deleteAll";
        }
        return actionStr;
    }

    /**
     * Queries the database directly rather than the DataObject being built. This returns the
     * stored props row of an earlier item, which the keep-password branches read.
     */
    public Row getOldWifiConfigPropsRow(Long configDataItemId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("WirelessConfigProps"));
        Criteria crit = new Criteria(new Column("WirelessConfigProps", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL);
        selectQuery.setCriteria(crit);
        selectQuery.addSelectColumn(new Column(null, "*"));

        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Row wifiRow = dataObject.getRow("WirelessConfigProps");
        return wifiRow;

    }
    
     /**
      * Joins WirelessConfig to ConfigDataItem on CONFIG_DATA_ID to find the ENC_TYPE of the
      * configuration that owns the given item. The keep-password branches use it to decide how to
      * convert the stored password.
      */
     public Integer getOldEncryptionType(Long configDataItemId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("WirelessConfig"));
        selectQuery.addJoin(new Join("WirelessConfig", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        Criteria crit = new Criteria(new Column("ConfigDataItem", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL);
        selectQuery.setCriteria(crit);
        selectQuery.addSelectColumn(new Column(null, "*"));

        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Row wifiRow = dataObject.getRow("WirelessConfig");
        return (Integer) wifiRow.get("ENC_TYPE");

    }
}
