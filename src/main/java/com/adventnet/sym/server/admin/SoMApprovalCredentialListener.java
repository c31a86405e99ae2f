package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.admin.CredentialListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Credential changes seen by the approval of computers. Nothing beside this listener shows
 * bookkeeping that approval keeps per credential, so it only logs the added and modified
 * credentials.
 */
public class SoMApprovalCredentialListener implements CredentialListener {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    @Override
    public void credentialAdded(Long credentialId, Long customerId) {
        LOGGER.log(Level.INFO, "SoMApprovalCredentialListener: credential {0} added for customer {1}", new Object[]{credentialId, customerId});
    }

    @Override
    public void credentialModified(Long credentialId) {
        LOGGER.log(Level.INFO, "SoMApprovalCredentialListener: credential {0} modified", credentialId);
    }
}
