/*
 * Returns the implementation of each tools service interface by passing three class names to
 * ImplementationFactory, in the order standalone, probe, summary, and casting the result. The
 * interface default methods throw INVALID_IMPL_CALL, so any method the resolved class does not
 * override fails at call time.
 */
package com.me.dcop.tools.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class ToolsFactoryProvider {
    
    private static SystemManagerOnPremiseInterface systemManagerOnPremiseInterface = null;

    public static RDSOnPremiseInterface getRDSOnPremiseImpl(){
        // No RDS probe variant exists, so the standalone class name is passed in the probe
        // position as well.
        return (RDSOnPremiseInterface) ImplementationFactory.getImplementationClass(ToolsFactoryConstants.RDS_ONPREMISE_STANDALONE_SERVICE , ToolsFactoryConstants.RDS_ONPREMISE_STANDALONE_SERVICE ,ToolsFactoryConstants.RDS_ONPREMISE_SUMMARY_SERVICE);
    }
    public static SystemManagerOnPremiseInterface getSystemManagerOnPremiseImpl(){
        return (SystemManagerOnPremiseInterface) ImplementationFactory.getImplementationClass(ToolsFactoryConstants.SM_ONPREMISE_STANDALONE_SERVICE , ToolsFactoryConstants.SM_ONPREMISE_PROBE_SERVICE ,ToolsFactoryConstants.SM_ONPREMISE_SUMMARY_SERVICE);
    }

    public static Registryinterface getRegistryImpl(){
        return (Registryinterface) ImplementationFactory.getImplementationClass(ToolsFactoryConstants.REGISTRY_STANDALONE_SERVICE , ToolsFactoryConstants.REGISTRY_PROBE_SERVICE ,ToolsFactoryConstants.REGISTRY_SUMMARY_SERVICE);
    }
}
