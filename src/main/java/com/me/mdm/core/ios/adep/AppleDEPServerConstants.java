package com.me.mdm.core.ios.adep;

/**
 * Values of Apple's device enrollment (DEP) service as it reports them.
 */
public class AppleDEPServerConstants {
    /** The org_type of an account of an educational institution ("org" for any other organisation). */
    public static final String DEP_ORG_TYPE_EDUCATIONAL_INSTITUTION = "edu";
}
