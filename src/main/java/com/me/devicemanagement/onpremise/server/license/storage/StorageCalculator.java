/*
 * Provides a storage check that never limits anything: storage is never reported full, any size is
 * accepted for any module, and usage is always zero. Callers share one instance, created on the
 * first getInstance call.
 */
package com.me.devicemanagement.onpremise.server.license.storage;

import com.me.devicemanagement.framework.server.storage.DMStorageApi;

/**
 * The type Storage calculator.
 */
public class StorageCalculator extends DMStorageApi {


    /**
     * The constant storageCalculator.
     */
    public static StorageCalculator storageCalculator = null;

    public static StorageCalculator getInstance() {
        storageCalculator = storageCalculator == null ? new StorageCalculator() : storageCalculator;
        return storageCalculator;
    }

    @Override
    public boolean isStorageFull() {
        return false;
    }

    @Override
    public boolean isSpaceAvailable(Long size, String moduleName) {
        return true;
    }

    @Override
    public Long storageUsed() {
        Long spaceUsed = 0L;
        return spaceUsed;
    }

}
