/*
 * Forwards completion of a unified AD tree sync to the patch listener queue; the single-sync
 * callback does nothing.
 */
package com.me.uems.patch_mgmt.listener;

import com.adventnet.sym.server.ldap.ADTreeSyncEvent;
import com.adventnet.sym.server.ldap.ADTreeSyncListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PatchADSyncListenerImpl implements ADTreeSyncListener {
    private Logger logger = Logger.getLogger("PatchQueueLogger");

    public void adSyncCompleted(ADTreeSyncEvent adTreeSyncEvent) {

    }

    /**
     * A null array is logged and ignored. Otherwise, even for an empty array, one empty JSONObject
     * is queued with code 24. Any exception is logged at SEVERE rather than thrown.
     */
    public void unifiedADSyncCompleted(ADTreeSyncEvent[] adTreeSyncEvents) {
        try {
            if (adTreeSyncEvents == null) {
                logger.log(Level.WARNING, "adTreeSyncEvents adTreeSyncEvents is NULL :: ClassName PatchADSyncListenerImpl");
                return;
            }
            PatchListenerDataProcessor.addToPatchListenerQueue(new JSONObject(), 24); // No I18N
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in unified ADSyncCompleted method with : {0}", new Object[]{e}); // No I18N
        }
    }
}
