/*
 * Declares two helpdesk database-utility operations as default methods that each throw
 * DCAPIException with INVALID_IMPL_CALL, so only an implementation's overrides do work.
 * enableDependencyChanges declares throws Exception, so its callers must catch more than
 * DCAPIException.
 */
package com.me.dc.integration.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface SDPIntegDBUtilInterface {

	default Hashtable checkHelpdeskServerConnection(String applicationName, Map serverProps,
			HttpServletRequest request, Long customerId) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

	default void enableDependencyChanges(Properties properties, Long customerId, DCUser dcUser) throws Exception {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call");
	}

}
