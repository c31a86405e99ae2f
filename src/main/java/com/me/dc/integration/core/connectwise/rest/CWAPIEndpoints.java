/*
 * Holds the relative paths of the service's REST endpoints. CWRestAPI.setApiURL prefixes all of
 * them except COMPANY_INFO_API with "/v4_6_release/apis/3.0"; that one is appended to the bare
 * base URL.
 */
package com.me.dc.integration.core.connectwise.rest;

/**
 * Relative endpoint paths of the ConnectWise Manage REST API
 */
public class CWAPIEndpoints {
    public static final String MEMBER_PERMISSIONS_API    = "/system/mysecurity";
    public static final String CONFIGURATION_TYPES_API   = "/company/configurations/types";
    public static final String COMPANIES_API             = "/company/companies"; 
    public static final String CONFIGURATIONS_API        = "/company/configurations";
    public static final String CONFIGURATION_STATUSES_API= "/company/configurations/statuses";
    public static final String TICKETS_API               = "/service/tickets";
    /**
     * The path keeps a literal {id} segment, which a ticket ID must fill before the request is
     * made.
     */
    public static final String TICKET_CONFIG_API         = "/service/tickets/{id}/configurations";
    public static final String SYSTEM_DOCS_API           = "/system/documents";
    public static final String COMPANY_INFO_API          = "/login/companyinfo/connectwise";
}
