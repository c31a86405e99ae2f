/*
 * Creates, reads and deletes a customer's basic-authentication credential, stored as a
 * BasicAuthentication row joined through MDMPurposeTokenToBasicAuth to an MDMPurposeToken row. To
 * create or update, the handler first generates a random token that is not yet in MDMPurposeToken.
 * MDMBasicAuthPurposeAPIKeyGenerator then stores that token under purpose key 501 and builds an
 * API key from it, and the stored token's ID is linked to the basic-auth row. Reading and deleting
 * share one joined query, filtered by customer and, when given, by basic-auth ID. Each public
 * method fills in and returns the same BasicAuth instance it received.
 */
package com.me.mdm.core.auth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.user.model.User;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BasicAuthenticationDataHandler {

	/**
	 * Written to STATUS only when a row is first created; the update branch leaves STATUS
	 * unchanged.
	 */
	public static final String ACTIVE = "ACTIVE";
	public static final String DISABLE = "DISABLE";
	private static Logger logger = Logger.getLogger("MDMLogger");

	/**
	 * Inserts or refreshes the customer's credential and returns the input with its password
	 * replaced by the generated API key value and its basic-auth ID set from the stored row.
	 */
	public BasicAuth addOrUpdateBasicAuthentication(BasicAuth basicAuth) throws DataAccessException {
		try {
			Criteria criteria = new Criteria(Column.getColumn("MDMPurposeToken", "CUSTOMER_ID"), basicAuth.getCustomerId(),
					QueryConstants.EQUAL);
			// At most one credential per customer is assumed: an empty result takes the insert
			// branch, otherwise the first joined rows are updated.
			DataObject dataObject = MDMUtil.getPersistence().get(getBasicAuthenticationDetail(criteria));
			// The token is generated before branching so that both branches store a fresh token.
			basicAuth = generateNewRandomToken("MDMPurposeToken", "PURPOSE_TOKEN", "MDM_PURPOSE_TOKEN_ID", basicAuth);
			if (dataObject.isEmpty()) {
				Row basicAuthRow = new Row("BasicAuthentication");
				basicAuthRow.set("USER_NAME", basicAuth.getName());
				basicAuthRow.set("STATUS", ACTIVE);
				basicAuthRow.set("CREATED_BY", basicAuth.getUserId());
				basicAuthRow.set("CREATED_TIME", System.currentTimeMillis());
				dataObject.addRow(basicAuthRow);
				// Stores the token through the API key generator, overwrites the password with the
				// key value, and returns the purpose-token row's ID used for the link.
				Long purposeTokenId = this.addOrUpdatePurposeToken(basicAuth);
				Row purposeTokenRow = new Row("MDMPurposeTokenToBasicAuth");
				// The mapping row points at the new basic-auth row's ID so that both rows are
				// written together by the single update call below.
				purposeTokenRow.set("BASIC_AUTH_ID", basicAuthRow.get("BASIC_AUTH_ID"));
				purposeTokenRow.set("MDM_PURPOSE_TOKEN_ID", purposeTokenId);
				dataObject.addRow(purposeTokenRow);
			} else {
				Row basicAuthRow = dataObject.getRow("BasicAuthentication");
				basicAuthRow.set("USER_NAME", basicAuth.getName());
				// On update, the creator and creation time are overwritten with the current caller
				// and time.
				basicAuthRow.set("CREATED_BY", basicAuth.getUserId());
				basicAuthRow.set("CREATED_TIME", System.currentTimeMillis());
				dataObject.updateRow(basicAuthRow);
				Long purposeTokenId = this.addOrUpdatePurposeToken(basicAuth);
				Row purposeTokenRow = dataObject.getRow("MDMPurposeTokenToBasicAuth");
				purposeTokenRow.set("MDM_PURPOSE_TOKEN_ID", purposeTokenId);
				dataObject.updateRow(purposeTokenRow);
			}
			// One update call persists every added or changed row, so a failure here leaves
			// neither row changed and is rethrown after logging.
			MDMUtil.getPersistence().update(dataObject);
			// The row is read back after persisting to obtain the stored BASIC_AUTH_ID.
			Row basicAuthRow = dataObject.getRow("BasicAuthentication");
			basicAuth.setBaseAuthId((Long)basicAuthRow.get("BASIC_AUTH_ID"));
			logger.log(Level.INFO, "Basic authentication details are created for the customer {0}", basicAuth.customerId);
		} catch (DataAccessException ex) {
			logger.log(Level.SEVERE, "Exception while Basic authentication details creation for the customer ", ex);
			throw ex;
		}
		return basicAuth;
	}

	public BasicAuth getBasicAuthenticationDetails(BasicAuth basicAuth) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("MDMPurposeToken", "CUSTOMER_ID"), basicAuth.getCustomerId(),
					QueryConstants.EQUAL);
		// Without a basic-auth ID the filter is by customer alone.
		if (basicAuth.getBaseAuthId() != null) {
			Criteria customerCriteria = new Criteria(Column.getColumn("BasicAuthentication", "BASIC_AUTH_ID"), basicAuth.getBaseAuthId(),
					QueryConstants.EQUAL);
			criteria = MDMDBUtil.andCriteria(criteria, customerCriteria);
		}

		DataObject dataObject = MDMUtil.getPersistence().get(getBasicAuthenticationDetail(criteria));
		// When nothing matches, the input is returned unchanged; the password is never read back.
		if(!dataObject.isEmpty()) {
			Row basicAuthRow = dataObject.getRow("BasicAuthentication");
			Row mdmPurposeTokenRow = dataObject.getRow("MDMPurposeToken");

			basicAuth.setBaseAuthId((Long)basicAuthRow.get("BASIC_AUTH_ID"));
			basicAuth.setName((String)basicAuthRow.get("USER_NAME"));
			// Only the creator's ID is known here, so a User is built from that ID alone.
			basicAuth.setCreatedBy(new User((Long)basicAuthRow.get("CREATED_BY")));
			basicAuth.setCreatedTime((Long)basicAuthRow.get("CREATED_TIME"));
			basicAuth.setCustomerId((Long)mdmPurposeTokenRow.get("CUSTOMER_ID"));

		}
		return basicAuth;
	}

	public BasicAuth removeBasicAuthenticationDetails(BasicAuth basicAuth) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("MDMPurposeToken", "CUSTOMER_ID"), basicAuth.getCustomerId(),
				QueryConstants.EQUAL);
		if (basicAuth.getBaseAuthId() != null) {
			Criteria customerCriteria = new Criteria(Column.getColumn("BasicAuthentication", "BASIC_AUTH_ID"), basicAuth.getBaseAuthId(),
					QueryConstants.EQUAL);
			criteria = MDMDBUtil.andCriteria(criteria, customerCriteria);
		}

		DataObject dataObject = MDMUtil.getPersistence().get(getBasicAuthenticationDetail(criteria));
		if(!dataObject.isEmpty()) {
			Row basicAuthRow = dataObject.getRow("BasicAuthentication");
			Row mdmPurposeTokenRow = dataObject.getRow("MDMPurposeToken");

			// The basic-auth row and its purpose-token row are deleted in one update; on an empty
			// match nothing is changed.
			dataObject.deleteRow(basicAuthRow);
			dataObject.deleteRow(mdmPurposeTokenRow);
			MDMUtil.getPersistence().update(dataObject);
		}
		return basicAuth;
	}

	/**
	 * Inner joins mean a basic-auth row without a linked purpose token is not returned.
	 */
	private SelectQuery getBasicAuthenticationDetail(Criteria criteria) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BasicAuthentication"));
		selectQuery.addJoin(new Join("BasicAuthentication", "MDMPurposeTokenToBasicAuth", new String[]{"BASIC_AUTH_ID"}, new String[]{"BASIC_AUTH_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("MDMPurposeTokenToBasicAuth", "MDMPurposeToken", new String[]{"MDM_PURPOSE_TOKEN_ID"}, new String[]{"MDM_PURPOSE_TOKEN_ID"}, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("BasicAuthentication", "BASIC_AUTH_ID"));
		selectQuery.addSelectColumn(Column.getColumn("BasicAuthentication", "USER_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("BasicAuthentication", "STATUS"));
		selectQuery.addSelectColumn(Column.getColumn("BasicAuthentication", "CREATED_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("BasicAuthentication", "CREATED_BY"));
		selectQuery.addSelectColumn(Column.getColumn("MDMPurposeTokenToBasicAuth", "BASIC_AUTH_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MDMPurposeTokenToBasicAuth", "MDM_PURPOSE_TOKEN_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MDMPurposeToken", "MDM_PURPOSE_TOKEN_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MDMPurposeToken", "PURPOSE_KEY"));
		selectQuery.addSelectColumn(Column.getColumn("MDMPurposeToken", "PURPOSE_TOKEN"));
		selectQuery.addSelectColumn(Column.getColumn("MDMPurposeToken", "CUSTOMER_ID"));
		if(criteria != null) {
			selectQuery.setCriteria(criteria);
		}
		return selectQuery;
	}

	/**
	 * Retries up to five times while the candidate token already exists in the given column. After
	 * five collisions, or if every lookup throws, the last candidate is kept. The chosen token is
	 * left in basicauth's password.
	 */
	private static BasicAuth generateNewRandomToken(String tableName, String clmnName, String returnClmn, BasicAuth basicauth) {
		int maxRetryCount = 5;
		String purposeToken = null;
		Long pkID = -1L;
		// Retry while the generated token already exists in the table
		for(int i = 0; i < maxRetryCount && pkID != null; i++){
			SecureRandom random = new SecureRandom();
			byte[] randomBytes = new byte[10];
			random.nextBytes(randomBytes);
			String specialCharacter = "!~@#$%^&+=_*";
			int randomIndex = random.nextInt(specialCharacter.length());
			// Ten random bytes give 14 URL-safe Base64 characters, followed by one special
			// character and its index. For index 3 the token ends in "$3"; for index 11 it ends in
			// "*11", giving 16 or 17 characters in all.
			purposeToken = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes)+specialCharacter.charAt(randomIndex)+ randomIndex;
			if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
				// In demo mode every character except the first three and last three becomes '*',
				// so "abcdefghijklmnop" becomes "abc**********nop".
				purposeToken = purposeToken.replaceAll("(?<=.{3}).(?=.{3})", "*");
			}
			basicauth.setPassword(purposeToken);
			try {
				// A null result means the token is unused, which ends the loop.
				pkID = (Long) DBUtil.getValueFromDB(tableName, clmnName, basicauth.getPassword(), returnClmn);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in Random Token generation" , e);
			}
		}
		return basicauth;
	}

	/**
	 * Purpose key 501 is passed to the generator and later used to look up the stored token's ID
	 * for this customer.
	 */
	private Long addOrUpdatePurposeToken(BasicAuth basicAuth) {
		JSONObject key_params = new JSONObject();
		key_params.put("PURPOSE_KEY", 501);
		key_params.put("CUSTOMER_ID", basicAuth.getCustomerId());
		key_params.put("GENERATED_PURPOSETOKEN", basicAuth.getPassword());
		APIKey apikey = new MDMBasicAuthPurposeAPIKeyGenerator().generateAPIKey(key_params);
		basicAuth.setPassword(apikey.getKeyValue());
		return MDMPurposeTokenCreator.getPurposeIDForPurposeKey(501,basicAuth.getCustomerId());
	}

	/**
	 * Null fields are left out of JSON; baseAuthId and userId are never serialized.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class BasicAuth{

		@JsonIgnore
		private Long baseAuthId;
		private String name;
		private String password;
		private Long customerId;
		private User createdBy;
		private Long createdTime;
		@JsonIgnore
		private Long userId;

		public Long getBaseAuthId() {
			return baseAuthId;
		}

		public void setBaseAuthId(Long baseAuthId) {
			this.baseAuthId = baseAuthId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}


		public Long getCustomerId() {
			return customerId;
		}

		public void setCustomerId(Long customerId) {
			this.customerId = customerId;
		}

		public User getCreatedBy() {
			return createdBy;
		}

		public void setCreatedBy(User createdBy) {
			this.createdBy = createdBy;
		}

		public Long getCreatedTime() {
			return createdTime;
		}

		public void setCreatedTime(Long createdTime) {
			this.createdTime = createdTime;
		}

		public Long getUserId() {
			return userId;
		}

		public void setUserId(Long userId) {
			this.userId = userId;
		}

		@Override
		public String toString(){
			try{
				return new ObjectMapper().writeValueAsString(this);
			} catch (Exception ex){
				Logger.getLogger("MDMApiLogger").log(Level.WARNING, "Exception while converting object to string", ex);
			}
			return this.getClass().toString();
		}
	}
}
