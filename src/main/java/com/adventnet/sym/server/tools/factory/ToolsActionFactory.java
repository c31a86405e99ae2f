/*
 * Returns the tools handler implementations by passing a standalone, a probe and a summary class
 * name, in that order, to ImplementationFactory and casting the result to the matching interface.
 * A returned object that does not implement that interface makes the cast throw
 * ClassCastException. Each call goes back to the factory, so nothing is cached here.
 */
package com.adventnet.sym.server.tools.factory;

import static com.adventnet.sym.server.tools.factory.ToolsActionFactoryConstants.*;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class ToolsActionFactory {

    public static RDSShadowUserSesInterface getRDSShadowUserSesHandlerImpl()  {
        return (RDSShadowUserSesInterface) ImplementationFactory.getImplementationClass( STANDALONE_RDS_SHADOW_USERS_SES_HANDLER, PROBE_RDS_SHADOW_USERS_SES_HANDLER, SUMMARY_RDS_SHADOW_USERS_SES_HANDLER);
    }

    public static RDSViewerListenerInterface getRDSViewerListenerImpl()  {
        return (RDSViewerListenerInterface) ImplementationFactory.getImplementationClass( STANDALONE_RDS_VIEWER_LISTENER_IMPL, PROBE_RDS_VIEWER_LISTENER_IMPL, SUMMARY_RDS_VIEWER_LISTENER_IMPL);
    }

    public static LiveConnectInterface getLiveConnectImpl()  {
        return (LiveConnectInterface) ImplementationFactory.getImplementationClass( STANDALONE_LIVECONNECT_IMPL, PROBE_LIVECONNECT_IMPL, SUMMARY_LIVECONNECT_IMPL);
    }

    public static RemoteRegistryInterface getRemoteRegistryImpl()  {
        return (RemoteRegistryInterface) ImplementationFactory.getImplementationClass( STANDALONE_REMOTE_REGISTRY_IMPL, PROBE_REMOTE_REGISTRY_IMPL, SUMMARY_REMOTE_REGISTRY_IMPL);
    }
}
