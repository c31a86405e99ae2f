/*
 * Connects the product to a Jira server: it loads stored Jira credentials, records usage tracking
 * values, builds a login Ticket from a user model and checks whether a session is live on the Jira
 * server. checkSessionWithJiraServer collects credentials from every class registered under
 * DM_JIRA_CLASS, sends the caller's Authorization key only to a URL on the stored server host, and
 * interprets the JSON reply. Its result is either the HTTP status code from Jira or 10001 when the
 * host check fails, the session or ticket does not match, or any exception occurs.
 */
package com.me.galderel.webclient.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.devicemanagement.onpremise.server.admin.DMJiraAPI;
import com.me.devicemanagement.onpremise.server.sdp.DCCredentialHandler;
import com.me.devicemanagement.onpremise.server.sdp.Ticket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DCJiraImpl implements DMJiraAPI {

    private static Logger logger = Logger.getLogger(DCJiraImpl.class.getName());

    @Override
    public Properties getJiraCredentials() {
        // Returns an empty Properties object when no row exists. Keys put before an exception stay
        // in the object, so a partial result is possible.
        Properties credentialProps = new Properties();
        try {
            DataObject dataObject = DataAccess.get("JiraCredentials", (Criteria) null);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow("JiraCredentials");
                credentialProps.put("serverUrl", (String) row.get("JIRA_URL"));
                credentialProps.put("userName", (String) row.get("USER_NAME"));
                // String.valueOf turns a null installation type into the text "null".
                credentialProps.put("installationType", String.valueOf((Object) row.get("INSTALLATION_TYPE")));
                String password = (String) row.get("PASSWORD");
                // The stored password is decrypted before being returned, so callers receive it in
                // plain text.
                credentialProps.put("password", ApiFactoryProvider.getCryptoAPI().decrypt(password, 9));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured when fetching jira credentials from db :", e);
        }
        return credentialProps;
    }

    @Override
    public void addMETrackingForJiraIframe() {
        METrackParamManager.incrementMETrackParams("Jira_Iframe_Access_Count");
        SyMUtil.getInstance();
        METrackParamManager.addOrUpdateMETrackParams("Jira_LastAccess_Time",
                String.valueOf(SyMUtil.getCurrentTimeInMillis()));
        METrackParamManager.addOrUpdateMETrackParams("Jira_LastInvoked_Action", "Iframe");
    }

    @Override
    public Ticket setValuesAfterJiraLogin(AuthUserDOModel authUserDOModel, String ticket, HttpServletRequest req)
            throws DataAccessException {
        // The ticket string and the principal come straight from the arguments and the user model.
        // Roles come from the DCCredentialHandler cache.
        Ticket t = new Ticket();
        String loginName = authUserDOModel.getUserName();
        String domainName = null;
        t.ticket = ticket;
        t.principal = authUserDOModel.getUserName();
        // An empty domain name is treated like a missing one, so the role lookup then runs with a
        // null domain.
        if (authUserDOModel.getDomainName() != null && !authUserDOModel.getDomainName().equalsIgnoreCase("")) {
            t.domainName = authUserDOModel.getDomainName();
            domainName = authUserDOModel.getDomainName();
        }
        ArrayList roles = DCCredentialHandler.getUserRole(loginName, domainName);
        String role = "";
        StringBuffer tempString = new StringBuffer();
        // A null result triggers one re-initialisation of the handler's cache, followed by a
        // second lookup.
        if (roles == null) {
            DCCredentialHandler.init();
            roles = DCCredentialHandler.getUserRole(loginName, domainName);
        }
        // Each role is prefixed with ";", starting after the empty role string. For example, roles
        // [Admin, Tech] give ";Admin;Tech".
        for (int i = 0; i < roles.size(); i++) {
            if (i == 0) {
                tempString.append(role + ";" + roles.get(i));
            } else {
                tempString.append(";" + roles.get(i));
            }
        }
        logger.log(Level.WARNING, "validateTicket() DC roles from local cache::" + tempString.toString());
        t.roles = tempString.toString();
        // The ticket records the client address seen by this request.
        t.ipaddress = req.getRemoteAddr();
        return t;
    }

    @Override
    public int checkSessionWithJiraServer(String jiraVerificationUrl, String authKey, String jiraAccountId,
            String ticket, String dcUserId) throws IOException {
        int code = 0;
        boolean isHttps = Boolean.FALSE;
        HttpsURLConnection httpsURLConnection = null;
        HttpURLConnection httpURLConnection = null;

        try {

            String DM_JIRA_API = "DM_JIRA_CLASS";
            // Every registered implementation is instantiated reflectively. With putAll, a later
            // class's values replace an earlier class's values for the same key.
            String[] classNames = ProductClassLoader.getMultiImplProductClass(DM_JIRA_API);

            DMJiraAPI dmJiraAPI = null;
            // Properties to hold the jira credentials
            Properties credentialProps = new Properties();
            for (String className : classNames) {
                dmJiraAPI = ((DMJiraAPI) Class.forName(className).newInstance());
                Properties credSubProps = dmJiraAPI.getJiraCredentials();
                credentialProps.putAll(credSubProps);
            }
            String jiraServerUrl = credentialProps.getProperty("serverUrl");
            // The Authorization header is sent only to URLs starting with the stored server URL
            // and on the same host. Otherwise 10001 is returned without any request.
            if (jiraServerUrl == null || !jiraVerificationUrl.startsWith(jiraServerUrl)
                    || !new URL(jiraServerUrl).getHost().equalsIgnoreCase(new URL(jiraVerificationUrl).getHost())) {
                code = 10001;
            } else {
                URL url = new URL(jiraVerificationUrl);
                Pattern regpattern = Pattern.compile("^(https://)");
                Matcher m = regpattern.matcher(jiraVerificationUrl);
                boolean b = m.matches();
                if (b) {
                    isHttps = Boolean.TRUE;
                    httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setDoInput(true);
                    httpsURLConnection.setDoOutput(true);
                    // Redirects are not followed, so a 3xx reply is returned as its own code and
                    // the Authorization header goes to no other location.
                    httpsURLConnection.setInstanceFollowRedirects(false);
                    httpsURLConnection.setRequestMethod("GET");
                    httpsURLConnection.setRequestProperty("charset", "utf-8");
                    httpsURLConnection.setRequestProperty("Authorization", authKey);
                    httpsURLConnection.setUseCaches(false);
                    code = httpsURLConnection.getResponseCode();
                } else {
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("charset", "utf-8");
                    httpURLConnection.setRequestProperty("Authorization", authKey);
                    httpURLConnection.setUseCaches(false);
                    code = httpURLConnection.getResponseCode();
                }
                // Only a 200 reply is parsed. Any other status is returned unchanged.
                if (code == 200) {// status code is 200
                    InputStreamReader inputStreamReader = null;
                    if (isHttps) {
                        inputStreamReader = new InputStreamReader(httpsURLConnection.getInputStream());

                    } else {
                        inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());

                    }
                    BufferedReader br = new BufferedReader(inputStreamReader);

                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                    String responseString = sb.toString();

                    JSONParser parser = new JSONParser();
                    JSONObject responseJson = (JSONObject) parser.parse(responseString);

                    // Without an account ID, the reply must carry "status" equal to "1". With an
                    // ID, the "value" object must map that ID to the given ticket and carry a
                    // matching "dc_user_id". Both comparisons ignore case.
                    if (jiraAccountId == null) {
                        String responseStatus = (String) responseJson.get("status");
                        if (!responseStatus.equalsIgnoreCase("1"))// status is 1 ,session is available in jira server
                        {
                            code = 10001;// session is not available in server
                        }

                    } else {
                        JSONObject responseJson_value = (JSONObject) responseJson.get("value");
                        if (responseJson_value.get(jiraAccountId) != null) {
                            String responseTicket = (String) responseJson_value.get(jiraAccountId);
                            String responseUserId = (String) responseJson_value.get("dc_user_id");
                            if (!responseTicket.equalsIgnoreCase(ticket)
                                    || !responseUserId.equalsIgnoreCase(dcUserId)) {
                                code = 10001;
                            }
                        } else {
                            // When the account ID is absent from "value", the result is 0 rather
                            // than the 200 status.
                            code = 0;
                        }
                    }

                }

            }
        } catch (Exception e) {
            // A parse failure, a failed cast, a missing field or a failed class load all end here
            // and return 10001.
            code = 10001;
            logger.log(Level.WARNING, "Exception occured while checking session with Jira :", e);
        } finally {
            // Whichever connection was opened is disconnected, whether the check succeeded or
            // failed.
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return code;
    }
}
