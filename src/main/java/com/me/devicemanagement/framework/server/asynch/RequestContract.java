/*
 * Adapts Callable so that call() delegates to processData(); the org, schema and undefined-space
 * hooks default to null, null and false.
 */
package com.me.devicemanagement.framework.server.asynch;

import java.util.concurrent.Callable;

public interface RequestContract<V> extends Callable<V>
{
    V processData() throws Exception;
    @Override
    default V call() throws Exception
    {
        return processData();
    }
    default Object isSetOrg()
    {
        return null;
    }
    default Object isSetSchema()
    {
        return null;
    }
    default boolean isRunInUndefinedSpace()
    {
        return false;
    }
}
