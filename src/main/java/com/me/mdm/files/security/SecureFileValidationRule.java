/*
 * Holds the directories a SecureFile may point into, created only through two factories that look
 * the paths up in ValidationRulesHandler.
 */
package com.me.mdm.files.security;

import java.util.Collections;
import java.util.List;

public class SecureFileValidationRule {
    private final List<String> authorizedPaths;

    private SecureFileValidationRule(List<String> authorizedPaths) {
        this.authorizedPaths = authorizedPaths;
    }

    public static SecureFileValidationRule getSingleDirectoryValidationRule(SingleDirectoryValidationRule singleDirectoryValidationRule) {
        return new SecureFileValidationRule(Collections.singletonList(ValidationRulesHandler.getDirectoryPathForRule(singleDirectoryValidationRule)));
    }

    public static SecureFileValidationRule getWhiteListedDirectoryValidationRule(WhitelistedDirectoryValidationRule whitelistedDirectoryValidationRule) {
        return new SecureFileValidationRule(ValidationRulesHandler.getWhiteListedDirectoriesRule(whitelistedDirectoryValidationRule));
    }

    public List<String> getAuthorizedPaths() {
        // A null or empty list throws NullPointerException instead of returning, so SecureFile
        // construction fails here before any path is compared.
        if (authorizedPaths == null || authorizedPaths.isEmpty()) {
            throw new NullPointerException("No paths have been configured");
        }
        // The list is returned as is; for whitelisted rules it is the handler's shared static
        // list.
        return authorizedPaths;
    }
}
