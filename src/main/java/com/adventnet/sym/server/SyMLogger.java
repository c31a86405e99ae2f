package com.adventnet.sym.server;

import java.util.logging.Logger;

/**
 * The product's logger entry: the framework's SyMLogger (debug/info/warning/error with the source class
 * and method) plus the named loggers of the product's modules.
 */
public class SyMLogger extends com.me.devicemanagement.framework.server.logger.SyMLogger
{
	private static final Logger AD_LOGGER = Logger.getLogger("ADLogger");
	private static final Logger SOM_LOGGER = Logger.getLogger("SoMLogger");

	public static Logger getADLogger()
	{
		return AD_LOGGER;
	}

	public static Logger getSoMLogger()
	{
		return SOM_LOGGER;
	}
}
