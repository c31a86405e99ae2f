package com.me.dc.softwaredeployment.api.v1.util;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.SingleConfiguration;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the pre/post install and uninstall configuration data for software packages, and sorts
 * package ids into those that can be deleted and those that must be kept.
 */
public class PackageUtil {
    
    /**
     * Package-level steps log here; configuration-object building logs to configlog below.
     */
    private static Logger logger = Logger.getLogger("SWDeploymentLogger");
    private static Logger configlog = Logger.getLogger("ConfigLogger");

    /**
     * Returns an empty list if any step throws, since the exception is only logged. On success it
     * holds exactly one map, with "configdataDO" (the SWPkgPrePostConfigRel rows) and
     * "configDOList" (one Object[] per configuration).
     */
    private static ArrayList constructConfigDataDOList(Long userId, Row packageRow, com.adventnet.sym.server.swpackage.Package swPackage, Long customerId) {
        
        ArrayList configList = new ArrayList();
        
        try {
            
            // Runs across all four phases and is never reset. Each pass adds exactly one entry to
            // configDOList, because setConfigCollectionArray always returns a one-element array,
            // so this counter is also the index of the entry just added. Example: two pre-install
            // and one post-install entries give orders 0, 1 and 2.
            int totalConfigorder = 0;
            
            DataObject configdataDO = SyMUtil.getPersistence().constructDataObject();
            List configDOList = new ArrayList();
            
            //-- Collections to be run before package installation
            ArrayList preInstallConfigs = swPackage.getPreInstallConfigsList();
            
            if (preInstallConfigs != null) {
                for (int index = 0; index < preInstallConfigs.size(); index++) {
                    HashMap configJsonObj = (HashMap) preInstallConfigs.get(index);
                    
                    SingleConfiguration[] configurationArray = setConfigCollectionArray(configJsonObj, swPackage, customerId);
                    configDOList = constructConfigurationDO(configurationArray, configDOList, totalConfigorder);
                    // These keys are written into the package's own config maps, and
                    // setSWPkgPrePostConfigDO reads them back. They must be set before that call.
                    configJsonObj.put("packageID", packageRow.get("PACKAGE_ID"));
                    // Deployment type per phase: 1 pre-install, 2 post-install, 3 pre-uninstall, 4
                    // post-uninstall.
                    configJsonObj.put("deployment_type", 1);
                    // index restarts at 0 in every phase and becomes ORDER_OF_DEPLOYMENT.
                    // totalConfigorder picks the matching configDOList entry.
                    configdataDO = setSWPkgPrePostConfigDO(configDOList, configdataDO, configJsonObj, totalConfigorder, index);
                    totalConfigorder++;
                }
            }
            
            //-- Collections to be run after package installation
            ArrayList postInstallConfigs = swPackage.getPostInstallConfigsList();
            
            if (postInstallConfigs != null) {
                for (int index = 0; index < postInstallConfigs.size(); index++) {
                    HashMap configJsonObj = (HashMap) postInstallConfigs.get(index);
                    
                    SingleConfiguration[] configurationArray = setConfigCollectionArray(configJsonObj, swPackage, customerId);
                    configDOList = constructConfigurationDO(configurationArray, configDOList, totalConfigorder);
                    configJsonObj.put("packageID", packageRow.get("PACKAGE_ID"));
                    configJsonObj.put("deployment_type", 2);
                    configdataDO = setSWPkgPrePostConfigDO(configDOList, configdataDO, configJsonObj, totalConfigorder, index);
                    totalConfigorder++;
                }
            }
            
            //-- Collections to be run before package uninstallation
            ArrayList preUninstallConfigs = swPackage.getPreUninstallConfigsList();
            
            if (preUninstallConfigs != null) {
                for (int index = 0; index < preUninstallConfigs.size(); index++) {
                    HashMap configJsonObj = (HashMap) preUninstallConfigs.get(index);
                    
                    SingleConfiguration[] configurationArray = setConfigCollectionArray(configJsonObj, swPackage, customerId);
                    configDOList = constructConfigurationDO(configurationArray, configDOList, totalConfigorder);
                    configJsonObj.put("packageID", packageRow.get("PACKAGE_ID"));
                    configJsonObj.put("deployment_type", 3);
                    configdataDO = setSWPkgPrePostConfigDO(configDOList, configdataDO, configJsonObj, totalConfigorder, index);
                    totalConfigorder++;
                }
            }
            
            //-- Collections to be run after package uninstallation
            ArrayList postUninstallConfigs = swPackage.getPostUninstallConfigsList();
            
            if (postUninstallConfigs != null) {
                for (int index = 0; index < postUninstallConfigs.size(); index++) {
                    HashMap configJsonObj = (HashMap) postUninstallConfigs.get(index);
                    
                    SingleConfiguration[] configurationArray = setConfigCollectionArray(configJsonObj, swPackage, customerId);
                    configDOList = constructConfigurationDO(configurationArray, configDOList, totalConfigorder);
                    configJsonObj.put("packageID", packageRow.get("PACKAGE_ID"));
                    configJsonObj.put("deployment_type", 4);
                    configdataDO = setSWPkgPrePostConfigDO(configDOList, configdataDO, configJsonObj, totalConfigorder, index);
                    totalConfigorder++;
                }
            }
            
            HashMap map = new HashMap();
            map.put("configdataDO", configdataDO);
            map.put("configDOList", configDOList);
            
            configList.add(map);
            
        }
        catch (final Exception ex) {
            logger.log(Level.WARNING, "Caught exception while constructing Collection instance.", ex);
        }
        return configList;
    }
  
