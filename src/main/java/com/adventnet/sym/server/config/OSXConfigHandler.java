/*
 * Persists and deploys macOS configuration collections by extending the generic collection handler
 * with a mobileconfig generation step. A new collection goes through persistCollection, then
 * deployCollection; an edited one goes through persistModifiedCollection, then deployCollection,
 * and the two persistAndDeploy methods chain these steps in that order. All steps share one
 * Properties object: each step reads keys such as "collectionId", "collectionDO", "configDOList",
 * "time" and "userID", puts its results back, and returns the same object to the next step. Almost
 * every failure is logged and rethrown as a SyMException with code 1002.
 */
package com.adventnet.sym.server.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.osx.payload.OSXPayloadHandler;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.DCUserAuditUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.SystemException;

/**
 * This Handler persists the collection data and proceeds for deploying them
 *
 * Adding/Modifying a collection consists of two steps.
 * The first step is to persist the data in the DB and
 * the second step is to deploy it to the DeviceAgent/Client.
 *
 * To persist the data we need to call either persistCollection
 * (or)
 * persistModifiedCollection depending on the case.
 *
 * To deploy the data we need to call deployCollection method
 *
 */

public class OSXConfigHandler extends ConfigHandler{

    /**
     * Used as a prefix in warning messages so that log lines from this handler can be told apart
     * from those of the superclass.
     */
    String className = OSXConfigHandler.class.getName();
    private Logger logger = Logger.getLogger("OSXConfigLogger");
    private DCEventLogUtil dcEventLogutil = null;

    /**
     * The constructor is private, so instances come only from getInstance, and each instance gets
     * its own event log helper.
     */
    private OSXConfigHandler() {
        dcEventLogutil = new DCEventLogUtil();
    }

    /**
     * Builds a new handler on every call rather than caching one, so the synchronized modifier
     * guards nothing shared, and no handler state carries over between callers.
     */
    public synchronized static OSXConfigHandler getInstance() {
        return (new OSXConfigHandler());
    }

    /**
     * Reads the "isOSXConfig" flag that constructSingleConfigProps stores. A missing key gives
     * false, and a value that is not a Boolean fails the cast with a ClassCastException.
     */
    public boolean isOSXConfig(Properties prop) {
        boolean returnType = false;
        Boolean isOSXConfig = (Boolean) prop.get("isOSXConfig");
        if (isOSXConfig != null) {
            returnType = isOSXConfig;
        }
        return returnType;
    }

    /**
     * To persist the data in DB
     * Calls the superclass(ConfigHandler) method
     * @param collectionProps
     * @return
     * @throws SyMException
     */
    public Properties persistCollection(Properties collectionProps)
            throws SyMException {
        // Adds nothing to the superclass persist step except logging, plus wrapping any exception
        // into a SyMException with code 1002.
        try {
            logger.log(Level.INFO,"\n\nInside persistCollection method in OSXConfigHandler");
            logger.log(Level.INFO,"Calling super.persistCollection method that is in ConfigHandler");
            collectionProps = super.persistCollection(collectionProps);
        } catch (Exception ex) {
            logger.log(Level.WARNING,className+" Exception occured while updating the collection in DB: " +
                    ""+collectionProps,ex);
            throw new SyMException(1002,ex.getMessage(),ex);
        }
        logger.log(Level.INFO,"End of persistCollection method in OSXConfigHandler");
        return collectionProps;
    }

    /**
     * This method used to persist and deploy the collection in DB
     * @param collectionProps
     * @return
     * @throws SyMException
     */
    public Properties persistAndDeployCollection(Properties collectionProps)
            throws SyMException {
        logger.log(Level.INFO,"\n\nInside persistAndDeployCollection method in OSXConfigHandler");
        // Persisting must come first, because deployCollection reads "collectionId" and
        // "collectionDO" from the returned properties to find the customer folder and the
        // configurations.
        collectionProps = persistCollection(collectionProps);
        collectionProps = deployCollection(collectionProps);
        logger.log(Level.INFO,"End of persistAndDeployCollection method in OSXConfigHandler");
        return collectionProps;
    }


