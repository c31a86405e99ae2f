// Stand-in for the maker's request-security library: the rule configured for one URL path, with its custom
// attributes (for example "uem-roles") and its upload rules.
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.Map;

public class ActionRule {

    private final String path;
    private final Map<String, String> customAttributes = new HashMap<>();
    private final Map<String, UploadFileRule> uploadFileRules = new HashMap<>();

    public ActionRule(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getCustomAttribute(String name) {
        return customAttributes.get(name);
    }

    public void setCustomAttribute(String name, String value) {
        customAttributes.put(name, value);
    }

    public UploadFileRule getUploadFileRule(String fieldName) {
        return uploadFileRules.get(fieldName);
    }

    public void addUploadFileRule(String fieldName, UploadFileRule rule) {
        uploadFileRules.put(fieldName, rule);
    }
}
