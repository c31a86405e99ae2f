// Stand-in for the maker's request-security library: the URL rules of one web application, by its
// folder (the key callers read from the request attribute ZSEC_CONTEXT_PATH or the servlet context's real path); the
// only rules are those of the views.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class SecurityFilterProperties {

    public static final Map<String, SecurityFilterProperties> FILTER_INSTANCES = new ConcurrentHashMap<>();

    private final List<URLRule> urlRules = new ArrayList<>();

    /**
     * The properties of the request's web application, made on first use with the rules of the views: each view
     * (views/NAME.properties) has the URL /NAME.cc; where its definition names its roles (roles=ROLE,...), the URL's
     * view action carries them as its "uem-roles".
     */
    public static SecurityFilterProperties getInstance(HttpServletRequest request) {
        return FILTER_INSTANCES.computeIfAbsent(getContextKey(request), k -> withViewRules());
    }

    private static SecurityFilterProperties withViewRules() {
        SecurityFilterProperties properties = new SecurityFilterProperties();
        try {
            for (String viewName : com.adventnet.client.view.web.ViewConfigModel.definedViewNames()) {
                com.adventnet.client.view.web.ViewConfigModel model = com.adventnet.client.view.web.WebViewAPI.getConfigModel(viewName, false);
                String roles = model == null ? null : model.getProperty("roles");
                URLRule rule = new URLRule("/" + viewName + ".cc");
                if (roles != null && !roles.isEmpty()) {
                    ActionRule action = new ActionRule("/" + viewName + ".cc{view}");
                    action.setCustomAttribute("uem-roles", roles);
                    rule.addActionRule(action);
                }
                properties.addURLRule(rule);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("The views' rules could not be read", ex);
        }
        return properties;
    }

    /** The key of a web application's properties: its folder (the servlet context's real path ""), else its context path. */
    static String getContextKey(HttpServletRequest request) {
        String realPath = request.getServletContext().getRealPath("");
        return realPath != null ? realPath : request.getContextPath();
    }

    public List<URLRule> getAllURLRule() {
        return urlRules;
    }

    public void addURLRule(URLRule rule) {
        urlRules.add(rule);
    }

    /** The action rule whose path is the request's path within its application; null when none. */
    ActionRule getActionRule(String path) {
        for (URLRule urlRule : urlRules) {
            for (ActionRule actionRule : urlRule.getAllActionRule()) {
                if (actionRule.getPath().equals(path)) {
                    return actionRule;
                }
            }
        }
        return null;
    }
}
