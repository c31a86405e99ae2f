/*
 * Connection dump outcome: connections dumped and a log path, omitted from JSON when null.
 */
package com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

public class ConnectionDumpResult extends DebugResult {
    public int dumpedConnectionsCount;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String path;
}
