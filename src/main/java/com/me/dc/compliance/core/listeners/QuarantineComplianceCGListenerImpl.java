/*
 * Forwards custom group deletion and modification events to the vulnerability listener queue. Each
 * event becomes a JSON object holding the group id, the customer id and the event properties.
 * Deletion is queued with type 19 and modification with type 18. Group addition does nothing, and
 * exceptions are logged with the group id.
 */
package com.me.dc.compliance.core.listeners;

import com.me.dc.vulnerability.core.summary.VulListenerDataProcessor;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class QuarantineComplianceCGListenerImpl implements CustomGroupListener {

    Logger logger = Logger.getLogger(QuarantineComplianceCGListenerImpl.class.getName());

    @Override
    public void customGroupAdded(CustomGroupEvent cgEvent) {
    }

    @Override
    public void customGroupDeleted(CustomGroupEvent cgEvent) {
       try{
            JSONObject data = new JSONObject();
            data.put("resource_Id", cgEvent.customGroupID);
            data.put("customer_Id", cgEvent.customerID);
            // The properties object is placed into the JSON as it is.
            data.put("resource_props", cgEvent.cgProperties);
            VulListenerDataProcessor.addToVulListenerQueue(data, 19);
       } catch (Exception ex) {
           // Logger fills {0} with the group id; the exception itself is not logged.
           logger.log(Level.SEVERE, "Exception occured while executing the event customGroupDeleted {0} for quarantine", cgEvent.customGroupID);
       }
    }

    @Override
    public void customGroupModified(CustomGroupEvent cgEvent) {
       try{
            JSONObject data = new JSONObject();
            data.put("resource_Id", cgEvent.customGroupID);
            data.put("customer_Id", cgEvent.customerID);
            data.put("resource_props", cgEvent.cgProperties);
            VulListenerDataProcessor.addToVulListenerQueue(data, 18);
       } catch (Exception ex) {
           logger.log(Level.SEVERE, "Exception occured while executing the event customGroupDeleted {0} for quarantine", cgEvent.customGroupID);
       }
    }
}
