package com.me.dc.saml.core.servlet;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.saml.Auth;
import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Class to process saml response from IdP
 */
public class SamlResponseExtendedServlet extends HttpServlet
{
	private static Logger logger = Logger.getLogger("UserManagementLogger");
	/**
	 * Set from the request at the start of each processRequest call; being static, it holds one
	 * value for all requests.
	 */
	private static String contextPath = null;
	/**
	 * Request attribute key under which createFailedLogin records "SAML" before the failed login
	 * is audited.
	 */
	private static final String AUTHRULENAME = "AUTHRULE_NAME";

	/**
	 * Result of checkIfUserAlreadyLoggedIn, which compares the request principal with the name
	 * taken from the SAML response.
	 */
	protected enum loginStatus
	{
		UNAUTHENTICATED, SAME_USER_LOGGED_IN, DIFFERENT_USER_LOGGED_IN
	}

	/**
	 * processRequest
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		contextPath = SamlUtil.getContextPath(request);
		// When SAML is disabled, no Auth is built; the message goes into the existing session and
		// the browser returns to the context path.
		if (!SamlUtil.getSamlAuthHandler().isSamlEnabled(request))
		{
			logger.log(Level.INFO, "SAML authentication is disabled");
			request.getSession(false).setAttribute("saml_error_msg", "SAML Authentication is disabled");
			response.sendRedirect(contextPath);
			return;
		}

		// processResponse must run on this Auth before isAuthenticated and getNameId give
		// meaningful results.
		final Auth auth = new Auth(SamlUtil.getSamlAuthHandler().getSamlSettings(request), request, response);
		try
		{
			String domain = null;
			String name = null;
			String nameID = null;
			auth.processResponse();

			// Name and domain are parsed before the authentication check so the failure branch can
			// still audit with them; both may be null when the name ID is absent.
			final Properties accountProps = getAccountDetails(request, auth);
			name = accountProps.getProperty("userName");
			domain = accountProps.getProperty("domain");
			if (auth.isAuthenticated())
			{
				logger.log(Level.INFO, "SAML: SAML response has been Authenticated Successfully");

				request.getSession(false).setAttribute("saml", "true");
				request.getSession(false).setAttribute("login_status", "success");
				// This is the configured setting that names how the IdP identifies users, not the
				// asserted value itself.
				nameID = auth.getSettings().getIdpNameIDAttribute();
				logger.log(Level.INFO, "SAML: nameId={0} and name={1}", new String[] { nameID, SecurityUtil.getMaskedMailAddress(name) });

				// In mail mode the asserted name is a mail address; more than one AaaLogin row
				// makes it ambiguous and none means no account, and both cases stop here without
				// auditing.
				if (nameID != null && nameID.equalsIgnoreCase("mailID"))
				{
					DataObject dataObject = DCUserHandler.getAccountDOEmail(name, "System");

					if (dataObject != null && dataObject.size("AaaLogin") > 1)
					{
						logger.log(Level.SEVERE, "Multiple user with same mail ID exists.");
						request.getSession(false).setAttribute("login_status", "failed");
						request.getSession(false).setAttribute("skipSAML", "true");
						request.getSession(false).setAttribute("SAML_errorCode", I18N.getMsg("dc.saml.multiple_account_exists"));
						request.getSession(false).setAttribute("ERROR_MESSAGE", I18N.getMsg("dc.saml.multiple_account_exists"));
						request.getSession(false).setAttribute("saml_error_msg", I18N.getMsg("dc.saml.multiple_account_exists"));
						response.sendRedirect(request.getContextPath().isEmpty() ? "/" : contextPath);
						return;
					}
					else if (dataObject == null || dataObject.isEmpty())
					{
						logger.log(Level.SEVERE, "User account validation failed.");
						request.getSession(false).setAttribute("login_status", "failed");
						request.getSession(false).setAttribute("skipSAML", "true");
						request.getSession(false).setAttribute("SAML_errorCode", I18N.getMsg("dc.saml.no_account_exists"));
						request.getSession(false).setAttribute("ERROR_MESSAGE", "User account validation failed.");
						request.getSession(false).setAttribute("saml_error_msg", I18N.getMsg("dc.saml.no_account_exists"));
						response.sendRedirect(request.getContextPath().isEmpty() ? "/" : contextPath);
						return;
					}
					logger.log(Level.INFO, "getLoginNameForMail  starts");

					// The single login row is rebuilt as domain\name unless its domain is "-",
					// e.g. NAME "jdoe" with DOMAINNAME "corp" gives "corp\jdoe", while "-" leaves
					// "jdoe" with domain "-".
					Row aaaloginRow = dataObject.getRow("AaaLogin");
					name = (String) aaaloginRow.get("NAME");
					domain = (String) aaaloginRow.get("DOMAINNAME");
					if (domain != null && !(domain.equalsIgnoreCase("-")))
					{
						name = domain + "\\" + name;
					}
				}

				// Splits at the first backslash and lowercases the domain, e.g. "Corp\jdoe" gives
				// domain "corp" and name "jdoe"; a name from getAccountDetails reaches here only
				// if it still held a second backslash.
				if (name.contains("\\"))
				{
					domain = name.substring(0, name.indexOf('\\')).toLowerCase();
					name = name.substring(name.indexOf('\\') + 1);
					logger.log(Level.INFO, "SAML: Domain = {0} Name = {1} ", new String[] { domain, name });
				}
				else
				{
					logger.log(Level.INFO, "SAML: Domain = -- Name = {0}", name);
				}

				// check if the user is already logged in, if so direct him to product URL
				loginStatus status = checkIfUserAlreadyLoggedIn(name, domain, request);
				// The matching user keeps the current session and is sent to the root without a
				// new login.
				if (status == loginStatus.SAME_USER_LOGGED_IN)
				{
					logger.log(Level.INFO, "User already authenticated");
					response.sendRedirect("/");
					return;
				}
				else if (status == loginStatus.DIFFERENT_USER_LOGGED_IN)
				{
					// if a different user is logged in invalidate the session and recreate new session
					request.getSession().invalidate();
					// Invalidation dropped the attributes set above, so the fresh session is
					// marked as SAML again before the account check.
					request.getSession(true).setAttribute("saml", "true");
				}

				// check if there is a user account
				if (validateUserAccount(name, domain, request))
				{
					// set session attribute and do j_security check
					request.getSession(false).setAttribute("j_username", name);
					// The login name and domain are left in the session for the j_security_check
					// request this redirect leads to.
					request.getSession(false).setAttribute(PAM.DOMAINNAME, domain);
					String redirectURL = "j_security_check";
					response.sendRedirect(redirectURL);
				}
				else
				{
					// The flag was set on this request by validateUserAccount and selects the
					// disabled-account message over the no-account one.
					if (Boolean.TRUE.equals(request.getAttribute("SAML_ACCOUNT_DISABLED")))
					{
						logger.log(Level.SEVERE, "User account validation failed, User is disabled");
						request.getSession(false).setAttribute("SAML_errorCode",
								I18N.getMsg("desktopcentral.common.login.account_disabled_admin"));
						request.getSession(false).setAttribute("ERROR_MESSAGE", "User account validation failed, User is disabled");
						request.getSession(false).setAttribute("saml_error_msg",
								I18N.getMsg("desktopcentral.common.login.account_disabled_admin"));
					}
					else
					{
						logger.log(Level.SEVERE, "User account validation failed.");
						request.getSession(false).setAttribute("SAML_errorCode", I18N.getMsg("dc.saml.no_account_exists"));
						request.getSession(false).setAttribute("ERROR_MESSAGE", "User account validation failed.");
						request.getSession(false).setAttribute("saml_error_msg", I18N.getMsg("dc.saml.no_account_exists"));
					}
					// Audits with the resolved name and domain before the failure status is
					// stored.
					createFailedLogin(name, domain, request, auth);
					request.getSession(false).setAttribute("login_status", "failed");
					request.getSession(false).setAttribute("skipSAML", "true");
					response.sendRedirect(request.getContextPath().isEmpty() ? "/" : contextPath);
				}
			}
			else
			{
				// For an unauthenticated response any logged-in session is discarded and replaced,
				// so the failure attributes below land in a fresh session.
				loginStatus status = checkIfUserAlreadyLoggedIn(name, domain, request);
				if (status != loginStatus.UNAUTHENTICATED)
				{
					request.getSession().invalidate();
					request.getSession(true);
				}
				createFailedLogin(name, domain, request, auth);
				logger.log(Level.WARNING, "Authentication failed for user :: {0}", name);
				request.getSession(false).setAttribute("login_status", "failed");
				request.getSession(false).setAttribute("skipSAML", "true");
        		request.getSession(false).setAttribute("ERROR_MESSAGE", "Authentication failed");
        		request.getSession(false).setAttribute("SAML_errorCode", "Authentication failed");
        		request.getSession(false).setAttribute("saml_error_msg", "Authentication failed");
				response.sendRedirect(request.getContextPath().isEmpty() ? "/" : contextPath);
			}
		}
		catch (final Exception e)
		{
			// This path logs, stores the error in the session, redirects, and then rethrows, so
			// doGet and doPost wrap it again.
			logger.log(Level.WARNING, "Authentication failed for user :: {0}", auth.getNameId());
			logger.log(Level.WARNING, "Exception occurred :: ", e);
			request.getSession(false).setAttribute("ERROR_MESSAGE", e.getMessage());
			request.getSession(false).setAttribute("skipSAML", "true");
			if (e instanceof SamlException)
			{
				// SamlException carries its own error code, shown with a prefix; other exceptions
				// fall back to their message.
				request.getSession(false).setAttribute("SAML_errorCode", "Error Code : " + ((SamlException) e).getErrorCode());
			}
			else
			{
				request.getSession(false).setAttribute("SAML_errorCode", e.getMessage());
			}
			// saml_error_msg mirrors whichever SAML_errorCode value was just chosen.
			request.getSession(false).setAttribute("saml_error_msg", request.getSession(false).getAttribute("SAML_errorCode"));
			response.sendRedirect(request.getContextPath().isEmpty() ? "/" : contextPath);
			throw new ServletException("Exception occurred while processing response", e);
		}
	}

	/**
	 * Validate the User account.
	 * 
	 * @param userName
	 * @param domainName
	 * @param request
	 * @return {@code true} if user detail is of a valid user, else {@code false}
	 * @throws Exception
	 */
	private boolean validateUserAccount(final String userName, String domainName, final HttpServletRequest request) throws Exception
	{

		// A null domain is looked up as "-", the same placeholder the mail branch treats as no
		// domain.
		if (domainName == null)
		{
			domainName = "-";
		}
		final DataObject accountDO = DCUserHandler.getAccountDO(userName, "System", domainName);

		if (accountDO != null && !accountDO.isEmpty())
		{
			// The account status comes from the first AaaAccountStatusExtn row of the found
			// account.
			Row acctStatusRow = accountDO.getFirstRow("AaaAccountStatusExtn");
			// status 2 marks a disabled account
			if (acctStatusRow.getInt("STATUS").intValue() == 2)
			{
				request.setAttribute("SAML_ACCOUNT_DISABLED", Boolean.TRUE);
				return false;
			}
			return true;
		}
		logger.log(Level.WARNING, "No such Account Exists for user / domain  - {0} / {1}", new Object[] { userName, domainName });
		// FALSE here tells the caller to use the no-account message rather than the disabled one.
		request.setAttribute("SAML_ACCOUNT_DISABLED", Boolean.FALSE);
		return false;
	}

