/*
 * Saves, regroups and writes out configuration data for target-based collections, building on the
 * core handler. On save, modifyAndSaveConfigData regroups the combined config rows so that each
 * ConfigData row gets its own DataObject before the core saves them.
 * updateTargetCollnVersionsAndGenerateXml raises the collection and target versions and reloads
 * the collection properties. It then picks namespaces by filter type and writes the config data
 * XML and apply-now files. Last, it writes metadata for each namespace and then the master
 * metadata.
 */
package com.adventnet.sym.server.config;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TargetBasedConfigHandler extends TargetBasedConfigHandlerCore{
    private Logger logger = Logger.getLogger(TargetBasedConfigHandler.class.getName());
    private DCEventLogUtil dcEventLogutil = null;
    public TargetBasedConfigHandler(){
        dcEventLogutil = new DCEventLogUtil();
    }
    /**
     * Builds a new handler on each call, so callers share no instance state.
     */
    public synchronized static TargetBasedConfigHandler getInstance(){
        return new TargetBasedConfigHandler();
    }

    /**
     * Logs the incoming properties and rethrows any exception from the core save as SyMException
     * 1002.
     */
    @Override
    public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {
        try {
            collectionProps = super.persistAndDeployModifiedCollection(collectionProps);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while updating the collection in DB: "+collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return collectionProps;
    }

    /**
     * Overrides the core filter XML step so that it only logs; none of the arguments are read.
     */
    protected void generateFilterXML(DataObject allFilterDO, Long collectionID, Long customerID) throws Exception {
         logger.log(Level.INFO, "Generation of Filter XML is Skipped.");
     }

     /**
      * Appends every later DataObject in the list onto the first one and writes the result as a
      * single XML file. The file name comes from the CONFIG_ID of that first DataObject, so a list
      * whose first entry has CONFIG_ID 452 yields the file name for 452. Any exception, including
      * one caused by an empty list, is logged with the directory and the list and rethrown as
      * SyMException 1002.
      */
     public void createConfigDataFiles(List configDOList, String collnDataDirAbsolute) throws SyMException {
        try {
            int configSize = configDOList.size();
            DataObject configDO = null;
            Integer configId = null;
            for (int k = 0; k < configSize; k++) {
                // The first pass picks the base DataObject and its CONFIG_ID, and each later pass
                // merges into it.
                if (configDO == null) {
                    configDO = (DataObject) configDOList.get(k);  //Here we Append ConfigDO's
                    configId = (Integer) configDO.getFirstValue("ConfigData", "CONFIG_ID");
                } else {
                    configDO.append((DataObject) configDOList.get(k));
                }
            }
            String configFileName = DCMetaDataUtil.getInstance().getConfigFileName(configId);
            String configFileNameAbsolute = collnDataDirAbsolute + File.separator + configFileName;
            DCMetaDataUtil.getInstance().generateXML(configDO, configFileNameAbsolute);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while generating configuration data files for collectionPath: " + collnDataDirAbsolute + "\t with configDOList: " + configDOList, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    @Override
    protected List modifyAndSaveConfigData(Long collectionID , long time , List configDOListCombined) throws Exception{
        int configID = getConfigDataID(collectionID);
        List tableNameList = ConfigUtil.getTableNames(configID);
        configDOListCombined = convertToList(configDOListCombined,tableNameList);
        return super.modifyAndSaveConfigData(collectionID, time, configDOListCombined);
    }

    /**
     * Returns true only when "isTargetBasedConfig" holds Boolean true. A missing key gives false,
     * and a value that is not a Boolean makes the cast throw.
     */
    public boolean isTargetBasedConfig(Properties prop) {
        boolean returnType = false;
        Boolean isTargetBasedConfig = (Boolean) prop.get("isTargetBasedConfig");
        if (isTargetBasedConfig != null) {
            returnType = isTargetBasedConfig;
        }
        return returnType;
    }

    @Override
    public Properties deleteCollection(Long collectionId) throws SyMException{
        // Reads the customer id before the core deletion runs. For collection 5, only
        // <clientDataDir>/collections/5 is then removed, not the folders of other collections in
        // the same config.
        long customerID = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);
        Properties props =  super.deleteCollection(collectionId);
        List collnFolders = new ArrayList();
        //Delete only for the particular collection and not all collections in that config
        collnFolders.add(DCMetaDataUtil.getInstance().getClientDataDir(customerID)+File.separator+"collections"+File.separator+collectionId);
        super.deleteCollectionMetaDataFolders(collnFolders);
        return props;
    }

    /**
     * Picks the metadata key from the config id. 452 gives SSPUserMetaData, or SSPComputerMetaData
     * when collectionType is 1. 1902 gives BlockExecComputerMetaData, and 2002 or 2003 give
     * ComputerComplianceMetaData. Any other id passes the empty key on. A SyMException is logged
     * and swallowed, so callers are not told of the failure.
     */
    protected void addOrUpdateAffectedMetaData(List configDOList, Long collectionId, int collectionType, Long customerID, String domainName, Boolean rwType) throws SyMException {
        try {
            String metaDataKey = ""; //No I18N
            int configId = getConfigID(configDOList);
            if(configId ==452){
                metaDataKey = "SSPUserMetaData"; //No I18N
                if (collectionType == 1) {
                    metaDataKey = "SSPComputerMetaData";  //No I18N
                }
            } else if(configId ==1902){
                metaDataKey = "BlockExecComputerMetaData"; //No I18N
            }else if(configId ==2002 || configId == 2003){
                metaDataKey = "ComputerComplianceMetaData"; //No I18N
            }
            DCMetaDataUtil.getInstance().addOrUpdateMetaData(metaDataKey, customerID, domainName);
        } catch (SyMException ex) {
            logger.log(Level.WARNING, "Exception while getting metaDataKey String :", ex);
        }
    }
    /**
     * Returns the CONFIG_ID of the first non-empty DataObject. It returns 0 when the list is
     * empty, when every DataObject is empty, or when a DataAccessException is logged.
     */
    private Integer getConfigID(List configDOList) {
        int configID = 0;
        try {
            int configSize = configDOList.size();
            for (int k = 0; k < configSize; k++) {
                DataObject configDO = (DataObject) configDOList.get(k);
                if (!configDO.isEmpty()) {
                    configID = (Integer) configDO.getFirstValue("ConfigData", "CONFIG_ID");
                    break;
                }
            }
        } catch (DataAccessException ex) {
            logger.log(Level.WARNING, "Exception while getting configId from configDoList :", ex);
        }
        return configID;
    }
    /**
     * Util method to generate metaData for each NameSpace
     */
    protected void generateMetaDataXMLs(List nameSpaces, Long collectionID, Integer collnType, Integer platFormID, Long customerID, Integer collnState, Properties collectionProps) throws SyMException {
        try {
            // Reads APPLY_TYPE from the collection DataObject and the config id from the config
            // list, once, for use with every namespace.
            DataObject collnDO = (DataObject) collectionProps.get("collectionDO");
            Integer applyType = (Integer) collnDO.getFirstValue("Collection", "APPLY_TYPE");
            List configDOList = (List) collectionProps.get("configDOList");
            Integer configId = getConfigID(configDOList);

            int nsSize = nameSpaces.size();
            // Each namespace gets its own target-based collection metadata and then metadata
            // scoped to that single namespace. An empty namespace list still produces the master
            // metadata after the loop.
            for (int s = 0; s < nsSize; s++) {
                String ns = (String) nameSpaces.get(s);
                generateTargetBasedCollectionMetaData(customerID, configId, ns, applyType, collnType, platFormID);
                // Builds a one-element namespace set and takes the module from this collection's
                // id.
                DcMetaDataObject metaDataObject=new DcMetaDataObject(customerID, new HashSet(Arrays.asList(new String[]{ns})), Boolean.FALSE, Boolean.FALSE, new String[0],getModuleFromCollectionId(Arrays.asList(new Long[]{collectionID})));  //No I18N
                DCMetaDataUtil.getInstance().generateMetaData(metaDataObject); //Generate Metadata for each namespace.
            }
            DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while generating meta data with collection: " + collectionProps, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Reads only slot 0 of the first Object[] in the input. For each ConfigData row it builds a
     * DataObject holding the matching rows from each listed table, the ConfigData row itself and
     * its ConfigDataStatus row. Each result is wrapped as {DataObject, 0}. An exception is logged
     * and rethrown unchecked.
     */
    private List convertToList(List configDOList, List tableNameList)
    {
        ArrayList listOfDO = new ArrayList();
        try{
            DataObject confDO_old = (DataObject) ((Object[])configDOList.get(0))[0];
            // confDO_old and confDO refer to the same DataObject, so every lookup reads from that
            // one source.
            DataObject confDO = (DataObject) ((Object[])configDOList.get(0))[0];
            Iterator rowIter = confDO.getRows("ConfigData");
            DataObject configDO = null;
            while(rowIter.hasNext())
            {
                configDO = DataAccess.constructDataObject();
                Row configRow = (Row)rowIter.next();
                // CONFIG_DATA_ID is the key that ties the rows of the other tables and the status
                // row to this ConfigData row.
                Object configDataId = configRow.get("CONFIG_DATA_ID");
                for(int i=0;i<tableNameList.size();i++)
                {
                    Row splConfRow = null;
                    String tableName = (String)tableNameList.get(i);
                    // A template row with only CONFIG_DATA_ID set serves as the match criteria.
                    // getRow returns the matching row or null, and tables with no match are
                    // skipped.
                    splConfRow = new Row(tableName);
                    splConfRow.set("CONFIG_DATA_ID", configDataId);
                    splConfRow = confDO_old.getRow(tableName, splConfRow);
                    if(splConfRow!=null)
                    {
                        configDO.addRow(splConfRow);
                    }
                }
                Row confDatRow = new Row("ConfigDataStatus");
                confDatRow.set("CONFIG_DATA_ID", configDataId);
                confDatRow = confDO.getRow("ConfigDataStatus", confDatRow);
                configDO.addRow(configRow);
                configDO.addRow(confDatRow);
                // For example, ConfigData rows with ids 11 and 12 produce two entries. Each entry
                // is {DataObject, 0}, and its DataObject holds that id's table rows, its
                // ConfigData row and its status row.
                Object[] objProperty = new Object[2];
                objProperty[0]=configDO;
                objProperty[1] = 0;
                listOfDO.add(objProperty);
            }
        }catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception while regrouping config data rows", e);
            throw new RuntimeException(e);
        }
        return listOfDO;
    }

    public void updateTargetCollnVersionsAndGenerateXml(long collectionId) throws Exception
    {
        try{
            // Both version updates run before the properties are rebuilt, so the rebuilt
            // properties are read after the new versions are stored.
            super.updateCollectionVersion(collectionId, false);
            updateTargetVersion(collectionId, Boolean.FALSE, Boolean.FALSE);
            Properties props = constructConfigProps(collectionId);
            List configDOList = (List)props.get("configDOList");
            DataObject collnDO = (DataObject)props.get("collectionDO");
            Integer collectionType = (Integer) collnDO.getFirstValue("Collection", "COLLECTION_TYPE");
            Integer platFormID = (Integer) collnDO.getFirstValue("Collection", "PLATFORM_ID");
            Integer collnState = (Integer) collnDO.getFirstValue("Collection", "COLLECTION_STATE");
            Long customerID = (Long) collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
            // The returned directory is where both the config data XML and the apply-now files are
            // written.
            String collnDataDir = DCMetaDataUtil.getInstance().checkAndCreateCollnDir(customerID, collectionId);
            List nameSpaces = null;
            Integer filterType = FilterUtil.getFilterType(collectionId);
             // Filter types 12 and 10 take every namespace of the customer; the others take the
             // namespaces the collection's filters name.
             if (filterType == 12 || filterType == 10) {             //No I18N
                nameSpaces = getDomainNetBIOSNames(customerID); //All the NameSpaces
            } else {
                // For all other filter types, the namespaces are taken from the filter DataObjects
                // in the rebuilt properties.
                nameSpaces = getDomainNetBIOSNames((List) props.get("filterDOList"));
            }
             // The list is customized once here, so both file writers below receive the same
             // customized list.
             configDOList = customizeConfigDO(configDOList);
            createConfigDataFiles(configDOList, collnDataDir);  //Populate ConfigData to XML
            createApplyNowConfigDataFiles(configDOList, collnDataDir, collectionId);
            generateMetaDataXMLs(nameSpaces, collectionId, collectionType, platFormID, customerID, collnState, props);
        }catch(Exception e)
        {
            logger.log(Level.INFO, "Exception in xmlGeneration in Announcement ",e);
        }
    }
}
