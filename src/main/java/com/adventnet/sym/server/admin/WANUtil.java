package com.adventnet.sym.server.admin;

/**
 * The remote office lookups of {@link SoMWANUtil} for this product.
 */
public class WANUtil extends SoMWANUtil
{
	private static WANUtil wanUtil = null;

	public static synchronized WANUtil getInstance()
	{
		if (wanUtil == null)
		{
			wanUtil = new WANUtil();
		}
		return wanUtil;
	}
}
