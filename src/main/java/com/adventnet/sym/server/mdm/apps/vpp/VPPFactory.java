/*
 * Hands out new handlers for VPP client config, service config, assets, token data and managed
 * users. When the EnableVPPV2API feature flag is on, each getter returns the V2 subtype of its
 * handler. The flag is read once per factory instance and then used by every getter.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

import com.me.mdm.server.apps.ios.vpp.VPPClientConfigHandler;
import com.me.mdm.server.apps.ios.vpp.VPPTokenDataHandler;
import com.me.mdm.server.apps.ios.vpp.VPPV2ClientConfigHandler;
import com.me.mdm.server.apps.ios.vpp.VPPV2TokenDataHandler;
import com.me.mdm.server.util.MDMFeatureParamsHandler;

public class VPPFactory {

    /**
     * Set when the factory is constructed. A flag change takes effect only in factories created
     * after it.
     */
    private boolean isVPPV2Enabled = MDMFeatureParamsHandler.getInstance().isFeatureEnabled("EnableVPPV2API");

    public VPPClientConfigHandler getVPPClientConfigHandler () {
        return isVPPV2Enabled ? new VPPV2ClientConfigHandler() : new VPPClientConfigHandler();
    }

    public VPPServiceConfigHandler getVPPServiceConfigHandler () {
        return isVPPV2Enabled ? new VPPV2ServiceConfigHandler() : new VPPServiceConfigHandler();
    }

    public VPPAssetsHandler getVPPAssetHandler () {
        return isVPPV2Enabled ? new VPPV2AssetsHandler() : new VPPAssetsHandler();
    }

    public VPPTokenDataHandler getVPPTokenDataHandler () {
        return isVPPV2Enabled ? new VPPV2TokenDataHandler() : new VPPTokenDataHandler();
    }

    public VPPManagedUserHandler getVPPManagedUserHandler () {
        return isVPPV2Enabled ? new VPPV2ManagedUserHandler() : new VPPManagedUserHandler();
    }
}
