/*
 * The two outcomes a debug result's statusCode can carry.
 */
package com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo;

public enum StatusCode {

    SUCCESS,

    FAILURE

}
