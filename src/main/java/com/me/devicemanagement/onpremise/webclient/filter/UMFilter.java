/*
 * A servlet filter that does one-time bookkeeping after a login and blocks requests while a
 * password change is still pending. When the session carries a "loginTask" flag, doFilter records
 * the login: the logon count, the last login time, the license type, the plugin jump-to flag and
 * an audit event, and it can also close the user's other sessions. Any failure in these steps is
 * logged and dropped, and the flag is removed afterwards in every case. Then each request without
 * an Authorization header checks whether a password change is required. Unless its normalized URI
 * is excluded, it gets a 423 JSON error and never reaches the chain. init must run first, because
 * it builds the logger, session API, date format and exclusion data that doFilter relies on.
 */
package com.me.devicemanagement.onpremise.webclient.filter;

import com.adventnet.authentication.util.AuthUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.eventlog.EventLogThreadLocal;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.webclient.cache.SessionAPI;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;
import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.uac.core.UserManagementUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UMFilter implements Filter {
	private Logger logger;
	private SessionAPI sessionAPI;
	private SimpleDateFormat dateFormat;
	/**
	 * Starts as an empty list, so no URI is excluded by exact match when the init parameter is
	 * absent.
	 */
	private List<String> exclusionList = new ArrayList<>();
	/**
	 * Stays null when no regex init parameter is given, and isExcludedAsRegexURL then excludes
	 * nothing.
	 */
	private Pattern excludedRegexURLs = null;
	/**
	 * Read once in init, so a change to the product setting takes effect only when the filter is
	 * initialised again.
	 */
	private boolean isConcurrentSessionRestricted;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger = Logger.getLogger(UMFilter.class.getName());
		sessionAPI = WebclientAPIFactoryProvider.getSessionAPI();
		dateFormat = new SimpleDateFormat("MMM dd,yyyy hh:mm:ss a");
		String excludedURLs =filterConfig.getInitParameter("excludedURLs");
    	if (excludedURLs != null) {
    		// Split on commas only, and entries are compared verbatim: "/a, /b" yields " /b",
    		// which never equals a normalized URI.
    		exclusionList = Arrays.asList(excludedURLs.split(","));
		}
		String regex = filterConfig.getInitParameter("excludedRegexURLs");
	    if (regex != null) {          
				excludedRegexURLs = Pattern.compile(regex);
	    }
	    // parseBoolean gives true only for "true" in any letter case; any other value gives false.
	    isConcurrentSessionRestricted = Boolean.parseBoolean(SyMUtil.getProductSettingsProperty("concurrentSessionRestriction", "false"));
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse; 
		// A missing attribute becomes the text "null", which parses to false, so only an explicit
		// true marks the login request.
		boolean isLoginCall = Boolean.parseBoolean(String.valueOf(request.getSession().getAttribute("loginTask")));
		String authToken = request.getHeader("Authorization");
		String currURI = SecurityUtil.getNormalizedRequestURI(request);
		
		if (isLoginCall) {
			try {
				String remoteAddress = request.getRemoteAddr();
				// Reverse DNS lookup on every login; if the lookup fails, the address text itself
				// is returned.
				String hostName = InetAddress.getByName(remoteAddress)
						.getHostName();
				boolean isAWSLogin = SyMUtil.isAWSLogin();
				boolean isAwsDefaultPasswordChanged = SyMUtil
						.isAWSDefaultPasswordChanged();
				String loginUserName = ApiFactoryProvider
						.getAuthUtilAccessAPI().getLoginName();
				Long userID = ApiFactoryProvider.getAuthUtilAccessAPI()
						.getUserID();
				long time = System.currentTimeMillis();
				Date dt = new Date(time);
				if (isAWSLogin && !isAwsDefaultPasswordChanged) {
					logger.log(Level.FINE, "AMAZON INSTANCE - CHANGE DEFAULT PASSWORD");
					UserManagementUtil userManagementUtil = new UserManagementUtil();
					userManagementUtil
							.updateDefaultPasswordStatus(ApiFactoryProvider
									.getAuthUtilAccessAPI().getUserID(),
									true);
				}
				MSPWebClientUtil.setCustomerIDSummaryInCookie(request, response, "All");
				SyMUtil.writeLogonCountInFile();
				logger.log(Level.INFO,
						"The host {0} ( {1} ) is connected as {2} at {3}",
						new Object[] { hostName, remoteAddress, loginUserName,
								formatDate(dt) });

				// These helpers catch their own exceptions, so one failing helper does not skip
				// the next. An exception in the steps above goes to the outer catch and skips
				// everything left.
				updateLoginTime(time, userID);
				checkIfFreeEdition();
				handlePluginLogin(request);
				addLoginEvent(loginUserName, remoteAddress, hostName, request);
				if (isConcurrentSessionRestricted) {
					logger.log(Level.INFO, "Concurrent Session Restriction is enabled, so invalidating all other sessions for user: {0}", userID);
					AuthUtil.closeAllOtherSessions(request);
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception in UMFilter while login register", ex);
			} finally {
				// Runs even after an exception, so the bookkeeping happens at most once for each
				// login flag.
				request.getSession().removeAttribute("loginTask");
			}
		}
		// A request with a non-blank Authorization header, or the login request itself, skips the
		// password check and goes on down the chain.
		if(authToken==null || authToken.trim().isEmpty()) {
			if(!isLoginCall) {
				UserManagementUtil userManagementUtil = new UserManagementUtil();
				if(userManagementUtil.isPasswordChangeRequired()) {
					// An exact list match is tried first, then a regex search; either one lets the
					// request through.
					boolean isExcluded = exclusionList.contains(currURI) || isExcludedAsRegexURL(currURI);
					if (!isExcluded) {
						logger.log(Level.FINE,"UIRestrictionFilter : default admin password change required. So blocking url {0}",currURI);
						HttpServletResponse httpServletResponse = response;
						String errorCode  = "USER006";
						String remarks = "ems.admin.default_pwd";
						// A changed password policy takes priority, replacing USER006 and the
						// default-password remark with USER007 and its own remark.
						if(userManagementUtil.isPasswordPolicyChanged()) {
							errorCode  = "USER007";
							remarks="ems.admin.alerts.password_policy_changed";
						}
						APIException apiException = new APIException(errorCode ,remarks);
						// 423 Locked
						httpServletResponse.setStatus(423);
						httpServletResponse.setHeader("Content-Type",
								"application/json");
						PrintWriter printWriter = httpServletResponse.getWriter();
						printWriter
								.write(apiException.toJSONObject().toString());
						// Closing the writer ends the body, and the return keeps the request from
						// reaching the rest of the chain.
						printWriter.close();
						return;
					}
				}
			}
		}
		filterChain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void destroy() {
		exclusionList = null;
		excludedRegexURLs = null;
	}
	
	/**
	 * Errors are only logged, so a failed update never interrupts the login.
	 */
	private void updateLoginTime(Long time, Long userID){
		try {
            SyMUtil.updateUserParameter(userID, "lastLoginTime", String.valueOf(time));
        } catch (final Exception ex) {
        	logger.log(Level.SEVERE, "Exception while updating login time",ex);
        }
	}
	
	private void addLoginEvent(String loginUserName, String remoteAddr, String remoteHost,
			HttpServletRequest request) {
		
		try {
			boolean isDemoMode = ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
			final DCEventLogUtil eventUtil = DCEventLogUtil.getInstance();
			String i18n = "desktopcentral.webclient.filter.host_connected_msg";
			if(isDemoMode){
				// In demo mode the host is masked before it reaches both the event thread-local
				// and the remarks text.
				remoteHost = "***:***:***:***";
			}
			final String collectHost = SyMUtil.getSyMParameter("collect_hostname_enabled");
			// The source IP is always recorded; the host name is added only when the parameter
			// equals "true".
			EventLogThreadLocal.setSourceIpAddress(remoteAddr);
			if (collectHost.equals("true")) {
				EventLogThreadLocal.setSourceHostName(remoteHost);
			}
			String roleName = DMUserHandler.getRoleForUser(ApiFactoryProvider
					.getAuthUtilAccessAPI().getLoginID());
			Long customerId = MSPWebClientUtil.getCustomerID(request);
			// Values are joined with "@@@", e.g. host "pc1", user "admin", role "Admin" gives
			// "pc1@@@admin@@@Admin".
			Object remarksArgs = remoteHost+"@@@"+loginUserName+"@@@"+roleName;
			eventUtil.addEvent(
					718,
					loginUserName,null,i18n, remarksArgs, false, customerId);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while logging login event ", ex);
		}
	}
	
	private void checkIfFreeEdition(){
		try {
			if (FreeEditionHandler.getInstance().isFreeEdition()) {
				logger.log(Level.FINE,"This is FREE EDITION LICENSE.");
				SyMUtil.writeLicenseTypeInFile();
			} else {
				logger.log(Level.FINE,"This is not FREE EDITION LICENSE.");
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while checking whether free edition ", ex);
		}
	}
	
	private void handlePluginLogin(HttpServletRequest request) {
		// The attribute key is read exactly as written; any value other than "PLUGIN_LOGIN" leaves
		// the session unchanged.
		String isPluginLogin = (String)sessionAPI.getSessionAttribute(request, "isPuginLogin");
		if(isPluginLogin!=null && isPluginLogin.equals("PLUGIN_LOGIN")){
			String fromJumpTo = (String)sessionAPI.getSessionAttribute(request, "jumpto");
			if(fromJumpTo !=null && fromJumpTo.equalsIgnoreCase("true")){
				sessionAPI.addToSession(request, "jumpto", "true");
			} 
		}
	}
	private String formatDate(Date dt) {
		// SimpleDateFormat keeps mutable state and this one instance is shared by concurrent
		// requests, so formatting is serialized on it.
		synchronized (dateFormat) {
			return dateFormat.format(dt);
		}
	}
	private boolean isExcludedAsRegexURL(String currURL) {
		if (excludedRegexURLs != null) {
			// find() matches anywhere in the URI, so an unanchored pattern such as "/api" excludes
			// every URI that contains it.
			return excludedRegexURLs.matcher(currURL).find();
		}else{
			return false;
		}
	}

}
