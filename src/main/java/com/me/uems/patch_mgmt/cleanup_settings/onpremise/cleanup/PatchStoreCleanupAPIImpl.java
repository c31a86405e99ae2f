/*
 * Passes each cleanup call unchanged to a singleton helper: DS deletion goes to
 * PatchStoreCleanupUtil and may throw, while server-store deletion and the size refresh go to
 * CleanupUtil. The class holds no state, so any instance behaves the same.
 */
package com.me.uems.patch_mgmt.cleanup_settings.onpremise.cleanup;

import com.me.uems.patch_mgmt.cleanup_settings.factory.PatchStoreCleanupAPI;
import com.me.uems.patch_mgmt.cleanup_settings.util.PatchStoreCleanupUtil;

import java.util.ArrayList;

public class PatchStoreCleanupAPIImpl implements PatchStoreCleanupAPI {

    public PatchStoreCleanupAPIImpl() {
    }

    public void deletePatchesFromDS(ArrayList patchDetails, Long remoteOfficeID) throws Exception {
        PatchStoreCleanupUtil.getInstance().deletePatchesFromDS(patchDetails, remoteOfficeID);
    }

    public void deletePatchesFromServerStore(ArrayList patchIds) {
        CleanupUtil.getInstance().deletePatchesFromServerStore(patchIds);
    }

    public void updatePatchStoreDirSize() {
        CleanupUtil.getInstance().updatePatchStoreDirSize();
    }
}
