/*
 * Turns calls into the PersonalizationUtil image routines into HTTP results: success yields an
 * empty 200 response, and failures are logged and rethrown as DCAPIException with status 500. Two
 * IAMSecurityException messages are mapped to their own message keys, and any other failure gets
 * the generic profile picture key. getActiveSession separately reports a session count for the
 * user's account.
 */
package com.me.dcop.personalization.api.v1.service;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.sym.webclient.tools.RDSConnectionHandler;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.personalization.core.PersonalizationUtil;
import com.me.dcop.personalization.factory.PersonalizationService;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class PersonalizationServiceImpl implements PersonalizationService {
	
	protected static Logger logger = Logger.getLogger(PersonalizationServiceImpl.class.getName());
	
	@Override
	public Response saveUserImage(Map<String,String> imageDetails,DCUser dcUser,HttpServletRequest request) throws DCAPIException {
		try {
			PersonalizationUtil.saveUserImage(imageDetails,dcUser);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while saveUserDP ", ex);
			// Rethrown unchanged so that errors the util already raised, such as the 400 for
			// missing crop fields or a missing upload, keep their own status instead of becoming
			// 500.
			if (ex instanceof DCAPIException) {
                throw (DCAPIException) ex;
            } else if (ex instanceof IAMSecurityException) {
				// Only these two exact messages get specific keys; any other IAMSecurityException
				// falls through to the generic error below.
				if(ex.getMessage().equals("IMAGE_DIMENSIONS_EXCEEDED")) {
					throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 70601L, "ems.api.error.dimension_exceeded");

				}
				if(ex.getMessage().equals("SUBIMAGES_LIMIT_EXCEEDED")) {
					throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 70601L, "ems.api.error.image_limit_exceeded");

				}
			}
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 70601L, "dc.rest.api.profilepic.error");
		}
		return Response.ok().build();
	}
	
	@Override
	public Response deleteUserImage(DCUser dcUser,HttpServletRequest request) throws DCAPIException {
		try {
			PersonalizationUtil.deleteUserImage(dcUser);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while deleteUserDP ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 70601L, "dc.rest.api.profilepic.error");
		}
		return Response.ok().build(); 
	}
	
	/**
	 * Resolves the account ID for the user's login ID and returns a one-entry map whose count is
	 * the number of active sessions for that account. Any failure becomes an INTERNAL_ERROR
	 * DCAPIException carrying the original message.
	 */
	public Map<String, Object> getActiveSession(DCUser dcUser) throws DCAPIException {
		Map<String, Object> activeSessionMap;
		try {
			activeSessionMap = new HashMap<String, Object>(1);
			Long accountID = RDSConnectionHandler.getInstance().getAccountIdForLoginId(dcUser.getLoginID());
			activeSessionMap.put("count", DMOnPremiseUserUtil.getActiveSession(accountID).size());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting Active Session ", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, e.getMessage());
		}
		return activeSessionMap;
	}

	@Override
	public Response getUserImage(DCUser dcUser,boolean isFullImage) throws DCAPIException {
		try {
			return PersonalizationUtil.getUserImage(dcUser,isFullImage);
		} catch (Exception ex) {
			// Unlike saving, a DCAPIException or APIException from the util is not passed through,
			// and the two mapped cases throw before logging. Every other failure is logged and
			// uses 70602L instead of 70601L.
			if (ex instanceof IAMSecurityException) {
				if(ex.getMessage().equals("IMAGE_DIMENSIONS_EXCEEDED")) {
					throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 70601L, "ems.api.error.dimension_exceeded");

				}
				if(ex.getMessage().equals("SUBIMAGES_LIMIT_EXCEEDED")) {
					throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 70601L, "ems.api.error.image_limit_exceeded");

				}
			}
			logger.log(Level.WARNING, "Exception while gettingUserDP ", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 70602L, "dc.rest.api.profilepic.error");
		}
	}

}
