/*
 * Turns certificate distribution requests into persistence rows and turns stored rows back into
 * response maps. setConfigProps reads one request map into the instance. It chooses install or
 * delete, and for delete it chooses between removing a named certificate and removing expired
 * ones. It rejects a missing store, file or name with DCAPIException. getDataObject then walks an
 * array of such instances and appends rows for each one to the given DataObject, encrypting a new
 * password or copying the stored one from an earlier item. populateConfigDetails reverses this,
 * building one map per stored certificate row, and may register a missing file and save the
 * DataObject.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DC config details handling for certificate distribution
 *
 */
public class CertificateDistributionConfig implements Configuration {

    private static Logger configActionLog = Logger.getLogger("ConfigActionLogger");
    /**
     * Keys of the request and response maps. setConfigProps reads them and populateConfigDetails
     * writes them back, so both sides depend on these exact strings.
     */
    public static final String CERTIFICATE_NAME = "name";
    public static final String CERTIFICATE_STORE = "store";
    public static final String CERTIFICATE_PASSWORD = "password";
    public static final String CERTIFICATE_PASSWORD_AVAIL = "isPasswordAvail";
    public static final String RETAIN_OLD_PASSWORD = "retainOldPassword";
    public static final String CERTIFICATE_ACTION = "action";
    public static final String CERTIFICATE_OPERATION = "operation";
    public static final String CERTIFICATE_SERIAL_NUMBER = "serialNumber";
    public static final String CERTIFICATE_KEY_EXPORTABLE = "certificateKeyExport";
    public static final String CERTIFICATE_FILE = "certificateFile";
    public static final String CERTIFICATE_FILE_ID = "fileID";
    public static final String CERTIFICATE_FILE_NAME = "fileName";

    /**
     * Codes held in operation. getDataObject stores them in the ACTION column, and
     * populateConfigDetails maps 1 back to install and any other value to delete.
     */
    private static final int INSTALL = 1;
    private static final int DELETE = 2;
    /**
     * Codes held in action, which are stored in the OPERATION column. populateConfigDetails maps 2
     * to delExpiredCertificate and any other value to delSpecificCertificate.
     */
    private static final int DEL_CERT_FROM_STORE = 1;
    private static final int DEL_EXPIRED_CERT = 2;

