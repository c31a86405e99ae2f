/*
 * Declares account upkeep operations: checking password expiry, disabling inactive or named users,
 * and flagging password changes for all users.
 */
package com.me.ems.onpremise.uac.factory;

public interface UserManagementService
{
    public boolean checkIfPasswordExpiredAndUpdate();
    
    public Boolean checkIfInactiveAndDisableUsers();

    public boolean disableUserByName(String userName, String authType, Integer accountStatus);
    
    public boolean updatePasswordChangeRequiredParamForAllUsers() ;


}
