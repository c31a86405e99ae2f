package com.me.idps.mdm.oauth;

import com.me.idps.core.oauth.OauthState;

/**
 * The sign-ins of the MDM code: MDM_AZURE_CA, Azure AD conditional access for managed devices, without a
 * directory integration.
 */
public enum OAuthMdmStateImpl implements OauthState {
    MDM_AZURE_CA
}
