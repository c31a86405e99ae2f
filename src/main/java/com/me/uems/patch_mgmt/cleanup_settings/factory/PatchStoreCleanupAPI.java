/*
 * Declares deleting patches from DS per remote office or from the server store, and refreshing the
 * store directory size.
 */
package com.me.uems.patch_mgmt.cleanup_settings.factory;

import java.util.ArrayList;

public interface PatchStoreCleanupAPI {
    void deletePatchesFromDS(ArrayList patchDetails, Long remoteOfficeID) throws Exception;
    void deletePatchesFromServerStore(ArrayList patchIds);
    void updatePatchStoreDirSize();
}
