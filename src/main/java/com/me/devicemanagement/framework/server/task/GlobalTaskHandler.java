package com.me.devicemanagement.framework.server.task;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the product's part of the daily global housekeeping (the GlobalTask set under PROBE_GLOBAL_TASK_CLASS) at the
 * end of the global task's run.
 */
public class GlobalTaskHandler {

    private static final Logger LOGGER = Logger.getLogger(GlobalTaskHandler.class.getName());

    private static GlobalTaskHandler handler = null;

    public static synchronized GlobalTaskHandler getInstance() {
        if (handler == null) {
            handler = new GlobalTaskHandler();
        }
        return handler;
    }

    /**
     * Runs the product's GlobalTask. Its failure is logged and does not reach the caller; with no class set
     * nothing runs.
     */
    public void invokeGlobalTaskListeners() {
        GlobalTask globalTask = (GlobalTask) ApiFactoryProvider.getImplClassInstance("PROBE_GLOBAL_TASK_CLASS");
        if (globalTask == null) {
            LOGGER.log(Level.INFO, "No product global task is set");
            return;
        }
        try {
            LOGGER.log(Level.INFO, "Invoking the product global task {0}", globalTask.getClass().getName());
            globalTask.executeTask();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in the product global task " + globalTask.getClass().getName(), ex);
        }
    }
}
