/*
 * Contract for saving a notification policy for a user; implementations come from
 * NotificationPolicyFactoryProvider and answer with a JAX-RS Response or throw APIException.
 */
package com.me.ems.framework.uac.factory;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.NotificationPolicy;
import com.me.ems.framework.uac.api.v1.model.User;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface NotificationPolicyService {

   public Response saveNotificationPolicyDetails(NotificationPolicy policy, User user, HttpServletRequest request)
         throws APIException;
}
