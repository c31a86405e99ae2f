/*
 * Nginx debug outcome: a status message and stored debug days, each omitted from JSON when null.
 */
package com.me.devicemanagement.onpremise.server.scalability.debug.api.v1.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

public class NginxDebugResult extends DebugResult {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String message;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String debugDays;
}
