package com.me.mdm.server.updates.osupdates;

/**
 * Contains the various policies of OS Update.
 */
public class OSUpdatePolicyConstants
{
	/**
	 * Policy types start at 1, so 0 matches no policy.
	 */
	public static final int POLICY_TYPE_DEFAULT = 1;
	public static final int POLICY_TYPE_INSTALL_IMMEDIATELY = 2;
	public static final int POLICY_TYPE_DEFER = 3;
	public static final int POLICY_TYPE_DOWNLOAD_INSTALL = 4;
}
