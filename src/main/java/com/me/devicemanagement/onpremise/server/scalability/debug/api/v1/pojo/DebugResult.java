/*
 * Shared base for every debug result; statusCode starts as SUCCESS.
 */
package com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo;

public abstract class DebugResult {
    public StatusCode statusCode = StatusCode.SUCCESS;
}
