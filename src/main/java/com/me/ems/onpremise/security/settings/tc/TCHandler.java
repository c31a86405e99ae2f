/*
 * A registry of TCListener objects is kept in a static list, and getInstance lazily creates one
 * shared handler. checkIsTCUpdateSafe polls the listeners for consent and invokeTCChangedListeners
 * notifies them, both in registration order.
 */
package com.me.ems.onpremise.security.settings.tc;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCHandler
{
    /**
     * Static, so every handler instance shares it; duplicates are kept, and remove drops only the
     * first equal entry.
     */
    private static List<TCListener> tcChangeListenerList = new ArrayList<>();
    private static TCHandler tcHandler = null;
    private Logger logger = Logger.getLogger("SecurityLogger");

    public static TCHandler getInstance() {
        if (tcHandler == null) {
            tcHandler = new TCHandler();
        }
        return tcHandler;
    }

    public void addTCListener(TCListener tcListener) {
        this.logger.log(Level.INFO, "addTCListener() called : {0}", tcListener.getClass().getName());
        tcChangeListenerList.add(tcListener);
    }
    
    public void removeTCListener(TCListener tcListener) {
        this.logger.log(Level.INFO, "removeTCListener() called : {0}", tcListener.getClass().getName());
        tcChangeListenerList.remove(tcListener);
    }

    public void invokeTCChangedListeners() {
    	// The count is read once, so a listener added during notification is not called in this
    	// pass.
    	int listenerCount = tcChangeListenerList.size();
    	this.logger.log(Level.INFO, "invokeTCListeners() called : {0}", tcChangeListenerList.toString());
    	
        for (int i = 0; i < listenerCount; i++) {
        	TCListener listener = tcChangeListenerList.get(i);
        	listener.tcModified(); 
        }
    }

    public boolean checkIsTCUpdateSafe() throws Exception {
        boolean isSafe = true;

        // The loop stops at the first listener that answers false; with no listeners the result
        // stays true, and a listener's exception propagates to the caller.
        for (TCListener listener : tcChangeListenerList) {
            isSafe = listener.isTCUpdateSafe();
            if (!isSafe) {
                break;
            }
        }

        this.logger.log(Level.INFO, "checkIsTCUpdateSafe() called : {0} ; isSafe = {1}", new Object[]{tcChangeListenerList.toString(), String.valueOf(isSafe)});

        return isSafe;
    }
}
