package com.me.mdm.onpremise.remotesession;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.onpremise.remotesession.oauth.AssistOauthApiHandler;
import com.me.mdm.server.factory.AssistSessionManager;
import com.me.mdm.server.remotesession.AssistAPIManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistSessionHandler implements AssistSessionManager
{
    /** Checks if the Assist services are enabled
     * @param customerId customerId
     * @return true when Assist is enabled
     */
    @Override
    public boolean isAssistIntegrated(Long customerId)
    {
        return new AssistAuthTokenHandler().isAssistIntegrated(customerId);

    }

    /**
     * Generates new Assist session details
     *
     * @return Session details in JSONObject
     * @param customerId
     */
    @Override
    public JSONObject generateSession(Long customerId)
    {
        try
        {
            JSONObject assistAccDetails = new AssistAuthTokenHandler().getAssistAccountDetails(customerId);
            HashMap headerparams = new AssistOauthApiHandler().getAssistHeaderMap(assistAccDetails);
            // The header check only decides which message is logged; the session request below is
            // sent either way with whatever headers came back.
            if (headerparams.containsKey("Authorization") && headerparams.get("Authorization").toString().startsWith("Zoho-oauthtoken"))
            {
                logger.log(Level.INFO,"Successfully obtained auth key");
            }
            else
            {
                logger.log(Level.SEVERE,"Failed to get auth token");
            }
            AssistAPIManager assistAPIManager = new AssistAPIManager();
            HashMap<String, String> queryParams = new HashMap<>();
            JSONObject assistProperties = new JSONObject();
            assistProperties.put("customerId", customerId);
            // No query parameters are sent; the customer id goes only in the properties object.
            return assistAPIManager.generateSession(headerparams, queryParams, assistProperties);
        }
        catch (JSONException ex)
        {
            logger.log(Level.SEVERE, "Exception while generating new session details ", ex);
            // A JSON failure yields null rather than an exception, so callers must handle a null
            // session.
            return null;
        }
    }

    /**
     * Gets the Assist session URL based on the customer's country code
     * @param cusID
     * @return session generation URL
     */
    @Override
    public String getAssistSessionUrl(Long cusID)
    {
        JSONObject assistDetails = new AssistAuthTokenHandler().getAssistAccountDetails(cusID);
        String domain = null;
        String sessionKeyUrl = null;
        try
        {
            // A missing country code falls back to "--", which is still passed to the URL lookup.
            domain = assistDetails.optString("CUSTOMER_COUNTRY_CODE", "--");
            sessionKeyUrl = new AssistOauthApiHandler().getAssistSessionUrl(domain);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while generating Assist URL to fetch new session details ", e);
        }
        // Stays null when the lookup throws.
        return sessionKeyUrl;
    }

    /** Validates the given Assist URL against the configured Assist URL prefixes.
     *
     * @param assistURL
     * @return returns true if the url starts with one of the configured Assist URLs
     */
    @Override
    public boolean validateAssistUrl(String assistURL)
    {
        boolean urlCheck = false;
        try
        {
            String assistURLs = MDMUtil.getInstance().getMDMApplicationProperties().getProperty("AssistUrls");
            // Entries are matched as written, so any spaces around commas become part of a prefix.
            List<String> urlDomain = Arrays.asList(assistURLs.split(","));
            for (int i = 0; i < urlDomain.size(); i++)
            {
                // A prefix match against any single entry is enough; a missing property or null
                // URL throws, is caught, and leaves the result false.
                if (assistURL.startsWith(urlDomain.get(i)))
                {
                    urlCheck = true;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while fetching properties to validate Assist URL: {0}", e);
        }
        return urlCheck;
    }
}
