/*
 * Handles credential events: adding a credential sets the IsTFABannerEnabled server parameter when
 * the TFA banner is on, and otherwise updates the secure-port enforcing date; modification does
 * nothing.
 */
package com.me.galderel.server.admin;

import com.me.devicemanagement.framework.server.admin.CredentialListener;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.onpremise.server.core.EnforceSecurePortUtil;
import com.me.ems.onpremise.uac.core.TFAUtil;

import java.util.logging.Logger;

public class DCCredentialListenerImpl implements CredentialListener {
    private static String sourceClass = DCCredentialListenerImpl.class.getName();
    private final Logger logger = Logger.getLogger( "AdminLogger" );

    @Override
    public void credentialAdded( Long credentialID, Long customerId) {
        String sourceMethod = "credentialAdded";
        logger.info( sourceClass + " : " + sourceMethod + ":: invoked" );
        // Exactly one of the two updates runs; credentialID and customerId are not used.
        if( TFAUtil.isTFABannerEnabled() ) {
            SyMUtil.updateServerParameter( "IsTFABannerEnabled", "true" );
        }
        else {
            EnforceSecurePortUtil.updateEnforcingDate();
        }
    }

    @Override
    public void credentialModified( Long credentialID ) {
    }
}
