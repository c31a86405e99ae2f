/*
 * Runs as a scheduled task that finishes or retries agent provisioning for one application, keyed
 * by a stored status parameter named from the app id. executeTask rebuilds the agent JSON array
 * from the "Agent_<n>" properties. If the stored status is 425 it regenerates metadata files and
 * records success as "0". If it is 102 it hands the array to invokeProvisioningRetryHandler. That
 * method either reschedules this same class five minutes later with one fewer retry, or stores 412
 * once retries run out or processing fails.
 */
package com.me.dc.server.addons;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.manageengine.meagent.exception.MEAgentErrorCodes;
import com.manageengine.meagent.exception.MEAgentException;
import com.manageengine.service.MEDynamicDBHandler;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.smp.SMPAPIFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.common.util.SMPAddonUtil;
import com.me.smp.common.util.UESParamUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEAgentProvisioningTask implements SchedulerExecutionInterface{
    private static Logger logger = Logger.getLogger("SecurityAddonLogger");
    
    @Override
    public void executeTask(Properties props){
        JSONArray meApplicationStatusArray = new JSONArray();
        // The bound is props.size(), which counts MEAppId and any RetryProvision key as well as
        // the agent keys. So n agents give at least n+1 iterations, and every Agent_0 to
        // Agent_(n-1) is reached.
        for(int i = 0 ; i < props.size() ; i++){
            if(props.keySet().contains("Agent_" +i)){
                JSONObject orgJson = new JSONObject(props.get("Agent_" +i).toString());
                meApplicationStatusArray.put(orgJson);
            }
        }
        String appId = props.get("MEAppId").toString();
        String meProvisioningStatus = UESParamUtil.getUESParameterFromDB("meagent_prov_status_"+appId);
        logger.log(Level.INFO, "Entered MEAgentProvisioning executeTask method with {0}" , meProvisioningStatus);
        // Only the stored values 425 and 102 trigger work. A missing parameter or any other value
        // makes the run do nothing beyond logging.
        if(meProvisioningStatus != null && meProvisioningStatus.equalsIgnoreCase(String.valueOf(425))) {
            try {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                logger.log(Level.INFO , "Going to invoke applicationAgentProvisioning");
                logger.log(Level.INFO, "Properties after provisioning {0}", props);
                SMPAPIFactoryProvider.getSmpCommonUtilAPI().generateAddonComponentMetaFiles();
                MEDynamicDBHandler.getInstance().meApplicationStatusUpdate(meApplicationStatusArray);
                new SMPAddonUtil().updatedDSMetaDataFiles(customerId);
                // Success is recorded only after all three update calls have returned, so a
                // failure in any of them leaves the status at 425.
                UESParamUtil.addOrUpdateUESParameter("meagent_prov_status_" + appId, String.valueOf("0"));
            }
            catch (MEAgentException ex) {
                String errorCode = ex.getErrorCodeType();
                // Only these two error codes mark the app as failed (412). Any other
                // MEAgentException code leaves the status unchanged.
                if(errorCode.equalsIgnoreCase(MEAgentErrorCodes.PRECONDITION_FAILED.getErrorCode()) || errorCode.equalsIgnoreCase(MEAgentErrorCodes.EXTERNAL_ERROR.getErrorCode())){
                    UESParamUtil.addOrUpdateUESParameter("meagent_prov_status_" + appId, String.valueOf(HttpURLConnection.HTTP_PRECON_FAILED));
                    logger.log(Level.INFO, "Provisioning failed on invoking appProvisioning " + appId);
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in method executeTask ", ex);
            }
        }
        else if(meProvisioningStatus != null && meProvisioningStatus.equalsIgnoreCase(String.valueOf(102))){
            // RetryProvision is read through toString, so it works whether it arrived as a String
            // or as the Integer that invokeProvisioningRetryHandler stores.
            int count = Integer.parseInt(props.get("RetryProvision").toString());
            logger.log(Level.INFO, "Going to invoke retryHandler for application array {0}" , meApplicationStatusArray);
            invokeProvisioningRetryHandler(meApplicationStatusArray , count);
        }
    }

    /**
     * Each call consumes one retry before deciding. Example: retry 3 with processCode 102 becomes
     * 2 and reschedules. On the next pass 2 becomes 1 and reschedules again. Then 1 becomes 0, and
     * with 102 the status is set to 412. A rescheduled run re-enters this method only if the
     * stored status still reads 102.
     */
    public void invokeProvisioningRetryHandler(JSONArray meapplicationArray , int retry){
        try{
            SecurityAddonHandlerUtil addonHandlerUtil = new SecurityAddonHandlerUtil();
            Properties props = new Properties();
            int processCode = addonHandlerUtil.processMEAgentStatusUpdate(meapplicationArray);
            retry = retry - 1;
                if(retry > 0 && processCode == 102){
                    HashMap<String, Long> taskInfoMap = new HashMap<>();
                    props.put("RetryProvision" , retry);
                    for(int i=0; i<meapplicationArray.length();i++){
                        props.put("Agent_" +i, meapplicationArray.get(i).toString());
                    }
                    // The app id is taken from the first array element, so an empty array throws
                    // here and is only logged by the catch below.
                    props.put("MEAppId" , meapplicationArray.getJSONObject(0).get("APPLICATION_AGENT_ID"));
                    // The delay is 1*60*5*1000 = 300000 ms, that is five minutes after now.
                    taskInfoMap.put("schedulerTime", System.currentTimeMillis() + 1 * 60 * 5 * 1000L);
                    logger.log(Level.INFO, "MeArray on retry {0}" , meapplicationArray);
                    logger.log(Level.INFO, "Properties passing on retry {0}" , props);
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay(MEAgentProvisioningTask.class.getCanonicalName(), taskInfoMap, props);
                }
                else if(processCode == HttpURLConnection.HTTP_PRECON_FAILED || processCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
                    UESParamUtil.addOrUpdateUESParameter("meagent_prov_status_" + meapplicationArray.getJSONObject(0).get("APPLICATION_AGENT_ID").toString(), String.valueOf(HttpURLConnection.HTTP_PRECON_FAILED));
                    logger.log(Level.INFO, "Provisioning failed on invoking Retry Handler {0}" , retry);
                }
                // This check is separate from the if/else above because the first branch needs
                // retry > 0. When retries hit zero with processCode 102, neither branch above has
                // run.
                if(retry == 0 && processCode == 102){
                    UESParamUtil.addOrUpdateUESParameter("meagent_prov_status_" + meapplicationArray.getJSONObject(0).get("APPLICATION_AGENT_ID").toString(), String.valueOf(HttpURLConnection.HTTP_PRECON_FAILED));
                    logger.log(Level.INFO, "Provisioning failed on invoking retry Handler");
                }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception in method invokeProvisioningRetryHandler ", ex);
        }
    }
}
