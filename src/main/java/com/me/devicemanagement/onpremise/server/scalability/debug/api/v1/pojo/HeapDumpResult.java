/*
 * Heap dump outcome with a message and dump file path; each is omitted from JSON when null.
 */
package com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

public class HeapDumpResult extends DebugResult {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String message;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String filePath;
}
