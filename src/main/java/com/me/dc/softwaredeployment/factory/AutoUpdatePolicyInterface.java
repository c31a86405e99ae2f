/*
 * Declares two auto-update policy operations, getting a policy's details by id and checking
 * whether a policy is in use. Both default bodies throw DCAPIException with INVALID_IMPL_CALL, so
 * an implementation that does not override one fails when it is called.
 */
package com.me.dc.softwaredeployment.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.HashMap;

public interface AutoUpdatePolicyInterface {
	default public HashMap getAutoUpdatePolicyDetails(Long policyId) throws DCAPIException {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");		
	}

	default public boolean isPolicyInUse(Long policyId) throws Exception {
		throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
	}
}
