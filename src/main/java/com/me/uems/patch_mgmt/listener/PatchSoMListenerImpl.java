/*
 * Turns computer lifecycle events into JSON payloads and hands them to
 * PatchListenerDataProcessor's queue with a numeric code per event kind, so no patch work happens
 * inside the callback. Agent moves, unmanaged computers and deletions serialize the whole event
 * array under somEvent through one shared PatchQueueUtil, while the first-computer callback sends
 * only a customer ID. A null array is logged and dropped, and exceptions are logged rather than
 * rethrown.
 */
package com.me.uems.patch_mgmt.listener;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.adventnet.sym.server.patch.util.PatchQueueUtil;
import com.me.devicemanagement.framework.server.admin.SoMEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PatchSoMListenerImpl extends AbstractSoMListenerImpl {

    public PatchSoMListenerImpl() {
    }

    private static final Logger PATCH_MGMT_LOGGER = Logger.getLogger("PatchManagementLogger");
    private static final String SOURCE_CLASS = "PatchSoMListenerImpl";
    /**
     * One converter instance per listener, shared by the three somEvent methods.
     */
    PatchQueueUtil patchQueueUtil = new PatchQueueUtil();

    /**
     * Domain additions queue nothing.
     */
    @Override
    public void domainsAdded(final SoMEvent[] somEventArr) {
    }

    @Override
    public void computerAgentMoved(final SoMEvent[] somEventArr) {
        try {
            if (somEventArr == null) {
                PATCH_MGMT_LOGGER.log(Level.WARNING, "computerAgentMoved somEventArr is NULL :: ClassName " + SOURCE_CLASS);
                return;
            }
            JSONObject data = new JSONObject();
            data.put("somEvent", patchQueueUtil.somEventToJsonArray(somEventArr));
            // Apart from the log text, only this code differs among the three somEvent methods: 13
            // here, 14 for unmanaged computers and 15 for deletions.
            PatchListenerDataProcessor.addToPatchListenerQueue(data, 13);
        } catch (Exception e) {
            PATCH_MGMT_LOGGER.log(Level.WARNING, "Exception in computerAgentMoved ", e);
        }
    }

    @Override
    public void computersNotManaged(final SoMEvent[] somEventArr) {
        try {
            if (somEventArr == null) {
                PATCH_MGMT_LOGGER.log(Level.WARNING, "computersNotManaged somEventArr is NULL :: ClassName " + SOURCE_CLASS);
                return;
            }
            JSONObject data = new JSONObject();
            data.put("somEvent", patchQueueUtil.somEventToJsonArray(somEventArr));
            PatchListenerDataProcessor.addToPatchListenerQueue(data, 14);
        } catch (Exception e) {
            PATCH_MGMT_LOGGER.log(Level.WARNING, "Exception in computersNotManaged ", e);
        }
    }

    @Override
    public void computersDeleted(final SoMEvent[] somEventArr) {
        try {
            if (somEventArr == null) {
                PATCH_MGMT_LOGGER.log(Level.WARNING, "computersDeleted somEventArr is NULL :: ClassName " + SOURCE_CLASS);
                return;
            }
            JSONObject data = new JSONObject();
            data.put("somEvent", patchQueueUtil.somEventToJsonArray(somEventArr));
            PatchListenerDataProcessor.addToPatchListenerQueue(data, 15);
        } catch (Exception e) {
            PATCH_MGMT_LOGGER.log(Level.WARNING, "Exception in computersDeleted ", e);
        }
    }

    @Override
    public void firstComputerAdded(final SoMEvent[] somEventArr) {
        String sourceMethod = "firstComputerAdded";
        SyMLogger.info(PATCH_MGMT_LOGGER, SOURCE_CLASS, sourceMethod, "First Managed Computer Added... Added to PatchSoMListenerImpl to generate Customer Meta Data ");
        try {
            if (somEventArr == null) {
                SyMLogger.warning(PATCH_MGMT_LOGGER, SOURCE_CLASS, sourceMethod, "somEventArr is Null");
                return;
            }
            JSONObject data = new JSONObject();
            // Only the first event's customerID is sent; an empty array throws
            // ArrayIndexOutOfBoundsException, which the catch below logs, and any later elements
            // are ignored.
            data.put("customerId", somEventArr[0].customerID);
            PatchListenerDataProcessor.addToPatchListenerQueue(data, 25);
        } catch (Exception e) {
            SyMLogger.error(PATCH_MGMT_LOGGER, SOURCE_CLASS, sourceMethod, "Exception While Trying Add Listener for First Manged Computer", e);
        }
    }
}
