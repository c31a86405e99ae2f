/*
 * Reports whether a resource's RESOURCE_TYPE in the Resource table, read through DBUtil, equals
 * 121.
 */
package com.me.mdm.uem;

import com.me.devicemanagement.framework.server.util.DBUtil;

public class ModernDeviceUtil {

    public static Boolean isModernManagementCapableResource(Long resourceID) throws Exception{
        return (((int)DBUtil.getValueFromDB("Resource", "RESOURCE_ID", resourceID, "RESOURCE_TYPE"))== 121);
	}
    
}