    /**
     * Wraps one package config map into a single SingleConfiguration. "configName",
     * "actionToPerform" and "details" are read from the map. A missing or non-Integer
     * "actionToPerform" throws on the cast.
     */
    private static SingleConfiguration[] setConfigCollectionArray(HashMap configDetails, com.adventnet.sym.server.swpackage.Package swPackage, Long customerId) throws DCAPIException {
    
        ConfigDeployService cfgDeployService = new ConfigDeployService();
        SingleConfiguration[] collectionArray = null;
       
        try {
            
          //-- Place holder for single collection config data object
            configlog.log(Level.INFO,"Into Constructing Specific Configuration Object");
            
            // A null "details" list leaves the configuration with no detail entries. Every element
            // must be a LinkedHashMap or the cast fails.
            ArrayList configDetailsArr = (ArrayList) configDetails.get("details");
            ArrayList configDetailsList = new ArrayList();

            if ( configDetailsArr != null) {
                for( int i = 0; i < configDetailsArr.size(); i++) {
                    LinkedHashMap configDetailMap = (LinkedHashMap) configDetailsArr.get(i);
                    
                    configDetailsList.add(configDetailMap);
                }
            }

            collectionArray = new SingleConfiguration[1];
            Properties configProps = new Properties(); //-- Holder for configurations defining properties... 

            configProps.put("configType", String.valueOf(2));//--No I18N
            configProps.put("platform", 1);//--No I18N
            
            // A missing customer id is passed on as -1.
            if (customerId == null) {
                customerId = -1L;
            }

            configProps.put("customerId", customerId);//-- setting customer Id
            configProps.put("clonedConfig", swPackage.isCloned);//-- cloning information
            configProps.put("isTemplateClone", false);

            SingleConfiguration singleConfigArray = new SingleConfiguration();
            
            String version = "v1";
            configProps.put("version",version);//--No I18N
            singleConfigArray.version = version;
            
            String configName = (String) configDetails.get("configName");
            int configId = SYMConfigUtil.getConfigID(configName);
            singleConfigArray.configID = configId;
            
            configProps.put("configId", configId);
            int actionToPerform = (int) configDetails.get("actionToPerform");
            configProps.put("actionToPerform", actionToPerform);
            configlog.log(Level.INFO,"----- Config ID & Config Name to be deployed :"+configName+"("+configId+") -----");
            
            singleConfigArray.configArray = cfgDeployService.getSpecificConfigArray(configProps, configDetailsList);
            collectionArray[0] = singleConfigArray;

        } 
        catch (Exception e) {
            configlog.log(Level.SEVERE, "Exception while adding config collection ArrayObject...", e);
            // Since the try block only throws DCAPIException as a checked type, rethrowing e keeps
            // the declared throws clause valid.
            throw e;
        }
        
        return collectionArray;
    }
    
