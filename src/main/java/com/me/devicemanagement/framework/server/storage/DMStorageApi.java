package com.me.devicemanagement.framework.server.storage;

/**
 * Abstract API to check the storage related details of the server in which the product runs.
 */
public abstract class DMStorageApi {

    /**
     * Method to check the whether given disk space is available
     *
     * @param requiredSpace  : Disk space required
     * @param storageProfile : Name of the storage-profile we want to check for the given disk space
     * @return : true if specified size is available in the storage profile, false otherwise
     */
    public abstract boolean isSpaceAvailable(Long requiredSpace, String storageProfile);

    /**
     * Returns the total disk size used by the product
     *
     * @return Total disk size used by product
     */
    public abstract Long storageUsed();

    /**
     * Returns if the storage is full or not
     *
     * @return true if the storage is full else false
     */
    public abstract boolean isStorageFull();
}
