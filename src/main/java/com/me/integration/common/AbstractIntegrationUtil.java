/*
 * Empty base class that implementations of UEMSIntegrationUtil can extend.
 */
package com.me.integration.common;

public abstract class AbstractIntegrationUtil implements UEMSIntegrationUtil {
}
