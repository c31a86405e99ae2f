package com.me.mdm.server.factory;

/**
 * Takes no input and declares no exceptions, so failures can only surface unchecked.
 */
public interface MdmUemRolesApi {
	
	/**
	 * It will synchronize the users Roles in UEM platform
	 */
	public void bulkSyncUmRoleAndAaaUserFromEc();

}
