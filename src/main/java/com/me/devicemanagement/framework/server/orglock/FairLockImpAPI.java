/*
 * Callback contract whose run takes and returns an object and may throw.
 */
package com.me.devicemanagement.framework.server.orglock;

public interface FairLockImpAPI {

    Object run(Object obj) throws Exception;
}
