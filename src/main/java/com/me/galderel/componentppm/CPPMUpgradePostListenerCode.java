/*
 * Named listener codes, matching the values each upgrade listener returns.
 */
package com.me.galderel.componentppm;

public class CPPMUpgradePostListenerCode
{
	public static final int MAC_AGENT		=	10;
	
	public static final int SECURITY_ADDON	=	20;
	
	public static final int DS				=	30;
}
