/*
 * Receives SoM events about computers and domains and hands them to the patch listener queue
 * instead of handling them inline. Each handler turns the SoMEvent array into a JSON array through
 * the shared PatchQueueUtil, wraps it under the key "somEvent" and enqueues it with an int code
 * from PatchListenerConstants. The payload has the same shape in every handler, so only that code
 * tells the queue consumer which event arrived. A null array is logged and dropped, and any
 * Exception from serializing or enqueuing is caught and logged, so it never reaches the caller.
 */
package com.me.uems.patch_mgmt.listener;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.adventnet.sym.server.patch.util.PatchQueueUtil;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.uems.patch_mgmt.listener.constants.PatchListenerConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SoMListenerImpl extends AbstractSoMListenerImpl {

    /**
     * Messages go to the logger named "PatchQueueLogger" rather than one named after this class,
     * so they sit with other output written under that name.
     */
    private Logger reportlogger = Logger.getLogger("PatchQueueLogger");
    /**
     * One PatchQueueUtil per listener instance, shared by every handler to serialize the event
     * arrays.
     */
    PatchQueueUtil patchQueueUtil = new PatchQueueUtil();

    /**
     * Enqueues with code SOM_COMPUTERS_ADDED (5).
     */
    public void computersAdded(SoMEvent[] somEventArr) {
        try {
            // Only null is rejected; an empty array is still serialized and enqueued.
            if (somEventArr == null) {
                reportlogger.log(Level.WARNING, "computersAdded somEventArr is NULL :: ClassName SoMListenerImpl");
            } else {
                JSONObject data = new JSONObject();
                // The consumer finds the events under "somEvent", so this key must match what it
                // reads.
                data.put("somEvent", patchQueueUtil.somEventToJsonArray(somEventArr));
                // The event code is what routes the payload on the consumer side; here 5 means
                // computers added.
                PatchListenerDataProcessor.addToPatchListenerQueue(data, PatchListenerConstants.SOM_COMPUTERS_ADDED);
            }
        } catch (Exception e) {
            reportlogger.log(Level.WARNING, "Sym Exception while generating meta data when computers added for patch", e);
        }
    }

    /**
     * Enqueues with code SOM_COMPUTERS_DELETED (6) and logs failures at SEVERE, unlike
     * computersAdded, which uses WARNING.
     */
    public void computersDeleted(SoMEvent[] somEventArr) {
        try {
            if (somEventArr == null) {
                reportlogger.log(Level.WARNING, "computersDeleted somEventArr is NULL :: ClassName SoMListenerImpl");
            } else {
                JSONObject data = new JSONObject();
                data.put("somEvent", patchQueueUtil.somEventToJsonArray(somEventArr));
                PatchListenerDataProcessor.addToPatchListenerQueue(data, PatchListenerConstants.SOM_COMPUTERS_DELETED);
            }
        } catch (Exception e) {
            reportlogger.log(Level.SEVERE, "Sym Exception while generating meta data when computers removed for patch", e);
        }
    }

    /**
     * Enqueues with code SOM_DOMAINS_ADDED (7).
     */
    public void domainsAdded(SoMEvent[] somEventArr) {
        try {
            if (somEventArr == null) {
                reportlogger.log(Level.WARNING, "domainsAdded somEventArr is NULL :: ClassName SoMListenerImpl");
            } else {
                JSONObject data = new JSONObject();
                data.put("somEvent", patchQueueUtil.somEventToJsonArray(somEventArr));
                PatchListenerDataProcessor.addToPatchListenerQueue(data, PatchListenerConstants.SOM_DOMAINS_ADDED);
            }
        } catch (Exception e) {
            reportlogger.log(Level.WARNING, "Exception while generating meta data when domains added for patch", e);
        }
    }

    public void domainsDeleted(SoMEvent[] somEventArr) {

    }

    /**
     * Enqueues with code SOM_DOMAINS_MANAGED, which is 23 and not next to the other SoM codes.
     */
    public void domainsManaged(SoMEvent[] somEventArr) {
        try {
            if (somEventArr == null) {
                reportlogger.log(Level.WARNING, "domainsManaged somEventArr is NULL :: ClassName SoMListenerImpl");
            } else {
                JSONObject data = new JSONObject();
                data.put("somEvent", patchQueueUtil.somEventToJsonArray(somEventArr));
                PatchListenerDataProcessor.addToPatchListenerQueue(data, PatchListenerConstants.SOM_DOMAINS_MANAGED);
            }
        } catch (Exception e) {
            reportlogger.log(Level.WARNING, "Exception while generating meta data when domains managed for patch", e);
        }
    }

    /**
     * Enqueues with code SOM_COMPUTERS_MANAGED (9).
     */
    public void computersManaged(SoMEvent[] somEventArr) {
        try {
            if (somEventArr == null) {
                reportlogger.log(Level.WARNING, "computersManaged somEventArr is NULL :: ClassName SoMListenerImpl");
            } else {
                JSONObject data = new JSONObject();
                data.put("somEvent", patchQueueUtil.somEventToJsonArray(somEventArr));
                PatchListenerDataProcessor.addToPatchListenerQueue(data, PatchListenerConstants.SOM_COMPUTERS_MANAGED);
            }
        } catch (Exception ex) {
            reportlogger.log(Level.SEVERE, "Exception in regenerate Patch Summary Req, Computers Managed Section..", ex);
        }
    }

    /**
     * Enqueues with code SOM_COMP_AGENT_STATUS_CHANGED (10).
     */
    @Override
    public void computersAgentStatusChanged(SoMEvent[] somEventArr) {
        try {
            if (somEventArr == null) {
                reportlogger.log(Level.WARNING, "computersAgentStatusChanged somEventArr is NULL :: ClassName SoMListenerImpl");
            } else {
                JSONObject data = new JSONObject();
                data.put("somEvent", patchQueueUtil.somEventToJsonArray(somEventArr));
                PatchListenerDataProcessor.addToPatchListenerQueue(data, PatchListenerConstants.SOM_COMP_AGENT_STATUS_CHANGED);
            }
        } catch (Exception ex) {
            reportlogger.log(Level.SEVERE, "Exception in regenerate branch to platform details, Computers Managed Section..", ex);
        }
    }

    /**
     * Enqueues with code SOM_COMPUTERS_NOT_MANAGED (11).
     */
    public void computersNotManaged(SoMEvent[] somEventArr) {
        try {
            if (somEventArr == null) {
                reportlogger.log(Level.WARNING, "computersNotManaged somEventArr is NULL :: ClassName SoMListenerImpl");
            } else {
                JSONObject data = new JSONObject();
                data.put("somEvent", patchQueueUtil.somEventToJsonArray(somEventArr));
                PatchListenerDataProcessor.addToPatchListenerQueue(data, PatchListenerConstants.SOM_COMPUTERS_NOT_MANAGED);
            }
        } catch (Exception ex) {
            reportlogger.log(Level.SEVERE, "Exception in regenerate Patch Summary Req, Computers Not Managed Section..", ex);
        }
    }

    /**
     * Enqueues with SOM_COMPUTERS_AGENT_MOVED (12), not PATCH_SOM_COMP_AGENT_MOVED (13).
     */
    public void computerAgentMoved(SoMEvent[] somEventArr) {
        try {
            if (somEventArr == null) {
                reportlogger.log(Level.WARNING, "computerAgentMoved somEventArr is NULL :: ClassName SoMListenerImpl");
            } else {
                JSONObject data = new JSONObject();
                data.put("somEvent", patchQueueUtil.somEventToJsonArray(somEventArr));
                PatchListenerDataProcessor.addToPatchListenerQueue(data, PatchListenerConstants.SOM_COMPUTERS_AGENT_MOVED);
            }
        } catch (Exception ex) {
            reportlogger.log(Level.SEVERE, "Exception in regenerate branch to platform details, Computers Not Managed Section..", ex);
        }
    }
}
