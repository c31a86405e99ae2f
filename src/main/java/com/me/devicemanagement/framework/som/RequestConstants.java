/*
 * Holds fixed string keys for handling agent requests. The outer enum carries request attribute
 * names and origin markers, read through getCommonKey. Each of the four nested enums pairs a
 * servlet path (URL) and a URI type tag (URI_TYPE) with the parameter names used by that endpoint,
 * read through getKey. Every constant keeps one string, set once in its constructor.
 */
package com.me.devicemanagement.framework.som;

public enum RequestConstants {
    REQUEST_FROM("REQUEST_FROM"),
    REQUEST_TYPE("REQUEST_TYPE"),
    /**
     * HEADER_TYPE's key is an HTTP header name, not a copy of the constant's own name.
     */
    HEADER_TYPE("X-Uri-Type"),
    FROM_FILTER("FILTER"),
    FROM_TOMCAT("TOMCAT"),
    FROM_NGINX("NGINX"),
    RESOURCE_ID("RESOURCE_ID"),
    COMPUTER_NAME("COMPUTER_NAME"),
    NAME("NAME"),
    DOMAIN_NAME("DOMAIN_NAME"),
    DOMAIN_NETBIOS_NAME("DOMAIN_NETBIOS_NAME"),
    CUSTOMER_ID("CUSTOMER_ID"),
    UNIQUE_VALUE("UNIQUE_VALUE"),
    BRANCH_NAME("BRANCH_NAME"),
    REMARKS("REMARKS"),
    /**
     * The key contains a space, so passing it to valueOf would throw IllegalArgumentException
     * instead of giving back UNKNOWN_ERROR.
     */
    UNKNOWN_ERROR("UNKNOWN ERROR");
    

    private final String commonKey;
    private RequestConstants(String commonKey) {
        this.commonKey = commonKey;
    }
    public String getCommonKey(){
        return commonKey;
    }

    public enum AuthProp{
        /**
         * Parameter casing differs between endpoints ("ComputerName" here, "computerName" in
         * Install), so a field has to be read with the enum of the endpoint being handled.
         */
        URL("/servlets/agentAuthPropsRequest"),
        URI_TYPE("AUTHPROP"),
        COMPUTER_NAME("ComputerName"),
        DOMAIN_NAME("DomainName"),
        BRANCH_NAME("BranchName"),
        CUSTOMER_ID("CustomerId"),
        UNIQUE_VALUE("uniqueValue"),
        ;
        private final String key;
        private AuthProp(String key){
            this.key=key;
        }
        public String getKey(){
            return this.key;
        }

    }


    public enum Install{
        URL("/statusUpdate"),
        URI_TYPE("INSTALL"),
        COMPUTER_NAME("computerName"),
        DOMAIN_NAME("domainName"),
        RESOURCE_ID("resourceId"),
        CUSTOMER_ID("customerId"),
        ACTION_TO_CALL("actionToCall"),
        ACTIONS("actions"),
        /**
         * Unlike the other Install parameters, these two keys are upper case, and BRANCH_NAME's
         * key is not the constant name.
         */
        BRANCH_NAME("BRANCH_OFFICE_NAME"),
        APPLY_TYPE("APPLY_TYPE"),
        UNIQUE_VALUE("uniqueValue");

        private final String key;
        private Install(String key){
            this.key = key;
        }
        public String getKey(){
            return this.key;
        }
    }


    public enum CSR{
        URL("/ClientCSRSigningServlet"),
        URI_TYPE("CSR"),
        COMPUTER_NAME("ComputerName"),
        DOMAIN_NAME("DomainName"),
        CUSTOMER_ID("CustomerId"),
        UNIQUE_VALUE("uniqueValue"),
        IS_DS("isDS");
        /**
         * The key is assigned only in the constructor here, so each constant's value stays fixed
         * even though the field is not final.
         */
        private String key;
        private CSR(String key){
            this.key = key;
        }

        public String getKey(){
            return this.key;
        }
    }

    public enum ImagedComputer{
        URL("/imagedAgent"),
        URI_TYPE("IMAGED_SERVLET");
        private String key;
        private ImagedComputer(String key){
            this.key=key;
        }

        public String getKey(){
            return this.key;
        }
    }
}
