/*
 * Keeps one process-wide push notification integration with the RTCP platform. Credentials and a
 * region are stored as name/value rows in the RtcpSecretKeys table and cached in a static map,
 * from which an RTCPConfig and a PushNotification are built. initialize() restores a stored
 * integration, createInstallation() creates and persists a new one from a one-time password, and
 * removeIntegration() deletes the rows and drops both objects. A region must be stored, as
 * addRegion() does, before product secrets can be set up, and registered integration listeners are
 * told of each addition and removal.
 */
package com.me.ems.onpremise.server.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.server.pushnotification.rtcp.PNSCallbackListenerHandler;
import com.me.devicemanagement.onpremise.server.pushnotification.rtcp.PNSCallbackListenerImpl;
import com.me.devicemanagement.onpremise.server.pushnotification.rtcp.PNSIntegrationListener;
import com.me.devicemanagement.onpremise.server.pushnotification.rtcp.PNSIntegrationListenerHandler;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.zohocorp.onpremise.rtcplatform.api.PushNotification;
import com.zohocorp.onpremise.rtcplatform.api.PushNotificationHandler;
import com.zohocorp.onpremise.rtcplatform.api.RTCP;
import com.zohocorp.onpremise.rtcplatform.api.RTCPConfig;
import com.zohocorp.onpremise.rtcplatform.api.Region;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PNSIntegrationService {

	private static final Logger logger = Logger.getLogger("PushNotificationLogger");
	
	/**
	 * Set by initialize() or createInstallation() and cleared by removeIntegration(); together
	 * with notification it decides isIntegrated().
	 */
	private static RTCPConfig config = null;
	
	/**
	 * Built from config in registerPushNotificationHandler() and returned as is by
	 * getPushNotification(), which therefore gives null while nothing is integrated.
	 */
	private static PushNotification notification = null;
	
    private static final String productCode="MM";
    
    private static final String productSecretCode="YOUR_PRODUCT_SECRET_CODE";

    /**
     * Cache of RtcpSecretKeys rows, mapping PARAM_NAME to PARAM_VALUE. It is read from the
     * database only while empty, so once it holds any entry, later loads are skipped and callers
     * keep it current with direct puts.
     */
    private static final Map<String,String> pnsSecretKeys=new HashMap<>();
    
    /**
     * These names serve both as keys in the cache and as PARAM_NAME values in the table.
     */
    static class PNSSecretConstants
    {
        public static final String RTCP_PNS_REGION = "rtcp_pns_region";
        public static final String RTCP_PNS_API_KEY = "rtcp_api_key";
        public static final String RTCP_PNS_REFRESH_TOKEN = "rtcp_refresh_token";
        public static final String RTCP_PNS_ACTIVATION_KEY = "rtcp_activation_key";
    }
    
    /**
     * Runs only when config and notification are both null. Exceptions are logged, not thrown, so
     * a failure before notification is built leaves isIntegrated() false.
     */
    public static void initialize() {
        try {
            if (config == null && notification == null) {
                setPNSSecretKeysFromDB();
                // An empty map means no rows were read or the read failed; a filled map lacking
                // any of the three credentials is skipped without a log entry.
                if(!pnsSecretKeys.isEmpty()) {
                    String apiKey = pnsSecretKeys.getOrDefault(PNSSecretConstants.RTCP_PNS_API_KEY,null);
                    String refreshToken = pnsSecretKeys.getOrDefault(PNSSecretConstants.RTCP_PNS_REFRESH_TOKEN,null);
                    String activationKey = pnsSecretKeys.getOrDefault(PNSSecretConstants.RTCP_PNS_ACTIVATION_KEY,null);
                    
                    if(apiKey != null && refreshToken != null && activationKey != null) {
    
                        // Product secrets are set up before RTCPConfig is built; a missing region
                        // is only logged and the config is still created.
                        initializeProductSecrets();
                        
                        config = new RTCPConfig(apiKey, refreshToken, activationKey);
                        registerPushNotificationHandler();
                        logger.log(Level.INFO, "RTCP PNS : init done");
                    }
                }
                else
                {
                    logger.log(Level.SEVERE, "RTCP PNS : Config keys not found");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "RTCP PNS : Exception in initialize() : ", e);
        }
    }

    /**
     * Replaces notification with a new instance over the current config and attaches the shared
     * callback listener instance, so config must already be set.
     */
    private static void registerPushNotificationHandler() throws Exception {
        notification = new PushNotification(config);
        notification.registerPushNotificationHandler(PNSCallbackListenerImpl.getInstance());
	}
    
    /**
     * A listener passed while not integrated is dropped, not kept for later, so callers must
     * register after integration exists.
     */
    public static void registerCallbackListener(PushNotificationHandler callbackListener) {
        if(isIntegrated()) {
            PNSCallbackListenerHandler.getInstance().addCallbackListener(callbackListener);
            logger.log(Level.INFO, "RTCP PNS : Callback registered");
        } else {
            logger.log(Level.INFO, "RTCP PNS : Callback cannot be registered as PNS is not integrated");
        }
    }
	
	/**
	 * Used by addRegion(), which already holds the Region and so skips the lookup from the stored
	 * string.
	 */
	private static void initializeProductSecrets(Region region) {
        RTCP.initialize(region, productCode, productSecretCode);
        logger.log(Level.INFO, "RTCP PNS : Product secrets init done");
    }
	
	private static void initializeProductSecrets() {
	    
	    setPNSSecretKeysFromDB();
	    // A missing region row yields an empty Optional and reaches the not-found branch.
	    Optional<Region> region=getRegion((Optional.ofNullable(pnsSecretKeys.get(PNSSecretConstants.RTCP_PNS_REGION))));
	    if(region.isPresent()) {
	        RTCP.initialize(region.get(), productCode, productSecretCode);
	        logger.log(Level.INFO, "RTCP PNS : Product secrets init done");
	    } else {
	        logger.log(Level.INFO, "RTCP PNS : Unable to init product secrets as region not found");
	    }
	}
	
	public static boolean isIntegrated() {
        return config != null && notification != null;
    }
    
    /**
     * Order matters: product secrets are set up with the stored region before the installation is
     * created, and the handler is registered only once the new config exists. The exception from a
     * failed creation or registration propagates with no rows written.
     */
    public static void createInstallation(String otp) throws Exception {
        initializeProductSecrets();
        config = RTCP.createNewInstallation(productSecretCode, otp);
        registerPushNotificationHandler();
        setPNSSecretKeysFromDB();
        // This is the shared cache itself, not a copy, so the puts below change it directly and
        // stay in it even when the database write fails.
        Map<String, String> secretKeys=pnsSecretKeys; 
        secretKeys.put(PNSSecretConstants.RTCP_PNS_API_KEY, config.getApiKey());
        secretKeys.put(PNSSecretConstants.RTCP_PNS_REFRESH_TOKEN, config.getRefreshToken());
        secretKeys.put(PNSSecretConstants.RTCP_PNS_ACTIVATION_KEY, config.getActivationKey());
        // A persisting failure is rethrown from there, so listeners are not notified, and the
        // integration is not kept as present.
        try {
            addOrUpdateSecretKeys(secretKeys);
        } catch (RuntimeException ex) {
            config = null;
            notification = null;
            throw ex;
        }
        logger.log(Level.INFO, "RTCP PNS : PNS installation has been created successfully");
        
        //call integration listener
        PNSIntegrationListenerHandler.getInstance().getListenerList().forEach(listener -> {
            // invoking the method defined by the listener
            listener.integrationAdded();
         });
        logger.log(Level.INFO, "RTCP PNS : Integration listeners called");
    }
    
    /**
     * Rows are deleted first; if that throws, config and notification keep their values and no
     * listener is called.
     */
    public static void removeIntegration() throws Exception {
        deleteSecretKeys();
        config = null;
        notification = null;
        logger.log(Level.INFO, "RTCP PNS : Integration removed");
        //call integration removed
        PNSIntegrationListenerHandler.getInstance().getListenerList().forEach(listener -> {
            // invoking the method defined by the listener
            listener.integrationRemoved();
         });
        logger.log(Level.INFO, "RTCP PNS : Remove Integration listeners called");
    }
    
    /**
     * Stores the region row first, then loads the cache if it is empty and puts the region into
     * it, so the cache matches the table even if it was filled earlier; finally the RTCP platform
     * is set up with this region.
     */
    public static void addRegion(Region region) {
        Map<String, String> rtcpPnsSecrets = Collections.singletonMap(PNSSecretConstants.RTCP_PNS_REGION, region.getRegion());
        addOrUpdateSecretKeys(rtcpPnsSecrets);
        setPNSSecretKeysFromDB();
        pnsSecretKeys.put(PNSSecretConstants.RTCP_PNS_REGION, region.getRegion());
        initializeProductSecrets(region);
        logger.log(Level.SEVERE, "RTCP PNS : Selected region : {0}",new Object[] {region.getRegion()});
    }
    
    
    /**
     * Compares the string with each Region's getRegion() value using exact, case-sensitive
     * equality. An empty input, or a string equal to no region's value, gives an empty Optional.
     */
    public static Optional<Region> getRegion(Optional<String> regionOpt) {
        return regionOpt.flatMap(regionToBeChecked -> Arrays.stream(Region.values())
            .filter(region -> region.getRegion().equals(regionToBeChecked))
            .findFirst());
    }
    
    /**
     * Read failures are logged and swallowed, leaving the map empty or holding only the rows read
     * before the failure.
     */
    private static void setPNSSecretKeysFromDB()
    {
        if(pnsSecretKeys.isEmpty())
        {
            try{
                SelectQuery sq = new SelectQueryImpl(Table.getTable("RtcpSecretKeys"));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                DataObject DO = DataAccess.get(sq);
                // If two rows share a PARAM_NAME, the value read last wins.
                for (Iterator itr = DO.getRows("RtcpSecretKeys"); itr.hasNext();)
                {
                    Row row = (Row)itr.next();
                    String key=(String) row.get("PARAM_NAME");
                    String value=(String) row.get("PARAM_VALUE");
                    pnsSecretKeys.put(key,value);
                }
            } catch(Exception e) {
                logger.log(Level.SEVERE, "RTCP PNS : Exception in fetching secret keys : ", e);
            }
        }
    }
    
    /**
     * No criteria is set, so the delete is not limited to particular rows. The exception is logged
     * and rethrown so removeIntegration() stops before clearing state.
     */
    private static void deleteSecretKeys() throws Exception
    {
        try {
                DeleteQuery deleteQuery=new DeleteQueryImpl("RtcpSecretKeys");
                deleteQuery.setCriteria(null);
                DataAccess.delete(deleteQuery);
                logger.log(Level.INFO, "RTCP PNS : Deleted secret keys");
                } catch(Exception e) {
                    logger.log(Level.SEVERE, "RTCP PNS : Exception in deleting secret keys", e);
                    throw e;
                }
    }
    
    private static void addOrUpdateSecretKeys(Map<String,String> secretsMap) 
    {
        try{
            // Loads all rows once, upserts each entry by PARAM_NAME, then writes everything in a
            // single update. Any exception is logged and rethrown unchecked.
            DataObject secretKeysDO=DataAccess.get("RtcpSecretKeys", (Criteria)null);
            // Each entry is looked up in the loaded DataObject by exact PARAM_NAME; a name with no
            // row gets a new row, an existing one has its value replaced.
            for( String secretKey : secretsMap.keySet() ){
                Criteria crit = new Criteria(Column.getColumn("RtcpSecretKeys", "PARAM_NAME"), (Object)secretKey, QueryConstants.EQUAL);
                Row secretRow=secretKeysDO.getRow("RtcpSecretKeys",crit);
                if(secretRow==null) {
                    secretRow=new Row("RtcpSecretKeys");
                    secretRow.set("PARAM_NAME",secretKey);
                    secretRow.set("PARAM_VALUE", secretsMap.get(secretKey));
                    secretKeysDO.addRow(secretRow);
                    logger.log(Level.INFO, "RTCP PNS : Secret Key Added: {0}", new Object[] {secretKey});
                    
                } else {
                    secretRow.set("PARAM_VALUE", secretsMap.get(secretKey));
                    secretKeysDO.updateRow(secretRow);
                    logger.log(Level.INFO, "RTCP PNS : Secret Key Updated: {0}", new Object[] {secretKey});
                }
            }
            // Until this call, added and changed rows exist only in the DataObject; one
            // persistence update writes them together.
            SyMUtil.getPersistence().update(secretKeysDO);
            logger.log(Level.INFO, "RTCP PNS : Updated secret keys");
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "RTCP PNS : Exception in updating RtcpSecretKeys ", ex);
            throw new IllegalStateException("RTCP PNS : Unable to update RtcpSecretKeys", ex);
        }
    }
    
    public static PushNotification getPushNotification()
    {
        return notification;
    }
    
}
