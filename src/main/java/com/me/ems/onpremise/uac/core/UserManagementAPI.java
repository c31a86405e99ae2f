package com.me.ems.onpremise.uac.core;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.apikeymgmt.api.v1.model.IntegrationModel;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The product's part of managing the console's users (DM_USER_MANAGEMENT_API_CLASS): its records of a user
 * added, changed or deleted, the checks of the user form, and the groups, remote offices and integrations a
 * user is mapped to.
 */
public interface UserManagementAPI {

    /** Adds the product's records of the new login (loginID of the details) and its group mappings. */
    void addUser(JSONObject userDetails) throws Exception;

    /** The user's mappings as text, for the user list. */
    List<String> getMappingDetailsInString(Long loginId) throws Exception;

    /** Rewrites the product's records and group mappings of the login (loginID of the details). */
    void updateUser(JSONObject userDetails) throws Exception;

    /** Rejects user details whose scopes do not suit the product. */
    void validateUser(UserDetails userDetails) throws APIException;

    /** Tells the product that the default administrator's login is deleted, with its contact details. */
    void handleAdminUserDelete(Long loginID, HashMap userContactInfo);

    /** Deletes the user of the login (loginID of the details); false when it could not be deleted. */
    boolean deleteUser(JSONObject deleteUserJObj, HashMap userDelPII) throws Exception;

    /** The mobile device groups the user manages. */
    List getMobileUserMappingCustomGroup(Long loginID) throws Exception;

    /** The computer groups the user manages. */
    List getComputerUserMappingCustomGroup(Long loginID) throws Exception;

    /** The remote offices the user manages. */
    List getComputerUserMappingRemoteOffice(Long loginID) throws Exception;

    /** What the add user form shows beside the common fields. */
    Map<? extends String, ?> getAddUserDetails() throws Exception;

    /** The integrations whose credentials are linked to the user. */
    List<IntegrationModel> getUserIntegrationDetails(Long loginID) throws Exception;
}
