/*
 * Adds the agent, webconsole and details path segment constants to the inherited framework rebrand
 * path constants.
 */
package com.me.dc.rebrand.api.v1.miscellaneous;

public class RebrandAPIPaths extends com.me.ems.framework.common.core.RebrandAPIPaths {
    public static final String REBRAND_AGENT = "agent";
    public static final String REBRAND_WEBCONSOLE = "webconsole";
    public static final String DETAILS = "details";
}
