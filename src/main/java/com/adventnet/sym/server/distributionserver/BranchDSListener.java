package com.adventnet.sym.server.distributionserver;

/**
 * A module's listener of the distribution servers of branch offices: one installed for an office,
 * or removed from it. BranchDSListenerHandler hands each change to every registered listener.
 */
public interface BranchDSListener {

    void branchDSAdded(BranchDSEvent dsEvent);

    void branchDSDeleted(BranchDSEvent dsEvent);
}
