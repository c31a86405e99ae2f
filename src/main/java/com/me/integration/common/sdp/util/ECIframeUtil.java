/*
 * Answers session-based questions for the web client: whether the current login came through a
 * plugin or Jira embedding, whether the session's app name is one of the listed products, whether
 * the installed product codes include a blocked one, and whether the app name differs from
 * mspcenterlite. Each check reads session attributes or product codes, logs any exception and
 * falls back to a fixed answer instead of throwing.
 */
package com.me.integration.common.sdp.util;

import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ECIframeUtil {

	public static final boolean isIframeLogin = true;

	private static Logger logger = Logger
			.getLogger(ECIframeUtil.class.getName());

	/**
	 * A session marker equal to PLUGIN_LOGIN, or an isJiraLogin request parameter that parses as
	 * true, counts as a plugin login; the marker is then saved under isPuginLogin, so later
	 * requests pass without the parameter. With all three values absent the answer is false, and a
	 * parameter of "false" with no session values also gives false.
	 */
	public static boolean isIframeLogin(HttpServletRequest request) {
		try {
			String isPuginLogin = (String) WebclientAPIFactoryProvider
					.getSessionAPI().getSessionAttribute(request, "isPuginLogin");
			String isJiraLogin = (String) WebclientAPIFactoryProvider
					.getSessionAPI().getSessionAttribute(request,
							"isJiraLogin");
			String isJiraLoginParameter = request
					.getParameter("isJiraLogin");
			if (isPuginLogin == null && isJiraLogin == null
					&& isJiraLoginParameter == null) {
				isPuginLogin = "false";
			} else if ((isPuginLogin != null && isPuginLogin
					.equalsIgnoreCase("PLUGIN_LOGIN"))
					|| (isJiraLogin != null && isJiraLogin
							.equalsIgnoreCase("PLUGIN_LOGIN"))
					|| (isJiraLoginParameter != null && Boolean
							.valueOf(isJiraLoginParameter))) {
				isPuginLogin = "true";
				WebclientAPIFactoryProvider.getSessionAPI().addToSession(request, "isPuginLogin",
						"PLUGIN_LOGIN");
			}

			// Also reached when some value exists but nothing matched above, so a session
			// isPuginLogin holding "true" still returns true here.
			if (isPuginLogin != null && Boolean.valueOf(isPuginLogin).equals(true)) {
				return true;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
					"Unable to fetch isIframeLogin() method response :: ", ex);
		}
		return false;
	}

	private static List<String> productCode = Arrays.asList("Helpdesk",
			"AssetExplorer");

	public static boolean isIframeFeatureApplicable(HttpServletRequest request) {
		try {
			String IframeAppName = (String) WebclientAPIFactoryProvider
					.getSessionAPI().getSessionAttribute(request, "appname");
			for (String appName : productCode) {
				if (appName.equalsIgnoreCase(IframeAppName)) {
					return true;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
					"Unable to fetch isProductFeature() method response :: ", ex);
		}
		return false;
	}

	private static Set<String> unAllowedProducts = new HashSet<>(Arrays
			.asList("OSD"));

	/**
	 * Returns false as soon as any installed product code is in unAllowedProducts; an exception
	 * while reading the codes is logged and yields true.
	 */
	public static boolean allowedProducts() {
		try {
			List<String> productCodes = EMSProductUtil.getEMSProductCode();
			for (String code : productCodes) {
				if (unAllowedProducts.contains(code)) {
					return false;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
					"Unable to fetch allowedProduct() method response :: ", ex);
		}
		return true;
	}

	public static boolean nonMspCenterLite(HttpServletRequest request) {
		try {
			String IframeAppName = (String) WebclientAPIFactoryProvider
					.getSessionAPI().getSessionAttribute(request, "appname");
			// A missing appname throws here, and the catch then answers true, the same as any app
			// name other than mspcenterlite.
			if(!IframeAppName.equalsIgnoreCase("mspcenterlite")){
			return true;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
					"Unable to fetch isProductFeature() method response :: ", ex);
			return true;
		}
		return false;
	}
}
