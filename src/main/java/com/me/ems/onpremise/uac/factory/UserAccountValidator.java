/*
 * Holds validation hooks for adding, updating and deleting user accounts, most of them empty
 * defaults that an implementation may override. The only hook with a body is bulk deletion. It
 * rejects a list that contains the caller's own login or a login with no matching user. It also
 * rejects a deletion that would leave no other manually added admin.
 */
package com.me.ems.onpremise.uac.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;

import java.util.List;

import javax.ws.rs.core.Response;

public interface UserAccountValidator
{
    default void validateAddition(UserDetails details) throws APIException
    {
    }
    
    default void validateUpdate(UserDetails details) throws APIException
    {
    }
    
    default void validateDelete(Long loginId, User currentUser) throws APIException
    {
    }

    default void validateDelete(List<Long> loginIdList, User currentUser) throws APIException
    {
        // Read once and compared with each entry in turn, so checking stops at the first bad ID.
        long currentUserLoginId = currentUser.getLoginID();
        for(Long loginId : loginIdList) {
        	if (loginId.longValue() == currentUserLoginId)
        	{
        		throw new APIException(Response.Status.BAD_REQUEST, "UAC030", "The currently logged in user cannot be deleted");
        	}
        	try
            {
                // The result is discarded, and any exception from the lookup is reported as a
                // missing user.
                DMUserHandler.getDCUserID(loginId).longValue();
            }
            catch (Exception e)
            {
                throw new APIException(Response.Status.BAD_REQUEST, "UAC003", "User with loginID " + loginId + " does not exist");
            }
        }
        // The NOT_IN criteria excludes every listed login ID.
        try { 
        		// Another manually added admin must remain besides the users being deleted
        		if(!DMUserHandler.isOtherManuallyAddedAdminUserAvailable(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIdList.toArray(), QueryConstants.NOT_IN))) {
        			throw new APIException(Response.Status.BAD_REQUEST, "UAC029", I18N.getMsg("ems.user.uac.aduserprovision.atleast_one_local_admin_should_be_available"));
        			}
        	}
        catch(APIException ex) {
        	// Rethrown as is, so the UAC029 rejection is not turned into the generic internal
        	// error below.
        	throw ex;
        }catch (Exception e)
        {
            // Any other failure in the admin check becomes a 500.
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    /**
     * Unlike the other hooks, this one may throw any Exception.
     */
    default void runCommonValidation(UserDetails details) throws Exception
    {

    }
    
    default void validateUserAddition(UserDetails details) throws APIException
    {
    }
}