	/**
	 * Checks if the user is already logged in
	 * 
	 * @param userName
	 * @param domain
	 * @param request
	 * @return {@code loginStatus}
	 */
	private loginStatus checkIfUserAlreadyLoggedIn(final String userName, final String domain, final HttpServletRequest request)
	{
		// With no principal on the request, nobody is logged in, whatever the name.
		if (request.getUserPrincipal() == null)
		{
			return loginStatus.UNAUTHENTICATED;
		}
		else if (request.getUserPrincipal().getName().equalsIgnoreCase(userName))
		{
			// Same user requires a case-insensitive name match plus a domain equal to the current
			// credential's; a null domain always counts as a different user.
			if (domain != null && domain.equalsIgnoreCase(AuthUtil.getUserCredential().getDomainName()))
			{
				return loginStatus.SAME_USER_LOGGED_IN;
			}
		}

		return loginStatus.DIFFERENT_USER_LOGGED_IN;
	}

	/**
	 * get Account Details
	 * 
	 * @param request
	 * @param auth
	 * @return Properties
	 */
	protected Properties getAccountDetails(final HttpServletRequest request, final Auth auth)
	{
		// The domain key is set only when the name ID contains a backslash, with its case kept,
		// and userName is absent when the name ID is null, e.g. "Corp\jdoe" gives domain "Corp"
		// and userName "jdoe".
		final Properties accountProps = new Properties();
		String name;
		name = auth.getNameId();

		if (name != null && name.contains("\\"))
		{
			final String domain = name.substring(0, name.indexOf('\\'));
			name = name.substring(name.indexOf('\\') + 1);
			accountProps.setProperty("domain", domain);
			logger.log(Level.INFO, "SAML: Domain = {0} Name = {1} ", new String[] { domain, SecurityUtil.getMaskedMailAddress(name) });
		}
		else if (name != null)
		{
			logger.log(Level.INFO, "SAML: Domain = -- Name = {0}", SecurityUtil.getMaskedMailAddress(name));
		}

		if (name != null)
		{
			accountProps.setProperty("userName", name);
		}
		return accountProps;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		try
		{

			// GET and POST share the same processing; any exception is rethrown with its text in
			// the message but without the original attached as cause.
			processRequest(request, response);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			throw new ServletException("Exception during SAML authentication" + e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		try
		{

			// Same delegation as doGet, so responses posted by the IdP take the identical path.
			processRequest(request, response);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			throw new ServletException("Exception during SAML authentication" + e);
		}
	}

	/**
	 * Audit failed login
	 * 
	 * @param loginName
	 * @param domainName
	 * @param request
	 * @param auth
	 */
	protected void createFailedLogin(String loginName, String domainName, final HttpServletRequest request, final Auth auth)
	{
		try
		{
			// When no name was resolved, the response's name ID is parsed again so the audit still
			// records a name where one exists.
			if (loginName == null)
			{
				final Properties accountProps = getAccountDetails(request, auth);
				loginName = accountProps.getProperty("userName");
				domainName = accountProps.getProperty("domain");
			}

			request.setAttribute(AUTHRULENAME, "SAML");
			// Any exception from the audit is logged and swallowed below so the caller's failure
			// redirect still happens.
			AuthUtil.auditLoginStatus(loginName, "System", domainName, AuthUtil.LOGIN_STATUS.FAILED, request, null);
		}
		catch (final Exception e)
		{
			logger.log(Level.INFO, "Exception occured while creating failed login audit", e);
		}
	}

}
