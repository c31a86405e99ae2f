package com.adventnet.sym.server.distributionserver;

/**
 * The distribution server of a branch (remote) office of a customer: the computer (its resource
 * id) that holds the office's copy of the server's content.
 */
public class BranchDSEvent {

    public Long branchOfficeID;

    public Long resourceID;

    public Long customerID;

    public BranchDSEvent(Long branchOfficeID, Long resourceID, Long customerID) {
        this.branchOfficeID = branchOfficeID;
        this.resourceID = resourceID;
        this.customerID = customerID;
    }

    @Override
    public String toString() {
        return "BranchDSEvent[branch=" + branchOfficeID + ", resource=" + resourceID + ", customer=" + customerID + "]";
    }
}
