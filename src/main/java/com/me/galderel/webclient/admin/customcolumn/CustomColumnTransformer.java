/*
 * Reuses the shared custom column transformer as is in this package.
 */
package com.me.galderel.webclient.admin.customcolumn;

public class CustomColumnTransformer extends com.me.dc.common.customcolumn.CustomColumnTransformer {
}
