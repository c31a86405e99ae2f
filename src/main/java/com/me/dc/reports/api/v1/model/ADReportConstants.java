/*
 * Constants for the Active Directory report API. They include path fragments, URL paths under
 * /reports/activeDirectory, versioned JSON Accept media types, and name strings such as container
 * names and lookup keys. getMethodDetails in ADReportsService joins a URL path, a resource ID or
 * container name, and the matching media type to build each resource's self link.
 */
package com.me.dc.reports.api.v1.model;

public class ADReportConstants {
    
    //Relative path
    public static final String DOMAIN_RELATIVE_PATH = "/domain";
    /**
     * Unlike the *_RELATIVE_URL values below, these paths carry no /reports/activeDirectory
     * prefix.
     */
    public static final String SITES_RELATIVE_PATH = "/sites";
    public static final String PRINTERS_RELATIVE_PATH = "/printers";
    public static final String DOMAIN_CONTROLLERS_RELATIVE_PATH = "/domainControllers";
    public static final String CONTAINERS_RELATIVE_PATH = "/containers"; // NO I18N

    //Relative URL
    public static final String ADREPORTS_RELATIVE_URL = "/reports/activeDirectory";
    /**
     * Each URL is ADREPORTS_RELATIVE_URL plus one suffix, so USER_RELATIVE_URL is
     * /reports/activeDirectory/users. getMethodDetails prefixes "dcapi" and, for ID-based types,
     * appends "/" and the resource ID, giving dcapi/reports/activeDirectory/users/42 for ID 42.
     */
    public static final String USER_RELATIVE_URL = ADREPORTS_RELATIVE_URL+"/users";
    public static final String COMPUTER_RELATIVE_URL = ADREPORTS_RELATIVE_URL+"/computers";
    public static final String GROUP_RELATIVE_URL = ADREPORTS_RELATIVE_URL+"/group";
    public static final String OU_RELATIVE_URL = ADREPORTS_RELATIVE_URL+"/OU";
    public static final String FSP_RELATIVE_URL = ADREPORTS_RELATIVE_URL+"/FSP";
    public static final String DOMAIN_RELATIVE_URL = ADREPORTS_RELATIVE_URL+"/domain";
    public static final String DOMAIN_CONTROLLERS_RELATIVE_URL = ADREPORTS_RELATIVE_URL+"/domainControllers";
    public static final String PRINTER_RELATIVE_URL = ADREPORTS_RELATIVE_URL+"/printers";
    public static final String SITE_RELATIVE_URL = ADREPORTS_RELATIVE_URL+"/sites";
    public static final String CONTAINER_RELATIVE_URL = ADREPORTS_RELATIVE_URL+"/containers";
    public static final String GPO_RELATIVE_URL = ADREPORTS_RELATIVE_URL+"/GPO";

    //Media type
    public static final String COMPUTER_ACCEPT_MEDIA_TYPE = "application/adComputerDetails.v1+json";
    /**
     * getMethodDetails puts the media type for the link's resource type into the link header map
     * under the key "Accept". Each one follows the pattern application/ad<Kind>Details.v1+json.
     */
    public static final String USER_ACCEPT_MEDIA_TYPE = "application/adUserDetails.v1+json";
    public static final String GROUP_ACCEPT_MEDIA_TYPE = "application/adGroupDetails.v1+json";
    public static final String OU_ACCEPT_MEDIA_TYPE = "application/adOUDetails.v1+json";
    public static final String FSP_ACCEPT_MEDIA_TYPE = "application/adFSPDetails.v1+json";
    public static final String DOMAIN_ACCEPT_MEDIA_TYPE = "application/adDomainDetails.v1+json";
    public static final String SITE_ACCEPT_MEDIA_TYPE = "application/adSiteDetails.v1+json";
    public static final String DOMAIN_CONTROLLER_ACCEPT_MEDIA_TYPE = "application/adDomainControllerDetails.v1+json";
    public static final String PRINTER_ACCEPT_MEDIA_TYPE = "application/adPrinterDetails.v1+json";
    public static final String CONTAINER_ACCEPT_MEDIA_TYPE = "application/adContainerDetails.v1+json";

    //Constant
    public static final String CONTAINER_TYPE = "containerType";
    /**
     * CONTAINER_TYPE is the query parameter name in container self links, for example
     * dcapi/reports/activeDirectory/containers?containerType=Users, where the value is the
     * container's resource name.
     */
    public static final String USERS_CONTAINER = "Users";
    public static final String COMPUTERS_CONTAINER = "Computers";
    public static final String BUILTIN_CONTAINER = "Builtin";
    public static final String AD_GROUPS = "Groups";
    public static final String AD_OUS = "ous";
    public static final String AD_FSP = "fsp";
    public static final String GROUPS_FOR_MEMBER = "GroupsForMember";
    public static final String GROUP_MEMBER = "GroupMember";
    public static final String OU_PARENT = "getOUParent";
    public static final String OU_FOR_GPO = "OUForGPO";
}
