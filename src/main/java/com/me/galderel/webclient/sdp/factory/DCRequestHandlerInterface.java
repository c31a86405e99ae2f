/*
 * Declares the request operations of a handler that reads an HttpServletRequest and writes to an
 * HttpServletResponse. Every default body throws a checked Exception with the same message. An
 * implementing class therefore overrides only the operations it serves, and a call to any other
 * one fails loudly instead of doing nothing. SdpFactoryProvider.getDCRequestHandler returns an
 * object cast to this type.
 */
package com.me.galderel.webclient.sdp.factory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Callers must handle or declare Exception for every method, because even an overridden method
 * keeps the throws Exception signature.
 */
public interface DCRequestHandlerInterface {

	/**
	 * Although it returns boolean, the default never produces a value, so a real true or false can
	 * only come from an override.
	 */
	default boolean validateAPIKey(HttpServletRequest request,HttpServletResponse response, String action) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}
	
	/**
	 * Like every default below, the body only throws, so an implementation that skips this
	 * override turns the call into a runtime failure.
	 */
	default void updateMailserverDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void synchronizePluginUser(HttpServletRequest request, HttpServletResponse res) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void updateCustomerID(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}
	
	default void addCustomer(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void updateCustomer(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void updateMapping(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void deleteMapping(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}
	
	default void getCustomerID(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void addBranchOffice(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

}
