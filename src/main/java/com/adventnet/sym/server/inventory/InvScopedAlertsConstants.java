/*
 * Holds shared string keys for scoped inventory alert targets, the key of the flag for the newer
 * alert flow, and two numeric scope-type codes; it has no state beyond these constants.
 */
package com.adventnet.sym.server.inventory;

public class InvScopedAlertsConstants
{
	public static final String TARGETDETAILS="targetDetails";
	public static final String SCOPEID="scopeID";
	public static final String SCOPETYPE="scopeType";
	public static final String TARGETDISPLAYNAME="targetDisplayName";
	public static final String TARGETIDS="targetIDs";
	public static final String TARGETID = "targetID";
	public static final String ISALLCOMPUTERSGROUP = "isAllComputersGroup";
	public static final String ISNEWALERTFLOW = "INV_NEW_ALERTS_FLOW";
	/**
	 * The two scope types use the distinct values 1 and 2, so a stored scope type matches exactly
	 * one of them.
	 */
	public static final long RO_SCOPE_TYPE = 1;
	public static final long CG_SCOPE_TYPE = 2;
}