    /**
     * Appends one Object[] per configuration: [0] the filled DataObject, [1] configOrder, [2] the
     * config id. setSWPkgPrePostConfigDO reads slot 0 and setConfigSpecificProps reads slot 2, so
     * the layout must stay in step with both. Checked reflection and data failures become a
     * generic CONFIG_INTERNAL_ERROR.
     */
    public static List constructConfigurationDO(SingleConfiguration[] prePostIndivConfigArr, List configDOList, int configOrder) throws DCAPIException {
        
        ConfigDeployService cfgDeployService = new ConfigDeployService();
    
        try {
            for (int i = 0; i < prePostIndivConfigArr.length; i++) {
                SingleConfiguration configObj = prePostIndivConfigArr[i];
                DataObject configDO = null;
                int configId = configObj.configID;
                String version = configObj.version;
                Configuration[] configArray = configObj.configArray;
                Configuration cfGObj = null;

                configDO = createPrePostConfigDataDO(configId);

                // The class-path table is built on first use for the version of the configuration
                // being processed.
                if (cfgDeployService.configClassPaths == null) {
                    cfgDeployService.constructConfigPathHash(version);
                }
                // The configuration class is chosen by config id from that table and created fresh
                // for each entry.
                cfGObj = (Configuration) Class.forName((String) cfgDeployService.configClassPaths.get(Integer.valueOf(configId))).newInstance();
                configDO = cfGObj.getDataObject(configArray, configDO);
                Object[] configurationObj = new Object[3];
                configurationObj[0] = configDO;
                configurationObj[1] = configOrder;
                configurationObj[2] = configId;
                configDOList.add(configurationObj);
            }
            return configDOList;
        }
        catch (InstantiationException e) {
            configlog.log(Level.WARNING, "InstantiationException while constructing config DO...", e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);

        }
        catch (IllegalAccessException e) {
                configlog.log(Level.WARNING, "IllegalAccessException while constructing config DO...", e);
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        catch (ClassNotFoundException e) {
            configlog.log(Level.WARNING, "ClassNotFoundException while constructing config DO...", e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);

        }
        catch (DataAccessException e) {
            configlog.log(Level.WARNING, "DataAccessException while constructing config DO...", e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        catch (SyMException e) {
            configlog.log(Level.WARNING, "SyMException while constructing config DO...", e);
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }
    
    /**
     * Builds unsaved ConfigData and ConfigDataStatus rows for one configuration, stamped with a
     * single timestamp for creation, modification and DB update.
     */
    private static DataObject createPrePostConfigDataDO(int configId) throws SyMException {

        long time = System.currentTimeMillis();
        Row configDataRow = new Row("ConfigData");
        configDataRow.set("CONFIG_ID", configId);
        configDataRow.set("LABEL", "--");
        configDataRow.set("CREATION_TIME", time);
        configDataRow.set("MODIFIED_TIME", time);
        configDataRow.set("DB_UPDATED_TIME", time);
        configDataRow.set("DESCRIPTION", "Package Collection");
        configDataRow.set("CONFIG_TYPE", 2);

        Row  configDataStatusRow = new Row("ConfigDataStatus");//--No I18N
        // The status row takes whatever CONFIG_DATA_ID the new ConfigData row holds, so both rows
        // stay linked inside the same DataObject.
        configDataStatusRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        configDataStatusRow.set("CONFIG_STATUS", 2);

        try
        {
            DataObject configDO = DataAccess.constructDataObject();
            configDO.addRow(configDataRow);
            configDO.addRow(configDataStatusRow);
            return configDO;
        }
        catch (DataAccessException ex)
        {
            // Data access failures are rethrown as SyMException code 1001.
            throw new SyMException(1001, ex);
        }
    }
    
    /**
     * Links the configuration at configDOList[totalConfigorder] to the package through one
     * SWPkgPrePostConfigRel row. On any failure the row is skipped, the failure is logged, and
     * configdataDO is returned unchanged.
     */
    private static DataObject setSWPkgPrePostConfigDO(List configDOList, DataObject configdataDO, HashMap configJsonObj, int totalConfigorder, int installOrder) {

        try {
            Object[] obj = (Object[])(Object[]) configDOList.get(totalConfigorder);
            DataObject configDO = (DataObject) obj[0];
            Row configDORow = configDO.getRow("ConfigData");
            configDORow.get("CONFIG_DATA_ID");

            Row pkgToconfigRelRow = new Row("SWPkgPrePostConfigRel");

            pkgToconfigRelRow.set("PACKAGE_ID", configJsonObj.get("packageID"));
            pkgToconfigRelRow.set("DEPLOYMENT_TYPE", configJsonObj.get("deployment_type"));
            // DEPLOYMENT_ACTION comes straight from the package's "actionToPerform" entry.
            pkgToconfigRelRow.set("DEPLOYMENT_ACTION", configJsonObj.get("actionToPerform"));
            pkgToconfigRelRow.set("ORDER_OF_DEPLOYMENT", installOrder);
            pkgToconfigRelRow.set("CONFIG_DATA_ID", configDORow.get("CONFIG_DATA_ID"));

            configdataDO.addRow(pkgToconfigRelRow);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating check sum rows :: ", e);
        }

        return configdataDO;
    }

    /**
     * Default collection properties for a package pre/post configuration. Every type flag starts
     * false except isSWPkgPrePostConfig. setConfigSpecificProps switches flags on according to the
     * config ids present.
     */
    private static Properties getDefaultCollnProps(Long userId) throws Exception {

        Properties collProps = new Properties();

        collProps.put("isModified", false);
        collProps.put("actionToPerform", new Integer(2));
        collProps.put("containsCustomScriptConfig", false);
        collProps.put("isPatchConfig", false);
        collProps.put("isPatchUninstallConfig", false);
        collProps.put("isSPConfig", false);
        collProps.put("isSWConfig", false);
        collProps.put("isUSBConfig", false);
        collProps.put("isTargetBasedConfig", false);
        collProps.put("isFileFolderConfig", false);
        collProps.put("isOSXConfig", false);
        collProps.put("isWirelessConfig", false);
        collProps.put("CONFIG_TYPE", 2);
        collProps.put("isTools", false);
        collProps.put("isSWPkgPrePostConfig", true);
        collProps.put("userID", userId);
        collProps.put("userName", DMUserHandler.getUserNameFromUserID(userId));
        collProps.put("IS_REPWINDOW_ENABLED", false);
        return collProps;
    }

    /**
     * Flags are only ever set to true, never cleared. isShortcutConfig and isCustomRegistryConfig
     * are absent unless a matching id is found.
     */
    private static Properties setConfigSpecificProps(Properties collProps, List configList) throws DataAccessException {

        for (int i = 0; i < configList.size(); i++) {
            Object[] configObj = (Object[])(Object[]) configList.get(i);
            int currentConfigID = (Integer) configObj[2];

            // An entry with id 130 skips the 114 and 110 checks. The 121 check below runs for
            // every entry.
            if (currentConfigID == 130) {
                collProps.put("isFileFolderConfig", true);
            }
            else {
               if (currentConfigID == 114) {
                   collProps.put("isShortcutConfig", true);
               }

               if (currentConfigID == 110) {
                   collProps.put("isCustomRegistryConfig", true);
               }
            }

          if (currentConfigID == 121) {
            collProps.put("containsCustomScriptConfig", true);
          }
        }

        return collProps;   
    }
    
    
   /**
    * Nested JSONObjects are converted recursively. Any other value, arrays included, is stored as
    * returned by JSONObject.get.
    */
   private static LinkedHashMap<String,Object> convertJSONtoHash( JSONObject object ) throws JSONException {
       
       LinkedHashMap<String,Object> map = new LinkedHashMap<>();
       for( Iterator<String> keysItr = object.keys(); keysItr.hasNext();) {
           
           String key = keysItr.next();
           Object value = object.get( key );
           if ( value instanceof JSONObject ) {
              value = convertJSONtoHash( (JSONObject) value );
           }
           map.put( key, value );
       }
       return map;
   }

   /**
    * Splits the given ids into delete and retain lists, plus MSP-specific lists when the setup is
    * MSP, and adds summary flags for the whole batch. Any failure, including a non-numeric id, is
    * reported as CONFIG_INTERNAL_ERROR.
    */
   public static HashMap checkPackageIdsForDeletion(ArrayList packageIds, Long customerID, DCUser dcUser) throws DCAPIException {
        HashMap resultHash = new HashMap();
        SWPackageHandler pkgHandler = new SWPackageHandler();
        
        try {
            
            // These flags summarise the whole batch. Once any package sets one to true, it stays
            // true for all later packages.
            Boolean isUserhasNoDeletePermission = false;
            Boolean isConfigDefforOtherCust =false;
            Boolean isConfigDefforSameCust = false;
            Boolean ispublishedforOtherCust = false;
            Boolean ispublishedforSameCust =false;
            Boolean isTemplateDefinedForOtherCust = false;
            Boolean isTemplateDefinedForSameCust = false;
            Boolean isTrashAssociatedForOtherCust =false;
            Boolean isTrashAssociatedForSameCust =false;
            
            ArrayList pkgIdsToRetain = new ArrayList();
            ArrayList pkgIdsToDelete = new ArrayList();
            ArrayList pkgIdsToRetainInMSP = new ArrayList();
            ArrayList pkgIdsToDeleteInMSP = new ArrayList();
            ArrayList archivedPkgIdstoDelete = new ArrayList();
            
            ArrayList archivedPkgs = getArchivedPackages(packageIds);
            
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();    
            
            Iterator pkdIterator = packageIds.iterator();
            while (pkdIterator.hasNext())
            {
                // Ids are parsed from their string form, so Long, Integer and numeric String
                // entries are all accepted.
                Long packageIdToValidate = Long.parseLong(pkdIterator.next().toString());
                
                // DC-SYSTEM-USER skips the edition check here and the permission check below.
                if (!DMUserHandler.isUserInRole(dcUser.getLoginID(),"Ssp_Epr") && !dcUser.getName().equals("DC-SYSTEM-USER")) //Check edition...
                {
                    logger.log(Level.INFO,"Check Edition : It is not an Enterprise/Free/Patch Edition. Now Checking any Packages are published.");
                    // The edition check runs once for every id in the batch.
                    pkgHandler.checkProfEditionAndDelPublishPkg();
                }
                
                DataObject resultDO = pkgHandler.isConfigDefinedDO(packageIdToValidate,true);
                DataObject publishDO = new SWPublishPkgHandler().isPkgPublished(packageIdToValidate,true);
                DataObject configTemplateDo = pkgHandler.isConfigUserTemplateDefinedDO(packageIdToValidate,true);
                DataObject trashDO = pkgHandler.isHasTrashedConfigDO(packageIdToValidate, true);

                boolean isConfigDefined = resultDO.isEmpty() ? false : true;
                boolean isPackagePublished = publishDO.isEmpty() ? false : true;
                boolean isConfigTemplateDefined = configTemplateDo.isEmpty() ? false : true;
                boolean isTrashAssociated = trashDO.isEmpty() ? false : true;
                boolean isUserCandelete = false;

                if (dcUser.getName().equals("DC-SYSTEM-USER")) {//No I18N
                    isUserCandelete = true;
                }
                else {
                    isUserCandelete = pkgHandler.isUserHavingPermission(dcUser.getUserID(),packageIdToValidate);
                }

                // A package is kept if it is in use anywhere (configuration, publishing, template
                // or trash) or if the user lacks delete permission.
                if(isConfigDefined || isPackagePublished || !isUserCandelete || isConfigTemplateDefined || isTrashAssociated)
                {
                    pkgIdsToRetain.add(packageIdToValidate);
                }
                else
                {
                    pkgIdsToDelete.add(packageIdToValidate);
                }
                if(!isUserCandelete)
                {
                    isUserhasNoDeletePermission = true;
                }

                // Outside MSP the two InMSP lists stay empty.
                if(isMSP)
                {
                    Iterator iter = resultDO.getRows("CollnToCustomerRel");
                    Long custId;
                    while(iter.hasNext())
                    {
                        Row custRow = (Row)iter.next();
                        custId = (Long)custRow.get("CUSTOMER_ID");
                        // A row whose CUSTOMER_ID is null counts as another customer's.
                        if(!customerID.equals(custId))
                        {
                            isConfigDefforOtherCust = true;
                        }
                        else if(customerID.equals(custId))
                        {
                            isConfigDefforSameCust = true;
                        }
                    }
                    
                    Iterator iterator = publishDO.getRows("Resource");
                    Long custId1;
                    while(iterator.hasNext()){
                        Row custRow = (Row)iterator.next();
                        custId1 = (Long)custRow.get("CUSTOMER_ID");
                        if(!customerID.equals(custId1)){
                            ispublishedforOtherCust =  true;
                        }
                        else if(customerID.equals(custId1)){
                            ispublishedforSameCust =  true;
                        }
                    }
                    
                    Iterator iterator1 = configTemplateDo.getRows("CollnToCustomerRel");
                    while(iterator1.hasNext()){
                        Row custRow = (Row)iterator1.next();
                        custId1 = (Long) custRow.get("CUSTOMER_ID");
                        if(!customerID.equals(custId1)){
                            isTemplateDefinedForOtherCust =  true;
                        }
                        else if(customerID.equals(custId1)){
                            isTemplateDefinedForSameCust =  true;
                        }
                    }
                    
                    Iterator trashiterator = trashDO.getRows("CollnToCustomerRel");
                    while(trashiterator.hasNext()){
                        Row custRow = (Row)trashiterator.next();
                        custId1 = (Long)custRow.get("CUSTOMER_ID");
                        if(!customerID.equals(custId1)){
                            isTrashAssociatedForOtherCust =  true;
                        }
                        else if(customerID.equals(custId1)){
                            isTrashAssociatedForSameCust =  true;
                        }
                    }
                    
                    // The "other customer" flags tested here are batch-wide, so rows seen for
                    // earlier packages also count for this one.
                    if(isConfigDefforOtherCust || ispublishedforOtherCust || !isUserCandelete || isTemplateDefinedForOtherCust || isTrashAssociatedForOtherCust)
                    {
                        pkgIdsToRetainInMSP.add(packageIdToValidate);
                    }
                    else
                    {
                        pkgIdsToDeleteInMSP.add(packageIdToValidate);
                    }
                }
                // Trash association does not block this, so an archived package held back only by
                // trash is still moved to the delete list below.
                if(archivedPkgs.contains(packageIdToValidate) && !isConfigDefined && !isPackagePublished && !isConfigTemplateDefined && isUserCandelete){
                    archivedPkgIdstoDelete.add(packageIdToValidate);
                }
                
            }
            // Archived packages without configurations, publishing or templates are moved from retain to delete
            for (int iter = 0; iter < archivedPkgIdstoDelete.size(); iter++)
            {
                Long archivedPkgId = (Long)archivedPkgIdstoDelete.get(iter);
                if (pkgIdsToRetain.contains(archivedPkgId))
                {
                    pkgIdsToRetain.remove(archivedPkgId);
                    // This guard stops the same id from being added to the delete list twice.
                    if (!pkgIdsToDelete.contains(archivedPkgId))
                    {
                        pkgIdsToDelete.add(archivedPkgId);
                    }
                }
            }
            
            resultHash.put("pkgIdToDelete", pkgIdsToDelete);
            resultHash.put("pkgIdToRetain", pkgIdsToRetain);
            
            resultHash.put("pkgIdsToDeleteInMSP", pkgIdsToDeleteInMSP);
            resultHash.put("pkgIdsToRetainInMSP", pkgIdsToRetainInMSP);
            
            resultHash.put("isUserhasNoDeletePermission",isUserhasNoDeletePermission);
            resultHash.put("isConfigDefforOtherCust",isConfigDefforOtherCust);
            resultHash.put("isConfigDefforSameCust",isConfigDefforSameCust);
            resultHash.put("ispublishedforOtherCust",ispublishedforOtherCust);
            resultHash.put("ispublishedforSameCust",ispublishedforSameCust);
            resultHash.put("isTemplateDefinedForOtherCust",isTemplateDefinedForOtherCust);
            resultHash.put("isTemplateDefinedForSameCust",isTemplateDefinedForSameCust);
            resultHash.put("isTrashAssociatedForOtherCust",isTrashAssociatedForOtherCust);
            resultHash.put("isTrashAssociatedForSameCust",isTrashAssociatedForSameCust);
        }
        catch (Exception ex) {
            throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        
        return resultHash;
    }
}
