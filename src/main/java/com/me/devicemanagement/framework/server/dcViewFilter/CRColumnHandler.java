/*
 * Interface whose single method takes a data source ID and a user ID and returns a raw HashMap.
 */
package com.me.devicemanagement.framework.server.dcViewFilter;

import java.util.HashMap;

public interface CRColumnHandler
{
    public HashMap isColumnRenderableDtls(String dataSourceId, Long userId);
}
