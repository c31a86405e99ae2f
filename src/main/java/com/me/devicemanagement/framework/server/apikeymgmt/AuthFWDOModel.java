package com.me.devicemanagement.framework.server.apikeymgmt;

import com.me.akm.onpremise.model.AuthDOModel;
import java.util.ArrayList;

/**
 * An API key check as the framework carries it: the request's key, origin, URI, OAuth scopes and
 * operation type (see AuthDOModel), plus the scope group of the key once the key is known (the
 * kind of integration it was issued for; see ApiKeyMgmtConstants.ScopeGroup).
 */
public class AuthFWDOModel extends AuthDOModel {

    private Integer scopeGroup;

    public AuthFWDOModel() {
    }

    /** A copy of the check (the OAuth scope list is copied too). */
    public AuthFWDOModel(AuthDOModel other) {
        setApiKey(other.getApiKey());
        setApiKeyId(other.getApiKeyId());
        setLoginId(other.getLoginId());
        setRemoteAddr(other.getRemoteAddr());
        setRequestURI(other.getRequestURI());
        setoAuthScopes(other.getoAuthScopes() == null ? null : new ArrayList<>(other.getoAuthScopes()));
        setOperationType(other.getOperationType());
        if (other instanceof AuthFWDOModel) {
            this.scopeGroup = ((AuthFWDOModel) other).scopeGroup;
        }
    }

    public Integer getScopeGroup() {
        return scopeGroup;
    }

    public void setScopeGroup(Integer scopeGroup) {
        this.scopeGroup = scopeGroup;
    }
}
