package com.adventnet.sym.server.admin;

/**
 * Event codes (EMSEvents.EVENT_CODE) of the scope of management alerts: computers added to and
 * deleted from the scope, and inactive computers notified of or deleted. Codes of the other
 * modules' alerts are in the 1000s (inventory) and 2900s (MSP); these take the 2000s.
 */
public class SoMPolicyEventConstants {
	public static final Long COMPUTER_ADDED = 2001L;
	public static final Long COMPUTER_DELETED = 2002L;
	public static final Long INACTIVE_COMPUTER_NOTIFICATION = 2003L;
	public static final Long INACTIVE_COMPUTER_DELETED_FROM_SOM = 2004L;
}
