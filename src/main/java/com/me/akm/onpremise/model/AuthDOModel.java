package com.me.akm.onpremise.model;

import java.util.List;

/**
 * What an API key check needs of a request: the key, where it came from, the URI, the OAuth scopes and
 * the operation type it asks for; the key's id once the key is known.
 */
public class AuthDOModel {

    private String apiKey;
    private Long apiKeyId;
    private Long loginId;
    private String remoteAddr;
    private String requestURI;
    private List<String> oAuthScopes;
    private String operationType;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public Long getApiKeyId() {
        return apiKeyId;
    }

    public void setApiKeyId(Long apiKeyId) {
        this.apiKeyId = apiKeyId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public List<String> getoAuthScopes() {
        return oAuthScopes;
    }

    public void setoAuthScopes(List<String> oAuthScopes) {
        this.oAuthScopes = oAuthScopes;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }
}
