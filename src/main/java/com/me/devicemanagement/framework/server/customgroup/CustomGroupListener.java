package com.me.devicemanagement.framework.server.customgroup;

/**
 * Implementers must handle add, delete and modify; the remaining callback is optional.
 */
public interface CustomGroupListener {

    public void customGroupAdded(CustomGroupEvent event);

    public void customGroupDeleted(CustomGroupEvent event);

    public void customGroupModified(CustomGroupEvent event);

    /**
     * Optional callback for a custom group modification; does nothing unless overridden.
     * @param event the custom group event
     */
    default void cgModifiedForCompDeletedEvent(CustomGroupEvent event) {
    }

}
