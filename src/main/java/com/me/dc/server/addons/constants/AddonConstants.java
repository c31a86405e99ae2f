/*
 * Holds integer codes for the computer-added and computer-deleted listener kinds.
 */
package com.me.dc.server.addons.constants;

public class AddonConstants {
	
	public final static int COMPUTER_ADDED_LISTNER = 1;
	public final static int COMPUTER_DELETED_LISTNER = 2;
	
}
