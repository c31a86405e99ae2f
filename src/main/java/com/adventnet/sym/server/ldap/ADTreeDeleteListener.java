package com.adventnet.sym.server.ldap;

import java.util.List;

/**
 * A module's listener of Active Directory objects removed from the server's copy of a domain's
 * tree. ADTreeDeleteHandler hands each removal to every registered listener.
 */
public interface ADTreeDeleteListener {

    /** The objects (their resource ids) of the domain of the event were deleted. */
    void adObjectsDeleted(ADTreeSyncEvent adTreeSyncEvent, List<Long> resourceIds);
}
