package com.me.mdm.chrome.agent;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.chromepolicy.v1.model.GoogleChromePolicyVersionsV1ListPolicySchemasResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The server's calls to Google's Chrome Policy API, made as the context's user. The API's address
 * is the setting chrome.policy.api.url of conf/MDM/mdmApplication.properties, by default Google's.
 */
public class GoogleChromeAPIWrapper {

    static final String DEFAULT_POLICY_API_URL = "https://chromepolicy.googleapis.com";

    /** One page of the policy schemas of the customer's domain; a null page token asks for the first. */
    public static GoogleChromePolicyVersionsV1ListPolicySchemasResponse getEnterprisepolicySchema(Context context, String pageToken) throws Exception {
        String url = getPolicyApiUrl() + "/v1/customers/my_customer/policySchemas";
        if (pageToken != null && !pageToken.isEmpty()) {
            url += "?pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8.name());
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Authorization", "Bearer " + context.getAccessToken())
                .GET().build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("Chrome Policy API answered " + response.statusCode() + ": " + response.body());
        }
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(response.body(), GoogleChromePolicyVersionsV1ListPolicySchemasResponse.class);
    }

    static String getPolicyApiUrl() {
        String url = MDMUtil.getInstance().getMDMApplicationProperties().getProperty("chrome.policy.api.url");
        return url == null || url.trim().isEmpty() ? DEFAULT_POLICY_API_URL : url.trim();
    }
}
