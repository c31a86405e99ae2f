package com.me.dc.integration.core.connectwise.rest;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.integration.core.connectwise.CWManageDAO;
import com.me.dc.integration.core.rest.RestAPI;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * General RestAPI class for all 3rd-party REST API calls in DC-CWM Integration.
 */
public class CWRestAPI extends RestAPI {
    private Map serverDetails;
    /**
     * Conditions build up across addCondition calls; this class never resets them.
     */
    private String conditionStr;
    private String childConditionStr;
    
    public CWRestAPI() {
        this.serverDetails = CWManageDAO.getInstance().getServerDetailsWithEncodedKey();
    }

    public CWRestAPI(Map serverDetails) {
        this.serverDetails = serverDetails;
    }

    /**
     * Prepares the Absolute URL for the necessary Relative REST API URL with the Server to be connected for that particular request. 
     * Should be called at first to initialize the API connection for the endpoint
     * @param apiURL URL of the endpoint from which data is to be fetched
     */
    @Override
	public void setApiURL(String apiURL) {
        String baseURL = (String) this.serverDetails.get("serverURL");

        if (!baseURL.startsWith("https://")) {
            baseURL = "https://" + baseURL;
        }
        // The company info path lives outside the versioned API, so it skips the version prefix.
        if (apiURL.equalsIgnoreCase(CWAPIEndpoints.COMPANY_INFO_API)) {
            apiURL = baseURL + apiURL;
        }
        else {
            apiURL = baseURL + "/v4_6_release" + "/apis/3.0" + apiURL;
        }
        super.setApiURL(apiURL);

        // LAN targets are allowed only when isSAS() is false.
        if (!CustomerInfoUtil.isSAS()) {
            super.setAllowLanAccess(true);
        }
	}

    /**
     * Sets the authorization key against the necessary ".com" CW Manage API request to be made along with Client ID
     * @param headers Header properties to be added along with the API request
     */
    @Override
    protected void setHeadersInURLWrapper(Properties headers) {
        String encodedAuthKey;
        // A stored authKey takes precedence. Otherwise the key is rebuilt from company name,
        // public key and private key on every call.
        if (this.serverDetails.containsKey("authKey")) {
            encodedAuthKey = (String) this.serverDetails.get("authKey");
        }
        else {
            encodedAuthKey = CWManageDAO.getInstance().constructAuthenticationKey(
                (String) this.serverDetails.get("companyName"), 
                (String) this.serverDetails.get("publicKey"), 
                (String) this.serverDetails.get("privateKey")
            );
        }
        // A null argument is replaced so the auth, client ID and Accept headers are always sent.
        if (headers == null) {
            headers = new Properties();
        }
        headers.put("Authorization", encodedAuthKey);

        headers.put("clientid", this.serverDetails.get("clientid"));
        // Pins the response format to API version 2022.1.
        headers.put("Accept", "application/vnd.connectwise.com+json; version=2022.1");
        super.setHeadersInURLWrapper(headers);
    }

    /**
     * Sets the condition query parameters against the necessary ".com" CW Manage API request.
     * @param queryParams default query parameters to be added to the required API
     */
    @Override
	protected void setQueryParamsInApiUrl(Properties queryParams) {
		if (queryParams == null) {
			queryParams = new Properties();
		}
        // An empty or unset condition adds no "conditions" parameter.
        if (this.conditionStr != null && !this.conditionStr.isEmpty()) {
            queryParams.put("conditions", this.conditionStr);
        }
        if (this.childConditionStr != null && !this.childConditionStr.isEmpty()) {
            queryParams.put("childConditions", this.conditionStr);
        }
        super.setQueryParamsInApiUrl(queryParams);
	}

    /**
     * Add a new condition to the subquery for the necessary ".com" CW API. Overloaded accept,
     * accepts a single filter value
     * @param condition equality criteria
     * @param paramName name of the field against which filtering should be done
     * @param paramValue value to match
     */
    public void addCondition(CWCondition condition, String paramName, Object paramValue) {
        // The single-value overload always joins with AND.
        addCondition(condition, paramName, paramValue, CWConditionJoin.AND);
    }

    /**
     * Add a new condition to the subquery for the necessary ".com" CW API. Overloaded accept,
     * accepts a single filter value and the condition to be followed when combining multiple filters
     * @param condition equality criteria
     * @param paramName name of the field against which filtering should be done
     * @param paramValue value to match
     * @param conditionJoin constructs the query using the given subquery joins
     */
    public void addCondition(CWCondition condition, String paramName, Object paramValue, CWConditionJoin conditionJoin) {
        String conditionString = constructConditionStr(condition, paramName, paramValue);
        // The first condition stands alone. Later ones are joined with the given operator and no
        // parentheses, so mixed AND and OR follow the server's precedence. For example, EQUALS
        // "id" 5, then IN "type" [1, 2] with OR, gives "id = 5 OR type IN (1, 2)".
        if (this.conditionStr == null || this.conditionStr.isEmpty()) {
            this.conditionStr = conditionString;    
        }
        else {
            this.conditionStr = this.conditionStr + " " + conditionJoin.name() + " " + conditionString;
        }
    }

    /**
     * Construct the necessary query param in the format of the respective ".com" CWM API
     * 
     * @param condition CWCondition enum depicting the necessary conditional clause to be used in the query
     * @param paramName name of the parameter to filter
     * @param paramValue value of the parameter to filter
     * @return condition query param
     */
    private String constructConditionStr(CWCondition condition, String paramName, Object paramValue) {
        StringBuilder conditionStr = new StringBuilder();

        // A list's toString "[1, 2]" loses its brackets and becomes "(1, 2)". String elements are
        // not quoted, and an empty list gives "()".
        if (paramValue instanceof List) {
            String paramStr = paramValue.toString();
            paramStr = paramStr.substring(1, paramStr.length()-1);
            conditionStr.append(paramName + " " + condition.symbol + String.format(" (%s)", paramStr));
        }
        else if (paramValue instanceof String) {
            // Strings are wrapped in double quotes: name = "abc".
            conditionStr.append(paramName + " " + condition.symbol + " " + String.format("\"%s\"", paramValue));
        }
        else {
            // Numbers, booleans and other values are printed bare through String.format; null
            // prints as null.
            conditionStr.append(paramName + " " + condition.symbol + " " + String.format("%s", paramValue));
        }

        return conditionStr.toString();
    }
}
