/*
 * Extends the common API error-code class with two patch-specific numeric codes, so both sets can
 * be reached through one type.
 */
package com.me.dc.patch.api.response;

public class DCAPIErrorCodes extends com.me.dc.common.api.response.DCAPIErrorCodes {
    public static final long TG_CREATION_ERROR     = 120008l;
    public static final long APPROVE_PATCH_ERROR   = 120009l;
}
