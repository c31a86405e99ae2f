// Stand-in for the maker's request-security library: the rules configured for one URL.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

public class URLRule {

    private final String url;
    private final List<ActionRule> actionRules = new ArrayList<>();

    public URLRule(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public List<ActionRule> getAllActionRule() {
        return actionRules;
    }

    public void addActionRule(ActionRule rule) {
        actionRules.add(rule);
    }
}
