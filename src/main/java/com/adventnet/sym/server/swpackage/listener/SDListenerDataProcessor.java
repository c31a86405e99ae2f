/*
 * Handles queued events for the software deployment module, chosen by a numeric type code: deleted
 * users, added computers, added domains, and deleted or modified custom groups. processData parses
 * each payload into a JSON object and passes it to one or more handler methods. Each handler
 * catches and logs its own exceptions, so in a user-deletion sequence a failed step does not stop
 * the steps after it. The handlers keep no instance state; they read and write through the
 * persistence layer and through the configuration and metadata singletons.
 */
package com.adventnet.sym.server.swpackage.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDListenerDataProcessor extends DCQueueDataProcessor {

  /**
   * Messages go to two named loggers, and the choice differs by handler; customGroupDeleted writes
   * to both.
   */
  private static Logger logger = Logger.getLogger("SWDeploymentLogger");
  private static Logger swlog = Logger.getLogger("SWDistributionLogger");

  /**
   * Codes compared against qData.queueDataType in processData; any other value falls to the
   * default branch and is ignored.
   */
  public static final int SW_USER_DELETED = 1;
  public static final int SW_ADMIN_USER_DELETED = 2;
  public static final int COMPUTERS_ADDED = 3;
  public static final int DOMAINS_ADDED = 4;
  public static final int CUSTOM_GROUP_DELETED = 5;
  public static final int CUSTOM_GROUP_MODIFIED = 6;

  @Override
  public void processData(DCQueueData qData) {
    try {
      // The payload is turned into text with String.valueOf, so it may be a String or any object
      // whose text form is JSON; a null payload becomes the text "null", which JSONObject rejects,
      // so the exception is logged below and no handler runs.
      JSONObject data = new JSONObject(String.valueOf(qData.queueData));
      switch (qData.queueDataType) {
         // For an ordinary user, the deleted user's emails are removed from alerts first, then the
         // user's all-customer packages are pinned to that user's customers, then the user's
         // auto-update entries are removed.
         case SW_USER_DELETED:
             deleteUserEmailNotificationForSD(data);
             mapUserCreatedPackageToCustomer(data);
             deleteAutoUpdateEnabledSW(data);
             break;
         // Same as an ordinary user but without removing auto-update entries.
         case SW_ADMIN_USER_DELETED:
             deleteUserEmailNotificationForSD(data);
             mapUserCreatedPackageToCustomer(data);

             break;
        // The payload is parsed but not used; this only starts the package async task.
        case COMPUTERS_ADDED:
            dotNetCheckforSSP(data);
             break;
        case DOMAINS_ADDED:
             regeneratingXMLSForSSP(data);
             break;
            case CUSTOM_GROUP_DELETED:
             customGroupDeleted(data);
             break;
        case CUSTOM_GROUP_MODIFIED:
	    customGroupModified(data);
	    break;
        default:
            break;
      }
    } catch (Exception ex) {
      logger.log(Level.WARNING, "SD processData Exception", ex);
    }
  }

 /* Deletes the published configuration of the deleted custom group */
   public void customGroupDeleted(JSONObject data){
       // Starts at -1 so the error log below shows -1 when parsing fails before the real id is
       // known.
       Long customGroupID = -1L;
      try {
           // Guard for direct callers; processData always passes a parsed object.
           if(data == null){ 
               return;
           }

           // The id is read through toString, so the payload may hold it as a number or as a
           // string; a missing key throws and is logged below.
           customGroupID = Long.parseLong(data.get("customGroupID").toString());
	    SWPublishPkgHandler swPublishHandler= new SWPublishPkgHandler();
	    Long collectionId = swPublishHandler.getCollectionIdforCG(customGroupID);
	    String loginName = data.get("loginName").toString();
	    swlog.log(Level.INFO,"-------------------------- In Deleting Published Group on Deleting CG -------------------------------");
           
           swlog.log(Level.INFO,"Deleting the Collection Id : "+collectionId);
           swlog.log(Level.INFO,"GroupId  : "+customGroupID);
           
	    ConfigurationUtil cfgUtil = ConfigurationUtil.getInstance();
	    // Deletes the configuration tied to the group's collection under the login name carried in
	    // the payload.
	    cfgUtil.deleteConfiguration(collectionId, loginName);    	    
      }catch(Exception ex) {
          logger.log(Level.SEVERE, "Exception occured while executing the event customGroupDeleted("+customGroupID+") for Sw Publish Package", ex);
      }
  }
   
   /**
    * Pushes custom group domain changes into the group's published collection, then schedules the
    * package async task.
    */
   public void customGroupModified(JSONObject data){
       try{
           Long customGroupID = null;
           if(data == null){ 
               return;
           }

           customGroupID = Long.parseLong(data.get("customGroupID").toString());
           SWPublishPkgHandler swPublishHandler= new SWPublishPkgHandler();
           Long collectionId = swPublishHandler.getCollectionIdforCG(customGroupID);
           swlog.log(Level.INFO,"-------------------------- In Modifying Published Group on Modifying CG -------------------------------");
           
           swlog.log(Level.INFO,"Modifying Collection Id : "+collectionId);
           swlog.log(Level.INFO,"GroupId  : "+customGroupID);
           
           // Metadata is only refreshed when a published collection exists for the group; the
           // async task below runs in either case.
           if(collectionId!=null){
               
                HashMap groupProp = CustomGroupUtil.getResourceProperties(customGroupID);
                // The customer comes from the group's own resource properties, not from the
                // payload.
                Long customerID= (Long)groupProp.get("CUSTOMER_ID");
               	// May be null when the payload has no usable cgProperties; it is passed on
               	// unchanged.
               	Properties cgProperties = fillCGProperties(data);
		TargetBasedConfigHandler configHandler = TargetBasedConfigHandler.getInstance();
                // The order matters here: collection metadata is updated with the domain changes,
                // then the target version is updated with both flags false, and then the
                // customer's master metadata is rebuilt from the updated state.
                TargetBasedConfigHandler.getInstance().updateCollectionMetaDataDuringCGModify(collectionId,customerID, cgProperties);
		configHandler.updateTargetVersion(collectionId, Boolean.FALSE,Boolean.FALSE);
                DCMetaDataUtil.getInstance().generateMasterMetaData(customerID);
           }  
            SWPackageUtil.getInstance().executeAsAsyncTask();
       }catch (Exception e) { 
            swlog.log(Level.WARNING, "Exception occoured in changing CollectionVersion on modification of custom Group....", e);
        }
   }
   
   /**
    * Copies up to four optional keys from the nested "cgProperties" object into Properties,
    * turning the two domain lists into String arrays. For example
    * {"cgProperties":{"newlyAddedDomains":["A","B"]}} yields a single entry newlyAddedDomains
    * holding {"A","B"}. Any error, such as a missing cgProperties or a non-string array element,
    * returns null rather than a partial result.
    */
   private Properties fillCGProperties(JSONObject jsonObject) {
        JSONObject cgProps;
        Properties properties = null;
        try {
            cgProps = jsonObject.getJSONObject("cgProperties");
            properties = new Properties();
            // The two flag values are copied as they are, in whatever JSON type they arrive.
            if(cgProps.has("newDomainAdded")) {
                properties.put("newDomainAdded", cgProps.get("newDomainAdded"));
            }
            if(cgProps.has("domainRemoved")) {
                properties.put("domainRemoved", cgProps.get("domainRemoved"));
            }
            if(cgProps.has("newlyAddedDomains")) {
                // A value that is not a JSON array throws a ClassCastException, which is caught
                // below.
                JSONArray jsonArray = (JSONArray) cgProps.get("newlyAddedDomains");
                String newDomains[] = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    newDomains[i] = (String) jsonArray.get(i);
                }
                properties.put("newlyAddedDomains", newDomains);
            }
            if(cgProps.has("removedDomains")) {
                JSONArray jsonArray = (JSONArray) cgProps.get("removedDomains");
                String removedDomains[] = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    removedDomains[i] = (String) jsonArray.get(i);
                }
                properties.put("removedDomains", removedDomains);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "SD processData Exception", ex);
            properties = null;
        }
        return properties;
    }
   
     /* Regenerates the SSP meta data of dynamic custom groups for the newly added domain */
   public void regeneratingXMLSForSSP(JSONObject data){
       try{
            // Needs the keys customer_Id, resource_props and DOMAIN_NETBIOS_NAME; if any is
            // missing, no metadata is regenerated.
            Long customerID = Long.valueOf(data.get("customer_Id").toString());
            JSONObject resourcePropJson= (JSONObject)data.get("resource_props");
            String netBiasName = resourcePropJson.getString("DOMAIN_NETBIOS_NAME");                
            List collectionIdList = new SWPublishPkgHandler().getCollectionIdsforDynamicCGs(customerID);
            int configID=452;
            Boolean isTargetBasedConfig = Boolean.TRUE;
            // Each list entry is a HashMap with CollectionId, CollectionType, PlatformId and
            // ApplyType. Unboxing a missing integer throws, which ends the loop and also skips the
            // SSP generation after it.
            for (int j=0;j<collectionIdList.size();j++){
                HashMap map =  (HashMap)collectionIdList.get(j);
                Long collectionId = (Long)map.get("CollectionId");
                int collectionType = (Integer)map.get("CollectionType");
                int platformId = (Integer)map.get("PlatformId");
                int applyType = (Integer)map.get("ApplyType");
                String collnDataDirPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerID, collectionId);
                // For each collection, the collection metadata is updated for the new domain
                // first, then the general metadata and the target-based metadata with the same
                // config id.
                ConfigHandler.getInstance().addorUpdateCollectionMetaData(collectionId, collnDataDirPath,netBiasName);
                DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId, collectionType, -1, -1, netBiasName, customerID, platformId,configID);
                TargetBasedConfigHandler.getInstance().generateTargetBasedCollectionMetaData(customerID, configID, netBiasName,applyType , collectionType,platformId);
            }
            // Runs even when no dynamic-group collections exist, and builds the SSP computer and
            // user metadata for this customer limited to the one new domain name.
            DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new HashSet(Arrays.asList(netBiasName)), Boolean.TRUE, Boolean.FALSE, new String[]{"SSPComputerMetaData","SSPUserMetaData"}, "SOFTWARE_DEPLOYMENT");
            DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
        }catch (Exception e) { 
            swlog.log(Level.WARNING, "Exception while regenerating xmls while adding domain for ssp",e);
        }
   }
   /**
    * The data argument is ignored; the call only starts the package async task.
    */
   public void dotNetCheckforSSP(JSONObject data){
       try{
           SWPackageUtil.getInstance().executeAsAsyncTask();
       }catch (Exception e) { 
            swlog.log(Level.WARNING, "Exception while executing task of .Net installation",e);
        }
   }

  /* Deletes the user email from SW mail alert, when the concerned user gets deleted.*/
  private void deleteUserEmailNotificationForSD(JSONObject data) {

    try {
      // login_id is required; if it is absent, the exception skips the whole method.
      logger.log(Level.INFO, "Entered deleteUserEmailNotification to delete email from Software Deployment mail alert of the deleted user :" + data.get("login_id").toString());
      // Loads every alert address row for the LatestSWTemplateNotifyTask module in one object, so
      // each change below is written through it.
      Criteria joinCrt = new Criteria(Column.getColumn("EMailAddr", "MODULE"), "LatestSWTemplateNotifyTask", QueryConstants.EQUAL);
      DataObject swMailAlertDO = SyMUtil.getPersistence().get("EMailAddr", joinCrt);
      // getString and getJSONArray throw when their key is missing, so email_id and
      // additionalEmailIDsList are both required.
      String emailID = data.getString("email_id");

      JSONArray jsonArray = data.getJSONArray("additionalEmailIDsList");
      List additionalEmailList = null;
      if (jsonArray != null && jsonArray.length() > 0) {
          additionalEmailList = new ArrayList();
          for (int i=0; i<jsonArray.length(); i++) {
              // Removal entries are lowercased and trimmed so they compare equal to the normalised
              // stored entries below.
              additionalEmailList.add(jsonArray.get(i).toString().toLowerCase().trim());
          }
      }
      
      String alternameEmail = null;
      if(data.has("alternateEmail")){
         alternameEmail = data.getString("alternateEmail");
        
      }
        
      if(additionalEmailList == null) {
          additionalEmailList = new ArrayList();
      }
      // The primary email joins the removal list, so it and all additional addresses are removed
      // together.
      additionalEmailList.add(emailID != null ? emailID.toLowerCase().trim() : null);
      
      if (emailID != null && !emailID.equalsIgnoreCase("")
          && swMailAlertDO != null && !swMailAlertDO.isEmpty()) {
        Iterator alertItr = swMailAlertDO.getRows("EMailAddr");
        while (alertItr.hasNext()) {
          Row alertRow = (Row) alertItr.next();
          String emailIDs = (String) alertRow.get("EMAIL_ADDR");
          boolean isChanged = false;
          Long customerID = null;
          
          if (emailIDs != null && !emailIDs.isEmpty()) {
            logger.log(Level.INFO, "Notification Email Configured for SW Deployment");
            List emailArrayList = new ArrayList(java.util.Arrays.asList(emailIDs.split(",")));
            List finalEmailArrayList = new ArrayList();
            int length = emailArrayList.size();
            for (int i = 0; i < length; i++) {              
              String emailFromDB = (String) emailArrayList.get(i);
              emailFromDB = emailFromDB.toLowerCase().trim();
              if (!additionalEmailList.contains(emailFromDB)) {
                finalEmailArrayList.add(emailFromDB);
              } else {
                logger.log(Level.INFO,"Removing Email ID : "+emailFromDB);
                isChanged = true;
              }
            }
            
            
            // The alternate address is appended only when something was removed and it is not
            // already among the kept entries.
            if(isChanged && alternameEmail != null && !alternameEmail.equalsIgnoreCase("") && !finalEmailArrayList.contains(alternameEmail.toLowerCase().trim()) ) {
               finalEmailArrayList.add(alternameEmail);
            }
              
            emailIDs = "";
            for (int i = 0; i < finalEmailArrayList.size(); i++) {
              emailIDs = emailIDs + finalEmailArrayList.get(i);
              if (i != (finalEmailArrayList.size() - 1)) {
                emailIDs = emailIDs + ",";
              }
            }
            // When nothing was kept, emailIDs still holds the literal assigned above, so the row
            // is deleted; any joined result is a new string and the row is rewritten.
            if (emailIDs == "") {
              swMailAlertDO.deleteRow(alertRow);
            } else {
              logger.log(Level.INFO, "Removing one email id from multiple mail ids and updating in DB");
              alertRow.set("EMAIL_ADDR", emailIDs);
              swMailAlertDO.updateRow(alertRow);
            }
            // The write and the audit event happen once for each non-empty row, whether or not
            // anything was removed from that row.
            SyMUtil.getPersistence().update(swMailAlertDO);
            
            // The event is logged under the login of the current session, with a null customer.
            String loginName =ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            String eventMSg = "dc.sd.modified.dueto.userdeletion.success";
            DCEventLogUtil.getInstance().addEvent(141, loginName, null, eventMSg, "", false, customerID);
          }
        }
      }
    } catch (Exception e) {
      logger.log(Level.WARNING, "Exception Occurred while deleting Email for SD Module  : ",e);
    }
  }

     /* Maps the user's all-customers packages to each customer of the user */
    private void mapUserCreatedPackageToCustomer(JSONObject data){
        Long userID = -1l;
        try{
            JSONArray jsonArray = data.getJSONArray("customersForUserList");
            List customersForUser = null;
            if (jsonArray != null && jsonArray.length() > 0) {
                customersForUser = new ArrayList();
                for (int i=0; i<jsonArray.length(); i++) {
                    customersForUser.add(jsonArray.get(i));
                }
            }
            // The query selects packages linked to this user that were not made from a template
            // and are still marked for all customers.
            userID = Long.valueOf(data.get("user_id").toString());
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
            Join packUserJoin = new Join("SWPackage", "SWPackageToDCUserRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(packUserJoin);
            Criteria userCriteria = new Criteria(Column.getColumn("SWPackageToDCUserRel", "DC_USER_ID"), userID, QueryConstants.EQUAL);
            Criteria templateCriteria = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), Boolean.FALSE, QueryConstants.EQUAL);
            Criteria allCustomerCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), Boolean.TRUE, QueryConstants.EQUAL);
            selectQuery.setCriteria(userCriteria.and(templateCriteria).and(allCustomerCriteria));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject!=null && !dataObject.isEmpty()){
                Iterator rows = dataObject.getRows("SWPackage");
                while(rows.hasNext()){
                    Row row = (Row)rows.next();
                    // Each matched package gets one relation row per listed customer and then
                    // loses its all-customers flag, so it becomes limited to those customers. For
                    // example, two packages and three customers give six relation rows and two
                    // updated packages, all saved by the single update below.
                    for(Object customer: customersForUser){
                        // Each customer entry is a JSON object or a map that holds CUSTOMER_ID.
                        Long customerID = (customer instanceof JSONObject) ? Long.valueOf(((JSONObject)customer).get("CUSTOMER_ID").toString()) : (Long)((HashMap)customer).get("CUSTOMER_ID");
                        Row customerMapRow = new Row("SWPkgToCustomerRel");
                        customerMapRow.set("PACKAGE_ID", row.get("PACKAGE_ID"));
                        customerMapRow.set("CUSTOMER_ID", customerID);
                        customerMapRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                        dataObject.addRow(customerMapRow);
                    }
                    row.set("IS_FOR_ALL_CUSTOMERS", Boolean.FALSE);
                    dataObject.updateRow(row);
                }
                SyMUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred while mapping the all customers sw package to customers for user id : " + userID, e);
        }
    }
    
  /**
   * Removes every auto-update entry that the deleted user added.
   */
  private void deleteAutoUpdateEnabledSW(JSONObject data) {
    
    try {
      Long userId = Long.valueOf(data.get("user_id").toString());
      Criteria userCriteria = new Criteria(Column.getColumn("AutoUpdateEnabledSW", "ADDED_USER_ID"), userId, QueryConstants.EQUAL);
      DataObject softwareDO = SyMUtil.getPersistence().get("AutoUpdateEnabledSW", userCriteria);
     
            // The rows are removed with the same criteria used to load them, and the update then
            // saves those deletions; it still runs when no rows matched.
            if (softwareDO.size("AutoUpdateEnabledSW") > 0) {
                softwareDO.deleteRows("AutoUpdateEnabledSW",userCriteria);
            }
            SyMUtil.getPersistence().update(softwareDO);
        }
        catch(Exception ex) {
            logger.log(Level.WARNING, "Exception while deleteAutoUpdateEnabledSW.......", ex);
        }
  }

}
