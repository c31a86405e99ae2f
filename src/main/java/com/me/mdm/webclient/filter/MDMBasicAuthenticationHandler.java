/*
 * Authenticates HTTP requests that carry Basic credentials. It looks up an active basic-auth
 * record whose user name matches and whose linked purpose token equals a value derived from the
 * password, then validates the raw password as an API key. authentication decodes the header and
 * hands the database lookup to isBasicAuthenticated, which stores CUSTOMER_ID and USER_ID as
 * request attributes. authentication then reads CUSTOMER_ID back, so the lookup must run before
 * the key check. A failed check or any exception yields false.
 */
package com.me.mdm.webclient.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class MDMBasicAuthenticationHandler implements UnifiedAuthenticationService {

    public static final String BASIC_AUTH_PREFIX = "Basic ";
    Logger logger = Logger.getLogger("MTDLogger");

    @Override
    public void init() {
    }

    @Override
    public boolean authentication(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Starts false, so a missing or blank Authorization header returns false without touching
        // the database.
        boolean isAuthenticatedFlag=false;
        String authToken = request.getHeader("Authorization");
        if (authToken != null && !authToken.trim().equals("")) {
            try {

                // The prefix match is case-sensitive, so a header such as "basic abc" skips every
                // check and returns false.
                if (authToken.startsWith(MDMBasicAuthenticationHandler.BASIC_AUTH_PREFIX)) {
                    // String.replace removes every occurrence of the prefix text, not only the
                    // leading one.
                    String authKey = authToken.replace(MDMBasicAuthenticationHandler.BASIC_AUTH_PREFIX, "");
                    // The decoded bytes are turned into text with the platform default charset.
                    String userPassword = new String(Base64.decodeBase64(authKey));
                    String[] userPasswordArray = userPassword.split(":");
                    // Only input that splits into exactly two parts is checked. For example,
                    // "user:" gives one part because split drops trailing empty strings, and
                    // "a:b:c" gives three, so both return false.
                    if (userPasswordArray.length == 2) {
                        String userName = userPasswordArray[0];
                        String password = userPasswordArray[1];
                        // The lookup compares the stored token with the converted value, not with
                        // the raw password.
                        isAuthenticatedFlag=isBasicAuthenticated(userName, MDMApiFactoryProvider.getMDMUtilAPI().getPurposeToken(password), request);
                        if (isAuthenticatedFlag) {
                            // isBasicAuthenticated has just set this from the matched token row
                            // unless an earlier step already set it. The CustomerInfoUtil fallback
                            // covers a null result.
                            Long customerId = (Long)request.getAttribute("CUSTOMER_ID");
                            if(customerId == null)
                            {
                                customerId = CustomerInfoUtil.getInstance().getCustomerId();
                                request.setAttribute("CUSTOMER_ID",customerId);
                            }
                            // Second, independent check: the raw password is validated as an API
                            // key for purpose 501 and this customer. Its result replaces the
                            // database result.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("RECEIVED_TOKEN",password);
                            jsonObject.put("PURPOSE_KEY",501);
                            jsonObject.put("CUSTOMER_ID",customerId);
                            isAuthenticatedFlag = MDMApiFactoryProvider.getMdmPurposeAPIKeyGenerator().validateAPIKey(jsonObject);
                        }
                    }
                }
                return isAuthenticatedFlag;
            } catch (Exception ex) {
                // Any failure in decoding, lookup or validation is logged and falls through to
                // return false.
                logger.log(Level.SEVERE, "Exception occurred while fetching loginID from AuthToken", ex);
            }
        }
        return isAuthenticatedFlag;
    }

    @Override
    public boolean authorization(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        return true;
    }


    /**
     * Returns true when at least one row matches. On a match it stores CUSTOMER_ID and USER_ID on
     * the request for later use.
     */
    public boolean isBasicAuthenticated(String userName, String password, HttpServletRequest request) throws Exception {
        boolean isAuthenticatedFlag = false;

        SelectQuery basicAuthQuery = new SelectQueryImpl(Table.getTable("BasicAuthentication"));
        // The inner joins keep only basic-auth records that are linked to a purpose token.
        basicAuthQuery.addJoin(new Join("BasicAuthentication", "MDMPurposeTokenToBasicAuth", new String[]{"BASIC_AUTH_ID"}, new String[]{"BASIC_AUTH_ID"}, Join.INNER_JOIN));
        basicAuthQuery.addJoin(new Join("MDMPurposeTokenToBasicAuth", "MDMPurposeToken", new String[]{"MDM_PURPOSE_TOKEN_ID"}, new String[]{"MDM_PURPOSE_TOKEN_ID"}, Join.INNER_JOIN));
        // A left join, so a record whose creator has no login row still matches, with null login
        // columns.
        basicAuthQuery.addJoin(new Join("BasicAuthentication", "AaaLogin", new String[]{"CREATED_BY"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        basicAuthQuery.addSelectColumn(Column.getColumn("BasicAuthentication", "BASIC_AUTH_ID"));
        basicAuthQuery.addSelectColumn(Column.getColumn("BasicAuthentication", "USER_NAME"));
        basicAuthQuery.addSelectColumn(Column.getColumn("BasicAuthentication", "CREATED_BY"));
        basicAuthQuery.addSelectColumn(Column.getColumn("BasicAuthentication", "CREATED_TIME"));
        basicAuthQuery.addSelectColumn(Column.getColumn("BasicAuthentication", "STATUS"));
        basicAuthQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        basicAuthQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        basicAuthQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        basicAuthQuery.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
        basicAuthQuery.addSelectColumn(Column.getColumn("MDMPurposeToken", "MDM_PURPOSE_TOKEN_ID"));
        basicAuthQuery.addSelectColumn(Column.getColumn("MDMPurposeToken", "PURPOSE_TOKEN"));
        basicAuthQuery.addSelectColumn(Column.getColumn("MDMPurposeToken", "CUSTOMER_ID"));
        basicAuthQuery.addSelectColumn(Column.getColumn("MDMPurposeToken", "PURPOSE_KEY"));

        // All four conditions must hold: the record is ACTIVE, the user name matches, the token
        // matches, and the purpose key is 501.
        Criteria basicAuthCriteria = new Criteria(Column.getColumn("BasicAuthentication", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        basicAuthCriteria = MDMDBUtil.andCriteria(basicAuthCriteria, new Criteria(Column.getColumn("BasicAuthentication", "USER_NAME"), userName, QueryConstants.EQUAL));
        basicAuthCriteria = MDMDBUtil.andCriteria(basicAuthCriteria, new Criteria(Column.getColumn("MDMPurposeToken", "PURPOSE_TOKEN"), password, QueryConstants.EQUAL));
        basicAuthCriteria = MDMDBUtil.andCriteria(basicAuthCriteria, new Criteria(Column.getColumn("MDMPurposeToken", "PURPOSE_KEY"), Integer.valueOf(501), QueryConstants.EQUAL));
        basicAuthQuery.setCriteria(basicAuthCriteria);

        DataObject basicAuthObject = MDMUtil.getPersistence().get(basicAuthQuery);
        if (!basicAuthObject.isEmpty()) {
            isAuthenticatedFlag = true;
            // If several rows match, getRow returns the first row of that table.
            Row purposeTokenRow = basicAuthObject.getRow("MDMPurposeToken");
            Long customerId = (Long) purposeTokenRow.get("CUSTOMER_ID");

            Row basicAuthRow = basicAuthObject.getRow("AaaLogin");
            Long userId = (Long) basicAuthRow.get("USER_ID");
            // A null USER_ID means the left join found no login row, so the admin user id is used
            // instead.
            if(userId == null)
            {
                userId = MDMUtil.getAdminUserId();
            }

            // An existing CUSTOMER_ID attribute takes precedence over the token's customer.
            if (request.getAttribute("CUSTOMER_ID") == null) {
                request.setAttribute("CUSTOMER_ID", customerId);
            }

            // USER_ID is always overwritten, unlike CUSTOMER_ID.
            request.setAttribute("USER_ID", userId);
        }
        return isAuthenticatedFlag;
    }


}