    /**
     * Creates (if needed) and returns the mobileconfig folder of the collection's customer
     * @throws SyMException
     */
    String createAndGetmobileconfigDir(Properties collectionProps) throws SyMException {
        Long collectionID = null;
        Long customerID   = null;
        String mobileConfigDir = null;
        try {
            // The customer ID is the first CUSTOMER_ID value in the CollnToCustomerRel table of
            // "collectionDO". If that object is missing, the resulting NullPointerException is
            // rethrown as SyMException 1002.
            collectionID = (Long) collectionProps.get("collectionId");
            DataObject collnDO = (DataObject)collectionProps.get("collectionDO");
            customerID = (Long)collnDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
            mobileConfigDir = DCMetaDataUtil.getInstance().checkAndCreatemobileconfigDir(customerID,collectionID);
            logger.log(Level.INFO,"Created folder to save mobile"+mobileConfigDir);
        } catch (Exception ex) {
            logger.log(Level.WARNING,className+" Exception occured while updating the collection in DB: " +
                    ""+collectionProps,ex);
            throw new SyMException(1002,ex.getMessage(),ex);
        }
       return mobileConfigDir;
   }

    /**
     * Generate MobileConfig would be invoked by OSXPayloadHandler
     * And then invoke the deployCollection Method in ConfigHandler
     * @param collectionProps
     * @return
     * @throws SyMException
     */
    public Properties deployCollection(Properties collectionProps)
            throws SyMException {
        logger.log(Level.INFO,"\n\nInside deployCollection method in OSXConfigHandler");
            Long collectionID = null;
            String mobileConfigDir =null;
        try {
            collectionID = (Long) collectionProps.get("collectionId");
            // The folder is created or found before the mobileconfig is generated, because the
            // payload handler writes its output into that directory.
            mobileConfigDir = createAndGetmobileconfigDir(collectionProps);
            OSXPayloadHandler payloadHdlr = OSXPayloadHandler.getInstance();
            payloadHdlr.generateMobileConfig(collectionID,mobileConfigDir,collectionProps);

            // The OSX configurations read back from the database are folded into a single
            // DataObject. The one-element list that holds it then replaces any "configDOList"
            // already in the properties before the superclass deploy step runs. An empty result
            // still gives a list with one null entry.
            List configDOList = ConfigUtil.getOSXConfigurationsForXML(collectionID);
            DataObject finalConfigDO = mergeDataObjects(configDOList);
            List finalConfigDOList = new ArrayList();
            finalConfigDOList.add(finalConfigDO);
            collectionProps.put("configDOList",finalConfigDOList);

            logger.log(Level.INFO,"Calling super.deployCollection method that is in ConfigHandler");
            super.deployCollection(collectionProps);
        } catch (Exception ex) {
            logger.log(Level.WARNING,className+" Exception occured while updating the collection in DB: " +
                    ""+collectionProps,ex);
            throw new SyMException(1002,ex.getMessage(),ex);
        }
        logger.log(Level.INFO,"End of deployCollection method in OSXConfigHandler");
        return collectionProps;
    }

    /* Merges the given list of dataobjects into the first one and returns it (null for an empty list). */

    public DataObject mergeDataObjects(List sourceDOList) throws SyMException {
        // The first DataObject in the list becomes the accumulator, and every later one is merged
        // into it, so the caller's first element is changed in place. For example, [A, B, C]
        // returns A with B and C merged into it, and an empty list returns null.
        DataObject finalConfigDO = null;
        try{
            for (int i = 0; i < sourceDOList.size(); i++) {
                DataObject configDataObject = (DataObject) sourceDOList.get(i);
                if (finalConfigDO == null) {
                    finalConfigDO = configDataObject;
                } else {
                    finalConfigDO.merge(configDataObject);
                }
            }
        }catch(Exception ex){
            logger.log(Level.WARNING,className+" Exception occured while Merging dataObjects: " , ex);
            throw new SyMException(1002,ex.getMessage(),ex);
        }
        return finalConfigDO;
    }

