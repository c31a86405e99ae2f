package com.me.smp.dcm.core.addon;

/**
 * Work an add-on module does after the security add-ons were enabled or changed; the add-on
 * handlers load the module's task by class name and hand it the operation.
 */
public interface AddonsPostOperationTask {

    /** Enable the device control agent driver where the add-on's configurations need it. */
    int ENABLE_DCP_AGENT = 1;

    void addonsOperation(int operation) throws Exception;
}
