/*
 * Restores the Agent.key file under server.home's conf directory when it is blank, using the
 * encrypted auth_token and dynamic_key security parameters. The same credential goes into the
 * http_auth_token cache as a Basic header value, and each restore is counted in a security
 * parameter. createTokenRegenerationScheduler registers this class with the scheduler once,
 * starting one minute after creation with a 30-minute period.
 */
package com.me.galderel.server.admin.task;

import com.adventnet.sym.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class TokenRegenerationTask implements SchedulerExecutionInterface {
    private static Logger logger = Logger.getLogger(TokenRegenerationTask.class.getName());
    
    /**
     * Name of the security parameter that holds how many times the key file has been restored.
     */
    public static final String AUTHTOKEN_REGEN_COUNT = "AuthTokenRegenCount";
    public static final String TOKEN_REGEN_SCHEDULER_NAME = "TokenRegenerationScheduler";


    @Override
    public void executeTask(Properties properties) {
        regenerateKeys();
    }

    /**
     * The file is created if absent, so the read below never fails on a missing file. Restoring
     * happens only when the trimmed content is empty and both parameters exist; otherwise "keys
     * present !" is logged, even when the parameters are missing. Exceptions are logged at INFO
     * and swallowed, so a failure after the file write leaves the cache and the count unchanged.
     */
    private synchronized void regenerateKeys() {
        String agentKeyFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "Tomcat"  + File.separator + "Agent.key";
        Path htPasswdPath = Paths.get(agentKeyFilePath);
        try {
        	String encryptedAPIKey = SecurityUtil.getSecurityParameter("auth_token");
        	String encryptedDynamicKey = SecurityUtil.getSecurityParameter("dynamic_key");
        	
        	if (!Files.exists(htPasswdPath)) {
        		Files.createFile(htPasswdPath);
        	}
            if (new String(Files.readAllBytes(Paths.get(agentKeyFilePath))).trim().isEmpty() && (encryptedAPIKey!= null && encryptedDynamicKey != null)) {
                logger.log(Level.WARNING, "Content missing in htpasswd file!");
                // The dynamic key is decrypted first because it is the key for decrypting the auth
                // token.
                String decryptedDynamicKey = ApiFactoryProvider.getCryptoAPI().decrypt(encryptedDynamicKey,null,null);
                String decryptedToken = ApiFactoryProvider.getCryptoAPI().decrypt(encryptedAPIKey,decryptedDynamicKey,null);
                logger.log(Level.WARNING, "Decrypted the tokens and writing into the file!");
                // The same "1:"-prefixed string feeds both the file and the cache, so both hold
                // one credential.
                writePassword("1:"+decryptedToken);
                logger.log(Level.WARNING, "Decrypted the tokens and writing into the cache");
                addTokenToCache("1:"+decryptedToken);
                addTokenUpdateStatusCount();
            } else {
                logger.info("keys present !");
            }
        } catch (Exception e) { 
            logger.log(Level.INFO, "Exception regenerating keys ", e);
        }
    }
    
    /**
     * A count of 0, which also means no parameter is stored yet, adds the parameter with Integer
     * 1. Any other count is updated as a string; for example, a stored "3" becomes "4". Failures
     * are logged and not rethrown.
     */
    private void addTokenUpdateStatusCount(){
        try {
            int count = getTokenUpdateCount();
            if (count == 0) {
                Map temp = new HashMap();
                temp.put(AUTHTOKEN_REGEN_COUNT, (count+1));
                SecurityUtil.addSecurityParams(temp);
            } else {
                SecurityUtil.updateSecurityParam(AUTHTOKEN_REGEN_COUNT,String.valueOf(count+1));
            }
            
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception updating auth token regen count value in db ", e);
        }
    }
    
    /**
     * Returns 0 when the parameter is absent; a non-numeric value throws NumberFormatException.
     */
    public static int getTokenUpdateCount() throws Exception {
            String authTokenRegenCount = SecurityUtil.getSecurityParams(AUTHTOKEN_REGEN_COUNT);
        if (authTokenRegenCount == null) {
            return 0;
        } else {
            return Integer.parseInt(authTokenRegenCount);
        }
    }
    
    /**
     * Encodes the UTF-8 bytes of the token in Base64 behind "Basic ", the HTTP Basic authorization
     * form; for example, "1:abc" becomes "Basic MTphYmM=". The set is read from the cache or
     * created, the value is added, and the set is put back so that a newly created set is stored.
     */
    private void addTokenToCache(String authToken) throws UnsupportedEncodingException {
        String resultToken = Base64.encodeBase64String(authToken.getBytes("UTF-8"));
        String authCacheName = "http_auth_token";
        resultToken = "Basic " + resultToken;
        CacheAccessAPI cacheApi = com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider.getCacheAccessAPI();
        Set<String> authTokenSet;
        if (cacheApi.getCache(authCacheName) == null) {
            authTokenSet = new HashSet<>();
        } else {
            authTokenSet = (Set<String>) cacheApi.getCache(authCacheName);
        }
        authTokenSet.add(resultToken);
        cacheApi.putCache(authCacheName, authTokenSet);
    }
    /**
     * The false flag truncates the file, so it ends up holding only this token and a newline.
     */
    private synchronized void writePassword(String token) throws IOException {
        String tomcatPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "Tomcat" + File.separator;
        BufferedWriter out = new BufferedWriter(new FileWriter(tomcatPath + "Agent.key", false));
        out.write(token+"\n");
        out.close();
    }

    /**
     * Returns early if a schedule with this name exists, so repeated calls create at most one. The
     * first run is set for one minute from now with a 30-minute period, and skip_missed_schedule
     * is passed as "false".
     */
    public static void createTokenRegenerationScheduler() {
        Boolean isSchCreated = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(TOKEN_REGEN_SCHEDULER_NAME);
        if (isSchCreated) {
            logger.info("TokenRegenerationScheduler already created !");
            return;
        }
        logger.info("TokenRegenerationScheduler Scheduler, creation initiated !");
        HashMap schedulerProps = new HashMap();
        Calendar calendar = Calendar.getInstance();
        
        long currentTime = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTime);
        calendar.add(Calendar.MINUTE, 1);
        Timestamp t = new Timestamp(calendar.getTime().getTime());

        schedulerProps.put("workEngineId", "DesktopCentral");
        schedulerProps.put("workflowName", "TokenRegenerationTask");
        schedulerProps.put("schedulerName", TOKEN_REGEN_SCHEDULER_NAME);
        schedulerProps.put("taskName", "TokenRegenerationTask");
        schedulerProps.put("className", "com.me.galderel.server.admin.task.TokenRegenerationTask");
        schedulerProps.put("description", "scheduled to execute every 30 minutes");
        schedulerProps.put("schType", "Hourly");
        schedulerProps.put("startDate", t);
        schedulerProps.put("timePeriod", "30");
        schedulerProps.put("unitOfTime", "minutes");
        schedulerProps.put("skip_missed_schedule", "false");
        ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
        logger.info("TokenRegenerationScheduler Created!");
    }
}
