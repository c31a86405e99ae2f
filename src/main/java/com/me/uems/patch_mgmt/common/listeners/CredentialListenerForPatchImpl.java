/*
 * Turns credential add and modify callbacks into JSON messages carrying the credential id, and
 * queues them for the patch listener processor with a different numeric code for each callback.
 */
package com.me.uems.patch_mgmt.common.listeners;

import com.me.devicemanagement.framework.server.admin.CredentialListener;
import com.me.uems.patch_mgmt.listener.PatchListenerDataProcessor;

import org.json.JSONObject;

public class CredentialListenerForPatchImpl implements CredentialListener {
    @Override
    public void credentialAdded(final Long id, final Long customerID) {
        // The customerID argument is not copied into the payload, so only the credential id is
        // queued.
        final JSONObject createCredentialDetails = new JSONObject();
        createCredentialDetails.put("credential_id", id);
        PatchListenerDataProcessor.addToPatchListenerQueue(createCredentialDetails, 21);
    }
    
    @Override
    public void credentialModified(final Long id) {
        final JSONObject modifyCredentialDetails = new JSONObject();
        modifyCredentialDetails.put("credential_id", id);
        PatchListenerDataProcessor.addToPatchListenerQueue(modifyCredentialDetails, 22);
    }
}
