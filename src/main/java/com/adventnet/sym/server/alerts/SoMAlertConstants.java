package com.adventnet.sym.server.alerts;

/**
 * Alert constants of scope of management: the alerts raised about the number of computers a
 * customer manages against its licence.
 */
public class SoMAlertConstants {
	/**
	 * The customer's managed computers reached its allocated limit, and the limit was exceeded (mail
	 * to the administrator). Alert ids are boxed Longs kept below 128, where Long.valueOf hands out
	 * one shared instance per value, so ids from Long.valueOf compare equal with == as well.
	 */
	public static final Long ALLOCATED_LIMIT_REACHED = Long.valueOf(101);
	public static final Long COMPUTER_LIMIT_REACHED_MAIL_TO_ADMIN = Long.valueOf(102);

	/**
	 * The alert modules of scope of management (DCModule.MODULE_ID, DCAlertType.MODULE_ID): the
	 * managed computers and the remote offices. Boxed Integers like the other module ids
	 * (inventory 5, BitLocker 13), kept apart from them.
	 */
	public static final Integer SOM_MODULE_ID = Integer.valueOf(1);
	public static final Integer REMOTE_OFFICE_MODULE_ID = Integer.valueOf(2);
}
