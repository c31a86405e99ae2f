package com.me.devicemanagement.onpremise.server.patch;

import com.me.devicemanagement.framework.server.api.PatchDBAPI;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

/**
 * The on-premise server's patch database: a sync runs through the server's patch DB sync task.
 */
public class PatchDBImpl implements PatchDBAPI {

    /** Runs the patch DB sync now, as the forced sync of the patch DB sync task does. */
    @Override
    public void updateDBSync() {
        PatchAPIFactoryProvider.getPatchDBSyncAPI().forceSync();
    }
}
