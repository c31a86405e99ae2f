/*
 * Handles queued integration work for the service desk, dispatched on the queue entry's type. A
 * computer-deletion entry goes to computersDeleted. Depending on the configured deletion action
 * and integration mode, that method deletes the matching assets in the helpdesk or changes their
 * state. In the on-premise or AE mode it also starts SoMSDPAgentHandlingTask for the removed
 * resources. Other entry types update a notification's stored status or run the credential
 * handler.
 */
package com.adventnet.sym.server.sdp;

import com.adventnet.sym.server.admin.task.SoMSDPAgentHandlingTask;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.webclient.configurations.ResourceBrowserAction;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPDataProcessor extends DCQueueDataProcessor {

    private static Logger logger = Logger.getLogger("SDPIntegrationLog");

    @Override
    public void processData(DCQueueData qData) {
        // The payload is always cast to JSONObject, so every queued type must carry a JSON
        // payload.
        JSONObject data = (JSONObject) qData.queueData;
        final int COMPUTER_DELETED = 222;
        int CLEAR_NOTIFICATION = 111;
        int handleUserSDP = 333;
        logger.log(Level.INFO, "Going to process data : {0}", data);
        // Types other than the three listed are ignored without logging anything beyond the entry
        // above.
        if (qData.queueDataType == COMPUTER_DELETED) {
            try {
                // The asset list is stored in the JSON object as a SoMEvent array, not as JSON, so
                // it is read back with a cast.
                SoMEvent[] somEvents = (SoMEvent[]) data.get("assetList");
            computersDeleted(somEvents);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while updating the computer Deletion Hnadler ", e);
            }
        }else if (qData.queueDataType == CLEAR_NOTIFICATION) {
            changeStatusInSDP(data);
        }else if (qData.queueDataType == handleUserSDP) {
            handleUserForSDP();
        }
    }
    
    /**
     * Runs only when a deletion action other than none is set and events are present. It does
     * nothing when no service-desk mode is enabled.
     */
    public void computersDeleted(SoMEvent[] somEvents){
        
        String assetDelValue = SolutionUtil.getInstance().getAssetDelValue();
        logger.log(Level.INFO, "DC settings configured option : {0} ", assetDelValue);
        if(assetDelValue == null || assetDelValue.isEmpty() || assetDelValue.equalsIgnoreCase("none")){
            return;
        }
        boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
        boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
        boolean aeEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
        
        if(somEvents == null || somEvents.length <= 0){
            return;
        }
        List assetNameList = new ArrayList();
        ArrayList resourceList = new ArrayList();
        // The cloud (OD) path applies only when neither the on-premise service desk nor AE
        // integration is on; those modes take the else branch.
        if(!bServiceDeskEnabled && !aeEnabled){
            if(bserviceDeskODEnabled){
                for (SoMEvent somEvent : somEvents) {
                    // Builds the asset name as NAME.domain when an AD domain is known. Otherwise
                    // it uses FQDN_NAME, or NAME if that is missing.
                    String ad_domain = ResourceBrowserAction.getDomainName(somEvent.resourceProperties.getProperty("DOMAIN_NETBIOS_NAME"));
                    String fqdn = null;
                    if (ad_domain == null || ad_domain.trim().isEmpty()) 
                    {
                        if (somEvent.resourceProperties.getProperty("FQDN_NAME") != null) {
                            fqdn = somEvent.resourceProperties.getProperty("FQDN_NAME");
                        } else {
                            fqdn = somEvent.resourceProperties.getProperty("NAME");
                        }
                    } 
                    else 
                    {
                        fqdn = somEvent.resourceProperties.getProperty("NAME") + "." + ad_domain;
                    }
                    logger.log(Level.INFO, "SDPSoMListenerImpl called to delete/edit API of SDP for " + fqdn);
                    assetNameList.add(fqdn);
                    resourceList.add(Long.valueOf(somEvent.resourceID.longValue()));
                }
                // Here the list holds plain name strings, while the else branch below passes maps
                // per asset.
                if (assetDelValue.equals("delete")) {
                    HelpDeskFactory.getSDPODRequestObject().deleteAsset("workstations", assetNameList);
                } else if (assetDelValue.equals("none")) {
                }
                else {
                    // assetStateId holds the configured state id; assetDelValue keeps the
                    // action.
                    String assetStateId = SolutionUtil.getInstance().getAssetStateId();
                    // With no stored state id, only the dispose action does anything. It looks up
                    // the "Disposed" state, caches its id, and applies it. Other actions do
                    // nothing here.
                    if (assetStateId == null || assetStateId.isEmpty()) {
                        if (assetDelValue.equalsIgnoreCase("dispose")) {
                            JSONArray statesArray = new JSONArray();
                            statesArray.put("Disposed");
                            Hashtable assetState = HelpDeskFactory.getSDPODRequestObject().getAssetStates(statesArray);
                            if (assetState != null) {
                                Enumeration enumKeys = assetState.keys();
                                while (enumKeys.hasMoreElements()) {
                                    String colName = enumKeys.nextElement().toString();
                                    String colValue = (String) assetState.get(colName);
                                    if (colValue != null) {
                                        // The resolved id is saved as SDP_ASSETSTATEID_VALUE, so
                                        // later deletions take the stored-id branch and skip the
                                        // lookup.
                                        SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSETSTATEID_VALUE", colValue);
                                        HelpDeskFactory.getSDPODRequestObject().updateAssetStatus("workstations", assetNameList, colValue);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // A stored state id is used for every action except delete, whatever
                        // assetDelValue names.
                        HelpDeskFactory.getSDPODRequestObject().updateAssetStatus("workstations", assetNameList, assetStateId);
                    }
                }
            }
        }
        else{
            // The configured state name is used only for dispose; an empty value defaults to
            // "Disposed" and is saved.
            String assetStateName = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_ASSET_DEL_STATE_VALUE");

            if (assetDelValue.equalsIgnoreCase("dispose")) {
                logger.log(Level.INFO, "According to the DC settings, While removing computer the asset's SDP state will becomes : {0}", assetStateName);
                if (assetStateName == null || assetStateName.equals("")) {
                    assetStateName = "Disposed";
                    SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSET_DEL_STATE_VALUE", assetStateName);
                }
                // The helpdesk returns a log message and the state name to use, which replaces the
                // requested name.
                Hashtable activeState = HelpDeskFactory.getSDPRequestObject().isAssetStateActive(assetStateName);
                logger.log(Level.INFO, activeState.get("log").toString());
                assetStateName = activeState.get("name").toString();
            }

            HashMap assetMap = null;
            for (SoMEvent somEvent : somEvents) {
                Long resourceID = somEvent.resourceID;
                String fqdn = null;
                String fqdnName = somEvent.resourceProperties.getProperty("FQDN_NAME");
                // A missing, empty or "--" FQDN falls back to NAME plus the domain derived from
                // the NetBIOS name.
                if (fqdnName == null || fqdnName.isEmpty() || fqdnName.equals("--")) {
                    String ad_domain = ResourceBrowserAction.getDomainName(somEvent.resourceProperties.getProperty("DOMAIN_NETBIOS_NAME"));
                    fqdn = somEvent.resourceProperties.getProperty("NAME") + "." + ad_domain;
                } else {
                    fqdn = somEvent.resourceProperties.getProperty("FQDN_NAME");
                }
                logger.log(Level.INFO, "SDPSoMListenerImpl called to delete/edit API of SDP for " + fqdn);
                resourceList.add(Long.valueOf(somEvent.resourceID.longValue()));

                // Each asset is sent as a map carrying its name, resource id and the UNIQUE_VALUE
                // property as serviceTag.
                assetMap = new HashMap();
                assetMap.put("FQDN_NAME", fqdn);
                assetMap.put("RESOURCE_ID", resourceID);
                assetMap.put("serviceTag", somEvent.resourceProperties.getProperty("UNIQUE_VALUE"));
                assetNameList.add(assetMap);
            }
            // These comparisons are case-sensitive, so only the exact values "dispose" and
            // "delete" trigger a helpdesk call.
            if (assetDelValue.equals("dispose")) {
                HelpDeskFactory.getRequestObject().updateAssetStatus("Workstation", assetNameList, assetStateName);
            } else if (assetDelValue.equals("delete")) {
                HelpDeskFactory.getRequestObject().deleteAsset("Workstation", assetNameList);
            }

            // The agent-handling task is scheduled for every removed resource whatever the action,
            // and runs asynchronously in somAsynchPool. A scheduling failure is logged and not
            // rethrown.
            Properties props = new Properties();
            try {
                props.put("RESOURCES", resourceList);
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "SoMSDPAgentHandlingTask");
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(SoMSDPAgentHandlingTask.class.getName(), taskInfoMap, props, "somAsynchPool");
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception in removing SDP managed computers after deleted in sdp", e);
            }
        }
    }

    /**
     * Expects collectionId and collectionStatus in the payload. A missing key throws and is
     * logged, and a null payload does nothing.
     */
    public void changeStatusInSDP(JSONObject configStatus) {
        logger.log(Level.INFO, "In SDPAlertsDataProcessor Change Collection Status In DB");
        if (configStatus != null) {
            try {
                Long collectionId = configStatus.getLong("collectionId");
                Integer collectionStatus = configStatus.getInt("collectionStatus");
                SDPNotificationUtil.getInstance().updateNotificationStatusInDB(collectionId, collectionStatus);
            } catch (Exception e) {
                logger.log(Level.WARNING, " Exception while updating the status in DB...", e);
            }
        }
    }

    /**
     * Delegates user add, modify and delete handling to the shared credential handler. The queue
     * entry's payload is not used.
     */
    private void handleUserForSDP() {
        logger.log(Level.INFO, "In SDPAlertsDataProcessor handleUserForSDP User Modifcation, Add, Delete");
        SolutionUtil.getInstance().sdpModifyCredentialHandler();
    }
}