    private String certName = "";
    private String certStore = "";
    private String certPass = "";
    /**
     * Only delete requests set this, so install items keep 0 and store 0 in the OPERATION column.
     */
    private int action = 0;
    private String actionStr;
    private int operation = 0;
    private String operationStr;
    private String serialNumber = "";
    private Boolean keyExport = false;
    /**
     * -1 means no file. Only install requests set it, and getDataObject adds a file mapping row
     * only when it differs from -1.
     */
    private Long cenrtificateFileId = -1L;
    public String cenrtificateFilePath = "";
    /**
     * -1 means no id. Otherwise getDataObject writes it as CONFIG_DATA_ITEM_ID of the new item
     * row.
     */
    public Long detailId = -1L;
    /**
     * Id of an earlier item whose stored password and ENC_TYPE are copied when retainOldPassword
     * is true.
     */
    public Long oldDetailId = -1L;
    public Boolean retainOldPassword = false;
    public Long customerId = -1L;
    /**
     * Looks up file names by file id and customer, and registers new files, all under the
     * Configurations category.
     */
    FileAccess dcFileAccess = new FileAccess();

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException {
        SingleConfigUtil configUtil = SingleConfigUtil.getInstance();
        // customerId must be held as a Long in configProps or the cast fails. It scopes the file
        // type check and the file name lookups.
        this.customerId = (Long) configProps.get("customerId");
        this.detailId = configUtil.setDetailIdForConfig(configHash, configProps);
        this.oldDetailId = configUtil.setOldDetailIdForConfig(configHash, configProps);
        // A missing operation defaults to install. Any other value, for example uninstall, selects
        // delete, and the comparison ignores case.
        this.operationStr = configHash.get(CERTIFICATE_OPERATION) == null ? "install" : configHash.get(CERTIFICATE_OPERATION).toString();
        if (this.operationStr.equalsIgnoreCase("install")) {
            this.operation = INSTALL;
        } else {
            this.operation = DELETE;
        }
        // The store is required for both operations, so this check runs before the install/delete
        // branch.
        if (configHash.get(CERTIFICATE_STORE) == null) {
            configActionLog.log(Level.WARNING, "Input fields missing in Certificate Distribution Config...");
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
        }

        this.certStore = configHash.get(CERTIFICATE_STORE) == null ? "" : configHash.get(CERTIFICATE_STORE).toString();
        if (this.operation == INSTALL) {
            if (configHash.get(CERTIFICATE_FILE) == null) {
                configActionLog.log(Level.WARNING, "Input fields missing in Certificate Distribution Config...");
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
            }
            // The certificate file arrives as a nested map. Its fileID is parsed from its string
            // form, so both 42 and "42" give 42L.
            LinkedHashMap certiFileMap = (LinkedHashMap) configHash.get(CERTIFICATE_FILE);
            this.cenrtificateFileId = Long.valueOf(certiFileMap.get(CERTIFICATE_FILE_ID).toString());
            // The file id is checked against this customer's files of type 135, and a false result
            // rejects the request as invalid data.
            Boolean isValidFile = SingleConfigUtil.validateConfigFileType(135, cenrtificateFileId, this.customerId);
            if (!isValidFile) {
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INVALID_INPUT_DATA, "dc.config.common.invalid_file", new String[0]);
            }

            // Password, key export and retain flags are optional: absent values give an empty
            // password and false flags. When present, the flags must be Boolean objects or the
            // cast fails.
            this.certPass = configHash.get(CERTIFICATE_PASSWORD) == null ? "" : configHash.get(CERTIFICATE_PASSWORD).toString();
            this.keyExport = configHash.get(CERTIFICATE_KEY_EXPORTABLE) == null ? false : (Boolean) configHash.get(CERTIFICATE_KEY_EXPORTABLE);
            this.retainOldPassword = configHash.get(RETAIN_OLD_PASSWORD) == null ? false : (Boolean) configHash.get(RETAIN_OLD_PASSWORD);
        } else {
            // A delete request without an action removes a specific certificate. Any action other
            // than delSpecificCertificate, in any case, removes expired certificates.
            this.actionStr = configHash.get(CERTIFICATE_ACTION) == null ? "delSpecificCertificate" : configHash.get(CERTIFICATE_ACTION).toString();
            if (this.actionStr.equalsIgnoreCase("delSpecificCertificate")) {
                this.action = DEL_CERT_FROM_STORE;
            } else {
                this.action = DEL_EXPIRED_CERT;
            }

            // Only specific-certificate removal needs a name, and its serial number is optional
            // and defaults to empty. Expired removal leaves certName and serialNumber empty.
            if (this.action == DEL_CERT_FROM_STORE) {
                if (configHash.get(CERTIFICATE_NAME) == null) {
                    configActionLog.log(Level.WARNING, "Input fields missing in Certificate Distribution Config...");
                    throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
                }
                this.certName = configHash.get(CERTIFICATE_NAME) == null ? "" : configHash.get(CERTIFICATE_NAME).toString();
                this.serialNumber = configHash.get(CERTIFICATE_SERIAL_NUMBER) == null ? "" : configHash.get(CERTIFICATE_SERIAL_NUMBER).toString();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataObject getDataObject(Configuration[] configArray, DataObject dataObject) throws SyMException, DataAccessException {
        // Each element must be a CertificateDistributionConfig, and every item is linked to the id
        // of the first ConfigData row. Any exception, including a failed cast, is logged and
        // rethrown as SyMException 1001.
        try {
            for (int i = 0; i < configArray.length; ++i) {
                CertificateDistributionConfig certDistConfig = (CertificateDistributionConfig) configArray[i];
                Row configData = dataObject.getFirstRow("ConfigData");
                Object configDataID = configData.get("CONFIG_DATA_ID");
                Row dataItemRow = new Row("ConfigDataItem");
                dataItemRow.set("CONFIG_DATA_ID", configDataID);
                // The array position becomes the execution order, so the third element gets 2.
                dataItemRow.set("EXECUTION_ORDER", Integer.valueOf(i));
                // Without a detail id the column is left unset here. The child rows below copy
                // whatever value dataItemRow holds after addRow.
                if (certDistConfig.detailId != -1L) {
                    dataItemRow.set("CONFIG_DATA_ITEM_ID", certDistConfig.detailId);
                }
                dataObject.addRow(dataItemRow);

                int encType = 0;
                // Retaining needs both the flag and an old item id; the stored, already encrypted
                // password and its ENC_TYPE are then copied unchanged. Otherwise a non-empty plain
                // password is encrypted with type 9, and an empty one is stored empty with type 0.
                if (certDistConfig.retainOldPassword && certDistConfig.oldDetailId != -1L) {
                    Row oldCertRow = getOldInstallCertConfgiRow(certDistConfig.oldDetailId);
                    encType = (int) oldCertRow.get("ENC_TYPE");
                    // This replaces the password held by the config object itself, so calling this
                    // again on the same array would not see the original input.
                    certDistConfig.certPass = (String) oldCertRow.get("CERTIFICATE_PASSWORD");
                } else if (!certDistConfig.certPass.isEmpty()) {
                    encType = 9;
                    certDistConfig.certPass = ApiFactoryProvider.getCryptoAPI().encrypt(certDistConfig.certPass, encType);
                }

                Object configDataItemId = dataItemRow.get("CONFIG_DATA_ITEM_ID");
                Row certRow = new Row("InstallCertificateConfig");
                certRow.set("CONFIG_DATA_ITEM_ID", configDataItemId);
                // Install items are named after the uploaded file's name, looked up by file id.
                // Delete items use the name from the request, which is empty for expired removal.
                if (certDistConfig.operation == INSTALL) {
                    certRow.set("CERTIFICATE_NAME", dcFileAccess.getFileName(certDistConfig.cenrtificateFileId, certDistConfig.customerId, "Configurations"));
                } else {
                    certRow.set("CERTIFICATE_NAME", certDistConfig.certName);
                }
                certRow.set("CERTIFICATE_PASSWORD", certDistConfig.certPass);
                certRow.set("ENC_TYPE", encType);
                certRow.set("CERTIFICATE_STORE", certDistConfig.certStore);
                // The OPERATION column gets the action code and the ACTION column gets the
                // operation code. populateConfigDetails reads them back the same way, so both
                // methods must change together.
                certRow.set("OPERATION", certDistConfig.action);
                certRow.set("ACTION", certDistConfig.operation);
                certRow.set("SERIAL_NUMBER", certDistConfig.serialNumber);
                // Key export is stored as 1 or 0.
                if (certDistConfig.keyExport) {
                    certRow.set("KEY_EXPORTABLE", 1);
                } else {
                    certRow.set("KEY_EXPORTABLE", 0);
                }

                dataObject.addRow(certRow);

                // Only install requests set a file id, so delete items get no file mapping row.
                if (certDistConfig.cenrtificateFileId != -1L) {
                    Row configDataFileRow = new Row("ConfigDataItemDCFilesMapping");
                    configDataFileRow.set("CONFIG_DATA_ITEM_ID", configDataItemId);
                    configDataFileRow.set("FILE_ID", certDistConfig.cenrtificateFileId);
                    dataObject.addRow(configDataFileRow);
                }
            }
            return dataObject;
        } catch (Exception ex) {
            configActionLog.log(Level.SEVERE, "Caught exception while constructing DO for Certificate Distribute Config.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
        ArrayList configDetailsArray = new ArrayList();
        try {
            // Stays 0 when the DataObject has no customer relation row. That 0 is then also used
            // for the file lookup and as the customer folder in a rebuilt path.
            Long customerID = 0L;
            if (configDO.containsTable("CollnToCustomerRel")) {
                customerID = (Long) configDO.getRow("CollnToCustomerRel").get("CUSTOMER_ID");
            }
            Long collectionId = (Long) configDO.getFirstRow("CfgDataToCollection").get("COLLECTION_ID");
            // Builds one result map per InstallCertificateConfig row, in iteration order.
            Iterator iterator = configDO.getRows("InstallCertificateConfig");
            Boolean updateDo = false;
            while (iterator.hasNext()) {
                LinkedHashMap certDistHash = new LinkedHashMap();
                Row certRow = (Row) iterator.next();
                Long configDataItem = (Long) certRow.get("CONFIG_DATA_ITEM_ID");
                certDistHash.put("detailId", configDataItem);
                // Finds this item's file mapping within the same DataObject; null means no mapping
                // was stored.
                Criteria criteria = new Criteria(Column.getColumn("ConfigDataItemDCFilesMapping", "CONFIG_DATA_ITEM_ID"), configDataItem, 0);
                Row fileMappingRow = configDO.getRow("ConfigDataItemDCFilesMapping", criteria);
                // ACTION holds the operation code (1 is install, anything else is delete), and
                // OPERATION holds the action code (2 is expired removal, anything else is specific
                // removal).
                Integer operationValue = (Integer) certRow.get("ACTION");
                String operationString = "delete";
                if (operationValue.intValue() == 1) {
                    operationString = "install";
                }
                certDistHash.put(CERTIFICATE_OPERATION, operationString);
                Integer actionValue = (Integer) certRow.get("OPERATION");
                String actionString = "delSpecificCertificate";
                if (actionValue.intValue() == 2) {
                    actionString = "delExpiredCertificate";
                }
                certDistHash.put(CERTIFICATE_ACTION, actionString);
                certDistHash.put(CERTIFICATE_SERIAL_NUMBER, certRow.get("SERIAL_NUMBER"));
                certDistHash.put(CERTIFICATE_NAME, certRow.get("CERTIFICATE_NAME"));
                Integer keyExportable = (Integer) certRow.get("KEY_EXPORTABLE");
                Boolean iskeyExport = false;
                if (keyExportable.intValue() == 1) {
                    iskeyExport = true;
                }
                certDistHash.put(CERTIFICATE_KEY_EXPORTABLE, iskeyExport);
                certDistHash.put(CERTIFICATE_STORE, certRow.get("CERTIFICATE_STORE"));
                String certFileName = certRow.get("CERTIFICATE_NAME").toString();
                LinkedHashMap fileobj = new LinkedHashMap();
                // File and password details are reported only for install items.
                if (operationValue.intValue() == 1) {
                    // Without a mapping, the path is rebuilt from the client data directory,
                    // customer id, a collections folder and the stored name, for example
                    // clientDataDir/5/collections/cert.pfx for customer 5. The file is then
                    // registered, a mapping row is added so later reads find it, and the returned
                    // name replaces the stored one in the result.
                    if (fileMappingRow == null) {
                        String certFullPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + String.valueOf(customerID) + File.separator + "collections" + File.separator + certFileName;
                        String fileName = ApiFactory.getFileAccessAPI().getFileName(certFullPath);
                        Long newfileId = dcFileAccess.addDCFile(fileName, certFullPath, customerID, "Configurations");
                        fileobj.put(CERTIFICATE_FILE_ID, newfileId);
                        fileobj.put(CERTIFICATE_FILE_NAME, fileName);
                        Row configDataItemFileRow = new Row("ConfigDataItemDCFilesMapping");
                        configDataItemFileRow.set("CONFIG_DATA_ITEM_ID", configDataItem);
                        configDataItemFileRow.set("FILE_ID", newfileId);
                        configDO.addRow(configDataItemFileRow);
                        // Marks the DataObject to be saved once after the loop.
                        updateDo = true;
                        certDistHash.put(CERTIFICATE_NAME, fileName);
                    } else {
                        Long fileId = (Long) fileMappingRow.get("FILE_ID");
                        fileobj.put(CERTIFICATE_FILE_ID, fileId);
                        fileobj.put(CERTIFICATE_FILE_NAME, dcFileAccess.getFileName(fileId, customerID, "Configurations"));
                    }
                    certDistHash.put(CERTIFICATE_FILE, fileobj);
                    // Only whether a password is stored is reported, never the password itself.
                    Boolean isPasswordAvail = Boolean.FALSE;
                    String certpassword = certRow.get("CERTIFICATE_PASSWORD").toString();
                    if ((certpassword != null) && (!certpassword.equals(""))) {
                        isPasswordAvail = Boolean.TRUE;
                    }
                    certDistHash.put(CERTIFICATE_PASSWORD_AVAIL, isPasswordAvail);
                }
                configDetailsArray.add(certDistHash);
            }

            // The DataObject is saved once after all rows, and only when at least one file mapping
            // was added.
            if (updateDo) {
                SyMUtil.getPersistence().update(configDO);
            }

            return configDetailsArray;
        } catch (Exception ex) {
            configActionLog.log(Level.SEVERE, "Caught exception while populating config details for Certificate Distribution Config.", ex);
            throw new SyMException(1001, ex);
        }

    }

    /**
     * Fetches all columns of the InstallCertificateConfig row stored for an earlier item id, so
     * getDataObject can copy that item's password and ENC_TYPE.
     */
    private Row getOldInstallCertConfgiRow(Long configDataItemId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("InstallCertificateConfig"));
        Criteria crit = new Criteria(new Column("InstallCertificateConfig", "CONFIG_DATA_ITEM_ID"), configDataItemId, 0);
        selectQuery.setCriteria(crit);
        selectQuery.addSelectColumn(new Column(null, "*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        Row installCertRow = dataObject.getRow("InstallCertificateConfig");
        return installCertRow;
    }
}
