/*
 * Declares actions keyed by a user code: disabling and reactivating an account on behalf of an
 * acting user and request, plus reading and setting tour details. Every method returns a
 * string-keyed map.
 */
package com.me.ems.framework.uac.factory;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface UserActionService {

   public Map<String, Object> disableUserAccount(final Long userCode, final User user,final HttpServletRequest request) throws APIException;
   public Map<String, Object> reactivateUserAccount(final Long userCode, final User user,final HttpServletRequest request) throws APIException;
   public Map<String, Object> getTourDetails(final Long userCode) throws Exception;
   /**
    * Takes only a single chart-tour completion flag, and may throw any Exception rather than
    * APIException.
    */
   public Map<String, Object> setTourDetails(final Long userCode, final boolean chartTourCompletedValue) throws Exception;

}
