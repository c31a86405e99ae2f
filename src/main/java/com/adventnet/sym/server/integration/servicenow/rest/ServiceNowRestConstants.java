/*
 * ServiceNow sysparm query-parameter names, plus the result and sys_id field names.
 */
package com.adventnet.sym.server.integration.servicenow.rest;

public class ServiceNowRestConstants {

    public static final String SYS_PARAM_FIELDS = "sysparm_fields";
    public static final String SYS_PARAM_LIMIT = "sysparm_limit";
    public static final String SYS_PARAM_QUERY = "sysparm_query";
    public static final String RESULT = "result";
    public static final String SYS_ID = "sys_id";

}
