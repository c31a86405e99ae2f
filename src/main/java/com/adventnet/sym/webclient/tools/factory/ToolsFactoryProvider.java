/*
 * Returns the tools implementations by handing ImplementationFactory the standalone, probe and
 * summary class names from ToolsFactoryConstants, in that order. The result is cast to the
 * matching interface, so an object of another type makes the cast throw ClassCastException.
 */
package com.adventnet.sym.webclient.tools.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class ToolsFactoryProvider {
	public static RdsScrRecTransformerInterface getRdsScrRecTransformerImpl() {
		return (RdsScrRecTransformerInterface) ImplementationFactory.getImplementationClass(
				ToolsFactoryConstants.STANDALONE_RDS_SCR_REC_TRANSFORMER,
				ToolsFactoryConstants.PROBE_RDS_SCR_REC_TRANSFORMER,
				ToolsFactoryConstants.SUMMARY_RDS_SCR_REC_TRANSFORMER);
	}

	public static RemoteDesktopInterface getRemoteDesktopImpl() {
		return (RemoteDesktopInterface) ImplementationFactory.getImplementationClass(
				ToolsFactoryConstants.STANDALONE_REMOTE_DESKTOP_IMPL,
				ToolsFactoryConstants.PROBE_REMOTE_DESKTOP_IMPL,
				ToolsFactoryConstants.SUMMARY_REMOTE_DESKTOP_IMPL);
	}
}
