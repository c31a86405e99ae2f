package com.me.devicemanagement.framework.webclient.filter.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityProvider;
import com.me.ems.framework.security.waf.WAFConstants;

/**
 * The product's security provider: the request-security library's provider with the product's kinds of URL.
 * A URL rule names the handler that authenticates its requests in its "auth-handler" attribute; the agents'
 * URLs name theirs by the keys the throttle settings use for them ("agent", "mdm-agent"), the web console's
 * name "default" or none. Inferred from ExtendedOPSecurityProvider, which keys its throttles and picks its
 * throttle kind by these checks.
 */
public class ExtendedSecurityProvider extends SecurityProvider {

    /** Whether the rule is a computer agent's URL. */
    public boolean isAgentUrl(ActionRule rule) {
        return WAFConstants.AGENT.equals(rule.getCustomAttribute("auth-handler"));
    }

    /** Whether the rule is a mobile device agent's URL. */
    public boolean isMdmAgentUrl(ActionRule rule) {
        return WAFConstants.MDMAGENT.equals(rule.getCustomAttribute("auth-handler"));
    }
}
