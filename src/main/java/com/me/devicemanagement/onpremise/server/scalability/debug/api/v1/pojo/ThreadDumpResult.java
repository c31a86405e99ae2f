/*
 * Thread dump outcome carrying one output path string, left out of JSON when null.
 */
package com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

public class ThreadDumpResult extends DebugResult {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String threadDumpFilePath;
}
