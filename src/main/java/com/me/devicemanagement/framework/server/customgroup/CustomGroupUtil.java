package com.me.devicemanagement.framework.server.customgroup;

/**
 * The framework's helpers for custom groups (groups of computers, users or devices), which the product's
 * CustomGroupUtil extends.
 */
public class CustomGroupUtil {
}
