/*
 * Contract for storing and reading the password policy; implementations are selected by
 * PasswordPolicyFactoryProvider.
 */
package com.me.ems.framework.uac.factory;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.PasswordPolicy;
import com.me.ems.framework.uac.api.v1.model.User;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface PasswordPolicyService {

   public Response savePasswordPolicyDetails(final PasswordPolicy policy, final User user,final HttpServletRequest request) throws APIException;
   /**
    * Takes no user or request, unlike the save method.
    */
   public PasswordPolicy getPasswordPolicyDetails() throws APIException;
}
