/*
 * Interface whose single method takes a filter ID, a view ID and a user ID and returns a raw
 * HashMap.
 */
package com.me.devicemanagement.framework.server.dcViewFilter;

import java.util.HashMap;

public interface FilterHandler
{
    public HashMap isFilterRenderableDtls(Long filterId,Long viewId,Long userId);

}
