/*
 * Returns an AgentTrayIconInterface by passing the standalone, probe and summary class names, in
 * that order, to ImplementationFactory.getImplementationClass and casting its result. The factory
 * decides which of the three classes is used.
 */
package com.adventnet.sym.webclient.statusupdate.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class ServletFactoryProvider {
    public static AgentTrayIconInterface getAgentTrayIconObject() {
        return (com.adventnet.sym.webclient.statusupdate.factory.AgentTrayIconInterface)ImplementationFactory.getImplementationClass(com.adventnet.sym.webclient.statusupdate.factory.ServletFactoryConstants.STANDALONE_AGENT_TRAY_ICON_IMPL, com.adventnet.sym.webclient.statusupdate.factory.ServletFactoryConstants.PROBE_AGENT_TRAY_ICON_IMPL, com.adventnet.sym.webclient.statusupdate.factory.ServletFactoryConstants.SUMMARY_AGENT_TRAY_ICON_IMPL);
    }
}
