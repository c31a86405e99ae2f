/*
 * Selects which directory list getWhiteListedDirectoriesRule returns.
 */
package com.me.mdm.files.security;

public enum WhitelistedDirectoryValidationRule {
    ALL_ALLOWED, APP_DIRECTORIES;
}
