/*
 * Reacts to computer scope events by calling RMMListenerUtils.updateCountToRMM again. The four
 * callbacks ignore which computers the events name and make the same call.
 */
package com.me.dcrmm.Listeners;

import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.utils.RMMListenerUtils;

/**
 * Sends the managed endpoint counts to the RMM whenever computers join or leave management.
 */
public class DCRMMSOMListener extends AbstractSoMListenerImpl {

    /**
     * Adding, deleting, managing and unmanaging are handled alike, so any of them leads to one
     * count update.
     */
    @Override
    public void computersAdded(SoMEvent[] somEvents) {
        RMMListenerUtils.getInstance().updateCountToRMM();
    }

    @Override
    public void computersDeleted(SoMEvent[] somEvents) {
        RMMListenerUtils.getInstance().updateCountToRMM();
    }

    @Override
    public void computersManaged(SoMEvent[] somEvents) {
        RMMListenerUtils.getInstance().updateCountToRMM();
    }

    @Override
    public void computersNotManaged(SoMEvent[] somEvents) {
        RMMListenerUtils.getInstance().updateCountToRMM();
    }
}
