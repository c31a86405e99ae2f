/*
 * Declares a second set of servlet request operations whose default bodies all throw a checked
 * Exception reading "Invalid Implementation is called". An implementing class overrides just the
 * operations it supports, and any other call fails at run time. Its validateAPIKey has the same
 * signature as the one in DCRequestHandlerInterface. SdpFactoryProvider.getSdpDCRequestHandler
 * returns an object cast to this type.
 */
package com.me.galderel.webclient.sdp.factory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * No method here is abstract, so a class can implement this interface while overriding none of it,
 * and every call would then throw.
 */
public interface SDPDCRequestHandlerInterface {

	/**
	 * The action string is final only inside this body; overrides may declare it without final.
	 */
	default void updateSDPDetails(HttpServletRequest request, HttpServletResponse response, final String action) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void addConfig(HttpServletRequest request, HttpServletResponse response, String action) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	/**
	 * Same name and parameter types as DCRequestHandlerInterface.validateAPIKey, so a class
	 * implementing both interfaces inherits two defaults and Java requires it to override this
	 * method.
	 */
	default boolean validateAPIKey(HttpServletRequest req, HttpServletResponse res, String action) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void addServerConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");

	}

	default void getDCServerVersionDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");

	}

	/**
	 * This one still declares throws Exception even though the signature wraps onto two lines.
	 */
	default void getIsDCUserLimitReachedDetails(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		throw new Exception("Invalid Implementation is called");

	}

	default void sendAddedPackageDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");

	}

	default void sendDCServerStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}
	
	default void createConfigration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	/**
	 * The default throws before it touches the request or the response, so nothing is written to
	 * the client unless an override does it.
	 */
	default void deleteCollection(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void sendAddedScriptsDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void sendScriptToCustomerDetails(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void sendPackageToCustomerDetails(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void configureRdsPromptSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	default void deleteAnnouncement(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}

	/**
	 * This is the last default; each one above follows the same pattern of throwing instead of
	 * acting.
	 */
	default void changeAnnouncementStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new Exception("Invalid Implementation is called");
	}


}
