package com.me.galderel.webclient.support;

import com.me.dc.server.factory.SupportFileCreationAPI;
import com.me.devicemanagement.framework.webclient.support.SupportFileCreation;

/**
 * Each method hands straight to the SupportFileCreation singleton, so the upload counts and failed
 * lists changed here are the same ones every other caller of that singleton sees.
 */
public class DCSupportFileCreationImpl implements SupportFileCreationAPI {

    /**
     * Increments failed to upload DS list count.
     *
     */
    public void incrementDSLogUploadCount() {
        SupportFileCreation.getInstance().incrementDSLogUploadCount();
    }

    /**
     * Removes DS from list of failed to upload support logs condition.
     *
     */
    public void removeDSFromList(Long branchId) {
        SupportFileCreation.getInstance().removeDSFromList(branchId);
    }

    /**
     * Increments failed to upload agent list count.
     *
     */
    public void incrementAgentLogUploadCount() {
        SupportFileCreation.getInstance().incrementAgentLogUploadCount();
    }

    /**
     * Removes computer from list of failed to upload support logs condition.
     *
     */
    public void removeComputerFromList(String domainName) {
        SupportFileCreation.getInstance().removeComputerFromList(domainName);
    }

}
