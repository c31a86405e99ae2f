/*
 * One-method interface returning CGUsageModuleDetails for a Long cgId.
 */
package com.me.devicemanagement.framework.server.customgroup;

public interface CGDeployments {

    CGUsageModuleDetails getCGUsageInModuleDetails(Long cgId);

}