    /**
     * This method used to persist the collection in DB
     * @param collectionProps
     * @return
     * @throws SyMException
     */
    public Properties persistModifiedCollection(Properties collectionProps)
            throws SyMException {

        try {
            logger.log(Level.INFO,"Inside persistModifiedCollection in OSXConfigHandler...");
            // The properties are refreshed through updateCollectionProps before the transaction
            // begins, so this step is not rolled back if a later step fails.
            Long collectionID = (Long) collectionProps.get("collectionId");

            logger.log(Level.INFO,"Modification for the collectionID :"+collectionID);
            collectionProps = super.updateCollectionProps(collectionProps,collectionID);
            logger.log(Level.INFO,"collectionProps updated, now the collectionProps :"+collectionProps);

            // Records whether commit has already succeeded. A failure in the post-commit steps
            // (status update, metadata generation, request removal) then skips rollback of a
            // transaction that has already finished.
            boolean committed = false;
            try{
                logger.log(Level.INFO,"Begining a transaction for configuration modification...");
                // Collection data, config data, target data and the last-modified user are written
                // inside one user transaction, so a failure in any of them undoes all four.
                SyMUtil.getUserTransaction().begin();
                
                collectionProps = super.modifyAndUpdateCollectionData(collectionProps);
                logger.log(Level.INFO,"Collection Data Modified and Updated...");

                // Calls this class's own config step, not the superclass one: it replaces the
                // collection's stored configurations wholesale.
                collectionProps = modifyAndUpdateConfigData(collectionProps);
                logger.log(Level.INFO,"Config Data Modified and Updated...");

                collectionProps = super.modifyAndUpdateTargetData(collectionProps);
                logger.log(Level.INFO,"Target Data Modified and Updated...");

                Long userID = (Long) collectionProps.get("userID");
                DCUserAuditUtil.getInstance().updateLastModifiedUserToCollection(collectionID, userID);
                logger.log(Level.INFO,"Last Modified User Detail Modified and Updated...");
                
                SyMUtil.getUserTransaction().commit();
                committed = true;
                logger.log(Level.INFO,"Transaction is commited successfully for Collection with collectionID {0}", new Object[]{collectionID});

                super.updateCollectionStatus(collectionID,collectionProps);
                logger.log(Level.INFO,"Collection Status updated");

                super.generateMetaDataForCollProps(collectionProps);
                logger.log(Level.INFO,"Meta data generated...");
                // Removes any agent request queued under the key "Collection:<id>", for example
                // "Collection:42" for collection ID 42.
                String requestKey = "Collection:" + collectionID;
                AgentRequestHandler.getInstance().removeRequest(requestKey);
                
            }catch (Exception ex) {
                logger.log(Level.SEVERE,"Caught exception while adding a collection with props:" +
                        " Rolling back" + collectionProps,ex);
                try {
                    if (!committed) {
                        SyMUtil.getUserTransaction().rollback();
                    }
                } catch (SystemException e) {
                    logger.log(Level.WARNING,"SystemException while rolling back a collection addition.",e);
                    // A failed rollback is reported with code 1001. However, the outer catch below
                    // wraps every exception again, so callers of this method always receive a
                    // SyMException with code 1002.
                    throw new SyMException(1001,e);
                }
                throw new SyMException(1002,ex);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Caught exception while modifying a collection with props: " + collectionProps,ex);
            throw new SyMException(1002,ex.getMessage(),ex);
        }
        logger.log(Level.INFO,"End of persistModifiedCollection in OSXConfigHandler...");
        return collectionProps;
    }

    public Properties modifyAndUpdateConfigData(Properties collectionProps) throws Exception{
        try{
            // "time" is passed on as a primitive long, so a missing "time" entry causes a
            // NullPointerException on unboxing.
            List configDOList = (List) collectionProps.get("configDOList");
            Long time = (Long)collectionProps.get("time");
            Long collectionID = (Long) collectionProps.get("collectionId");
            List configList = modifyAndSaveConfigData(collectionID,time,configDOList);
            // The helper returns a two-element list: index 0 holds the configurations reread after
            // saving, and index 1 holds the list stored under "deletedConfigDOList".
            List finalConfigList = (List)configList.get(0);
            List deletedConfigDOList = (List)configList.get(1);
            collectionProps.put("configDOList",finalConfigList);
            collectionProps.put("deletedConfigDOList", deletedConfigDOList);
        }catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception while modifying and saving target data : ",ex);
            throw ex;
        }
        return collectionProps;
    }

