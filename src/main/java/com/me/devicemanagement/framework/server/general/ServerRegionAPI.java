/*
 * The default getServerRegion returns null, so implementers may skip overriding it.
 */
package com.me.devicemanagement.framework.server.general;

public interface ServerRegionAPI
{
    public default String getServerRegion()
    {
        return null;
    }
}
