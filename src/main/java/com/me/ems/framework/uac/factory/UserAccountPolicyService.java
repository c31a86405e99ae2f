/*
 * Contract for saving a user account policy for a user; implementations come from
 * UserAccountPolicyFactoryProvider and answer with a JAX-RS Response or throw APIException.
 */
package com.me.ems.framework.uac.factory;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.framework.uac.api.v1.model.UserAccountPolicy;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface UserAccountPolicyService {

   public Response saveUserAccountPolicyDetails(final UserAccountPolicy policy, final User user,final HttpServletRequest request)throws APIException;
}
