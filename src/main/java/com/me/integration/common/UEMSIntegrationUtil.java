/*
 * Marker interface with no methods, implemented by AbstractIntegrationUtil.
 */
package com.me.integration.common;

public interface UEMSIntegrationUtil {

}
