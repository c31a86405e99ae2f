/*
 * Relative REST path of the ServiceNow user table.
 */
package com.adventnet.sym.server.integration.servicenow.rest;

public class ServiceNowEndpoints {

    public static final String USER_API = "/api/now/table/sys_user";

}
