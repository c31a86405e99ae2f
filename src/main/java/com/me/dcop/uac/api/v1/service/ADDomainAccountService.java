/*
 * Manages the Active Directory domains used for AD authentication: it adds, reads, updates,
 * deletes and lists rows of the ActiveDirectoryInfo table. Alongside each row it keeps SyM
 * parameters: the AD domain name under "AD_AUTH_DOMAIN_MSP_" plus the row's AD_ID, the default
 * domain name, and a multi-domain switch. Add and update first check the credentials through
 * DomainHandler, then write the row through SoMADUtil. getADDomainDetails is the shared lookup
 * that update, delete and setting the default rely on to find a row, check its password and learn
 * whether logins exist. Update and delete use that last answer to refuse changes while users exist
 * under the domain.
 */
package com.me.dcop.uac.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ADDomainAccountService {
	
	/**
	 * Shared by every method here for warnings about failed steps and info messages on setting
	 * changes.
	 */
	private static Logger logger = Logger.getLogger("UserManagementLogger");
	/**
	 * Takes string values from the request map ("useSSL" is read as a String) and returns
	 * domainAdded, domainName in lower case and resourceID. Checks run in this order: the
	 * multi-domain limit, a duplicate name, then live credential validation, and only then the
	 * write, so a rejected request leaves no row behind.
	 */
	public Map addAdDomain(Map domainDetails, String user) throws DCAPIException {
		Map responseMap = new HashMap();
		try {
			String dcName = (String) domainDetails.get("dcName");
			String domainName = (String) domainDetails.get("domainName");
			String adDomainName = (String) domainDetails.get("adDomainName");
			String userName = (String) domainDetails.get("username");
			String password = (String) domainDetails.get("password");
			// The password is encrypted before any validation, but only the encrypted form is
			// handed to SoMADUtil; the plain value is still needed for validatePassWordForDomain.
			String encryptedPassword = ApiFactoryProvider.getCryptoAPI().encrypt(password, 9);
			// 389 and 636 are the standard LDAP and LDAPS ports. Without SSL any supplied
			// portNumber is ignored; with SSL and no portNumber the port becomes 636.
			Integer portNo = 389;
			// Boolean.valueOf returns false for a missing or null "useSSL", so an absent flag
			// means plain LDAP.
			Boolean isSSL = Boolean.valueOf((String) domainDetails.get("useSSL"));
			if (isSSL) {
				portNo = Integer.parseInt(String.valueOf(domainDetails.getOrDefault("portNumber", 636)));
			}
			// A null criteria fetches every configured domain
			Criteria domainCri = null;
			DataObject domainObj = SyMUtil.getPersistence().get("ActiveDirectoryInfo", domainCri);
			String multiDomainSupportEnabled = SyMUtil.getSyMParameter("MULTI_DOMAIN_AD_AUTH_ENABLED_MSP");
			// An existing row blocks the add unless the parameter is set to something other than
			// "false". For example, one stored domain and no parameter gives PRECONDITION_FAILED.
			if (!domainObj.isEmpty() && (multiDomainSupportEnabled == null || multiDomainSupportEnabled.equalsIgnoreCase("false"))) {
				throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.DOMAIN_VALIDATION_ERROR, "dc.msp.ad_domain_addition_restrict", new String[0]);
			}
			// Checks the requested name against DEFAULTDOMAIN so the same domain cannot be stored
			// twice.
			domainCri = new Criteria(Column.getColumn("ActiveDirectoryInfo", "DEFAULTDOMAIN"), domainName, QueryConstants.EQUAL, false);
			domainObj = SyMUtil.getPersistence().get("ActiveDirectoryInfo", domainCri);
			if (!domainObj.isEmpty()) {
				throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.DOMAIN_VALIDATION_ERROR, "desktopcentral.webclient.admin.som.addDomain.Domain_name_already_exists", new String[0]);
			}
			Map validationMap = DomainHandler.getInstance().validatePassWordForDomain(null, domainName, adDomainName, dcName, userName, password, 2, isSSL, portNo);
			Boolean isPasswordValid = (Boolean) validationMap.get("VALID_PASSWORD");
			if (!isPasswordValid.booleanValue()) {
				String errorMessage = (String) validationMap.get("ERROR_MESSAGE");
				// The SSL-certificate failure is told apart from other failures by its localized
				// text. It is then replaced with the REST-specific message, and a reference URI is
				// added to the exception.
				if (errorMessage.equalsIgnoreCase(I18N.getMsg("dc.webclient.admin.som.addDomain.SSL_failure", new Object[0]))) {
					errorMessage = I18N.getMsg("dc.rest.api.som.domain.addDomain.SSL_failure", new Object[0]);
					String referenceURI = "https://support.example/docs/ldap-ssl-certificate-not-found.html?dcmspi&amp;did=DIDNotAvailable";
					throw new DCAPIException(Response.Status.EXPECTATION_FAILED, referenceURI, DCAPIErrorCodes.DOMAIN_VALIDATION_ERROR, errorMessage, new String[0]);
				}
				throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.DOMAIN_VALIDATION_ERROR, errorMessage, new String[0]);
			}
			// The AD domain name is not passed here; it is stored separately as a SyM parameter
			// once the new row's ID is known.
			boolean isAdded = SoMADUtil.getInstance().addOrUpdateActiveDirectoryInfo(domainName, dcName, "", userName, encryptedPassword, isSSL.booleanValue(), portNo.intValue());
			logger.log(Level.WARNING, "Added/modify  domain " + domainName + " for AD Authentication " + isAdded);
			responseMap.put("domainAdded", isAdded);
			responseMap.put("domainName", domainName.toLowerCase());
			if (!isAdded) {
				logger.log(Level.WARNING, "Exception while adding AD domain for AD Authentication :" + domainName);
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "desktopcentral.common.aad.generic_error", new String[0]);
			}
			// The new row's AD_ID is found again by name, because the add call returns only a
			// boolean. This lookup also validates the credentials a second time and queries
			// logins. If it finds nothing, the ID is "" and the parameter name becomes
			// "AD_AUTH_DOMAIN_MSP_".
			String domainID = getADDomainDetails(null, domainName, Boolean.valueOf(false)).getOrDefault("adDomainID", "").toString();
			responseMap.put("resourceID", domainID);
			String paramName = "AD_AUTH_DOMAIN_MSP_" + domainID;
			SyMUtil.updateSyMParameter(paramName, adDomainName);
			DCEventLogUtil.getInstance().addEvent(Integer.valueOf(722), user, null, "dc.msp.ad_domain.event_logs.domain_add_log", domainName, true);
		} catch (DCAPIException ex) {
			throw ex;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while adding AD domain for AD Authentication, ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.common.msg.internal_error", new String[0]);
		} 
			return responseMap;
	}

	/**
	 * Looks up one domain by AD_ID, by name, or by both, and returns its settings together with a
	 * live credential check and the login information from isDomainUsersAvailable. With both keys
	 * null it uses the default-domain parameter if one is set, and otherwise runs with no
	 * criteria. In every case only the first row returned is used. The decrypted password is added
	 * as "domainPassword" only when isPassWordRequired is true, so a null flag fails with a 500.
	 */
	public Map getADDomainDetails(Long domainID, String domain, Boolean isPassWordRequired) throws DCAPIException {
		Map domainDetails = new HashMap();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("ActiveDirectoryInfo"));
			query.addSelectColumn(new Column("ActiveDirectoryInfo", "*"));
			Criteria domainCri = null;
			if (domainID != null) {
				domainCri = new Criteria(Column.getColumn("ActiveDirectoryInfo", "AD_ID"), domainID, QueryConstants.EQUAL);
				query.setCriteria(domainCri);
			}
			if (domain != null) {
				Criteria domainNameCri = new Criteria(Column.getColumn("ActiveDirectoryInfo", "DEFAULTDOMAIN"), domain, QueryConstants.EQUAL, false);
				// When both keys are given they are ANDed. For example, domainID 5 with domain
				// "corp" matches only if row 5 is named "corp"; otherwise the lookup throws
				// NO_SUCH_DOMAIN.
				domainCri = (domainCri == null) ? domainNameCri : domainCri.and(domainNameCri);
				query.setCriteria(domainCri);
			}
			String defaultDomain = SyMUtil.getSyMParameter("DEFAULT_DOMAIN_AD_AUTH_MSP");
			// Falls back to the default domain only when neither key was given, so an explicit key
			// is never overridden.
			if (domainID == null && domain == null && defaultDomain != null && !defaultDomain.isEmpty()) {
				Criteria domainNameCri = new Criteria(Column.getColumn("ActiveDirectoryInfo", "DEFAULTDOMAIN"), defaultDomain, QueryConstants.EQUAL, false);
				query.setCriteria(domainNameCri);
			}
			DataObject dobj = SyMUtil.getPersistence().get(query);
			if (!dobj.isEmpty()) {
				Row domainRow = dobj.getFirstRow("ActiveDirectoryInfo");
				if (domainRow != null) {
					Long adDomainID = (Long)domainRow.get("AD_ID");
					String domainName = (String)domainRow.get("DEFAULTDOMAIN");
					String adDomainName = SyMUtil.getSyMParameter("AD_AUTH_DOMAIN_MSP_" + adDomainID);
					String dcName = (String)domainRow.get("SERVERNAME");
					String userName = (String)domainRow.get("USERNAME");
					String encryptedPassword = (String)domainRow.get("PASSWORD");
					Boolean isSSL = (Boolean)domainRow.get("ISSSL");
					int portNo = ((Integer)domainRow.get("port")).intValue();
					String password = ApiFactoryProvider.getCryptoAPI().decrypt(encryptedPassword, 9);
					domainDetails.put("adDomainID", adDomainID);
					domainDetails.put("dcName", dcName);
					domainDetails.put("domainName", domainName);
					domainDetails.put("username", userName);
					domainDetails.put("adDomainName", adDomainName);
					domainDetails.put("useSSL", isSSL);
					domainDetails.put("portNumber", Integer.valueOf(portNo));
					if (isPassWordRequired.booleanValue()) {
						domainDetails.put("domainPassword", password);
					}
					// Each lookup makes a live directory call to check the stored credentials. The
					// outcome is reported as validPassword and errorMessage rather than thrown,
					// with "--" when no message is returned.
					Map validationMap = DomainHandler.getInstance().validatePassWordForDomain(null, domainName, adDomainName, dcName, userName, password, 2, isSSL, portNo);
					if (!validationMap.isEmpty()) {
						domainDetails.put("validPassword", validationMap.getOrDefault("VALID_PASSWORD", Boolean.valueOf(false)));
						domainDetails.put("errorMessage", validationMap.getOrDefault("ERROR_MESSAGE", "--"));
					}
					// Adds isUserAdded, which isDomainUsersAvailable always sets, and addedUsers
					// when any logins match. Update and delete read these keys.
					domainDetails.putAll(isDomainUsersAvailable(adDomainID));
				} 
			} else if (domainID != null || domain != null) {
				logger.log(Level.WARNING, "Domain details not available ");
				throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.NO_SUCH_DOMAIN, "dc.rep.domainReports.no_domain_detail", new String[0]);
			} 
		} catch (DCAPIException ex) {
			throw ex;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting AD domain for AD Authentication ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.common.msg.internal_error", new String[0]);
		} 
			return domainDetails;
	}

	/**
	 * Requires "domainID" in the map; a missing value makes toString fail, which ends as a generic
	 * 500. Other fields are read as in addAdDomain, but an empty or missing password means "keep
	 * the stored one". That is why the existing row is fetched with its decrypted password.
	 */
	public Map updateAdDomain(Map domainDetails, String user) throws DCAPIException {
		Map resultMap = new HashMap();
		try {
			Long domainID = Long.valueOf(domainDetails.get("domainID").toString());
			String dcName = (String) domainDetails.get("dcName");
			String domainName = (String) domainDetails.get("domainName");
			String adDomainName = (String) domainDetails.get("adDomainName");
			String userName = (String) domainDetails.get("username");
			String password = (String) domainDetails.getOrDefault("password", "");
			Integer portNo = 389;
			Boolean isSSL = Boolean.valueOf((String) domainDetails.get("useSSL"));
			if (isSSL) {
				portNo = Integer.parseInt(String.valueOf(domainDetails.getOrDefault("portNumber", 636)));
			}
			Map validateMap = getADDomainDetails(domainID, null, Boolean.valueOf(true));
			if (validateMap.isEmpty()) {
				logger.log(Level.WARNING, "Domain details not available " + domainName);
				throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.NO_SUCH_DOMAIN, "dc.rep.domainReports.no_domain_detail", new String[0]);
			}
			String oldAdDomainName = validateMap.getOrDefault("adDomainName", "").toString();
			String oldDomainName = validateMap.getOrDefault("domainName", "").toString();
			Boolean isUsersAdded = (Boolean)validateMap.get("isUserAdded");
			// While logins exist under the domain, the domain name and AD domain name may change
			// only in letter case, since both comparisons ignore case. Changing the server, user,
			// password, SSL flag or port is still allowed.
			if (isUsersAdded.booleanValue() && (!adDomainName.equalsIgnoreCase(oldAdDomainName) || !domainName.equalsIgnoreCase(oldDomainName))) {
				logger.log(Level.WARNING, "Unable to update the AD Domain details. Users are available under this domain :" + domainName);
				throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.DOMAIN_VALIDATION_ERROR, "dc.msp.ad_update_domain", new String[0]);
			}
			// Falls back to the stored password. If that is empty too, validation is skipped and
			// an empty password is encrypted and saved.
			password = password.isEmpty() ? validateMap.getOrDefault("domainPassword", "").toString() : password;
			if (!password.isEmpty()) {
				Map validationMap = DomainHandler.getInstance().validatePassWordForDomain(null, domainName, adDomainName, dcName, userName, password, 2, isSSL, portNo);
				Boolean isPasswordValid = (Boolean) validationMap.get("VALID_PASSWORD");
				if (!isPasswordValid.booleanValue()) {
					String errorMessage = (String) validationMap.get("ERROR_MESSAGE");
					if (errorMessage.equalsIgnoreCase(I18N.getMsg("dc.webclient.admin.som.addDomain.SSL_failure", new Object[0]))) {
						errorMessage = I18N.getMsg("dc.rest.api.som.domain.addDomain.SSL_failure", new Object[0]);
						String referenceURI = "https://support.example/docs/ldap-ssl-certificate-not-found.html?dcmspi&amp;did=DIDNotAvailable";
						throw new DCAPIException(Response.Status.EXPECTATION_FAILED, referenceURI, DCAPIErrorCodes.DOMAIN_VALIDATION_ERROR, errorMessage, new String[0]);
					} 
					throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.DOMAIN_VALIDATION_ERROR, errorMessage, new String[0]);
				} 
			} 
			String encryptedPassword = ApiFactoryProvider.getCryptoAPI().encrypt(password, 9);
			boolean isModified = SoMADUtil.getInstance().addOrUpdateActiveDirectoryInfo(domainID, domainName, dcName, "", userName, encryptedPassword, isSSL.booleanValue(), portNo.intValue());
			logger.log(Level.WARNING, "Modify  domain " + domainName + " for AD Authentication :" + isModified);
			if (!isModified) {
				logger.log(Level.WARNING, "Unable to update the AD domain details ");
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "desktopcentral.common.aad.generic_error", new String[0]);
			}
			// The AD domain name lives only in this parameter, so it is rewritten on every update
			// even when unchanged.
			String paramName = "AD_AUTH_DOMAIN_MSP_" + domainID;
			SyMUtil.updateSyMParameter(paramName, adDomainName);
			String defaultDomain = SyMUtil.getSyMParameter("DEFAULT_DOMAIN_AD_AUTH_MSP");
			// Keeps the default-domain parameter pointing at this row when the update renames it.
			// The old name is compared without regard to case.
			if (defaultDomain != null && !defaultDomain.isEmpty() && defaultDomain.equalsIgnoreCase(oldDomainName)) {
				SyMUtil.updateSyMParameter("DEFAULT_DOMAIN_AD_AUTH_MSP", domainName);
			}
			resultMap.put("domainName", domainName);
			resultMap.put("resourceID", domainID);
			DCEventLogUtil.getInstance().addEvent(Integer.valueOf(723), user, null, "dc.admin.som.event_logs.domain_update_log", domainName, true);
		} catch (DCAPIException ex) {
			throw ex;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while updating AD domain for AD Authentication  ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.common.msg.internal_error", new String[0]);
		} 
			return resultMap;
	}

	/**
	 * getADDomainDetails throws NO_SUCH_DOMAIN for an unknown ID, so the steps below run only for
	 * an existing row. Deletion is refused while logins reference the domain name.
	 */
	public void deleteAdDomain(Long domainID, String userName) throws DCAPIException {
		try {
			Map validateMap = getADDomainDetails(domainID, null, Boolean.valueOf(false));
			Boolean isUserAdded = (Boolean)validateMap.get("isUserAdded");
			if (isUserAdded.booleanValue()) {
				logger.log(Level.WARNING, "Unable to delete the AD Domain. Users are available under this domain :" + domainID);
				throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.DOMAIN_VALIDATION_ERROR, "dc.msp.ad_remove_domain", new String[0]);
			}
			Criteria domainCri = new Criteria(Column.getColumn("ActiveDirectoryInfo", "AD_ID"), domainID, QueryConstants.EQUAL);
			// Removes the row first, then its AD-domain parameter, then the default-domain
			// parameter if it named this domain. This way no parameter is left pointing at a
			// deleted row.
			SyMUtil.getPersistence().delete(domainCri);
			SyMUtil.deleteSyMParameter("AD_AUTH_DOMAIN_MSP_" + domainID);
			String domainName = (String)validateMap.get("domainName");
			String defaultDomain = SyMUtil.getSyMParameter("DEFAULT_DOMAIN_AD_AUTH_MSP");
			if (defaultDomain != null && !defaultDomain.isEmpty() && defaultDomain.equalsIgnoreCase(domainName)) {
				logger.log(Level.WARNING, "Domain is set as default. Deleting default domain :" + domainID);
				SyMUtil.deleteSyMParameter("DEFAULT_DOMAIN_AD_AUTH_MSP");
			} 
			String i18n = "dc.msp.ad_domain_has_been_removed_successfully_message";
			// The domain name and the acting user are joined with "@@@" into one remarks value for
			// the event-log message.
			Object remarksArgs = domainName + "@@@" + userName;
			DCEventLogUtil.getInstance().addEvent(Integer.valueOf(724), userName, null, i18n, remarksArgs, true);
		} catch (DCAPIException ex) {
			throw ex;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while deleting AD domain for AD Authentication  ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.common.msg.internal_error", new String[0]);
		} 
	
	}


	/**
	 * A login counts as belonging to the domain when its AaaLogin DOMAINNAME equals the row's
	 * DEFAULTDOMAIN, through an inner join. The result always holds isUserAdded. addedUsers, the
	 * list of login NAME values, is present only when at least one login matches.
	 */
	public Map isDomainUsersAvailable(Long domainID) throws DCAPIException {
		Map validationMap = new HashMap();
		validationMap.put("isUserAdded", Boolean.valueOf(false));
		try {
			SelectQuery query = new SelectQueryImpl(new Table("ActiveDirectoryInfo"));
			query.addJoin(new Join("ActiveDirectoryInfo", "AaaLogin", new String[] { "DEFAULTDOMAIN" }, new String[] { "DOMAINNAME" }, Join.INNER_JOIN));
			Criteria domainCri = new Criteria(Column.getColumn("ActiveDirectoryInfo", "AD_ID"), domainID, QueryConstants.EQUAL);
			// Selects columns from both joined tables so that the AaaLogin rows, and their NAME
			// values, are present in the result.
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(domainCri);
			DataObject domainObj = SyMUtil.getPersistence().get(query);
			if (!domainObj.isEmpty()) {
				validationMap.put("isUserAdded", Boolean.valueOf(true));
				Iterator iterator = domainObj.getRows("AaaLogin");
				List userList = new ArrayList();
				while (iterator.hasNext()) {
					Row userRow = (Row)iterator.next();
					userList.add(userRow.get("NAME").toString());
				} 
				validationMap.put("addedUsers", userList);
			} 
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while deleting AD domain for AD Authentication ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.common.msg.internal_error", new String[0]);
		} 
			return validationMap;
	}

	/**
	 * Returns one map per stored domain holding only domainID and domainName. Unlike
	 * getADDomainDetails it makes no directory calls and returns no credentials; with no rows it
	 * returns an empty list.
	 */
	public List getADDomainList() throws DCAPIException {
		List detailsList = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("ActiveDirectoryInfo"));
			query.addSelectColumn(new Column("ActiveDirectoryInfo", "*"));
			DataObject dobj = SyMUtil.getPersistence().get(query);
			if (!dobj.isEmpty()) {
				Iterator iterator = dobj.getRows("ActiveDirectoryInfo");
				while (iterator.hasNext()) {
					Row domainRow = (Row)iterator.next();
					if (domainRow != null) {
						Map domainDetails = new HashMap();
						Long adDomainID = (Long)domainRow.get("AD_ID");
						String domainName = (String)domainRow.get("DEFAULTDOMAIN");
						domainDetails.put("domainID", adDomainID);
						domainDetails.put("domainName", domainName);
						detailsList.add(domainDetails);
					} 
				} 
			} 
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting AD domains list for AD Authentication ", e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.common.msg.internal_error", new String[0]);
		} 
			return detailsList;
	}

	/**
	 * Stores the flag as the text of String.valueOf; addAdDomain reads this parameter before
	 * allowing a second domain.
	 */
	public void enableMultiDomain(Boolean enableMultiDomain) {
		SyMUtil.updateSyMParameter("MULTI_DOMAIN_AD_AUTH_ENABLED_MSP", String.valueOf(enableMultiDomain));
		logger.log(Level.INFO, "Multi domain support enabled for AD Authentication  :" + SyMUtil.getSyMParameter("MULTI_DOMAIN_AD_AUTH_ENABLED_MSP"));
	}

	/**
	 * Passing the name makes getADDomainDetails throw NO_SUCH_DOMAIN itself when no row matches,
	 * so only a stored domain can become the default. The name is saved exactly as the caller gave
	 * it.
	 */
	public void updateDefaultDomain(String domainName) throws DCAPIException {
		Map validateMap = getADDomainDetails(null, domainName, Boolean.valueOf(false));
		if (validateMap.isEmpty()) {
			logger.log(Level.WARNING, "Domain details not available " + domainName);
			throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.NO_SUCH_DOMAIN, "dc.rep.domainReports.no_domain_detail", new String[0]);
		}
		SyMUtil.updateSyMParameter("DEFAULT_DOMAIN_AD_AUTH_MSP", domainName);
		logger.log(Level.INFO, "Default domain for AD Authentication  :" + SyMUtil.getSyMParameter("DEFAULT_DOMAIN_AD_AUTH_MSP"));
	}
}
