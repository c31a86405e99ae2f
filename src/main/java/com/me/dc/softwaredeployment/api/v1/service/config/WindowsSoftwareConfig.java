/*
 * Converts a Windows software deployment request into package configuration rows, and reads stored
 * rows back into request-shaped maps. setConfigProps validates one request and normalises it into
 * instance fields: operation, privilege mode, credentials, copy option and root path. To do this
 * it checks the package's share option and type in the database. getDataObject then pairs each
 * ConfigData row with the WindowsSoftwareConfig at the same index of the passed array. For each
 * row it writes an SWPackageConfig row and, when a stored credential is active, a
 * ConfigDataCredMapping row. populateConfigDetails reverses this for every SWPackageConfig row: it
 * turns numeric codes back into strings and adds the package name, type, creator and any active
 * credential.
 */
package com.me.dc.softwaredeployment.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.adventnet.sym.webclient.swpackage.SWPackageUtils;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsSoftwareConfig implements Configuration 
{
    public static final String PACKAGE_ID = "packageId";
    public static final String PACKAGE_NAME = "packageName";
    public static final String OPERATION = "operation";
    public static final String COPY_OPTION = "copyOption";
    public static final String INSTALL_AS = "installAs";
    public static final String CREDENTIALID = "credentialId";
    public static final String ALLOW_USER_TO_INTERACT = "allowUserToInteract";
    public static final String ROOT_PATH = "rootPath";
    public static final String IS_ROOT_PATH_VALID = "isRootPathValid";
	public static final String PACKAGE_CREATED_BY = "packageCreatedBy";
	public static final String CREATED_USER_ID = "createdUserId";
    public static final int MSI_PACKAGE = 1;
    public static final int EXE_PACKAGE = 2;
    private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
    private Long packageId = -1L;
    private Integer operation = 1;
    /**
     * Copy option code: 0 none, 1 file, 2 folder.
     */
    private Integer copyOption = 0;
    /**
     * Privilege mode: 1 runs as a given user, 2 as system user, 3 as target user. setConfigProps
     * overwrites this default after the packageId check, using 1 when the request gives no
     * installAs.
     */
    private Integer installAs = 3;
    private Long credentialId = -1L;
    /**
     * "--" marks that no credential UUID was given. While this or credentialId keeps its default,
     * getDataObject writes no credential mapping.
     */
    private String credentialUUID = "--";
    /**
     * Read from configProps and passed on by getDataObject when it registers a root path.
     */
    private Long customerId = -1L;
    private boolean allowUserToInteract = false;
    private String rootPath = "";
    private String userName = "";
    private String password = "";
    private boolean isRootPathValid = false;

    @Override
    public void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException 
	{
        // configProps must carry customerId as a Long; any other type fails the cast.
        customerId = (Long) configProps.get("customerId");
        if (configHash.get(PACKAGE_ID) == null) {
            configActionlog.log(Level.SEVERE, "Config Input fields missing...");
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
        }
        packageId = Long.parseLong(configHash.get(PACKAGE_ID).toString());
        operation = getOperationType(configHash, OPERATION);
        
        String configType = (String) configProps.get("configType");
        // Without an installAs value this resolves to 1 (run as user). A request that gives
        // neither installAs nor credentialDetails is therefore rejected by the run-as-user check
        // below.
        installAs = getInstallAsType(configHash, INSTALL_AS);
        
        // Target user installation is not accepted for computer configurations
        if((configType.equalsIgnoreCase("Computer")) && 
                (installAs == 3)){
            configActionlog.log(Level.SEVERE, "Config Input fields missing...");
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
        }
        
        // The value must be a Boolean when present; an absent value means no user interaction.
        allowUserToInteract = (configHash.get(ALLOW_USER_TO_INTERACT) == null) ? false : (Boolean) configHash.get(ALLOW_USER_TO_INTERACT);
        
        // Run as user requires credential details
        if(installAs == 1  && configHash.get("credentialDetails") == null){
            configActionlog.log(Level.SEVERE, "Config Input fields missing...");
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
        }
        
        if(configHash.get("credentialDetails") != null) {
            LinkedHashMap credentialDetails = (LinkedHashMap) configHash.get("credentialDetails");
            // A missing credentialID or credentialUUID keeps the -1 or "--" marker, which
            // getDataObject treats as no stored credential.
            credentialId =  credentialDetails.get("credentialID") == null ? -1L : Long.parseLong(credentialDetails.get("credentialID").toString());
            credentialUUID = credentialDetails.get("credentialUUID") == null ? "--" : credentialDetails.get("credentialUUID").toString();
            // A username and password inside credentialDetails are taken only when both are
            // non-empty. They then force run-as-user mode, whatever installAs asked for.
            if(credentialDetails.get("userName") != null && credentialDetails.get("password") != null){
                String userNameCred = credentialDetails.get("userName").toString();
                String passwordCred = credentialDetails.get("password").toString();
                if(!userNameCred.isEmpty() && !passwordCred.isEmpty()) {
                    userName = userNameCred;
                    password = passwordCred;
                    installAs = 1;
                }
            }
        }
        // A top-level userName and password override the ones from credentialDetails and also
        // force installAs to 1. Unlike the nested pair, they are accepted even when empty. For
        // example, installAs systemUser plus a top-level userName and password ends as run-as-user
        // (1).
        if(configHash.get("userName") != null && configHash.get("password") != null){
            userName = configHash.get("userName").toString();
            password = configHash.get("password").toString();
            installAs = 1;
        }
        
        try {
            // HTTP_URL_OPTION 0 marks a network share package. Only such packages take copyOption,
            // rootPath and isRootPathValid from the request; all others keep copyOption 0 and an
            // empty root path.
            boolean isNwSharePackage = (Integer) DBUtil.getValueFromDB("SWPackage", "PACKAGE_ID", packageId, "HTTP_URL_OPTION") == 0;
            Integer pkgTypeFromDB = SWPackageUtil.getInstance().getPackageType(packageId);
            if(isNwSharePackage){
                copyOption = getCopyOption(configHash, COPY_OPTION);
                // Copy option 1 (file) is kept only when the stored package type is 1; the test
                // uses MSI_PACKAGE, whose value equals the file code. Example: an EXE package
                // (type 2) asking for file gets copyOption 0, while folder (2) is kept for any
                // type.
                if(pkgTypeFromDB != WindowsSoftwareConfig.MSI_PACKAGE && copyOption == WindowsSoftwareConfig.MSI_PACKAGE){
                    copyOption = 0;
                }

                this.isRootPathValid = configHash.get(IS_ROOT_PATH_VALID) == null ? false : (Boolean) configHash.get(IS_ROOT_PATH_VALID);
                this.rootPath = configHash.get(ROOT_PATH) == null ? "" : (String) configHash.get(ROOT_PATH);

            }
        } catch (Exception e) {
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    @Override
    public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException 
	{
        try {
            int count = 0;
            SWPackageUtil util = SWPackageUtil.getInstance();
            // ConfigData rows are paired with configDetails by position, so the array needs one
            // WindowsSoftwareConfig per row, in row order.
            Iterator configDataItr = dataObject.getRows("ConfigData");
            while (configDataItr.hasNext()) {
                Row configDataRow = (Row) configDataItr.next();
                Object configDataID = configDataRow.get("CONFIG_DATA_ID");
                WindowsSoftwareConfig pkgConfig = (WindowsSoftwareConfig) configDetails[count];
                Row packRow = new Row("SWPackageConfig");
                packRow.set("CONFIG_DATA_ID", configDataID);
                packRow.set("PACKAGE_ID", pkgConfig.packageId);
                packRow.set("OPERATION", pkgConfig.operation);
                packRow.set("CUSTOM_MESSAGE", "--");
                packRow.set("COPY_OPTION", pkgConfig.copyOption);
                packRow.set("PRIVILEGE_OPTION", pkgConfig.installAs);
                // The package type is read from the database again for each row. It is also passed
                // to the root path registration below.
                int packType = util.getPackageType(pkgConfig.packageId);
                packRow.set("PACKAGE_TYPE", packType);
                // EXECUTE_SILENT_OPTION is set to 1 only when interaction is allowed; otherwise
                // this method leaves it unset.
                if (pkgConfig.allowUserToInteract) {
                    packRow.set("EXECUTE_SILENT_OPTION", 1);
                }
                // A credential mapping is written only when both the id and the UUID were supplied
                // and the credential is reported active for collection 0.
                if(pkgConfig.credentialId != -1L && !pkgConfig.credentialUUID.equals("--") && SingleConfigUtil.getInstance().isUsedCredentialActive(pkgConfig.credentialId, pkgConfig.credentialUUID, 0L)) {
                    Long credential_id = pkgConfig.credentialId;
                    Row credMappingRow = new Row("ConfigDataCredMapping");
                    credMappingRow.set("CONFIG_DATA_ID", configDataID);
                    credMappingRow.set("CREDENTIAL_ID", credential_id);
                    credMappingRow.set("CREDENTIAL_UUID", pkgConfig.credentialUUID);
                    dataObject.addRow(credMappingRow);
                }
                String encryptPassword = "";
                // A non-empty password is encrypted with type 9, and ENC_TYPE records that type.
                // An empty password is stored as an empty string with no ENC_TYPE.
                if (!pkgConfig.password.equalsIgnoreCase("")) {
                    encryptPassword = ApiFactoryProvider.getCryptoAPI().encrypt(pkgConfig.password, 9);
                    packRow.set("ENC_TYPE", 9);
                }
                packRow.set("PASSWORD", encryptPassword);
                packRow.set("USER_NAME", pkgConfig.userName);
                // Root path registration runs while the rows are built. It uses the customerId of
                // the instance this method is called on, not the one of pkgConfig.
                if(pkgConfig.isRootPathValid && !pkgConfig.rootPath.equals("")) {
                    SWPackageHandler packageHandler = new SWPackageHandler();
                    packageHandler.addRootPathToPackage(pkgConfig.packageId, customerId, pkgConfig.rootPath, packType);
                }
                dataObject.addRow(packRow);
                count++;
            }
            configActionlog.log(Level.INFO, "Software Package constructed for Software Config...");
            configActionlog.log(Level.INFO, "Config DO constructed for Software Config");
            return dataObject;
        } catch (Exception ex) {
            configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Alert Config.", ex);
            throw new SyMException(1001, ex);
        }
    }

    @Override
    public ArrayList populateConfigDetails(DataObject configDO) throws SyMException 
	{
        ArrayList configDetailsArray = new ArrayList();
        try {
            Iterator iterator = configDO.getRows("SWPackageConfig");
            configDO.getFirstRow("CfgDataToCollection");
            // The collection id comes from the CfgDataToCollection row. It scopes the credential
            // activity check for every package row below.
            Long collectionID = (Long) configDO.getRow("CfgDataToCollection").get("COLLECTION_ID");
            while (iterator.hasNext()) {

                LinkedHashMap softwareHash = new LinkedHashMap();
                Row softwareRow = (Row) iterator.next();
                Long configDataId = (Long) softwareRow.get("CONFIG_DATA_ID");
                Long pkgId = (Long) softwareRow.get("PACKAGE_ID");
                softwareHash.put(PACKAGE_ID, pkgId);

                Column column = Column.getColumn("SWPackage", "PACKAGE_ID");
                Criteria criteria = new Criteria(column, pkgId, QueryConstants.EQUAL);
                DataObject swPackDO = SyMUtil.getPersistence().get("SWPackage", criteria);
                // Name and type are added only when the SWPackage row is found; otherwise the map
                // has no packageName or packageType.
                if (!swPackDO.isEmpty() && swPackDO.containsTable("SWPackage")) {
                    softwareHash.put(PACKAGE_NAME, swPackDO.getFirstValue("SWPackage", "PACKAGE_NAME"));
                    Integer getpkgType = (Integer) swPackDO.getFirstValue("SWPackage", "PACKAGE_TYPE");
                    String getpkgTypeStringVal = SWPackageUtils.getPackageTypeStringValue(getpkgType);
                    softwareHash.put("packageType", getpkgTypeStringVal);
                }

                // The helpers below turn codes back into request strings. Codes they do not know
                // become install, runAsUser or none.
                int operationType = Integer.parseInt(softwareRow.get("OPERATION").toString());
                softwareHash.put(OPERATION, getOperationString(operationType));

                int installAsType = Integer.parseInt(softwareRow.get("PRIVILEGE_OPTION").toString());
                softwareHash.put(INSTALL_AS, getInstallAsString(installAsType));

                int copyOption = Integer.parseInt(softwareRow.get("COPY_OPTION").toString());
                softwareHash.put(COPY_OPTION, getCopyOptionStr(copyOption));

                softwareHash.put(ALLOW_USER_TO_INTERACT, Boolean.FALSE);
                // Only code 1 means interaction was allowed, matching what getDataObject writes.
                int allowUser = Integer.parseInt(softwareRow.get("EXECUTE_SILENT_OPTION").toString());
                if (allowUser == 1) {
                    softwareHash.put(ALLOW_USER_TO_INTERACT, Boolean.TRUE);
                }
                // Credential details are returned only for run-as-user rows with an active
                // mapping. Each package row uses the ConfigDataCredMapping row of its own config data.
                if(installAsType == 1 && configDO.containsTable("ConfigDataCredMapping")){
                    Row credRow = configDO.getRow("ConfigDataCredMapping", new Criteria(Column.getColumn("ConfigDataCredMapping", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL));
                    Long credId = credRow == null ? null : (Long) credRow.get("CREDENTIAL_ID");
                    String credUUID = credRow == null ? null : (String) credRow.get("CREDENTIAL_UUID");
                    if(credId != null && credId != -1L && credUUID != null && !credUUID.equals("--") && SingleConfigUtil.getInstance().isUsedCredentialActive(credId, credUUID, collectionID)) {
                        LinkedHashMap credDetails = new LinkedHashMap(); 
                        credDetails.put("credentialID", credId);
                        credDetails.put("credentialUUID", credUUID);
                        credDetails.put("credentialName", SYMConfigUtil.getCredentialDisplayValue(credId));
                        softwareHash.put("credentialDetails", credDetails);
                    }	
              }
				// The creator id and name are looked up per package and added to every map.
				SWPackageUtil swPackageUtil = SWPackageUtil.getInstance();
				Long createdUserId = swPackageUtil.getPackageCreatedDCUser(pkgId);
				String packageCreatedBy = SYMClientUtil.getUserNameforUserID(createdUserId);
				softwareHash.put("createdUserId", createdUserId);
				softwareHash.put("packageCreatedBy", packageCreatedBy);
				
                configDetailsArray.add(softwareHash);
            }
            return configDetailsArray;
        } catch (Exception ex) {
            // Every failure while reading rows or looking up names is wrapped as SyMException
            // 1001.
            configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Mac Web Shortcut Config.", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Matches case-insensitively: install gives 1 and uninstall gives 5. An absent value or other
     * text gives 1. The value must be a String.
     */
    private Integer getOperationType(LinkedHashMap configHash, String propertyName) 
	{
    		Integer value = 1;
        if (configHash.get(propertyName) != null) {
            String actionString = (String) configHash.get(propertyName);
            if (actionString.equalsIgnoreCase("install")) {
                value = 1;
            } else if (actionString.equalsIgnoreCase("uninstall")) {
                value = 5;
            }
        }
        return value;
    }

    /**
     * Inverse of getOperationType: 5 gives uninstall and any other code gives install.
     */
    private String getOperationString(int oprn) 
	{
        String oprnType = "install";
        if (oprn == 1) {
            oprnType = "install";
        } else if (oprn == 5) {
            oprnType = "uninstall";
        }
        return oprnType;
    }

    /**
     * Matches case-insensitively: systemUser gives 2 and targetUser gives 3. An absent value or
     * any other text gives 1, run as user, which setConfigProps then requires credentials for.
     */
    private Integer getInstallAsType(LinkedHashMap configHash, String propertyName) 
	{
    		Integer value = 1;
        if (configHash.get(propertyName) != null) {
            String actionString = (String) configHash.get(propertyName);
            if (actionString.equalsIgnoreCase("systemUser")) {
                value = 2;
            } else if (actionString.equalsIgnoreCase("targetUser")) {
                value = 3;
            }
        }
        return value;
    }

    /**
     * Inverse of getInstallAsType: 2 gives systemUser, 3 gives targetUser, and anything else gives
     * runAsUser.
     */
    private String getInstallAsString(int oprn) 
	{
        String oprnType = "runAsUser";
        if (oprn == 2) {
            oprnType = "systemUser";
        } else if (oprn == 3) {
            oprnType = "targetUser";
        }
        return oprnType;
    }

    /**
     * Matches case-insensitively: file gives 1 and folder gives 2. An absent value or other text
     * gives 0.
     */
    private Integer getCopyOption(LinkedHashMap configHash, String propertyName) 
	{
        Integer value = 0;
        if (configHash.get(propertyName) != null) {
            String actionString = (String) configHash.get(propertyName);
            if (actionString.equalsIgnoreCase("file")) {
                value = 1;
            } else if (actionString.equalsIgnoreCase("folder")) {
                value = 2;
            }
        }
        return value;
    }

    /**
     * Inverse of getCopyOption: 1 gives file, 2 gives folder, and anything else gives none.
     */
    private String getCopyOptionStr(int option) 
	{
        String value = "none";
        if (option == 1) {
            value = "file";
        } else if (option == 2) {
            value = "folder";
        }
        return value;
    }

    public Long getPackageId()
    {
        return packageId;
    }
}
