/*
 * Declares help-desk settings and ticket operations as default methods that each throw a
 * DCAPIException with the INVALID_IMPL_CALL code. An implementing class overrides only the
 * operations it supports, and a call to any operation it leaves alone fails with that error rather
 * than returning a value.
 */
package com.me.dc.integration.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface HelpDeskSettingsServiceInterface {
	
	/**
	 * Callers get this exception, never null, when an implementation lacks an override; the empty
	 * String array supplies no message arguments.
	 */
	default Hashtable getHelpDeskSettingsData(DCUser user, Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call", new String[0]);
    }
	
	default Response updateHelpDeskSettings(DCUser user, Long customerID, Map properties, HttpServletRequest request) throws DCAPIException { 
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call", new String[0]);
    }
	
	default ArrayList getTickets(Long resourceID, String status) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call", new String[0]);
    }
	
	default Hashtable addTicket(Long resourceID, Map properties, HttpServletRequest request) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call", new String[0]);
    }
	
	/**
	 * The default ignores every argument, including ticketID, and throws the same error as the
	 * other methods.
	 */
	default Response editTicket(Long resourceID, Map properties, String ticketID, HttpServletRequest request) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call", new String[0]);
    }
	
	default Response deleteTicket(Long resourceID, String requestID, HttpServletRequest request) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call", new String[0]);
    }
	
	default Response shiftTicket(Long resourceID, Map properties, HttpServletRequest request) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.api.invalid_impl_call", new String[0]);
    }
}
