package com.me.ems.framework.common.api.filters;

/**
 * Request filters with lower values run first, so authentication runs before authorization and
 * authorization before the PPM dependency check.
 */
public class Priorities {    
   /**
     * The priority of the authentication filter.
     */
    public static final int AUTHENTICATION = 1000;
    
    /**
     * The priority of the authorization filter.
     */
    public static final int AUTHORIZATION = 2000;

    /**
     * The priority of the Component PPM dependency filter.
     */
    public static final int COMPONENT_PPM_DEPENDENCY = 2100;
}
