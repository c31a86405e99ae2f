/*
 * Reports that no regulated upgrade is required, overriding the inherited decision.
 */
package com.me.galderel.server.customersupport.upgrade;

public class UpgradeTypeIdentifierImpl extends com.me.devicemanagement.onpremise.server.customersupport.upgrade.UpgradeTypeIdentifierImpl {
    @Override
    public boolean requiresRegulatedUpgrade(){
        return false;
    }
}
