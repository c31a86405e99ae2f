/*
 * Creates, updates, lists, deletes and checks stored credentials, turning request maps into the
 * Properties that DCCredentialManager takes and turning query rows back into maps keyed by API
 * field names. Listing starts in getAllCredentials or getCredentialByID, which narrow the parent's
 * select query to one customer, pass it through the parent's role filter and hand it to
 * getCredentialByQuery; the filter-value methods reuse that full list. Adds, updates and deletes
 * go to DCCredentialManager and record an event with code 4001 when they succeed.
 * validateCredential stores a service row and runs the domain bind on a daemon thread, so its
 * answer arrives later on that row rather than through the return value. Instances hold no state;
 * only the static logger is shared.
 */
package com.me.dc.credential.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.DCCredentialManager;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class CredentialDAOUtil extends CredentialDAOUtilCore {

	private static Logger logger = Logger.getLogger("AdminLogger");

	public Long addOrUpdateCredential(Map credentialDetails, Boolean isUpdate) throws Exception {

		Long credentialID = null;
		try {
			Properties credentialProps = getCredentialProps(credentialDetails, isUpdate);
			String credentialName = (String) credentialProps.get("CredentialName");
			String userName = (String) credentialProps.get("UserName");
			Long customerID = (Long) credentialProps.get("CustomerID");
			// getCredentialProps stores the type as a String, so it is parsed back here only for
			// the log line.
			int credType = Integer.parseInt((String) credentialProps.get("CredentialType"));
			CredentialManager credentialManager = new DCCredentialManager();
			String loginName = (String) credentialDetails.get("loginName");
			if (isUpdate) {
				logger.log(Level.INFO, "Updating credential of credential name {0} with userName {1} and credential type {2}", new Object[] { credentialName, userName, credType });
				credentialID = credentialManager.addOrUpdateCredential(credentialProps);
				if (credentialID != null) {
					DCEventLogUtil.getInstance().addEvent(4001, loginName, null, "dc.admin.credmgr.cred_modified", credentialName, false, customerID);
				}
			} else {
				logger.log(Level.INFO, "Adding credential of credential name {0} with userName {1} and credential type {2}", new Object[] { credentialName, userName, credType });
				credentialID = credentialManager.addOrUpdateCredential(credentialProps);
				if (credentialID != null) {
					DCEventLogUtil.getInstance().addEvent(4001, loginName, null, "dc.admin.credmgr.cred_added", credentialName + "@@@" + loginName, false, customerID);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in add/or modify Credential Details", ex);
			// Rethrown unchanged after logging.
			throw ex;
		}

		return credentialID;
	}

	/**
	 * Maps API keys to the manager's property names. Properties is a Hashtable, so a null
	 * credentialName, credentialUsername, domainName or customerID makes put throw
	 * NullPointerException. Password and description are guarded instead: a null password and a
	 * blank description are simply left out of the properties.
	 */
	private Properties getCredentialProps(Map credentialDetails, Boolean isUpdate) {
		Properties credentialProps = new Properties();
		// true becomes 301, false 302 and null 303, through the private Boolean overload further
		// down.
		int credentialType = getCredentialType((Boolean) credentialDetails.get("isADCredential"));
		credentialProps.put("CredentialType", String.valueOf(credentialType));
		credentialProps.put("CredentialName", credentialDetails.get("credentialName"));
		String password = (String) credentialDetails.get("credentialPassword");
		if (password != null) {
			credentialProps.put("PassWord", password);
		}
		credentialProps.put("UserName", credentialDetails.get("credentialUsername"));
		credentialProps.put("DomainName", credentialDetails.get("domainName"));

		String description = (String) credentialDetails.get("description");
		if (description != null && !description.trim().isEmpty()) {
			credentialProps.put("Description", description);
		}
		credentialProps.put("CustomerID", credentialDetails.get("customerID"));
		// Only an update carries CredentialID; without it the manager receives no ID to match.
		if (isUpdate) {
			credentialProps.put("CredentialID", credentialDetails.get("credentialID"));
		}
		return credentialProps;
	}

	/**
	 * Turns a stored type code into its localized label, for example 302 into the Workgroup label;
	 * any code outside 301 to 303 gets the generic others label.
	 */
	public String getCredentialType(int credentialTye) throws Exception {
		switch (credentialTye) {
		case 301:
			return I18N.getMsg("desktopcentral.common.Active_Directory", new Object[0]);
		case 302:
			return I18N.getMsg("desktopcentral.common.Workgroup", new Object[0]);
		case 303:
			return I18N.getMsg("desktopcentral.common.BIOS", new Object[0]);
		}
		return I18N.getMsg("dc.common.OTHERS", new Object[0]);
	}

	/**
	 * Both the customer and the ID must match before the role filter is applied, so an ID that
	 * belongs to another customer, or that this login may not see, yields an empty list rather
	 * than an error.
	 */
	public List getCredentialByID(Long customerID, Long loginID, Long credID) throws Exception {
		List credentialDetails = null;
		try {
			SelectQuery query = getCredentialSelectQuery();
			Criteria customerCriteria = new Criteria(new Column("Credential", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL).and(new Criteria(new Column("Credential", "CREDENTIAL_ID"), credID, QueryConstants.EQUAL));
			Criteria finalCriteria = setCriteriaBasedOnUserRole(loginID, customerCriteria);
			query.setCriteria(finalCriteria);
			credentialDetails = getCredentialByQuery(query);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in getting all credentials", ex);
			throw ex;
		}
		return credentialDetails;
	}

	/**
	 * Only rows with CRD_STATUS 1 for the same customer count as a clash. Any exception is logged
	 * and swallowed, so a failed lookup returns FALSE and reads as the name being free.
	 */
	public Boolean isCredentialExist(Map credentialDetails) {
		Boolean isCredentialExists = Boolean.FALSE;
		try {
			DCCredentialManager credentialManager = new DCCredentialManager();
			Criteria credCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_NAME"), credentialDetails.get("credentialName"), QueryConstants.EQUAL, false);
			credCriteria = credCriteria.and(Column.getColumn("Credential", "CUSTOMER_ID"), credentialDetails.get("customerID"), 0);
			credCriteria = credCriteria.and(Column.getColumn("Credential", "CRD_STATUS"), 1, 0);
			DataObject credDO = credentialManager.getCredentialDO(credCriteria);
			if (credDO != null && !credDO.isEmpty()) {
				isCredentialExists = Boolean.TRUE;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in validating Credential availability", ex);
		}
		return isCredentialExists;
	}

	/**
	 * Returns the credentials mapped to userID whose ManagedDomainCredentialRel row has
	 * VALIDATION_STATUS false, each as credentialID, credentialUUID and credentialName in
	 * insertion order. Mappings without such a row are skipped. Any failure is logged and replaced
	 * by a generic 500 DCAPIException, so callers never see the original exception.
	 */
	public List passwordChangeStatus(Long loginID, Long userID) throws DCAPIException {
		List credentialList = new ArrayList();
		try {
			DataObject credDO = new DCCredentialManager().getCredentialDOForUser(loginID);
			Iterator userCredItr = credDO.getRows("UserCredentialMapping", new Criteria(Column.getColumn("UserCredentialMapping", "USER_ID"), userID, QueryConstants.EQUAL));
			if (userCredItr != null) {
				while (userCredItr.hasNext()) {
					Row userCredRow = (Row) userCredItr.next();
					Row crRow = credDO.getRow("ManagedDomainCredentialRel", new Criteria(Column.getColumn("ManagedDomainCredentialRel", "VALIDATION_STATUS"), Boolean.FALSE, QueryConstants.EQUAL).and(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), userCredRow.get("CREDENTIAL_ID"), 0));
					if (crRow != null) {
						Map credentialDetailsMap = new LinkedHashMap();
						// Looks up the Credential row related to the relation row just found and
						// reuses the variable for it.
						crRow = credDO.getRow("Credential", crRow);
						credentialDetailsMap.put("credentialID", crRow.get("CREDENTIAL_ID"));
						credentialDetailsMap.put("credentialUUID", crRow.get("CREDENTIAL_UUID"));
						credentialDetailsMap.put("credentialName", crRow.get("CREDENTIAL_NAME"));
						credentialList.add(credentialDetailsMap);
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while obtaining credential password change status", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
		return credentialList;
	}

	/**
	 * The extra criteria, when given, is ANDed onto the customer match before the role filter
	 * wraps both; null lists all of the customer's credentials that the login may see.
	 */
	public List getAllCredentials(Long customerID, Long loginID, Criteria criteria) throws Exception {
		List credentialDetails = null;
		try {
			SelectQuery query = getCredentialSelectQuery();
			Criteria customerCriteria = new Criteria(new Column("Credential", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
			if (criteria != null) {
				customerCriteria = customerCriteria.and(criteria);
			}
			Criteria finalCriteria = setCriteriaBasedOnUserRole(loginID, customerCriteria);
			query.setCriteria(finalCriteria);
			credentialDetails = getCredentialByQuery(query);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in getting all credentials", ex);
			throw ex;
		}
		return credentialDetails;
	}

	/**
	 * The values of the credential type filter: under "credentialType", the distinct types
	 * (CREDENTIAL_TYPE) of the customer's credentials that the user may see.
	 */
	public Map fetchCredentialTypeFilterValues(Long customerID, Long loginID) throws Exception {
		return getDistinctFilterValues(customerID, loginID, "credentialTypeID", "credentialType");
	}

	/**
	 * The values of the domain filter: under "domainName", the distinct domain names of the
	 * customer's credentials that the user may see; credentials without a domain are left out.
	 */
	public Map fetchCredentialDomainFilterValues(Long customerID, Long loginID) throws Exception {
		return getDistinctFilterValues(customerID, loginID, "domainName", "domainName");
	}

	/**
	 * Walks the full credential list and keeps the first occurrence of each non-null value, in
	 * list order; duplicates are found with List.contains. Example: credentialTypeID values 301,
	 * 302, 301 give [301, 302]. The type filter therefore holds numeric codes, not the localized
	 * labels.
	 */
	private Map getDistinctFilterValues(Long customerID, Long loginID, String detailKey, String filterKey) throws Exception {
		List values = new ArrayList();
		for (Object item : getAllCredentials(customerID, loginID, null)) {
			Object value = ((Map) item).get(detailKey);
			if (value != null && !values.contains(value)) {
				values.add(value);
			}
		}
		Map filterValues = new HashMap();
		filterValues.put(filterKey, values);
		return filterValues;
	}

	/**
	 * Runs the query on its own connection and builds one HashMap per result row.
	 */
	private List getCredentialByQuery(SelectQuery query) throws Exception {
		List credentialDetails = new LinkedList();
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				Map credentialDetail = new HashMap();
				credentialDetail.put("credentialID", dataSet.getValue("CREDENTIAL_ID"));
				credentialDetail.put("credentialUUID", dataSet.getValue("CREDENTIAL_UUID"));
				credentialDetail.put("credentialName", dataSet.getValue("CREDENTIAL_NAME"));
				credentialDetail.put("credentialUsername", dataSet.getValue("CRD_USERNAME"));
				// The type is unboxed from Integer, so a null CREDENTIAL_TYPE would throw and
				// abort the whole list.
				int credentialType = (Integer) dataSet.getValue("CREDENTIAL_TYPE");
				credentialDetail.put("credentialType", getCredentialType(credentialType));
				credentialDetail.put("credentialTypeID", credentialType);
				String remarks = (String) dataSet.getValue("REMARKS");
				// REMARKS is treated as a message key and localized; a null remark shows "--".
				credentialDetail.put("description", remarks == null ? "--" : I18N.getMsg(remarks, new Object[0]));
				Long modifiedTime = (Long) dataSet.getValue("LAST_MODIFIED_TIME");
				credentialDetail.put("modifiedTime", SyMUtil.getDate(modifiedTime));
				Long addedTime = (Long) dataSet.getValue("ADDED_TIME");
				credentialDetail.put("addedTime", SyMUtil.getDate(addedTime));
				credentialDetail.put("isRootCredential", dataSet.getValue("IS_ROOT"));
				credentialDetail.put("domainID", dataSet.getValue("DOMAINRESOURCE_ID"));
				credentialDetail.put("domainName", dataSet.getValue("DOMAIN_NETBIOS_NAME"));
				credentialDetail.put("userID", dataSet.getValue("USER_ID"));
				credentialDetail.put("createdUser", dataSet.getValue("FIRST_NAME"));
				credentialDetails.add(credentialDetail);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in constructing Credential Response");
			throw ex;
		} finally {
			// The data set is closed before its connection. Close failures are only logged, so
			// they cannot replace the result or the exception already being thrown.
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception in closing Data Set & Connection", ex);
			}
		}
		return credentialDetails;
	}

	/**
	 * Produces the numeric code that getCredentialType(int) turns back into a label; null maps to
	 * 303.
	 */
	private int getCredentialType(Boolean isADCredential) {

		if (isADCredential == null) {
			return 303;
		}
		return isADCredential ? 301 : 302;
	}

	/**
	 * Checks OS deployment use and the manager's own usage list before deleting. When either
	 * blocks the delete, the response holds status false and the usages. A successful delete
	 * returns an empty map with no status key and logs the event against the customer ID from
	 * CustomerInfoUtil rather than a parameter.
	 */
	public Map deleteCredential(Long credentialID, String credentialName, String loginName) throws Exception {
		logger.log(Level.INFO, "Entering deleteCredential...");
		DCCredentialManager credMgr = new DCCredentialManager();
		Map deleteResponse = new LinkedHashMap();
		List<String> credUsages = new ArrayList<String>();
		int credentialStatusInOSD = DCApiFactoryProvider.getDCOSDApi().credentialStatusInOSD(credentialID);
		boolean isCredInUse = credMgr.isCredentialInUse(credentialID, credUsages);
		// Example: OS deployment status 0, in use with usages ["X"] gives {status=false,
		// credentialUsage=[X]}; status 1 with no usages adds the OS deployment label, so the list
		// is not empty and no exception follows.
		if (credentialStatusInOSD == 1 || isCredInUse) {
			if (credentialStatusInOSD == 1) {
				credUsages.add(I18N.getMsg("dc.common.OS_DEPLOYMENT", new Object[0]));
			}
			deleteResponse.put("status", Boolean.FALSE);
			// Blocked with no recorded usage is answered with UNAUTHORIZED and the root-account
			// delete message instead of a usage list.
			if (credUsages.isEmpty()) {
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.CREDENTIAL_DELETE_ERROR, "dc.credmgr.root_acc_credential_delete_rst", new String[0]);
			}
			deleteResponse.put("credentialUsage", credUsages);
		} else {
			// A status of -1 passes true as the last argument of the manager's delete; any other
			// value passes false.
			if (credentialStatusInOSD == -1) {
				credMgr.deleteCredential(credentialName, loginName, credentialID, true);
			} else {
				credMgr.deleteCredential(credentialName, loginName, credentialID, false);
			}
			logger.log(Level.SEVERE, "Credential {0} has been deleted by {1}", new Object[] { credentialName, loginName });
			DCEventLogUtil.getInstance().addEvent(4001, loginName, null, "dc.admin.credmgr.cred_deleted", credentialName, false, CustomerInfoUtil.getInstance().getCustomerId());
		}
		return deleteResponse;
	}
	/**
	 * Starts the check of an AD credential's bind on its domain (credentialDetails: domainName,
	 * credentialUsername, credentialPassword, or the stored password of credentialID on an update):
	 * a DCLDAPServiceInfo service of kind 5 for the domain, whose id goes into validationResponse
	 * under serviceID. The bind runs in the background against the domain's controller (its AD name,
	 * else its name, on port 389) and leaves its answer, {"BindErrCode": code} (0 for a bind that
	 * holds), on the service row, where CredentialService's tracking reads it. Returns null while the
	 * check runs.
	 */
	public Boolean validateCredential(Map credentialDetails, Map validationResponse) throws Exception {
		String domainName = (String) credentialDetails.get("domainName");
		String userName = (String) credentialDetails.get("credentialUsername");
		String password = (String) credentialDetails.get("credentialPassword");
		Long credentialID = (Long) credentialDetails.get("credentialID");
		// An update that sends no new password checks the stored one, decrypted by the manager.
		if (password == null && credentialID != null) {
			password = new DCCredentialManager().getDecryptedPassword(credentialID);
		}
		// Without a domain name no lookup is made, so the AD name and the controller name are both
		// null.
		Properties domain = domainName == null ? null : com.me.devicemanagement.framework.server.admin.DomainHandler.getInstance().getDomainInfo(domainName);
		String adDomainName = domain == null ? null : (String) domain.get("AD_DOMAIN_NAME");
		// An empty or missing AD domain name falls back to the plain domain name as the controller
		// to contact.
		String dcName = adDomainName != null && !adDomainName.isEmpty() ? adDomainName : domainName;

		Row serviceRow = new Row("DCLDAPServiceInfo");
		serviceRow.set("DOMAIN_NAME", domainName);
		serviceRow.set("SERVICE_TYPE", 5);
		serviceRow.set("CUSTOMER_ID", credentialDetails.get("customerID"));
		serviceRow.set("CREATED_TIME", System.currentTimeMillis());
		DataObject serviceDO = new com.adventnet.persistence.WritableDataObject();
		serviceDO.addRow(serviceRow);
		// The add returns the stored object with its generated LQSERVICE_ID. That ID goes into
		// validationResponse before the thread starts, so the caller can poll for the answer at
		// once.
		serviceDO = SyMUtil.getPersistence().add(serviceDO);
		Long serviceID = (Long) serviceDO.getFirstValue("DCLDAPServiceInfo", "LQSERVICE_ID");
		validationResponse.put("serviceID", serviceID);

		// password may be reassigned above, so the lambda needs this effectively final copy.
		final String bindPassword = password;
		Thread bindCheck = new Thread(() -> {
			// Starting at 1 means an exception during the check still records a non-zero code.
			int errorCode = 1;
			try {
				Map outcome = com.me.devicemanagement.framework.server.admin.DomainHandler.getInstance().validatePassWordForDomain(null, domainName, adDomainName, dcName, userName, bindPassword, 0, false, 389);
				// VALID_PASSWORD true gives 0; otherwise the returned ERROR_CODE is used, or 1
				// when none was returned.
				errorCode = Boolean.TRUE.equals(outcome.get("VALID_PASSWORD")) ? 0 : (outcome.get("ERROR_CODE") == null ? 1 : (Integer) outcome.get("ERROR_CODE"));
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception while checking the credential bind on domain " + domainName, ex);
			}
			try {
				// The row is read again by its ID rather than reusing serviceDO, which belongs to
				// the calling thread.
				DataObject answerDO = SyMUtil.getPersistence().get("DCLDAPServiceInfo", new Criteria(Column.getColumn("DCLDAPServiceInfo", "LQSERVICE_ID"), serviceID, QueryConstants.EQUAL));
				Row answerRow = answerDO.getFirstRow("DCLDAPServiceInfo");
				// The code is stored as a string, for example {"BindErrCode":"0"}, so readers must
				// compare text, not numbers.
				answerRow.set("RESPONSE", new org.json.JSONObject().put("BindErrCode", String.valueOf(errorCode)).toString());
				answerDO.updateRow(answerRow);
				SyMUtil.getPersistence().update(answerDO);
				logger.log(Level.INFO, "Credential bind on domain {0} checked: error code {1}", new Object[] { domainName, errorCode });
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception while storing the credential bind answer of service " + serviceID, ex);
			}
		}, "CredentialBindCheck-" + serviceID);
		// As a daemon the check does not keep the JVM alive at shutdown; an answer that is never
		// written leaves RESPONSE unset on the row.
		bindCheck.setDaemon(true);
		bindCheck.start();
		return null;
	}
}
