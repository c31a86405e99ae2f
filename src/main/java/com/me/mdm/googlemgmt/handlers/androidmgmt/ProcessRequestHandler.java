/*
 * Base for queue handlers that turn a JSON queue payload into Android Management work and report
 * the results to the command processor. A subclass parses the payload and calls
 * initializePolicyForResources, which loads each resource's policy name and current policy and
 * seeds the success and failed lists. It then makes its changes and hands the built-up
 * commandResponse to postDataToCommandProcessor. The protected fields carry this state between
 * those steps within one handler instance.
 */
package com.me.mdm.googlemgmt.handlers.androidmgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.mdm.agent.handlers.android.GoogleMgmtCommandProcessor;
import com.me.mdm.googlemgmt.Model.CommandProcessorModel;
import com.me.mdm.googlemgmt.Model.androidmgmt.PolicyResponse;
import com.me.mdm.googlemgmt.Utils.DBUtil;
import com.me.mdm.googlemgmt.queue.model.BaseQueueData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public abstract class ProcessRequestHandler {
    
    protected static final Logger logger = Logger.getLogger("MDMGoogleMgmtLogger"); 
    
    /**
     * Holds the command name, customer, resource outcomes and error reasons that are finally
     * handed to the command processor.
     */
    protected CommandProcessorModel commandResponse;
    protected PolicyResponse policyResponse = null;
    /**
     * Filled by initializePolicyForResources; this map and policyNameToResourceId are inverses of
     * each other.
     */
    protected Map<Long,String> resourceToPolicyName;
    protected Map<String, Long> policyNameToResourceId;
    
    public abstract void processRequest(String queueDataStr);
    public abstract Object getQueueDataFromStr(String QueueDataStr) throws Exception;
    
    /**
     * Creates a new commandResponse, replacing any earlier one, and fills in the command name and
     * customer ID read from the queue JSON.
     */
    public void initializeCommandResponse(JSONObject queueData){
        Long customerId = Long.valueOf(String.valueOf(queueData.optString("customerID")));
        commandResponse = new CommandProcessorModel();
        commandResponse.setCommandName(queueData.optString("commandName"));
        commandResponse.setCustomerID(customerId);
    }
    
    /**
     * Writes into commandResponse, so that field must already be set. Both lists start as full
     * copies of the resource list, and getPolicy then narrows them. toMap throws
     * IllegalStateException when two resources share a policy name.
     */
    protected void initializePolicyForResources(BaseQueueData queueData) throws Exception{
        List<Long> resourceList = queueData.getResourceIds();
        resourceToPolicyName = new DBUtil().fetchPolicyIdsForDeviceList(resourceList, queueData.getCustomerID());
        policyNameToResourceId = new ArrayList<>(resourceToPolicyName.keySet()).stream()
                .collect(Collectors.toMap(data -> resourceToPolicyName.get(data), data -> data));
        commandResponse.setSuccessResourceIds(new ArrayList<>(resourceList));
        commandResponse.setFailedResourceIds(new ArrayList<>(resourceList));
        commandResponse.setFailedResourceToErrorReason(new HashMap<>());
        commandResponse.setCollectionIds(queueData.getCollectionIds());
        policyResponse = new PolicyHandler().getPolicy(resourceToPolicyName,commandResponse.getFailedResourceToErrorReason(),
                                                        commandResponse.getSuccessResourceIds(),commandResponse.getFailedResourceIds(),
                                                        queueData.getCustomerID());
        logger.log(Level.INFO, "Initialized policy for resourceList {0}", new Object[]{new ObjectMapper().writeValueAsString(commandResponse)});
    }
    
    /**
     * A null additionalData keeps whatever the response already holds; the response is then handed
     * to GoogleMgmtCommandProcessor.
     */
    protected void postDataToCommandProcessor(BaseQueueData queueData, Map additionalData){
        if(additionalData != null){
            commandResponse.setAdditionalData(additionalData);
        }
        GoogleMgmtCommandProcessor commandProcessor = new GoogleMgmtCommandProcessor();
        commandProcessor.processResponse(commandResponse);
    }
}
