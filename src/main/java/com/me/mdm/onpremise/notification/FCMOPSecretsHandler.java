/*
 * Keeps an app's locally stored FCM service account keys in step with the copy held in the cloud.
 * checkForFCMProjectKeyInCloud hashes the stored private key id and compares it with a hash
 * supplied by the caller. When nothing is stored or the hashes differ, it calls
 * addOrUpdateFCMProjectKeysInDB. That method fetches the keys through getFCMKeysFromCloud, which
 * sends three encrypted posts and merges their responses. It then either updates the existing
 * FCMProjectDetails row, or inserts one through updateFCMKeysInDB and links it to the app code
 * with addAppToFCMProjectMapping; every value is decrypted before it is written.
 */
package com.me.mdm.onpremise.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.fcm.FCMNotificationUtils;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.mdm.server.factory.MDMApiFactoryProvider;
import com.me.mdm.server.notification.pushnotification.FCMAppDetailsHandler;
import com.me.mdm.server.util.CloudAPIDataPost;
import com.me.mdm.server.util.MDMCheckSumProvider;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class FCMOPSecretsHandler {
    private static Logger logger = Logger.getLogger("MDMLogger");
    /**
     * Eagerly created instance handed out by getInstance; the class keeps no per-call state, so
     * every caller can share it.
     */
    private static FCMOPSecretsHandler handler = new FCMOPSecretsHandler();

    public static FCMOPSecretsHandler getInstance(){
        return handler;
    }

    /**
     * Fetches the encrypted FCM service account keys of the given app from the cloud
     * in three requests and merges the responses. On failure the result holds
     * "error" and "error_code" instead.
     */
    private JSONObject getFCMKeysFromCloud(int appCode) throws Exception{
    	JSONObject fcmCredentials = new JSONObject();
        HashMap appDetails = FCMAppDetailsHandler.getAppDetails();
        try{
        	String postUrl = "https://secrets.example/api/v1/mdm/secretkeys";

        	// If appCode is not a key of the map, get returns null and toString throws; the catch
        	// below only logs this, so an empty object is returned.
        	String keyName = appDetails.get(appCode).toString();
        	
        	// The three key groups are requested separately with the same URL, differing only in
        	// the suffix; for a key name "X" the values sent are "X_PROJECT_KEYS", "X_CLIENT_KEYS"
        	// and "X_PRIVATE_KEY".
        	CloudAPIDataPost postDataSet1 = new CloudAPIDataPost();
            JSONObject submitJSONObjectSet1 = new JSONObject();
            submitJSONObjectSet1.put("keys",keyName+"_PROJECT_KEYS");
            postDataSet1.encryptAndPostDataToCloud(postUrl,submitJSONObjectSet1,"keys");
            
            CloudAPIDataPost postDataSet2 = new CloudAPIDataPost();
            JSONObject submitJSONObjectSet2 = new JSONObject();
            submitJSONObjectSet2.put("keys",keyName+"_CLIENT_KEYS");
            postDataSet2.encryptAndPostDataToCloud(postUrl,submitJSONObjectSet2,"keys");
            
            CloudAPIDataPost postDataSet3 = new CloudAPIDataPost();
            JSONObject submitJSONObjectSet3 = new JSONObject();
            submitJSONObjectSet3.put("keys",keyName+"_PRIVATE_KEY");
            postDataSet3.encryptAndPostDataToCloud(postUrl,submitJSONObjectSet3,"keys");
           
            // One non-200 status fails the whole fetch, so a partial set of keys is never merged.
            if(postDataSet1.status.equals(Response.Status.OK.getStatusCode()) && postDataSet2.status.equals(Response.Status.OK.getStatusCode())&& postDataSet3.status.equals(Response.Status.OK.getStatusCode())){
                String responseContent1 = postDataSet1.response;
                String responseContent2 = postDataSet2.response;
                String responseContent3 = postDataSet3.response;
                if(SyMUtil.isValidJSON(responseContent1) && SyMUtil.isValidJSON(responseContent2) && SyMUtil.isValidJSON(responseContent3)){
                	logger.log(Level.INFO,"[getFCMKeysFromCloud] Data for FCM ServiceAccount Keys obtained from cloud successfully.");
                    // Merging two objects at a time folds all three responses into one, from which
                    // project_sender_id, project_id, private_key_id, private_key, client_email and
                    // client_id are later read by name.
                    fcmCredentials = JSONUtil.mergeJSONObjects(new JSONObject(responseContent1), new JSONObject(responseContent2));
                    fcmCredentials = JSONUtil.mergeJSONObjects(fcmCredentials, new JSONObject(responseContent3));
                }else{
                    logger.log(Level.INFO,"[getFCMKeysFromCloud] Failed due to Some Error in Cloud Response JSON is Not valid ");
                    fcmCredentials.put("error", "JSON from Cloud is not valid");
                    fcmCredentials.put("error_code","COM0015");
                }
            }else{
               logger.log(Level.INFO,"[getFCMKeysFromCloud] Failed due to Some Error in cloud unable to download the creator data");
               fcmCredentials.put("error", "Unable to download JSON from Cloud");
               fcmCredentials.put("error_code","COM0015");
            }
        } catch(Exception e){
            // The exception is only logged; the returned object keeps whatever was put into it
            // before, which is empty when a post fails.
            logger.log(Level.INFO, "[getFCMKeysFromCloud] Exception occurred in getting FCM ServiceAccount keys from creator: ", e);
        }
        return fcmCredentials;
    }
    
    /**
     * Adds the UEMSAppToFCMProjectRel row linking an app code to a project details id; the id must
     * belong to a row that is already stored.
     */
    private void addAppToFCMProjectMapping(long fcmProjectDetailsId, int appCode) throws DataAccessException{
        DataObject dataObjectDO= MDMUtil.getPersistence().constructDataObject();
        Row row = new Row("UEMSAppToFCMProjectRel");
        row.set("UEMS_APP_CODE",appCode);
        row.set("FCM_PROJECT_DETAILS_ID",fcmProjectDetailsId);
        dataObjectDO.addRow(row);
        MDMUtil.getPersistence().add(dataObjectDO);
    }
    
    /**
     * A null hashFromCloud means only a missing local record triggers a fetch; otherwise the keys
     * are refetched whenever the two hashes differ, ignoring case. All exceptions are logged and
     * dropped.
     */
    public void checkForFCMProjectKeyInCloud(String hashFromCloud, int appCode) {
        try {
            boolean updateFCMProjectKeys = false;
            boolean isFCMProjectKeysFromDBNull = false;
            JSONObject fcmProjectKeysFromDB = MDMApiFactoryProvider.getSecureKeyProviderAPI().getFCMProjectDetails(appCode);
            if (fcmProjectKeysFromDB == null || fcmProjectKeysFromDB.length()==0) {
                updateFCMProjectKeys = true;
                // Tells the next step to insert a new row instead of updating one that does not
                // exist.
                isFCMProjectKeysFromDBNull = true;
            } else {
                // The cloud sends a SHA-256 hash of the private key id rather than the id itself,
                // so the stored id is hashed the same way before comparing. A missing
                // private_key_id makes get throw, which ends in the catch below.
                String hashFromDB= MDMCheckSumProvider.getSHA256HashFromString((String) fcmProjectKeysFromDB.get("private_key_id"));
                if(hashFromCloud!=null && !hashFromDB.equalsIgnoreCase(hashFromCloud)){
                    updateFCMProjectKeys=true;
                }
            }
            if (updateFCMProjectKeys) {
                addOrUpdateFCMProjectKeysInDB(appCode,isFCMProjectKeysFromDBNull);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "[checkForFCMProjectKeyInCloud] Exception in checkForFCMKeyInCloud ", e);
        }
    }
    
    /**
     * Returns true only when a row was written. The flag chooses between an insert (true) and an
     * update of the app's existing row (false), so callers must pass whether a stored record
     * exists.
     */
    public boolean addOrUpdateFCMProjectKeysInDB(int appCode, boolean isFCMprojectKeysFromDBNull){
        boolean isFCMKeysUpdated = false;
    	    try {
                JSONObject fcmKeysFromCloud=getFCMKeysFromCloud(appCode);
                if(fcmKeysFromCloud!=null && fcmKeysFromCloud.length()>0){
                    if(!isFCMprojectKeysFromDBNull){
                        // The row is found through the project details id linked to the app code,
                        // so the mapping written at insert time has to exist already.
                        String fcmProjectDetailsId = new FCMNotificationUtils().getProjectDetailsID(appCode);
                        UpdateQuery updateQuery = new UpdateQueryImpl("FCMProjectDetails");
                        updateQuery.setCriteria(new Criteria(new Column("FCMProjectDetails", "FCM_PROJECT_DETAILS_ID"), fcmProjectDetailsId, QueryConstants.EQUAL));
                        // Each value is decrypted while the query is built; a missing field makes
                        // getString throw before update runs, so no partial update is written.
                        updateQuery.setUpdateColumn("FCM_PROJECT_SENDER_ID", CryptoUtil.decrypt(fcmKeysFromCloud.getString("project_sender_id"), "<DECRYPTION_KEY>"));
                        updateQuery.setUpdateColumn("FCM_PROJECT_ID", CryptoUtil.decrypt(fcmKeysFromCloud.getString("project_id"), "<DECRYPTION_KEY>"));
                        updateQuery.setUpdateColumn("PRIVATE_KEY_ID", CryptoUtil.decrypt(fcmKeysFromCloud.getString("private_key_id"), "<DECRYPTION_KEY>"));
                        updateQuery.setUpdateColumn("PRIVATE_KEY", CryptoUtil.decrypt(fcmKeysFromCloud.getString("private_key"), "<DECRYPTION_KEY>"));
                        updateQuery.setUpdateColumn("CLIENT_EMAIL", CryptoUtil.decrypt(fcmKeysFromCloud.getString("client_email"), "<DECRYPTION_KEY>"));
                        updateQuery.setUpdateColumn("CLIENT_ID", CryptoUtil.decrypt(fcmKeysFromCloud.getString("client_id"), "<DECRYPTION_KEY>"));
                        MDMUtil.getPersistence().update(updateQuery);
                        isFCMKeysUpdated = true;
                        logger.log(Level.INFO, "[addOrUpdateFCMProjectKeysInDB] Successfully updated the FCM details in the DB");
                    }
                    else{
                        isFCMKeysUpdated = updateFCMKeysInDB(fcmKeysFromCloud, appCode);
                    }
                }
                else{
                      logger.log(Level.INFO,"[addOrUpdateFCMProjectKeysInDB] Exception while getting the FCM keys from cloud");
                }
            }
            catch(Exception e){
              // Only the exception message is logged, without its stack trace.
              logger.log(Level.SEVERE,"[addOrUpdateFCMProjectKeysInDB] Exception in addOrUpdateFCMProjectKeysInDB ",e.getMessage());
            }
        if(isFCMKeysUpdated){
            // Hides the not-configured notice once keys are present, and does so only after a
            // successful write.
            MessageProvider.getInstance().hideMessage("FCM_PROJECT_KEYS_NOT_CONFIGURED");
            logger.log(Level.INFO,"[addOrUpdateFCMProjectKeysInDB] FCM keys updated successfully");
        }
        return isFCMKeysUpdated;
    }
    
    /**
     * Inserts one FCMProjectDetails row built from the decrypted cloud values, then maps it to the
     * app code. Returns false on any exception, in which case the caller leaves the not-configured
     * notice visible.
     */
    public boolean updateFCMKeysInDB(JSONObject fcmKeysFromCloud,int appCode){
        try{
            logger.log(Level.INFO,"[updateFCMKeysInDB] Addition of FCM details in DB starts...");
            DataObject dataObject = MDMUtil.getPersistence().constructDataObject();
            Row row = new Row("FCMProjectDetails");
            row.set("FCM_PROJECT_SENDER_ID", CryptoUtil.decrypt(fcmKeysFromCloud.getString("project_sender_id"), "<DECRYPTION_KEY>"));
            row.set("FCM_PROJECT_ID", CryptoUtil.decrypt(fcmKeysFromCloud.getString("project_id"), "<DECRYPTION_KEY>"));
            row.set("PRIVATE_KEY_ID", CryptoUtil.decrypt(fcmKeysFromCloud.getString("private_key_id"),"<DECRYPTION_KEY>"));
            row.set("PRIVATE_KEY", CryptoUtil.decrypt(fcmKeysFromCloud.getString("private_key"), "<DECRYPTION_KEY>"));
            row.set("CLIENT_EMAIL", CryptoUtil.decrypt(fcmKeysFromCloud.getString("client_email"), "<DECRYPTION_KEY>"));
            row.set("CLIENT_ID", CryptoUtil.decrypt(fcmKeysFromCloud.getString("client_id"), "<DECRYPTION_KEY>"));
            dataObject.addRow(row);
            MDMUtil.getPersistence().add(dataObject);

            // The generated id is read back from the same Row after add, which is where the
            // persistence layer fills it in; the mapping insert needs this id.
            long fcmProjectDetailsId  = (Long) row.get("FCM_PROJECT_DETAILS_ID");
            logger.log(Level.INFO,"[updateFCMKeysInDB] Successfully added FCM details in the DB");
            // The mapping is stored in a separate add. If this add fails, the details row stays
            // stored while the method still returns false.
            addAppToFCMProjectMapping(fcmProjectDetailsId,appCode);
            logger.log(Level.INFO,"[updateFCMKeysInDB] Successfully added the mapping between the FCM details and its corresponding mobile app in the DB");
            return true;
        }
        catch(Exception e){
            logger.log(Level.WARNING, "[updateFCMKeysInDB] Exception while adding FCM keys in the DB {0}",e);
            return false;
        }
    }
}