    /**
     * To save and update data in DB
     * @param collectionID
     * @param time
     * @param configDOList
     * @return
     * @throws SyMException
     * @throws DataAccessException
     */
    protected List modifyAndSaveConfigData(Long collectionID, long time, List configDOList) throws SyMException, DataAccessException {

        logger.log(Level.INFO,"modifyAndSaveConfigData START");
         List configList                   = new ArrayList();
         List deletedConfigDOList          = new ArrayList();

         // Every configuration currently linked to the collection is deleted by its first
         // CONFIG_DATA_ID before the new data is saved, so the update is a full replacement rather
         // than a row-by-row diff.
         List configDOs = ConfigUtil.getConfigurations(collectionID);
         logger.log(Level.FINEST,"configDOs :"+configDOs);

         for(int i=0;i< configDOs.size();i++){
             DataObject configDOFromDB = (DataObject)configDOs.get(i);
             logger.log(Level.FINEST,"configDOFromDB :"+configDOFromDB);

             long configDataID = (Long)configDOFromDB.getFirstValue("ConfigData","CONFIG_DATA_ID");
             logger.log(Level.FINEST,"configDataID :"+configDataID);

             ConfigUtil.deleteConfiguration(configDataID);
             logger.log(Level.FINEST,"deleted this config DO");
         }
         logger.log(Level.INFO,"Deleted patch config table data from DB");
         // Only the first entry of configDOList is used. It must be an Object array whose element
         // 0 is the DataObject to save, and any further entries are ignored.
         Object[] configObj = (Object [])configDOList.get(0);
         DataObject configDO = (DataObject)configObj[0];
         logger.log(Level.FINEST,"DataObject from DO :"+configDO);

         // Every ConfigData row gets the same MODIFIED_TIME value, taken from the collection's
         // "time" property.
         DBUtil.setColumnValue(configDO,"ConfigData","MODIFIED_TIME",time);
         logger.log(Level.INFO,"MODIFIED_TIME column value is set in ConfigData Rows:");
         logger.log(Level.FINEST,"After updating MODIFIED_TIME configDO is:"+configDO);

         int tablesize = configDO.size("ConfigData");

         // A size of -1 is treated as the table being absent from the DataObject, and in that case
         // no link rows are added.
         if(tablesize != -1) {
            Iterator configData = configDO.getRows("ConfigData");

            int count = 0;
            while (configData.hasNext()) {
              Row r = (Row)configData.next();
              Object cfgDataID = r.get("CONFIG_DATA_ID");

              // Links each ConfigData row to the collection. ORDER_OF_EXECUTION follows the
              // iteration order of the rows, so three rows get the values 0, 1 and 2.
              Row cfgDataToCollection = new Row("CfgDataToCollection");
              cfgDataToCollection.set("CONFIG_DATA_ID",cfgDataID);
              cfgDataToCollection.set("COLLECTION_ID",collectionID);
              cfgDataToCollection.set("ORDER_OF_EXECUTION",Integer.valueOf(count));
              cfgDataToCollection.set("DB_UPDATED_TIME",Long.valueOf(System.currentTimeMillis()));
              configDO.addRow(cfgDataToCollection);
              count++;
            }
         }
         logger.log(Level.INFO,"CfgDataToCollection Rows also added in configDO.");
         logger.log(Level.FINEST,"Now the configDO is :"+configDO);

         // The update call returns the stored DataObject, which then replaces the local reference,
         // so the summary step below works on the saved rows.
         configDO = SyMUtil.getPersistence().update(configDO);
         logger.log(Level.INFO,"Updated the configDO in DB");
         logger.log(Level.FINEST, "Now the configDO is :" + configDO);

         // The type summary is refreshed from the saved data before the configurations are reread
         // for the caller.
         ConfigUtil.updateConfigTypeSummary(configDO);
         logger.log(Level.INFO,"ConfigTypeSummary table is updated in DB");

         // Rereading from the database gives the caller the configurations as they were actually
         // stored, not the input list.
         List finalConfigList = ConfigUtil.getConfigurations(collectionID);

         configList.add(finalConfigList);
         configList.add(deletedConfigDOList);
         logger.log(Level.INFO, "END of modifyAndSaveConfigData in OSXConfigHandler");
         return configList;
    }

    /**
     * This method used to persist and deploy the collection in DB
     * @param collectionProps
     * @return
     * @throws SyMException Properties Object
     */
    public Properties persistAndDeployModifiedCollection(Properties collectionProps)
            throws SyMException {
        logger.log(Level.INFO,"\n\nInside persistAndDeployModifiedCollection method in OSXConfigHandler");
        // "generateMetaData" is set to "false" while the modified collection is persisted and to
        // "true" before deployment, so each step reads a different value of the same key.
        collectionProps.put("generateMetaData","false");
        collectionProps = persistModifiedCollection(collectionProps);
        collectionProps.put("generateMetaData","true");
        collectionProps = deployCollection(collectionProps);
        logger.log(Level.INFO,"End of persistAndDeployModifiedCollection method in OSXConfigHandler");
        return collectionProps;
    }


     /**
     * Constructs the collection properties for a single config and marks them as an OSX config.
     */

    public Properties constructSingleConfigProps(ConfigCollection collnObject,String action, Long loginId) throws DCAPIException {
        // Takes the generic properties built by the superclass and adds the "isOSXConfig" flag,
        // which makes isOSXConfig return true for them.
        Properties collectionProps = super.constructSingleConfigProps(collnObject,action, loginId);
        collectionProps.put("isOSXConfig",true);
        return collectionProps;
    }

}
