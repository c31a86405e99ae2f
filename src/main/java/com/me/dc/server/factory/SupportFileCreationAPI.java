package com.me.dc.server.factory;



/**
 * Creates the support file (logs and details) that is sent to support.
 */
public interface SupportFileCreationAPI {

    void incrementDSLogUploadCount();

    void removeDSFromList(Long branchId);

    void incrementAgentLogUploadCount();

    void removeComputerFromList(String domainName);
}
